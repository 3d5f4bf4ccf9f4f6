/*
 * Acts only on boot completion or package replacement. When ActivationService.canRecover is false
 * it hands off to OrdinaryRecoveryService.restore. Otherwise it marks activation enabled and
 * schedules the Wi-Fi reconnect and periodic recovery jobs before starting ActivationService, so
 * if that start throws, the jobs are already set and status is recorded as recovering.
 */
package dev.ralnenex.app.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dev.ralnenex.app.OrdinaryRecoveryService;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        if (!ActivationService.canRecover(context)) {
            OrdinaryRecoveryService.restore(context);
            return;
        }
        context.getSharedPreferences("activation", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).apply();
        WifiRecoveryJob.scheduleOnWifiReconnect(context);
        WifiRecoveryJob.ensurePeriodic(context);
        try {
            ActivationService.start(context);
        } catch (RuntimeException ignored) {
            context.getSharedPreferences("activation", Context.MODE_PRIVATE).edit().putString("status", "recovering").apply();
        }
    }
}
