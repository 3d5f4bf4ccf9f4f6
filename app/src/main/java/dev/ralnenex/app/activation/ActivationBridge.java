/*
 * Handles activation calls sent by method name with a Bundle of arguments: recording a claim,
 * scheduling Wi-Fi recovery jobs, storing a reported activation result, and exporting state files.
 * The result and export paths share the "activation" preferences ("migrated", "upgrade_failed",
 * "enabled") and the "local" preferences. A result can delete account files and wipe "local".
 * Export either answers with a legacy flag or returns the raw bytes of the listed state files,
 * within a size cap. An unknown method, or an export while "enabled" is false, ends in an
 * IOException.
 */
package dev.ralnenex.app.activation;

import android.content.Context;
import android.os.Bundle;

import dev.ralnenex.app.OrdinaryRuntime;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Dispatches activation method calls and exports the stored state files. */
public final class ActivationBridge {
    /**
     * Export reads only these names under the runtime's "state" directory, in this order, and keys
     * each file's bytes by its name in the response Bundle.
     */
    public static final String[] STATE_FILES = {
            "identity.json",
            "account.json",
            "account-pending.json",
            "device.json",
            "membership.json",
            "application.json",
            "automatic-sharing.json",
            "license.json",
            "trial-members.json",
            "display-memory.json",
            "arranged-geometry.json",
            "member-absence.json",
            "scan-join.json"
    };

    /**
     * Action methods return Bundle.EMPTY and report bad input by throwing. The claim and result
     * paths read from request without a null check, so request must be non-null for them.
     */
    public static Bundle call(Context context, String method, Bundle request)
            throws Exception {
        if ("activation.claim".equals(method)) {
            ComputerActivation.claim(context, request.getString("claim", ""));
            return Bundle.EMPTY;
        }
        if ("activation.wifi_lost".equals(method)) {
            // Losing Wi-Fi both schedules a one-shot job for reconnection and makes sure the
            // periodic job exists.
            WifiRecoveryJob.scheduleOnWifiReconnect(context);
            WifiRecoveryJob.ensurePeriodic(context);
            return Bundle.EMPTY;
        }
        if ("activation.ensure_recovery".equals(method)) {
            WifiRecoveryJob.ensurePeriodic(context);
            return Bundle.EMPTY;
        }
        if ("activation.result".equals(method)) {
            String status = request.getString("result", "");
            // Only these three statuses pass. The empty default is rejected before any preference
            // is written.
            if (!status.equals("ready") && !status.equals("failed") && !status.equals("busy")) {
                throw new java.io.IOException("invalid_result");
            }
            String identity = request.getString("identity", "");
            android.content.SharedPreferences prefs = context.getSharedPreferences("activation", Context.MODE_PRIVATE);
            // A "ready" result removes the account and pending-account files only when its
            // identity matches the "id" in device.json. A missing device.json or a different id
            // leaves them in place, and a malformed device.json throws JSONException out of call.
            if (status.equals("ready") && !identity.isEmpty()) {
                File state = new File(OrdinaryRuntime.get(context).root(), "state");
                File device = new File(state, "device.json");
                if (device.isFile() && identity.equals(new org.json.JSONObject(new String(
                        Files.readAllBytes(device.toPath()), StandardCharsets.UTF_8)).optString("id"))) {
                    Files.deleteIfExists(new File(state, "account.json").toPath());
                    Files.deleteIfExists(new File(state, "account-pending.json").toPath());
                }
            }
            if (status.equals("failed")) {
                prefs.edit().putString("failure", ShellState.word(request.getString("reason", ""), "failed"))
                        .commit();
                // "migrated" is read here before the update below, so "local" is wiped only when
                // no earlier result was "ready" and a setup claim is stored.
                if (!prefs.getBoolean("migrated", false)
                        && !prefs.getString("setup_claim", "").isEmpty()) {
                    context.getSharedPreferences("local", Context.MODE_PRIVATE).edit().clear().commit();
                }
            }
            // Each read here sees the values from before this apply. "upgrade_failed" becomes true
            // on "failed", false on "ready", and stays as it was on "busy", so failed followed by
            // busy keeps it true. An empty identity keeps the stored one, and "migrated" stays
            // true once any result was "ready".
            context.getSharedPreferences("activation", Context.MODE_PRIVATE).edit()
                    .putBoolean("upgrade_failed", status.equals("failed")
                            || (!status.equals("ready") && context.getSharedPreferences("activation", Context.MODE_PRIVATE)
                            .getBoolean("upgrade_failed", false)))
                    .putString("identity", identity.isEmpty()
                            ? context.getSharedPreferences("activation", Context.MODE_PRIVATE).getString("identity", "") : identity)
                    .putString("status", status)
                    .putBoolean("migrated", status.equals("ready")
                            || context.getSharedPreferences("activation", Context.MODE_PRIVATE).getBoolean("migrated", false))
                    .apply();
            return Bundle.EMPTY;
        }
        // Export is allowed only after "enabled" is set. Otherwise control falls through to the
        // final throw.
        if ("activation.export".equals(method)
                && context.getSharedPreferences("activation", Context.MODE_PRIVATE).getBoolean("enabled", false)) {
            Bundle response = new Bundle();
            // Migrated or locally stored setups get no files, only a legacy marker, after the
            // runtime is quiesced.
            if (context.getSharedPreferences("activation", Context.MODE_PRIVATE).getBoolean("migrated", false)
                    || !context.getSharedPreferences("local", Context.MODE_PRIVATE).getAll().isEmpty()) {
                OrdinaryRuntime.get(context).quiesceForActivation();
                response.putBoolean("legacy", true);
                return response;
            }
            File root = OrdinaryRuntime.get(context).root();
            File base = new File(root, "state");
            // With no runtime root there is nothing to read, so the quiesce step is skipped.
            if (!root.exists()) {
                response.putBoolean("legacy", !context.getSharedPreferences("local", Context.MODE_PRIVATE).getAll().isEmpty());
                return response;
            }
            // The runtime is quiesced before any state file is read.
            OrdinaryRuntime.get(context).quiesceForActivation();
            int total = 0;
            for (String name : STATE_FILES) {
                File file = new File(base, name);
                if (!file.exists()) continue;
                // 512 KiB (524288 bytes) caps each file and the running total. An oversized single
                // file throws before it is added. Three files of 200 KiB pass twice, then the
                // third brings the total to 600 KiB and throws, discarding the partial response.
                if (file.length() > 512 * 1024 || (total += file.length()) > 512 * 1024) {
                    throw new java.io.IOException("state_too_large");
                }
                response.putByteArray(name, Files.readAllBytes(file.toPath()));
            }
            // Both identity and device files are required even when the other files were read.
            if (!response.containsKey("identity.json") || !response.containsKey("device.json")) {
                throw new java.io.IOException("identity_missing");
            }
            return response;
        }
        // Reached for unknown methods and for an export while "enabled" is false.
        throw new java.io.IOException("activation_not_requested");
    }
}
