/*
 * Runs CursorOverlay.main on its own thread under Robolectric, with stdin fed through a pipe and
 * stdout split into lines, to check what it prints and which surfaces it shows. start() clears
 * Robolectric's main looper so the overlay can install its own, swaps in the streams, and waits
 * for the READY and scroll-factor lines. restore() puts everything back and stops the overlay's
 * watchdog. The Visibility shadow records each surface's last visibility, which capsule() polls. A
 * third test checks CapsulePolicy's throttling and bounds directly.
 */
package dev.fourier.tabletshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Looper;
import android.view.SurfaceControl;

import dev.ralnenex.app.host.Host;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** The overlay as app_process runs it: main(args) on a thread that becomes the main looper, stdin/stdout piped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CursorOverlayTest.Visibility.class)
public class CursorOverlayTest {
    /** Records what each surface was last set to: the cursor's or the file capsule's. */
    @Implements(SurfaceControl.Transaction.class)
    public static class Visibility {
        /**
         * Written from the overlay thread and read from the test thread, hence a concurrent map.
         */
        static final Map<String, Boolean> SHOWN = new ConcurrentHashMap<>();
        @RealObject SurfaceControl.Transaction real;

        @Implementation protected SurfaceControl.Transaction setVisibility(SurfaceControl control, boolean visible) {
            // Any control whose toString contains "Capsule" is recorded as the capsule; every
            // other control is recorded as the cursor.
            SHOWN.put(control.toString().contains("Capsule") ? "capsule" : "cursor", visible);
            return real;
        }
    }

    /**
     * Filled by the stdout stream on the overlay thread and drained by next().
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final StringBuffer errors = new StringBuffer();
    /**
     * Originals saved for restore().
     */
    private final PrintStream out = System.out, err = System.err;
    private final InputStream in = System.in;
    private DataOutputStream stdin;
    private Thread overlay;
    private Field mainLooper;
    private Object robolectricLooper;

    private void start(String... args) throws Exception {
        Host.becomeThisProcess();
        // sMainLooper is saved and set to null, so the overlay's own prepareMainLooper does not
        // fail on the looper Robolectric already installed.
        mainLooper = Looper.class.getDeclaredField("sMainLooper");
        mainLooper.setAccessible(true);
        robolectricLooper = mainLooper.get(null);
        mainLooper.set(null, null);
        PipedOutputStream feed = new PipedOutputStream();
        // The pipe buffer is 1 << 16 = 65,536 bytes.
        System.setIn(new PipedInputStream(feed, 1 << 16));
        stdin = new DataOutputStream(feed);
        StringBuilder line = new StringBuilder();
        System.setOut(new PrintStream(new OutputStream() {
            // Each byte is cast to a char, and every '\n' queues the line gathered so far.
            @Override public synchronized void write(int c) {
                if (c != '\n') line.append((char) c);
                else { lines.add(line.toString()); line.setLength(0); }
            }
        }, true));
        System.setErr(new PrintStream(new OutputStream() { @Override public void write(int c) { errors.append((char) c); } }, true));
        // Exceptions from main are swallowed. Tests judge the end by the thread being dead and by
        // stderr.
        overlay = new Thread(() -> { try { CursorOverlay.main(args); } catch (Exception ended) {} });
        // A daemon thread, so a stuck overlay cannot keep the JVM alive.
        overlay.setDaemon(true);
        overlay.start();
        assertEquals("READY", next());
        // No system context under Robolectric: the factors fall back to 0.
        assertEquals("{\"scrollFactorX\":0.0,\"scrollFactorY\":0.0}", next());
    }

    private String next() throws InterruptedException {
        String value = lines.poll(10, TimeUnit.SECONDS);
        assertNotNull(value);
        return value;
    }

    private void sample(boolean framed, long sequence, int visible, int x, int y) throws IOException {
        // A framed sample is a long sequence and an int 1, then visible, x and y; an unframed
        // sample is only the last three ints.
        if (framed) { stdin.writeLong(sequence); stdin.writeInt(1); }
        stdin.writeInt(visible); stdin.writeInt(x); stdin.writeInt(y);
        stdin.flush();
    }

    private static void capsule(String key, boolean shown) throws InterruptedException {
        // Polls every 20 ms for up to 10 s. An absent key never matches, so waiting for false
        // needs an explicit false recorded.
        for (long end = System.currentTimeMillis() + 10_000; !Boolean.valueOf(shown).equals(Visibility.SHOWN.get(key)); Thread.sleep(20))
            assertTrue(System.currentTimeMillis() < end);
    }

    @After public void restore() throws Exception {
        System.setOut(out);
        System.setErr(err);
        System.setIn(in);
        // Joins the overlay before the original looper is put back.
        if (overlay != null) overlay.join(10_000);
        if (mainLooper != null) mainLooper.set(null, robolectricLooper);
        // The overlay's idle watchdog would end this JVM 30 s later: it ends here instead.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("cursor-watchdog")) thread.stop();
    }

    @Test public void framedSamplesAndCapsule() throws Exception {
        start("ack", "framed", "--capsule-socket=overlay-capsule");
        sample(true, 1, 1, 100, 200);
        // Only the "x y " prefix of the printed line is checked.
        assertTrue(next().startsWith("100 200 "));
        capsule("cursor", true);
        try (LocalSocket socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress("overlay-capsule"));
            OutputStream control = socket.getOutputStream();
            // A non-JSON line comes first; the overlay must skip it and still apply the JSON line
            // after it.
            control.write("not json\n{\"visible\":true,\"awake\":true,\"state\":\"receiving\",\"text\":\"a.txt\",\"percent\":40}\n"
                    .getBytes(StandardCharsets.UTF_8));
            capsule("capsule", true);
            // awake false hides the capsule even though visible stays true.
            control.write("{\"visible\":true,\"awake\":false}\n".getBytes(StandardCharsets.UTF_8));
            capsule("capsule", false);
        }
        sample(true, 1, 0, 5, 5); // the sequence didn't increase: a bad frame ends the overlay
        overlay.join(10_000);
        assertFalse(overlay.isAlive());
        assertTrue(errors.toString().contains("Invalid cursor frame"));
        // The cursor ends hidden once the overlay has stopped.
        capsule("cursor", false);
    }

    @Test public void unframedSamples() throws Exception {
        // No "framed" argument: samples are read as bare ints.
        start("ack");
        sample(false, 0, 1, 30, 40);
        assertTrue(next().startsWith("30 40 "));
        // A sample with visible 0 still prints its position line.
        sample(false, 0, 0, 31, 41);
        assertTrue(next().startsWith("31 41 "));
        capsule("cursor", false);
        // Closing stdin ends the overlay without the invalid-frame error.
        stdin.close();
        overlay.join(10_000);
        assertFalse(overlay.isAlive());
        assertFalse(errors.toString().contains("Invalid cursor frame"));
    }

    @Test public void capsuleRules() {
        CapsulePolicy policy = new CapsulePolicy();
        // Each step is: expected action, visible, awake, state, text, time in ms. After a draw at
        // 0, the text change at 199 is skipped and the one at 200 is drawn, so receiving updates
        // are drawn at least 200 ms apart.
        String[] steps = {"SKIP 1 0 receiving a 0", "DRAW 1 1 receiving a 0", "SKIP 1 1 receiving b 199", "DRAW 1 1 receiving b 200",
                // a terminal state isn't throttled; after a hide the next show draws at once
                "DRAW 1 1 complete c 210", "DRAW 1 1 complete d 220", "HIDE 0 1 complete d 230", "SKIP 0 1 complete d 240",
                "DRAW 1 1 receiving d 250"};
        for (String step : steps) {
            String[] v = step.split(" ");
            assertEquals(step, v[0], policy.evaluate(v[1].equals("1"), v[2].equals("1"), v[3], v[4], Long.parseLong(v[5])).name());
        }
        // The expected x, y, width and height for a 1080 x 2000 screen at density 2. A NaN density
        // and a 0 last argument must still give the fixed positive bounds checked below.
        CapsulePolicy.Bounds wide = CapsulePolicy.computeBounds(1080, 2000, 2f, 60);
        assertArrayEquals(new int[]{244, 92, 592, 76}, new int[]{wide.x, wide.y, wide.width, wide.height});
        CapsulePolicy.Bounds tiny = CapsulePolicy.computeBounds(100, 100, Float.NaN, 0);
        assertArrayEquals(new int[]{32, 48, 360, 76}, new int[]{tiny.x, tiny.y, tiny.width, tiny.height});
    }
}
