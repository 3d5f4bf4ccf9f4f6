/*
 * Runs a command server on a local socket inside the app process so that other processes with the
 * same uid can read and write the system clipboard and query device, licensing and network
 * details. A daemon thread accepts connections on a randomly named socket and hands each one to a
 * four-thread pool. The pool reads one newline-terminated JSON request, dispatches it through
 * command, and writes back one JSON line holding either "value" or a lowercase "error" code.
 * Clipboard work runs on the main thread through onMain and requires a focused activity, which the
 * lifecycle callbacks track. Writes and clears must match the current clip timestamp and the
 * generation last set by clipboard.invalidate, and close stops the accept loop, the pool and the
 * callbacks.
 */
package dev.ralnenex.app;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TransportInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import dev.ralnenex.app.activation.ComputerActivation;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the activity lifecycle callbacks only to learn which activity is in the foreground,
 * and AutoCloseable so the owner can shut the server down.
 */
public final class OrdinaryClipboard implements AutoCloseable, Application.ActivityLifecycleCallbacks {
    private final Context context;
    private final File state;
    private final ClipboardManager clipboard;
    private final LocalServerSocket server;
    /**
     * The random suffix gives every instance a different socket name, so clients have to learn it
     * through address().
     */
    private final String address = "elephant-clipboard-" + UUID.randomUUID();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Four workers bound how many requests run at once; further connections wait in the executor
     * queue.
     */
    private final ExecutorService clients = Executors.newFixedThreadPool(4);
    /**
     * These three fields are volatile because main-thread callbacks and onMain lambdas write them
     * while socket worker threads read them.
     */
    private volatile Activity activity;
    /**
     * Holds the value most recently received through clipboard.invalidate and starts at 0; check
     * compares every guarded request against it.
     */
    private volatile long generation;
    private volatile boolean closed;
    /**
     * The cast below requires getApplicationContext to return the Application. The server is bound
     * before the accept thread starts, so serve never runs against an unbound socket.
     */
    public OrdinaryClipboard(Context context, File state) throws IOException {
        this.context = context.getApplicationContext();
        this.state = state;
        clipboard = this.context.getSystemService(ClipboardManager.class);
        server = new LocalServerSocket(address);
        ((Application) this.context).registerActivityLifecycleCallbacks(this);
        Thread run = new Thread(this::serve, "ordinary-clipboard");
        // As a daemon thread, the accept loop does not keep the process alive.
        run.setDaemon(true);
        run.start();
    }
    public String address() {
        return address;
    }
    /**
     * Lets the caller set the current activity before a resume callback arrives; a later pause or
     * destroy of that same activity clears it again.
     */
    public void observe(Activity activity) {
        this.activity = activity;
    }
    private boolean focused() {
        // Reads the volatile field once, so the null check and the two calls all see the same
        // activity.
        Activity value = activity;
        return value != null && !value.isDestroyed() && value.hasWindowFocus();
    }
    private long stamp() {
        ClipDescription description = clipboard.getPrimaryClipDescription();
        // An empty clipboard yields 0, and callers compare this value with the expected_stamp sent
        // by the client.
        return description == null ? 0 : description.getTimestamp();
    }
    private void requireFocus() throws IOException {
        if (!focused()) throw new IOException("clipboard_focus_required");
    }
    /**
     * Reads one byte at a time until a newline or end of stream, drops the newline, and decodes as
     * UTF-8. The size test runs before each write, so at most 2 << 20 = 2,097,152 bytes are kept.
     * End of stream with nothing read throws EOFException, while a partial line ending at end of
     * stream is returned as it is.
     */
    static String line(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int value;
        for (; (value = input.read()) != -1 && value != '\n'; ) {
            if (bytes.size() >= (2 << 20)) throw new IOException("clipboard_command_too_large");
            bytes.write(value);
        }
        if (value == -1 && bytes.size() == 0) throw new EOFException();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
    private void serve() {
        // Loops until close sets closed, and a failed accept in an open server simply retries.
        while (!closed) {
            try {
                LocalSocket socket = server.accept();
                clients.execute(() -> {
                    try (socket) {
                        // A 4-second read timeout keeps a stalled client from holding one of the
                        // four pool threads indefinitely.
                        socket.setSoTimeout(4_000);
                        // Only processes running as this app's uid may issue commands.
                        if (socket.getPeerCredentials().getUid() != android.os.Process.myUid())
                            return;
                        JSONObject response;
                        try {
                            response = new JSONObject()
                                    .put(
                                            "value",
                                            command(
                                                    new JSONObject(
                                                            line(
                                                                    new BufferedInputStream(
                                                                            socket.getInputStream())))));
                        } catch (Exception error) {
                            response = new JSONObject();
                            String message =
                                    error instanceof IOException
                                            ? error.getMessage()
                                            : "clipboard_operation_failed";
                            response.put(
                                    "error",
                                    message != null && message.matches("[a-z_]+")
                                            ? message
                                            : "clipboard_operation_failed");
                        }
                        // A single newline-terminated reply matches the line framing the request
                        // used.
                        socket.getOutputStream().write((response + "\n").getBytes(StandardCharsets.UTF_8));
                    } catch (Exception ignored) {
                    }
                });
            } catch (Exception error) {
                // close closes the server socket, which makes accept throw; the closed flag tells
                // that case apart from a transient failure.
                if (closed) return;
            }
        }
    }
    /**
     * Posts work to the main looper and blocks up to 2 seconds for it. The one-element arrays
     * carry the outcome out of the lambda, and the latch countdown makes those writes visible
     * after await returns. Called from the main thread, it would wait on itself and time out.
     */
    private JSONObject onMain(Work work) throws Exception {
        CountDownLatch finished = new CountDownLatch(1);
        AtomicBoolean cancelled = new AtomicBoolean();
        JSONObject[] result = new JSONObject[1];
        Exception[] failure = new Exception[1];
        main.post(
                () -> {
                    try {
                        if (cancelled.get() || closed)
                            throw new IOException("clipboard_cancelled");
                        result[0] = work.run();
                    } catch (Exception error) {
                        failure[0] = error;
                    } finally {
                        finished.countDown();
                    }
                });
        if (!finished.await(2, TimeUnit.SECONDS)) {
            // After a timeout, work that has not started yet sees the flag and throws instead of
            // running; work already running finishes, but its result is discarded.
            cancelled.set(true);
            throw new IOException("clipboard_commit_unconfirmed");
        }
        // The original exception is rethrown, so IOException codes raised inside the work reach
        // the client unchanged.
        if (failure[0] != null) throw failure[0];
        return result[0];
    }
    /**
     * Matches op against each known name in turn; anything that matches none of them and is not
     * clipboard.write falls through to unsupported_clipboard_operation.
     */
    private JSONObject command(JSONObject request) throws Exception {
        String op = request.getString("op");
        if (op.startsWith("activation.")) return ComputerActivation.command(context, request);
        if (op.equals("license.feature"))
            return new JSONObject()
                    .put("platform", "android")
                    .put(
                            "identifier",
                            Settings.Secure.getString(
                                    context.getContentResolver(), Settings.Secure.ANDROID_ID));
        if (op.equals("device.snapshot"))
            return DeviceSnapshot.ordinaryInfo(context,
                    request.getString("device_id"));
        if (op.equals("network.handles")) return networkHandles();
        if (op.equals("network.diagnostics")) return networkDiagnostics();
        // The generation is set on the main thread, so it is ordered with every check that also
        // runs there; after this, requests still carrying an older generation fail with
        // local_clipboard_changed.
        if (op.equals("clipboard.invalidate"))
            return onMain(
                    () -> {
                        generation = request.getLong("generation");
                FileClipboard.call(context,"files.invalidate", Bundle.EMPTY);
                        return new JSONObject();
                    });
        // Clears only when the client's stamp and generation are still current, then returns the
        // new stamp (0 once the clipboard is empty).
        if (op.equals("clipboard.clear"))
            return onMain(
                    () -> {
                        check(request.getLong("expected_stamp"), request.getLong("generation"));
                        clipboard.clearPrimaryClip();
                        return new JSONObject().put("stamp", stamp());
                    });
        if (op.equals("clipboard.enable")) return new JSONObject();
        if (op.equals("clipboard.stamp"))
            return onMain(
                    () -> {
                        requireFocus();
                        return new JSONObject().put("stamp", stamp());
                    });
        // Copies the transfer fields into a Bundle for FileClipboard. A missing transfer gives an
        // empty Bundle, and missing fields become "" or 0 through the opt defaults.
        if (op.equals("clipboard.progress")) {
      final JSONObject value = request.optJSONObject("transfer");
      final Bundle extra = new Bundle();
      if (value != null) {
        extra.putString("state", value.optString("state"));
        extra.putString("message", value.optString("message"));
        for (final String key : new String[] {"generation", "total", "received"}) extra.putLong(key, value.optLong(key));
      }
      FileClipboard.progress(context,extra);
            return new JSONObject();
        }
        // FileClipboard receives a callback that repeats the stamp and generation check on the
        // main thread.
        if (op.equals("clipboard.stage"))
            return FileClipboard.stage(context,state, request, () -> onMain(
                    () -> {
                        check(request.getLong("expected_stamp"), request.getLong("generation"));
                        return new JSONObject();
                    }));
        if (op.equals("clipboard.read")) {
            // Only fetching the clip runs on the main thread; classifying it and copying any image
            // happen on the socket worker thread afterwards.
            ClipData[] value = new ClipData[1];
            JSONObject read =
                    onMain(
                            () -> {
                                requireFocus();
                                value[0] = clipboard.getPrimaryClip();
                                return new JSONObject().put("stamp", stamp());
                            });
            if (value[0] == null || value[0].getItemCount() == 0)
                return read.put("kind", "empty");
            // The clip is treated as a file list if it has several items, carries the files MIME
            // type, or is a single URI item without an image type. For example, one content URI
            // described as image/png takes the image branch below, while the same URI described as
            // text/uri-list is returned as a path.
            if (value[0].getItemCount() > 1
                    || value[0].getDescription().hasMimeType("application/x-elephant-files")
                    || (value[0].getItemAt(0).getUri() != null
                    && !value[0].getDescription().hasMimeType("image/*"))) {
                JSONArray paths = new JSONArray();
                for (int i = 0; i < value[0].getItemCount(); i++) {
                    Uri uri = value[0].getItemAt(i).getUri();
                    if (uri == null) throw new IOException("invalid_files");
                    paths.put(uri.toString());
                }
                // Caps the encoded path list at 1 << 20 = 1,048,576 bytes.
                if (paths.toString().getBytes(StandardCharsets.UTF_8).length > (1 << 20))
                    throw new IOException("files_metadata_too_large");
                return read.put("kind", "application/x-elephant-files").put("paths", paths);
            }
            ClipData.Item item = value[0].getItemAt(0);
            if (item.getUri() != null) {
                try (InputStream input =
                             context.getContentResolver().openInputStream(item.getUri())) {
                    if (input == null) throw new IOException("image_unavailable");
                    // Reading 16,777,217 bytes, one more than 16 << 20, lets decode tell an
                    // oversized stream from one of exactly the limit.
                    Bitmap bitmap = decode(CompatInput.readNBytes(input, 16_777_217));
                    // The image is re-encoded as PNG into the state directory under a random name,
                    // and the bitmap is recycled in finally even when compress fails.
                    File path = new File(state, "clipboard-local-" + UUID.randomUUID() + ".png");
                    try (OutputStream output = new FileOutputStream(path)) {
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                            throw new IOException("image_encode_failed");
                    } finally {
                        bitmap.recycle();
                    }
                    return read.put("kind", "image/png").put("path", path.getAbsolutePath());
                }
            }
            CharSequence text = item.getText();
            if (text == null) return read.put("kind", "unsupported");
            // The limit is 256 << 10 = 262,144 UTF-16 chars, not bytes.
            if (text.length() > (256 << 10)) throw new IOException("text_too_large");
            return read.put("kind", "text/plain").put("text", text.toString());
        }
        if (!op.equals("clipboard.write")) throw new IOException("unsupported_clipboard_operation");
        long stamp = request.getLong("expected_stamp");
        long wireGeneration = request.getLong("generation");
        // This early check makes stale writes fail before files or images are copied. It is
        // repeated just before setPrimaryClip because the clipboard can change during that work.
        onMain(
                () -> {
                    check(stamp, wireGeneration);
                    return new JSONObject();
                });
        ClipData data;
        if (request.getString("kind").equals("application/x-elephant-files"))
            data =
                    FileClipboard.publish(context,
                            state,
                            request.getJSONArray("paths"),
                            () -> onMain(
                                    () -> {
                                        check(stamp, wireGeneration);
                                        return new JSONObject();
                                    }));
        else if (request.getString("kind").equals("text/plain")) {
            String text = request.getString("text");
            if (text.length() > (256 << 10)) throw new IOException("text_too_large");
            data = ClipData.newPlainText(UiText.text("app_name"), text);
        } else if (request.getString("kind").equals("image/png")) {
            // The path is canonicalized and must lie inside the state directory. The trailing "/"
            // rejects a sibling with the same prefix, such as state2/a.png next to state, and the
            // file must be at most 16 MiB.
            File path = new File(request.getString("path")).getCanonicalFile();
            if (!path.getPath().startsWith(state.getCanonicalPath() + "/")
                    || !path.isFile()
                    || path.length() > (16L << 20))
                throw new IOException("invalid_image_path");
            byte[] bytes;
            try (InputStream input = new FileInputStream(path)) {
                bytes = CompatInput.readNBytes(input, 16_777_217);
            }
            // Decoding only validates that the bytes form an image within the byte and pixel
            // limits; the bitmap is then discarded.
            decode(bytes).recycle();
            // The authority comes from the manifest entry for Images. The provider's "allocate"
            // call, given the byte size, returns the URI that the bytes are written to.
            Uri provider =
                    Uri.parse(
                            "content://"
                                    + context
                                    .getPackageManager()
                                    .getProviderInfo(new ComponentName(context, Images.class), 0)
                                    .authority);
            Bundle allocate = new Bundle();
            allocate.putLong("size", bytes.length);
            Bundle response =
                    context.getContentResolver().call(provider, "allocate", null, allocate);
            if (response == null) throw new IOException("image_provider_unavailable");
            Uri uri = Uri.parse(response.getString("uri"));
            try (OutputStream output =
                         context.getContentResolver().openOutputStream(uri, "w")) {
                if (output == null) throw new IOException("image_unavailable");
                output.write(bytes);
            }
            data =
                    new ClipData(
                            new ClipDescription(
                                    UiText.text("clipboard_image"), new String[]{"image/png"}),
                            new ClipData.Item(uri));
        } else throw new IOException("unsupported_clipboard_kind");
        JSONObject result;
        // The final check and setPrimaryClip run in one main-thread step, so nothing on the main
        // thread can change the clip between the two.
        try {
            result =
                    onMain(
                            () -> {
                                check(stamp, wireGeneration);
                                clipboard.setPrimaryClip(data);
                                return new JSONObject().put("stamp", stamp());
                            });
        } catch (Exception failure) {
            // When the commit fails, file clips ask FileClipboard to remove the URIs that publish
            // created before the failure is rethrown; text and image clips leave nothing to
            // remove.
            if (data.getDescription().hasMimeType("application/x-elephant-files")) {
                Bundle removal = new Bundle();
                String[] urisToClean = new String[data.getItemCount()];
                for (int idx = 0; idx < data.getItemCount(); idx++) {
                    urisToClean[idx] = data.getItemAt(idx).getUri().toString();
                }
                removal.putStringArray("uris", urisToClean);
                FileClipboard.call(context,"files.remove", removal);
            }
            throw failure;
        }
        // After a successful commit, file URIs are reported through files.ready, and saved_uris
        // appears only when that call returns a non-empty array.
        if (data.getDescription().hasMimeType("application/x-elephant-files")) {
            String[] pendingUris = new String[data.getItemCount()];
            for (int i = 0; i < data.getItemCount(); i++)
                pendingUris[i] = data.getItemAt(i).getUri().toString();
            Bundle call = new Bundle();
            call.putStringArray("uris", pendingUris);
            Bundle res = FileClipboard.call(context,"files.ready", call);
            if (res != null) {
                String[] saved = res.getStringArray("uris");
                if (saved != null && saved.length > 0) {
                    JSONArray savedArray = new JSONArray();
                    for (String s : saved) {
                        savedArray.put(s);
                    }
                    result.put("saved_uris", savedArray);
                }
            }
        }
        return result.put(
                "files_copied", data.getDescription().hasMimeType("application/x-elephant-files"));
    }
    /**
     * Maps interface name to netId for each network that isPhysicalNonVpn accepts, skipping empty
     * names and ids of 0 or less. A later network with the same name overwrites an earlier one,
     * and a Throwable stops the scan but still returns what was collected.
     */
    private JSONObject networkHandles() throws Exception {
        JSONObject handles = new JSONObject();
        ConnectivityManager manager =
                context.getSystemService(ConnectivityManager.class);
        if (manager == null) return handles;
        try {
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                LinkProperties properties = manager.getLinkProperties(network);
                if (capabilities != null
                        && properties != null
                        && AndroidNetworkInfo.isPhysicalNonVpn(
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))) {
                    String name = properties.getInterfaceName();
                    int id = AndroidNetworkInfo.netIdFromHandle(network.getNetworkHandle());
                    if (name != null && !name.isEmpty() && id > 0) handles.put(name, id);
                }
            }
        } catch (Throwable ignored) {
        }
        return handles;
    }
    /**
     * VPN networks only set vpn and try to read bypassable. Of the non-VPN Wi-Fi networks, the
     * last one in getAllNetworks order supplies the interface, netId and radio values.
     */
    private JSONObject networkDiagnostics() {
    final ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    boolean vpn = false;
    String interfaceName = "";
    int netId = 0;
    int frequency = 0;
    int signal = 0;
    int linkSpeed = 0;
    Boolean bypassable = null;
    if (manager != null) try {
      for (final Network network : manager.getAllNetworks()) {
        final NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        final LinkProperties properties = manager.getLinkProperties(network);
        if (capabilities == null) continue;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
          try {
            final TransportInfo transport = capabilities.getTransportInfo();
            if (transport != null) {
              // Looks up a public isBypassable method on the runtime class of the transport info;
              // if it is absent or fails, bypassable stays null, meaning unknown.
              final Object result = transport.getClass().getMethod("isBypassable").invoke(transport);
              if (result instanceof Boolean) bypassable = (Boolean) result;
            }
          } catch (final Throwable ignored) {
          }
          vpn = true;
          continue;
        }
        // false is passed for the VPN transport because VPN networks have already been skipped by
        // the branch above.
        if (!AndroidNetworkInfo.isPhysicalNonVpn(
            false, capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))) continue;
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
        if (properties != null && properties.getInterfaceName() != null) interfaceName = properties.getInterfaceName();
        netId = AndroidNetworkInfo.netIdFromHandle(network.getNetworkHandle());
        try {
          final TransportInfo transport = capabilities.getTransportInfo();
          if (transport instanceof WifiInfo) {
            frequency = ((WifiInfo) transport).getFrequency();
            signal = ((WifiInfo) transport).getRssi();
            linkSpeed = ((WifiInfo) transport).getLinkSpeed();
          }
        } catch (final Throwable ignored) {
        }
      }
    } catch (final Throwable ignored) {
    }
    // Falls back to WifiManager when no frequency was found. RSSI is accepted only strictly
    // between -127 and 0, so -127 or 0 keeps the earlier value.
    if (frequency <= 0) try {
      final WifiManager wifiManager = context.getSystemService(WifiManager.class);
      if (wifiManager != null) {
        final WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
          if (info.getFrequency() > 0) frequency = info.getFrequency();
          if (info.getRssi() < 0 && info.getRssi() > -127) signal = info.getRssi();
          if (info.getLinkSpeed() > 0) linkSpeed = info.getLinkSpeed();
        }
      }
    } catch (final Throwable ignored) {
    }
    boolean wifiScan = false;
    boolean bluetoothScan = false;
    try {
      // Each setting reads as 0 when it is absent, so only a stored 1 counts as enabled.
      wifiScan = Settings.Global.getInt(context.getContentResolver(), "wifi_scan_always_enabled", 0) == 1;
    } catch (final Throwable ignored) {
    }
    try {
      bluetoothScan = Settings.Global.getInt(context.getContentResolver(), "ble_scan_always_enabled", 0) == 1;
    } catch (final Throwable ignored) {
    }
    return new JSONObject(AndroidNetworkInfo.buildDiagnosticsMap(vpn, bypassable, interfaceName,
        netId, frequency,
        signal, linkSpeed, wifiScan, bluetoothScan));
  }
    /**
     * Runs only inside onMain lambdas, on the main thread. Focus, the generation and the live
     * stamp must all match; for example, an expected_stamp of 1000 fails once a new local copy
     * changes the clip timestamp.
     */
    private void check(long stamp, long wireGeneration) throws IOException {
        requireFocus();
        if (generation != wireGeneration || stamp() != stamp)
            throw new IOException("local_clipboard_changed");
    }
    /**
     * The first pass decodes bounds only, which rejects images before pixel memory is allocated.
     * The pixel cap is 16 << 20 = 16,777,216, so 4096×4096 passes and 4097×4096 fails. The long
     * cast keeps a product like 50000×50000 from overflowing int.
     */
    private static Bitmap decode(byte[] bytes) throws IOException {
        if (bytes.length > (16 << 20)) throw new IOException("image_too_large");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth <= 0
                || options.outHeight <= 0
                || (long) options.outWidth * options.outHeight > (16 << 20))
            throw new IOException("invalid_image");
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) throw new IOException("invalid_image");
        return bitmap;
    }
    @Override
    public void close() throws IOException {
        // closed is set before the socket closes, so serve exits quietly when accept throws and
        // queued onMain work throws clipboard_cancelled. shutdownNow interrupts the workers.
        closed = true;
        server.close();
        clients.shutdownNow();
        ((Application) context).unregisterActivityLifecycleCallbacks(this);
        activity = null;
    }
    @Override
    public void onActivityResumed(Activity value) {
        activity = value;
    }
    @Override
    public void onActivityPaused(Activity value) {
        // Clearing only when the field still holds this activity keeps a pause or destroy of a
        // no-longer-current activity from wiping out a newer one.
        if (activity == value) activity = null;
    }
    @Override
    public void onActivityDestroyed(Activity value) {
        if (activity == value) activity = null;
    }
    /**
     * Focus tracking needs only resume, pause and destroy, so the remaining callbacks are empty.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle saved) {
    }
    @Override
    public void onActivityStarted(Activity activity) {
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle saved) {
    }
    @Override
    public void onActivityStopped(Activity activity) {
    }
    /**
     * A callable that returns JSON and may throw checked exceptions, which Runnable cannot, so
     * onMain can hand errors back to its caller.
     */
    private interface Work {
        JSONObject run() throws Exception;
    }
}
