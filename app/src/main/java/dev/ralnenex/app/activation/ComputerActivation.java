/*
 * Runs a computer-driven handshake that hands this device an adb identity, tracked by claim tokens
 * of 32 lowercase hex characters stored in the activation preferences. prepare records a pending
 * claim with its expiry; identity imports a key and certificate for a pending or current claim,
 * marks the identity ready and starts ActivationService. claim then confirms that same claim and
 * marks the device paired, while cancel withdraws a claim. Every preference change uses commit and
 * turns a false result into activation_save_failed, so callers learn of failures before replying.
 * announce separately tells the local runtime whether a computer is awaited.
 */
package dev.ralnenex.app.activation;

import android.content.Context;
import android.content.SharedPreferences;

import dev.ralnenex.app.OrdinaryRuntime;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public final class ComputerActivation {
    private static final int MAX_PENDING_CLAIMS = 16;

    /**
     * Rebuilds the claim-to-expiry map keeping only well-formed, unexpired entries, e.g. an entry
     * expiring at 1_000 is dropped when now is 2_000; unreadable JSON yields an empty map instead
     * of an error.
     */
    private static JSONObject loadClaims(SharedPreferences preferences, long now) {
        JSONObject result = new JSONObject();
        try {
            JSONObject stored = new JSONObject(preferences.getString("computer_claims", "{}"));
            for (var keys = stored.keys(); keys.hasNext(); ) {
                String claim = keys.next();
                long expires = stored.optLong(claim, 0);
                if (claim.matches("[0-9a-f]{32}") && expires > now) result.put(claim, expires);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static JSONObject command(Context context, JSONObject request) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("activation", Context.MODE_PRIVATE);
        String operation = request.getString("op");
        long now = System.currentTimeMillis();
        // Cancelling the current claim wipes all claim state; cancelling only a pending one resets
        // everything when no pending claims are left and no identity is ready, else just saves the
        // shorter list. An unknown claim changes nothing and still succeeds.
        if (operation.equals("activation.cancel")) {
            String cancelledClaim = request.optString("claim", "");
            JSONObject pending = loadClaims(preferences, now);
            boolean changed = pending.remove(cancelledClaim) != null;
            if (!cancelledClaim.isEmpty() && cancelledClaim.equals(preferences.getString("computer_claim", ""))) {
                if (!preferences.edit().remove("computer_claim")
                        .remove("computer_claims")
                        .remove("computer_identity_ready")
                        .putBoolean("computer_waiting", false)
                        .putString("status", "computer_cancelled")
                        .commit()) throw new IOException("activation_save_failed");
            } else if (changed) {
                SharedPreferences.Editor editor = preferences.edit();
                if (pending.length() == 0 && !preferences.getBoolean("computer_identity_ready", false)) {
                    editor.remove("computer_claims")
                            .remove("computer_claim")
                            .remove("computer_identity_ready")
                            .putBoolean("computer_waiting", false)
                            .putString("status", "computer_cancelled");
                } else {
                    editor.putString("computer_claims", pending.toString());
                }
                if (!editor.commit()) throw new IOException("activation_save_failed");
            }
            return new JSONObject();
        }
        // A repeated identity request for a claim already completed while paired succeeds without
        // doing anything, so a computer resending after success does not hit the checks below.
        if (operation.equals("activation.identity")
                && request.optString("claim").matches("[0-9a-f]{32}")
                && request.optString("claim").equals(preferences.getString("computer_claim_done", ""))
                && preferences.getBoolean("paired", false)) {
            return new JSONObject();
        }
        // Because && binds tighter than ||, this rejects any operation other than identity or
        // prepare, and also either of those when no computer is awaited or activation is disabled.
        if (!operation.equals("activation.identity") && !operation.equals("activation.prepare")
                || !preferences.getBoolean("computer_waiting", false)
                || !preferences.getBoolean("enabled", false)) {
            throw new IOException("activation_not_requested");
        }
        long expires = request.getLong("expires_unix_ms");
        String claim = request.getString("claim");
        // Expiry must lie in the future but no more than 125,000 ms ahead, e.g. with now=1_000_000
        // the value 1_130_000 is rejected, while 1_120_000 passes.
        if (!claim.matches("[0-9a-f]{32}") || expires <= now || expires > now + 125_000) {
            throw new IOException("activation_expired");
        }
        if (operation.equals("activation.prepare")) {
            // Once an identity is imported, no new claims are accepted until the flow is cleared.
            if (preferences.getBoolean("computer_identity_ready", false)) {
                throw new IOException("activation_not_requested");
            }
            JSONObject pending = loadClaims(preferences, now);
            // At most 16 distinct pending claims; a claim already pending can still refresh its
            // expiry when the list is full.
            if (!pending.has(claim) && pending.length() >= MAX_PENDING_CLAIMS) {
                throw new IOException("activation_not_requested");
            }
            pending.put(claim, expires);
            if (!preferences.edit().putString("computer_claims", pending.toString())
                    .putBoolean("computer_identity_ready", false)
                    .commit()) throw new IOException("activation_save_failed");
            JSONObject response = new JSONObject().put("local_start", true);
            boolean legacyConfigured = preferences.getBoolean("migrated", false)
                    || !context.getSharedPreferences("local", Context.MODE_PRIVATE).getAll().isEmpty();
            String localTarget = preferences.getString("identity", "");
            // A target_id is only offered when earlier local setup exists and the stored identity
            // is 64 lowercase hex characters.
            if (legacyConfigured && localTarget.matches("[0-9a-f]{64}")) response.put("target_id", localTarget);
            return response;
        }
        // With an identity already imported, only the same claim may resend, and its expiry may
        // not move earlier. Otherwise the claim must still be pending, falling back to the current
        // claim's stored expiry, and the new expiry may not undercut the pending one.
        if (preferences.getBoolean("computer_identity_ready", false)) {
            if (!claim.equals(preferences.getString("computer_claim", ""))
                    || expires < preferences.getLong("computer_expires", 0)) {
                throw new IOException("activation_expired");
            }
        } else {
            JSONObject pending = loadClaims(preferences, now);
            long pendingExpiry = pending.optLong(claim, 0);
            if (pendingExpiry <= 0 && claim.equals(preferences.getString("computer_claim", ""))) {
                pendingExpiry = preferences.getLong("computer_expires", 0);
            }
            if (pendingExpiry <= now || expires < pendingExpiry) {
                throw new IOException("activation_expired");
            }
        }
        byte[] key = Base64.getDecoder().decode(request.getString("key"));
        byte[] certificate = Base64.getDecoder().decode(request.getString("certificate"));
        // Sizes are capped at 4096 bytes before any key parsing is attempted.
        if (key.length > 4096 || certificate.length > 4096) throw new IOException("activation_key_invalid");
        // The identity file is written before the preferences say it is ready, so a failed import
        // leaves the claim state unchanged.
        LocalAdb.importIdentity(context, key, certificate);
        if (!preferences.edit()
                .putString("computer_claim", claim)
                .putLong("computer_expires", expires)
                .remove("computer_claims")
                .putBoolean("computer_identity_ready", true)
                .putString("setup_claim", claim)
                .putLong("setup_since", now)
                .remove("setup_failed")
                .commit()) throw new IOException("activation_save_failed");
        ActivationService.start(context);
        return new JSONObject();
    }

    public static void claim(Context context, String claim) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("activation", Context.MODE_PRIVATE);
        // As in command, a completed claim that is still paired returns quietly, making repeated
        // confirmation harmless.
        if (claim.matches("[0-9a-f]{32}")
                && claim.equals(preferences.getString("computer_claim_done", ""))
                && preferences.getBoolean("paired", false)) {
            return;
        }
        // Confirmation needs an imported identity, a computer still awaited, the same claim and an
        // unexpired deadline; any mismatch is reported as activation_expired.
        if (!preferences.getBoolean("computer_identity_ready", false)
                || !preferences.getBoolean("computer_waiting", false)
                || !claim.equals(preferences.getString("computer_claim", ""))
                || System.currentTimeMillis() >= preferences.getLong("computer_expires", 0)) {
            throw new IOException("activation_expired");
        }
        if (!preferences.edit().remove("computer_claim")
                .remove("computer_claims")
                .remove("computer_identity_ready")
                .putString("computer_claim_done", claim)
                .putBoolean("paired", true)
                .putBoolean("computer_waiting", false)
                .commit()) {
            throw new IOException("activation_save_failed");
        }
    }

    /**
     * Posts the waiting state to the local runtime over loopback, bypassing proxies and using the
     * runtime's bearer token; any status other than 200 becomes activation_unavailable.
     */
    public static void announce(Context context, boolean waiting, String name, int port) throws Exception {
        OrdinaryRuntime runtime = OrdinaryRuntime.get(context);
        runtime.ensureStartedForReactivation();
        JSONObject connection = runtime.connection();
        HttpURLConnection announcement = (HttpURLConnection) new URL("http://127.0.0.1:" + connection.getInt("port") + "/api/android/wait")
                .openConnection(Proxy.NO_PROXY);
        try {
            announcement.setConnectTimeout(800);
            announcement.setReadTimeout(1_500);
            announcement.setRequestMethod("POST");
            announcement.setRequestProperty("Authorization", "Bearer " + connection.getString("token"));
            announcement.setRequestProperty("Content-Type", "application/json");
            announcement.setDoOutput(true);
            try (OutputStream output = announcement.getOutputStream()) {
                JSONObject body = new JSONObject().put("waiting", waiting)
                        .put("session", context.getSharedPreferences("activation", Context.MODE_PRIVATE).getString("computer_request", ""))
                        .put("package", context.getPackageName());
                // The pairing name and port are sent only while waiting and when both are present.
                if (waiting && name != null && port > 0) {
                    body.put("pairing_name", name).put("pairing_port", port);
                }
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (announcement.getResponseCode() != 200) throw new IOException("activation_unavailable");
        } finally {
            announcement.disconnect();
        }
    }
}
