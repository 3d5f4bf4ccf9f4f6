/*
 * Decides when to turn on wireless debugging through an injected Environment, and only on API 30
 * and later. The first call, whether onStart or the first onWifiChanged, is a startup attempt.
 * Once a startup attempt has settled, a Wi-Fi reconnect retries only if Wi-Fi dropped in between.
 * A failed enable blocks further attempts for 30 seconds, and callers pass the clock in
 * milliseconds.
 */
package dev.ralnenex.app;

public final class WirelessAdbKeepalive {
    public static final int MIN_SDK = 30;
    public static final long FAILURE_COOLDOWN_MS = 30_000L;

    public interface Environment {
        int sdkInt();
        boolean developerEnabled();
        boolean wirelessAdbEnabled();
        boolean wifiConnected();
        void enableWirelessAdb() throws Exception;
    }

    private final Environment env;
    private boolean initialized;
    private boolean lastWifiConnected;
    /**
     * Set when a startup attempt settled: developer options were off, wireless debugging was
     * already on, or enabling it succeeded.
     */
    private boolean startupProtected;
    /**
     * Set when Wi-Fi goes from connected to disconnected; cleared by any settled attempt.
     */
    private boolean pendingWifiRecovery;
    /**
     * Long.MIN_VALUE means no cooldown is active at first.
     */
    private long cooldownUntilMs = Long.MIN_VALUE;
    private int enableAttempts;
    private String lastError = "";

    public WirelessAdbKeepalive(Environment env) {
        this.env = env;
    }

    public synchronized boolean onStart(long nowMs) {
        if (env.sdkInt() < MIN_SDK) return false;
        boolean wifi = env.wifiConnected();
        initialized = true;
        lastWifiConnected = wifi;
        // With Wi-Fi down at start, nothing is attempted and startupProtected stays false, so the
        // next connect counts as a startup attempt.
        return wifi && ensureEnabled(nowMs, true);
    }

    public synchronized boolean onWifiChanged(boolean wifi, long nowMs) {
        if (env.sdkInt() < MIN_SDK) return false;
        if (!initialized) {
            initialized = true;
            lastWifiConnected = wifi;
            return wifi && ensureEnabled(nowMs, true);
        }
        if (!wifi) {
            // A recovery is only owed when Wi-Fi was connected before the drop.
            if (lastWifiConnected) pendingWifiRecovery = true;
            lastWifiConnected = false;
            return false;
        }
        lastWifiConnected = true;
        // Until a startup attempt has settled, every connect retries as a startup attempt.
        if (!startupProtected) return ensureEnabled(nowMs, true);
        // After startup, a connect acts only if Wi-Fi dropped since the last settled attempt.
        return pendingWifiRecovery && ensureEnabled(nowMs, false);
    }

    private boolean ensureEnabled(long nowMs, boolean startup) {
        // After a failure at nowMs = 1000, calls before 31000 return false without touching the
        // environment.
        if (nowMs < cooldownUntilMs) return false;
        // With developer options off there is nothing to enable, so the attempt still counts as
        // settled.
        if (!env.developerEnabled()) {
            if (startup) startupProtected = true;
            pendingWifiRecovery = false;
            return false;
        }
        if (env.wirelessAdbEnabled()) {
            if (startup) startupProtected = true;
            pendingWifiRecovery = false;
            lastError = "";
            return false;
        }
        // The counter counts real enable calls only, including failed ones.
        enableAttempts++;
        try {
            env.enableWirelessAdb();
            if (startup) startupProtected = true;
            pendingWifiRecovery = false;
            lastError = "";
            return true;
        } catch (Exception ex) {
            // Only the exception's class name is kept, and startupProtected is left unchanged so a
            // later connect retries as a startup attempt.
            lastError = ex.getClass().getSimpleName();
            cooldownUntilMs = nowMs + FAILURE_COOLDOWN_MS;
            return false;
        }
    }

    public synchronized boolean startupProtected() { return startupProtected; }
    public synchronized boolean pendingWifiRecovery() { return pendingWifiRecovery; }
    public synchronized int enableAttempts() { return enableAttempts; }
    public synchronized String lastError() { return lastError; }
}
