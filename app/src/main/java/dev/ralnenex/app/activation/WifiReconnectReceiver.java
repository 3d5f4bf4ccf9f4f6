/*
 * On a Wi-Fi availability broadcast, cancels the recovery job if recovery is not allowed.
 * Otherwise it throttles triggers and hands the work to a background thread kept alive by goAsync.
 * That thread only ensures the periodic job when activation is already ready, and otherwise
 * schedules a reconnect job as well as the periodic job.
 */
package dev.ralnenex.app.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Wi-Fi 可用时触发恢复：在冷却窗口外于后台线程检查状态并安排重连任务。
 */
public final class WifiReconnectReceiver extends BroadcastReceiver {
    private static final long TRIGGER_COOLDOWN_MS = 5000L;
    /**
     * Static, so every receiver instance in the process shares it. 0 means no trigger has happened
     * yet.
     */
    private static volatile long lastTriggerMs;

    static final String ACTION_WIFI_AVAILABLE = "dev.ralnenex.activation.WIFI_AVAILABLE";

    static void resetCooldownForTest() {
        lastTriggerMs = 0L;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        if (!ActivationService.canRecover(appContext)) {
            WifiRecoveryJob.cancel(appContext);
            return;
        }

        // 冷却检查：避免回调反复触发
        final long now = SystemClock.elapsedRealtime();
        // elapsedRealtime is monotonic, so a trigger at 10000 ms blocks further triggers until
        // 15000 ms.
        if (lastTriggerMs > 0 && now - lastTriggerMs < TRIGGER_COOLDOWN_MS) return;
        lastTriggerMs = now;

        final var result = goAsync();
        final Thread monitor = new Thread(() -> {
            try {
                // Checked again on the worker because the state may change after the first check.
                if (!ActivationService.canRecover(appContext)) {
                    WifiRecoveryJob.cancel(appContext);
                    return;
                }
                if (ActivationService.isReady(appContext, true)) {
                    // 已就绪时只确保周期任务存在。
                    WifiRecoveryJob.ensurePeriodic(appContext);
                    return;
                }

                android.util.Log.i("EWActivation", "bg_wifi_callback_trigger");
                WifiRecoveryJob.scheduleReconnectJobOnly(appContext);
                WifiRecoveryJob.ensurePeriodic(appContext);
            } catch (Throwable ignored) {
            } finally {
                if (result != null) {
                    // finish() ends the goAsync window on every path, including exceptions.
                    try { result.finish(); } catch (Exception ignored) {}
                }
            }
        }, "wifi-reconnect-receiver");
        monitor.setDaemon(true);
        monitor.start();
    }
}
