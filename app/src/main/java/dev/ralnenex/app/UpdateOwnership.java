/*
 * Decides whether the ordinary update path may act: it refuses while pairing is in any state other
 * than MISSING or activation is marked migrated, and allows it when activation is disabled.
 */
package dev.ralnenex.app;

import android.content.Context;
import android.content.SharedPreferences;

import dev.ralnenex.app.activation.ActivationProgress;
import dev.ralnenex.app.activation.ActivationService;

final class UpdateOwnership {
    static boolean ordinary(Context context) {
        if (ActivationService.pairing(context) != ActivationProgress.Pairing.MISSING) return false;
        SharedPreferences activation = context.getSharedPreferences("activation", Context.MODE_PRIVATE);
        if (activation.getBoolean("migrated", false)) return false;
        if (!activation.getBoolean("enabled", false)) return true;
        String status = activation.getString("status", "");
        // With activation enabled, updates proceed only when the status is empty or one of the
        // three waiting or cancelled states listed here.
        return status.isEmpty() ||
                "computer_waiting".equals(status) ||
                "waiting_wifi".equals(status) ||
                "computer_cancelled".equals(status);
    }

}
