/*
 * A foreground service that, when the app's recovery conditions hold, asks OrdinaryRuntime to
 * recover a process and then checks it once per second until it ends, the service closes or the
 * conditions lapse. Each outcome is stored as "result" in the "ordinary-recovery" preferences. A
 * QUIT broadcast or onDestroy sets closed, which the worker and the recover check both read. The
 * process is always passed to release when the worker finishes, after which the service stops
 * itself.
 */
package dev.ralnenex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public class OrdinaryRecoveryService extends Service {
    private static final String CHANNEL = "ordinary-runtime";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicBoolean started = new AtomicBoolean();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean closed;

    /** Starts the recovery service when the local runtime is eligible. */
    public static void restore(Context source) {
        // Nothing starts when the conditions fail; a RuntimeException from starting is stored as
        // service_unavailable.
        if (!eligible(source)) return;
        try {
            source.startForegroundService(new Intent(source, OrdinaryRecoveryService.class));
        } catch (RuntimeException unavailable) {
            source.getSharedPreferences("ordinary-recovery", MODE_PRIVATE)
                    .edit().putString("result", "service_unavailable").apply();
        }
    }

    /**
     * All four must hold: ownership check, no entries in the "local" preferences, and both the
     * owner and identity files present.
     */
    static boolean eligible(Context source) {
        File owner = new File(new File(source.getFilesDir(), "ordinary-runtime"),
                "owner.json");
        File identity = new File(new File(new File(source.getFilesDir(), "ordinary-runtime"),
                "state"), "identity.json");
        return UpdateOwnership.ordinary(source)
                && source.getSharedPreferences("local", MODE_PRIVATE).getAll().isEmpty()
                && owner.isFile()
                && identity.isFile();
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        // startForeground runs in onCreate, which meets the requirement that a service started
        // with startForegroundService enter the foreground soon after.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        startForeground(0x1006, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.sharing_mark)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build());
        // On API 33 and later the receiver is registered as not exported; older versions pass 0
        // flags.
        registerReceiver(quit, new IntentFilter("dev.ralnenex.QUIT"),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? RECEIVER_NOT_EXPORTED : 0);
    }

    /**
     * Thin wrapper over OrdinaryRuntime; valid is passed through, and the worker supplies a check
     * that becomes false once closed or ineligible.
     */
    Process recover(BooleanSupplier valid) throws Exception {
        return OrdinaryRuntime.get(this).recover(valid);
    }

    boolean alive(Process recovered) {
        return OrdinaryRuntime.get(this).recoveryAlive(recovered);
    }

    void release(Process recovered) throws Exception {
        OrdinaryRuntime.get(this).releaseRecovery(recovered);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A start after quitting, or while ineligible, stops at once, and START_NOT_STICKY keeps
        // the system from recreating the service.
        if (closed || !eligible(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // compareAndSet lets only the first start command launch the worker; later ones add no
        // work.
        if (started.compareAndSet(false, true)) worker.execute(() -> {
            Process accepted = null;
            try {
                accepted = recover(() -> !closed && eligible(this));
                // Results are written only while not closed, so quitting leaves the last stored
                // result in place.
                if (!closed) getSharedPreferences("ordinary-recovery", MODE_PRIVATE)
                        .edit().putString("result", "running").apply();
                while (!closed && eligible(this) && alive(accepted)) Thread.sleep(1_000);
                if (!closed) getSharedPreferences("ordinary-recovery", MODE_PRIVATE)
                        .edit().putString("result", "ended").apply();
            } catch (Exception failure) {
                if (!closed) getSharedPreferences("ordinary-recovery", MODE_PRIVATE)
                        .edit().putString("result", "recovery_failed").apply();
            } finally {
                // release runs even when recover threw and accepted is still null. Its failure
                // writes exit_unconfirmed whether or not the service is closed.
                try { release(accepted); }
                catch (Exception stillOwned) {
                    getSharedPreferences("ordinary-recovery", MODE_PRIVATE)
                            .edit().putString("result", "exit_unconfirmed").apply();
                }
                // Stopping is posted to the main thread and skipped once closed, since quit or
                // onDestroy has already handled it.
                main.post(() -> { if (!closed) stopSelf(); });
            }
        });
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent request) {
        return null;
    }

    @Override public void onDestroy() {
        // closed is set first so the worker loop and the recover check stop; shutdownNow then
        // interrupts the worker's sleep.
        closed = true;
        unregisterReceiver(quit);
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Marks the service closed before stopping it, so the worker keeps no later result.
     */
    private final BroadcastReceiver quit = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent request) {
            closed = true;
            stopSelf();
        }
    };
}
