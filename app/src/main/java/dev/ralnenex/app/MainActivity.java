package dev.ralnenex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import dev.ralnenex.app.activation.ActivationPanel;
import dev.ralnenex.app.activation.ActivationService;
import dev.ralnenex.app.activation.WifiRecoveryJob;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * onActivityResult matches this code, and only an OK result from the account screen marks the
     * account verified and resumes pairing.
     */
    private static final int REQ_ACCOUNT_PAIR = 1001;
    public static final String PRODUCT_VERSION = "1.6.0";
    public static final String BUILD_VERSION = "89004a69a62c6073281e4b77c1768287c3879938";
    /**
     * Set to BUILD_VERSION in onCreate and reset to empty in onDestroy, so readers on other
     * threads see empty after teardown.
     */
    private static volatile String loadedBuildVersion = "";
    public static String loadedBuildVersion() { return loadedBuildVersion; }
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * With two threads, a state poll can run alongside a write or a preview, and neither has to
     * wait for the other to finish.
     */
    private final ExecutorService transport = Executors.newFixedThreadPool(2);
    private WorkspacePanel panel;
    private ActivationPanel activation;
    private UpdateEntryLayout updateEntry;
    private AppFrame root;
    private PublicUpdates updates;
    private ConnectivityManager connectivity;
    /**
     * Keeps register and unregister paired across onResume and onPause, so the callback is never
     * registered twice.
     */
    private boolean wifiCallbackRegistered;
    /**
     * Tells the panel whether Wi-Fi is connected and whether activation is recovering by itself.
     * It does nothing until both panels exist, which is why onCreate calls it only after building
     * them.
     */
    private void syncOfflineContext() {
        WorkspacePanel value = panel;
        if (value == null || activation == null) return;
        value.setOfflineContext(ActivationService.hasConnectedWifi(this), activation.autoRecovering());
    }
    /**
     * The callbacks arrive off the main thread, so each one posts to the main handler before
     * touching views. Only onAvailable also notifies activation and asks for a fresh state.
     */
    private final ConnectivityManager.NetworkCallback wifiChanges = new ConnectivityManager.NetworkCallback() {
        public void onAvailable(Network network) { main.post(() -> { syncOfflineContext(); if (activation != null) activation.networkAvailable(); refresh(); }); }
        public void onLost(Network network) { main.post(MainActivity.this::syncOfflineContext); }
        public void onLinkPropertiesChanged(Network network, LinkProperties properties) { main.post(MainActivity.this::syncOfflineContext); }
    };
    private FileTransferCapsule fileCapsule;
    /**
     * Each write increments this counter. refresh captures the value first and drops its answer if
     * a write started in the meantime, so an older snapshot cannot overwrite what the write
     * applied.
     */
    private int epoch;
    /**
     * busy marks a write in flight and blocks refreshes and further writes. reading marks a state
     * request in flight. foreground is true between onResume and onPause. preparing guards the
     * runtime start, and previewing marks a layout preview in flight.
     */
    private boolean busy, reading, foreground, preparing, previewing;
    /**
     * QUIT closes the activity, FILES shows a helper's transfer progress in the capsule, and any
     * other registered action triggers a refresh.
     */
    private final BroadcastReceiver ready = new BroadcastReceiver() { public void onReceive(Context context, Intent intent) { if ("dev.ralnenex.QUIT".equals(intent.getAction())) finish(); else if ("dev.ralnenex.FILES".equals(intent.getAction())) { try { fileCapsule.apply(new JSONObject(intent.getStringExtra("transfer"))); } catch (JSONException ignored) { } } else refresh(); } };

    /**
     * connectComputer reads this flag together with accountVerified to choose between pairing
     * directly and sending the user to the account screen first.
     */
    private boolean stateLoaded = false;
    private boolean accountVerified = false;
    private String accountURL = "";
    /**
     * Holds only the newest unsent preview; a later preview replaces it, so at most one waits
     * while another is in flight.
     */
    private JSONObject pendingPreview;
    private WorkspacePanel.Preview previewCallback;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Once the device has been paired, the "enabled" flag is set back to true on every launch.
        if (getSharedPreferences("activation", MODE_PRIVATE).getBoolean("paired", false)) getSharedPreferences("activation", MODE_PRIVATE).edit().putBoolean("enabled", true).apply();
        loadedBuildVersion = BUILD_VERSION;

        // Layout moves go through write, so they are serialized and bump the epoch. Previews go
        // through the advancePreview queue, and mouse speed bypasses busy entirely.
        panel = new WorkspacePanel(this, new WorkspacePanel.Actions() {
            public void move(JSONObject value) { write("layout", value); }
            public void preview(JSONObject value, WorkspacePanel.Preview callback) { pendingPreview = value; previewCallback = callback; advancePreview(); }
            public void pause(boolean value) { try { write("pause", new JSONObject().put("paused", value)); } catch (JSONException ignored) { } }
            public void localReturn() { write("return", new JSONObject()); }
            public void permission() { activation.beginPairing(); }
            public void connect() { connectComputer(); }
            public void setMouseSpeed(String screen, double speed) { saveMouseSpeed(screen, speed); }
        });
        updates = new PublicUpdates(this); panel.attachUpdates(updates);
        panel.accountAction(MainActivity.this::openAccountInApp);
        panel.accountLogout(MainActivity.this::logoutAccount);
        root = new AppFrame(this);
        // The update entry wraps all content, and its action chip hands authorization to
        // PublicUpdates.
        updateEntry = new UpdateEntryLayout(this, updates::authorize);
        root.addView(updateEntry, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        updateEntry.content.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        fileCapsule = new FileTransferCapsule(this, new FileTransferCapsule.Listener() {
            public void onCancel(long generation) { cancelFileTransfer(generation); }
            public void onShare(ArrayList<Uri> files) { FileTransferCapsule.shareUris(MainActivity.this, files); }
        });
        // The capsule is added after the panel, so it is drawn above it.
        updateEntry.content.addView(fileCapsule, fileCapsule.overlayLayoutParams());
        activation = new ActivationPanel(this, updateEntry.content, panel, this::openAccountForPairing);
        updates.onChange(this::refreshUpdateChip);
        setContentView(root);
        applySystemBars();
        syncOfflineContext();
        panel.loading();
        // A single receiver handles ready, quit and file-transfer broadcasts. On API 33 and later
        // it is registered as not exported; older releases pass flag 0.
        IntentFilter filter = new IntentFilter("dev.ralnenex.READY");
        filter.addAction("dev.ralnenex.QUIT");
        filter.addAction("dev.ralnenex.FILES");
        registerReceiver(ready, filter,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Context.RECEIVER_NOT_EXPORTED : 0);
    }

    private void applySystemBars() { AppFrame.applySystemBars(this); }

    /**
     * The capsule's overlay layout params are rebuilt because its placement depends on the new
     * configuration.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        panel.applyAppearance();
        if (fileCapsule != null) {
            fileCapsule.applyAppearance();
            fileCapsule.setLayoutParams(fileCapsule.overlayLayoutParams());
        }
        root.applyAppearance();
        applySystemBars();
        activation.refresh();
    }

    /**
     * Starts the bundled runtime only when no "local" connection is saved and the device is
     * neither paired nor has a computer identity ready. Start failures are swallowed, and a
     * refresh follows in either case.
     */
    private void prepareLocalRuntime() {
        if (preparing) return; preparing = true; transport.execute(() -> {
            SharedPreferences activationState = getSharedPreferences("activation", MODE_PRIVATE);
            boolean paired = activationState.getBoolean("paired", false) || activationState.getBoolean("computer_identity_ready", false);
            try { if (getSharedPreferences("local", MODE_PRIVATE).getAll().isEmpty() && !paired) OrdinaryRuntime.get(this).ensureStarted(); } catch (Exception ignored) { }
            main.post(() -> { preparing = false; if (!isDestroyed()) refresh(); });
        });
    }

    /**
     * Same as requestDetailed, but the effects-uncertain flag is dropped for callers that don't
     * need it.
     */
    private void request(String path, JSONObject body, Result callback) {
        requestDetailed(path, body, (response, error, milliseconds, uncertain) -> callback.complete(response, error, milliseconds));
    }

    /**
     * The endpoint comes from the "local" preferences when they hold any entry, otherwise from the
     * runtime's connection(). A port of 0 or an empty token fails with the waiting message. Paths
     * starting with "license", including "license-notice", get a 50 s read timeout; all others get
     * 4 s.
     */
    private void requestDetailed(String path, JSONObject body, DetailedResult callback) { transport.execute(() -> {
        long started = SystemClock.elapsedRealtimeNanos(); HttpURLConnection connection = null; JSONObject response = null; String error = null; int port = 0; String token = ""; boolean uncertain = true;
        try {
            try {
                SharedPreferences shared = getSharedPreferences("local", MODE_PRIVATE);
                if (shared.getAll().isEmpty()) {
                    JSONObject status = OrdinaryRuntime.get(this).connection();
                    port = status.getInt("port"); token = status.getString("token");
                } else { port = shared.getInt("port", 0); token = shared.getString("token", ""); }
                if (port <= 0 || token.isEmpty()) throw new IOException(UiText.text("waiting_local"));
                // NO_PROXY keeps the loopback call off any configured proxy, and redirects are not
                // followed.
                connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/" + path).openConnection(Proxy.NO_PROXY);
                connection.setConnectTimeout(2000); connection.setReadTimeout(path.startsWith("license") ? 50000 : 4000);
                connection.setUseCaches(false); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json"); connection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
                // The foreground header is sent only on state polls made while the activity is
                // visible.
                if (foreground && "state".equals(path)) connection.setRequestProperty("X-Elephant-Foreground", "1");
                // A non-null body turns the call into a POST. refresh passes null and gets a GET,
                // while writes send at least an empty object.
                if (body != null) { connection.setRequestMethod("POST"); connection.setDoOutput(true); try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
                // A 4xx answer is a definite failure; anything else may have taken effect.
                int code = connection.getResponseCode(); uncertain = code >= 500 || code < 400;
                // Any non-200 answer is read from the error stream, which can be null and is then
                // reported as the waiting error.
                InputStream input = code == 200 ? connection.getInputStream() : connection.getErrorStream();
                if (input == null) throw new IOException(UiText.text("waiting_local"));
                // Read one byte past the limit to detect oversized responses.
                byte[] bytes; try (InputStream source = input) { bytes = CompatInput.readNBytes(source, 1_048_577); } if (bytes.length > 1_048_576) throw new IOException(UiText.text("status_view_retry"));
                String text = new String(bytes, StandardCharsets.UTF_8);
                // Only a 200 is parsed. If parsing throws, uncertain stays true, so a POST reports
                // "uncertain"; a 404 or 503 sets the operation-failed text without reaching the
                // catch.
                if (code == 200) { response = new JSONObject(text); uncertain = false; }
                else error = UiText.text("status_operation_failed");
            } catch (Exception exception) { error = body == null ? UiText.text("waiting_local") : uncertain ? UiText.text("uncertain") : UiText.text("status_operation_failed"); }
        } finally { if (connection != null) connection.disconnect(); }
        // For "state", the reported time is the round trip of a separate ping, or 0 when the state
        // call failed. For other paths it is the whole request time, so 2,500,000 ns gives 2.5 ms.
        double milliseconds = path.equals("state") ? response == null ? 0 : heartbeat(port, token) : (SystemClock.elapsedRealtimeNanos() - started) / 1_000_000.0;
        JSONObject finalResponse = response; boolean finalUncertain = uncertain; String finalError = error;
        // Results for a destroyed activity are dropped instead of touching released views.
        main.post(() -> { if (!isDestroyed()) callback.complete(finalResponse, finalError, milliseconds, finalUncertain); });
    }); }

    /**
     * Uses 500 ms timeouts and reads at most 1024 bytes. It returns 0 for a non-200 code, an "ok"
     * that is false, or any exception; otherwise it returns the milliseconds from sending to
     * parsing the answer.
     */
    private double heartbeat(int port, String token) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/ping").openConnection(Proxy.NO_PROXY);
            connection.setConnectTimeout(500); connection.setReadTimeout(500); connection.setUseCaches(false); connection.setRequestProperty("Authorization", "Bearer " + token);
            long started = SystemClock.elapsedRealtimeNanos(); int code = connection.getResponseCode();
            if (code == 200) try (InputStream input = connection.getInputStream()) { JSONObject answer = new JSONObject(new String(CompatInput.readNBytes(input, 1024), StandardCharsets.UTF_8)); if (!answer.optBoolean("ok")) return 0; }
            else return 0; return (SystemClock.elapsedRealtimeNanos() - started) / 1_000_000.0;
        } catch (Exception ignored) { return 0; } finally { if (connection != null) connection.disconnect(); }
    }
    interface Result { void complete(JSONObject response, String error, double requestMilliseconds); }
    interface DetailedResult { void complete(JSONObject response, String error, double milliseconds, boolean effectsUncertain); }

    /**
     * Keeps at most one state request in flight and skips refreshing entirely while a write is
     * pending.
     */
    private void refresh() {
        if (reading || busy || isDestroyed()) return; reading = true; int started = epoch;
        request("state", null, (response, error, milliseconds) -> { reading = false;
            if (started != epoch) return;
            // A failed read clears stateLoaded and the file capsule and passes null to activation,
            // so connectComputer then starts pairing without the account check.
            if (response == null) {
                stateLoaded = false;
                syncOfflineContext();
                panel.disconnected();
                if (fileCapsule != null) fileCapsule.apply(null);
                activation.accept(null); panel.setConnectNeeded(!activation.ready() && !activation.autoRecovering());
                return;
            }
            stateLoaded = true;
            accountURL = response.optString("account_url");
            // The account counts as verified only when the field is present and true.
            accountVerified = response.has("account_verified") && response.optBoolean("account_verified");
            activation.accept(response); panel.setConnectNeeded(!activation.ready() && !activation.autoRecovering()); panel.apply(response, milliseconds);
            if (fileCapsule != null) fileCapsule.apply(response.optJSONObject("file_transfer"));
            // Updates receive a request function that POSTs an empty object to the given path and
            // reports success as the absence of an error.
            updates.accept(response, (path, callback) -> request(path, new JSONObject(), (result, requestError, requestMilliseconds) -> callback.accept(requestError == null)));
            // Runs after every successful state, so a pending activation link is sent once the
            // service answers.
            activateLink();
            // When the license asks for a notice, the service decides; the dialog appears only
            // when it answers "shown" as true.
            if (response.optJSONObject("license") != null && response.optJSONObject("license").optBoolean("notify"))
                request("license-notice", new JSONObject(), (result, noticeError, noticeMilliseconds) -> {
                    if (result != null && result.optBoolean("shown")) new AlertDialog.Builder(this).setMessage(UiText.text("trial_ending")).setPositiveButton(android.R.string.ok, null).show();
                });
        });
    }

    private void openAccountForPairing() {
        startActivityForResult(new Intent(this, AccountScreen.class).putExtra("continue_pairing", true), REQ_ACCOUNT_PAIR);
    }

    private void connectComputer() {
        // Before any state has loaded, or once the account is verified, pairing starts directly;
        // otherwise the account screen opens first.
        if (!stateLoaded || accountVerified) {
            activation.beginPairing();
        } else {
            openAccountForPairing();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_ACCOUNT_PAIR && resultCode == RESULT_OK) {
            accountVerified = true;
            activation.setAccountVerified(true);
            refresh();
            activation.beginPairing();
        }
    }

    private void openAccountInApp() {
        startActivity(new Intent(this, AccountScreen.class));
    }

    /**
     * Only a successful logout clears the verified flag and refreshes; on failure the state is
     * left unchanged.
     */
    private void logoutAccount() {
        request("account/logout", new JSONObject(), (response, error, milliseconds) -> {
            if (error == null) {
                accountVerified = false;
                activation.setAccountVerified(false);
                refresh();
            }
        });
    }

    @Override public void onBackPressed() {
        // Back first closes the activation guide if it is visible, and only then falls through to
        // the default behaviour.
        if (activation != null && activation.isGuideVisible()) { activation.dismiss(); return; }
        super.onBackPressed();
    }

    private void write(String path, JSONObject body) {
        // A write that arrives while another is pending is discarded, not queued. Starting a write
        // also drops any queued preview together with its callback.
        if (busy) return; busy = true; epoch++; pendingPreview = null; previewCallback = null;
        panel.pending();
        // Layout failures show their own message, and other paths show the request error. A
        // returned state is applied with 0 ms, and a refresh always follows.
        request(path, body, (response, error, milliseconds) -> { busy = false; if (error != null) panel.failed(path.equals("layout") ? UiText.text("layout_not_saved") : error); else if (response.optJSONObject("state") != null) panel.apply(response.optJSONObject("state"), 0); refresh(); });
    }

    private void cancelFileTransfer(long generation) {
        try {
            request("files/cancel", new JSONObject().put("generation", generation),
                    (response, error, milliseconds) -> refresh());
        } catch (JSONException ignored) { }
    }

    /**
     * Mouse speed skips write, so busy cannot block it and it never bumps the epoch. On failure a
     * refresh restores the value held by the service.
     */
    private void saveMouseSpeed(String screen, double speed) {
        try {
            request("mouse-speed", new JSONObject().put("screen", screen).put("speed", speed), (response, error, milliseconds) -> {
                if (error != null) { panel.failed(UiText.text("mouse_speed_save_failed")); refresh(); return; }
                if (response != null && response.optJSONObject("state") != null)
                    panel.apply(response.optJSONObject("state"), 0);
            });
        } catch (JSONException ignored) { }
    }

    /**
     * Sends one preview at a time and, after each answer, sends whatever is newest. Example: A, B
     * and C arrive quickly; A is sent, B is queued and then replaced by C, and C goes out once A
     * answers, so B's callback is never called.
     */
    private void advancePreview() {
        if (previewing || pendingPreview == null || isDestroyed()) return;
        final JSONObject value = pendingPreview; final WorkspacePanel.Preview callback = previewCallback;
        pendingPreview = null; previewCallback = null; previewing = true;
        request("layout-preview", value, (response, error, milliseconds) -> {
            previewing = false; callback.complete(response == null ? null : response.optJSONObject("layout"), error); advancePreview();
        });
    }

    private void activateLicense(JSONObject body) {
        request("license", body, (response, error, milliseconds) -> {
            String message = response != null ? response.optString("message") : "";
            String manageURL = response != null ? response.optString("manage_url") : "";
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setMessage(message.isEmpty() ? UiText.text("license_failed") : message)
                    .setPositiveButton(android.R.string.ok, null);
            if (manageURL.startsWith("https://")) dialog.setNeutralButton(UiText.text("license_remove_group"),
                    (action, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(manageURL))));
            dialog.show(); refresh();
        });
    }

    /**
     * Accepts only links with scheme ralnenex and host activate and sends the whole link text. The
     * intent data is cleared first, so later refreshes don't send it again.
     */
    private void activateLink() {
        final Intent startup = getIntent();
        if (startup == null || startup.getData() == null) return;
        String link = startup.getData().toString();
        if (!"ralnenex".equals(startup.getData().getScheme()) || !"activate".equals(startup.getData().getHost())) return;
        startup.setData(null);
        try { activateLicense(new JSONObject().put("link", link)); } catch (JSONException ignored) { }
    }

    /**
     * Replacing the intent lets the next activateLink run see a link that arrives while the
     * activity is already open.
     */
    @Override public void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); }

    private void refreshUpdateChip() {
        if (updateEntry == null) return;
        updateEntry.showAction(updates.authorizationNeeded());
    }

    /**
     * The network callback is registered once, the runtime start is requested, and the poll
     * restarts. removeCallbacks comes before post so only one poll chain runs.
     */
    @Override public void onResume() {
        super.onResume(); activation.resume(); foreground = true; updates.resume(); refreshUpdateChip(); syncOfflineContext(); if (!wifiCallbackRegistered) { connectivity = getSystemService(ConnectivityManager.class); if (connectivity != null) try { connectivity.registerNetworkCallback(WifiRecoveryJob.wifiNetworkRequest(), wifiChanges); wifiCallbackRegistered = true; } catch (RuntimeException ignored) { } } prepareLocalRuntime(); main.removeCallbacks(poll); main.post(poll);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        // Activation is told about window focus only while the activity is in the foreground.
        super.onWindowFocusChanged(focused); if (focused && foreground && activation != null) activation.windowFocused();
    }

    @Override public void onPause() {
        // Clearing foreground ends the poll chain even if a run was already queued, and any drag
        // in progress is cancelled.
        foreground = false; updates.pause(); main.removeCallbacks(poll); panel.cancelDrag();
        if (wifiCallbackRegistered && connectivity != null) { try { connectivity.unregisterNetworkCallback(wifiChanges); } catch (RuntimeException ignored) { } wifiCallbackRegistered = false; }
        super.onPause();
    }

    /**
     * Refreshes every 1000 ms while in the foreground and stops rescheduling itself once
     * foreground turns false.
     */
    private final Runnable poll = new Runnable() { public void run() { if (!foreground) return; refresh(); main.postDelayed(this, 1000); } };

    @Override public void onDestroy() {
        // shutdownNow interrupts running requests. Results already posted are still dropped by
        // their isDestroyed check.
        loadedBuildVersion = ""; activation.close(); updates.close(); main.removeCallbacksAndMessages(null); unregisterReceiver(ready); transport.shutdownNow(); super.onDestroy();
    }
}
