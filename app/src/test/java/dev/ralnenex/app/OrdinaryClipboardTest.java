/*
 * Runs the helper's OrdinaryNative.main on a daemon thread against the app's OrdinaryClipboard,
 * using piped standard streams. The test first lays out ordinary-runtime/state/device.json and
 * native-info.json, which carries the clipboard socket address. It then swaps System.in for a pipe
 * it writes requests into, and System.out for a stream that parses each newline-ended line into a
 * reply keyed by id. ask() sends a request under a fresh id and waits for that id's reply. The
 * steps run in order: ready event, info, text write and read with a stamp conflict, an image write
 * through the Images provider, staging, and closing stdin to end the helper. restore() puts the
 * real streams back.
 */
package dev.ralnenex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import dev.ralnenex.app.host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The core's helper OrdinaryNative (main, stdin/stdout piped) against the app's OrdinaryClipboard, wired as OrdinaryRuntime does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrdinaryClipboardTest {
    /**
     * Written by the helper thread and read by the test thread, hence a concurrent map. Lines
     * without an id land under 0 through optLong, which is how the ready event is found.
     */
    private final Map<Long, JSONObject> lines = new ConcurrentHashMap<>();
    private final PrintStream out = System.out;
    private final InputStream in = System.in;
    private final PipedOutputStream stdin = new PipedOutputStream();
    /**
     * Pre-incremented in ask(), so the first request gets id 1 and never collides with key 0.
     */
    private long id;

    @After public void restore() {
        System.setOut(out);
        System.setIn(in);
    }

    /**
     * Fails with the request's text if no reply with the matching id arrives within 10 s.
     */
    private JSONObject ask(JSONObject request) throws Exception {
        long key = ++id;
        stdin.write((request.put("id", key) + "\n").getBytes(StandardCharsets.UTF_8));
        stdin.flush();
        assertTrue(request.toString(), Host.runUntil(() -> lines.containsKey(key), 10_000));
        return lines.get(key);
    }

    /**
     * Every clipboard op carries the stamp the caller expects and a generation, both 0 unless
     * overwritten with put().
     */
    private static JSONObject op(String name, long stamp) throws Exception {
        return new JSONObject().put("op", name).put("expected_stamp", stamp).put("generation", 0);
    }

    @Test public void helperProtocol() throws Exception {
        Host.becomeThisProcess();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Images.class, ImagesProviderTest.IMAGES.getAuthority());
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        File root = new File(app.getFilesDir(), "ordinary-runtime"), state = new File(root, "state");
        assertTrue(state.mkdirs());
        String self = "5e".repeat(32);
        Files.write(new File(state, "device.json").toPath(), ("{\"id\":\"" + self + "\"}").getBytes(StandardCharsets.UTF_8));
        // The server is created before native-info.json is written, because the file needs its
        // address.
        OrdinaryClipboard server = new OrdinaryClipboard(app, state);
        Files.write(new File(root, "native-info.json").toPath(), DeviceSnapshot.ordinaryInfo(app, self)
                .put("clipboard_socket", server.address()).toString().getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
        System.setIn(new PipedInputStream(stdin, 1 << 16));
        StringBuilder line = new StringBuilder();
        // The stream collects characters up to each newline and tries to parse the line as JSON.
        // Lines that are not JSON are dropped, and each byte is cast to a char on its own, so only
        // single-byte text survives intact.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public synchronized void write(int c) {
                if (c != '\n') { line.append((char) c); return; }
                try { JSONObject value = new JSONObject(line.toString()); lines.put(value.optLong("id"), value); } catch (Exception other) {}
                line.setLength(0);
            }
        }, true));
        Thread helper = new Thread(() -> { try { OrdinaryNative.main(new String[]{root.getPath()}); } catch (Exception ended) {} });
        helper.setDaemon(true);
        helper.start();

        // The helper announces itself with a ready event before any request, carrying the device
        // id from device.json.
        assertTrue(Host.runUntil(() -> lines.containsKey(0L), 10_000));
        assertEquals("ready", lines.get(0L).getString("event"));
        assertEquals(self, lines.get(0L).getJSONObject("value").getString("id"));
        assertFalse(lines.get(0L).getJSONObject("value").getBoolean("can_inject"));
        assertTrue(new File(root, "native-process.json").isFile());
        assertTrue(ask(new JSONObject().put("op", "info")).getJSONObject("value").getBoolean("network_interfaces"));

        // A text write with expected stamp 0 reaches the Android clipboard.
        ask(op("clipboard.write", 0).put("kind", "text/plain").put("text", "from the group"));
        assertEquals("from the group", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "from this tablet"));
        JSONObject read = ask(op("clipboard.read", 0)).getJSONObject("value");
        assertEquals("from this tablet", read.getString("text"));
        // A write with the read's stamp but generation 7 is refused as local_clipboard_changed.
        assertEquals("local_clipboard_changed", ask(op("clipboard.write", read.getLong("stamp")).put("generation", 7)
                .put("kind", "text/plain").put("text", "late")).getString("error"));

        File png = new File(state, "incoming.png");
        try (OutputStream output = new FileOutputStream(png)) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        // The same stamp with generation 0 is accepted for a PNG, and the reply's new stamp is
        // used for staging.
        long stamp = ask(op("clipboard.write", read.getLong("stamp")).put("kind", "image/png").put("path", png.getPath()))
                .getJSONObject("value").getLong("stamp");
        // The image is placed on the clipboard as an Images content URI rather than as the file
        // path.
        Uri image = clipboard.getPrimaryClip().getItemAt(0).getUri();
        assertTrue(image.toString().matches("content://dev\\.ralnenex\\.app\\.images/[0-9a-f]{32}"));
        assertEquals("image/png", app.getContentResolver().getType(image));
        try (Cursor row = app.getContentResolver().query(image, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The cursor's second column holds the size, which equals the PNG's byte length.
            assertEquals(png.length(), row.getLong(1));
        }
        read = ask(op("clipboard.read", 0)).getJSONObject("value");
        assertEquals("image/png", read.getString("kind"));
        // Reading back the image gives a file path that decodes to the 3×2 bitmap, so its height
        // is 2.
        assertEquals(2, BitmapFactory.decodeFile(read.getString("path")).getHeight());

        // Staging copies the provider URI into a staging directory as clipboard.png under state,
        // with the same bytes as the original PNG.
        JSONObject staged = ask(op("clipboard.stage", stamp).put("paths", new JSONArray().put(image.toString()))).getJSONObject("value");
        File copy = new File(staged.getJSONArray("paths").getString(0));
        assertEquals(new File(staged.getString("staging"), "clipboard.png"), copy);
        assertTrue(copy.getPath().startsWith(state.getPath()));
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(copy.toPath()));

        // Closing stdin ends the helper's input, which lets main return; join gives it 10 s.
        stdin.close();
        helper.join(10_000);
        assertFalse(helper.isAlive());
        server.close();
    }
}
