/*
 * Tests the computer-driven activation path three ways: raw JSON requests over the clipboard's
 * local socket, direct calls into ComputerActivation whose exceptions become their message words,
 * and clicks through MainActivity's guide. The request and send helpers build and carry one op per
 * connection, while outcome routes each op to the entry point under test, so the expiry, cap and
 * cancel rules can be checked without a socket. Results are read back from prefs and from the
 * services and activities Robolectric records as started. Each getNextStartedService or
 * getNextStartedActivity call consumes one recorded start, so the assertions must follow the order
 * in which the code starts them.
 */
package dev.ralnenex.app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.ralnenex.app.Images;
import dev.ralnenex.app.MainActivity;
import dev.ralnenex.app.OrdinaryClipboard;
import dev.ralnenex.app.R;
import dev.ralnenex.app.host.Host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** A computer activates this device through the core's activation ops, and the guide's steps. */
public class ComputerActivationTest extends ActivationHost {
    /**
     * Builds one activation op; with an identity, the key and certificate bytes go in as standard
     * padded Base64 strings under "key" and "certificate".
     */
    private static JSONObject request(String op, String claim, long expires, Object[] identity) throws Exception {
        JSONObject request = new JSONObject().put("op", op).put("claim", claim).put("expires_unix_ms", expires);
        // Without an identity the request carries only op, claim and expiry, which is the form
        // used for prepare, cancel and claim.
        if (identity == null) return request;
        Base64.Encoder base64 = Base64.getEncoder();
        return request.put("key", base64.encodeToString(key(identity))).put("certificate", base64.encodeToString(certificate(identity)));
    }

    /** One line of JSON over the clipboard socket, as OrdinaryNative sends the core's requests. */
    private static JSONObject send(OrdinaryClipboard clipboard, JSONObject request) throws Exception {
        // One request per connection: try-with-resources closes the socket once the single reply
        // line is read.
        try (LocalSocket socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress(clipboard.address()));
            // The trailing newline ends the request line for the reader on the other side, and
            // only the first reply line is parsed.
            socket.getOutputStream().write((request + "\n").getBytes(StandardCharsets.UTF_8));
            return new JSONObject(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
        }
    }

    /** "ok" or the refusal word; activation.claim goes where ActivationBridge sends it. */
    private String outcome(JSONObject request) {
        try {
            // activation.claim takes only the claim string, as the provider path passes it; every
            // other op hands the whole request to command.
            if (request.getString("op").equals("activation.claim")) ComputerActivation.claim(app, request.getString("claim"));
            else ComputerActivation.command(app, request);
            return "ok";
        } catch (Exception error) {
            // The refusal word is the exception's message, for example "activation_expired"; an
            // exception without a message yields null, which fails every equality check below.
            return error.getMessage();
        }
    }

    @Test public void computerActivatesThroughTheClipboardSocket() throws Exception {
        Host.becomeThisProcess();
        // Waiting for a computer must start the service in "wait" mode before the socket accepts
        // prepare.
        ActivationService.waitForComputer(app);
        assertEquals("wait", shadowOf(app).getNextStartedService().getStringExtra("mode"));
        OrdinaryClipboard clipboard = new OrdinaryClipboard(app, new File(app.getFilesDir(), "ordinary-runtime/state"));
        Object[] identity = identity();
        // 100 s ahead is accepted here, while the next test shows 130 s refused as beyond the cap.
        long expires = System.currentTimeMillis() + 100_000;
        JSONObject prepared = send(clipboard, request("activation.prepare", claim(1), expires, null));
        assertTrue(prepared.toString(), prepared.getJSONObject("value").getBoolean("local_start"));
        // A successful identity op replies with an empty value object, not a flag.
        assertEquals("{\"value\":{}}", send(clipboard, request("activation.identity", claim(1), expires, identity)).toString());
        // The imported key is the one LocalAdb connects with, and setup starts.
        assertEquals(((KeyPair) identity[0]).getPublic(), new LocalAdb(app).getCertificate().getPublicKey());
        // Importing the identity is what starts the service again, now in "setup" mode.
        assertEquals("setup", shadowOf(app).getNextStartedService().getStringExtra("mode"));
        // Once an identity is in, a prepare for a different claim is refused; over the socket a
        // refusal arrives as an "error" field instead of "value".
        assertEquals("activation_not_requested", send(clipboard, request("activation.prepare", claim(2), expires, null)).getString("error"));
        clipboard.close();
        // The shell side claims it through the Images provider.
        Bundle extras = new Bundle();
        extras.putString("claim", claim(1));
        Robolectric.setupContentProvider(Images.class).call("activation.claim", null, extras);
        // The defaults are chosen so each check passes only if the claim wrote the key: "paired"
        // must be stored true and "computer_waiting" stored false.
        assertTrue(prefs.getBoolean("paired", false));
        assertFalse(prefs.getBoolean("computer_waiting", true));
        assertEquals(ActivationProgress.Pairing.USABLE, ActivationService.pairing(app));
    }

    @Test public void claimsKeepTheirExpiryCapAndCancelRules() throws Exception {
        long now = System.currentTimeMillis();
        // Before waitForComputer no claim is wanted, so even a well-formed prepare is refused.
        assertEquals("activation_not_requested", outcome(request("activation.prepare", claim(0), now + 60_000, null)));
        ActivationService.waitForComputer(app);
        // The expiry checks: 130 s ahead is past the cap, one millisecond ago is past already, and
        // a malformed claim "ABC" is also reported as expired.
        assertEquals("activation_expired", outcome(request("activation.prepare", claim(0), now + 130_000, null)));
        assertEquals("activation_expired", outcome(request("activation.prepare", claim(0), now - 1, null)));
        assertEquals("activation_expired", outcome(request("activation.prepare", "ABC", now + 60_000, null)));
        // Sixteen distinct pending claims fit; the seventeenth is refused, so the cap is 16.
        for (int n = 0; n < 16; n++) assertEquals("ok", outcome(request("activation.prepare", claim(n), now + 60_000, null)));
        assertEquals("activation_not_requested", outcome(request("activation.prepare", claim(16), now + 60_000, null)));
        // Re-preparing an existing claim is allowed at the cap and moves its expiry to 70 s, which
        // later identity ops must match exactly.
        assertEquals("ok", outcome(request("activation.prepare", claim(0), now + 70_000, null)));
        // Cancelling one pending claim keeps the others.
        assertEquals("ok", outcome(request("activation.cancel", claim(15), 0, null)));
        // 16 prepared minus 1 cancelled leaves 15 entries in the stored claims map; the re-prepare
        // of claim 0 added none.
        assertEquals(15, new JSONObject(prefs.getString("computer_claims", "{}")).length());
        Object[] identity = identity(), other = identity();
        // Claim 0 now expires at now + 70 000, so 60 000 is refused, and the cancelled claim 15 is
        // refused whatever its expiry.
        assertEquals("activation_expired", outcome(request("activation.identity", claim(0), now + 60_000, identity)));
        assertEquals("activation_expired", outcome(request("activation.identity", claim(15), now + 60_000, identity)));
        Object[] mismatched = {other[0], identity[1]};
        // A key from one identity with the certificate of another is rejected, and nothing may be
        // stored: neither the ready flag nor a LocalAdb identity.
        assertEquals("activation_key_invalid", outcome(request("activation.identity", claim(0), now + 70_000, mismatched)));
        assertFalse(prefs.getBoolean("computer_identity_ready", false) || LocalAdb.hasIdentity(app));
        assertEquals("ok", outcome(request("activation.identity", claim(0), now + 70_000, identity)));
        // After claim 0 delivers its identity, other claims are refused, and claim 0 itself only
        // with its exact 70 s expiry; 65 s fails, the same 70 s repeats fine.
        assertEquals("activation_expired", outcome(request("activation.identity", claim(1), now + 70_000, identity)));
        assertEquals("activation_expired", outcome(request("activation.identity", claim(0), now + 65_000, identity)));
        assertEquals("ok", outcome(request("activation.identity", claim(0), now + 70_000, identity)));
        assertEquals("activation_expired", outcome(request("activation.claim", claim(1), 0, null)));
        long expires = prefs.getLong("computer_expires", 0);
        // Pushing the stored expiry into the past makes the final claim refuse; the saved value is
        // put back so the following cancel sees a live claim.
        prefs.edit().putLong("computer_expires", now - 1).commit();
        assertEquals("activation_expired", outcome(request("activation.claim", claim(0), 0, null)));
        prefs.edit().putLong("computer_expires", expires).commit();
        // Cancelling the current claim wipes the computer state, and it can no longer be claimed.
        assertEquals("ok", outcome(request("activation.cancel", claim(0), 0, null)));
        assertEquals("computer_cancelled", prefs.getString("status", ""));
        assertFalse(prefs.getBoolean("computer_identity_ready", false) || prefs.getBoolean("computer_waiting", false));
        assertEquals("activation_expired", outcome(request("activation.claim", claim(0), 0, null)));
        // A new wait asks for a new computer: the cancelled claim starts no setup.
        ActivationService.waitForComputer(app);
        // Earlier starts are cleared so the next recorded start is the one from start() alone,
        // which must be "wait", not "setup", since the cancelled identity was wiped.
        shadowOf(app).clearStartedServices();
        assertTrue(ActivationService.start(app));
        assertEquals("wait", shadowOf(app).getNextStartedService().getStringExtra("mode"));
        // A claim completed while paired may be repeated, identity included.
        assertEquals("ok", outcome(request("activation.prepare", claim(3), now + 60_000, null)));
        assertEquals("ok", outcome(request("activation.identity", claim(3), now + 60_000, identity)));
        // Once claim 3 completes, both claim and identity may be repeated for it without refusal.
        assertEquals("ok", outcome(request("activation.claim", claim(3), 0, null)));
        assertEquals("ok", outcome(request("activation.claim", claim(3), 0, null)));
        assertEquals("ok", outcome(request("activation.identity", claim(3), now + 60_000, identity)));
    }

    /**
     * Depth-first search for the first visible TextView containing the text; a hidden view skips
     * its whole subtree. Callers click the result directly, so a missing view throws
     * NullPointerException.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test public void guideFollowsTheSettingsAndOpensTheirScreens() throws Exception {
        // guide_pending makes MainActivity open on the guide rather than its normal screen.
        prefs.edit().putBoolean("guide_pending", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        View root = activity.getWindow().getDecorView();
        find(root, activity.getString(R.string.activation_open_developer)).performClick();
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadow.getNextStartedActivity().getAction());
        // Developer options turned on: the guide comes back and moves to wireless debugging.
        global("development_settings_enabled", 1);
        Intent back = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        find(root, activity.getString(R.string.activation_open_wireless)).performClick();
        assertEquals("com.android.settings.Settings$WirelessDebuggingActivity", shadow.getNextStartedActivity().getComponent().getClassName());
        // Opening wireless debugging also marks the device as waiting for a computer.
        assertTrue(prefs.getBoolean("computer_waiting", false));
        global("adb_wifi_enabled", 1);
        assertTrue(find(root, activity.getString(R.string.activation_code_wait)) != null);
        // An imported identity starts the shell side; a failed device setup asks to scan again.
        Object[] identity = identity();
        LocalAdb.importIdentity(app, key(identity), certificate(identity));
        prefs.edit().putBoolean("computer_identity_ready", true).commit();
        // The UI reacts to the pref changes through main-looper messages, so the looper is idled
        // before looking for the new text.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(find(root, activity.getString(R.string.activation_conn_title)) != null);
        prefs.edit().putBoolean("setup_failed", true).putString("setup_failure", "device").commit();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(find(root, activity.getString(R.string.activation_fail_device_body)) != null);
        // Scanning again falls back to developer settings at the wireless toggle when the screen is missing.
        shadowOf(app).checkActivities(true);
        Intent developer = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(developer, new android.content.pm.ResolveInfo());
        find(root, activity.getString(R.string.activation_scan_again)).performClick();
        Intent opened = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, opened.getAction());
        // The fragment args key asks Settings to scroll to and highlight the wireless debugging
        // toggle.
        assertEquals("toggle_adb_wireless", opened.getStringExtra(":settings:fragment_args_key"));
        // Scanning again clears both the failure and the imported-identity flags, so the next
        // setup starts over.
        assertFalse(prefs.getBoolean("setup_failed", false) || prefs.getBoolean("computer_identity_ready", false));
    }
}
