/*
 * Launches MainActivity against a core configured with one other device, Studio PC with screen
 * pc-main, and exercises the workspace. It covers card rendering, fallback when the named port is
 * taken, dragging with previews then a save, pause, resume, return and mouse speed, account
 * connect and sign-out, failed writes, and losing the core. Results are checked in the core
 * through its authenticated HTTP /api and its request log walkd.log under files/ordinary-runtime.
 * The UI is checked through view tags and UiText strings. Each test calls launch first, since it
 * sets app and activity, which every helper reads.
 */
package dev.ralnenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import dev.ralnenex.app.host.Host;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** MainActivity against the stand-in core: launch, the workspace's cards and every workspace action. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest extends MainOnCore {
    /**
     * Device id of the other computer; launch puts it in the core's devices list.
     */
    private static final String PC = "786a6953cdde351d877dcea69c6b40f9b1af619923e5d21c6e81c01bec3c9913";
    private Application app;
    private MainActivity activity;


    /** Starts the app with one other device ("Studio PC", screen pc-main) and waits for both cards. */
    private void launch(JSONObject settings) throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The system device name the app shows for this device; launchShowsThisDeviceAndTheGroup
        // expects it as the self card's content description.
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "Test Tablet");
        settings.put("devices", new JSONArray().put(new JSONObject().put("id", PC).put("name", "Studio PC")
                .put("kind", "desktop").put("platform", "windows").put("screens", new JSONArray().put(new JSONObject()
                        .put("id", "pc-main").put("width", 1920).put("height", 1080).put("x", -1920).put("y", 0).put("os_primary", true)))));
        // Tests start signed in unless they set account_verified themselves, as
        // lostCoreShowsReconnectingThenConnectPairs does with false.
        if (!settings.has("account_verified")) settings.put("account_verified", true);
        activity = start(settings, new Intent(app, MainActivity.class));
        // Cards are tagged by screen id, so this waits up to 25 s for the core to write
        // device.json and for both the PC card and this device's card to render.
        assertTrue(Host.runUntil(() -> view("pc-main") != null && !self().isEmpty() && view(self()) != null, 25_000));
    }

    private File root() { return new File(app.getFilesDir(), "ordinary-runtime"); }

    /**
     * This device's screen tag: the id from state/device.json plus ":0", e.g. id "abc" gives
     * "abc:0"; "" while the file is missing or unreadable.
     */
    private String self() {
        try { return new JSONObject(new String(Files.readAllBytes(new File(root(), "state/device.json").toPath()), StandardCharsets.UTF_8)).getString("id") + ":0"; }
        catch (Exception missing) { return ""; }
    }

    private View view(Object tag) { return activity.getWindow().getDecorView().findViewWithTag(tag); }

    private WorkspacePanel panel() {
        View view = view("pc-main");
        while (!(view instanceof WorkspacePanel)) view = (View) view.getParent();
        return (WorkspacePanel) view;
    }

    /** The shown button with this UiText text, or null. */
    private Button button(String key) {
        // Only shown buttons count, so a hidden button with the same label does not satisfy the
        // lookup.
        return find(activity.getWindow().getDecorView(), v -> v instanceof Button && v.isShown() && UiText.text(key).contentEquals(((Button) v).getText()));
    }

    private boolean shows(String text) {
        return find(activity.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) != null;
    }

    /** The core's /api, as the app reaches it. */
    private JSONObject api(String path) {
        try {
            JSONObject admin = OrdinaryRuntime.get(app).connection();
            // Proxy.NO_PROXY keeps the loopback request off any configured proxy; port and bearer
            // token come from the running core's connection().
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + admin.getInt("port") + "/api/" + path).openConnection(Proxy.NO_PROXY);
            connection.setRequestProperty("Authorization", "Bearer " + admin.getString("token"));
            // Any failure, including an error status, which makes getInputStream throw, becomes an
            // unchecked exception.
            try (InputStream input = connection.getInputStream()) { return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)); }
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private JSONObject screen(String id) {
        // Stored layout as the core reports it; throws AssertionError naming the id when no screen
        // matches.
        JSONArray screens = api("state").optJSONArray("screens");
        for (int i = 0; i < screens.length(); i++) if (screens.optJSONObject(i).optString("id").equals(id)) return screens.optJSONObject(i);
        throw new AssertionError(id);
    }

    private String log() {
        try { return new String(Files.readAllBytes(new File(root(), "walkd.log").toPath()), StandardCharsets.UTF_8); }
        catch (Exception missing) { return ""; }
    }

    /** Presses a card, moves it by (dx, dy) pixels, waits for the preview's answer and lets go. */
    private void drag(String id, float dx, float dy) throws Exception {
        View card = view(id);
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Occurrences counted by splitting with limit -1: a log with two preview lines splits into
        // 3 pieces. The move is answered once the count grows, i.e. the core logged another
        // successful preview.
        int previews = log().split("POST /api/layout-preview 200", -1).length;
        card.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy, 0));
        assertTrue(Host.runUntil(() -> log().split("POST /api/layout-preview 200", -1).length > previews, 5000));
        // Releasing only after a preview succeeded means the final layout POST always follows at
        // least one preview, which dragSendsPreviewsThenStoresTheLayout checks by log order.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 5 + dx, 5 + dy, 0));
    }

    private void speedUp() {
        SeekBar bar = (SeekBar) view("mouse_speed:" + self());
        // One DPAD_RIGHT step on this device's speed bar; the tests expect it to raise mouse_speed
        // to 1.15.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test public void launchShowsThisDeviceAndTheGroup() throws Exception {
        launch(new JSONObject());
        // connection() answers only after the started core passed validateLocal.
        assertTrue(OrdinaryRuntime.get(app).connection().getInt("port") > 0);
        // The self card and the PC card share one parent, so it holds exactly two children.
        assertEquals(2, ((ViewGroup) view("pc-main").getParent()).getChildCount());
        assertEquals("Test Tablet", view(self()).getContentDescription().toString());
        assertEquals("Studio PC", view("pc-main").getContentDescription().toString());
        assertTrue(log().contains("GET /api/state 200"));
    }

    @Test public void launchRetriesWhenTheNamedPortIsTaken() throws Exception {
        // A core of an earlier test may still be ending on it; then it is taken either way.
        ServerSocket held = null;
        // Tries for up to 5 s to hold port 45921 on loopback; if it never frees, held stays null,
        // but the port is still taken by whatever holds it.
        for (long end = System.currentTimeMillis() + 5000; held == null && System.currentTimeMillis() < end; Thread.sleep(100))
            try { held = new ServerSocket(45921, 1, InetAddress.getLoopbackAddress()); } catch (java.io.IOException taken) { }
        try {
            launch(new JSONObject());
            assertNotEquals(45921, OrdinaryRuntime.get(app).connection().getInt("port"));
        } finally { if (held != null) held.close(); }
    }

    @Test public void dragSendsPreviewsThenStoresTheLayout() throws Exception {
        launch(new JSONObject());
        drag("pc-main", 0, 60);
        assertTrue(Host.runUntil(() -> log().contains("POST /api/layout 200"), 5000));
        assertTrue(log().indexOf("POST /api/layout-preview 200") < log().indexOf("POST /api/layout 200"));
        // A positive y means the downward drag of 60 px was stored in the core's layout.
        assertTrue(screen("pc-main").getInt("y") > 0);
    }

    @Test public void pauseReturnAndMouseSpeedReachTheCore() throws Exception {
        launch(new JSONObject().put("active_screen", "pc-main"));
        button("pause").performClick();
        // Waits for both the core's paused flag and the button relabelling to resume.
        assertTrue(Host.runUntil(() -> api("state").optBoolean("paused") && button("resume") != null, 5000));
        button("resume").performClick();
        assertTrue(Host.runUntil(() -> !api("state").optBoolean("paused") && button("pause") != null, 5000));
        assertEquals("pc-main", api("state").getJSONObject("active").getString("screen"));
        button("return_action").performClick();
        // Return moves the active screen back to this device's own screen.
        assertTrue(Host.runUntil(() -> self().equals(api("state").optJSONObject("active").optString("screen")), 5000));
        speedUp();
        // The label is the UiText mouse_speed text, two spaces, the value and "×".
        assertTrue(Host.runUntil(() -> screen(self()).optDouble("mouse_speed") == 1.15 && shows(UiText.text("mouse_speed") + "  1.15×"), 5000));
    }

    @Test public void connectAccountAndSignOut() throws Exception {
        launch(new JSONObject().put("account_url", "https://account.example/"));
        ShadowActivity shadow = shadowOf(activity);
        // Verified: connecting goes straight to pairing (the guide covers the workspace).
        button("connect_action").performClick();
        // Pairing covers the workspace, which is made INVISIBLE rather than removed, and starts no
        // activity; back brings the panel back.
        assertEquals(View.INVISIBLE, panel().getVisibility());
        assertNull(shadow.getNextStartedActivity());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, panel().getVisibility());
        button("sign_out").performClick();
        assertTrue(Host.runUntil(() -> button("sign_out") == null && button("account_action") != null, 5000));
        // Sign-out reaches the core, not just the UI.
        assertFalse(api("state").getBoolean("account_verified"));
        button("account_action").performClick();
        Intent account = shadow.getNextStartedActivity();
        assertEquals(AccountScreen.class.getName(), account.getComponent().getClassName());
        // Opened from account_action the account screen must not carry continue_pairing.
        assertFalse(account.hasExtra("continue_pairing"));
    }

    @Test public void failedWritesShowTheirNotices() throws Exception {
        launch(new JSONObject());
        // The core can't save: its layout file is taken by a folder, so writes answer 500.
        assertTrue(new File(root(), "state/layout.json/taken").mkdirs());
        speedUp();
        assertTrue(Host.runUntil(() -> shows(UiText.text("mouse_speed_save_failed")), 5000));
        drag("pc-main", 0, 60);
        assertTrue(Host.runUntil(() -> shows(UiText.text("layout_not_saved")), 5000));
    }

    @Test public void lostCoreShowsReconnectingThenConnectPairs() throws Exception {
        launch(new JSONObject().put("account_verified", false));
        OrdinaryRuntime.get(app).stop();
        long stopped = System.currentTimeMillis();
        // On Wi-Fi (the host's default), with no recovery of its own, the core comes back only once the app is reopened.
        assertTrue(Host.runUntil(() -> shows(UiText.text("status_reopen")), 8000));
        // The reopen notice is not immediate: at least 2.5 s pass after stop before it shows.
        assertTrue(System.currentTimeMillis() - stopped >= 2500);
        // Off Wi-Fi it is reconnecting.
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        assertTrue(Host.runUntil(() -> shows(UiText.text("status_reconnecting")), 8000));
        // With no state loaded, connecting pairs even though the account was not verified.
        button("connect_action").performClick();
        assertEquals(View.INVISIBLE, panel().getVisibility());
        // Pairing stays in the app: no activity is started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
