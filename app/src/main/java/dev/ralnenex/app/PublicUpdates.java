/*
 * Shows a one-row update strip with a status dot, a one-line notice and an action button, visible
 * only while an update is available or the notes of a finished update are waiting. Two sources
 * feed it: accept() takes a locally reported update item, and, while ordinaryOwned() holds, a
 * main-thread poll runs a "prepare" exchange on a single worker thread and hands any package it
 * finds to UpdateInstaller. Worker results are posted back through the main Handler, and render()
 * recomputes visibility and text from the flags and then runs both registered callbacks. The host
 * must call resume() and pause() with its lifecycle, then close() once at the end.
 */
package dev.ralnenex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PublicUpdates extends LinearLayout {
    public static final String PUBLIC_REPOSITORY = "https://downloads.example/updates";
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final View dot;
    private final TextView notice;
    private final Button update;
    private boolean active;
    private boolean closed;
    private boolean checking;
    private boolean retryRequested;
    private boolean available;
    private boolean publicAvailable;
    private boolean failed;
    private boolean awaitingPermission;
    private boolean receiptShown;
    /**
     * Installer session whose confirmation was already opened automatically, so each pending
     * session is launched at most once; MIN_VALUE means none.
     */
    private int autoLaunchedSession = Integer.MIN_VALUE;
    /**
     * elapsedRealtime deadline before which poll skips a check; setting it to zero makes the next
     * poll check at once.
     */
    private long nextCheck;
    private Process child;
    private JSONArray notes = new JSONArray();
    /**
     * Notes of an update installed since this version last ran, loaded from the "updates"
     * preferences; non-null makes updated() true until it is viewed.
     */
    private JSONArray receipt;
    private JSONObject localNotice;
    private AlertDialog notesDialog;
    private Operation localAction;
    private Runnable onChanged;
    private Runnable onVisibilityChanged;
    private final Runnable installerListener = this::onInstallerStateChanged;

    /**
     * Action passed in through accept(); here it runs "update" or "update/viewed" and reports
     * success through done.
     */
    interface Operation { void run(String project, Consumer<Boolean> done); }

    PublicUpdates(Activity owner) {
        super(owner);
        activity = owner;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(dp(44));
        dot = new View(owner);
        LayoutParams dotParams = new LayoutParams(dp(6), dp(6));
        dotParams.setMarginEnd(dp(6));
        addView(dot, dotParams);
        notice = new TextView(owner);
        notice.setTextSize(12.5f);
        notice.setTypeface(android.graphics.Typeface.DEFAULT);
        notice.setAlpha(1f);
        notice.setSingleLine(true);
        notice.setEllipsize(TextUtils.TruncateAt.END);
        addView(notice, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        update = new Button(owner);
        update.setAllCaps(false);
        update.setTextSize(12.5f);
        update.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        update.setAlpha(1f);
        addView(update, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        update.setOnClickListener(v -> showNotes());
        setOnClickListener(v -> { if (updated()) showNotes(); });
        SharedPreferences stored = owner.getSharedPreferences("updates", Activity.MODE_PRIVATE);
        // A stored receipt is loaded only when the saved "from" code differs from the running one;
        // for example from=41 with running code 42 loads it. An unreadable or empty receipt clears
        // the whole preference file.
        if (stored.contains("receipt") && stored.getLong("from", -1) != versionCode()) {
            try { receipt = new JSONArray(stored.getString("receipt", "[]")); } catch (JSONException ignored) {}
            if (receipt == null || receipt.length() == 0) { receipt = null; stored.edit().clear().apply(); }
        }
        render();
        UpdateJob.schedule(owner);
    }

    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    void onVisibilityChange(Runnable changed) { onVisibilityChanged = changed; }

    void applyAppearance() { render(); }
    View dotView() { return dot; }
    TextView noticeView() { return notice; }
    Button actionButton() { return update; }

    private long versionCode() {
        // Any lookup failure yields -1.
        try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode(); }
        catch (Exception ignored) { return -1; }
    }

    private boolean ordinaryOwned() {
        return !PUBLIC_REPOSITORY.isEmpty() && UpdateOwnership.ordinary(activity);
    }

    /**
     * The strip can show if there is a local item, a pending receipt, or the public update path is
     * owned.
     */
    private boolean enabled() { return localNotice != null || receipt != null || ordinaryOwned(); }

    void onChange(Runnable changed) { onChanged = changed; }

    /**
     * True while an installer confirmation is pending or an update is known, and only on the
     * public update path.
     */
    boolean authorizationNeeded() {
        if (!ordinaryOwned()) return false;
        if (UpdateInstaller.confirmationPending(activity)) return true;
        return available;
    }

    /**
     * Order matters: reopen a pending confirmation first; if installs are not allowed yet, set
     * awaitingPermission so resume() continues after the permission screen; otherwise start an
     * explicit install. Any exception shows the failed state.
     */
    void authorize() {
        if (!ordinaryOwned()) return;
        try {
            if (UpdateInstaller.confirmationPending(activity) && UpdateInstaller.launchConfirmation(activity)) return;
            if (!UpdateInstaller.allowed(activity)) {
                awaitingPermission = true;
                UpdateInstaller.authorize(activity);
                return;
            }
            awaitingPermission = false;
            triggerInstall(true);
        } catch (Exception ignored) { failed = true; render(); }
    }

    private boolean updated() {
        // A known update hides the completed state. Because && binds tighter than ||, the local
        // item counts only when its "updated" flag is true.
        if (available) return false;
        return receipt != null || localNotice != null && localNotice.optBoolean("updated");
    }

    /**
     * The operation is stored even when the response has no "update" item. Off the public path the
     * local item alone sets available and notes, and notes may become null. On it, availability is
     * OR-ed with the last public result, so publicAvailable=true with a local false keeps
     * available true, and notes change only for a non-empty list.
     */
    void accept(JSONObject response, Operation operation) {
        localAction = operation;
        JSONObject item = response.optJSONObject("update");
        if (item == null) return;
        localNotice = item;
        if (!ordinaryOwned()) {
            available = item.optBoolean("available");
            notes = item.optJSONArray("notes");
            render();
            return;
        }
        boolean previous = available;
        boolean current = item.optBoolean("available");
        available = publicAvailable || current;
        JSONArray latest = item.optJSONArray("notes");
        if (current && latest != null && latest.length() > 0) notes = latest;
        render();
        // A newly reported update triggers an immediate check instead of waiting for the next poll.
        if (!previous && current && active && !closed && !checking) {
            // Zeroing the deadline makes poll check at once; removing before posting stops a
            // second self-reposting poll chain.
            nextCheck = 0;
            main.removeCallbacks(poll);
            main.post(poll);
        }
    }

    private void showNotes() {
        // Guards against stacking a second dialog on repeated taps.
        if (notesDialog != null && notesDialog.isShowing()) return;
        boolean finished = updated();
        // The finished state prefers the stored receipt and falls back to the current notes.
        JSONArray source = finished && receipt != null ? receipt : notes;
        StringBuilder body = new StringBuilder();
        for (int i = 0; source != null && i < source.length(); i++) {
            if (i > 0) body.append("\n");
            body.append("•  ").append(source.optString(i));
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(UiText.text(body.length() == 0 ? "update_no_notes" : "update_fixes"))
                .setMessage(body.toString());
        // Only a pending update gets an install button: the public path authorizes, otherwise the
        // local operation runs and a false result shows the failed state.
        if (!finished) dialog.setPositiveButton(UiText.text("update_now"), (item, which) -> {
            if (ordinaryOwned()) authorize();
            else if (localNotice != null && localAction != null) {
                localAction.run("update", ok -> { if (!ok) { failed = true; render(); } });
            } else {
                authorize();
            }
        });
        else dialog.setPositiveButton(android.R.string.ok, null);
        notesDialog = dialog.create();
        notesDialog.setOnDismissListener(item -> notesDialog = null);
        notesDialog.show();
        // Opening a receipt consumes it.
        if (finished) receiptViewed();
    }

    /**
     * Drops the stored receipt and its preference file, then tells the local side the finished
     * update was seen.
     */
    private void receiptViewed() {
        if (receipt != null) {
            receipt = null;
            activity.getSharedPreferences("updates", Activity.MODE_PRIVATE).edit().clear().apply();
        }
        if (localNotice != null && localNotice.optBoolean("updated") && localAction != null) {
            localAction.run("update/viewed", ok -> { });
        }
    }

    /**
     * Keeps a 48dp minimum touch target with end-aligned text and start padding only.
     */
    private static void textButton(Button target, int color, int ripple) {
        float density = target.getResources().getDisplayMetrics().density;
        int height = Math.round(48 * density);
        int innerPadding = Math.round(12 * density);
        target.setStateListAnimator(null);
        target.setMinWidth(height);
        target.setMinimumWidth(height);
        target.setMinHeight(height);
        target.setMinimumHeight(height);
        target.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        target.setBackground(WorkspacePanel.footerRipple(target.getContext(), ripple));
        target.setPaddingRelative(innerPadding, 0, 0, 0);
        target.setTextColor(color);
        target.setAlpha(1f);
    }

    private void render() {
        // Hidden unless a source is enabled and there is either a known update or a finished one
        // to report.
        setVisibility(enabled() && (available || updated()) ? VISIBLE : GONE);
        boolean dark = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        int rippleColor = dark ? 0xffe3eade : 0xff1d291b;
        int noticeColor = dark ? 0xff93a08e : 0xff5e6b5a;
        int actionColor = dark ? 0xff6bb861 : 0xff32642e;
        GradientDrawable dotBackground = new GradientDrawable();
        dotBackground.setShape(GradientDrawable.OVAL);
        dotBackground.setColor(actionColor);
        dot.setBackground(dotBackground);
        // The dot marks only a pending update, never the finished state.
        dot.setVisibility(updated() ? GONE : VISIBLE);
        notice.setTextColor(noticeColor);
        notice.setAlpha(1f);
        textButton(update, actionColor, rippleColor);
        // The failure text replaces the status; otherwise the label suffix is appended.
        notice.setText(failed
                ? UiText.text("update_failed")
                : UiText.text(updated() ? "update_completed" : "update_available") + label());
        update.setText(updated() ? getContext().getString(R.string.update_view_action) : UiText.text("update_action"));
        update.setVisibility(VISIBLE);
        // Records that the finished state was on screen while active, so pause() can consume the
        // receipt.
        if (updated() && active) receiptShown = true;
        if (onVisibilityChanged != null) onVisibilityChanged.run();
        if (onChanged != null) onChanged.run();
    }

    private String label() {
        // For example a label "beta" gives " · beta"; a missing item or label gives nothing.
        String item = localNotice == null ? "" : localNotice.optString("label");
        return item.isEmpty() ? "" : " · " + item;
    }

    @Override protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        render();
    }

    /**
     * Runs on every installer state change. When nothing is pending, the remembered session is
     * reset so a later one can launch again. While active, each new session's confirmation is
     * opened once, and a failed launch shows the failed state.
     */
    private void onInstallerStateChanged() {
        if (closed) return;
        render();
        if (!ordinaryOwned() || !UpdateInstaller.confirmationPending(activity)) {
            autoLaunchedSession = Integer.MIN_VALUE;
            return;
        }
        if (!active) return;
        int session = UpdateInstaller.pendingSession(activity);
        if (session == autoLaunchedSession) return;
        autoLaunchedSession = session;
        if (!UpdateInstaller.launchConfirmation(activity)) {
            failed = true;
            render();
        }
    }

    void resume() {
        active = true;
        // The installer listener is registered only on the public path; pause() and close() remove
        // it.
        if (ordinaryOwned()) UpdateInstaller.setListener(installerListener);
        render();
        // Returning from the install permission screen resumes the requested install once allowed.
        if (awaitingPermission) {
            awaitingPermission = false;
            if (ordinaryOwned() && UpdateInstaller.allowed(activity)) triggerInstall(true);
        }
        // Removing first keeps a single poll chain, and posting checks right away if the deadline
        // has passed.
        main.removeCallbacks(poll);
        main.post(poll);
    }

    void pause() {
        active = false;
        UpdateInstaller.clearListener(installerListener);
        main.removeCallbacks(poll);
        // A finished update shown during this visit counts as viewed once the screen is left.
        if (receiptShown && updated()) {
            receiptViewed();
            render();
        }
    }

    void close() {
        // Set first so results posted later return early; shutdownNow interrupts the worker, which
        // checks for interruption before installing.
        closed = true;
        UpdateInstaller.clearListener(installerListener);
        if (notesDialog != null) notesDialog.dismiss();
        pause();
        worker.shutdownNow();
        synchronized (this) { if (child != null) child.destroy(); }
    }
    /**
     * Reposts itself every 60 seconds and stops once inactive, closed or off the public path. The
     * deadline also counts checks started elsewhere: an explicit install at 10 s sets it to 70 s,
     * so a poll at 30 s skips.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!active || closed || !ordinaryOwned()) return;
            if (SystemClock.elapsedRealtime() >= nextCheck) {
                nextCheck = SystemClock.elapsedRealtime() + 60_000L;
                triggerInstall(false);
            }
            main.postDelayed(this, 60_000L);
        }
    };

    /**
     * Explicit calls clear the installer backoff and the failed state first. Only one check runs
     * at a time: an explicit call during a check requests one retry, while an automatic one is
     * dropped.
     */
    private void triggerInstall(boolean explicit) {
        if (closed || !ordinaryOwned()) return;
        if (explicit) {
            UpdateInstaller.clearBackoff(activity);
            failed = false;
            render();
        }
        if (checking) {
            if (explicit) retryRequested = true;
            return;
        }
        checking = true;
        nextCheck = SystemClock.elapsedRealtime() + 60_000L;
        worker.execute(() -> {
            try {
                JSONObject item = exchange("prepare");
                boolean found = item.optBoolean("available");
                // Install only if close() has not interrupted the worker, the public path still
                // applies and a package was found.
                if (!Thread.currentThread().isInterrupted() && ordinaryOwned() && found) {
                    if (explicit) UpdateInstaller.clearBackoff(activity);
                    UpdateInstaller.install(activity, item.optString("package"), item.optString("sha256"),
                            item.optJSONArray("notes"));
                }
                main.post(() -> {
                    // Cleared before the closed test, so the flag cannot stay set.
                    checking = false;
                    if (closed) return;
                    // The public result overrides both flags, so a later accept() keeps a found
                    // update visible.
                    publicAvailable = found;
                    available = found;
                    if (item.optJSONArray("notes") != null) notes = item.optJSONArray("notes");
                    failed = false;
                    render();
                    if (retryRequested) {
                        retryRequested = false;
                        // After success, retry only when no confirmation is waiting, so a prepared
                        // update is not prepared again.
                        if (!UpdateInstaller.confirmationPending(activity)) triggerInstall(true);
                    }
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    checking = false;
                    if (closed) return;
                    failed = true;
                    render();
                    if (retryRequested) {
                        retryRequested = false;
                        // After a failure, the requested retry runs without condition.
                        triggerInstall(true);
                    }
                });
            }
        });
    }

    /**
     * Runs one named exchange through UpdateTransport; it may throw, and each caller above catches
     * it.
     */
    private JSONObject exchange(String operation) throws Exception { return UpdateTransport.exchange(activity, operation); }
}
