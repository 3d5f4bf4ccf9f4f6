/*
 * Watches DNS-SD for ADB pairing and connect services, resolves each found service one at a time,
 * and keeps only services whose host address belongs to this device. NsdManager callbacks post
 * onto the main-looper handler, so the queue, the resolving flag, the connection map and the
 * closed flag are all changed on that one thread. A resolved pairing service sets the pairing name
 * and port and is reported through found.port(true, ...). Other services fill a map whose ports
 * are reported through found.port(false, ...). start() registers three discoveries, and close()
 * stops them and drops queued work.
 */
package dev.ralnenex.app.activation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import dev.ralnenex.app.CompatInput;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

final class LocalDiscovery implements AutoCloseable {
    /**
     * With pairing true, the callback gets the single pairing port, or an empty array once that
     * service is lost. With pairing false, it gets every known connect port, with TLS connect
     * ports first.
     */
    interface Found { void port(boolean pairing, int[] ports); }
    private final NsdManager manager;
    private final ConnectivityManager connectivity;
    private final Found found;
    private final List<NsdManager.DiscoveryListener> listeners = new ArrayList<>();
    private final ArrayDeque<NsdServiceInfo> pending = new ArrayDeque<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * resolving keeps at most one resolveService call in flight. closed turns every callback
     * posted later into a no-op.
     */
    private boolean resolving, closed;
    /**
     * Keyed by key(), so a found service and its later loss map to the same entry. Insertion order
     * breaks ties when the ports are sorted.
     */
    private final Map<String, Integer> connections = new LinkedHashMap<>();
    /**
     * Volatile so that pairingName() and pairingPort() see the handler thread's writes from other
     * threads.
     */
    private volatile String pairName;
    private volatile int pairPort;
    LocalDiscovery(Context context, Found found) {
        manager = context.getSystemService(NsdManager.class);
        connectivity = context.getSystemService(ConnectivityManager.class);
        this.found = found;
    }
    String pairingName() { return pairName; }
    int pairingPort() { return pairName == null ? 0 : pairPort; }
    static int[] ports(String property, int[] services) {
        // A blank or non-numeric property becomes -1, which the range filter below drops.
        int explicit; try { explicit = Integer.parseInt(property.trim()); } catch (NumberFormatException e) { explicit = -1; }
        // The explicit port comes first, then the service ports: property "37123\n" with services
        // {37123, 5555} gives [37123, 5555].
        return IntStream.concat(IntStream.of(explicit), Arrays.stream(services)).filter(p -> p > 0 && p <= 65535).distinct().toArray();
    }
    static int[] currentPorts(int[] services) {
        String property = "";
        Process process = null;
        try {
            process = new ProcessBuilder("/system/bin/getprop", "service.adb.tls.port").start();
            // Waits at most 250 ms. A hung or failing getprop leaves the property empty, so only
            // the service ports remain.
            if (process.waitFor(250, TimeUnit.MILLISECONDS) && process.exitValue() == 0)
                try (InputStream in = process.getInputStream()) {
                    property = new String(CompatInput.readNBytes(in, 16), StandardCharsets.UTF_8);
                }
        } catch (Exception ignored) {
        } finally {
            if (process != null && process.isAlive()) process.destroy();
        }
        return ports(property, services);
    }
    private static String key(NsdServiceInfo service) {
        // Strips leading and trailing dots from the type, so "._adb._tcp." and "_adb._tcp" with
        // name "x" both give "_adb._tcp/x".
        return service.getServiceType().replaceAll("^\\.+|\\.+$", "") + "/" + service.getServiceName();
    }
    private void connectionsChanged() {
        // The sort key is false for TLS connect entries, so they sort first. The stable sort keeps
        // map order otherwise, and distinct drops a repeated port: {_adb._tcp/a=5555,
        // _adb-tls-connect._tcp/b=40001} gives [40001, 5555].
        int[] ports = connections.entrySet().stream()
                .sorted(Comparator.comparing(entry -> !entry.getKey().contains("adb-tls-connect")))
                .mapToInt(Map.Entry::getValue).distinct().toArray();
        found.port(false, ports);
    }
    void start() {
        discover("_adb-tls-pairing._tcp");
        discover("_adb-tls-connect._tcp");
        discover("_adb._tcp");
    }
    private void discover(String type) {
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String t) {}
            @Override public void onServiceFound(NsdServiceInfo s) { main.post(() -> {
                if (!closed && pending.size() < 64) { pending.add(s); advance(); }
            }); }
            @Override public void onServiceLost(NsdServiceInfo s) { main.post(() -> {
                if (closed) return;
                if (s.getServiceType().contains("pairing")) {
                    // Only the recorded pairing service clears the pairing state. A lost pairing
                    // service with another name is ignored.
                    if (s.getServiceName().equals(pairName)) { pairName = null; pairPort = 0; found.port(true, new int[0]); }
                } else if (connections.remove(key(s)) != null) connectionsChanged();
            }); }
            @Override public void onDiscoveryStopped(String t) {}
            @Override public void onStartDiscoveryFailed(String t, int e) {}
            @Override public void onStopDiscoveryFailed(String t, int e) {}
        };
        listeners.add(listener);
        manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener);
    }
    /**
     * Loopback counts as local. Any other address must equal an address on a link of one of the
     * networks that ConnectivityManager lists.
     */
    private boolean local(java.net.InetAddress address) {
        if (address == null) return false;
        // loopback 始终视为本机地址。
        if (address.isLoopbackAddress()) return true;
        for (Network network : connectivity.getAllNetworks()) {
            LinkProperties properties = connectivity.getLinkProperties(network);
            if (properties == null) continue;
            for (LinkAddress linkAddress : properties.getLinkAddresses())
                if (address.equals(linkAddress.getAddress())) return true;
        }
        return false;
    }
    private void advance() {
        // Returns while a resolve is in flight. Each resolve callback calls advance() again to
        // take the next entry.
        if (closed || resolving || pending.isEmpty()) return;
        resolving = true;
        NsdServiceInfo service = pending.remove();
        manager.resolveService(service, new NsdManager.ResolveListener() {
            @Override public void onResolveFailed(NsdServiceInfo s, int error) { main.post(() -> {
                // Clears the flag and moves on first, then re-queues the failed service after 1500
                // ms. One failing service never blocks the queue, and it is retried while the
                // queue has room.
                resolving = false;
                advance();
                main.postDelayed(() -> {
                    if (!closed && pending.size() < 64) {
                        pending.add(service);
                        advance();
                    }
                }, 1500);
            }); }
            @Override public void onServiceResolved(NsdServiceInfo s) { main.post(() -> {
                resolving = false;
                // Services on other hosts are discarded, so only this device's own ADB endpoints
                // count.
                if (!closed && local(s.getHost())) {
                    if (s.getServiceType().contains("pairing")) {
                        pairPort = s.getPort();
                        pairName = s.getServiceName();
                        found.port(true, new int[] { s.getPort() });
                    } else {
                        connections.put(key(s), s.getPort());
                        connectionsChanged();
                    }
                }
                advance();
            }); }
        });
    }
    @Override public void close() {
        // Set before anything else so that callbacks already queued skip their work.
        // removeCallbacksAndMessages also drops posted and delayed retries.
        closed = true;
        main.removeCallbacksAndMessages(null);
        pending.clear();
        for (NsdManager.DiscoveryListener listener : listeners) {
            // stopServiceDiscovery throws IllegalArgumentException for a listener that is not
            // registered.
            try { manager.stopServiceDiscovery(listener); } catch (IllegalArgumentException ignored) {}
        }
        listeners.clear();
    }
}
