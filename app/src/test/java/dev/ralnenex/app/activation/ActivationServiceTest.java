/*
 * Exercises ActivationService in its two modes through the intents the app starts it with. In wait
 * mode the service reports the discovered pairing service to the core's android_wait state and
 * stops once computer_waiting is cleared. In setup mode it starts with an imported identity, a
 * local adbd whose adb_keys either trust that key or are empty, Wi-Fi and adb_wifi_enabled. It
 * then connects to the discovered port and records ready or a failure word in the prefs. The last
 * test checks pairing() and canRecover() against the prefs and the imported identity.
 */
package dev.ralnenex.app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import dev.ralnenex.app.OrdinaryRuntime;
import dev.ralnenex.app.host.Host;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/** ActivationService waits for a computer through the core, and sets up the shell side over adb. */
public class ActivationServiceTest extends ActivationHost {
    /**
     * Kept so destroy() can end the service after each test and setupFailuresNameTheirCause can
     * end it before starting again.
     */
    private ServiceController<ActivationService> service;

    @After public void destroy() { if (service != null) service.destroy(); }

    private void installCore() throws Exception {
        // Resolved against the test's working directory.
        Host.installCore(app, new JSONObject(new String(Files.readAllBytes(Paths.get("../stubs/core-settings.json")), StandardCharsets.UTF_8)));
    }

    /** What the stand-in core was last told by POST android/wait; {} while it isn't up. */
    private JSONObject androidWait() {
        try {
            JSONObject admin = OrdinaryRuntime.get(app).connection();
            HttpURLConnection state = (HttpURLConnection) new URL("http://127.0.0.1:" + admin.getInt("port") + "/api/state").openConnection();
            state.setRequestProperty("Authorization", "Bearer " + admin.getString("token"));
            try (InputStream input = state.getInputStream()) {
                return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("android_wait");
            }
        } catch (Exception notYet) {
            // Any error, whether no core yet, a failed request or no android_wait key, gives {} so
            // polling predicates simply keep waiting.
            return new JSONObject();
        }
    }

    /** The service as the app starts it: the intent it handed to startForegroundService. */
    private ActivationService run(String mode) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Checking the mode here makes a wrong start fail at once rather than as a later timeout.
        assertEquals(mode, intent.getStringExtra(ActivationService.EXTRA_MODE));
        service = Robolectric.buildService(ActivationService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    @Test public void waitingAnnouncesToTheCoreAndStopsOnCancel() throws Exception {
        installCore();
        ActivationService.waitForComputer(app);
        ActivationService running = run("wait");
        nsd("_adb-tls-pairing._tcp", "adb-pairing-x", 37001);
        // The pairing port comes only from the NSD resolution above, so reaching 37001 proves the
        // service forwarded it to the core.
        assertTrue(Host.runUntil(() -> androidWait().optInt("pairing_port") == 37001, 30_000));
        JSONObject wait = androidWait();
        assertTrue(wait.getBoolean("waiting"));
        assertEquals(prefs.getString("computer_request", "?"), wait.getString("session"));
        assertEquals("adb-pairing-x", wait.getString("pairing_name"));
        assertEquals(app.getPackageName(), wait.getString("package"));
        // Clearing computer_waiting is the cancel; the service must then tell the core it stopped
        // waiting and stop itself.
        prefs.edit().putBoolean("computer_waiting", false).commit();
        assertTrue(Host.runUntil(() -> !androidWait().optBoolean("waiting", true) && shadowOf(running).isStoppedBySelf(), 10_000));
    }

    /** An imported computer identity, setup pending since the given time, Wi-Fi and wireless debugging on. */
    private ActivationService setup(boolean trusted, long since) throws Exception {
        Object[] identity = identity();
        LocalAdb.importIdentity(app, key(identity), certificate(identity));
        File keys = new File(Files.createTempDirectory("adbd").toFile(), "adb_keys");
        // Trusted writes the identity's public key, X.509-encoded and base64, into adb_keys;
        // otherwise an empty file makes adbd refuse the key.
        Files.write(keys.toPath(), (trusted ? Base64.getEncoder().encodeToString(((KeyPair) identity[0]).getPublic().getEncoded()) : "").getBytes(StandardCharsets.UTF_8));
        int port = Host.startAdbd(keys);
        prefs.edit().putBoolean("enabled", true).putBoolean("computer_identity_ready", true)
                .putString("setup_claim", claim(7)).putLong("setup_since", since).commit();
        wifi();
        global("adb_wifi_enabled", 1);
        // true means the prefs allowed a start, which enqueues the setup-mode intent read by
        // run().
        assertTrue(ActivationService.start(app));
        ActivationService running = run("setup");
        // The connect service resolves to the local adbd's loopback port.
        nsd("_adb-tls-connect._tcp", "adb-x", port);
        return running;
    }

    /**
     * The stand-in adbd runs `id -u` as uid 2000 when it is root with setpriv; ShellStarter's launch
     * can't start app_process here, so ready comes from the stand-in core named by prefs `local`.
     * Without uid 2000 the failure word is uid_mismatch.
     */
    @Test public void setupReachesIdThroughAdbAndRecordsReady() throws Exception {
        installCore();
        // The core must be started before connection() can give its port and token.
        OrdinaryRuntime.get(app).ensureStarted();
        JSONObject admin = OrdinaryRuntime.get(app).connection();
        app.getSharedPreferences("local", 0).edit().putInt("port", admin.getInt("port")).putString("token", admin.getString("token")).commit();
        // Setup counts as pending since 10 s short of STARTING_LIMIT_MS ago, so it is still within
        // the limit.
        setup(true, System.currentTimeMillis() - ActivationProgress.STARTING_LIMIT_MS + 10_000);
        // The shell outcome is expected only when the test runs as real root with an executable
        // setpriv.
        boolean shell = Host.realUid() == 0 && new File("/usr/bin/setpriv").canExecute();
        assertTrue(Host.runUntil(() -> prefs.getBoolean("setup_failed", false)
                || shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "dev.ralnenex.READY".equals(i.getAction())), 70_000));
        if (shell) {
            assertEquals("ready", prefs.getString("status", ""));
            // Success clears both the claim and any failure word.
            assertFalse(prefs.contains("setup_claim") || prefs.contains("failure"));
        } else {
            assertEquals("uid_mismatch", prefs.getString("failure", ""));
            assertEquals("uid_mismatch", prefs.getString("setup_failure", ""));
        }
    }

    /** A refused identity keeps its word; an adb connection that can't be opened is the device's failure. */
    @Test public void setupFailuresNameTheirCause() throws Exception {
        // Keys not trusted by adbd, so the connection is refused with authorization_required.
        setup(false, System.currentTimeMillis());
        assertTrue(Host.runUntil(() -> prefs.getBoolean("setup_failed", false), 40_000));
        assertEquals("authorization_required", prefs.getString("failure", ""));
        assertEquals("authorization_required", prefs.getString("setup_failure", ""));
        // Again with no adb port found within the discovery budget (15 s of the host's clock).
        service.destroy();
        // setup_failed is removed so the wait below sees only the new run; setup_since at exactly
        // the limit ago.
        prefs.edit().remove("setup_failed").putLong("setup_since", System.currentTimeMillis() - ActivationProgress.STARTING_LIMIT_MS).commit();
        assertTrue(ActivationService.start(app));
        // No nsd() call this time, so no adb port is ever found.
        run("setup");
        assertTrue(Host.runUntil(() -> {
            // Each poll advances Robolectric's clock by 1 s, so the 15 s discovery budget runs out
            // after about 15 polls.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            return prefs.getBoolean("setup_failed", false);
        }, 40_000));
        assertEquals("no_port", prefs.getString("failure", ""));
        // The failure keeps the precise word no_port while setup_failure files it under device.
        assertEquals("device", prefs.getString("setup_failure", ""));
    }

    @Test public void pairingAndRecoveryFollowThePrefs() throws Exception {
        // Fresh prefs: pairing is missing and nothing can be recovered.
        assertEquals(ActivationProgress.Pairing.MISSING, ActivationService.pairing(app));
        assertFalse(ActivationService.canRecover(app));
        prefs.edit().putString("status", "authorization_required").commit();
        assertEquals(ActivationProgress.Pairing.REJECTED, ActivationService.pairing(app));
        prefs.edit().putBoolean("paired", true).commit();
        assertEquals(ActivationProgress.Pairing.USABLE, ActivationService.pairing(app));
        // Paired alone is not enough to recover; an imported identity is also needed.
        assertFalse(ActivationService.canRecover(app));
        Object[] identity = identity();
        LocalAdb.importIdentity(app, key(identity), certificate(identity));
        assertTrue(ActivationService.canRecover(app));
        prefs.edit().putBoolean("paired", false).commit();
        // Unpairing removes the means to recover even though the identity is still imported.
        assertFalse(ActivationService.canRecover(app));
        assertEquals(ActivationProgress.Pairing.MISSING, ActivationService.pairing(app));
        prefs.edit().putBoolean("computer_identity_ready", true).commit();
        // computer_identity_ready alone also makes pairing usable.
        assertEquals(ActivationProgress.Pairing.USABLE, ActivationService.pairing(app));
    }
}
