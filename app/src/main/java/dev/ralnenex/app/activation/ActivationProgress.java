/*
 * Works out which activation step to show from a snapshot of device facts passed to update,
 * keeping start times between calls so some steps are timed. update checks in a fixed priority: a
 * running listener first, then the computer-driven checks, then the on-device developer, wireless
 * and pairing checks. The last of these ends in STARTING, which becomes RETRY after
 * STARTING_LIMIT_MS. message maps a step to string keys, and waitSlow separately times an idle
 * PAIR step.
 */
package dev.ralnenex.app.activation;

public final class ActivationProgress {
    public static final long STARTING_LIMIT_MS = 90_000L;
    public static final long WAIT_SELF_CHECK_MS = 8_000L;

    public enum Pairing {USABLE, MISSING, REJECTED}

    public enum Step {DEVELOPER, WIRELESS, PAIR, STARTING, RETRY, READY, RESTORE, SCAN, RESCAN, DONE}

    private Step step = Step.DEVELOPER;
    /**
     * Each start time is -1 while its timer is not running, so the next call that reaches the
     * timed step starts counting from that call's now.
     */
    private long readySince = -1;
    private long startingSince = -1;
    private long waitingSince = -1;

    /**
     * A stored pairing is usable even when state is authorization_required, so REJECTED is only
     * reported when nothing is stored and the exists-without-stored case has not already decided.
     */
    public static Pairing pairing(boolean stored, boolean exists, boolean identity,
                                  String state, boolean serviceTrusted) {
        if (exists && !stored) return identity ? Pairing.USABLE : Pairing.MISSING;
        if (stored) return Pairing.USABLE;
        if ("authorization_required".equals(state)) return Pairing.REJECTED;
        return serviceTrusted ? Pairing.USABLE : Pairing.MISSING;
    }

    public Step update(boolean developer, boolean wireless, Pairing pairing, boolean computer, boolean identity,
                       boolean listener, long now) {
        // Without identity a live listener goes straight to DONE; otherwise READY is held for
        // 2,000 ms, e.g. first seen at now=10_000 gives READY until now=12_000, then DONE.
        if (listener) {
            startingSince = -1;
            if (!identity) {
                readySince = -1;
                return step = Step.DONE;
            }
            if (readySince < 0) readySince = now;
            if (now - readySince >= 2_000) return step = Step.DONE;
            return step = Step.READY;
        }
        readySince = -1;
        boolean paired = pairing == Pairing.USABLE;
        // When unpaired, the computer path sends a device with identity to PAIR or WIRELESS, and
        // one without identity to SCAN, or to RESCAN after REJECTED; when paired but wireless is
        // off, it gives RESTORE.
        if (computer) {
            if (!wireless && !developer) {
                startingSince = -1;
                return step = Step.DEVELOPER;
            }
            if (!paired) {
                startingSince = -1;
                if (!developer) return step = Step.DEVELOPER;
                if (identity) return step = wireless ? Step.PAIR : Step.WIRELESS;
                return step = pairing == Pairing.REJECTED ? Step.RESCAN : Step.SCAN;
            }
            if (!wireless) {
                startingSince = -1;
                return step = Step.RESTORE;
            }
            if (!identity) return step = Step.DONE;
        }
        if (!computer && !developer) {
            startingSince = -1;
            return step = Step.DEVELOPER;
        }
        if (!wireless) {
            startingSince = -1;
            return step = Step.WIRELESS;
        }
        if (!paired) {
            startingSince = -1;
            return step = Step.PAIR;
        }
        // The start time survives across calls, e.g. first reaching here at now=5_000 gives
        // STARTING until now=95_000, then RETRY.
        if (startingSince < 0) startingSince = now;
        return step = now - startingSince >= STARTING_LIMIT_MS ? Step.RETRY : Step.STARTING;
    }

    /**
     * Returns {title key, body key, button key or null}, or null for steps with no message;
     * openFailure only changes the RETRY body.
     */
    public static String[] message(Step step, boolean openFailure) {
        return switch (step) {
            case STARTING -> new String[]{"activation_conn_title", "activation_conn_body", null};
            case READY -> new String[]{"activation_ok_title", "activation_ok_body", null};
            case RETRY -> new String[]{"activation_fail_title",
                    openFailure ? "activation_fail_device_body" : "activation_fail_body",
                    "activation_scan_again"};
            case RESTORE -> new String[]{"activation_restore_title", "activation_restore_body",
                    "activation_open_wireless"};
            case SCAN -> new String[]{"activation_scan_title", "activation_scan_body",
                    "activation_scan_button"};
            case RESCAN -> new String[]{"activation_rescan_title", "activation_rescan_body",
                    "activation_scan_again"};
            case DEVELOPER, WIRELESS, PAIR, DONE -> null;
        };
    }

    public static String notice(boolean failed, boolean paused) {
        if (failed) return "activation_upgrade_failed";
        return paused ? "activation_not_starting" : null;
    }

    public void failed() {
        startingSince = -1;
        waitingSince = -1;
    }

    public void retry() {
        startingSince = -1;
        waitingSince = -1;
    }

    public long startingRemaining(long now) {
        return startingSince < 0 ? STARTING_LIMIT_MS : Math.max(0, STARTING_LIMIT_MS - (now - startingSince));
    }

    public long readyRemaining(long now) {
        return readySince < 0 ? 2_000 : Math.max(0, 2_000 - (now - readySince));
    }

    public boolean waitSlow(Step step, boolean active, long now) {
        if (step != Step.PAIR || active) {
            waitingSince = -1;
            return false;
        }
        if (waitingSince < 0) waitingSince = now;
        return now - waitingSince >= WAIT_SELF_CHECK_MS;
    }

    public long waitSlowRemaining(Step step, boolean active, long now) {
        // Unlike waitSlow this never starts the timer, so it reports 0 until waitSlow has run in
        // the PAIR state.
        if (step != Step.PAIR || active || waitingSince < 0) return 0;
        long elapsed = now - waitingSince;
        return elapsed >= WAIT_SELF_CHECK_MS ? 0 : WAIT_SELF_CHECK_MS - elapsed;
    }
}
