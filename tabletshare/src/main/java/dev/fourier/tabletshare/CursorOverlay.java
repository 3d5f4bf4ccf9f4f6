/*
 * Runs as a standalone process that draws a mouse pointer on a system surface above other layers
 * and moves it to positions decoded from stdin. When a capsule socket is given, it also draws a
 * status capsule driven by JSON lines sent over that socket. main builds the pointer surface,
 * prints READY and the scroll factors, then hands each decoded sample from the input thread to a
 * Renderer, which moves the surface with one reused transaction and reports user activity. The
 * main looper keeps the process alive until input ends; Renderer.finish then quits it, and the
 * finally block hides and frees every surface. A watchdog ends the process if input stalls.
 */
package dev.fourier.tabletshare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.SyncFence;
import android.net.LocalServerSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.ViewConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Cursor overlay surface positioned from samples read on stdin. */
public final class CursorOverlay {
    /**
     * Obtains a Context without an application by reflecting into ActivityThread: systemMain
     * returns the thread object, and getSystemContext is then called on it. Any failure propagates
     * to main, which continues with a null context.
     */
    private static Context systemContext() throws Exception {
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        Object thread = activityThread.getMethod("systemMain").invoke(null);
        return (Context) activityThread.getMethod("getSystemContext").invoke(thread);
    }

    /**
     * Builds the activity sink that wakes the screen and reports user activity as the pointer is
     * used. Both PowerManager methods are looked up once here. If the service or either method
     * cannot be found, including when context is null (which throws here), a reporter that does
     * nothing is returned instead.
     */
    private static CursorActivity activity(Context context) {
        try {
            android.os.PowerManager power =
                (android.os.PowerManager)context.getSystemService(Context.POWER_SERVICE);
            Method report = android.os.PowerManager.class.getMethod(
                "userActivity", long.class, int.class, int.class);
            Method wake = android.os.PowerManager.class.getMethod(
                "wakeUp", long.class, int.class, String.class);
            return new CursorActivity(new CursorActivity.Reporter() {
                // Set after the first reflective failure, so later reports return at once instead
                // of failing and logging on every sample.
                boolean failed;

                @Override
                public void report(long uptimeMs) {
                    if (failed) return;
                    try {
                        // Hidden PowerManager APIs, reached by reflection.
                        if (!power.isInteractive()) {
                            // Wakes a non-interactive screen before reporting activity, so a
                            // pointer move can turn the display on.
                            wake.invoke(power, uptimeMs, 2, "screenhop:pointer");
                        }
                        report.invoke(power, uptimeMs, 0, 0);
                    } catch (Exception error) {
                        failed = true;
                        System.err.println("Pointer activity unavailable: " + error);
                    }
                }
            });
        } catch (Exception error) {
            System.err.println("Pointer activity unavailable: " + error);
            return new CursorActivity(uptimeMs -> {});
        }
    }

    /**
     * Returns the scaled horizontal and vertical scroll factors in that order. Any exception, such
     * as one caused by a null context, yields 0 for both, and main still prints them.
     */
    private static float[] scrollFactors(Context context) {
        try {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            return new float[] {
                configuration.getScaledHorizontalScrollFactor(),
                configuration.getScaledVerticalScrollFactor()
            };
        } catch (Exception error) {
            System.err.println("Scroll factors unavailable: " + error.getClass().getSimpleName());
            return new float[] {0f, 0f};
        }
    }

    public static void main(String[] args) throws Exception {
        // Prepares the main looper first, so the Renderer created below binds its Handler to it
        // and Looper.loop can later run it.
        Looper.prepareMainLooper();
        Context overlayContext = null;
        try {
            overlayContext = systemContext();
        } catch (Exception error) {
            System.err.println("System context unavailable: " + error);
        }
        // A null context reaches scrollFactors, CapsuleOverlay and activity, which all fall back
        // rather than fail.
        float[] scrollFactors = scrollFactors(overlayContext);
        // These mode flags may appear at any position, unlike ack, which is honoured only as the
        // first argument.
        boolean performance = Arrays.asList(args).contains("performance");
        boolean framed = Arrays.asList(args).contains("framed");
        // The last --capsule-socket= argument wins.
        String earlyControlSocket = null;
        for (String arg : args) {
            if (arg.startsWith("--capsule-socket=")) {
                earlyControlSocket = arg.substring("--capsule-socket=".length());
            }
        }
        // Completion callbacks get their own thread only in performance mode. Otherwise the
        // executor stays null, which is harmless because Renderer never enables presentation
        // feedback then.
        ExecutorService presentationCallbacks = performance ? Executors.newSingleThreadExecutor() : null;
        // The capsule object is created whether or not a socket is given. Without a socket its
        // surface is never built, but releaseSurface still runs in the finally block.
        CapsuleOverlay fileCapsule = new CapsuleOverlay(overlayContext);
        LocalServerSocket earlyCapsuleServer = null;
        // An empty socket name, as from --capsule-socket= with nothing after it, skips the capsule
        // server entirely.
        if (earlyControlSocket != null && !earlyControlSocket.isEmpty()) {
            try {
                var capsuleServer = new LocalServerSocket(earlyControlSocket);
                // Serves one client at a time: each non-empty line is parsed as a JSON object and
                // applied, malformed lines are dropped, and after a client disconnects the loop
                // accepts the next. A client from another uid is closed unread. Any exception
                // escaping a connection, including one from accept, ends the thread.
                Thread capsuleThread = new Thread(() -> {
                    while (true) {
                        try {
                            try (var client = capsuleServer.accept();
                                 var reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
                                // Only accept commands from our own uid.
                                if (client.getPeerCredentials().getUid() != android.os.Process.myUid()) continue;
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    if (line.isEmpty()) continue;
                                    try {
                                        fileCapsule.apply(new JSONObject(line));
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                            return;
                        }
                    }
                }, "cursor-capsule");
                capsuleThread.setDaemon(true);
                capsuleThread.start();
                // Kept so the finally block can close the server.
                earlyCapsuleServer = capsuleServer;
            } catch (Exception ignored) {
            }
        }
        // The 52x70 buffer holds the arrow path drawn below, whose farthest point is (43, 61),
        // with room for half of the 4 px stroke. The surface stays hidden until a visible sample
        // arrives.
        SurfaceControl control = new SurfaceControl.Builder()
            .setName("Tablet Share Cursor")
            .setBufferSize(52, 70)
            .setFormat(PixelFormat.TRANSLUCENT)
            .setHidden(true)
            .build();
        Surface surface = new Surface(control);
        try {
            // This transaction is used for setup and then handed to the Renderer, which reapplies
            // it for every move. It is closed only when the looper returns.
            try (SurfaceControl.Transaction tx = new SurfaceControl.Transaction()) {
                // Hidden setters, reached by reflection: layer stack 0, trusted overlay.
                SurfaceControl.Transaction.class.getMethod(
                    "setLayerStack", SurfaceControl.class, int.class)
                    .invoke(tx, control, 0);
                SurfaceControl.Transaction.class.getMethod(
                    "setTrustedOverlay", SurfaceControl.class, boolean.class)
                    .invoke(tx, control, true);
                // Layer MAX_VALUE - 8 sits one above the capsule's MAX_VALUE - 9, so the pointer
                // is drawn over the capsule.
                tx.setLayer(control, Integer.MAX_VALUE - 8).apply();

                // The arrow is drawn once and never changes, so later frames only move the
                // surface.
                Canvas canvas = surface.lockCanvas(null);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                Path path = new Path();
                // The arrow tip is at (4, 3), which is why the Renderer subtracts those amounts
                // from each position.
                path.moveTo(4, 3); path.lineTo(4, 51); path.lineTo(16, 39);
                path.lineTo(25, 61); path.lineTo(34, 57); path.lineTo(25, 36);
                path.lineTo(43, 36); path.close();
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4); paint.setStrokeJoin(Paint.Join.ROUND);
                canvas.drawPath(path, paint);
                // The 4 px white stroke is centred on the outline, and the black fill drawn after
                // it covers the stroke's inner half. This leaves a 2 px white border around a
                // black arrow.
                paint.setColor(Color.BLACK); paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
                surface.unlockCanvasAndPost(canvas);

                // Exit once no input has arrived for 30 seconds.
                AtomicLong lastActivity = new AtomicLong(SystemClock.uptimeMillis());
                Thread watchdog = new Thread(() -> {
                    try {
                        // The check runs every 5 seconds, so the exit comes between 30 and 35
                        // seconds after the last sample. An interrupt also ends the loop and
                        // exits.
                        while (SystemClock.uptimeMillis() - lastActivity.get() < 30_000) {
                            Thread.sleep(5_000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    System.exit(0);
                }, "cursor-watchdog");
                watchdog.setDaemon(true);
                // READY, then one JSON line with both scroll factors, such as
                // {"scrollFactorX":64.0,"scrollFactorY":64.0}, are flushed before any sample is
                // read.
                System.out.println("READY");
                System.out.println("{\"scrollFactorX\":" + scrollFactors[0] +
                    ",\"scrollFactorY\":" + scrollFactors[1] + '}');
                System.out.flush();
                watchdog.start();
                // Ack lines are enabled only when ack is the very first argument.
                Renderer renderer = new Renderer(control, tx, presentationCallbacks, performance,
                    args.length > 0 && args[0].equals("ack"), activity(overlayContext));
                // Reads samples on its own thread so the main thread stays free for the looper.
                // End of stdin ends the thread quietly and other errors are printed. In both
                // cases, finish schedules shutdown on the main looper.
                Thread input = new Thread(() -> {
                    try (DataInputStream reader =
                             new DataInputStream(new BufferedInputStream(System.in))) {
                        // framed is passed through to the decoder. Each returned sample stamps
                        // lastActivity before it is applied, so the watchdog sees it.
                        var decoder = new LatestCursor(reader, framed);
                        while (true) {
                            LatestCursor.Sample sample = decoder.readLatest();
                            lastActivity.set(SystemClock.uptimeMillis());
                            renderer.applyLatest(sample);
                        }
                    } catch (EOFException ignored) {
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally { renderer.finish(); }
                }, "cursor-input");
                input.setDaemon(true);
                input.start();
                // Blocks until finish calls quitSafely. Only then do the try-with-resources close
                // and the finally cleanup run.
                Looper.loop();
            }
        } finally {
            // Releases the capsule surface and server first, then hides the pointer before
            // releasing its Surface and SurfaceControl.
            fileCapsule.releaseSurface();
            if (earlyCapsuleServer != null) {
                try { earlyCapsuleServer.close(); } catch (Exception ignored) {}
            }
            try (SurfaceControl.Transaction cleanup = new SurfaceControl.Transaction()) {
                cleanup.setVisibility(control, false).apply();
            }
            surface.release();
            control.release();
            // shutdown lets queued callbacks finish but accepts no new ones.
            if (presentationCallbacks != null) presentationCallbacks.shutdown();
        }
    }

    /**
     * Applies the newest cursor sample to the overlay surface.
     */
    private static final class Renderer {
        /**
         * Bound to the looper of the thread constructing the Renderer, which in main is the main
         * looper, so finish runs its shutdown there.
         */
        final Handler handler = new Handler(Looper.myLooper());
        final SurfaceControl control;
        final SurfaceControl.Transaction tx;
        final ExecutorService completion;
        final boolean performance;
        final boolean ack;
        /**
         * These flags are written by the feedback callback on the completion executor's thread and
         * read on the input thread, hence volatile. presentation means feedback is still
         * requested, pending means a listener is outstanding, and seen means at least one frame
         * was confirmed.
         */
        volatile boolean presentation;
        volatile boolean presentationPending;
        volatile boolean presentationSeen;
        /**
         * Used only on the input thread: whether any listener was registered, and the nanoTime of
         * the latest registration, used for the 500 ms give-up check.
         */
        boolean presentationTried;
        long presentationAttempt;
        final CursorActivity activity;
        /**
         * The last applied sample, compared field by field to skip redundant transactions. It is
         * null until the first sample, so that one is always applied.
         */
        LatestCursor.Sample last;
        boolean closing;

        Renderer(SurfaceControl control, SurfaceControl.Transaction tx,
                 ExecutorService completion, boolean performance, boolean ack,
                 CursorActivity activity) {
            this.control = control;
            this.tx = tx;
            this.completion = completion;
            this.performance = performance;
            this.ack = ack;
            // Feedback starts on only in performance mode and only if the platform exposes
            // addTransactionCompletedListener with this signature. Nothing ever sets presentation
            // back to true once it is false.
            boolean supported = performance;
            if (supported) {
                try {
                    SurfaceControl.Transaction.class.getMethod(
                        "addTransactionCompletedListener", Executor.class,
                        Consumer.class);
                } catch (ReflectiveOperationException | SecurityException ignored) {
                    supported = false;
                }
            }
            presentation = supported;
            this.activity = activity;
        }

        /**
         * Called on the input thread for every decoded sample. Only a change in visibility or
         * position produces a transaction. Activity reporting and the performance and ack lines
         * happen for every sample, changed or not.
         */
        void applyLatest(LatestCursor.Sample sample) {
            if (closing) return;
            boolean changed = last == null || last.visible != sample.visible ||
                last.x != sample.x || last.y != sample.y;
            if (changed) {
                // Give up on presentation feedback when no callback has confirmed
                // a frame within 500 ms of the last attempt.
                if (presentationTried && !presentationSeen &&
                    System.nanoTime() - presentationAttempt > 500_000_000L) {
                    presentation = false;
                }
                // At most one listener is outstanding, and none is added for a hidden sample.
                // Example: an attempt at t=0 with no callback seen, followed by a change at t=600
                // ms, disables feedback in the check above before this one runs.
                if (presentation && !presentationPending && sample.visible != 0) {
                    try {
                        presentationTried = true;
                        presentationPending = true;
                        presentationAttempt = System.nanoTime();
                        // Registered on tx before the apply below, so the callback reports on the
                        // transaction that carries this move.
                        PresentationFeedback.listen(tx, completion, sample, result -> {
                            presentationPending = false;
                            if (result) presentationSeen = true;
                            else presentation = false;
                        });
                    } catch (LinkageError | RuntimeException ignored) {
                        // Feedback is dropped permanently if registration throws, including a
                        // LinkageError where the method is absent.
                        presentation = false;
                        presentationPending = false;
                    }
                }
                // Subtracting the arrow tip's buffer offset puts the tip on the sample point: a
                // sample at (100, 200) places the surface at (96, 197).
                tx.setPosition(control, sample.x - 4, sample.y - 3)
                    .setVisibility(control, sample.visible != 0).apply();
                last = sample;
            }
            // Called for every sample with the current uptime; what counts as activity is left to
            // CursorActivity.
            activity.accept(sample.visible != 0, sample.x, sample.y, SystemClock.uptimeMillis());
            // Prints one JSON line per sample with the sequence, the receive and apply nanoTimes,
            // the source and whether a transaction was sent.
            if (performance) {
                System.out.println("{\"presentation_available\":" + presentation +
                    ",\"ack\":" + sample.sequence + ",\"recvNs\":" + sample.received +
                    ",\"applyNs\":" + System.nanoTime() + ",\"path\":" + sample.source +
                    ",\"changed\":" + changed + ",\"x\":" + sample.x +
                    ",\"y\":" + sample.y + ",\"visible\":" + sample.visible + '}');
                System.out.flush();
            }
            if (ack) {
                // The ack line is x, y and the apply nanoTime separated by spaces, for example 100
                // 200 123456789.
                System.out.println(sample.x + " " + sample.y + " " + System.nanoTime());
                System.out.flush();
            }
        }

        /**
         * Called from the input thread once reading stops. Posting makes the closing flag, the
         * hide and quitSafely run on the main looper, after which main's cleanup runs.
         */
        void finish() {
            handler.post(() -> {
                closing = true;
                tx.setVisibility(control, false).apply();
                Looper.myLooper().quitSafely();
            });
        }
    }

    /**
     * Registers a completion listener for the next applied transaction and, on the completion
     * executor, waits up to 200 ms for that transaction's present fence. presentNs stays -1 when
     * the fence is invalid or does not signal in time, and the result compares it with the
     * sample's receive time. A JSON present line with the latch and present times is printed
     * either way.
     */
    private static final class PresentationFeedback {
        static void listen(SurfaceControl.Transaction tx, ExecutorService completion,
                           LatestCursor.Sample sample, Consumer<Boolean> result) {
            tx.addTransactionCompletedListener(completion, transaction -> {
                long presentNs = -1;
                try (SyncFence fence = transaction.getPresentFence()) {
                    if (fence.isValid() && fence.await(Duration.ofMillis(200)))
                        presentNs = fence.getSignalTime();
                }
                // Fail closed: a fence that predates this frame is not proof.
                result.accept(presentNs >= sample.received);
                System.out.println("{\"present\":" + sample.sequence +
                    ",\"recvNs\":" + sample.received +
                    ",\"latchNs\":" + transaction.getLatchTimeNanos() +
                    ",\"presentNs\":" + presentNs +
                    ",\"callbackNs\":" + System.nanoTime() + '}');
                System.out.flush();
            });
        }
    }

    /**
     * Draws a pill-shaped status capsule with an icon, a label and, while in progress, a progress
     * bar, on its own surface one layer below the pointer. apply and releaseSurface are
     * synchronized because the socket thread and main's cleanup both call into it.
     */
    private static final class CapsuleOverlay {
        private final CapsulePolicy policy = new CapsulePolicy();
        private final android.os.PowerManager power;
        private SurfaceControl control;
        private Surface surface;
        private int surfaceW, surfaceH;

        /**
         * A null context or a failed lookup leaves power null, and then only the caller's awake
         * flag decides interactivity.
         */
        CapsuleOverlay(Context context) {
            android.os.PowerManager systemService = null;
            if (context != null) {
                try {
                    systemService =
                        (android.os.PowerManager)context.getSystemService(Context.POWER_SERVICE);
                } catch (Exception ignored) {}
            }
            power = systemService;
        }

        // Awake only when the caller says so and the power manager does not disagree.
        private boolean isScreenInteractive(boolean awakeState) {
            if (!awakeState) return false;
            try {
                if (power != null && !power.isInteractive()) return false;
            } catch (Exception ignored) {}
            return true;
        }

        /**
         * Runs on the capsule socket thread. Missing keys fall back to defaults (width 1080,
         * height 1920, density 2.5, percent 0). percent is clamped, so 150 becomes 100 and -5
         * becomes 0.
         */
        synchronized void apply(JSONObject json) {
            boolean visible = json != null && json.optBoolean("visible", false);
            boolean interactive = isScreenInteractive(
                json != null && json.optBoolean("awake", false));
            String state = json == null ? "" : json.optString("state", "");
            String name = json == null ? "" : json.optString("text", "");
            int percent = json == null ? 0
                : Math.max(0, Math.min(100, json.optInt("percent", 0)));
            int rotatedW = json != null ? json.optInt("width", 1080) : 1080;
            int rotatedH = json != null ? json.optInt("height", 1920) : 1920;
            float density = json == null ? 2.5f : (float)json.optDouble("density", 2.5);
            int statusHeight = json != null ? json.optInt("status_bar", 0) : 0;
            // For state copying, percent 42, text a.txt and size 1080x1920, the key is
            // copying|42|a.txt|1080x1920.
            String renderKey = state + '|' + percent + '|' + name + '|'
                + rotatedW + 'x' + rotatedH;
            CapsulePolicy.Action action = policy.evaluate(
                visible, interactive, state, renderKey, SystemClock.uptimeMillis());
            // SKIP leaves the current drawing as it is, HIDE releases the surface, and any other
            // action redraws.
            if (action == CapsulePolicy.Action.SKIP) return;
            if (action == CapsulePolicy.Action.HIDE) {
                releaseSurface();
                return;
            }
            CapsulePolicy.Bounds bounds =
                CapsulePolicy.computeBounds(rotatedW, rotatedH, density, statusHeight);
            // A failed surface creation drops this update, and the next apply tries again.
            if (!ensureSurface(bounds.width, bounds.height)) return;
            drawPill(bounds.width, bounds.height, density, state, name, percent);
            try (SurfaceControl.Transaction tx = new SurfaceControl.Transaction()) {
                // Shown only after drawPill has posted, since new surfaces are built hidden.
                tx.setPosition(control, bounds.x, bounds.y).setVisibility(control, true).apply();
            } catch (Exception ignored) {}
        }

        /**
         * Reuses the surface when the requested size matches. A size change, or an earlier
         * release, rebuilds it at the new size.
         */
        private boolean ensureSurface(int width, int height) {
            if (control != null && surface != null && surfaceW == width && surfaceH == height) return true;
            releaseSurface();
            try {
                control = new SurfaceControl.Builder()
                    .setName("Elephant Walk File Capsule")
                    .setBufferSize(width, height)
                    .setFormat(PixelFormat.TRANSLUCENT)
                    .setHidden(true)
                    .build();
                surface = new Surface(control);
                try (SurfaceControl.Transaction tx = new SurfaceControl.Transaction()) {
                    SurfaceControl.Transaction.class.getMethod(
                            "setLayerStack", SurfaceControl.class, int.class)
                        .invoke(tx, control, 0);
                    SurfaceControl.Transaction.class.getMethod(
                            "setTrustedOverlay", SurfaceControl.class, boolean.class)
                        .invoke(tx, control, true);
                    // One below the pointer's layer, so the pointer stays above the capsule.
                    tx.setLayer(control, Integer.MAX_VALUE - 9).apply();
                }
                surfaceW = width;
                surfaceH = height;
                return true;
            } catch (Exception ignored) {
                // Undoes a half-built surface so the fields are null again and the next call
                // retries.
                releaseSurface();
                return false;
            }
        }

        /**
         * Redraws the whole buffer each time. It clears the buffer, then fills and outlines a
         * rounded box whose radius h/2 gives fully round ends, inset by 1 px so the outline is not
         * clipped. scale is the density but at least 1, so densities below 1 draw at 1x.
         */
        private void drawPill(int w, int h, float d, String state, String name, int percent) {
            if (surface == null) return;
            Canvas canvas = null;
            try {
                canvas = surface.lockCanvas(null);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                float scale = Math.max(1f, d);
                float radius = h / 2f;
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                RectF box = new RectF(1, 1, w - 1, h - 1);
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xEE1F271E);
                canvas.drawRoundRect(box, radius, radius, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(1f, scale));
                p.setColor(0x30E3EADE);
                canvas.drawRoundRect(box, radius, radius, p);

                // Only failed and complete get their own icon and colours. Every other state,
                // including an empty one, is drawn as in progress with a dot and a progress bar.
                boolean failed = "failed".equals(state);
                boolean complete = "complete".equals(state);
                int accent = failed ? 0xFFEE8D7E : 0xFF6BB861;
                float pad = 14 * scale;
                float iconOffset = 5 * scale;
                // The icon's centre x is pad plus 5 scale units, for example 35 + 12.5 = 47.5 px
                // at scale 2.5.
                float cx = pad + iconOffset;
                if (complete) {
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(2 * scale);
                    p.setStrokeCap(Paint.Cap.ROUND);
                    p.setStrokeJoin(Paint.Join.ROUND);
                    p.setColor(accent);
                    Path check = new Path();
                    check.moveTo(cx - 4.5f * scale, radius + 0.5f * scale);
                    check.lineTo(cx - 1.2f * scale, radius + 3.8f * scale);
                    check.lineTo(cx + iconOffset, radius - 3.5f * scale);
                    canvas.drawPath(check, p);
                } else if (failed) {
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(2 * scale);
                    p.setStrokeCap(Paint.Cap.ROUND);
                    p.setColor(accent);
                    canvas.drawLine(cx, radius - 4.5f * scale, cx, radius + 1 * scale, p);
                    p.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, radius + 4.2f * scale, 1.2f * scale, p);
                } else {
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(accent);
                    canvas.drawCircle(cx, radius, 3.6f * scale, p);
                }

                p.setStyle(Paint.Style.FILL);
                p.setColor(failed ? 0xFFFCE2DE : 0xFFF4FAF1);
                p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                p.setTextSize(12.5f * scale);
                p.setFontFeatureSettings("tnum");
                // Text starts 16 scale units right of the padding and may extend to the right
                // padding, with a limit never below 10 px. At scale 2.5 and w 400, it runs from 75
                // to 365, a 290 px limit.
                float leftPad = pad + 16 * scale;
                String text = ellipsizeSingleLine(name, p, Math.max(10f, w - leftPad - pad));
                Paint.FontMetrics metrics = p.getFontMetrics();
                // Subtracting the midpoint of ascent and descent centres the text on radius. While
                // in progress, the text is raised 1.5 scale units to leave room for the bar.
                float labelBaseline = radius - ((metrics.ascent + metrics.descent) / 2)
                    - (complete || failed ? 0 : 1.5f * scale);
                canvas.drawText(text, leftPad, labelBaseline, p);

                if (!(complete || failed)) {
                    float trackHeight = Math.max(2f, 2.5f * scale);
                    float trackInset = 8 * scale;
                    float trackLeft = pad + trackInset;
                    float trackRight = w - pad - trackInset;
                    // The track sits 3.5 scale units above the bottom edge and is inset 8 scale
                    // units inside the padding on both sides.
                    float trackBottom = h - 3.5f * scale;
                    float trackTop = trackBottom - trackHeight;
                    p.setColor(0x40C3D6BB);
                    RectF track = new RectF(trackLeft, trackTop, trackRight, trackBottom);
                    float trackRadius = trackHeight / 2f;
                    canvas.drawRoundRect(track, trackRadius, trackRadius, p);
                    // A positive percent is drawn at least 6% wide, so 3 becomes 0.06. A percent
                    // of 0 draws a fixed 35% bar.
                    float ratio = percent > 0
                        ? Math.max(0.06f, Math.min(1f, percent / 100f)) : 0.35f;
                    p.setColor(0xFF6BB861);
                    RectF fill = new RectF(trackLeft, trackTop,
                        trackLeft + (trackRight - trackLeft) * ratio, trackBottom);
                    canvas.drawRoundRect(fill, trackRadius, trackRadius, p);
                }
            } catch (Exception ignored) {
            } finally {
                // Unlocking in finally posts a locked canvas even when drawing throws.
                if (canvas != null) {
                    try { surface.unlockCanvasAndPost(canvas); } catch (Exception ignored) {}
                }
            }
        }

        /**
         * Returns the text unchanged when it fits. Otherwise it drops characters from the end one
         * at a time until the prefix plus an ellipsis fits, keeping at least one character even if
         * that still overflows. A null text yields an empty string.
         */
        private static String ellipsizeSingleLine(String text, Paint paint, float maxWidth) {
            if (text == null) return "";
            if (paint.measureText(text) <= maxWidth) return text;
            String ellipsis = "\u2026";
            float ellipsisWidth = paint.measureText(ellipsis);
            int end = text.length();
            while (end > 1 && paint.measureText(text, 0, end) + ellipsisWidth > maxWidth) end--;
            return text.substring(0, end) + ellipsis;
        }

        /**
         * Hides the surface before releasing it, and resets the size so the next ensureSurface
         * builds a new one. With nothing allocated, only the reset happens.
         */
        synchronized void releaseSurface() {
            if (control != null) {
                try (SurfaceControl.Transaction tx = new SurfaceControl.Transaction()) {
                    tx.setVisibility(control, false).apply();
                } catch (Exception ignored) {}
            }
            if (surface != null) {
                try { surface.release(); } catch (Exception ignored) {}
                surface = null;
            }
            if (control != null) {
                try { control.release(); } catch (Exception ignored) {}
                control = null;
            }
            surfaceW = surfaceH = 0;
        }
    }

}
