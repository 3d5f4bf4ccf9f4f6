/*
 * Runs a foreground service that handles device activation in one of three modes, passed as an
 * intent extra: waiting for a computer, setup, or recovery. Static entry points record the request
 * in the "activation" preferences and start the service. onStartCommand then either starts a
 * once-per-second watch loop on the main looper that re-announces the waiting request, or hands
 * one activation to a single worker thread. An activation checks Wi-Fi and wireless debugging,
 * connects over ADB to loopback ports reported by discovery, checks the shell uid, launches the
 * shell side and polls until the core answers, writing status, stage and failure words to
 * preferences. The busy count and the waiting and closed flags decide when the service stops
 * itself.
 */
package dev.ralnenex.app.activation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import dev.ralnenex.app.MainActivity;
import dev.ralnenex.app.OrdinaryRuntime;
import dev.ralnenex.app.R;
import dev.ralnenex.app.WirelessAdbKeepalive;

import io.github.muntashirakon.adb.AdbAuthenticationFailedException;
import io.github.muntashirakon.adb.AdbPairingRequiredException;

import java.io.IOException;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Foreground twin of WifiRecoveryJob: waits for a computer (announcing the pairing service to the
 * core), or connects to the local adbd and starts the shell side for setup or recovery.
 */
public final class ActivationService extends Service {
    /**
     * The mode extra set by start or waitForComputer: MODE_WAIT begins waiting, MODE_SETUP runs
     * setup, and any other non-null value runs recovery.
     */
    static final String EXTRA_MODE = "mode";
    static final String MODE_WAIT = "wait";
    static final String MODE_SETUP = "setup";
    static final String MODE_RECOVERY = "recovery";
    private static final String CHANNEL = "activation";
    /** Claims live at most 125 s, so a waiting device announces itself again well within that. */
    private static final long ANNOUNCE_INTERVAL_MS = 30_000;
    /** Set once this process's service has brought the shell side up. */
    private static volatile boolean trusted;

    /**
     * Lets submitted work throw checked exceptions; submit ignores them.
     */
    private interface Task { void run() throws Exception; }

    /**
     * A single thread, so activations and announcements run one after another and never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Notification notification;
    private LocalDiscovery discovery;
    /**
     * Connect ports last reported for the non-pairing service. The discovery callback writes it
     * and attempt reads it on the worker, hence volatile.
     */
    private volatile int[] ports = new int[0];
    /**
     * Set only in onDestroy; submit, watch and the retry loops check it so that no new work starts
     * after teardown.
     */
    private volatile boolean closed;
    // Touched only on the main looper.
    private int busy;
    /**
     * waiting keeps stopWhenIdle from stopping the service; activating keeps repeated start
     * commands from queuing a second setup or recovery.
     */
    private boolean waiting, activating;
    /**
     * Request id last announced; a different id in prefs forces an announcement on the next tick.
     */
    private String announced = "";
    /**
     * elapsedRealtime from which the same request is announced again; zero forces the next watch
     * to announce.
     */
    private long announceAt;
    /**
     * One Runnable instance, so removeCallbacks in watch can cancel the pending tick before it
     * schedules another.
     */
    private final Runnable watcher = this::watch;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("activation", Context.MODE_PRIVATE);
    }

    /**
     * Checks each network the manager lists and returns true on the first whose capabilities
     * include Wi-Fi transport; a missing manager or no such network gives false.
     */
    public static boolean hasConnectedWifi(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        if (connectivity == null) return false;
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true;
        }
        return false;
    }

    /**
     * Recovery needs all three: a recorded pairing, a stored ADB identity, and an SDK level with
     * wireless debugging.
     */
    static boolean canRecover(Context context) {
        return prefs(context).getBoolean("paired", false) && LocalAdb.hasIdentity(context)
                && ActivationPanel.supportsWirelessDebugging(Build.VERSION.SDK_INT);
    }

    /**
     * Combines the stored flags and status with the process-wide trusted flag, which is not
     * persisted.
     */
    public static ActivationProgress.Pairing pairing(Context context) {
        SharedPreferences state = prefs(context);
        return ActivationProgress.pairing(state.getBoolean("paired", false), LocalAdb.hasIdentity(context),
                state.getBoolean("computer_identity_ready", false), state.getString("status", ""), trusted);
    }

    /** The shell-side core answers its ping (the "local" prefs' port and token); every caller asks quickly. */
    static boolean isReady(Context context, boolean quick) {
        return OrdinaryRuntime.externalAlive(context);
    }

    static void waitForComputer(Context context) {
        // A new wait asks for a new computer, so trust and a claim from an earlier run no longer count.
        trusted = false;
        // Writing computer_waiting makes a later start pick MODE_WAIT; removing setup_claim keeps
        // start from choosing setup from a stale claim. The request is a 32-character hex UUID
        // that watch compares against the last one announced.
        prefs(context).edit().putBoolean("enabled", true).putBoolean("computer_waiting", true)
                .putString("status", "computer_waiting").remove("setup_claim")
                .putString("computer_request", UUID.randomUUID().toString().replace("-", "")).apply();
        launch(context, MODE_WAIT);
    }

    /** Setup when an identity was imported, else waiting, else recovery; false when none applies. */
    static boolean start(Context context) {
        SharedPreferences state = prefs(context);
        // Example: setup_failed false and setup_claim "abc" gives setup; setup_failed true with
        // computer_waiting true gives wait; neither flag and no recovery possible gives null.
        String mode = !state.getBoolean("setup_failed", false) && (state.getBoolean("computer_identity_ready", false)
                || !state.getString("setup_claim", "").isEmpty()) ? MODE_SETUP
                : state.getBoolean("computer_waiting", false) ? MODE_WAIT
                : canRecover(context) ? MODE_RECOVERY : null;
        if (mode == null) return false;
        launch(context, mode);
        return true;
    }

    private static void launch(Context context, String mode) {
        context.startForegroundService(new Intent(context, ActivationService.class).putExtra(EXTRA_MODE, mode));
    }

    /**
     * Builds one ongoing, low-importance notification that every startForeground call reuses;
     * tapping it opens MainActivity.
     */
    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, getString(R.string.activation_recovery_channel), NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.sharing_mark)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.activation_preparing))
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int submitted) {
        // Every startForegroundService needs its startForeground, even on a running instance.
        startForeground(0x1007, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        // A null intent or a missing extra carries no work, so the service only stops if it is
        // idle.
        String mode = intent == null ? null : intent.getStringExtra(EXTRA_MODE);
        if (closed || mode == null) {
            stopWhenIdle();
            return START_NOT_STICKY;
        }
        // Discovery starts once per instance and is closed when waiting ends or on destroy.
        if (discovery == null) startDiscovery();
        if (MODE_WAIT.equals(mode)) {
            if (!waiting) {
                waiting = true;
                // The first tick runs directly; later ticks schedule themselves.
                watch();
            }
        } else if (!activating) {
            // One setup or recovery at a time, however often refresh() starts the service.
            activating = true;
            boolean setup = MODE_SETUP.equals(mode);
            submit(() -> {
                try {
                    activate(setup);
                } finally {
                    // Posted back because activating is touched only on the main looper.
                    main.post(() -> activating = false);
                }
            });
        }
        return START_NOT_STICKY;
    }

    private void startDiscovery() {
        // Results that are not for pairing replace the port list that attempt connects to.
        discovery = new LocalDiscovery(this, (pairing, found) -> {
            // A pairing service that appears or goes is announced at once while waiting.
            if (!pairing) ports = found;
            else if (waiting) {
                announceAt = 0;
                watch();
            }
        });
        try {
            discovery.start();
        } catch (Exception ignored) {
            // Without discovery the port wait simply runs out.
        }
    }

    /** Runs on the main looper every second while waiting for a computer. */
    private void watch() {
        // Cancels any pending tick first, so calls from onStartCommand or the discovery callback
        // never leave two loops running.
        main.removeCallbacks(watcher);
        if (!waiting || closed) return;
        SharedPreferences state = prefs(this);
        // Once computer_waiting is cleared, waiting ends: discovery closes, a withdrawal (false)
        // is announced and reactivation is released. stopWhenIdle can then stop the service when
        // busy drains.
        if (!state.getBoolean("computer_waiting", false)) {
            waiting = false;
            closeDiscovery();
            submit(() -> {
                try {
                    ComputerActivation.announce(this, false, null, 0);
                } finally {
                    OrdinaryRuntime.get(this).releaseReactivation();
                }
            });
            return;
        }
        String request = state.getString("computer_request", "");
        // Example: an announcement at 0 s sets announceAt to 30 s, so ticks at 1 s to 29 s skip
        // and the tick at 30 s announces again. A new request id, or the discovery callback
        // zeroing announceAt, announces on the next tick.
        if (!request.equals(announced) || SystemClock.elapsedRealtime() >= announceAt) {
            announced = request;
            announceAt = SystemClock.elapsedRealtime() + ANNOUNCE_INTERVAL_MS;
            // Name and port are read on the main looper before the task goes to the worker.
            String name = discovery == null ? null : discovery.pairingName();
            int port = discovery == null ? 0 : discovery.pairingPort();
            submit(() -> ComputerActivation.announce(this, true, name, port));
        }
        main.postDelayed(watcher, 1_000);
    }

    /**
     * busy counts queued tasks. It rises here on the main looper, and the decrement is posted back
     * there, so the count changes only on that looper. Task failures are ignored, and each
     * finished task ends with a stopWhenIdle check.
     */
    private void submit(Task task) {
        if (closed) return;
        busy++;
        worker.execute(() -> {
            try {
                task.run();
            } catch (Exception | LinkageError ignored) {
            }
            main.post(() -> {
                busy--;
                stopWhenIdle();
            });
        });
    }

    private void stopWhenIdle() {
        // Stops only when nothing is waiting and no task is pending; a start command without a
        // mode also arrives here.
        if (!closed && !waiting && busy == 0) stopSelf();
    }

    private void activate(boolean setup) {
        SharedPreferences state = prefs(this);
        // A failed setup is not retried until setup_failed is cleared, which only success does
        // here; recovery requires canRecover.
        if (state.getBoolean("setup_failed", false) || !setup && !canRecover(this)) return;
        // A setup whose claim was already handed over (ready removes it) is done once the core answers.
        String claim = setup ? state.getString("setup_claim", "") : "";
        // Recovery always has an empty claim, so a core that already answers leaves only the
        // periodic job to ensure.
        if (claim.isEmpty() && isReady(this, true)) {
            WifiRecoveryJob.ensurePeriodic(this);
            return;
        }
        // Without Wi-Fi, a job is scheduled to run when Wi-Fi reconnects.
        if (!hasConnectedWifi(this)) {
            state.edit().putString("status", "waiting_wifi").apply();
            WifiRecoveryJob.scheduleOnWifiReconnect(this);
            return;
        }
        // Shared with the job, so the two never run a recovery at once.
        if (!WifiRecoveryJob.RUNNING.compareAndSet(false, true)) return;
        String failure;
        try {
            // A SecurityException from enabling wireless debugging falls to the outer catch and
            // becomes a failure word.
            if (!wirelessDebugging()) {
                state.edit().putString("status", "recovery_permission").apply();
                return;
            }
            state.edit().putBoolean("enabled", true).putString("stage", "connect").apply();
            if (!setup) state.edit().putString("status", "recovering").apply();
            LocalAdb adb;
            try {
                adb = new LocalAdb(this);
            } catch (Exception unusable) {
                refused(state, setup, "identity_unusable");
                return;
            }
            // setup_since is wall-clock time written when the identity was imported.
            long deadline = setup ? state.getLong("setup_since", System.currentTimeMillis())
                    + ActivationProgress.STARTING_LIMIT_MS : 0;
            // Recovery has deadline 0, so attempt runs once. Setup retries every 2 s until it
            // succeeds, the service closes, or setup_since plus STARTING_LIMIT_MS passes; with
            // setup_since missing, that is now plus the limit.
            while (true) {
                try {
                    failure = attempt(adb, claim, deadline);
                } catch (AdbPairingRequiredException | AdbAuthenticationFailedException rejected) {
                    // Rethrown so the outer catch records a refusal instead of a retryable failure
                    // word.
                    throw rejected;
                } catch (Exception | LinkageError error) {
                    failure = ShellState.reason(error);
                }
                if (failure == null || closed || System.currentTimeMillis() >= deadline) break;
                Thread.sleep(2_000);
            }
        } catch (AdbPairingRequiredException | AdbAuthenticationFailedException rejected) {
            refused(state, setup, "authorization_required");
            return;
        } catch (Exception interrupted) {
            failure = ShellState.reason(interrupted);
        } finally {
            // Released on every exit, including the early returns inside the try.
            WifiRecoveryJob.RUNNING.set(false);
        }
        // A stopped service was interrupted: that is no failure of the device.
        if (closed && failure != null) return;
        if (failure == null) {
            trusted = true;
            // Success clears every failure trace and the setup claim; the broadcast is limited to
            // this package.
            state.edit().putString("status", "ready").remove("upgrade_failed").remove("failure").remove("stage")
                    .remove("setup_claim").remove("setup_failed").remove("setup_failure").apply();
            sendBroadcast(new Intent("dev.ralnenex.READY").setPackage(getPackageName()));
            WifiRecoveryJob.ensurePeriodic(this);
        } else if (setup) {
            setupFailed(state, failure);
        } else {
            // The failure word is recorded while the status stays recovering.
            state.edit().putString("status", "recovering").putString("failure", failure).apply();
        }
    }

    /** Keeps wireless debugging on; enabling it needs WRITE_SECURE_SETTINGS. */
    private boolean wirelessDebugging() {
        // The keepalive decides from this environment whether to enable wireless ADB.
        // enableWirelessAdb throws SecurityException("recovery_permission") when the permission is
        // missing or the write fails. The result is read back from settings afterwards.
        new WirelessAdbKeepalive(new WirelessAdbKeepalive.Environment() {
            @Override public int sdkInt() { return Build.VERSION.SDK_INT; }
            @Override public boolean developerEnabled() { return global("development_settings_enabled"); }
            @Override public boolean wirelessAdbEnabled() { return global("adb_wifi_enabled"); }
            @Override public boolean wifiConnected() { return hasConnectedWifi(ActivationService.this); }
            @Override public void enableWirelessAdb() {
                if (checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED
                        || !Settings.Global.putInt(getContentResolver(), "adb_wifi_enabled", 1)) {
                    throw new SecurityException("recovery_permission");
                }
            }
        }).onStart(SystemClock.elapsedRealtime());
        return global("adb_wifi_enabled");
    }

    private boolean global(String name) {
        // A missing setting counts as 0, that is, off.
        return Settings.Global.getInt(getContentResolver(), name, 0) != 0;
    }

    /**
     * One connect and launch: null once the core answers, else the failure word. A refusal of
     * the identity on every port tried is thrown. After the launch the core is awaited until the
     * deadline (wall clock), or checked once when it has passed.
     */
    private String attempt(LocalAdb adb, String claim, long deadline) throws Exception {
        // Each ADB operation gets 2 s.
        adb.setTimeout(2, TimeUnit.SECONDS);
        HashSet<Integer> tried = new HashSet<>();
        int refused = 0;
        Exception rejected = null;
        boolean connected = false;
        // New ports are awaited for at most 15 s per attempt.
        long until = SystemClock.elapsedRealtime() + 15_000;
        try {
            while (!connected) {
                int found = 0;
                for (int port : LocalDiscovery.currentPorts(ports)) {
                    // Each port is tried once per attempt; found counts the ports that are new on
                    // this pass.
                    if (!tried.add(port)) continue;
                    found++;
                    try {
                        // On success the break leaves the port loop with connected true, so the
                        // finally block keeps the connection open.
                        if (connected = adb.connect("127.0.0.1", port)) break;
                    } catch (AdbPairingRequiredException | AdbAuthenticationFailedException refusal) {
                        refused++;
                        rejected = refusal;
                    } catch (IOException retry) {
                    } finally {
                        if (!connected) disconnect(adb);
                    }
                }
                // After new ports failed, the loop rescans at once; the 15 s window and the 400 ms
                // pause apply only when no new port appears.
                if (connected || found > 0) continue;
                if (SystemClock.elapsedRealtime() >= until) break;
                Thread.sleep(400);
            }
            if (!connected) {
                // Example: ports 37001 and 37002 both refuse, so refused 2 equals tried 2 and the
                // refusal is thrown. If 37002 raised an IOException instead, 1 differs from 2 and
                // the result is "connect_failed". No ports at all gives "no_port".
                if (rejected != null && refused == tried.size()) throw rejected;
                return tried.isEmpty() ? "no_port" : "connect_failed";
            }
            // Uid 2000 is the shell user.
            prefs(this).edit().putString("stage", "identity").apply();
            // The shell output must equal "2000" exactly.
            if (!"2000".equals(adb.shell("id -u"))) return "uid_mismatch";
            prefs(this).edit().putString("stage", "launch").remove("failure").apply();
            // The launch command may take up to 45 s.
            adb.shell(ShellStarter.command(this, claim), 45_000);
            while (!isReady(this, true)) {
                // With a passed deadline, such as recovery's 0, readiness is checked once and then
                // "not_ready" is returned.
                if (System.currentTimeMillis() >= deadline) return "not_ready";
                Thread.sleep(1_000);
            }
            return null;
        } finally {
            // The connection is closed after every attempt, whether it succeeded or failed.
            disconnect(adb);
        }
    }

    private static void disconnect(LocalAdb adb) {
        try {
            adb.disconnect();
        } catch (Exception ignored) {
        }
    }

    private void refused(SharedPreferences state, boolean setup, String word) {
        if (setup) {
            setupFailed(state, word);
            return;
        }
        // A refused recovery forgets the pairing and cancels the job, so canRecover stays false
        // until pairing is recorded again.
        trusted = false;
        state.edit().putBoolean("paired", false).putString("status", "authorization_required")
                .putString("failure", word).apply();
        WifiRecoveryJob.cancel(this);
    }

    private void setupFailed(SharedPreferences state, String word) {
        // Failures that ShellState.network classifies as network ones are shown as "device";
        // others keep their word.
        state.edit().putBoolean("setup_failed", true).putString("failure", word)
                .putString("setup_failure", ShellState.network(word) ? "device" : word).apply();
    }

    private void closeDiscovery() {
        // Close errors are ignored, and the field is cleared either way.
        if (discovery != null) try {
            discovery.close();
        } catch (Exception ignored) {
        }
        discovery = null;
    }

    @Override public IBinder onBind(Intent request) {
        return null;
    }

    @Override public void onDestroy() {
        // Set first so running tasks stop retrying and treat their result as an interruption;
        // shutdownNow interrupts the worker's sleeps.
        closed = true;
        worker.shutdownNow();
        // Drops pending watch ticks and posted work, including busy decrements.
        main.removeCallbacksAndMessages(null);
        closeDiscovery();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
