/*
 * Starts, supervises, inspects and stops a native helper executable from the app's library
 * directory. The helper runs as a child process with a private state directory, and the app talks
 * to it over an authenticated loopback HTTP API. One shared instance tracks the child, a file lock
 * in the active directory, a clipboard bridge, and whether the default or a reactivation directory
 * is in use. Starting takes the lock, writes ownership and native-info records, launches the
 * process and polls until a fresh token appears and a state request validates. Stop, release and
 * failure paths reset the child, lock, clipboard and active directories together.
 */
package dev.ralnenex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.AtomicFile;

import dev.ralnenex.app.activation.ShellState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrdinaryRuntime {
  private final Context context;
  private final File root;
  private final File state;
  /**
   * Handle of the launched helper, or null when none is held; while it is set, start refuses to
   * launch another.
   */
  private Process child;
  /**
   * Set by snapshot after the helper's state passes validation; connection() refuses until then,
   * and every release path clears it.
   */
  private boolean confirmed;
  private static OrdinaryRuntime shared;
  /**
   * The lock on lifecycle.lock in the active directory and its open file, both held for as long as
   * a start is in progress or a child is held.
   */
  private RandomAccessFile lockFile;
  private FileLock lock;
  private volatile OrdinaryClipboard clipboard;
  private Activity activity;
  /**
   * Directories the current child was started in; every path that drops the child or reactivation
   * ownership resets them to root and state.
   */
  private File activeRoot;
  private File activeState;
  /**
   * True only when the child was started in reactivation mode while external "local" records
   * exist; releaseReactivation acts only in that case.
   */
  private boolean reactivationOwned;
  /**
   * Device id the helper must report; empty accepts any id, and each successful snapshot replaces
   * it with the reported self.
   */
  private String expectedIdentity = "";

  /**
   * Lazily creates the shared instance. When called with an Activity, it remembers that activity
   * and points an existing clipboard bridge at it, so observation follows the latest caller.
   */
  public static synchronized OrdinaryRuntime get(Context context) {
    if (shared == null) shared = new OrdinaryRuntime(context);
    if (context instanceof Activity) {
      shared.activity = (Activity) context;
      var current = shared.clipboard;
      if (current != null) current.observe(shared.activity);
    }
    return shared;
  }

  public OrdinaryRuntime(Context context) {
    // The application context is kept instead of the caller's context, so the shared instance does
    // not keep the caller alive.
    this.context = context.getApplicationContext();
    this.root = new File(context.getFilesDir(), "ordinary-runtime");
    this.state = new File(root, "state");
    this.activeRoot = root;
    this.activeState = state;
  }

  public File root() {
    return root;
  }

  public synchronized void ensureStarted() throws Exception {
    ensureStarted(() -> true);
  }

  /**
   * Reuses a live child by re-inspecting it, which re-validates and reconfirms it. A dead child
   * has its handle, lock and clipboard dropped before a fresh start. The cancellation check runs
   * again after inspect, so a cancel during the HTTP call still surfaces.
   */
  private void ensureStarted(BooleanSupplier active) throws Exception {
    requireRecovery(active);
    if (child != null && child.isAlive()) {
      inspect();
      requireRecovery(active);
      return;
    }
    if (child != null) {
      child = null;
      reactivationOwned = false;
      unlock();
      if (clipboard != null) {
        clipboard.close();
        clipboard = null;
      }
    }
    start(active, false);
  }

  /**
   * True only when activation is enabled and not yet paired, and either a computer is waiting or a
   * non-empty setup claim is stored.
   */
  public static boolean reactivationAllowed(Context context) {
    SharedPreferences activation = context.getSharedPreferences("activation", Context.MODE_PRIVATE);
    return activation.getBoolean("enabled", false)
        && !activation.getBoolean("paired", false)
        && (activation.getBoolean("computer_waiting", false)
            || !activation.getString("setup_claim", "").isEmpty());
  }

  /**
   * With no "local" records the default root is used. Otherwise the default root is reused only if
   * it has owner, identity and device records and the device id is non-empty and matches the
   * stored lifecycle identity, or no identity is stored. Any other outcome, including a read or
   * parse failure, selects the separate reactivation-runtime directory.
   */
  static File reactivationRoot(Context context) {
    var runtime = new File(context.getFilesDir(), "ordinary-runtime");
    var active = context.getSharedPreferences("local", Context.MODE_PRIVATE).getAll().isEmpty();
    if (active) return runtime;
    var owner = new File(runtime, "owner.json");
    var runtimeState = new File(runtime, "state");
    var identity = new File(runtimeState, "identity.json");
    var device = new File(runtimeState, "device.json");
    if (owner.isFile() && identity.isFile() && device.isFile()) {
      try {
        var lifecycle =
            context.getSharedPreferences("activation", Context.MODE_PRIVATE).getString("identity", "");
        var runtimeIdentity = read(device).optString("id", "");
        if (!runtimeIdentity.isEmpty()
            && (lifecycle.isEmpty() || lifecycle.equals(runtimeIdentity))) return runtime;
      } catch (Exception ignored) { }
    }
    return new File(context.getFilesDir(), "reactivation-runtime");
  }

  /**
   * Probes the runtime recorded in "local" preferences at /api/ping with 500 ms timeouts. It
   * returns true only for status 200 and a body, read up to 1024 bytes, whose "ok" is true. Every
   * failure, including a refused connection, counts as not alive.
   */
  public static boolean externalAlive(Context context) {
    var local = context.getSharedPreferences("local", Context.MODE_PRIVATE);
    var port = local.getInt("port", 0);
    var token = local.getString("token", "");
    if (port < 1 || port > 65535 || token.isEmpty()) return false;
    HttpURLConnection connection = null;
    try {
      connection =
          (HttpURLConnection)
              new URL("http://127.0.0.1:" + port + "/api/ping").openConnection(Proxy.NO_PROXY);
      connection.setConnectTimeout(500);
      connection.setReadTimeout(500);
      connection.setUseCaches(false);
      connection.setRequestProperty("Authorization", "Bearer " + token);
      if (connection.getResponseCode() != 200) return false;
      try (var input = connection.getInputStream()) {
        return new JSONObject(new String(CompatInput.readNBytes(input, 1024), StandardCharsets.UTF_8))
            .optBoolean("ok");
      }
    } catch (Exception missing) {
      return false;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * With no "local" records this is plain ensureStarted. Otherwise it needs a pending reactivation
   * and refuses while the externally recorded runtime still answers ping. Unlike ensureStarted, a
   * live child here is only inspected, with no cancellation predicate.
   */
  public synchronized void ensureStartedForReactivation() throws Exception {
    var active = context.getSharedPreferences("local", Context.MODE_PRIVATE).getAll().isEmpty();
    if (active) {
      ensureStarted();
      return;
    }
    if (!reactivationAllowed(context)) throw new IOException("reactivation_not_requested");
    if (externalAlive(context)) throw new IOException("external_runtime_alive");
    if (child != null && child.isAlive()) {
      inspect();
      return;
    }
    if (child != null) {
      child = null;
      reactivationOwned = false;
      unlock();
      if (clipboard != null) {
        clipboard.close();
        clipboard = null;
      }
    }
    start(() -> true, true);
  }

  /**
   * Does nothing unless the child came from reactivation mode. It first tries a graceful release;
   * if that throws, it destroys the process and drops the handle, lock and clipboard if that
   * process is still current. The finally block always returns the active directories to the
   * default.
   */
  public synchronized void releaseReactivation() {
    if (!reactivationOwned) return;
    var owned = child;
    if (owned == null) {
      reactivationOwned = false;
      activeRoot = root;
      activeState = state;
      return;
    }
    try {
      releaseRecovery(owned);
    } catch (Exception ignored) {
      if (owned.isAlive()) owned.destroy();
      if (child == owned) {
        child = null;
        confirmed = false;
        try {
          unlock();
        } catch (IOException ignoredUnlock) { }
        if (clipboard != null) {
          try {
            clipboard.close();
          } catch (IOException ignored2) { }
          clipboard = null;
        }
      }
    } finally {
      reactivationOwned = false;
      activeRoot = root;
      activeState = state;
    }
  }

  /**
   * Starts or reuses the child under a cancellation predicate and returns its handle. On any
   * failure, including cancellation, the current child is released; releaseRecovery ignores null,
   * so a start that never launched just rethrows.
   */
  synchronized Process recover(BooleanSupplier active) throws Exception {
    requireRecovery(active);
    try {
      ensureStarted(active);
      requireRecovery(active);
      return child;
    } catch (Exception e) {
      releaseRecovery(child);
      throw e;
    }
  }

  /**
   * Lets a recovery caller check that its returned handle is still the current, live child.
   */
  synchronized boolean recoveryAlive(Process process) {
    return process != null && process == child && process.isAlive();
  }

  /**
   * Ignores null or a process that is no longer the current child.
   */
  synchronized void releaseRecovery(Process process) throws Exception {
    if (process == null || process != child) return;
    // Clears a pending interrupt left by a cancelled recovery; otherwise the waitFor calls below
    // would throw InterruptedException at once.
    Thread.interrupted();
    if (process.isAlive()) {
      try {
        // stop already clears the handle, lock and clipboard, so nothing more is needed on
        // success.
        stop();
        return;
      } catch (Exception stopFailure) {
        // Escalates from destroy to destroyForcibly, waiting up to 2 s each. If exit is still
        // unconfirmed it throws and keeps the handle and lock, so no second helper can start.
        process.destroy();
        if (!process.waitFor(2, TimeUnit.SECONDS)) {
          process.destroyForcibly();
          if (!process.waitFor(2, TimeUnit.SECONDS))
            throw new IOException("恢复运行器退出未确认");
        }
      }
    }
    child = null;
    confirmed = false;
    unlock();
    if (clipboard != null) {
      clipboard.close();
      clipboard = null;
    }
  }

  /**
   * Cancellation means the thread's interrupt flag is set or the predicate returns false;
   * isInterrupted leaves the flag set.
   */
  private static void requireRecovery(BooleanSupplier active) throws InterruptedException {
    if (Thread.currentThread().isInterrupted() || !active.getAsBoolean())
      throw new InterruptedException("ordinary_recovery_cancelled");
  }

  /**
   * Returns the port and token record of the active state directory, but only once a live child
   * has been confirmed.
   */
  public synchronized JSONObject connection() throws Exception {
    if (child == null || !child.isAlive() || !confirmed) throw new IOException("本应用连接尚未确认");
    return read(new File(activeState, "admin.json"));
  }

  /**
   * Rejects missing, unreadable or oversized files (over 2097152 bytes, 2 MiB) before parsing them
   * as UTF-8 JSON.
   */
  private static JSONObject read(File file) throws Exception {
    if (!file.isFile() || !file.canRead() || file.length() > 2097152L)
      throw new IOException("本机记录不可读");
    return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
  }

  /**
   * AtomicFile replaces the target only at finishWrite; failWrite discards a partial write, so
   * readers never see half a record.
   */
  private static void write(File file, JSONObject value) throws Exception {
    var atomic = new AtomicFile(file);
    FileOutputStream fd = null;
    try {
      fd = atomic.startWrite();
      fd.write(value.toString().getBytes(StandardCharsets.UTF_8));
      atomic.finishWrite(fd);
    } catch (Exception e) {
      if (fd != null) atomic.failWrite(fd);
      throw e;
    }
  }

  /**
   * Each field is nulled after release, so repeated calls from the cleanup paths are harmless.
   */
  private void unlock() throws IOException {
    if (lock != null) {
      lock.release();
      lock = null;
    }
    if (lockFile != null) {
      lockFile.close();
      lockFile = null;
    }
  }

  public synchronized JSONObject start() throws Exception {
    return start(() -> true, false);
  }

  private JSONObject start(BooleanSupplier active, boolean reactivation) throws Exception {
    requireRecovery(active);
    // At most one child per instance; a held handle, even of a process with unconfirmed exit,
    // blocks this.
    if (child != null) throw new IOException("原运行器仍归本机持有；不能重复启动");
    confirmed = false;
    var token = "";
    var identity = "";
    expectedIdentity = "";
    var activeDefault =
        context.getSharedPreferences("local", Context.MODE_PRIVATE).getAll().isEmpty();
    // With external activation records present, only reactivation mode may start a runtime.
    if (!activeDefault && !reactivation)
      throw new IOException("已有外部激活记录；请保留原身份，当前入口不能另造身份");
    var activation = reactivation ? reactivationRoot(context) : root;
    var activationState = new File(activation, "state");
    activeRoot = activation;
    activeState = activationState;
    // In reactivation mode with empty "local" records, reactivationRoot returns the default root
    // and ownership is not marked.
    reactivationOwned = reactivation && !activeDefault;
    var owner = new File(activation, "owner.json");
    // An existing directory without owner.json is refused rather than adopted.
    if (activation.exists() && !owner.isFile())
      throw new IOException("既有本机目录归属不明；未创建另一身份");
    if (!activation.exists() && !activation.mkdir()) throw new IOException("不能创建本机私有目录");
    var lockPath = new File(activation, "lifecycle.lock");
    lockFile = new RandomAccessFile(lockPath, "rw");
    try {
      // tryLock returns null when another process holds the lock and throws if this process
      // already holds an overlapping lock; either way the file is closed before rethrowing.
      lock = lockFile.getChannel().tryLock();
      if (lock == null) throw new IOException("原启动尚未结束");
    } catch (Exception e) {
      unlock();
      throw e;
    }
    try {
      // An existing owner record must name this uid and package. The identity record must be
      // readable, and the device id becomes the identity the helper must report.
      if (owner.exists()) {
        var marker = read(owner);
        if (marker.getInt("uid") != android.os.Process.myUid()
            || !marker.getString("package").equals(context.getPackageName()))
          throw new IOException("本机目录身份归属不相同");
        var identityFile = new File(activationState, "identity.json");
        if (!identityFile.isFile() || !identityFile.canRead()) throw new IOException("原身份不可读；未创建另一身份");
        identity = read(new File(activationState, "device.json")).getString("id");
        expectedIdentity = identity;
      } else {
        // A first run with leftover state but no owner record is refused.
        if (activationState.exists()) throw new IOException("既有身份状态不明；未创建另一身份");
        write(
            owner,
            new JSONObject()
                .put("uid", android.os.Process.myUid())
                .put("package", context.getPackageName()));
      }
      var nativeInfo = DeviceSnapshot.ordinaryInfo(context, identity);
      if (clipboard == null) {
        clipboard = new OrdinaryClipboard(context, activationState);
        if (activity != null) clipboard.observe(activity);
      }
      // The clipboard socket address is written into native-info.json before launch, so the file
      // is complete when the child starts.
      nativeInfo.put("clipboard_socket", clipboard.address());
      write(new File(activation, "native-info.json"), nativeInfo);
      var library =
          new File(context.getApplicationInfo().nativeLibraryDir, "libwalkd.so");
      if (!library.isFile() || !library.canExecute()) throw new IOException("安装目录内连接运行器不可执行");
      var admin = new File(activationState, "admin.json");
      // The previous token is remembered; startup counts as done only when admin.json holds a
      // different token, so a stale file from an earlier run is not mistaken for this one.
      if (admin.isFile()) token = read(admin).getString("token");
      // The default package listens on named, non-ephemeral addresses. Any other package id uses
      // ephemeral addresses and turns discovery off.
      var defaultPackage = context.getPackageName().equals("dev.ralnenex.app");
      var ephemeral = !defaultPackage;
      var nameMode = defaultPackage;
      var log = new File(activation, "walkd.log");
      // At most two launches: a retry happens only on attempt 0 in name mode, and the retry runs
      // with name mode off.
      for (var attempt = 0; ; attempt++) {
        var addresses = ShellState.listenAddresses(context.getPackageName(), nameMode, ephemeral);
        List<String> command =
            Arrays.asList(
                library.getAbsolutePath(),
                "--dir",
                activationState.getAbsolutePath(),
                "--listen",
                addresses[0],
                "--content-listen",
                addresses[1],
                "--supervisor",
                Integer.toString(android.os.Process.myPid()),
                "--native",
                "/system/bin/app_process",
                "--",
                "-Djava.class.path=" + context.getApplicationInfo().sourceDir,
                "/",
                OrdinaryNative.class.getName(),
                activation.getAbsolutePath());
        var argv = new ArrayList<>(command);
        // Inserted after the executable path so the flags come before the other options.
        if (!defaultPackage) argv.addAll(1, Arrays.asList("--discovery-interface", "off"));
        requireRecovery(active);
        // Output and errors go to walkd.log, whose last line is read below to find the exit
        // reason.
        child =
            new ProcessBuilder(argv)
                .redirectErrorStream(true)
                .redirectOutput(log)
                .start();
        // Polls every 60 ms for up to 15 s.
        var deadline = SystemClock.elapsedRealtime() + 15_000L;
        var retry = false;
        while (SystemClock.elapsedRealtime() < deadline) {
          requireRecovery(active);
          if (!child.isAlive()) {
            // On the first attempt a taken named port falls back to another address once.
            if (nameMode && attempt == 0
                && "port_in_use".equals(ShellState.coreExit(ShellState.lastLine(log)))) {
              child = null;
              nameMode = false;
              retry = true;
              break;
            }
            throw new IOException("本机运行器启动后退出，值=" + child.exitValue());
          }
          // A refused or timed-out state request means the helper is still starting, so polling
          // continues. Other errors and an identity mismatch abort the start.
          if (admin.isFile() && !read(admin).getString("token").equals(token))
            try {
              var value = request("state", false);
              if (!identity.isEmpty() && !identity.equals(value.getString("self")))
                throw new IOException("运行器返回另一身份");
              return snapshot(value);
            } catch (ConnectException | SocketTimeoutException starting) {
            }
          Thread.sleep(60L);
        }
        // On timeout the child may still be running; the catch below keeps its handle and lock, so
        // later calls inspect it instead of launching a second one.
        if (!retry) throw new IOException("原启动结果未确认；不会启动第二份");
      }
    } catch (Exception e) {
      // Cleanup runs only when no live child exists, e.g. the helper exited, the launch failed, or
      // the checks failed before launch.
      if (child == null || !child.isAlive()) {
        child = null;
        reactivationOwned = false;
        activeRoot = root;
        activeState = state;
        unlock();
        if (clipboard != null) {
          clipboard.close();
          clipboard = null;
        }
      }
      throw e;
    }
  }

  private JSONObject request(String path, boolean post) throws Exception {
    return request(activeState, path, post);
  }

  /**
   * Takes the port and bearer token from admin.json in the given directory, with a 1 s connect and
   * 3 s read timeout. POST sends an empty JSON object. It reads up to 2_097_153 bytes, so a body
   * over 2_097_152 is detected and rejected rather than cut short.
   */
  private JSONObject request(File stateDir, String path, boolean post) throws Exception {
    var admin = read(new File(stateDir, "admin.json"));
    var connection =
        (HttpURLConnection)
            new URL("http://127.0.0.1:" + admin.getInt("port") + "/api/" + path)
                .openConnection(Proxy.NO_PROXY);
    try {
      connection.setConnectTimeout(1_000);
      connection.setReadTimeout(3_000);
      connection.setUseCaches(false);
      connection.setRequestProperty("Authorization", "Bearer " + admin.getString("token"));
      if (post) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (var output = connection.getOutputStream()) {
          output.write("{}".getBytes(StandardCharsets.UTF_8));
        }
      }
      if (connection.getResponseCode() != 200)
        throw new IOException("本机操作未成功，状态=" + connection.getResponseCode());
      try (var input = connection.getInputStream()) {
        var body = CompatInput.readNBytes(input, 2_097_153);
        if (body.length > 2_097_152) throw new IOException("本机状态过大");
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
      }
    } finally {
      connection.disconnect();
    }
  }

  public synchronized JSONObject inspect() throws Exception {
    return snapshot(request("state", false));
  }

  /**
   * Reads the helper's /proc status and native-process.json and validates them against this app.
   * When no account is required it adds the pairing group id and peer ids. It then records the
   * reported identity and marks the connection confirmed.
   */
  private JSONObject snapshot(JSONObject value) throws Exception {
    var core = process(value.getInt("process"));
    var nativeProcess = read(new File(activeRoot, "native-process.json"));
    var identity =
        validateLocal(
            value,
            expectedIdentity,
            core,
            nativeProcess,
            android.os.Process.myUid(),
            android.os.Process.myPid());
    var members = new JSONArray();
    var group = "";
    if (!identity.getBoolean("account_required")) {
      var pairing = request("pair/state", false).getJSONObject("group");
      group = pairing.getString("id");
      var peers = pairing.getJSONArray("peers");
      for (var index = 0; index < peers.length(); index++)
        members.put(peers.getJSONObject(index).getString("id"));
    }
    identity
        .put("group", group)
        .put("members", members)
        .put("package", context.getPackageName())
        .put("private_state", activeState.getAbsolutePath());
    expectedIdentity = identity.getString("self");
    confirmed = true;
    return identity;
  }

  /**
   * Checks run in order: self must equal identity when one is set, and must appear among the
   * device profiles. None of the four capabilities may be true. The core must have this app's uid
   * and pid as parent, and the native process must have this uid and the core as parent. Example:
   * identity "" with self "x" passes the first check; "a" with self "b" throws.
   */
  static JSONObject validateLocal(
      JSONObject value,
      String identity,
      JSONObject core,
      JSONObject nativeProcess,
      int appUid,
      int appPid)
      throws Exception {
    var self = value.getString("self");
    var devices = value.getJSONArray("devices");
    if (!identity.isEmpty() && !identity.equals(self))
      throw new IOException("原身份与本机运行结果不同；未切换身份");
    JSONObject known = null;
    for (var index = 0; index < devices.length(); index++) {
      var device = devices.getJSONObject(index).getJSONObject("profile");
      if (self.equals(device.getString("id"))) known = device;
    }
    if (known == null) throw new IOException("本机身份不在真实状态中");
    var capabilities = known.getJSONObject("native");
    for (var name :
        new String[] {"can_capture", "can_inject", "can_wake", "can_show_pointer"})
      if (capabilities.optBoolean(name)) throw new IOException("普通应用错误声明了全局系统能力");
    if (core.getInt("uid") != appUid
        || core.getInt("parent_pid") != appPid
        || nativeProcess.getInt("uid") != appUid
        || nativeProcess.getInt("parent_pid") != value.getInt("process"))
      throw new IOException("运行器不属于当前普通应用启动链");
    // Blocked requires an explicit false account_verified, base "account-required" and paused
    // true; only then may the source object be absent.
    var blocked =
        value.has("account_verified")
            && !value.getBoolean("account_verified")
            && "account-required".equals(value.optString("base"))
            && value.optBoolean("paused", false);
    var source = value.optJSONObject("source");
    if (source == null && !blocked) throw new IOException("本机来源状态缺失");
    var active = source != null && source.optBoolean("active", false);
    if (active) throw new IOException("普通应用来源意外激活");
    return new JSONObject()
        .put("self", self)
        .put("account_required", blocked)
        .put("app_uid", appUid)
        .put("app_pid", appPid)
        .put("core_pid", value.getInt("process"))
        .put("core_process", core)
        .put("native_process", nativeProcess)
        .put("source_active", active)
        .put("no_global_input", true)
        .put(
            "native",
            new JSONObject()
                .put("can_capture", false)
                .put("can_inject", false)
                .put("can_wake", false)
                .put("can_show_pointer", false));
  }

  /**
   * Reads the Uid and PPid lines of /proc/<pid>/status. For "Uid:\t10123\t10123\t10123\t10123" the
   * first field gives uid 10123. A missing line leaves its key absent, so validateLocal's getInt
   * throws.
   */
  private static JSONObject process(int pid) throws Exception {
    var output = new JSONObject();
    for (var line : Files.readAllLines(new File("/proc/" + pid + "/status").toPath())) {
      if (line.startsWith("Uid:"))
        output.put("uid", Integer.parseInt(line.substring(4).trim().split("\\s+")[0]));
      if (line.startsWith("PPid:")) output.put("parent_pid", Integer.parseInt(line.substring(5).trim()));
    }
    return output;
  }

  /**
   * A held child is released and the directories reset. Otherwise each admin.json in the active
   * and default state directories is probed: a successful reply means a runtime is still running
   * and throws, while a refused or timed-out connection counts as stopped.
   */
  public synchronized void quiesceForActivation() throws Exception {
    if (child != null) {
      releaseRecovery(child);
      reactivationOwned = false;
      activeRoot = root;
      activeState = state;
      return;
    }
    for (var directory : new File[] {activeState, state}) {
      if (new File(directory, "admin.json").isFile())
        try {
          request(directory, "state", false);
          throw new IOException("ordinary_runtime_still_running");
        } catch (ConnectException | SocketTimeoutException ignored) { }
    }
  }

  /**
   * Asks the helper to quit and waits 8 s. On timeout it throws and keeps the handle and lock.
   * After exit it clears all held state before reporting a nonzero exit code as an error.
   */
  public synchronized JSONObject stop() throws Exception {
    if (child == null) throw new IOException("本入口未持有运行器，不能停止未知进程");
    request("quit", true);
    if (!child.waitFor(8, TimeUnit.SECONDS)) throw new IOException("原退出尚未确认；保留句柄，未重开");
    var value = child.exitValue();
    child = null;
    confirmed = false;
    reactivationOwned = false;
    activeRoot = root;
    activeState = state;
    unlock();
    if (clipboard != null) {
      clipboard.close();
      clipboard = null;
    }
    if (value != 0) throw new IOException("原运行器异常退出，值=" + value);
    return new JSONObject()
        .put("core_exit", value)
        .put("app_uid", android.os.Process.myUid())
        .put("app_pid", android.os.Process.myPid());
  }
}
