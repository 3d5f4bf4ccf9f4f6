/*
 * Drives the app's self-update path under Robolectric, from the core's update helper through
 * UpdateInstaller to the PublicUpdates strip. setUp installs a core whose settings name a temp
 * folder holding update.apk plus one release note. It also registers a PackageInfo for the cached
 * copy at version 2, signed with the same key as the installed app. The tests run UpdateJob and
 * the strip, and feed UpdateInstaller result broadcasts by hand. They also check that altered,
 * older or differently signed archives and oversized or broken helper replies are refused, and
 * which activation prefs let the device update itself. Host.stopChildren after each test ends the
 * processes the core started.
 */
package dev.ralnenex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobParameters;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.View;
import android.widget.TextView;

import dev.ralnenex.app.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Updates: the job and the strip run the stand-in core's update helper, which copies update.apk
 * from settings.update_dir into <cache>/updates; UpdateInstaller commits it through Robolectric's
 * PackageInstaller. The host's PackageManager can't parse an archive's signers (StrictJarFile and
 * hasSigningCertificate are not in Robolectric), so the archive's PackageInfo is registered for the
 * copy's path and Signers answers hasSigningCertificate from the installed package's signers.
 * Needs updates.example in the test JVM's hosts file (jdk.net.hosts.file, app/pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdatesTest.Signers.class)
public class UpdatesTest {
    /**
     * Replaces hasSigningCertificate for every test in the class: it answers true when any
     * APK-content signer of the installed package, as the shadowed getPackageInfo reports it,
     * equals the given bytes exactly. The type argument is not used. An unknown package name makes
     * getPackageInfo throw NameNotFoundException, which escapes through the declared Exception.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class Signers extends ShadowApplicationPackageManager {
        @Implementation protected boolean hasSigningCertificate(String name, byte[] certificate, int type) throws Exception {
            for (Signature signer : RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(name, 0).signingInfo.getApkContentsSigners())
                if (Arrays.equals(signer.toByteArray(), certificate)) return true;
            return false;
        }
    }

    /**
     * The application that every helper, shadow lookup and assertion in this class works through.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Settings file written by Host.installCore; transportRejectsAnOversizedOrFailedHelper
     * rewrites it to change what the helper reads.
     */
    private File settings;
    /**
     * Where the helper is expected to place its copy; archive() keys the registered PackageInfo by
     * this path, so it must be set before archive is first called.
     */
    private File copy;

    @Before public void setUp() throws Exception {
        File folder = Files.createTempDirectory("update").toFile();
        // The package metadata the installer checks comes from the PackageInfo registered by
        // archive(), not from these bytes; the bytes only have to exist and hash consistently.
        Files.write(new File(folder, "update.apk").toPath(), "tiny package".getBytes());
        settings = Host.installCore(app, new JSONObject().put("update_dir", folder.getPath())
                .put("update_notes", new JSONArray().put("Faster screen switching")));
        copy = new File(app.getCacheDir(), "updates/update.apk");
        // Makes canRequestPackageInstalls() answer true for the app, so the install path is not
        // stopped by the install-permission check.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Installed app signed by key 1; with the next line the default case is a newer archive
        // (version 2) signed with the same certificate, which every test except the refusals
        // expects to be accepted.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signers(1);
        archive(app.getPackageName(), 2, signers(1));
    }

    @After public void stop() throws Exception { Host.stopChildren(); }

    /**
     * Builds a SigningInfo with one signature whose bytes are {key, 7, 7}: signers(1) gives
     * {1,7,7} and signers(9) gives {9,7,7}, so different keys never compare equal in Signers.
     */
    private static SigningInfo signers(int key) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(new byte[] {(byte) key, 7, 7})});
        return info;
    }

    /**
     * Sets what getPackageArchiveInfo returns for the copy's path; a later call replaces the
     * earlier one, which lets the refusal test swap version or signer between attempts.
     */
    private void archive(String name, long version, SigningInfo signing) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.setLongVersionCode(version);
        info.signingInfo = signing;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(copy.getPath(), info);
    }

    private PackageInstaller installer() { return app.getPackageManager().getPackageInstaller(); }

    /**
     * The status broadcast PackageInstaller would send for a session, built so it can be passed
     * straight to UpdateInstaller.onReceive.
     */
    private static Intent result(int session, int status) {
        return new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    @Test public void jobInstallsTheHelpersPackage() throws Exception {
        UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
        // True means the job keeps working after onStartJob returns, so the test then waits for
        // jobFinished instead of checking at once.
        assertTrue(job.onStartJob(new JobParameters(null, "", 3042, null, null, null, 0, false, false, false, null, null, null)));
        // Up to 30 s for the job to call jobFinished; no reschedule request means the job counted
        // the run as done.
        assertTrue(Host.runUntil(() -> shadowOf(job).getIsJobFinished(), 30_000));
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        // The session id UpdateInstaller recorded when it committed; it reads -1 once a result has
        // cleared it, as asserted below.
        int session = UpdateInstaller.pendingSession(app);
        assertEquals(1, installer().getAllSessions().size());
        assertEquals(app.getPackageName(), installer().getSessionInfo(session).getAppPackageName());
        // Robolectric records sent broadcasts; the first is expected to be the commit's status
        // target, whose action is the package name plus .UPDATE_RESULT.
        Intent committed = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(app.getPackageName() + ".UPDATE_RESULT", committed.getAction());
        // Reports success as the installer would; this must clear the pending session and reset
        // retryAfter to 0.
        new UpdateInstaller().onReceive(app, result(session, PackageInstaller.STATUS_SUCCESS));
        assertEquals(-1, UpdateInstaller.pendingSession(app));
        assertEquals(0, UpdateInstaller.state(app).getLong("retryAfter", -1));
        // The new version runs: a new strip shows the receipt with the helper's notes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(2);
        PublicUpdates strip = new PublicUpdates(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals("Updated", strip.noticeView().getText().toString());
        strip.actionButton().performClick();
        // Each note is shown as a bullet, two spaces and the note text.
        assertEquals("•  Faster screen switching", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test public void stripShowsNotesAndLaunchesTheInstallersConfirmation() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PublicUpdates strip = MainOnCore.find(controller.get().getWindow().getDecorView(), view -> view instanceof PublicUpdates);
        // The strip reads "Update available" only after the activity's update check has created a
        // session and shown the strip; waiting on both avoids reading the notice too early.
        assertTrue(Host.runUntil(() -> UpdateInstaller.pendingSession(app) >= 0 && strip.getVisibility() == View.VISIBLE, 30_000));
        assertEquals("Update available", strip.noticeView().getText().toString());
        strip.actionButton().performClick();
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("•  Faster screen switching", shadowOf(notes).getMessage().toString());
        notes.dismiss();
        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action result carries the system confirmation intent; the next assertion
        // expects UpdateInstaller to start it through the visible MainActivity.
        new UpdateInstaller().onReceive(app, result(UpdateInstaller.pendingSession(app), PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmation));
        assertEquals(confirmation.getAction(), shadowOf(controller.get()).getNextStartedActivity().getAction());
        controller.pause().stop().destroy();
    }

    /** Activation owns the device: the core updates itself; its receipt, once opened, is reported viewed. */
    @Test public void coreUpdateReceiptIsReportedViewed() throws Exception {
        // Committed synchronously before MainActivity is built, so the strip sees these activation
        // prefs when it first checks for updates.
        app.getSharedPreferences("activation", 0).edit().putBoolean("enabled", true).putString("status", "starting").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PublicUpdates strip = MainOnCore.find(controller.get().getWindow().getDecorView(), view -> view instanceof PublicUpdates);
        assertTrue(Host.runUntil(() -> strip.getVisibility() == View.VISIBLE, 30_000));
        strip.actionButton().performClick();
        // Confirms the notes dialog; in this state the core installs the update itself and the
        // strip switches to the "Updated" receipt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> "Updated".equals(strip.noticeView().getText().toString()), 10_000));
        // Tapping the receipt reports it viewed, after which the strip hides.
        strip.performClick();
        assertTrue(Host.runUntil(() -> strip.getVisibility() == View.GONE, 10_000));
        // No PackageInstaller session was ever opened: the app installed nothing itself in this
        // mode.
        assertTrue(installer().getAllSessions().isEmpty());
        controller.pause().stop().destroy();
    }

    @Test public void installerRefusesAnAlteredOlderOrForeignPackage() throws Exception {
        // The prepare exchange runs the helper, which answers with the copy's path and its sha256
        // hex.
        JSONObject helper = UpdateTransport.exchange(app, "prepare");
        assertEquals(copy.getPath(), helper.getString("package"));
        String hash = helper.getString("sha256");
        // Changes only the first hex digit, e.g. "ab12…" becomes "0b12…" and "0f…" becomes "1f…";
        // the expected reason says the content check failed.
        refuses((hash.startsWith("0") ? "1" : "0") + hash.substring(1), "更新内容校验失败");
        // The correct hash is used from here on, so each refusal isolates one check: first version
        // 1 (invalid version), then version 2 signed by key 9, whose {9,7,7} matches no installed
        // signer (signature mismatch).
        archive(app.getPackageName(), 1, signers(1));
        refuses(hash, "更新版本无效");
        archive(app.getPackageName(), 2, signers(9));
        refuses(hash, "更新签名不一致");
        // Every refusal happens before a PackageInstaller session is created.
        assertTrue(installer().getAllSessions().isEmpty());
    }

    private void refuses(String hash, String reason) throws Exception {
        // install must throw IOException with exactly this message; the reason also serves as the
        // fail() text if install returns normally.
        try { UpdateInstaller.install(app, copy.getPath(), hash, null); fail(reason); }
        catch (java.io.IOException refused) { assertEquals(reason, refused.getMessage()); }
    }

    @Test public void transportRejectsAnOversizedOrFailedHelper() throws Exception {
        char[] notes = new char[70_000];
        Arrays.fill(notes, 'n');
        // The first pass (null body) keeps valid settings whose single 70,000-character note makes
        // the helper's reply oversized. The second pass overwrites the file with text that is not
        // JSON, so the helper fails. Both must surface as IOException "update_failed".
        Files.writeString(settings.toPath(), new JSONObject(Files.readString(settings.toPath())).put("update_notes", new String(notes)).toString());
        for (String body : new String[] {null, "not json"}) {
            if (body != null) Files.writeString(settings.toPath(), body);
            try { UpdateTransport.exchange(app, "prepare"); fail(); }
            catch (java.io.IOException refused) { assertEquals("update_failed", refused.getMessage()); }
        }
    }

    @Test public void onlyAnUnpairedIdleDeviceUpdatesItself() {
        var activation = app.getSharedPreferences("activation", 0);
        // With no activation prefs at all the device is ordinary and updates itself.
        assertTrue(UpdateOwnership.ordinary(app));
        activation.edit().putBoolean("enabled", true).putString("status", "waiting_wifi").commit();
        assertTrue(UpdateOwnership.ordinary(app));
        activation.edit().putString("status", "ready").commit();
        assertFalse(UpdateOwnership.ordinary(app));
        // Edits accumulate: status is still "ready" here, so this step checks disabled plus
        // migrated on top of that status.
        activation.edit().putBoolean("enabled", false).putBoolean("migrated", true).commit();
        assertFalse(UpdateOwnership.ordinary(app));
        activation.edit().putBoolean("migrated", false).putBoolean("paired", true).commit();
        assertFalse(UpdateOwnership.ordinary(app));
    }
}
