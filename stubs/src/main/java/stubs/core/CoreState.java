// A plain stand-in for the app's core (libwalkd.so), not the real core: the state it serves and the
// replies of its /api paths, computed from the settings file (-Dstandin.settings) and the requests.
package stubs.core;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CoreState {
  record Reply(int code, JSONObject body) {}

  static final String[] CAPABILITIES = {
    "can_capture", "can_inject", "can_inject_locked", "can_wake", "can_show_pointer"};
  static final String[] FACTS = {
    "controlling", "controlled", "paused", "sharing_blocked", "license_blocked", "mouse_unavailable",
    "local_network_changed", "new_device", "away", "lan_isolated", "first_crossing", "only_device"};

  final String self;
  final String selfScreen;
  private final JSONObject profile;
  private final int width;
  private final int height;
  private final File saved;
  private final JSONObject positions;
  private final JSONObject speeds;
  private boolean paused;
  private String activeScreen;
  private Boolean verified;
  private JSONObject pending = new JSONObject().put("email", "").put("request_id", "");
  private long cancelled = Long.MIN_VALUE;
  private boolean noticeShown;
  private boolean installed;
  private boolean viewed;
  private JSONObject androidWait = new JSONObject().put("waiting", false);

  /** info is DeviceSnapshot output (from the helper's ready event or native-info.json). */
  CoreState(String self, JSONObject info, boolean shell, File saved, JSONObject stored) throws Exception {
    this.self = self;
    this.selfScreen = self + ":0";
    this.saved = saved;
    var natives = natives(info.optJSONObject("native"));
    for (var key : CAPABILITIES) if (info.has(key)) natives.put(key, info.getBoolean(key));
    if (shell) natives.put("can_inject", true).put("can_show_pointer", true).put("keyboard", "usage");
    profile = new JSONObject().put("id", self).put("name", info.optString("name"))
        .put("kind", info.optString("kind")).put("platform", info.optString("platform"))
        .put("native", natives);
    var display = info.optJSONObject("display");
    width = display == null ? 0 : display.optInt("width");
    height = display == null ? 0 : display.optInt("height");
    positions = stored.has("positions") ? stored.getJSONObject("positions") : new JSONObject();
    speeds = stored.has("mouse_speed") ? stored.getJSONObject("mouse_speed") : new JSONObject();
    activeScreen = settings().optString("active_screen", selfScreen);
  }

  /** The settings file named by -Dstandin.settings; absent or missing means an empty object. */
  static JSONObject settings() throws Exception {
    var path = System.getProperty("standin.settings");
    if (path == null || !new File(path).isFile()) return new JSONObject();
    return new JSONObject(Files.readString(new File(path).toPath()));
  }

  /** The first .apk (by name) in settings.update_dir, relative to the settings file; or null. */
  static File apk(JSONObject settings) {
    var name = settings.optString("update_dir");
    if (name.isEmpty()) return null;
    var dir = new File(name);
    if (!dir.isAbsolute()) dir = new File(new File(System.getProperty("standin.settings")).getAbsoluteFile().getParentFile(), name);
    var files = dir.listFiles((folder, file) -> file.endsWith(".apk"));
    if (files == null || files.length == 0) return null;
    Arrays.sort(files);
    return files[0];
  }

  static JSONArray notes(JSONObject settings) {
    var list = settings.optJSONArray("update_notes");
    if (list != null) return list;
    var text = settings.optString("update_notes");
    return text.isEmpty() ? new JSONArray() : new JSONArray().put(text);
  }

  private static JSONObject natives(JSONObject given) throws Exception {
    var out = new JSONObject().put("keyboard", "");
    for (var key : CAPABILITIES) out.put(key, false);
    if (given != null) for (var it = given.keys(); it.hasNext(); ) {
      var key = it.next();
      out.put(key, given.get(key));
    }
    return out;
  }

  private static JSONArray others(JSONObject settings) {
    var list = settings.optJSONArray("devices");
    return list == null ? new JSONArray() : list;
  }

  private JSONObject screen(String id, String device, String name, String kind, boolean secondary,
      boolean primary, JSONObject geometry) throws Exception {
    var at = positions.optJSONObject(id);
    var x = at != null ? at.getInt("x") : geometry.optInt("x");
    var y = at != null ? at.getInt("y") : geometry.optInt("y");
    return new JSONObject().put("id", id).put("device", device).put("name", name).put("kind", kind)
        .put("secondary", secondary).put("os_primary", primary).put("x", x).put("y", y)
        .put("width", geometry.optInt("width")).put("height", geometry.optInt("height"))
        .put("phys_x", geometry.optDouble("phys_x", geometry.optInt("x")))
        .put("phys_y", geometry.optDouble("phys_y", geometry.optInt("y")))
        .put("mouse_speed", speeds.optDouble(id, 1.0));
  }

  private JSONArray screens(JSONObject settings) throws Exception {
    var out = new JSONArray().put(screen(selfScreen, self, profile.getString("name"),
        profile.getString("kind"), false, true, new JSONObject().put("width", width).put("height", height)));
    var devices = others(settings);
    for (var i = 0; i < devices.length(); i++) {
      var device = devices.getJSONObject(i);
      var list = device.optJSONArray("screens");
      for (var j = 0; list != null && j < list.length(); j++) {
        var geometry = list.getJSONObject(j);
        var primary = geometry.optBoolean("os_primary");
        out.put(screen(geometry.getString("id"), device.getString("id"), device.optString("name"),
            device.optString("kind"), list.length() > 1 && !primary, primary, geometry));
      }
    }
    return out;
  }

  synchronized JSONObject state() throws Exception {
    var settings = settings();
    var others = others(settings);
    var devices = new JSONArray().put(new JSONObject().put("profile", profile).put("online", true));
    for (var i = 0; i < others.length(); i++) {
      var device = others.getJSONObject(i);
      devices.put(new JSONObject().put("online", device.optBoolean("online", true)).put("profile",
          new JSONObject().put("id", device.getString("id")).put("name", device.optString("name"))
              .put("kind", device.optString("kind")).put("platform", device.optString("platform"))
              .put("native", natives(device.optJSONObject("native")))));
    }
    var screens = screens(settings);
    var layout = new JSONArray();
    var active = new JSONObject().put("device", "").put("screen", "");
    for (var i = 0; i < screens.length(); i++) {
      var screen = screens.getJSONObject(i);
      layout.put(new JSONObject().put("id", screen.get("id")).put("x", screen.get("x")).put("y", screen.get("y")));
      if (screen.getString("id").equals(activeScreen))
        active.put("device", screen.get("device")).put("screen", activeScreen);
    }
    var facts = new JSONObject();
    for (var key : FACTS) facts.put(key, 0);
    facts.put("paused", paused ? 1 : 0).put("only_device", others.length() == 0 ? 1 : 0);
    var given = settings.optJSONObject("workspace_facts");
    if (given != null) for (var it = given.keys(); it.hasNext(); ) {
      var key = it.next();
      facts.put(key, given.getDouble(key));
    }
    var apk = apk(settings);
    var out = new JSONObject()
        .put("process", ProcessHandle.current().pid())
        .put("self", self)
        .put("base", "ready")
        .put("paused", paused)
        .put("source", new JSONObject().put("active", false))
        .put("account_verified", verified != null ? verified : settings.optBoolean("account_verified"))
        .put("account_url", settings.optString("account_url"))
        .put("devices", devices)
        .put("screens", screens)
        .put("layout", new JSONObject().put("screens", layout))
        .put("active", active)
        .put("workspace_facts", facts)
        .put("diagnostics", settings.has("diagnostics") ? settings.getJSONArray("diagnostics") : new JSONArray())
        .put("update", new JSONObject().put("available", apk != null && !installed)
            .put("notes", notes(settings)).put("updated", installed && !viewed)
            .put("label", settings.optString("update_label")))
        .put("license", new JSONObject().put("notify", settings.optBoolean("trial_ending") && !noticeShown))
        .put("android_wait", androidWait);
    var transfer = settings.optJSONObject("file_transfer");
    if (transfer != null) {
      transfer = new JSONObject(transfer.toString());
      // A cancel ends a running transfer as failed; a finished one stays as it is.
      if (transfer.optLong("generation") == cancelled && !transfer.optString("state").matches("complete|failed"))
        transfer.put("state", "failed").put("message", "Transfer cancelled.");
      out.put("file_transfer", transfer);
    }
    return out;
  }

  /** Rounds, then moves each posted screen by the nearest edge-to-edge distance within 48 units. */
  private JSONArray adjust(JSONObject layout) throws Exception {
    var boxes = new LinkedHashMap<String, int[]>();
    var screens = screens(settings());
    for (var i = 0; i < screens.length(); i++) {
      var screen = screens.getJSONObject(i);
      boxes.put(screen.getString("id"), new int[] {screen.getInt("x"), screen.getInt("y"),
          screen.getInt("width"), screen.getInt("height")});
    }
    var items = layout.optJSONArray("screens");
    if (items == null) items = new JSONArray();
    for (var i = 0; i < items.length(); i++) {
      var box = boxes.get(items.getJSONObject(i).getString("id"));
      if (box == null) continue;
      box[0] = (int) Math.round(items.getJSONObject(i).getDouble("x"));
      box[1] = (int) Math.round(items.getJSONObject(i).getDouble("y"));
    }
    var out = new JSONArray();
    for (var i = 0; i < items.length(); i++) {
      var item = items.getJSONObject(i);
      var id = item.getString("id");
      var box = boxes.get(id);
      if (box != null) {
        box[0] += snap(boxes, id, 0);
        box[1] += snap(boxes, id, 1);
      }
      out.put(new JSONObject().put("id", id)
          .put("x", box != null ? box[0] : Math.round(item.getDouble("x")))
          .put("y", box != null ? box[1] : Math.round(item.getDouble("y"))));
    }
    return out;
  }

  private static int snap(Map<String, int[]> boxes, String id, int axis) {
    var box = boxes.get(id);
    var best = 49;
    for (var entry : boxes.entrySet()) {
      if (entry.getKey().equals(id)) continue;
      var start = entry.getValue()[axis];
      var end = start + entry.getValue()[axis + 2];
      for (var distance : new int[] {start - box[axis], end - box[axis],
          start - box[axis] - box[axis + 2], end - box[axis] - box[axis + 2]})
        if (Math.abs(distance) < Math.abs(best)) best = distance;
    }
    return Math.abs(best) <= 48 ? best : 0;
  }

  private boolean known(String id) throws Exception {
    var screens = screens(settings());
    for (var i = 0; i < screens.length(); i++) if (screens.getJSONObject(i).getString("id").equals(id)) return true;
    return false;
  }

  private void save() throws Exception {
    StandInCore.writeAtomic(saved, new JSONObject().put("positions", positions).put("mouse_speed", speeds));
  }

  private Reply ok(JSONObject body) {
    return new Reply(200, body);
  }

  private Reply done() throws Exception {
    return ok(new JSONObject().put("ok", true));
  }

  private Reply withState() throws Exception {
    return ok(new JSONObject().put("state", state()));
  }

  synchronized Reply handle(String method, String path, JSONObject body) throws Exception {
    switch (method + " " + path) {
      case "GET state": return ok(state());
      case "GET ping": return done();
      case "GET pair/state": {
        var others = others(settings());
        var peers = new JSONArray();
        var ids = new StringBuilder(self);
        for (var i = 0; i < others.length(); i++) {
          peers.put(new JSONObject().put("id", others.getJSONObject(i).getString("id")));
          ids.append(others.getJSONObject(i).getString("id"));
        }
        var group = settings().optString("group", StandInCore.sha256(ids.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 32));
        return ok(new JSONObject().put("group", new JSONObject().put("id", group).put("peers", peers)));
      }
      case "POST layout-preview":
        return ok(new JSONObject().put("layout", new JSONObject().put("screens", adjust(body))));
      case "POST layout": {
        var items = body.optJSONArray("screens");
        for (var i = 0; items != null && i < items.length(); i++) {
          var item = items.getJSONObject(i);
          if (!known(item.getString("id"))) continue;
          positions.put(item.getString("id"), new JSONObject()
              .put("x", Math.round(item.getDouble("x"))).put("y", Math.round(item.getDouble("y"))));
        }
        save();
        return withState();
      }
      case "POST pause":
        paused = body.optBoolean("paused");
        return withState();
      case "POST return":
        activeScreen = selfScreen;
        return withState();
      case "POST mouse-speed": {
        var screen = body.optString("screen");
        if (!known(screen))
          return new Reply(400, new JSONObject().put("reason", "unknown_screen"));
        speeds.put(screen, Math.max(0.1, Math.min(5.0, body.getDouble("speed"))));
        save();
        return withState();
      }
      case "POST files/cancel":
        cancelled = body.getLong("generation");
        return done();
      case "GET account/status":
        return ok(new JSONObject().put("verified", state().getBoolean("account_verified")).put("pending", pending));
      case "POST account/login": {
        var email = body.optString("email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
          return new Reply(400, new JSONObject().put("reason", "invalid_email"));
        pending = new JSONObject().put("email", email).put("request_id", body.optString("request_id"));
        verified = true;
        return done();
      }
      case "POST account/logout":
        verified = false;
        return done();
      case "POST license": {
        // A licence-server stand-in: every link is refused.
        var out = new JSONObject().put("ok", false).put("message", "This licence link was not accepted.");
        var manage = settings().optString("license_manage_url");
        if (!manage.isEmpty()) out.put("manage_url", manage);
        return ok(out);
      }
      case "POST license-notice": {
        var shown = settings().optBoolean("trial_ending") && !noticeShown;
        noticeShown |= shown;
        return ok(new JSONObject().put("shown", shown));
      }
      case "POST update":
        if (apk(settings()) == null) return new Reply(409, new JSONObject().put("reason", "no_update"));
        installed = true;
        viewed = false;
        return done();
      case "POST update/viewed":
        viewed = true;
        return done();
      case "POST android/wait":
        androidWait = body;
        return done();
      default:
        return new Reply(404, new JSONObject().put("reason", "not_found"));
    }
  }
}
