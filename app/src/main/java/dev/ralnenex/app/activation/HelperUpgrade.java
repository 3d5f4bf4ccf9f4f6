/*
 * Decides whether a running helper build can be swapped for the installed one, driven through the
 * Runtime callbacks. idle counts the helper as free only when no jobs or interactive sessions
 * exist and its version agrees with the installed and active builds where those apply.
 */
package dev.ralnenex.app.activation;

import java.io.IOException;

public final class HelperUpgrade {
    public static final long RETRY_MS = 1_000;

    public enum Result {CURRENT, BUSY, REPLACED}

    public interface Runtime {
        String version() throws Exception;
        boolean idle() throws Exception;
        void prepare() throws Exception;
        void replace() throws Exception;
    }

    public static boolean idle(String running, boolean embed, String installed, String active,
                               int jobs, int interactive) {
        return (!embed || running.equals(installed)) && (active.isEmpty() || running.equals(active))
                && jobs == 0 && interactive == 0;
    }

    public static Result run(String installed, Runtime runtime) throws Exception {
        String running = runtime.version();
        if (installed.isEmpty() || running.isEmpty()) throw new IOException("build_unknown");
        if (installed.equals(running)) return Result.CURRENT;
        // idle is checked before and after prepare, so work that starts during preparation yields
        // BUSY and replace is skipped.
        if (!runtime.idle()) return Result.BUSY;
        runtime.prepare();
        if (!runtime.idle()) return Result.BUSY;
        runtime.replace();
        return Result.REPLACED;
    }
}
