package dev.ralnenex.app;

/**
 * Holds a lazily created Lock while input is visible and multiplayer is connected. update is
 * called repeatedly: it acquires once per requested period, refreshes while the lock is held, and
 * releases when the request drops. Failures are reported through error() as the exception's simple
 * class name.
 */
public final class InputWifiLease {
    public interface Lock { void acquire() throws Exception; default void refresh() throws Exception {} void release() throws Exception; boolean held(); }
    public interface Factory { Lock create() throws Exception; }
    private final Factory factory;
    private volatile Lock lock;
    private volatile boolean requested, held;
    /**
     * Makes sure acquire is tried only once per requested period. It is reset only when the
     * request drops, so a failed acquire is not retried on later updates until then.
     */
    private boolean attempted;
    private volatile String lastError = "";

    public InputWifiLease(Factory factory) { this.factory = factory; }

    public void update(boolean inputVisible, boolean multiplayerConnected) {
        requested = shouldRequest(inputVisible, multiplayerConnected);
        try {
            if (!requested) {
                held = false;
                if (lock != null && lock.held()) lock.release();
                attempted = false;
                return;
            }
            if (!attempted) {
                attempted = true;
                lastError = "";
                if (lock == null) lock = factory.create();
                lock.acquire();
                held = lock.held();
            } else if (lock != null && lock.held()) {
                lock.refresh();
                held = lock.held();
            }
        } catch (Exception e) {
            lastError = e.getClass().getSimpleName();
            held = false;
            if (requested && lock != null && lock.held()) {
                try { lock.release(); } catch (Exception ignored) {}
            }
        }
    }

    public boolean requested() { return requested; }
    public boolean held() { return held; }
    public String error() { return lastError; }

    public static boolean shouldRequest(boolean inputVisible, boolean multiplayerConnected) {
        return inputVisible && multiplayerConnected;
    }
}
