package dev.fourier.tabletshare;

/**
 * The on-screen status capsule's show/hide rules, as a pure state machine. The
 * draw/remove decision and placement are pure functions of their inputs, and the
 * caller draws whatever they return.
 *
 * <p>The capsule shows only while it is wanted and ready; as soon as either
 * stops, a shown capsule is hidden.
 */
public final class CapsulePolicy {

    /** What the caller must do with the capsule view this frame. */
    public enum Action { SKIP, DRAW, HIDE }

    /** Minimum interval between redraws while the state segment is unchanged. */
    public static final long MIN_FRAME_INTERVAL_MS = 200L;

    private boolean shown;
    private long lastDrawMs = Long.MIN_VALUE;
    /** Cache segments so diagnostics-only refreshes can be throttled. */
    private String lastKey = "";
    private String lastState = "";

    public boolean isShown() { return shown; }

    /**
     * Evaluate the capsule for this frame. The capsule is drawn only when its key
     * changes; while the state is unchanged and not terminal, such redraws happen
     * at most every {@link #MIN_FRAME_INTERVAL_MS}.
     *
     * @param wanted     whether the capsule is wanted right now
     * @param ready      whether the capsule can be shown
     * @param stateName  current state name (null is treated as "")
     * @param key        current capsule key (null is treated as "")
     * @param now        current timestamp in ms
     */
    public Action evaluate(boolean wanted, boolean ready, String stateName,
                           String key, long now) {
        if (!ready || !wanted) {
            // Hiding clears the cached key and state but keeps lastDrawMs; since shown is false
            // afterwards, the next wanted and ready frame always draws.
            if (shown) { shown = false; lastKey = ""; lastState = ""; return Action.HIDE; }
            return Action.SKIP;
        }
        if (stateName == null) stateName = "";
        if (key == null) key = "";
        boolean sameState = stateName.equals(lastState);
        // Terminal states bypass the throttle, so a key change in them is drawn at once.
        boolean terminal = "complete".equals(stateName) || "failed".equals(stateName);
        // Before the first draw lastDrawMs is Long.MIN_VALUE, and the throttle checks for it so
        // that now - lastDrawMs cannot overflow into a small value and skip the draw wrongly.
        if (shown && sameState && !terminal) {
            // Unchanged key: nothing visible moved, skip outright.
            if (key.equals(lastKey)) return Action.SKIP;
            // A changed key refreshes, but at most once per MIN_FRAME_INTERVAL_MS.
            if (lastDrawMs != Long.MIN_VALUE && now - lastDrawMs < MIN_FRAME_INTERVAL_MS) {
                return Action.SKIP;
            }
        }
        // A state change that keeps the same key still skips, and lastState then keeps its old
        // value.
        if (shown && key.equals(lastKey)) return Action.SKIP;
        shown = true;
        lastDrawMs = now;
        lastKey = key;
        lastState = stateName;
        return Action.DRAW;
    }

    /**
     * Compute capsule bounds. Centered horizontally, pinned near the top 16dp below
     * {@code minTop} (at least 24dp), but never lower than the upper third of the
     * screen.
     *
     * <p>Every dp value below is scaled by {@code uiScale} (2 when it is not a
     * finite positive number). {@code minTop} stays in pixels.
     */
    public static Bounds computeBounds(int screenW, int screenH, float uiScale, int minTop) {
        // For example, with s=2, a 1080x2000 screen and minTop=60, the result is width 592, height
        // 76, x 244 and y 92 (desired 32+60, cap 590).
        float s = Float.isFinite(uiScale) && uiScale > 0f ? uiScale : 2f;
        screenW = Math.max(240, screenW);
        screenH = Math.max(240, screenH);
        // Side margin 16dp, width 296dp capped to the screen but at least 180dp.
        float sideDp = 16f;
        int maxWidth = Math.round(296f * s);
        int side = Math.round(sideDp * s);
        int width = Math.max(Math.round(180f * s), Math.min(screenW - 2 * side, maxWidth));
        int height = Math.round(38f * s);
        // x never drops below the side margin, even when the 180dp floor is wider than the room
        // between margins.
        int x = Math.max(side, (screenW - width) / 2);
        // Below the status bar: desired = top + margin, capped to about the upper third.
        int top = Math.max(minTop, Math.round(s * 24f));
        int desired = Math.round(sideDp * s) + top;
        // maxTop is never below top, so on short screens y stays at top rather than the
        // upper-third limit.
        int maxTop = Math.max(top, screenH / 3 - height);
        int y = desired > maxTop ? maxTop : desired;
        return new Bounds(x, y, width, height);
    }

    /** A rectangle in screen pixels for placing the capsule. */
    public static final class Bounds {
        public final int x, y, width, height;
        public Bounds(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
        }
    }
}
