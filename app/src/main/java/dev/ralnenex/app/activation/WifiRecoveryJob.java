package dev.ralnenex.app.activation;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;

import io.github.muntashirakon.adb.AdbAuthenticationFailedException;
import io.github.muntashirakon.adb.AdbPairingRequiredException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background job that reconnects to the local ADB daemon over Wi-Fi and
 * relaunches the shell when it is not ready. It cancels itself whenever
 * recovery is not allowed.
 */
public final class WifiRecoveryJob extends JobService {
    /**
     * The two job ids are what cancel and getPendingJob use to find the jobs; the request code
     * together with the action identifies the callback PendingIntent.
     */
    public static final int WIFI_RECONNECT_JOB_ID = 3043;
    public static final int PERIODIC_JOB_ID = 3044;
    static final int WIFI_CALLBACK_REQUEST_CODE = 3045;

    /**
     * Starting delay for the exponential backoff the system applies when the reconnect job
     * finishes with reschedule set to true.
     */
    private static final long INITIAL_BACKOFF_MS = 10_000;
    private static final long PERIODIC_INTERVAL_MS = 15 * 60_000;
    /**
     * Shared by every job instance in the process: the worker that wins compareAndSet owns it and
     * clears it in its finally block, and scheduleReconnectJobOnly does not schedule while it is
     * set.
     */
    static final AtomicBoolean RUNNING = new AtomicBoolean();

    /**
     * Builders include NET_CAPABILITY_NOT_VPN by default; removing it widens the match, and
     * ensurePeriodic uses that missing capability to recognise a periodic job already built from
     * this request.
     */
    public static NetworkRequest wifiNetworkRequest() {
        return new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
    }

    @Nullable
    private static PendingIntent wifiCallbackIntent(Context context, boolean create) {
        // With FLAG_NO_CREATE, getBroadcast returns null when no matching intent exists, so
        // create=false acts as a lookup of whether the callback is registered. Mutability on S and
        // later lets the system add the network extras when it delivers the broadcast.
        int flags = create ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
        return PendingIntent.getBroadcast(context.getApplicationContext(), WIFI_CALLBACK_REQUEST_CODE,
                new Intent(context.getApplicationContext(), WifiReconnectReceiver.class)
                        .setAction("dev.ralnenex.activation.WIFI_AVAILABLE"),
                flags);
    }

    public static void ensureWifiCallback(Context context) {
        if (!ActivationService.canRecover(context)) {
            cancel(context);
            return;
        }
        // Clears the caller's binder identity so the system calls below run as this app; it is
        // restored in finally on every path, including the early returns.
        long token = Binder.clearCallingIdentity();
        PendingIntent callback = null;
        try {
            // An existing intent means a callback is already registered, so returning here avoids
            // registering a second one.
            if (wifiCallbackIntent(context, false) != null) return;
            ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            if (connectivity == null) return;
            // Assigned to the outer variable so the catch block can cancel an intent whose
            // registration threw.
            callback = wifiCallbackIntent(context, true);
            if (callback != null) connectivity.registerNetworkCallback(wifiNetworkRequest(), callback);
        } catch (RuntimeException exception) {
            // The intent is the registered marker, so one left by a failed registration goes.
            if (callback != null) callback.cancel();
            Log.w("EWActivation", "bg_wifi_callback_register_failed " +
                    exception.getClass().getSimpleName());
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    private static void cancelWifiCallback(Context context) {
        long token = Binder.clearCallingIdentity();
        try {
            // Lookup only: when no intent exists there is nothing to unregister and nothing is
            // created.
            PendingIntent callback = wifiCallbackIntent(context, false);
            if (callback == null) return;
            ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            if (connectivity != null) try {
                connectivity.unregisterNetworkCallback(callback);
            } catch (RuntimeException ignored) {
                // Already unregistered.
            }
            // Cancelling the intent makes later lookups return null, so the next
            // ensureWifiCallback registers afresh.
            callback.cancel();
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Schedules only the one-shot reconnect job and leaves the Wi-Fi callback as it is.
     */
    static void scheduleReconnectJobOnly(Context context) {
        if (!ActivationService.canRecover(context)) {
            cancel(context);
            return;
        }
        long token = Binder.clearCallingIdentity();
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            // Skips while a worker holds RUNNING or a reconnect job is pending, because scheduling
            // the same id again would replace the pending job and restart its backoff.
            if (scheduler == null || RUNNING.get() || scheduler.getPendingJob(WIFI_RECONNECT_JOB_ID) != null) return;
            JobInfo.Builder reconnect = new JobInfo.Builder(WIFI_RECONNECT_JOB_ID,
                    new ComponentName(context, WifiRecoveryJob.class))
                    .setRequiredNetwork(wifiNetworkRequest())
                    .setBackoffCriteria(INITIAL_BACKOFF_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
            // On S and later the job is requested as expedited; earlier releases get a persisted
            // job instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) reconnect.setExpedited(true);
            else reconnect.setPersisted(true);
            // If the system rejects the first job, a plain persisted job with the same network and
            // backoff is scheduled in its place.
            try {
                scheduler.schedule(reconnect.build());
            } catch (IllegalArgumentException | IllegalStateException ignored) {
                scheduler.schedule(new JobInfo.Builder(WIFI_RECONNECT_JOB_ID,
                        new ComponentName(context, WifiRecoveryJob.class))
                        .setRequiredNetwork(wifiNetworkRequest())
                        .setBackoffCriteria(INITIAL_BACKOFF_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                        .setPersisted(true)
                        .build());
            }
            Log.i("EWActivation", "bg_schedule_wifi_reconnect");
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    public static void scheduleOnWifiReconnect(Context context) {
        if (!ActivationService.canRecover(context)) {
            cancel(context);
            return;
        }
        // Registers the callback first, so a later Wi-Fi arrival can still trigger recovery even
        // if scheduling the job ends early.
        ensureWifiCallback(context);
        scheduleReconnectJobOnly(context);
    }

    public static void ensurePeriodic(Context context) {
        if (!ActivationService.canRecover(context)) {
            cancel(context);
            return;
        }
        ensureWifiCallback(context);
        long token = Binder.clearCallingIdentity();
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            if (scheduler == null) return;
            JobInfo pending = scheduler.getPendingJob(PERIODIC_JOB_ID);
            // Leaves a pending periodic job alone only if its network request lacks NOT_VPN. A
            // pending job with no required network, or one with NOT_VPN, is replaced by scheduling
            // the same id again.
            if (pending != null && pending.getRequiredNetwork() != null &&
                    !pending.getRequiredNetwork().hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return;
            scheduler.schedule(new JobInfo.Builder(PERIODIC_JOB_ID,
                    new ComponentName(context, WifiRecoveryJob.class))
                    .setRequiredNetwork(wifiNetworkRequest())
                    .setPersisted(true)
                    .setPeriodic(PERIODIC_INTERVAL_MS)
                    .build());
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Runs unconditionally and does not interrupt a worker that is already running; it only
     * removes the callback and both jobs.
     */
    public static void cancel(Context context) {
        cancelWifiCallback(context);
        long token = Binder.clearCallingIdentity();
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            if (scheduler == null) return;
            scheduler.cancel(WIFI_RECONNECT_JOB_ID);
            scheduler.cancel(PERIODIC_JOB_ID);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /** The worker of each started job, by job id: the reconnect and periodic jobs may run at once. */
    private final Map<Integer, Thread> running = new HashMap<>();
    /**
     * LocalDiscovery is started and closed through this main-thread handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards the handoff of discoveredPorts from the discovery callback to the worker waiting in
     * nextConnectPorts.
     */
    private final Object discoveryMonitor = new Object();
    /**
     * Marks the current discovery, so that a start posted to the main thread is skipped once
     * closeDiscovery has cleared or replaced it.
     */
    private volatile LocalDiscovery activeDiscovery;
    private volatile int[] discoveredPorts = new int[0];

    @Override
    public boolean onStartJob(JobParameters params) {
        // Synchronised with onStopJob and the worker's finally block, so the running map stays
        // consistent between start, stop and finish.
        synchronized (this) {
            if (!ActivationService.canRecover(this)) {
                cancel(this);
                return false;
            }
            // onStartJob runs on the main thread, so the work moves to its own thread; returning
            // true keeps the job open until jobFinished or onStopJob.
            Thread worker = new Thread(() -> runRecovery(params), "wifi-recovery-job");
            worker.setDaemon(true);
            // put replaces any earlier worker for the same id. The older worker's finally check
            // then fails, so only the newest worker calls jobFinished.
            running.put(params.getJobId(), worker);
            worker.start();
        }
        return true;
    }

    private void runRecovery(JobParameters params) {
        SharedPreferences state = getSharedPreferences("activation", MODE_PRIVATE);
        LocalAdb adb = null;
        boolean ownsRun = false;
        boolean reschedule = false;
        try {
            if (!ActivationService.canRecover(this)) {
                cancel(this);
                return;
            }
            // A recorded setup failure ends the job without rescheduling: reschedule is still
            // false when jobFinished runs.
            if (state.getBoolean("setup_failed", false)) return;
            // If the shell is already ready, the job just makes sure the periodic job exists and
            // finishes.
            if (ActivationService.isReady(this, true)) {
                ensurePeriodic(this);
                return;
            }
            // Only search for an ADB port while Wi-Fi is connected; otherwise retry later.
            if (!ActivationService.hasConnectedWifi(this)) {
                reschedule = true;
                return;
            }
            // Another worker is already recovering, so this job ends without rescheduling and must
            // not touch RUNNING or discovery.
            if (!RUNNING.compareAndSet(false, true)) return;
            ownsRun = true;
            long deadline;
            // Checked again after claiming RUNNING, since another worker may have finished in
            // between; if it is ready now, execution skips to ensurePeriodic below.
            if (!ActivationService.isReady(this, true)) {
                state.edit().putBoolean("enabled", true).apply();
                // Turn wireless debugging on when it is off, if the secure-settings
                // permission is granted; otherwise record that it is missing.
                if (Settings.Global.getInt(getContentResolver(), "adb_wifi_enabled", 0) == 0) {
                    if (checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                        try {
                            // A false return from putInt is treated like a SecurityException: the
                            // status becomes recovery_permission and the job ends without
                            // rescheduling.
                            if (!Settings.Global.putInt(getContentResolver(), "adb_wifi_enabled", 1)) {
                                throw new SecurityException("recovery_permission");
                            }
                            Log.i("EWActivation", "bg_enable_adb_wifi");
                        } catch (SecurityException ignored) {
                            state.edit().putString("status",
                                    "recovery_permission").apply();
                            return;
                        }
                    } else {
                        state.edit().putString("status",
                                "recovery_permission").apply();
                        return;
                    }
                }
                state.edit().putString("status", "recovering")
                        .putString("stage", "connect").apply();

                try {
                    adb = new LocalAdb(this);
                } catch (Exception unusable) {
                    // An identity that cannot be loaded needs a new setup; stop
                    // background recovery.
                    state.edit()
                            .putBoolean("paired", false)
                            .putString("status", "authorization_required")
                            .putString("failure", "identity_unusable")
                            .apply();
                    cancel(this);
                    return;
                }
                // Caps each connect attempt at 2 seconds, so slow ports use little of the
                // 15-second discovery window.
                adb.setTimeout(2, TimeUnit.SECONDS);

                // one-shot 15 s discovery budget
                HashSet<Integer> attempted = new HashSet<>();
                boolean connected = false;
                int attempts = 0;
                int refused = 0;
                Exception lastError = null;
                startDiscovery();
                // Starts the budget only after discovery has been posted; nextConnectPorts waits
                // until this deadline for new ports.
                deadline = SystemClock.elapsedRealtime() + 15_000;
                while (!connected && !Thread.currentThread().isInterrupted()) {
                    // Each batch holds only ports not yet in attempted. An empty batch means the
                    // deadline passed or the thread was interrupted, and the loop ends.
                    int[] batch = nextConnectPorts(attempted, deadline);
                    if (batch.length == 0) break;
                    for (int port : batch) {
                        if (Thread.currentThread().isInterrupted()) break;
                        attempts++;
                        try {
                            Log.i("EWActivation", "bg_connect " + port);
                            // A false return is treated like an I/O failure: the port is recorded
                            // and the next one is tried.
                            if (adb.connect("127.0.0.1", port)) {
                                connected = true;
                                break;
                            }
                            attempted.add(port);
                        } catch (AdbPairingRequiredException | AdbAuthenticationFailedException rejected) {
                            // The port answered but refused this identity; remember it
                            // and try the next port.
                            refused++;
                            lastError = rejected;
                            attempted.add(port);
                        } catch (IOException retry) {
                            attempted.add(port);
                        } finally {
                            // Disconnects after every failed port so the next attempt starts from
                            // a clean state; after success the connection is kept for the shell
                            // commands below.
                            if (!connected) {
                                try {
                                    adb.disconnect();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
                // An interrupt comes from onStopJob. onStopJob has already removed this worker's
                // map entry, so jobFinished is skipped and the system reschedules because
                // onStopJob returned true.
                if (Thread.currentThread().isInterrupted()) {
                    reschedule = true;
                    return;
                }
                if (connected) {
                    state.edit().putString("stage", "identity").apply();
                    // 2000 is the Android shell uid. Any other answer records uid_mismatch and
                    // reschedules.
                    if ("2000".equals(adb.shell("id -u"))) {
                        state.edit()
                                .putString("stage", "launch")
                                .remove("failure")
                                .apply();
                        Log.i("EWActivation", "bg_launch");
                        // The launch command gets 45 seconds, far more than the 2-second connect
                        // timeout.
                        adb.shell(ShellStarter.command(this, ""), 45_000);
                        if (ActivationService.isReady(this, true)) {
                            state.edit()
                                    .putString("status", "ready")
                                    .remove("upgrade_failed")
                                    .remove("failure")
                                    .remove("stage")
                                    .remove("setup_claim")
                                    .remove("setup_failed")
                                    .remove("setup_failure")
                                    .apply();
                            // Limited to this app's own package, so only its own receivers get the
                            // ready signal.
                            sendBroadcast(new Intent("dev.ralnenex.READY").setPackage(getPackageName()));
                            ensurePeriodic(this);
                            Log.i("EWActivation", "bg_ready");
                        } else {
                            state.edit()
                                    .putString("stage", "launch")
                                    .putString("failure", "not_ready")
                                    .apply();
                            reschedule = true;
                        }
                        return;
                    }
                    state.edit().putString("failure", "uid_mismatch").apply();
                } else if (lastError != null && attempts > 0 && refused == attempts) {
                    // Every attempted port refused the identity: handle it as an
                    // authorization failure.
                    throw lastError;
                } else {
                    // With zero attempts, no port was discovered within the 15 seconds, so no_port
                    // is recorded; otherwise connect_failed.
                    state.edit().putString("stage", "connect")
                            .putString("failure",
                                    attempts == 0 ? "no_port" : "connect_failed")
                            .apply();
                }
                // Every path that did not reach ready reschedules the job with backoff.
                reschedule = true;
                return;
            }
            // Reached when the shell became ready between the two isReady checks.
            ensurePeriodic(this);
        } catch (AdbPairingRequiredException | AdbAuthenticationFailedException authenticationFailed) {
            // The paired identity is no longer accepted; a new setup is required.
            state.edit()
                    .putBoolean("paired", false)
                    .putString("status", "authorization_required")
                    .putString("failure",
                            "authorization_required")
                    .apply();
            // Cancelling the jobs and callback stops background retries until a new setup marks
            // recovery allowed again.
            WifiRecoveryJob.cancel(this);
        } catch (Exception | LinkageError exception) {
            // Any other failure, including a LinkageError, is saved as a reason string and retried
            // with backoff.
            String failure = ShellState.reason(exception);
            state.edit().putString("status", "recovering")
                    .putString("failure", failure)
                    .apply();
            Log.w("EWActivation", "bg_failed " + failure);
            reschedule = true;
        } finally {
            // Only the run that owns RUNNING closes discovery and clears the flag, so a worker
            // that lost the compareAndSet leaves the other run's state alone.
            if (ownsRun) closeDiscovery();
            if (adb != null) try {
                adb.disconnect();
            } catch (Exception ignored) {
            }
            if (ownsRun) RUNNING.set(false);
            synchronized (this) {
                // jobFinished is called only by the worker still registered for this id and not
                // interrupted; after onStopJob or a replacement, finishing is left to the system.
                if (running.get(params.getJobId()) == Thread.currentThread()) {
                    running.remove(params.getJobId());
                    if (!Thread.currentThread().isInterrupted()) jobFinished(params, reschedule);
                }
            }
        }
    }

    private void startDiscovery() {
        // Clears ports from an earlier run so they are not mistaken for fresh results.
        discoveredPorts = new int[0];
        LocalDiscovery discovery = new LocalDiscovery(this, (pairing, ports) -> {
            // A pairing update carries no connect ports.
            if (pairing) return;
            synchronized (discoveryMonitor) {
                discoveredPorts = ports;
                discoveryMonitor.notifyAll();
            }
        });
        activeDiscovery = discovery;
        // Discovery starts on the main thread. The identity check keeps a discovery that was
        // closed before this post ran from ever starting.
        main.post(() -> {
            if (activeDiscovery != discovery) return;
            try {
                discovery.start();
            } catch (Exception ignored) {
                // Without discovery the port wait simply runs out.
            }
        });
    }

    /**
     * Returns the untried ports at once when there are any; otherwise it waits in slices of up to
     * 400 ms for a new port array until the deadline.
     */
    private int[] nextConnectPorts(Set<Integer> attempted, long deadlineElapsedRealtime) {
        while (!Thread.currentThread().isInterrupted()) {
            int[] ports;
            synchronized (discoveryMonitor) {
                ports = discoveredPorts;
            }
            int[] current = LocalDiscovery.currentPorts(ports);
            ArrayList<Integer> untried = new ArrayList<>();
            for (int port : current) if (!attempted.contains(port)) untried.add(port);
            if (!untried.isEmpty()) {
                int[] result = new int[untried.size()];
                for (int i = 0; i < untried.size(); i++) result[i] = untried.get(i);
                return result;
            }
            // Example: with 1000 ms left the wait is 400 ms; with 150 ms left it is 150 ms; at
            // zero or below an empty batch ends the search.
            long remaining = deadlineElapsedRealtime - SystemClock.elapsedRealtime();
            if (remaining <= 0) return new int[0];
            synchronized (discoveryMonitor) {
                // If the callback replaced the array between the read and this lock, the loop
                // rechecks at once instead of waiting and missing that notification.
                if (discoveredPorts != ports) continue;
                try {
                    discoveryMonitor.wait(Math.min(400, remaining));
                } catch (InterruptedException signal) {
                    // Restores the interrupt flag so the loop in runRecovery sees it and
                    // reschedules.
                    Thread.currentThread().interrupt();
                    return new int[0];
                }
            }
        }
        return new int[0];
    }

    private void closeDiscovery() {
        // Takes and clears the field first, so repeated calls close a discovery only once and any
        // start still queued is skipped.
        LocalDiscovery discovery = activeDiscovery;
        activeDiscovery = null;
        if (discovery == null) return;
        // Discovery is always closed on the main thread: directly when already there, otherwise by
        // posting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                discovery.close();
            } catch (Exception ignored) {
            }
        } else {
            main.post(() -> {
                try {
                    discovery.close();
                } catch (Exception ignored) {
                }
            });
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        synchronized (this) {
            // Removing the entry first means the worker's finally block will not call jobFinished;
            // returning true asks the system to reschedule the job.
            Thread stopped = running.remove(params.getJobId());
            closeDiscovery();
            if (stopped != null) stopped.interrupt();
        }
        return true;
    }
}
