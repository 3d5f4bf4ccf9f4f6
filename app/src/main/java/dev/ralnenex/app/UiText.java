/*
 * Holds a fixed table of English interface strings keyed by short identifiers, and serves them
 * statically so views can fetch text without a Context. The table is filled once when the class
 * loads; after that, lookups only read it. Some values carry placeholders in braces, such as
 * {value}, {index}, {device} or {role}. Callers replace these themselves, because text() returns
 * the stored string unchanged.
 */
package dev.ralnenex.app;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** In-code UI text (no Context needed). English only; an unknown key gives the key itself. */
public final class UiText {
    /**
     * Only the static initialiser writes to this map; every other access in the class is a read.
     */
    private static final Map<String, String> TEXT = new HashMap<>();

    static {
        // Alternating keys and values: each even index holds a key and the following index holds
        // its text. A new string needs both halves, added in that order, so the array length stays
        // even.
        String[] pairs = {
                "app_name", "Ralnenex",
                "account_title", "Sign in",
                "account_help", "Enter the email address of your account to verify this device.",
                "entry_email", "Email",
                "account_verify", "Verify",
                "working", "Working…",
                "account_done", "Account verified.",
                "account_failed", "Could not verify the account. Check the email address and try again.",
                "account_expired", "This request has expired. Please start again.",
                "license_unreachable", "The account service can't be reached. Try again later.",
                "license_rate_limited", "Too many attempts. Wait a moment and try again.",
                "license_failed", "The license could not be activated.",
                "license_remove_group", "Remove a group",
                "trial_ending", "Your trial ends soon.",
                "update_action", "Update",
                "update_available", "Update available",
                "update_completed", "Updated",
                "update_failed", "Update failed",
                "update_fixes", "What's new",
                "update_no_notes", "No release notes",
                "update_now", "Update now",
                "update_auto_title", "Automatic updates",
                "update_auto_permission", "To install updates, allow this app to install apps on the next screen.",
                "update_auto_allow", "Allow",
                "activation_cancel", "Cancel",
                "close_action", "Close",
                "clipboard_filename", "clipboard.png",
                "clipboard_image", "Clipboard image",
                "files_label", "Files",
                "files_share_action", "Share",
                "waiting_local", "Waiting for the local service…",
                "uncertain", "Not sure whether that worked. Check and try again.",
                "layout_changed", "The layout changed.",
                "layout_not_saved", "The layout was not saved.",
                "drag_cancelled", "Drag cancelled.",
                "window_changed", "The window changed.",
                "permission_prompt", "Grant permission",
                "mouse_speed_save_failed", "The mouse speed was not saved.",
                "status_reconnecting", "Reconnecting…",
                "status_reopen", "Reopen the app to continue.",
                "status_view_retry", "Couldn't load the workspace. Retrying…",
                "status_operation_failed", "That didn't work. Try again.",
                "status_saving", "Saving…",
                "status_dragging", "Drop the screen where you want it.",
                "status_blocked", "Sharing is blocked.",
                "status_paused", "Sharing is paused.",
                "status_license_blocked", "A license is needed to share.",
                "status_mouse_unavailable", "The mouse is not available.",
                "status_network_changed", "The network changed.",
                "status_lan_isolated", "Devices on this network can't reach each other.",
                "status_only_device", "No other devices yet.",
                "device", "Device",
                "display_primary", "Main display",
                "display_secondary", "Secondary display",
                "display_secondary_n", "Secondary display {index}",
                "multiscreen_group_hint", "A screen of {device}",
                "multiscreen_secondary_hint", "{role} of {device}",
                "net_diag_wifi_band_title", "2.4 GHz Wi-Fi",
                "net_diag_wifi_band_suggestion", "A 5 GHz network gives smoother control.",
                "net_diag_wifi_slow_title", "Wi-Fi is unsteady",
                "net_diag_wifi_slow_suggestion", "Move closer to the router or use a 5 GHz network.",
                "net_diag_vpn_blocked_title", "A VPN blocks the local network",
                "net_diag_vpn_blocked_suggestion", "Allow local network access in the VPN, or turn it off.",
                "net_diag_port_drift_title", "The connection port keeps changing",
                "net_diag_port_drift_suggestion", "Check the router or firewall settings for this network.",
                "net_diag_bg_scan_title", "Background Wi-Fi scans",
                "net_diag_bg_scan_suggestion", "Turn off Wi-Fi scanning in the location settings.",
                "net_diag_vpn_bypassed_title", "Local devices bypass the VPN",
                "net_diag_vpn_bypassed_suggestion", "Local traffic goes around the VPN; nothing to do.",
                "pause", "Pause",
                "resume", "Resume",
                "return_action", "Return",
                "mouse_speed", "Mouse speed",
                "connect_action", "Connect a computer",
                "account_action", "Account",
                "sign_out", "Sign out",
                "latency_ms", "{value} ms",
        };
        // Steps by two, so pairs[i] is the key and pairs[i + 1] is its text. An odd array length
        // would throw ArrayIndexOutOfBoundsException during class initialisation. If a key is
        // repeated, the later text replaces the earlier one.
        for (int i = 0; i < pairs.length; i += 2) TEXT.put(pairs[i], pairs[i + 1]);
    }

    private UiText() {}

    /**
     * Passes the default locale on to the two-argument form.
     */
    public static String text(String key) { return text(key, Locale.getDefault()); }

    /**
     * Looks the key up in the table. A missing key returns the key itself, and a null key returns
     * an empty string, never null. For example, text("pause") gives Pause and text("nope") gives
     * nope.
     */
    public static String text(String key, Locale locale) {
        String value = TEXT.get(key);
        return value != null ? value : key == null ? "" : key;
    }
}
