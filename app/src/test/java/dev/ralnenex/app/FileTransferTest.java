/*
 * Tests FileTransferCapsule through three routes: the core's state, the Images provider's
 * "files.progress" call, and direct apply() calls with a recording Listener. The first test
 * installs a core with a file_transfer entry and finds the capsule in MainActivity's window. It
 * cancels, then rewrites the settings file so the transfer becomes complete with saved URIs, and
 * checks the share chooser. The second test feeds progress to a paused activity through the
 * provider. The third test runs the capsule alone to pin its state rules. Host.runUntil polls the
 * condition while the app runs, and stop() ends the processes each test started.
 */
package dev.ralnenex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import dev.ralnenex.app.host.Host;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The file-transfer capsule: the core's state.file_transfer (stand-in settings file_transfer) and a helper's progress. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final String FILES = "content://dev.ralnenex.app.images/files/";

    /**
     * Runs after every test so that no core process from one test is still answering when the next
     * test installs its own.
     */
    @After public void stop() throws Exception { Host.stopChildren(); }

    /**
     * Only the three fields every transfer carries; callers chain put() for total, received,
     * saved_uris or auto_dismiss_ms, because JSONObject.put returns the same object.
     */
    private static JSONObject transfer(long generation, String state, String message) throws Exception {
        return new JSONObject().put("generation", generation).put("state", state).put("message", message);
    }

    /**
     * Reads the port and bearer token from OrdinaryRuntime's connection object and fetches
     * /api/state from the local core as one UTF-8 JSON body.
     */
    private JSONObject coreState() throws Exception {
        JSONObject admin = OrdinaryRuntime.get(app).connection();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + admin.getInt("port") + "/api/state").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + admin.getString("token"));
        try (var input = connection.getInputStream()) { return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    @Test public void capsuleShowsProgressCancelsAndSharesTheSavedFiles() throws Exception {
        File settings = Host.installCore(app, new JSONObject().put("file_transfer",
                transfer(7, "receiving", "Receiving 2 files").put("total", 2048).put("received", 512)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FileTransferCapsule capsule = MainOnCore.find(controller.get().getWindow().getDecorView(), view -> view instanceof FileTransferCapsule);
        // Waits up to 30 s, because the core must start and its state must be read before the
        // capsule becomes visible.
        assertTrue(Host.runUntil(() -> capsule.getVisibility() == View.VISIBLE, 30_000));
        assertEquals("Receiving 2 files", capsule.titleView().getText().toString());
        // The percentage is received over total: 512 of 2048 is 25.
        assertEquals(25, capsule.progressBar().getProgress());
        capsule.cancelButton().performClick();
        // The core ends it as failed: the capsule comes back saying so, with Close and no bar.
        assertTrue(Host.runUntil(() -> capsule.isShown() && "Transfer cancelled.".contentEquals(capsule.titleView().getText()), 10_000));
        assertEquals("Close", capsule.cancelButton().getText().toString());
        assertEquals(View.GONE, capsule.progressBar().getVisibility());

        JSONArray saved = new JSONArray().put(FILES + "0123456789abcdef0123456789abcdef").put(FILES + "fedcba9876543210fedcba9876543210");
        // Generation 8 is new, so this is a different transfer from the cancelled generation 7
        // rather than a repeat of it.
        Files.writeString(settings.toPath(), new JSONObject().put("file_transfer", transfer(8, "complete", "2 files saved")
                .put("saved_uris", saved)).toString());
        // Share shows only once the app has read the rewritten file and saved_uris is non-empty;
        // capsuleStateRules shows that a completion without files has no Share.
        assertTrue(Host.runUntil(() -> capsule.shareButton().getVisibility() == View.VISIBLE, 10_000));
        capsule.shareButton().performClick();
        // Share starts a chooser that wraps an ACTION_SEND_MULTIPLE intent; the inner intent is
        // read back from EXTRA_INTENT.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(List.of(Uri.parse(saved.getString(0)), Uri.parse(saved.getString(1))), uris);
        // This class does not extend MainOnCore, so it tears the activity down itself before
        // stop() ends the children.
        controller.pause().stop().destroy();
    }

    @Test public void helperProgressReachesTheOpenCapsule() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().pause();
        // Paused, no core: wait out the start attempt and its last state read (each hides the capsule).
        assertTrue(Host.runUntil(() -> !(boolean) ReflectionHelpers.getField(controller.get(), "preparing")
                && !(boolean) ReflectionHelpers.getField(controller.get(), "reading"), 10_000));
        Robolectric.setupContentProvider(Images.class, "dev.ralnenex.app.images");
        Bundle progress = new Bundle();
        progress.putLong("generation", 11);
        progress.putString("state", "sending");
        progress.putString("message", "Sending 1 file");
        progress.putLong("total", 100);
        progress.putLong("received", 50);
        app.getContentResolver().call(Uri.parse("content://dev.ralnenex.app.images"), "files.progress", null, progress);
        // The update reaches the capsule through the main looper, so idling the looper runs it
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        FileTransferCapsule capsule = MainOnCore.find(controller.get().getWindow().getDecorView(), view -> view instanceof FileTransferCapsule);
        assertEquals(View.VISIBLE, capsule.getVisibility());
        assertEquals("Sending 1 file", capsule.titleView().getText().toString());
        // 50 received of 100 total gives 50.
        assertEquals(50, capsule.progressBar().getProgress());
        controller.stop().destroy();
    }

    /**
     * Runs the capsule on its own with no activity or core, so apply() alone decides visibility,
     * buttons and progress.
     */
    @Test public void capsuleStateRules() throws Exception {
        // Records each generation that Close or Cancel reports to the core.
        List<Long> cancelled = new ArrayList<>();
        FileTransferCapsule capsule = new FileTransferCapsule(app, new FileTransferCapsule.Listener() {
            public void onCancel(long generation) { cancelled.add(generation); }
            public void onShare(ArrayList<Uri> uris) { }
        });
        // A failure offers Close (which still tells the core) and stays dismissed when sent again.
        capsule.apply(transfer(1, "failed", "Transfer failed"));
        assertEquals("Close", capsule.cancelButton().getText().toString());
        assertEquals(View.GONE, capsule.progressBar().getVisibility());
        capsule.cancelButton().performClick();
        capsule.apply(transfer(1, "failed", "Transfer failed"));
        assertEquals(View.GONE, capsule.getVisibility());
        // Only one entry: the repeated failure for generation 1 was ignored because it had already
        // been dismissed.
        assertEquals(List.of(1L), cancelled);
        // Preparing is indeterminate; progress is capped at 100; an empty message hides.
        capsule.apply(transfer(2, "preparing", "Preparing").put("total", 100));
        assertTrue(capsule.progressBar().isIndeterminate());
        capsule.apply(transfer(2, "receiving", "Receiving").put("total", 100).put("received", 300));
        // 300 received of 100 would be 300%, and the bar stops at 100.
        assertEquals(100, capsule.progressBar().getProgress());
        capsule.apply(transfer(2, "receiving", ""));
        assertEquals(View.GONE, capsule.getVisibility());
        // A completed transfer without files has no Share; it goes by its timer and stays gone; Close tells no one.
        capsule.apply(transfer(3, "complete", "Saved").put("auto_dismiss_ms", 1000));
        assertEquals(View.GONE, capsule.shareButton().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        capsule.apply(transfer(3, "complete", "Saved"));
        assertEquals(View.GONE, capsule.getVisibility());
        // A new generation, 4, shows again; Close on a completed transfer does not call onCancel,
        // so the list is still [1].
        capsule.apply(transfer(4, "complete", "Saved"));
        capsule.cancelButton().performClick();
        assertEquals(List.of(1L), cancelled);
    }
}
