/*
 * Static helpers that turn raw Wi-Fi and VPN readings into diagnostic values: a band label from a
 * frequency, an ordered map that omits missing or implausible readings, and a network ID taken
 * from a handle.
 */
package dev.ralnenex.app;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AndroidNetworkInfo {
    private AndroidNetworkInfo() {}

    /**
     * Ranges are in MHz and inclusive: 2437 gives "2.4ghz" and 5180 gives "5ghz". 5910 falls in
     * the gap between 5900 and 5925, so it gives "".
     */
    public static String wifiBand(int frequency) {
        if (frequency >= 2_400 && frequency <= 2_500) return "2.4ghz";
        if (frequency >= 4_900 && frequency <= 5_900) return "5ghz";
        if (frequency >= 5_925 && frequency <= 7_125) return "6ghz";
        return "";
    }

    public static Map<String, Object> buildDiagnosticsMap(boolean vpnActive, Boolean vpnBypassable,
            String interfaceName, int netId, int frequencyMHz, int rssi, int linkSpeedMbps,
            boolean wifiScanAlways, boolean bleScanAlways) {
        // LinkedHashMap keeps keys in insertion order. Null, empty, zero or negative readings are
        // left out, while the VPN flag and both scan flags are always present.
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("vpn_active", vpnActive);
        if (vpnBypassable != null) value.put("vpn_bypassable", vpnBypassable);
        if (interfaceName != null && !interfaceName.isEmpty())
            value.put("wifi_interface", interfaceName);
        if (netId > 0) value.put("wifi_net_id", netId);
        if (frequencyMHz > 0) {
            value.put("wifi_frequency_mhz", frequencyMHz);
            String band = wifiBand(frequencyMHz);
            if (!band.isEmpty()) value.put("wifi_band", band);
        }
        // Only readings strictly between −127 and 0 dBm are kept, so 0 and −127 are dropped.
        if (rssi < 0 && rssi > -127) value.put("wifi_rssi_dbm", rssi);
        if (linkSpeedMbps > 0) value.put("wifi_link_speed_mbps", linkSpeedMbps);
        value.put("wifi_scan_always_enabled", wifiScanAlways);
        value.put("ble_scan_always_enabled", bleScanAlways);
        return value;
    }

    public static boolean isPhysicalNonVpn(boolean hasVpn, boolean hasPhysical) {
        return !hasVpn && hasPhysical;
    }

    /** Extract a positive Android network ID from a Network handle. */
    public static int netIdFromHandle(long handle) {
        if (handle <= 0) return 0;
        // The ID sits in the upper 32 bits: a handle of (100L << 32) | 0x1234 gives 100, while a
        // zero or out-of-range upper half gives 0.
        long value = handle >>> 32;
        return value > 0 && value <= 65_535 ? (int) value : 0;
    }
}
