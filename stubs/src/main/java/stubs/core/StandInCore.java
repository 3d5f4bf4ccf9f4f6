// A plain stand-in for the app's core (libwalkd.so), not the real core: it takes the core's command
// line, keeps its state directory files, runs the native helper and serves the /api paths the app
// uses on 127.0.0.1 (see CoreState). Settings come from the file named by -Dstandin.settings.
package stubs.core;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class StandInCore {
  private static Process helper;

  public static void main(String[] args) throws Exception {
    String dir = null, listen = "", contentListen = "", update = null, launcher = null;
    long supervisor = 0;
    List<String> nativeArgs = new ArrayList<>();
    for (var i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--dir" -> dir = args[++i];
        case "--listen" -> listen = args[++i];
        case "--content-listen" -> contentListen = args[++i];
        case "--supervisor" -> supervisor = Long.parseLong(args[++i]);
        case "--discovery-interface" -> i++;
        case "--native" -> launcher = args[++i];
        case "--android-update" -> update = args[++i];
        case "--" -> {
          nativeArgs.addAll(Arrays.asList(args).subList(i + 1, args.length));
          i = args.length;
        }
        default -> fail("unknown argument " + args[i]);
      }
    }
    if (dir == null) fail("--dir missing");
    if (update != null) {
      prepareUpdate(new File(dir));
      return;
    }
    var state = new File(dir);
    state.mkdirs();
    var channel = FileChannel.open(new File(state, "core.lock").toPath(),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    FileLock lock = null;
    try {
      lock = channel.tryLock();
    } catch (OverlappingFileLockException held) { }
    if (lock == null) fail("核心已在运行");
    var identity = new File(state, "identity.json");
    if (!identity.exists()) writeAtomic(identity, new JSONObject().put("secret", hex(32)));
    var device = new File(state, "device.json");
    String self = null;
    try {
      var secret = read(identity).getString("secret");
      if (!device.exists())
        writeAtomic(device, new JSONObject().put("id", sha256(secret.getBytes(StandardCharsets.UTF_8))));
      self = read(device).getString("id");
    } catch (Exception unreadable) {
      fail("身份文件缺失");
    }
    var saved = new File(state, "layout.json");
    var stored = new JSONObject();
    try {
      if (saved.exists()) stored = read(saved);
    } catch (Exception unreadable) {
      fail("状态文件不可读");
    }
    try {
      CoreState.settings();
    } catch (Exception unreadable) {
      fail("settings unreadable: " + System.getProperty("standin.settings"));
    }
    var api = bind(listen);
    var content = bind(contentListen);
    // The ordinary helper's last argument is its runtime dir; otherwise (the shell-side overlay)
    // the parent of --dir stands in for it.
    var root = nativeArgs.isEmpty() || !new File(nativeArgs.get(nativeArgs.size() - 1)).isDirectory()
        ? state.getAbsoluteFile().getParentFile() : new File(nativeArgs.get(nativeArgs.size() - 1));
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      if (helper != null) helper.destroy();
    }));
    var info = launcher != null ? nativeHelper(launcher, nativeArgs, root) : info(root);
    var core = new CoreState(self, info, realUid() == 2000, saved, stored);
    var token = hex(32);
    api.createContext("/api/", exchange -> {
      var method = exchange.getRequestMethod();
      var path = exchange.getRequestURI().getPath().substring("/api/".length());
      var quit = false;
      CoreState.Reply reply;
      try {
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
          reply = new CoreState.Reply(401, new JSONObject().put("reason", "unauthorized"));
        } else {
          var raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
          var body = raw.isBlank() ? new JSONObject() : new JSONObject(raw);
          quit = method.equals("POST") && path.equals("quit");
          reply = quit ? new CoreState.Reply(200, new JSONObject().put("ok", true)) : core.handle(method, path, body);
        }
      } catch (Exception failure) {
        reply = new CoreState.Reply(failure instanceof org.json.JSONException ? 400 : 500,
            new JSONObject(Map.of("reason", String.valueOf(failure.getMessage()))));
      }
      log(method + " /api/" + path + " " + reply.code());
      var bytes = reply.body().toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(reply.code(), bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
      if (quit) {
        log("quit");
        System.exit(0);
      }
    });
    api.start();
    content.start();
    writeAtomic(new File(state, "admin.json"),
        new JSONObject().put("port", api.getAddress().getPort()).put("token", token));
    log("listening 127.0.0.1:" + api.getAddress().getPort() + " content 127.0.0.1:"
        + content.getAddress().getPort() + " self " + self);
    if (supervisor > 0) {
      var watched = supervisor;
      var watch = new Thread(() -> {
        while (ProcessHandle.of(watched).map(ProcessHandle::isAlive).orElse(false)) {
          try {
            Thread.sleep(300);
          } catch (InterruptedException stop) {
            return;
          }
        }
        log("supervisor " + watched + " ended");
        System.exit(0);
      });
      watch.setDaemon(true);
      watch.start();
    }
  }

  /**
   * Runs the launcher and takes the profile from its line-JSON ready event. Without the launcher
   * a small child of its own takes its place: it writes native-process.json with its real ids and
   * the profile comes from root/native-info.json, as it does when the launched helper only prints
   * the overlay's plain "READY". Either way the child lives until the core ends.
   */
  private static JSONObject nativeHelper(String launcher, List<String> args, File root) throws Exception {
    if (new File(launcher).canExecute()) {
      var command = new ArrayList<>(List.of(launcher));
      command.addAll(args);
      helper = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
      var lines = new BufferedReader(new InputStreamReader(helper.getInputStream(), StandardCharsets.UTF_8));
      for (String line; (line = lines.readLine()) != null; ) {
        var event = line.startsWith("{") ? new JSONObject(line) : new JSONObject();
        if (!line.equals("READY") && !"ready".equals(event.optString("event"))) continue;
        new Thread(() -> {
          try {
            while (lines.readLine() != null) { }
          } catch (Exception closed) { }
        }).start();
        return event.has("value") ? event.getJSONObject("value") : info(root);
      }
      fail("native helper ended before ready");
    }
    var record = new File(root, "native-process.json");
    Files.deleteIfExists(record.toPath());
    var script = "printf '{\"uid\":%s,\"pid\":%s,\"parent_pid\":%s}' \"$(id -u)\" $$ $PPID > \"$1/native-process.tmp\""
        + " && mv \"$1/native-process.tmp\" \"$1/native-process.json\" && exec cat > /dev/null";
    helper = new ProcessBuilder("sh", "-c", script, "sh", root.getAbsolutePath())
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    while (!record.exists()) {
      if (!helper.isAlive()) fail("native helper ended before ready");
      Thread.sleep(20);
    }
    return info(root);
  }

  /** root/native-info.json (DeviceSnapshot output), or {} when there is none. */
  private static JSONObject info(File root) throws Exception {
    var file = new File(root, "native-info.json");
    return file.isFile() ? read(file) : new JSONObject();
  }

  /** --android-update prepare --dir D: stdin {roots, addresses}; stdout {available, package, sha256, notes}. */
  private static void prepareUpdate(File target) throws Exception {
    new JSONObject(new String(System.in.readAllBytes(), StandardCharsets.UTF_8));
    var settings = CoreState.settings();
    var apk = CoreState.apk(settings);
    var out = new JSONObject().put("available", apk != null);
    if (apk != null) {
      target.mkdirs();
      var copy = new File(target, apk.getName());
      Files.copy(apk.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
      out.put("package", copy.getAbsolutePath())
          .put("sha256", sha256(Files.readAllBytes(copy.toPath())))
          .put("notes", CoreState.notes(settings));
    }
    System.out.print(out);
    System.out.flush();
  }

  /** ":45921" style; "" or ":0" is a free port. Always binds 127.0.0.1. */
  private static HttpServer bind(String address) throws Exception {
    var text = address.substring(address.lastIndexOf(':') + 1);
    var port = text.isEmpty() ? 0 : Integer.parseInt(text);
    try {
      return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    } catch (BindException taken) {
      fail("listen 127.0.0.1:" + port + ": address already in use");
      return null;
    }
  }

  private static int realUid() throws Exception {
    for (var line : Files.readAllLines(new File("/proc/self/status").toPath()))
      if (line.startsWith("Uid:")) return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
    return -1;
  }

  private static JSONObject read(File file) throws Exception {
    return new JSONObject(Files.readString(file.toPath()));
  }

  /** Writes a temporary file beside the target and renames it over the target. */
  static void writeAtomic(File file, JSONObject value) throws Exception {
    var temporary = new File(file.getParentFile(), file.getName() + ".tmp");
    Files.write(temporary.toPath(), value.toString().getBytes(StandardCharsets.UTF_8));
    Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE);
  }

  static String sha256(byte[] data) throws Exception {
    var out = new StringBuilder();
    for (var b : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format("%02x", b));
    return out.toString();
  }

  private static String hex(int bytes) {
    var value = new byte[bytes];
    new SecureRandom().nextBytes(value);
    var out = new StringBuilder();
    for (var b : value) out.append(String.format("%02x", b));
    return out.toString();
  }

  private static synchronized void log(String line) {
    System.out.println(line);
    System.out.flush();
  }

  private static void fail(String message) {
    log(message);
    System.exit(1);
  }
}
