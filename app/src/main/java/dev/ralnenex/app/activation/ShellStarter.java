/*
 * Starts and supervises the native core as the shell user and reports the outcome to the app.
 * command() builds the shell line that launches main() detached through app_process, then polls
 * for the result marker. main() makes sure the store exists. If a helper is already running and is
 * busy, or is of the current build, main() reports that and ends. Otherwise it imports the app's
 * exported state (carry), starts the core (start), reports to the provider (report), writes the
 * marker (mark) and stays in watch() until the core exits. The core is reached through api() with
 * the port and token in state/admin.json, and the app through call().
 */
package dev.ralnenex.app.activation;

import android.content.AttributionSource;
import android.content.ComponentName;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import dev.fourier.tabletshare.CursorOverlay;
import dev.ralnenex.app.CompatInput;
import dev.ralnenex.app.Images;
import dev.ralnenex.app.InputWifiLease;
import dev.ralnenex.app.InputWifiLock;
import dev.ralnenex.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shell-side start: command() is what LocalAdb runs as uid 2000; main() runs through
 * app_process as the shell user, keeps one core per store and reports to the app's provider.
 * Store: /data/local/tmp/<package>/{state/, app.pid, app.build, walkd.log, starter.log, result}.
 */
public final class ShellStarter {
    /**
     * Root handed to ProcessRecord.helperAlive, which judges from it whether a recorded helper
     * process is still running.
     */
    static final File PROC = new File("/proc");

    /**
     * One call into the app's content provider. main() binds it to call() with the authority, so
     * report() and the failure path need only this.
     */
    interface Provider { Bundle call(String method, Bundle extras) throws Exception; }

    private ShellStarter() {}

    /**
     * Per-package root: the core's files live in its "state" subdirectory, and app.build, app.pid,
     * the logs and the result marker sit beside it.
     */
    static File root(String pkg) { return new File("/data/local/tmp", pkg); }

    /**
     * Wraps a value in single quotes for the shell, turning each embedded ' into '\'' (close,
     * escaped quote, reopen): it's becomes 'it'\''s'.
     */
    private static String q(String value) { return "'" + value.replace("'", "'\\''") + "'"; }

    /* Starts main() detached, then waits at most 40 s for the result marker; prints < 16 KiB. */
    static String command(Context context, String claim) throws Exception {
        String pkg = context.getPackageName(), root = root(pkg).getAbsolutePath();
        // The authority is read from the provider registered for Images, so the shell side calls
        // the same provider the app declares.
        String authority = context.getPackageManager()
                .getProviderInfo(new ComponentName(context, Images.class), 0).authority;
        // rm -f on the marker comes first, so a marker left by an earlier run is never taken as
        // this run's answer.
        String log = q(root + "/starter.log"), result = q(root + "/result");
        // setsid nohup inside a backgrounded subshell detaches main() from the adb shell session.
        // The loop checks [ -s ] once a second for up to 40 rounds. tail -c 15000 keeps the log
        // part under 16 KiB before the marker is appended.
        return "mkdir -p " + q(root) + " && rm -f " + result + " && (setsid nohup /system/bin/app_process"
                + " -Djava.class.path=" + q(context.getApplicationInfo().sourceDir) + " / "
                + ShellStarter.class.getName() + " " + q(pkg) + " " + q(authority) + " "
                + q(context.getApplicationInfo().nativeLibraryDir) + " " + q(MainActivity.BUILD_VERSION) + " "
                + q(claim) + " </dev/null >" + log + " 2>&1 &) && i=0 && while [ ! -s " + result
                + " ] && [ $i -lt 40 ]; do sleep 1; i=$((i+1)); done; tail -c 15000 " + log + "; cat " + result;
    }

    /* args: package, authority, native library dir, build version, claim ("" for recovery). */
    public static void main(String[] args) throws Exception {
        // app_process starts this class without a main looper, so one is set up before any
        // framework object is created.
        Looper.prepareMainLooper();
        // With only four arguments the claim is "", and report() then skips activation.claim.
        String pkg = args[0], authority = args[1], build = args[3], claim = args.length > 4 ? args[4] : "";
        // The core executable is libwalkd.so in the native library directory given as args[2].
        File root = root(pkg), store = new File(root, "state"), library = new File(args[2], "libwalkd.so");
        Provider provider = (method, extras) -> call(authority, method, extras);
        try {
            if (!store.isDirectory() && !store.mkdirs()) throw new IOException("store_unavailable");
            // With a live helper there are three outcomes. BUSY and CURRENT end here; any other
            // result falls through to the import and a fresh start.
            if (ProcessRecord.helperAlive(store, PROC)) {
                HelperUpgrade.Result upgrade = upgrade(store, PROC, build, library);
                if (upgrade == HelperUpgrade.Result.BUSY) {
                    // Busy is reported with an empty identity and reason. The "busy" marker then
                    // ends command()'s wait.
                    provider.call("activation.result", result("busy", "", ""));
                    mark(root, "busy");
                    return;
                }
                if (upgrade == HelperUpgrade.Result.CURRENT) {
                    // The running core is kept, but bootstrap and the claim are still sent, so the
                    // app gets the current port and token.
                    report(provider, store, claim);
                    mark(root, "ready");
                    return;
                }
            }
            // State is imported before the core starts, so the core opens a store that already
            // holds the carried files.
            carry(store, provider.call("activation.export", new Bundle()));
            // java.class.path is the APK passed by command(). It becomes the class path of the
            // overlay process the core launches.
            Process core = start(store, pkg, library, System.getProperty("java.class.path"), build);
            report(provider, store, claim);
            mark(root, "ready");
            // watch() blocks until the core exits, so this process lives as long as the core. The
            // lease gets a supplier that builds an InputWifiLock from the system context only when
            // called.
            watch(core, store, new InputWifiLease(() -> new InputWifiLock(context())));
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is turned into the short reason used both in the marker and in
            // activation.result.
            String reason = ShellState.reason(e);
            // The provider call may itself fail. It is swallowed so the marker is still written
            // and command() stops waiting.
            try { provider.call("activation.result", result("failed", "", reason)); } catch (Exception ignored) {}
            mark(root, "failed " + reason);
        }
    }

    /* A live helper of another build is replaced only when idle (HelperUpgrade). */
    static HelperUpgrade.Result upgrade(File store, File proc, String installed, File library) throws Exception {
        return HelperUpgrade.run(installed, runtime(store, proc, library));
    }

    /**
     * Adapts this store to HelperUpgrade's hooks: version() reads app.build, idle() asks the
     * running core, prepare() checks the new binary, and replace() stops the old core.
     */
    static HelperUpgrade.Runtime runtime(File store, File proc, File library) {
        File build = new File(store.getParentFile(), "app.build");
        return new HelperUpgrade.Runtime() {
            @Override public String version() throws Exception {
                // A missing app.build yields "", the version HelperUpgrade then compares.
                return build.isFile() ? new String(Files.readAllBytes(build.toPath()), StandardCharsets.UTF_8).trim() : "";
            }

            @Override public boolean idle() throws Exception {
                // One job counts while a file transfer is in any phase other than empty, complete
                // or failed. Sessions are controlling + controlled from workspace_facts, with
                // missing keys counting 0.
                JSONObject state = new JSONObject(api(store, "state", null));
                JSONObject transfer = state.optJSONObject("file_transfer"), facts = facts(state);
                String phase = transfer == null ? "" : transfer.optString("state");
                int jobs = phase.isEmpty() || phase.equals("complete") || phase.equals("failed") ? 0 : 1;
                return HelperUpgrade.idle(version(), false, "", "", jobs,
                        facts.optInt("controlling") + facts.optInt("controlled"));
            }

            @Override public void prepare() throws Exception {
                // The replacement binary must exist and be executable before the old core is asked
                // to quit.
                if (!library.isFile() || !library.canExecute()) throw new IOException("core_unavailable");
            }

            @Override public void replace() throws Exception {
                // The core may close the connection while quitting; what counts is that it is gone.
                try { api(store, "quit", "{}"); } catch (IOException ignored) {}
                // Polls up to 80 times at 100 ms, about 8 s, for the old core to disappear.
                for (int i = 0; i < 80; i++) {
                    // A core that has exited but is not yet reaped has an empty cmdline for a moment.
                    try { if (!ProcessRecord.helperAlive(store, proc)) return; } catch (IOException exiting) {
                        // Only pid_owner_changed is treated as the exiting case; any other
                        // IOException propagates.
                        if (!"pid_owner_changed".equals(exiting.getMessage())) throw exiting; }
                    Thread.sleep(100);
                }
                throw new IOException("helper_still_running");
            }
        };
    }

    /* Carries the app's exported state into the store: KEEP, IMPORT, or REPLACE (old files set aside). */
    static ShellState.Action carry(File store, Bundle export) throws Exception {
        // The decision uses the export's legacy flag and identity.json, the store, and the
        // "imported" marker. KEEP leaves the store untouched.
        ShellState.Action action = ShellState.decide(export.getBoolean("legacy"),
                export.getByteArray("identity.json"), store, new File(store, "imported"));
        if (action == ShellState.Action.KEEP) return action;
        // state-old receives the store's current files, and export is a staging copy of the
        // bundle.
        File old = new File(store.getParentFile(), "state-old"), source = new File(store.getParentFile(), "export");
        // Both directories are cleared first, so leftovers from an interrupted earlier carry never
        // mix in.
        ShellState.remove(old);
        ShellState.remove(source);
        if (!old.mkdir() || !source.mkdir()) throw new IOException("store_unavailable");
        // Only names listed in StateCarry.FILES are moved out; any other file stays in the store.
        for (String name : StateCarry.FILES)
            if (new File(store, name).exists())
                Files.move(new File(store, name).toPath(), new File(old, name).toPath());
        // REPLACE hands the old files to setAside; IMPORT discards them.
        if (action == ShellState.Action.REPLACE) ShellState.setAside(store, old);
        else ShellState.remove(old);
        // Bundle keys not in StateCarry.FILES are ignored.
        for (String name : export.keySet())
            if (StateCarry.FILES.contains(name)) Files.write(new File(source, name).toPath(), export.getByteArray(name));
        StateCarry.Snapshot copied = StateCarry.copy(source.toPath(), store.toPath());
        ShellState.remove(source);
        // changed() compares the store against the snapshot copy() returned. Any difference fails
        // the carry before the "imported" marker is written.
        if (!StateCarry.changed(store.toPath(), copied).isEmpty()) throw new IOException("state_changed");
        Files.write(new File(store, "imported").toPath(), new byte[0]);
        return action;
    }

    /* Starts the core on the store, retrying once off the named port; writes app.build and app.pid. */
    static Process start(File store, String pkg, File library, String apk, String build) throws Exception {
        File root = store.getParentFile(), admin = new File(store, "admin.json"), log = new File(root, "walkd.log");
        if (!library.isFile() || !library.canExecute()) throw new IOException("core_unavailable");
        // The token from before the start is kept. The new core is recognised by admin.json
        // holding a different token; with no admin.json yet, any token counts as new.
        String token = admin.isFile() ? read(admin).optString("token") : "";
        // Only the default package tries the named port first. Other packages start unnamed and
        // get --discovery-interface off.
        boolean defaultPackage = "dev.ralnenex.app".equals(pkg), named = defaultPackage;
        for (int attempt = 0; ; attempt++) {
            // Element 0 is the --listen address and element 1 the --content-listen address.
            String[] listen = ShellState.listenAddresses(pkg, named, !defaultPackage);
            // After "--" comes the command the core runs: app_process with CursorOverlay in framed
            // mode, on a capsule socket named after the package. --supervisor is this process's
            // pid.
            List<String> argv = new ArrayList<>(Arrays.asList(library.getAbsolutePath(), "--dir", store.getAbsolutePath(),
                    "--listen", listen[0], "--content-listen", listen[1],
                    "--supervisor", Integer.toString(android.os.Process.myPid()),
                    "--native", "/system/bin/app_process", "--", "-Djava.class.path=" + apk, "/",
                    CursorOverlay.class.getName(), "framed", "--capsule-socket=" + pkg + ".capsule"));
            // Inserted at index 1, right after the binary path and before --dir.
            if (!defaultPackage) argv.addAll(1, Arrays.asList("--discovery-interface", "off"));
            // stdout and stderr both go to walkd.log, whose last line coreExit() reads when the
            // core dies.
            Process core = new ProcessBuilder(argv).redirectErrorStream(true).redirectOutput(log).start();
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
            boolean retry = false;
            while (System.nanoTime() < deadline) {
                if (!core.isAlive()) {
                    String exit = ShellState.coreExit(ShellState.lastLine(log));
                    // Only port_in_use on the first, named attempt leads to a retry, with named
                    // set to false; every other exit is thrown as its reason.
                    if (named && attempt == 0 && "port_in_use".equals(exit)) { retry = true; break; }
                    throw new IOException(exit);
                }
                // After the token changes, the core is asked for its state. A refused connection
                // or timeout means its HTTP server is not up yet, so polling continues every 60 ms
                // until the 15 s deadline.
                if (admin.isFile() && !read(admin).optString("token").equals(token)) try {
                    int pid = new JSONObject(api(store, "state", null)).getInt("process");
                    // app.build is written only once the core answers; version() reads it on the
                    // next run. app.pid gets the pid the core reports.
                    Files.write(new File(root, "app.build").toPath(), build.getBytes(StandardCharsets.UTF_8));
                    Files.write(new File(root, "app.pid").toPath(), Integer.toString(pid).getBytes(StandardCharsets.UTF_8));
                    return core;
                } catch (ConnectException | SocketTimeoutException starting) {}
                Thread.sleep(60);
            }
            // A timeout destroys the core. Only a port_in_use retry loops again.
            if (!retry) { core.destroy(); throw new IOException("core_not_ready"); }
            named = false;
        }
    }

    /* bootstrap {port, token}, then the claim if any, then activation.result ready with this device's id. */
    static void report(Provider provider, File store, String claim) throws Exception {
        // Order is bootstrap, then the optional claim, then activation.result ready. An exception
        // in any step skips the rest and goes to main()'s failure path.
        JSONObject admin = read(new File(store, "admin.json"));
        String self = new JSONObject(api(store, "state", null)).getString("self");
        Bundle bootstrap = new Bundle();
        bootstrap.putInt("port", admin.getInt("port"));
        bootstrap.putString("token", admin.getString("token"));
        provider.call("bootstrap", bootstrap);
        if (!claim.isEmpty()) {
            Bundle request = new Bundle();
            request.putString("claim", claim);
            provider.call("activation.claim", request);
        }
        provider.call("activation.result", result("ready", self, ""));
    }

    static Bundle result(String status, String identity, String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("result", status);
        bundle.putString("identity", identity);
        bundle.putString("reason", reason);
        return bundle;
    }

    /* While the core runs, holds the Wi-Fi lease from its state once a second. */
    static void watch(Process core, File store, InputWifiLease lease) throws InterruptedException {
        // Each round polls the core's state. Any failure clears both lease flags, and waitFor
        // returns early when the core exits.
        while (core.isAlive()) {
            try { update(lease, new JSONObject(api(store, "state", null))); } catch (Exception e) { lease.update(false, false); }
            core.waitFor(1, TimeUnit.SECONDS);
        }
        // After the core exits, the lease is released with both flags false.
        lease.update(false, false);
    }

    /* Remote input is on this screen while another device controls it; connected = another device online. */
    static void update(InputWifiLease lease, JSONObject state) {
        // Connected means some device whose profile id differs from "self" is online. With devices
        // [{profile:{id:self}, online:true}] it stays false. Remote input is on only when
        // controlled equals exactly 1.
        boolean connected = false;
        JSONArray devices = state.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i), profile = device == null ? null : device.optJSONObject("profile");
            if (profile != null && !profile.optString("id").equals(state.optString("self")) && device.optBoolean("online"))
                connected = true;
        }
        lease.update(facts(state).optInt("controlled") == 1, connected);
    }

    /**
     * A missing workspace_facts yields an empty object, so optInt gives 0 for every fact.
     */
    private static JSONObject facts(JSONObject state) {
        JSONObject facts = state.optJSONObject("workspace_facts");
        return facts == null ? new JSONObject() : facts;
    }

    /* The result marker command() waits for: "ready", "busy" or "failed <reason>". */
    static void mark(File root, String text) throws IOException {
        // The marker is written to a temp file and renamed atomically, so command()'s [ -s ] and
        // cat never see a partial file.
        File temp = new File(root, "result.tmp");
        Files.write(temp.toPath(), (text + "\n").getBytes(StandardCharsets.UTF_8));
        Files.move(temp.toPath(), new File(root, "result").toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * admin.json is read on every call, so a restarted core's new port and token are picked up. A
     * null body sends a GET, otherwise a JSON POST. Any status other than 200 becomes
     * core_refused, and the reply is capped at 2,097,152 bytes (2 MiB).
     */
    static String api(File store, String path, String body) throws Exception {
        JSONObject admin = read(new File(store, "admin.json"));
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + admin.getInt("port")
                + "/api/" + path).openConnection(Proxy.NO_PROXY);
        try {
            // The 1 s connect and 3 s read timeouts raise the ConnectException and
            // SocketTimeoutException that start() treats as "not up yet".
            connection.setConnectTimeout(1_000);
            connection.setReadTimeout(3_000);
            connection.setRequestProperty("Authorization", "Bearer " + admin.getString("token"));
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (var output = connection.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            if (connection.getResponseCode() != 200) throw new IOException("core_refused");
            try (var input = connection.getInputStream()) {
                return new String(CompatInput.readNBytes(input, 2_097_152), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /* The app's provider, reached as the `content` command does (an external provider reference). */
    static Bundle call(String authority, String method, Bundle extras) throws Exception {
        // IActivityManager is reached by reflection. A fresh Binder token acquires the external
        // provider reference, and the finally block releases it with the same token.
        Class<?> manager = Class.forName("android.app.IActivityManager");
        Object service = Class.forName("android.app.ActivityManager").getMethod("getService").invoke(null);
        IBinder token = new Binder();
        Object holder = manager.getMethod("getContentProviderExternal", String.class, int.class, IBinder.class, String.class)
                .invoke(service, authority, 0, token, "ShellStarter");
        if (holder == null) throw new IOException("provider_unavailable");
        try {
            Object provider = holder.getClass().getField("provider").get(holder);
            // IContentProvider.call's caller argument changed in API 30 and 31.
            Object[] args = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new Object[] {new AttributionSource.Builder(
                    android.os.Process.myUid()).setPackageName("com.android.shell").build(), authority, method, null, extras}
                    : Build.VERSION.SDK_INT == Build.VERSION_CODES.R ? new Object[] {"com.android.shell", null, authority, method, null, extras}
                    : new Object[] {"com.android.shell", authority, method, null, extras};
            // The call overload is picked by parameter count, 5 or 6, matching the argument array
            // built for this SDK level.
            for (Method call : Class.forName("android.content.IContentProvider").getMethods())
                if (call.getName().equals("call") && call.getParameterCount() == args.length)
                    return (Bundle) call.invoke(provider, args);
            throw new IOException("provider_unavailable");
        } finally {
            manager.getMethod("removeContentProviderExternalAsUser", String.class, IBinder.class, int.class)
                    .invoke(service, authority, token, 0);
        }
    }

    /**
     * A system context from ActivityThread.systemMain, since this app_process process has no
     * application context of its own.
     */
    private static Context context() throws Exception {
        Class<?> thread = Class.forName("android.app.ActivityThread");
        return (Context) thread.getMethod("getSystemContext").invoke(thread.getMethod("systemMain").invoke(null));
    }
}
