/*
 * Runs as a helper process that reads one JSON request per line from standard input and writes one
 * JSON response or event per line to standard output. At start it reads the state directory named
 * by the first argument, sends a "ready" event holding a device snapshot, and writes its uid, pid
 * and parent pid to a file. Most requests go as a single JSON line over a local socket to a peer
 * that must run under this process's uid. Bulk file clipboard work runs on its own single-thread
 * executor, and license network lookups run on a one-thread bounded pool. A daemon thread polls
 * the clipboard stamp and sends "clipboard" events, sharing clipboardStamp and clipboardEnabled
 * with the request handlers under clipboardLock.
 */
package dev.ralnenex.app;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.system.Os;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrdinaryNative {
    /**
     * A single worker runs file clipboard operations one at a time, in submission order, away from
     * the stdin loop.
     */
    private static final ExecutorService fileWork = Executors.newSingleThreadExecutor();
    /**
     * One thread plus a queue of eight, so while one task runs and eight wait, a tenth is
     * rejected; dispatchNetwork reports that as false.
     */
    private static final ThreadPoolExecutor networkWork =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(8));
    /**
     * optString yields an empty string when the startup file lacks the key, which turns off
     * interface handle lookups and clipboard polling.
     */
    private static String clipboardSocket;
    private static final Object clipboardLock = new Object();
    /**
     * Both the poller and handlers whose responses carry "stamp" update this, so a change this
     * process made itself is not announced again as an event.
     */
    private static long clipboardStamp;
    private static boolean clipboardEnabled;
    private static String deviceID;
    /**
     * volatile so the poller sees the false written in main's finally block.
     */
    private static volatile boolean running = true;

    /**
     * synchronized so lines from the main loop, both workers and the poller never interleave; the
     * flush sends each line at once.
     */
    private static synchronized void output(JSONObject value) {
        System.out.println(value);
        System.out.flush();
    }

    /**
     * Returns false instead of throwing when the pool is full or shut down; the caller turns that
     * into license_network_busy.
     */
    static boolean dispatchNetwork(Runnable work) {
        try {
            networkWork.execute(work);
            return true;
        } catch (RejectedExecutionException rejected) {
            return false;
        }
    }

    static void stopNetwork() {
        networkWork.shutdownNow();
    }

    /**
     * Opens a new connection for each call. clipboard.stage and clipboard.write get a 1,800,000 ms
     * (30 minute) read timeout and everything else 4,000 ms. A reply with an "error" field becomes
     * an IOException whose message is that text, which some callers pass on to the client.
     */
    private static JSONObject clipboardCall(JSONObject command) throws Exception {
        try (LocalSocket socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress(clipboardSocket));
            socket.setSoTimeout(command.optString("op").equals("clipboard.stage")
                    || command.optString("op").equals("clipboard.write") ? 1_800_000 : 4_000);
            // The command is sent only after the peer's uid matches this process's own.
            if (socket.getPeerCredentials().getUid() != android.os.Process.myUid())
                throw new IOException("clipboard_peer_mismatch");
            socket.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
            JSONObject response = new JSONObject(OrdinaryClipboard.line(
                    new BufferedInputStream(socket.getInputStream())));
            if (response.has("error")) throw new IOException(response.getString("error"));
            // Throws if "value" is missing or is not an object.
            return response.getJSONObject("value");
        }
    }

    /**
     * Lists at most 128 interfaces, skipping those with an index below 1 or a null, empty or
     * over-128-character name, and keeps at most 32 addresses and 32 prefixes per interface.
     */
    private static JSONArray interfaces() throws Exception {
        JSONObject androidHandles = null;
        if (clipboardSocket != null && !clipboardSocket.isEmpty()) {
            // The handle lookup is best effort: any failure leaves androidHandles null, and rows
            // then just lack android_net_id.
            try {
                androidHandles = clipboardCall(new JSONObject()
                        .put("op", "network.handles"));
            } catch (Exception missing) {}
        }
        JSONArray out = new JSONArray();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements() && out.length() < 128) {
            NetworkInterface item = interfaces.nextElement();
            if (item.getIndex() < 1 || item.getName() == null || item.getName().isEmpty()
                    || item.getName().length() > 128) continue;
            JSONArray addresses = new JSONArray();
            JSONArray prefixes = new JSONArray();
            for (InterfaceAddress address : item.getInterfaceAddresses()) {
                if (address.getAddress() == null || prefixes.length() >= 32) continue;
                prefixes.put(address.getAddress().getHostAddress() + "/"
                        + address.getNetworkPrefixLength());
            }
            for (InetAddress address : Collections.list(item.getInetAddresses()))
                if (addresses.length() < 32) addresses.put(address.getHostAddress());
            JSONObject row = new JSONObject()
                    .put("name", item.getName())
                    .put("index", item.getIndex())
                    .put("up", item.isUp())
                    .put("loopback", item.isLoopback())
                    .put("multicast", item.supportsMulticast())
                    .put("point_to_point", item.isPointToPoint())
                    .put("addresses", addresses)
                    .put("prefixes", prefixes);
            if (androidHandles != null) {
                // The peer's reply maps interface names to ids; an absent name or a value of 0 or
                // less adds no field.
                int network = androidHandles.optInt(item.getName(), 0);
                if (network > 0) row.put("android_net_id", network);
            }
            out.put(row);
        }
        return out;
    }

    /**
     * Capability flags forced to false in every snapshot this process reports.
     */
    private static final String[] LOCKED = new String[]{
            "can_capture",
            "can_inject",
            "can_inject_locked",
            "can_wake",
            "can_show_pointer",
    };

    /**
     * Asks the peer for a snapshot of the stored device id, then overrides the capability fields
     * on the result.
     */
    private static JSONObject freshInfo() throws Exception {
        JSONObject value = clipboardCall(new JSONObject()
                .put("op", "device.snapshot")
                .put("device_id", deviceID));
        value.put("network_interfaces", true);
        value.put("network_diagnostics", true);
        for (String key : LOCKED) value.put(key, false);
        return value;
    }

    public static void main(String[] args) throws Exception {
        // args[0] must be the state directory; if it is missing, or the peer cannot give a
        // snapshot, main throws before any ready event.
        File state = new File(args[0]);
        JSONObject startup = new JSONObject(new String(Files.readAllBytes(
                new File(state, "native-info.json").toPath()), StandardCharsets.UTF_8));
        clipboardSocket = startup.optString("clipboard_socket");
        startup.remove("clipboard_socket");
        deviceID = new JSONObject(new String(Files.readAllBytes(
                new File(state, "state/device.json").toPath()), StandardCharsets.UTF_8))
                .getString("id");
        JSONObject info = freshInfo();
        for (String key : LOCKED) info.put(key, false);
        JSONObject process = new JSONObject()
                .put("uid", android.os.Process.myUid())
                .put("pid", android.os.Process.myPid())
                .put("parent_pid", Os.getppid());
        // Written only after the first snapshot succeeds.
        Files.write(new File(state, "native-process.json").toPath(),
                process.toString().getBytes(StandardCharsets.UTF_8));
        info.put("network_interfaces", true);
        output(new JSONObject().put("event", "ready").put("value", info));
        // Polls every 250 ms and holds clipboardLock for the whole poll, so it never compares
        // against a stamp a handler is updating. Any exception just causes another 250 ms wait.
        // running is checked on each pass, and an interrupt during the error wait ends the thread.
        Thread notices = new Thread(() -> {
            while (running) try {
                synchronized (clipboardLock) {
                    if (clipboardEnabled && !clipboardSocket.isEmpty()) {
                        long current = clipboardCall(new JSONObject()
                                .put("op", "clipboard.stamp")).getLong("stamp");
                        if (current != clipboardStamp) {
                            clipboardStamp = current;
                            output(new JSONObject()
                                    .put("event", "clipboard")
                                    .put("stamp", current));
                        }
                    }
                }
                Thread.sleep(250);
            } catch (Exception lifecycle) {
                try { Thread.sleep(250); } catch (InterruptedException stop) { break; }
            }
        }, "ordinary-clipboard-notices");
        // Daemon, so it does not keep the process alive once stdin closes.
        notices.setDaemon(true);
        notices.start();
        try (BufferedReader input = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String text; (text = input.readLine()) != null;) {
                // Lines longer than 2,097,152 characters end the whole loop, and the finally block
                // then shuts everything down.
                if (text.length() > 2_097_152)
                    throw new IOException("本机命令过大");
                JSONObject request = new JSONObject(text);
                // A missing or non-numeric "id" also throws out of the loop; every response echoes
                // this id.
                JSONObject response = new JSONObject().put("id", request.getLong("id"));
                // Bulk file clipboard operations run on their own worker so
                // they don't hold up the other requests.
                boolean fileOperation = request.optString("op").equals("clipboard.stage")
                        || request.optString("op").equals("clipboard.write")
                        && request.optString("kind").equals(
                                "application/x-elephant-files");
                if (fileOperation) {
                    // The response is written from the worker, so it can come after the responses
                    // to later requests; only the id ties it to its request.
                    fileWork.submit(() -> {
                        try {
                            JSONObject value = clipboardCall(request);
                            synchronized (clipboardLock) {
                                if (value.has("stamp"))
                                    clipboardStamp = value.getLong("stamp");
                            }
                            response.put("value", value);
                        } catch (Exception failure) {
                            try {
                                // A fixed code replaces the peer's message for file operations.
                                response.put("error", "files_operation_failed");
                            } catch (Exception ignored) {}
                        }
                        output(response);
                    });
                    continue;
                }
                // An empty host skips the lookup; otherwise the host must be at most 253
                // characters of letters, digits, dots and hyphens. With "roots", each issuer
                // accepted by the default X.509 trust managers is returned as unwrapped Base64 of
                // its encoding. Any failure gives the same single error.
                if (request.optString("op").equals("update.network")) {
                    if (!dispatchNetwork(() -> {
                        try {
                            JSONObject value = new JSONObject();
                            String host = request.optString("host", "");
                            if (!host.isEmpty()) {
                                if (host.length() > 253
                                        || !host.matches("[A-Za-z0-9.-]+")) {
                                    throw new IOException("invalid_license_host");
                                }
                                JSONArray addresses = new JSONArray();
                                for (InetAddress address : InetAddress.getAllByName(host))
                                    addresses.put(address.getHostAddress());
                                value.put("addresses", addresses);
                            }
                            if (request.optBoolean("roots")) {
                                TrustManagerFactory factory =
                                        TrustManagerFactory.getInstance(
                                                TrustManagerFactory.getDefaultAlgorithm());
                                factory.init((KeyStore) null);
                                JSONArray roots = new JSONArray();
                                for (TrustManager manager : factory.getTrustManagers()) {
                                    if (!(manager instanceof X509TrustManager trust)) continue;
                                    for (X509Certificate root : trust.getAcceptedIssuers()) {
                                        roots.put(Base64.encodeToString(
                                                root.getEncoded(), Base64.NO_WRAP));
                                    }
                                }
                                value.put("roots", roots);
                            }
                            response.put("value", value);
                        } catch (Exception unavailable) {
                            try { response.put("error", "license_network_unavailable"); }
                            catch (Exception failed) {}
                        }
                        output(response);
                    })) {
                        // Rejected work is answered at once, on this thread.
                        response.put("error", "license_network_busy");
                        output(response);
                    }
                    continue;
                }
                // getString throws when "op" is absent, which ends the loop.
                switch (request.getString("op")) {
                case "info", "permission" -> {
                    try { response.put("value", freshInfo()); }
                    catch (Exception unavailable) { response.put("error", "device_snapshot_unavailable"); }
                }
                case "configure", "bootstrap", "present", "edges", "heartbeat" -> {
                    // Accepted without effect in the ordinary app.
                }
                case "capture" -> {
                    // Only enabling reports an error; disabling gets a response with just the id.
                    if (request.optBoolean("enabled"))
                        response.put("error", "普通应用未提供全局捕获");
                }
                case "network.diagnostics" -> {
                    try {
                        response.put("value", clipboardCall(new JSONObject()
                                .put("op", "network.diagnostics")));
                    } catch (Exception unavailable) {
                        response.put("error", "network_diagnostics_unavailable");
                    }
                }
                case "network.interfaces" -> {
                    try { response.put("value", interfaces()); }
                    catch (Exception unavailable) {
                        response.put("error", "本机网络接口暂不可读");
                    }
                }
                case "clipboard.enable" -> {
                    synchronized (clipboardLock) {
                        try {
                            // The flag is set before the peer call, so it stays changed even if
                            // the call fails. A missing "enabled" throws a non-IO exception and
                            // gives clipboard_operation_failed.
                            clipboardEnabled = request.getBoolean("enabled");
                            JSONObject value = clipboardCall(request);
                            if (value.has("stamp")) clipboardStamp = value.getLong("stamp");
                            response.put("value", value);
                        } catch (Exception failure) {
                            response.put("error", failure instanceof IOException failed
                                    ? failed.getMessage() : "clipboard_operation_failed");
                        }
                    }
                }
                case "clipboard.stamp", "clipboard.progress", "clipboard.read",
                        "clipboard.write", "clipboard.clear",
                        "clipboard.invalidate", "license.feature", "activation.prepare",
                        "activation.identity", "activation.cancel" -> {
                    // The call runs while holding the lock, which stalls polling. A non-file
                    // clipboard.write keeps the 30-minute socket timeout, so it can hold the lock
                    // that long.
                    synchronized (clipboardLock) {
                        try {
                            JSONObject value = clipboardCall(request);
                            if (value.has("stamp")) clipboardStamp = value.getLong("stamp");
                            response.put("value", value);
                        } catch (Exception failure) {
                            // IOException messages, including peer error strings and
                            // clipboard_peer_mismatch, reach the client; any other exception
                            // becomes a generic code.
                            response.put("error", failure instanceof IOException failed
                                    ? failed.getMessage() : "clipboard_operation_failed");
                        }
                    }
                }
                default -> response.put("error", "普通应用未提供此系统能力");
                }
                // Every switch case ends here; configure, bootstrap, present, edges and heartbeat
                // answer with just the id.
                output(response);
            }
        } finally {
            // Reached on end of input or on any exception thrown from the loop. shutdownNow
            // interrupts running tasks and drops queued file and network work without writing
            // responses for it.
            running = false;
            notices.interrupt();
            fileWork.shutdownNow();
            stopNetwork();
        }
    }
}
