package dev.fourier.tabletshare;

/**
 * Relays host pointer activity to a {@link Reporter}. A cursor counts as active when it
 * appears, or when it moves while visible.
 *
 * <p>Pure logic: driven by (visible, x, y, now) readings and a supplied {@link Reporter},
 * so it can be tested with a controlled clock.
 */
public final class CursorActivity {

    /** Receives the time of host pointer activity. */
    public interface Reporter { void report(long uptimeMs); }

    /** Minimum interval between reports while the cursor keeps moving. */
    private static final long MOVE_REPORT_INTERVAL_MS = 500;

    private final Reporter reporter;
    private boolean visible;
    private int x, y;
    /**
     * -1 means nothing has been reported yet, which assumes timestamps are never negative.
     */
    private long lastReport = -1;

    public CursorActivity(Reporter reporter) {
        this.reporter = reporter;
    }

    /**
     * Consume one cursor reading taken at time {@code now}. Reports when the cursor appears,
     * or — at most once per {@link #MOVE_REPORT_INTERVAL_MS} — when it moves. The interval
     * is measured from the last report.
     */
    public void accept(boolean nowVisible, int nowX, int nowY, long now) {
        // An appearance reports at once and ignores the move interval.
        boolean appeared = nowVisible && !visible;
        // Position is stored even while hidden, so a move is measured from the previous reading.
        boolean moved = nowVisible && (nowX != x || nowY != y);
        visible = nowVisible;
        x = nowX;
        y = nowY;
        if (appeared || (moved && (lastReport < 0 || now - lastReport >= MOVE_REPORT_INTERVAL_MS))) {
            lastReport = now;
            reporter.report(now);
        }
    }
}
