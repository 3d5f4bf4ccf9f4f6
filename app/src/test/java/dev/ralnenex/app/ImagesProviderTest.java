/*
 * Tests the Images content provider through ContentResolver.call, as the helper and the app use
 * it, and through the content URIs it hands out. call() packs alternating key/value arguments into
 * a Bundle, and refused() returns the error code carried by the exception. shellAndAppCalls sets a
 * calling uid and walks the image and file allocation, license, activation, recovery and bootstrap
 * methods in order, because later steps depend on preferences and files written by earlier ones.
 * limits checks the input bounds and storage caps. The provider is registered again before each
 * test.
 */
package dev.ralnenex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import dev.ralnenex.app.host.Host;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** The Images provider as the shell-side helper and the app reach it: ContentResolver.call and its URIs. */
@RunWith(RobolectricTestRunner.class)
public class ImagesProviderTest {
    /**
     * Shared with OrdinaryClipboardTest, which registers the provider under the same authority.
     */
    static final Uri IMAGES = Uri.parse("content://dev.ralnenex.app.images");
    private Application app;
    private ContentResolver resolver;

    @Before public void provider() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Registers the provider under the authority of IMAGES, so resolver calls in this test
        // reach Images.
        Robolectric.setupContentProvider(Images.class, IMAGES.getAuthority());
    }

    @After public void stop() throws Exception { Host.stopChildren(); }

    /**
     * Arguments alternate key and value, and the Bundle type follows the value's class: Integer
     * uses putInt, Long uses putLong, String[] uses putStringArray, and anything else is cast to
     * String. So call("allocate", "size", 4L) stores a long "size" of 4. An odd argument count
     * indexes past the end of the array.
     */
    private Bundle call(String method, Object... pairs) {
        Bundle extras = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            if (pairs[i + 1] instanceof Integer) extras.putInt(key, (Integer) pairs[i + 1]);
            else if (pairs[i + 1] instanceof Long) extras.putLong(key, (Long) pairs[i + 1]);
            else if (pairs[i + 1] instanceof String[]) extras.putStringArray(key, (String[]) pairs[i + 1]);
            else extras.putString(key, (String) pairs[i + 1]);
        }
        return resolver.call(IMAGES, method, null, extras);
    }

    /**
     * The provider's exception can come back wrapped, so the cause's message is preferred when
     * there is a cause. If the call succeeds, fail() ends the test with the method name.
     */
    private String refused(String method, Object... pairs) {
        try {
            call(method, pairs);
        } catch (RuntimeException error) {
            return error.getCause() != null ? error.getCause().getMessage() : error.getMessage();
        }
        fail(method + " passed");
        return null;
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test public void shellAndAppCalls() throws Exception {
        ShadowBinder.setCallingUid(2000);
        // An image allocation gets a URI of the authority plus 32 lowercase hex characters.
        assertTrue(call("allocate", "size", 4L).getString("uri").matches("content://dev\\.ralnenex\\.app\\.images/[0-9a-f]{32}"));
        Uri file = Uri.parse(call("files.allocate", "name", "notes.txt", "size", 5L).getString("uri"));
        // Writes exactly the 5 bytes that were declared as the size at allocation.
        try (OutputStream output = resolver.openOutputStream(file, "w")) { output.write("hello".getBytes(StandardCharsets.UTF_8)); }
        // The type follows the .txt name given at allocation.
        assertEquals("text/plain", resolver.getType(file));
        // files.ready publishes the file into MediaStore Downloads, and the returned URIs point
        // there; the shadow resolver records the insert together with its display name.
        String[] saved = call("files.ready", "uris", new String[]{file.toString()}).getStringArray("uris");
        assertTrue(saved[0].startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()));
        assertEquals("notes.txt", shadowOf(resolver).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        call("files.remove", "uris", new String[]{file.toString()});
        // After files.remove the URI no longer maps to a named file, so its type falls back to
        // application/octet-stream.
        assertEquals("application/octet-stream", resolver.getType(file));

        Bundle feature = call("license.feature");
        assertEquals("android", feature.getString("platform"));
        // The identifier is the device's ANDROID_ID secure setting.
        assertEquals(Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID), feature.getString("identifier"));
        assertEquals(MainActivity.loadedBuildVersion(), call("ui.build").getString("build_version"));

        // Export first: a "ready" result or a bootstrap makes the install a legacy one that exports no files.
        SharedPreferences activation = app.getSharedPreferences("activation", 0);
        // The state directory under OrdinaryRuntime's root, which activation.export reads and
        // activation.result changes.
        File state = new File(OrdinaryRuntime.get(app).root(), "state");
        assertTrue(state.mkdirs());
        write(new File(state, "identity.json"), "{}");
        write(new File(state, "device.json"), "{\"id\":\"me\"}");
        write(new File(state, "account.json"), "{}");
        // With no "enabled" flag in the activation preferences, export is refused.
        assertEquals("activation_not_requested", refused("activation.export"));
        // commit() writes synchronously, so the provider sees the flag on the very next call.
        activation.edit().putBoolean("enabled", true).commit();
        assertArrayEquals("{\"id\":\"me\"}".getBytes(StandardCharsets.UTF_8), call("activation.export").getByteArray("device.json"));
        call("activation.result", "result", "ready", "identity", "me");
        assertFalse(new File(state, "account.json").exists());
        assertEquals("ready", activation.getString("status", ""));
        assertTrue(call("activation.export").getBoolean("legacy"));

        String claim = "c0".repeat(16);
        // A claim made before "paired" is set is refused as expired.
        assertEquals("activation_expired", refused("activation.claim", "claim", claim));
        activation.edit().putBoolean("paired", true).commit();
        // ensure_recovery runs once this key file exists under the no-backup directory; it leaves
        // one pending job, and wifi_lost adds a second.
        File key = new File(app.getNoBackupFilesDir(), "wireless-adb/identity.p12");
        assertTrue(key.getParentFile().mkdirs() && key.createNewFile());
        call("activation.ensure_recovery");
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        call("activation.wifi_lost");
        assertEquals(2, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());

        // A 64-character lowercase hex token; limits shows that the same length in uppercase is
        // refused.
        String token = "ab".repeat(32);
        // bootstrap stores the port and token in the "local" preferences, then broadcasts
        // dev.ralnenex.READY limited to this package.
        call("bootstrap", "port", 45123, "token", token);
        assertEquals(45123, app.getSharedPreferences("local", 0).getInt("port", 0));
        assertEquals(token, app.getSharedPreferences("local", 0).getString("token", ""));
        Intent ready = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("dev.ralnenex.READY", ready.getAction());
        assertEquals(app.getPackageName(), ready.getPackage());
        ShadowBinder.setCallingUid(10_999);
        assertEquals("local_helper_required", refused("license.feature"));
    }

    /**
     * Refusal codes for out-of-range input; none of these tests sets a calling uid.
     */
    @Test public void limits() throws Exception {
        assertEquals("invalid_bootstrap", refused("bootstrap", "port", 0, "token", "ab".repeat(32)));
        // Port 4000 is accepted as a port here, so the uppercase token alone causes the refusal.
        assertEquals("invalid_bootstrap", refused("bootstrap", "port", 4000, "token", "AB".repeat(32)));
        assertEquals("invalid_image", refused("allocate", "size", 0L));
        // 16L << 20 is 16,777,216 bytes: that size is accepted and one byte more is refused.
        assertEquals("invalid_image", refused("allocate", "size", (16L << 20) + 1));
        for (int i = 0; i < 5; i++) call("allocate", "size", 16L << 20);
        // Five full-size allocations leave only 3 files in cache/clipboard, so older allocations
        // are removed as new ones arrive.
        assertEquals(3, new File(app.getCacheDir(), "clipboard").list().length);
        for (String name : new String[]{"", ".", "..", "a/b", "a\\b", "c:d", "tab\there", "x".repeat(241)})
            assertEquals(name, "invalid_files", refused("files.allocate", "name", name, "size", 1L));
        assertEquals("invalid_files", refused("files.allocate", "name", "a", "size", -2L));
        assertEquals("invalid_files", refused("files.allocate", "name", "a", "size", 2_000_000_001L));
        // Size -1 is accepted while -2 is refused, and 2,000,000,001 is over the size bound.
        call("files.allocate", "name", "x".repeat(240), "size", -1L);
        try (RandomAccessFile full = new RandomAccessFile(new File(app.getCacheDir(), "files-clipboard/" + "f".repeat(32)), "rw")) {
            // A sparse file of 3,999,999,999 bytes takes no real disk space but counts toward the
            // files-clipboard total.
            full.setLength(3_999_999_999L); // sparse
        }
        // With that total present, even a 2-byte request is refused as file_storage_full, although
        // 2 passes the per-file size check.
        assertEquals("file_storage_full", refused("files.allocate", "name", "a", "size", 2L));
        assertEquals("invalid_files", refused("files.ready"));
        // The result must be a known value: "ready" was accepted in shellAndAppCalls, and "done"
        // is refused.
        assertEquals("invalid_result", refused("activation.result", "result", "done"));
    }
}
