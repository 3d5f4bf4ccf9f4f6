/*
 * Exercises recovery after boot, package replacement and Wi-Fi reconnects, with Host supplying a
 * local adbd and core process. pair() marks the device paired and writes LocalAdb's public key to
 * the keys file adbd is started with, so tests that connect must pair before Host.startAdbd. Jobs
 * are driven by hand: runJob plays the NSD discovery and resolve callbacks the platform would
 * send, and the job service shadow reports whether it finished and asked for a retry. Simulated
 * time moves through ShadowSystemClock to cross cooldowns and discovery budgets, and Host's child
 * processes are stopped after each test.
 */
package dev.ralnenex.app.activation;

import static dev.ralnenex.app.activation.WifiRecoveryJob.PERIODIC_JOB_ID;
import static dev.ralnenex.app.activation.WifiRecoveryJob.WIFI_RECONNECT_JOB_ID;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.provider.Settings;

import dev.ralnenex.app.MainActivity;
import dev.ralnenex.app.OrdinaryRecoveryService;
import dev.ralnenex.app.OrdinaryRuntime;
import dev.ralnenex.app.host.Host;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowSystemClock;

/** Boot, the Wi-Fi callback and the recovery job, against the stand-in adbd and core. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The "activation" store is where the code under test writes paired, status, stage and
     * failure, which the assertions read.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("activation", 0);
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    private final File keys = new File(app.getCacheDir(), "adb_keys");

    /**
     * RUNNING is static, so a recovery still marked as taken by an earlier test would make this
     * test's jobs finish at once, as the periodic job does below.
     */
    @Before public void fresh() { WifiRecoveryJob.RUNNING.set(false); }

    @After public void stop() throws Exception { Host.stopChildren(); }

    /** A paired identity (LocalAdb makes and keeps one), listed in the stand-in adbd's keys file. */
    private LocalAdb pair() throws Exception {
        LocalAdb adb = new LocalAdb(app);
        prefs.edit().putBoolean("paired", true).commit();
        // The key is listed as Base64 of the encoded public key, the form the adbd keys file is
        // checked against.
        list(adb.getCertificate().getPublicKey().getEncoded());
        return adb;
    }

    /**
     * Files.write replaces the file, so only one key is ever listed; the refusal case relies on
     * this to drop the paired key.
     */
    private void list(byte[] key) throws IOException { Files.write(keys.toPath(), Base64.getEncoder().encode(key)); }

    @Test public void bootSchedulesAndStartsRecovery() throws Exception {
        BootReceiver boot = new BootReceiver();
        pair();
        // An unrelated broadcast must start nothing; only boot completed starts recovery.
        boot.onReceive(app, new Intent(Intent.ACTION_BATTERY_LOW));
        assertNull(shadowOf(app).getNextStartedService());
        boot.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ActivationService.class.getName(), started.getComponent().getClassName());
        assertEquals("recovery", started.getStringExtra("mode"));
        assertNotNull(jobs.getPendingJob(WIFI_RECONNECT_JOB_ID));
        assertNotNull(jobs.getPendingJob(PERIODIC_JOB_ID));
        // Boot also registers exactly one network callback delivered as a PendingIntent, alongside
        // both scheduled jobs.
        assertEquals(1, shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbackPendingIntents().size());
        assertTrue(prefs.getBoolean("enabled", false));
    }

    @Test public void bootRestoresTheOrdinaryRuntime() throws Exception {
        Host.installCore(app, new JSONObject());
        // Starting and stopping once leaves the files a later recovery needs, while no core is
        // left running.
        OrdinaryRuntime.get(app).ensureStarted(); // the first launch leaves owner.json and the identity
        OrdinaryRuntime.get(app).stop();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OrdinaryRecoveryService.class.getName(), started.getComponent().getClassName());
        ServiceController<OrdinaryRecoveryService> service =
                Robolectric.buildService(OrdinaryRecoveryService.class, started).create().startCommand(0, 1);
        SharedPreferences result = app.getSharedPreferences("ordinary-recovery", 0);
        // Recovery runs in the background, so the test polls the "ordinary-recovery" result for up
        // to 30 s.
        assertTrue(Host.runUntil(() -> "running".equals(result.getString("result", "")), 30_000));
        assertNotNull(OrdinaryRuntime.get(app).connection().optString("token"));
        service.destroy();
        // After the service is destroyed the runtime is released, so connection() must start
        // throwing within 10 s.
        assertTrue(Host.runUntil(() -> { try { OrdinaryRuntime.get(app).connection(); return false; }
            catch (Exception released) { return true; } }, 10_000));

        // A run that ends while the service is open (here: no longer eligible) is not left as running.
        result.edit().clear().commit();
        Robolectric.buildService(OrdinaryRecoveryService.class, started).create().startCommand(0, 1);
        assertTrue(Host.runUntil(() -> "running".equals(result.getString("result", "")), 30_000));
        // Storing port 1 in the "local" store makes the run no longer eligible, and its result
        // must then become "ended", not stay "running".
        app.getSharedPreferences("local", 0).edit().putInt("port", 1).commit();
        assertTrue(Host.runUntil(() -> "ended".equals(result.getString("result", "")), 10_000));
    }

    @Test public void wifiCallbackSchedulesOutsideItsCooldown() throws Exception {
        WifiReconnectReceiver.resetCooldownForTest();
        // With nothing paired the receiver schedules no job at all.
        receive(); // nothing paired: no recovery
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        pair();
        receive();
        assertNotNull(jobs.getPendingJob(WIFI_RECONNECT_JOB_ID));
        assertNotNull(jobs.getPendingJob(PERIODIC_JOB_ID));
        // Jobs are cancelled so the next scheduling, or its absence, is visible.
        jobs.cancelAll();
        // 4 900 ms after the last accepted callback is still in cooldown; 100 ms more, 5 000 in
        // total, schedules again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(4_900));
        receive();
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        receive();
        assertNotNull(jobs.getPendingJob(WIFI_RECONNECT_JOB_ID));
    }

    private void receive() throws InterruptedException {
        new WifiReconnectReceiver().onReceive(app, new Intent(WifiReconnectReceiver.ACTION_WIFI_AVAILABLE));
        // The receiver works on a thread named "wifi-reconnect-receiver"; joining it, up to 5 s,
        // makes the scheduling finish before the assertions, and a thread already gone costs no
        // wait.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("wifi-reconnect-receiver")) thread.join(5_000);
    }

    @Test public void recoveryJobConnectsLaunchesAndReports() throws Exception {
        Host.installCore(app, new JSONObject());
        pair();
        int port = Host.startAdbd(keys);
        wirelessDebuggingOnWifi();

        // uid 2000 answers; the launch can't run app_process here and no core answers: not_ready, retried.
        ShadowJobService run = runJob(port, () -> { });
        assertTrue(run.getIsRescheduleNeeded());
        assertEquals("launch", prefs.getString("stage", ""));
        assertEquals("not_ready", prefs.getString("failure", ""));

        // The shell side's own start (what app_process would run) brings a core up and reports it: ready.
        File store = new File(app.getCacheDir(), "shell/state");
        assertTrue(store.mkdirs());
        // The step runs while the job waits for ports, so by the time adbd's port arrives a core
        // is up and has reported through the "dev.ralnenex.app.images" provider.
        run = runJob(port, () -> {
            try {
                ShellStarter.start(store, app.getPackageName(), new File(app.getApplicationInfo().nativeLibraryDir,
                        "libwalkd.so"), "", MainActivity.BUILD_VERSION);
                ShellStarter.report((method, extras) -> app.getContentResolver().call(
                        "dev.ralnenex.app.images", method, null, extras), store, "");
            } catch (Exception e) { throw new AssertionError(e); }
        });
        assertFalse(run.getIsRescheduleNeeded());
        assertEquals("ready", prefs.getString("status", ""));
        // A ready run removes the failure and stage keys and keeps the periodic job scheduled.
        assertFalse(prefs.contains("failure") || prefs.contains("stage"));
        assertNotNull(jobs.getPendingJob(PERIODIC_JOB_ID));

        // The key is no longer listed: the identity is refused, recovery stops until a new setup.
        app.getSharedPreferences("local", 0).edit().clear().commit();
        // A fresh RSA 2048 key replaces ours in the keys file, so adbd refuses our identity and
        // pairing is dropped.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        list(generator.generateKeyPair().getPublic().getEncoded());
        run = runJob(port, () -> { });
        assertFalse(run.getIsRescheduleNeeded());
        assertFalse(prefs.getBoolean("paired", true));
        assertEquals("authorization_required", prefs.getString("status", ""));
        // Refusal cancels every job: recovery stays off until a new setup.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    private void wirelessDebuggingOnWifi() {
        // Wireless debugging on and a Wi-Fi active network are the conditions the job needs before
        // it looks for ports.
        Settings.Global.putInt(app.getContentResolver(), "adb_wifi_enabled", 1);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
    }

    private static JobParameters params(int jobId) {
        // Only the job id is meaningful; every other JobParameters field is null or false.
        return new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null);
    }

    @Test public void reconnectAndPeriodicJobsOnOneServiceEachFinish() throws Exception {
        pair();
        wirelessDebuggingOnWifi();
        WifiRecoveryJob job = Robolectric.buildService(WifiRecoveryJob.class).create().get();
        ShadowJobService shadow = shadowOf(job);
        ShadowNsdManager nsd = Shadow.extract(app.getSystemService(NsdManager.class));
        // onStartJob returning true means the job continues in the background and finishes later
        // on its own.
        assertTrue(job.onStartJob(params(WIFI_RECONNECT_JOB_ID)));
        assertTrue(Host.runUntil(() -> nsd.getDiscoveryListeners("_adb-tls-connect._tcp") != null, 10_000));
        // The periodic job finds the recovery taken and finishes at once, without a retry.
        assertTrue(job.onStartJob(params(PERIODIC_JOB_ID)));
        assertTrue(Host.runUntil(shadow::getIsJobFinished, 10_000));
        assertFalse(shadow.getIsRescheduleNeeded());
        // The reconnect job finds no port in its budget and finishes too, asking for a retry.
        assertTrue(Host.runUntil(() -> { ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            return shadow.getIsRescheduleNeeded(); }, 30_000));
        assertEquals("no_port", prefs.getString("failure", ""));
    }

    /** Starts the job; while it waits for ports, runs the given step, then announces adbd's connect service. */
    private ShadowJobService runJob(int port, Runnable whileWaiting) throws Exception {
        WifiRecoveryJob job = Robolectric.buildService(WifiRecoveryJob.class).create().get();
        assertTrue(job.onStartJob(params(WIFI_RECONNECT_JOB_ID)));
        ShadowNsdManager nsd = Shadow.extract(app.getSystemService(NsdManager.class));
        String type = "_adb-tls-connect._tcp";
        assertTrue(Host.runUntil(() -> nsd.getDiscoveryListeners(type) != null, 10_000));
        whileWaiting.run();
        NsdServiceInfo found = new NsdServiceInfo();
        // The name differs per job instance, so services announced for separate jobs in one test
        // do not share a name.
        found.setServiceName("adb-" + job.hashCode());
        found.setServiceType(type);
        // The newest discovery listener for the type belongs to the job just started.
        nsd.getDiscoveryListeners(type).get(nsd.getDiscoveryListeners(type).size() - 1).onServiceFound(found);
        assertTrue(Host.runUntil(() -> nsd.getResolveListeners(found) != null, 10_000));
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(found.getServiceName());
        resolved.setServiceType(type);
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(port);
        // Resolving to loopback and adbd's port gives the job a real address to connect to.
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
        shadowOf(Looper.getMainLooper()).idle(); // the port reaches the job
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15)); // no other port comes within the discovery budget
        ShadowJobService shadow = shadowOf(job);
        assertTrue(Host.runUntil(shadow::getIsJobFinished, 30_000)); // a launch that cannot start returns at once
        shadowOf(Looper.getMainLooper()).idle(); // the discovery closes on the main looper
        return shadow;
    }

    @Test public void shellEndsAtItsMarkerWithinItsLimits() throws Exception {
        LocalAdb adb = pair();
        assertTrue(adb.connect("127.0.0.1", Host.startAdbd(keys)));
        assertEquals("2000", adb.shell("id -u"));
        // Carriage returns are dropped, the trailing newline is trimmed, and exit status 3 still
        // returns the output.
        assertEquals("a\nb", adb.shell("printf 'a\\r\\nb\\r\\n'; exit 3"));
        // 17 000 bytes of output exceed the result limit; a 10 s sleep against a 300 ms timeout
        // ends without its marker.
        assertEquals("shell_result_limit", failure(adb, "head -c 17000 /dev/zero | tr '\\000' x", 30_000));
        assertEquals("shell_incomplete", failure(adb, "sleep 10", 300));
        adb.disconnect();
    }

    private static String failure(LocalAdb adb, String command, long timeout) {
        // Returns the word carried by the IOException's message; the call must throw an
        // IOException for the test to pass.
        return assertThrows(IOException.class, () -> adb.shell(command, timeout)).getMessage();
    }
}
