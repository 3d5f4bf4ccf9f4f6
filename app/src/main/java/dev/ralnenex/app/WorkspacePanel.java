/*
 * Builds the workspace as a vertical stack: a status row with latency text and a trend line, a
 * network diagnostic line, the board of screen cards, mouse-speed sliders for this device's
 * screens, a scrolling row of action buttons, and an optional update strip under a hairline. State
 * snapshots arrive through apply(), which stores facts, latency samples and diagnostics, and
 * rebuilds the cards unless a drag is held. renderStatus and renderControls turn that stored state
 * into text, colours and visibility. Dragging a card moves every screen of its device, asks
 * Actions.preview for a resolved layout on each move, and commits through Actions.move on release.
 * A generation counter discards preview answers that arrive after their drag has ended.
 */
package dev.ralnenex.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The workspace: a status line, the group's screens drawn as cards that can be dragged to arrange
 * them, the controls and the update strip. Everything runs on the main thread.
 */
final class WorkspacePanel extends LinearLayout {
    /**
     * Callbacks into the host. move commits a layout; preview asks for a resolved layout during a
     * drag and answers through Preview. setMouseSpeed receives values from 0.25 to 3.00 in steps
     * of 0.05.
     */
    interface Actions {
        void move(JSONObject layout);
        void preview(JSONObject layout, Preview callback);
        void pause(boolean paused);
        void localReturn();
        void permission();
        void connect();
        void setMouseSpeed(String screen, double speed);
    }

    /**
     * Delivers a preview answer. A null layout marks the view as failed; the error text is not
     * read by this class.
     */
    interface Preview { void complete(JSONObject layout, String error); }

    /**
     * Slider progress p maps to the speed 0.25 + 0.05 × p, so 55 steps span 0.25 to 3.00, and
     * progress 15 gives speed 1.00.
     */
    private static final double SPEED_MIN = 0.25, SPEED_STEP = 0.05;
    private static final int SPEED_STEPS = 55;
    /**
     * The number of round-trip samples kept for the trend line; the newest sample always sits at
     * the last index.
     */
    private static final int TREND_SAMPLES = 8;

    /** One screen of the state, in layout units. */
    private static final class Screen {
        /**
         * optString turns missing fields into empty strings, so id, device, name and kind are
         * never null.
         */
        final String id, device, name, kind;
        final boolean secondary, osPrimary;
        /**
         * Positions and sizes are in layout units; fit() supplies the pixel mapping. A missing
         * mouse_speed reads as 1.0.
         */
        final double x, y, width, height, physX, physY, speed;

        Screen(JSONObject o) {
            id = o.optString("id"); device = o.optString("device"); name = o.optString("name"); kind = o.optString("kind");
            secondary = o.optBoolean("secondary"); osPrimary = o.optBoolean("os_primary");
            x = o.optDouble("x", 0); y = o.optDouble("y", 0); width = o.optDouble("width", 0); height = o.optDouble("height", 0);
            physX = o.optDouble("phys_x", 0); physY = o.optDouble("phys_y", 0); speed = o.optDouble("mouse_speed", 1.0);
        }
    }

    private final Actions actions;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Touch slop in pixels: a press must move this far before it turns into a drag.
     */
    private final int slop;
    private final TextView status, latency, diagnostic;
    private final Trend trend;
    private final Board board;
    private final LinearLayout speeds;
    private final Button pause, back, connect, permission, account, signOut;
    private final View footer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint ink = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();
    /**
     * Recreated by applyAppearance, so colours follow day and night changes.
     */
    private Material palette;
    private PublicUpdates updates;
    private Runnable onAccount, onLogout;

    private JSONObject state;
    /**
     * Screens of the latest state keyed by id, in the state's order; layout() writes screens in
     * this same order.
     */
    private final Map<String, Screen> screens = new LinkedHashMap<>();
    /** Drawn position (layout units) per screen id: the state's layout, or the dragged one. */
    private final Map<String, double[]> shown = new HashMap<>();
    /**
     * Card views keyed by screen id. They are kept across rebuilds, so only added or removed
     * screens change the board's children.
     */
    private final Map<String, Card> cards = new LinkedHashMap<>();
    private final Map<String, SeekBar> speedBars = new LinkedHashMap<>();
    private final Map<String, TextView> speedLabels = new HashMap<>();
    /**
     * Role labels and highlight flags per screen, from MultiscreenLayout.resolveMeta and refreshed
     * in rebuild.
     */
    private Map<String, MultiscreenLayout.Meta> metas = new HashMap<>();
    /**
     * Pixel rectangles from the last arrange(), also read by drawSeams. The list is empty until
     * the board has a size.
     */
    private List<MultiscreenLayout.ScreenInput> inputs = new ArrayList<>();
    private Map<String, MultiscreenLayout.EdgeBox> boxes = new HashMap<>();
    /**
     * Numeric facts from the last state. renderStatus adds its own keys to a copy, so this map
     * keeps exactly what was received.
     */
    private final Map<String, Double> facts = new HashMap<>();
    /**
     * Not a ring buffer: apply shifts the samples left and writes the newest at the end. The first
     * TREND_SAMPLES - sampleCount slots stay unused zeros.
     */
    private final double[] samples = new double[TREND_SAMPLES];
    private int sampleCount;
    private String notice = "";
    private boolean noticeUrgent, offline, saving, viewFailed, paused, connectNeeded, wifiConnected, autoRecovering;
    private long offlineSince;
    /**
     * Id of the speed slider under the finger, or empty. While it is set, incoming state does not
     * move that slider and progress changes are not saved.
     */
    private String tracking = "";

    /**
     * The device whose cards follow the finger. It is non-null from the press until release or
     * cancel, even before the slop is crossed.
     */
    private String dragDevice;
    /**
     * Becomes true only once the press has moved past the slop. It also freezes fit(), so the
     * scale does not change under the finger.
     */
    private boolean dragging;
    private float downX, downY;
    /**
     * Incremented by endDrag, so preview answers requested during an earlier drag are ignored.
     */
    private int dragGeneration;
    /**
     * Start positions of every screen of the dragged device, captured at press time. Finger deltas
     * are applied to these, not to the current positions.
     */
    private final Map<String, double[]> dragStart = new HashMap<>();
    /**
     * The last preview answer and the exact layout JSON text it answered; drop() uses the answer
     * only when that text matches the final position.
     */
    private JSONObject previewLayout;
    private String previewFor = "";
    /**
     * Pixels per layout unit and the pixel position of the layout origin, both set by fit().
     */
    private float scale = 1, originX, originY;

    /**
     * Posted NOTICE_MS after a notice appears. showNotice removes any pending run first, so each
     * notice is shown for the full time.
     */
    private final Runnable clearNotice = () -> { notice = ""; renderStatus(); };
    /** While disconnected the status is redrawn twice a second, so "reconnecting" appears on time. */
    private final Runnable tick = new Runnable() { public void run() { renderStatus(); if (offline) main.postDelayed(this, 500); } };

    WorkspacePanel(Context context, Actions actions) {
        super(context);
        this.actions = actions;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOrientation(VERTICAL);
        // No bottom padding, so the hairline and update strip sit at the bottom edge.
        setPadding(dp(16), dp(12), dp(16), 0);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        status = label(13.5f);
        status.setTypeface(Typeface.DEFAULT_BOLD); status.setMinHeight(dp(24));
        row.addView(status, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        latency = label(12); latency.setFontFeatureSettings("tnum");
        row.addView(latency, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        trend = new Trend(context);
        LayoutParams trendParams = new LayoutParams(dp(WorkspaceStatus.TREND_WIDTH), dp(WorkspaceStatus.TREND_HEIGHT));
        trendParams.setMarginStart(dp(6));
        row.addView(trend, trendParams);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        diagnostic = label(12); diagnostic.setVisibility(GONE);
        addView(diagnostic, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        board = new Board(context);
        // The board takes the remaining height through weight 1, while the rows above and below
        // keep their wrapped heights.
        addView(board, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        speeds = new LinearLayout(context); speeds.setOrientation(VERTICAL);
        addView(speeds, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout controls = new LinearLayout(context);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        // Reads paused at click time, so the button always requests the opposite of the last state
        // received.
        pause = button(controls, "pause", () -> this.actions.pause(!paused));
        back = button(controls, "return_action", actions::localReturn);
        connect = button(controls, "connect_action", actions::connect);
        permission = button(controls, "permission_prompt", actions::permission);
        account = button(controls, "account_action", () -> { if (onAccount != null) onAccount.run(); });
        signOut = button(controls, "sign_out", () -> { if (onLogout != null) onLogout.run(); });
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false); scroll.addView(controls);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        footer = new View(context); footer.setVisibility(GONE);
        // At least one pixel tall, even where 1 dp would round to zero.
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        // applyAppearance must run before anything reads palette, since speedRow and renderStatus
        // both use it.
        applyAppearance(); renderControls();
    }

    private int dp(float value) { return Math.round(value * density()); }
    private float density() { return getResources().getDisplayMetrics().density; }
    /**
     * The same 600 dp smallest-width threshold that DeviceSnapshot uses to tell phones from
     * tablets.
     */
    private boolean phone() { return getResources().getConfiguration().smallestScreenWidthDp < 600; }

    private TextView label(float size) { TextView view = new TextView(getContext()); view.setTextSize(size); return view; }

    private Button button(LinearLayout row, String key, Runnable click) {
        Button button = new Button(getContext());
        button.setText(UiText.text(key)); button.setAllCaps(false); button.setTextSize(13); button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setStateListAnimator(null);
        // Both the TextView and the View minimums are set, giving every button at least a 48 dp
        // touch target.
        button.setMinWidth(dp(48)); button.setMinimumWidth(dp(48)); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48));
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setOnClickListener(v -> click.run());
        row.addView(button, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        return button;
    }

    /** A bounded ripple over transparent content, for text buttons on the surface. */
    static Drawable footerRipple(Context context, int color) {
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
        // Keeps the colour's RGB and replaces its alpha with 0x29, about 16 percent; for example,
        // 0xFF1D291B becomes 0x291D291B. The white mask bounds the ripple to a rounded rectangle.
        return new RippleDrawable(ColorStateList.valueOf((color & 0x00ffffff) | 0x29000000), new ColorDrawable(Color.TRANSPARENT), mask);
    }

    void attachUpdates(PublicUpdates strip) {
        updates = strip;
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The strip decides its own visibility; the hairline above it follows.
        strip.onVisibilityChange(() -> footer.setVisibility(strip.getVisibility()));
        // Copies the strip's visibility once, so the hairline matches before any change is
        // reported.
        footer.setVisibility(strip.getVisibility());
    }

    void accountAction(Runnable action) { onAccount = action; }
    void accountLogout(Runnable action) { onLogout = action; }

    /** While the core is lost with Wi-Fi connected and no recovery of its own, reconnecting asks to reopen the app. */
    void setOfflineContext(boolean wifiConnected, boolean autoRecovering) {
        this.wifiConnected = wifiConnected; this.autoRecovering = autoRecovering;
    }

    void setConnectNeeded(boolean needed) { connectNeeded = needed; renderControls(); }

    /**
     * Leaves the offline state and stops the half-second status tick.
     */
    void loading() { offline = false; main.removeCallbacks(tick); renderStatus(); }

    void disconnected() {
        // The clock starts at the first failure and keeps running over the following ones.
        if (!offline) {
            // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so
            // unavailable_ms only grows.
            offline = true; offlineSince = SystemClock.elapsedRealtime();
            // Removing before posting keeps at most one tick pending.
            main.removeCallbacks(tick);
            main.postDelayed(tick, 500);
        }
        // A save in progress is no longer reported once the connection is lost.
        saving = false; renderControls(); renderStatus();
    }

    void pending() { saving = true; renderStatus(); }

    /**
     * A failure is shown as an urgent notice in the warning colour.
     */
    void failed(String message) { saving = false; showNotice(message, true); }

    private void showNotice(String text, boolean urgent) {
        notice = text; noticeUrgent = urgent;
        main.removeCallbacks(clearNotice);
        main.postDelayed(clearNotice, WorkspaceStatus.NOTICE_MS);
        renderStatus();
    }

    void apply(JSONObject value, double milliseconds) {
        // A null state is ignored, and the previous one stays on screen.
        if (value == null) return;
        state = value; offline = false; saving = false;
        main.removeCallbacks(tick);
        // Facts are replaced, not merged: a fact missing from the new state disappears, and a
        // non-numeric value reads as 0.
        facts.clear();
        JSONObject known = value.optJSONObject("workspace_facts");
        if (known != null) for (Iterator<String> keys = known.keys(); keys.hasNext(); ) {
            String key = keys.next(); facts.put(key, known.optDouble(key, 0));
        }
        paused = value.optBoolean("paused");
        // Only positive round-trip times are recorded. For example, with sampleCount at 8,
        // applying 12.0 drops the oldest sample, shifts the rest left and stores 12.0 at index 7.
        if (milliseconds > 0) {
            System.arraycopy(samples, 1, samples, 0, TREND_SAMPLES - 1);
            samples[TREND_SAMPLES - 1] = milliseconds;
            sampleCount = Math.min(TREND_SAMPLES, sampleCount + 1);
            trend.invalidate();
        }
        renderDiagnostics(value.optJSONArray("diagnostics"));
        // A drag keeps its own arrangement; the state's layout is taken once it ends.
        if (dragDevice == null) rebuild();
        // Controls and status are refreshed even while a drag defers the rebuild.
        renderControls(); renderStatus();
    }

    void applyAppearance() {
        palette = new Material(getContext());
        setBackgroundColor(palette.surface);
        latency.setTextColor(palette.onSurfaceVariant); diagnostic.setTextColor(palette.warning);
        // Every action button is a flat text button: link-coloured text over a ripple tinted from
        // onSurface.
        for (Button button : new Button[] {pause, back, connect, permission, account, signOut}) {
            button.setTextColor(palette.link);
            button.setBackground(footerRipple(getContext(), palette.onSurface));
        }
        footer.setBackgroundColor(palette.hair);
        for (TextView text : speedLabels.values()) text.setTextColor(palette.onSurfaceVariant);
        for (SeekBar bar : speedBars.values()) tint(bar);
        if (updates != null) updates.applyAppearance();
        renderStatus(); trend.invalidate(); board.invalidate();
        for (Card card : cards.values()) card.invalidate();
    }

    private void tint(SeekBar bar) {
        bar.setProgressTintList(ColorStateList.valueOf(palette.primary)); bar.setThumbTintList(ColorStateList.valueOf(palette.primary));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(palette.container));
    }

    /** Own facts on top of the state's: unavailable_ms, saving, dragging, view_failed. */
    private void renderStatus() {
        Map<String, Double> all = new HashMap<>(facts);
        // Time since the first failure; for example, it is 1500 after one and a half seconds
        // offline. The tick keeps this value current.
        if (offline) all.put("unavailable_ms", (double) (SystemClock.elapsedRealtime() - offlineSince));
        if (saving) all.put("saving", 1.0);
        if (dragging) all.put("dragging", 1.0);
        if (viewFailed) all.put("view_failed", 1.0);
        // When no notice is showing, the key chosen by WorkspaceStatus decides whether the text
        // uses the warning colour.
        String key = WorkspaceStatus.key(all);
        // With Wi-Fi up but no automatic recovery, the reconnecting text is replaced by a request
        // to reopen the app.
        status.setText(WorkspaceStatus.text(all, notice, wifiConnected && !autoRecovering
                ? Collections.singletonMap("reconnecting", UiText.text("status_reopen")) : Collections.emptyMap()));
        // A notice overrides the state's urgency with its own flag until clearNotice empties it.
        boolean urgent = notice.isEmpty() ? MultiscreenLayout.isUrgentStatusKey(key) : noticeUrgent;
        status.setTextColor(urgent ? palette.warning : palette.onSurfaceVariant);
        double last = samples[TREND_SAMPLES - 1];
        // Values under 10 ms keep one decimal and larger ones are rounded; in an English locale,
        // 4.26 shows as 4.3 ms and 37.6 as 38 ms.
        latency.setText(sampleCount == 0 || offline ? ""
                : UiText.text("latency_ms").replace("{value}", last < 10 ? String.format(Locale.getDefault(), "%.1f", last) : String.valueOf(Math.round(last))));
        // INVISIBLE keeps the trend's space in the row, so the latency text does not shift when
        // the trend appears.
        trend.setVisibility(sampleCount >= 2 && !offline ? VISIBLE : INVISIBLE);
    }

    private void renderDiagnostics(JSONArray list) {
        List<WorkspaceStatus.NetworkDiagnosticEntry> entries = new ArrayList<>();
        // A null diagnostics array yields an empty list, and null items are skipped.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) entries.add(new WorkspaceStatus.NetworkDiagnosticEntry(item.optString("code"),
                    item.optString("severity"), item.optString("title"), item.optString("suggestion")));
        }
        // WorkspaceStatus picks at most one warning from the entries, and is passed an empty set
        // as its second argument.
        WorkspaceStatus.NetworkDiagnosticSelection pick = WorkspaceStatus.networkDiagnosticWarning(entries, Collections.emptySet());
        // trim drops the stray newline when either the title or the suggestion is empty.
        diagnostic.setText(pick.hasWarning() ? (pick.title + "\n" + pick.suggestion).trim() : "");
        diagnostic.setVisibility(pick.hasWarning() ? VISIBLE : GONE);
    }

    private void renderControls() {
        // live means a state has arrived and the core is not lost; most controls hide while it is
        // false.
        boolean live = state != null && !offline;
        boolean verified = live && state.optBoolean("account_verified");
        pause.setText(UiText.text(paused ? "resume" : "pause"));
        pause.setVisibility(live ? VISIBLE : GONE);
        back.setVisibility(live ? VISIBLE : GONE);
        connect.setVisibility(connectNeeded ? VISIBLE : GONE);
        // The permission prompt shows only when this device cannot inject input and no connect
        // step is pending.
        permission.setVisibility(live && !connectNeeded && !canInject() ? VISIBLE : GONE);
        // Account shows only for an unverified account that has an account_url; sign out shows
        // only once the account is verified. Both therefore require live.
        account.setVisibility(live && !verified && !state.optString("account_url").isEmpty() ? VISIBLE : GONE);
        signOut.setVisibility(verified ? VISIBLE : GONE);
        speeds.setVisibility(live ? VISIBLE : GONE);
    }

    /** Whether this device's own profile may inject input (the shell-side helper is running). */
    private boolean canInject() {
        // Called only after live has been checked, so state is non-null here.
        JSONArray devices = state.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject profile = devices.optJSONObject(i) == null ? null : devices.optJSONObject(i).optJSONObject("profile");
            // The first profile whose id equals the state's self decides the result; if none
            // matches, the answer is false.
            if (profile != null && profile.optString("id").equals(state.optString("self"))) {
                JSONObject nativeFacts = profile.optJSONObject("native");
                return nativeFacts != null && nativeFacts.optBoolean("can_inject");
            }
        }
        return false;
    }

    /** Takes screens, layout and active from the state and brings cards and speed rows in line. */
    private void rebuild() {
        // shown starts from each screen's own x and y, and the state's layout then overrides any
        // screen it lists.
        screens.clear(); shown.clear();
        JSONArray list = state == null ? null : state.optJSONArray("screens");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null || item.optString("id").isEmpty()) continue;
            Screen screen = new Screen(item); screens.put(screen.id, screen);
            shown.put(screen.id, new double[] {screen.x, screen.y});
        }
        if (state != null && state.optJSONObject("layout") != null) shown.putAll(positions(state.optJSONObject("layout")));
        // Cards whose screens left the state are detached from the board and forgotten.
        for (Iterator<Map.Entry<String, Card>> it = cards.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Card> entry = it.next();
            if (!screens.containsKey(entry.getKey())) { board.removeView(entry.getValue()); it.remove(); }
        }
        List<MultiscreenLayout.ScreenInput> plain = new ArrayList<>();
        for (Screen s : screens.values()) {
            // resolveMeta receives zero rectangles; arrange() computes the real pixel rectangles
            // later.
            plain.add(new MultiscreenLayout.ScreenInput(s.id, s.device, s.name, s.secondary, s.osPrimary, s.physX, s.physY, 0, 0, 0, 0));
            if (!cards.containsKey(s.id)) { Card card = new Card(getContext(), s.id); cards.put(s.id, card); board.addView(card); }
        }
        JSONObject active = state == null ? null : state.optJSONObject("active");
        Map<String, MultiscreenLayout.CardState> states = new HashMap<>();
        // The active object's device gets an active CardState carrying the active screen id;
        // without a device name, nothing is marked active.
        if (active != null && !active.optString("device").isEmpty())
            states.put(active.optString("device"), new MultiscreenLayout.CardState(true, active.optString("screen")));
        metas = MultiscreenLayout.resolveMeta(plain, states);
        for (Card card : cards.values()) {
            Screen s = screens.get(card.id);
            // Relies on resolveMeta returning an entry for every card id; the description is the
            // name, or Device, followed by the role when there is one.
            String role = metas.get(card.id).roleLabel;
            card.setContentDescription((s.name.isEmpty() ? UiText.text("device") : s.name) + (role.isEmpty() ? "" : " · " + role)); card.invalidate();
        }
        // Speed rows need the fresh metas, and arrange needs the final card set, so both run last.
        renderSpeeds(); arrange();
    }

    private void renderSpeeds() {
        String self = state == null ? "" : state.optString("self");
        List<Screen> own = new ArrayList<>();
        for (Screen s : screens.values()) if (s.device.equals(self)) own.add(s);
        List<String> ids = new ArrayList<>();
        for (Screen s : own) ids.add(s.id);
        // Rows are recreated only when this device's screen ids or their order change; otherwise
        // the existing bars are updated in place.
        if (!ids.equals(new ArrayList<>(speedBars.keySet()))) {
            speeds.removeAllViews(); speedBars.clear(); speedLabels.clear();
            for (Screen s : own) speedRow(s.id);
        }
        for (Screen s : own) {
            String role = metas.get(s.id).roleLabel;
            // The label suffix is kept in the tag: empty for a single screen, otherwise the role
            // or a 1-based index, for example " · 2" for the second screen with no role.
            speedLabels.get(s.id).setTag(own.size() > 1 ? " · " + (role.isEmpty() ? String.valueOf(ids.indexOf(s.id) + 1) : role) : "");
            SeekBar bar = speedBars.get(s.id);
            // The slider under the finger is left alone, so incoming state does not jump it; every
            // other slider follows the state's speed.
            if (!s.id.equals(tracking)) bar.setProgress((int) Math.round((s.speed - SPEED_MIN) / SPEED_STEP));
            speedText(s.id, bar.getProgress());
        }
    }

    private void speedRow(String id) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView text = label(12.5f);
        // The tag starts empty, so speedText can append it before renderSpeeds sets the suffix.
        text.setFontFeatureSettings("tnum"); text.setTextColor(palette.onSurfaceVariant); text.setTag("");
        row.addView(text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(SPEED_STEPS); bar.setTag("mouse_speed:" + id); tint(bar);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Keyboard and accessibility changes come without tracking and are saved at once.
            public void onProgressChanged(SeekBar seek, int progress, boolean user) {
                speedText(id, progress);
                // setProgress calls from code arrive with user set to false and are not saved.
                if (user && !id.equals(tracking)) actions.setMouseSpeed(id, speed(progress));
            }
            public void onStartTrackingTouch(SeekBar seek) { tracking = id; }
            // A finger drag on the slider saves only the value at release.
            public void onStopTrackingTouch(SeekBar seek) { tracking = ""; actions.setMouseSpeed(id, speed(seek.getProgress())); }
        });
        row.addView(bar, new LayoutParams(0, dp(48), 1));
        speeds.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        speedBars.put(id, bar); speedLabels.put(id, text);
    }

    /**
     * Rounds to two decimals, so progress 3 gives exactly 0.40 without trailing floating-point
     * digits.
     */
    private static double speed(int progress) { return Math.round((SPEED_MIN + progress * SPEED_STEP) * 100) / 100.0; }

    private void speedText(String id, int progress) {
        TextView text = speedLabels.get(id);
        // For example, "Mouse speed · 2  1.50×".
        if (text != null) text.setText(UiText.text("mouse_speed") + text.getTag() + "  " + String.format(Locale.getDefault(), "%.2f×", speed(progress)));
    }

    /** The layout JSON: {"screens":[{"id","x","y"}]}, in the order of the state's screens. */
    private JSONObject layout(Map<String, double[]> positions) {
        JSONArray list = new JSONArray();
        try {
            for (Screen s : screens.values()) {
                double[] p = positions.get(s.id);
                // Coordinates are rounded to whole layout units. positions must hold every screen
                // id, which shown does after rebuild.
                list.put(new JSONObject().put("id", s.id).put("x", Math.round(p[0])).put("y", Math.round(p[1])));
            }
            return new JSONObject().put("screens", list);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private Map<String, double[]> positions(JSONObject layout) {
        Map<String, double[]> out = new HashMap<>();
        JSONArray list = layout.optJSONArray("screens");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            // Entries for ids outside the current screens are dropped, and missing coordinates
            // read as 0.
            if (item != null && screens.containsKey(item.optString("id")))
                out.put(item.optString("id"), new double[] {item.optDouble("x", 0), item.optDouble("y", 0)});
        }
        return out;
    }

    /** Fits the drawn arrangement into the board; the fit stays fixed while a drag runs. */
    private void fit(int width, int height) {
        // shortSide starts at 1, so a zero-sized screen cannot cause a division by zero below.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, shortSide = 1;
        for (Screen s : screens.values()) {
            double[] p = shown.get(s.id);
            minX = Math.min(minX, p[0]); minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0] + s.width); maxY = Math.max(maxY, p[1] + s.height);
            shortSide = Math.max(shortSide, Math.min(s.width, s.height));
        }
        float d = density();
        // The margin is a fraction of the board's smaller side, kept at least GAP dp and at most
        // CANVAS_MARGIN_DP dp.
        double margin = Math.min(WorkspaceStatus.CANVAS_MARGIN_DP * d, Math.max(WorkspaceStatus.GAP * d, Math.min(width, height) * WorkspaceStatus.CANVAS_INSET));
        // Spans are at least one unit, so a lone zero-sized screen still gives a finite scale.
        double spanX = Math.max(1, maxX - minX), spanY = Math.max(1, maxY - minY);
        // The scale fits the whole arrangement inside the margins on both axes, and is capped so
        // the shortest screen side is at most MAX_SHORT_SIDE dp on screen.
        scale = (float) Math.min(Math.min(Math.max(1, width - 2 * margin) / spanX, Math.max(1, height - 2 * margin) / spanY),
                WorkspaceStatus.MAX_SHORT_SIDE * d / shortSide);
        // The origins centre the scaled bounding box. For example, a width of 1000, a span of 800
        // at scale 1 and minX 100 give originX = (1000 - 800) / 2 - 100 = 0.
        originX = (float) ((width - spanX * scale) / 2 - minX * scale);
        originY = (float) ((height - spanY * scale) / 2 - minY * scale);
    }

    /** Places every card: layout units to pixels, then the edge-shrink pass of MultiscreenLayout. */
    private void arrange() {
        int width = board.getWidth(), height = board.getHeight();
        inputs = new ArrayList<>();
        // Before the board is measured, inputs stay empty, so every card collapses to zero size
        // below.
        if (width > 0 && height > 0 && !screens.isEmpty()) {
            // During a drag the previous scale and origin are kept, so the cards move exactly with
            // the finger.
            if (!dragging) fit(width, height);
            for (Screen s : screens.values()) {
                double[] p = shown.get(s.id);
                float left = originX + (float) p[0] * scale, top = originY + (float) p[1] * scale;
                inputs.add(new MultiscreenLayout.ScreenInput(s.id, s.device, s.name, s.secondary, s.osPrimary, s.physX, s.physY,
                        left, top, left + (float) s.width * scale, top + (float) s.height * scale));
            }
        }
        float d = density();
        // edgeBoxes turns the raw rectangles into card rectangles with edge insets; drawSeams
        // reads the same boxes for its insets.
        boxes = MultiscreenLayout.edgeBoxes(inputs, d, d, phone());
        for (Card card : cards.values()) {
            MultiscreenLayout.EdgeBox box = boxes.get(card.id);
            // A card without a box is laid out at zero size and so draws nothing.
            if (box == null) { card.layout(0, 0, 0, 0); continue; }
            int l = Math.round(box.cardLeft), t = Math.round(box.cardTop), r = Math.round(box.cardRight), b = Math.round(box.cardBottom);
            // Measuring exactly before layout keeps each card's measured size equal to its box.
            card.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
            card.layout(l, t, r, b);
        }
        board.invalidate();
    }

    // ── Drag ──

    private boolean touch(Card card, MotionEvent event) {
        // Board coordinates: the card's own transform and position undone, so a moving card
        // does not feed back into the delta.
        float[] p = {event.getX(), event.getY()};
        card.getMatrix().mapPoints(p);
        float x = p[0] + card.getLeft(), y = p[1] + card.getTop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                Screen screen = screens.get(card.id);
                // A press on another card while a drag is held is refused.
                if (screen == null || dragDevice != null) return false;
                dragDevice = screen.device; downX = x; downY = y;
                dragStart.clear();
                // Start positions are cloned, so later writes to shown cannot change them.
                for (Screen s : screens.values()) if (s.device.equals(dragDevice)) dragStart.put(s.id, shown.get(s.id).clone());
                // Stops the board's parents from intercepting the rest of the gesture.
                board.requestDisallowInterceptTouchEvent(true);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragDevice == null) return false;
                float dx = x - downX, dy = y - downY;
                if (!dragging) {
                    // Below the slop the press is still claimed, so a tap can become a click on
                    // release.
                    if (Math.hypot(dx, dy) < slop) return true;
                    // Crossing the slop starts the drag: it clears a stale view-failed flag and
                    // lifts the device's cards.
                    dragging = true; viewFailed = false;
                    lift(true); renderStatus();
                }
                // A device moves as one unit, so its screens keep their arrangement.
                for (Map.Entry<String, double[]> start : dragStart.entrySet())
                    shown.put(start.getKey(), new double[] {Math.round(start.getValue()[0] + dx / scale), Math.round(start.getValue()[1] + dy / scale)});
                // Positions are whole layout units; for example, a 30 px move at scale 0.5 shifts
                // each screen of the device by 60 units. Every move re-places the cards and
                // requests a fresh preview.
                arrange(); sendPreview();
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (dragDevice == null) return false;
                // A press that never passed the slop is treated as a click on the card.
                if (dragging) drop();
                else { dragDevice = null; dragStart.clear(); card.performClick(); }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture restores the state's arrangement.
                cancelDrag();
                return true;
            default:
                // Any other action is consumed only while a press is held.
                return dragDevice != null;
        }
    }

    private void sendPreview() {
        // The request text is kept, so drop() can tell whether an answer matches the final
        // position.
        JSONObject layout = layout(shown);
        String request = layout.toString();
        // Captures the current generation; endDrag increments it, so answers from an ended drag
        // fail the check.
        int generation = dragGeneration;
        actions.preview(layout, (result, error) -> {
            // Answers arriving after the drag ended are dropped; one for an older position still
            // places the other screens, and drop() uses it only if it answers the final position.
            if (generation != dragGeneration || !dragging) return;
            // A null layout marks the view as failed until a later answer arrives or the drag
            // ends.
            if (result == null) { viewFailed = true; renderStatus(); return; }
            viewFailed = false; previewLayout = result; previewFor = request;
            // Only screens of other devices take preview positions; the dragged device stays under
            // the finger.
            for (Map.Entry<String, double[]> entry : positions(result).entrySet())
                if (!dragStart.containsKey(entry.getKey())) shown.put(entry.getKey(), entry.getValue());
            arrange(); renderStatus();
        });
    }

    /** The previewed layout is sent when it answers the final position, otherwise the raw one. */
    private void drop() {
        JSONObject layout = layout(shown);
        // The preview is used only when it was requested for exactly the layout being dropped,
        // compared as JSON text.
        if (previewLayout != null && previewFor.equals(layout.toString())) {
            layout = previewLayout;
            shown.putAll(positions(layout));
        }
        // endDrag clears dragging before arrange runs, so arrange refits the board around the
        // dropped layout.
        endDrag(); arrange();
        // The next apply() replaces shown with the state's layout, because dragDevice is null
        // again.
        actions.move(layout);
    }

    void cancelDrag() {
        // Without a held press there is nothing to cancel.
        if (dragDevice == null) return;
        boolean moved = dragging;
        // rebuild returns the cards to the state's layout, discarding the dragged positions.
        endDrag(); rebuild();
        // The notice appears only if the cards had actually moved; a cancelled tap stays silent.
        if (moved) showNotice(UiText.text("drag_cancelled"), false);
    }

    private void endDrag() {
        // lift(false) runs before dragStart is cleared, because it finds the lifted cards through
        // dragStart.
        lift(false);
        // Incrementing the generation turns any pending preview answer into a no-op.
        dragging = false; dragDevice = null; dragGeneration++; dragStart.clear();
        previewLayout = null; previewFor = ""; viewFailed = false;
        renderStatus();
    }

    private void lift(boolean on) {
        for (String id : dragStart.keySet()) {
            Card card = cards.get(id);
            if (card == null) continue;
            // Lifted cards grow by MOTION_DRAG_LIFT_SCALE and rise 4 dp in Z; releasing restores
            // scale 1 and zero elevation.
            card.setScaleX(on ? WorkspaceStatus.MOTION_DRAG_LIFT_SCALE : 1f); card.setScaleY(on ? WorkspaceStatus.MOTION_DRAG_LIFT_SCALE : 1f);
            card.setTranslationZ(on ? dp(4) : 0);
        }
    }

    // ── Drawing ──

    private void drawCard(Canvas canvas, String id, float w, float h) {
        Screen s = screens.get(id);
        MultiscreenLayout.Meta m = metas.get(id);
        // Nothing is drawn before the metadata exists, or when the card is one pixel or less
        // across.
        if (s == null || m == null || w <= 1 || h <= 1) return;
        boolean night = palette.night;
        float d = density();
        // The corner radius comes from the screen kind and the card size in dp, then is converted
        // back to pixels.
        float radius = WorkspaceStatus.cardRadius(s.kind, w / d, h / d) * d;
        float line = Math.max(1, d);
        // The outline is inset by half the stroke width, so the whole stroke stays inside the
        // view.
        rect.set(line / 2, line / 2, w - line / 2, h - line / 2);
        path.reset(); path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL); paint.setColor(palette.card);
        canvas.drawPath(path, paint);
        // The focused screen and its siblings get a primary-colour wash of different strengths
        // over the card fill.
        if (m.activeFocused || m.activeSibling) {
            float tint = m.activeFocused ? (night ? WorkspaceStatus.ACTIVE_INNER_DARK : WorkspaceStatus.ACTIVE_INNER_LIGHT)
                    : (night ? WorkspaceStatus.ACTIVE_SIBLING_TINT_DARK : WorkspaceStatus.ACTIVE_SIBLING_TINT_LIGHT);
            paint.setColor(Material.withAlpha(palette.primary, tint));
            canvas.drawPath(path, paint);
        }
        if (m.showWatermark && s.width > 0 && s.height > 0) {
            // cardWatermark gives the size and the centre; the card clips what runs off it.
            float[] mark = WorkspaceStatus.cardWatermark(w, h, s.width, s.height);
            float markRadius = WorkspaceStatus.cardRadius(s.kind, mark[0] / d, mark[1] / d) * d;
            canvas.save(); canvas.clipPath(path);
            paint.setColor(Material.withAlpha(palette.onSurface, night ? WorkspaceStatus.WATERMARK_DARK : WorkspaceStatus.WATERMARK_LIGHT));
            canvas.drawRoundRect(mark[2] - mark[0] / 2, mark[3] - mark[1] / 2, mark[2] + mark[0] / 2, mark[3] + mark[1] / 2, markRadius, markRadius, paint);
            canvas.restore();
        }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(line);
        // The stroke strength depends on whether the whole group is active. The primary colour is
        // used only for focused or sibling cards; all others use the plain stroke colour.
        float stroke = m.activeGroup ? (night ? WorkspaceStatus.ACTIVE_GROUP_STROKE_DARK : WorkspaceStatus.ACTIVE_GROUP_STROKE_LIGHT)
                : (night ? WorkspaceStatus.ACTIVE_STROKE_DARK : WorkspaceStatus.ACTIVE_STROKE_LIGHT);
        paint.setColor(m.activeFocused || m.activeSibling ? Material.withAlpha(palette.primary, stroke) : palette.stroke);
        canvas.drawPath(path, paint);
        // Paddings scale with the card's shorter side in dp.
        float unit = Math.min(w, h) / d;
        float padX = WorkspaceStatus.cardPad(unit, WorkspaceStatus.PAD_X) * d;
        float padTop = WorkspaceStatus.cardPad(unit, WorkspaceStatus.PAD_TOP) * d;
        float padBottom = WorkspaceStatus.cardPad(unit, WorkspaceStatus.PAD_BOTTOM) * d;
        if (m.showPrimaryBar) {
            float barWidth = WorkspaceStatus.PRIMARY_BAR_WIDTH * d, barHeight = WorkspaceStatus.PRIMARY_BAR_HEIGHT * d;
            // The primary bar is centred in the top padding, but never placed above the outline.
            float top = Math.max(line, padTop / 2 - barHeight / 2);
            paint.setStyle(Paint.Style.FILL); paint.setColor(palette.primary);
            canvas.drawRoundRect((w - barWidth) / 2, top, (w + barWidth) / 2, top + barHeight, barHeight / 2, barHeight / 2, paint);
        }
        float size = WorkspaceStatus.NAME_SIZE * d, gap = WorkspaceStatus.PAD_MIN * d;
        float caption = WorkspaceStatus.CAPTION_SIZE * d, hint = WorkspaceStatus.HINT_SIZE * d;
        float textWidth = w - 2 * padX;
        ink.setTypeface(Typeface.DEFAULT_BOLD);
        // cardName receives a measuring callback that sets the text size to size × factor before
        // measuring, so it can wrap or shrink the name to fit.
        WorkspaceStatus.CardName name = WorkspaceStatus.cardName(s.name.isEmpty() ? UiText.text("device") : s.name,
                textWidth, h - padTop - padBottom, gap, size, (value, factor) -> { ink.setTextSize(size * factor); return ink.measureText(value); });
        // Height of the wrapped name; for example, two lines at 14 px with scale 1 and a 4 px gap
        // give 2 × 14 + 4 = 32.
        float nameHeight = name.lines.length * size * name.scale + (name.lines.length - 1) * gap;
        float extra = (m.roleLabel.isEmpty() ? 0 : caption + gap) + (m.isHintTarget ? hint + gap : 0);
        // cardContent decides what fits: 0 draws nothing, 1 draws only the name, and 2 or more
        // also draw the role caption and hint.
        int content = WorkspaceStatus.cardContent(w, h, padTop + nameHeight + padBottom, extra, 2 * padX + size);
        if (content == 0) return;
        ink.setTextSize(size * name.scale); ink.setColor(palette.onSurface);
        float y = padTop;
        for (String text : name.lines) {
            // The baseline is y minus the ascent, so each line's top edge sits at y.
            canvas.drawText(text, padX, y - ink.ascent(), ink);
            y += size * name.scale + gap;
        }
        if (content < 2) return;
        ink.setTypeface(Typeface.DEFAULT); ink.setColor(palette.onSurfaceVariant);
        if (!m.roleLabel.isEmpty()) {
            ink.setTextSize(caption);
            canvas.drawText(TextUtils.ellipsize(m.roleLabel, ink, textWidth, TextUtils.TruncateAt.END).toString(), padX, y - ink.ascent(), ink);
        }
        if (m.isHintTarget) {
            ink.setTextSize(hint);
            // The hint is placed on the bottom padding, lifted by its descent.
            canvas.drawText(TextUtils.ellipsize(m.hintText, ink, textWidth, TextUtils.TruncateAt.END).toString(), padX, h - padBottom - ink.descent(), ink);
        }
    }

    /** Seam bars between touching screens of one device (the same test edgeBoxes uses). */
    private void drawSeams(Canvas canvas) {
        // Edges within 1.5 dp count as touching, and the shared span must exceed 0.5 dp.
        float d = density(), tolerance = 1.5f * d, overlap = 0.5f * d;
        paint.setStyle(Paint.Style.FILL); paint.setColor(palette.container);
        for (int i = 0; i < inputs.size(); i++) for (int j = i + 1; j < inputs.size(); j++) {
            MultiscreenLayout.ScreenInput a = inputs.get(i), b = inputs.get(j);
            // Seams are drawn only between screens of the same device.
            if (!a.device.equals(b.device)) continue;
            MultiscreenLayout.EdgeBox ea = boxes.get(a.id), eb = boxes.get(b.id);
            float v = Math.min(a.rawBottom, b.rawBottom) - Math.max(a.rawTop, b.rawTop), top = Math.max(a.rawTop, b.rawTop);
            float h = Math.min(a.rawRight, b.rawRight) - Math.max(a.rawLeft, b.rawLeft), left = Math.max(a.rawLeft, b.rawLeft);
            // The four cases test a's right edge against b's left, b's right against a's left,
            // then bottom against top in both orders; the first match wins.
            float[] bar = null;
            if (v > overlap && Math.abs(a.rawRight - b.rawLeft) <= tolerance) bar = WorkspaceStatus.seamBarBetween(a.rawRight, top, 0, v, ea.rightInsetDp * d, eb.leftInsetDp * d);
            else if (v > overlap && Math.abs(b.rawRight - a.rawLeft) <= tolerance) bar = WorkspaceStatus.seamBarBetween(b.rawRight, top, 0, v, eb.rightInsetDp * d, ea.leftInsetDp * d);
            else if (h > overlap && Math.abs(a.rawBottom - b.rawTop) <= tolerance) bar = WorkspaceStatus.seamBarBetween(left, a.rawBottom, h, 0, ea.bottomInsetDp * d, eb.topInsetDp * d);
            else if (h > overlap && Math.abs(b.rawBottom - a.rawTop) <= tolerance) bar = WorkspaceStatus.seamBarBetween(left, b.rawBottom, h, 0, eb.bottomInsetDp * d, ea.topInsetDp * d);
            if (bar == null) continue;
            // Fully rounded ends: the radius is half the bar's thinner side.
            float round = Math.min(bar[2], bar[3]) / 2;
            canvas.drawRoundRect(bar[0], bar[1], bar[0] + bar[2], bar[1] + bar[3], round, round, paint);
        }
    }

    /** The canvas: one Card child per screen, seams and the drag preview drawn around them. */
    private final class Board extends ViewGroup {
        Board(Context context) { super(context); }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // The board fills whatever space its parent offers and has no content size of its own.
            setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
        }

        /**
         * Cards are placed by arrange() from the layout, not from child measurements, so any board
         * size change re-places them.
         */
        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) { arrange(); }

        @Override protected void dispatchDraw(Canvas canvas) {
            // Seams are drawn before the children, so the cards cover the ends of the bars.
            drawSeams(canvas);
            super.dispatchDraw(canvas);
        }
    }

    /** One screen; tag and content description name it for tests and accessibility. */
    private final class Card extends View {
        final String id;

        /**
         * The tag holds the screen id.
         */
        Card(Context context, String id) { super(context); this.id = id; setTag(id); }

        @Override public boolean onTouchEvent(MotionEvent event) { return touch(this, event); }

        @Override protected void onDraw(Canvas canvas) { drawCard(canvas, id, getWidth(), getHeight()); }
    }

    /** The last latency samples as a small polyline. */
    private final class Trend extends View {
        private final Path line = new Path();

        Trend(Context context) { super(context); }

        @Override protected void onDraw(Canvas canvas) {
            // A line needs at least two samples.
            if (sampleCount < 2) return;
            double low = Double.MAX_VALUE, high = 0;
            // Only the filled tail of samples is scanned, because the older slots are still zero.
            for (int i = TREND_SAMPLES - sampleCount; i < TREND_SAMPLES; i++) { low = Math.min(low, samples[i]); high = Math.max(high, samples[i]); }
            float stroke = WorkspaceStatus.TREND_LINE * density(), w = getWidth(), h = getHeight() - stroke;
            line.reset();
            for (int i = 0; i < sampleCount; i++) {
                double value = samples[TREND_SAMPLES - sampleCount + i];
                // The highest sample sits at the top and the lowest at the bottom, inset by half
                // the stroke; when all samples are equal, the line runs through the middle.
                float x = w * i / (sampleCount - 1), y = stroke / 2 + (float) (h - (high > low ? (value - low) / (high - low) * h : h / 2));
                if (i == 0) line.moveTo(x, y); else line.lineTo(x, y);
            }
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke); paint.setColor(palette.onSurfaceVariant);
            canvas.drawPath(line, paint);
        }
    }
}
