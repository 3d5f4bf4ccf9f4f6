/*
 * Shows the state of one file transfer as a floating card: a title and an optional detail line, a
 * status glyph drawn by the nested dot view, a progress bar, and buttons to share or to
 * cancel/close. The owner calls apply with each JSON status snapshot. apply records the generation
 * and state, rebuilds the list of saved URIs, chooses between a determinate and an indeterminate
 * bar, and restarts the auto-dismiss timer only when the generation or state changes. A dismissal,
 * whether by timer or by button, records the generation/state pair that was showing, so later
 * snapshots of the same finished transfer stay hidden. The Listener receives cancel and share
 * requests, and shareUris is a static helper that opens the system chooser.
 */
package dev.ralnenex.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FileTransferCapsule extends LinearLayout {
    /**
     * Button callbacks. onCancel receives the generation that was showing when the action button
     * was pressed and is not raised in the complete state. onShare receives a new list copied from
     * the saved URIs.
     */
    public interface Listener {
        void onCancel(long generation);
        void onShare(ArrayList<Uri> uris);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final StatusDot dot;
    private final TextView title;
    private final TextView detail;
    private final Button shareBtn;
    private final Button actionBtn;
    private final ProgressBar bar;

    /**
     * currentGen and currentState hold the last snapshot that apply accepted. The dismissed pair
     * holds what was showing at the last dismissal. apply compares the two to keep a closed
     * terminal transfer from reappearing.
     */
    private long currentGen;
    private long dismissedGen;
    private String currentState = "";
    private String dismissedState = "";
    /**
     * Cleared and rebuilt on every accepted snapshot, and cleared on a null reset. The share
     * button reads it only when it is non-empty.
     */
    private ArrayList<Uri> savedUris = new ArrayList<>();

    /**
     * Records the same dismissed pair as a manual close, but never calls the listener, so a
     * timed-out card does not cancel anything.
     */
    private final Runnable autoDismiss = () -> {
        dismissedGen = currentGen;
        dismissedState = currentState;
        setVisibility(GONE);
    };

    /**
     * The card is laid out as a horizontal row (dot, text column, share, action) above a 4dp
     * progress bar. It starts GONE and becomes visible only when apply receives a status with a
     * message.
     */
    public FileTransferCapsule(Context ctx, Listener listener) {
        super(ctx);
        this.listener = listener;
        setOrientation(VERTICAL);
        setPadding(dp(16), dp(12), dp(12), dp(12));
        setElevation(dp(6));
        setVisibility(GONE);

        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);

        dot = new StatusDot(ctx);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(16), dp(16));
        dotParams.setMarginEnd(dp(8));
        row.addView(dot, dotParams);

        LinearLayout textCol = new LinearLayout(ctx);
        textCol.setOrientation(VERTICAL);
        title = new TextView(ctx);
        title.setTextSize(13.5f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // "tnum" asks for tabular, fixed-width digits, so changing counts and percentages do not
        // make the text shift.
        title.setFontFeatureSettings("tnum");
        textCol.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        detail = new TextView(ctx);
        detail.setTextSize(12);
        detail.setSingleLine(true);
        // Middle ellipsizing keeps both the start and the end of a long detail string visible.
        detail.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        detail.setFontFeatureSettings("tnum");
        detail.setVisibility(GONE);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        detailParams.topMargin = dp(2);
        textCol.addView(detail, detailParams);
        // Zero width with weight 1 lets the text column take only the space the buttons leave, so
        // a long title is truncated instead of pushing the buttons off the row.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        textParams.setMarginEnd(dp(4));
        row.addView(textCol, textParams);

        shareBtn = makeCapsuleButton(ctx, UiText.text("files_share_action"));
        shareBtn.setVisibility(GONE);
        shareBtn.setOnClickListener(v -> {
            if (!savedUris.isEmpty() && this.listener != null)
                this.listener.onShare(new ArrayList<>(savedUris));
        });
        row.addView(shareBtn, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        actionBtn = makeCapsuleButton(ctx, UiText.text("activation_cancel"));
        actionBtn.setOnClickListener(v -> dismissOrCancel());
        row.addView(actionBtn, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        bar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(4));
        barParams.topMargin = dp(8);
        addView(bar, barParams);
        applyAppearance();
    }

    /**
     * Converts dp to pixels by rounding. For example, at density 2.75, dp(16) is round(44.0) = 44
     * and dp(12) is round(33.0) = 33.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Makes flat text buttons with no background and no press-elevation animator. Both the
     * TextView minimums and the View minimums are set to 48dp, because each stores its own limit.
     */
    private Button makeCapsuleButton(Context ctx, String label) {
        Button button = new Button(ctx);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(12.5f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackground(null);
        button.setStateListAnimator(null);
        button.setMinWidth(dp(48));
        button.setMinimumWidth(dp(48));
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(10), 0, dp(10), 0);
        return button;
    }

    public Button cancelButton() { return actionBtn; }

    public Button shareButton() { return shareBtn; }

    public TextView titleView() { return title; }

    public TextView detailView() { return detail; }

    public ProgressBar progressBar() { return bar; }

    /**
     * Parameters for placing the card bottom-centred in a FrameLayout, 60dp above the bottom. The
     * width is min(screen − 32dp, 380dp). For example, with a 1080px screen at density 2.75:
     * min(1080 − 88, 1045) = 992px.
     */
    public FrameLayout.LayoutParams overlayLayoutParams() {
        int width = getResources().getDisplayMetrics().widthPixels;
        int maxWidth = Math.min(width - dp(32), dp(380));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = dp(60);
        return params;
    }

    /**
     * Reads fresh colors from a new Material on each call; it runs from the constructor and at the
     * end of every accepted apply. The stroke uses max(1, dp(1)), so the border is at least one
     * pixel wide even at low density.
     */
    public void applyAppearance() {
        Material material = new Material(getContext());
        GradientDrawable background = new GradientDrawable();
        background.setColor(material.card);
        background.setCornerRadius(dp(12));
        background.setStroke(Math.max(1, dp(1)), material.stroke);
        setBackground(background);

        boolean failed = "failed".equals(currentState);
        dot.configure(currentState, material.primary, material.warning);
        title.setTextColor(failed ? material.warning : material.onSurface);
        detail.setTextColor(material.onSurfaceVariant);
        shareBtn.setTextColor(material.link);
        actionBtn.setTextColor(material.onSurfaceVariant);

        bar.setProgressTintList(ColorStateList.valueOf(material.primary));
        bar.setIndeterminateTintList(ColorStateList.valueOf(material.primary));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(material.surfaceInset));
    }

    /**
     * A null status resets the current pair, the timer and the URIs, but keeps the dismissed pair.
     * Because of that, a transfer that was closed stays hidden if the same terminal snapshot
     * arrives again.
     */
    public void apply(JSONObject status) {
        if (status == null) {
            main.removeCallbacks(autoDismiss);
            currentGen = 0;
            currentState = "";
            savedUris.clear();
            setVisibility(GONE);
            return;
        }

        long gen = status.optLong("generation", 0);
        String state = status.optString("state", "");
        String message = status.optString("message", "");
        // An empty message hides the card without touching the current state or the timer.
        if (message.isEmpty()) { setVisibility(GONE); return; }
        // Suppression applies only to the terminal states. For example, after closing generation 5
        // while it was "failed", another gen 5 "failed" snapshot stays hidden, while gen 6 is
        // shown. A non-terminal state matching the dismissed pair is shown again.
        if (gen == dismissedGen && state.equals(dismissedState)) {
            if ("complete".equals(state) || "failed".equals(state)) {
                setVisibility(GONE);
                return;
            }
        }

        // Computed before the fields are overwritten. The timer below is restarted only on a real
        // change, not on every progress tick.
        boolean changed = gen != currentGen || !state.equals(currentState);
        currentGen = gen;
        currentState = state;
        boolean failed = "failed".equals(state);
        boolean complete = "complete".equals(state);

        title.setText(message);
        String detailText = status.optString("detail", "");
        detail.setText(detailText);
        detail.setVisibility(detailText.isEmpty() ? GONE : VISIBLE);

        // Blank entries are skipped, and a missing "saved_uris" array leaves the list empty, which
        // keeps the share button hidden.
        savedUris.clear();
        JSONArray uris = status.optJSONArray("saved_uris");
        if (uris != null) {
            for (int i = 0; i < uris.length(); i++) {
                String uri = uris.optString(i, "");
                if (!uri.isEmpty()) savedUris.add(Uri.parse(uri));
            }
        }
        shareBtn.setVisibility(complete && !savedUris.isEmpty() ? VISIBLE : GONE);
        // Only the label changes with the state. dismissOrCancel still decides from currentState
        // whether to call onCancel.
        actionBtn.setText(failed || complete
                ? UiText.text("close_action")
                : UiText.text("activation_cancel"));

        if (failed || complete) {
            bar.setVisibility(GONE);
        } else {
            bar.setVisibility(VISIBLE);
            long total = status.optLong("total", 0);
            // A determinate bar needs a positive total and a state other than preparing or
            // applying. For example, received 512 of total 2048 gives round(25.0) = 25. A received
            // count larger than the total is clamped to 100 before the int cast.
            if (total > 0 && !"preparing".equals(state) && !"applying".equals(state)) {
                bar.setIndeterminate(false);
                int pct = (int) Math.min(100, Math.round(status.optLong("received", 0) * 100.0 / total));
                bar.setProgress(pct);
            } else {
                bar.setIndeterminate(true);
            }
        }

        applyAppearance();
        setVisibility(VISIBLE);

        // A change clears any pending dismissal, even when the new status has no delay. A missing
        // or non-positive "auto_dismiss_ms" leaves the card up.
        if (changed) {
            main.removeCallbacks(autoDismiss);
            int delay = status.optInt("auto_dismiss_ms", 0);
            if (delay > 0) main.postDelayed(autoDismiss, delay);
        }
    }

    /**
     * Saves the pair before hiding, so the dismissal matches what the user saw. onCancel runs for
     * every state except "complete", including "failed", where the button is labeled close.
     */
    private void dismissOrCancel() {
        main.removeCallbacks(autoDismiss);
        long generation = currentGen;
        String state = currentState;
        dismissedGen = generation;
        dismissedState = state;
        setVisibility(GONE);
        if (!"complete".equals(state) && listener != null) {
            listener.onCancel(generation);
        }
    }

    public static void shareUris(Context ctx, ArrayList<Uri> uris) {
        if (ctx == null || uris == null || uris.isEmpty()) return;
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            String type = ctx.getContentResolver().getType(uris.get(0));
            intent.setType(type == null || type.isEmpty() ? "*/*" : type);
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.setType("*/*");
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(Intent.createChooser(intent, UiText.text("files_share_action")));
    }

    /**
     * Draws a glyph for the state into a 16dp square: a checkmark for complete, an exclamation
     * mark for failed, and a filled 4dp-radius dot for every other state. All offsets are dp
     * values from the center, scaled by density.
     */
    private static final class StatusDot extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String state = "";
        private int greenColor;
        private int warningColor;

        StatusDot(Context ctx) {
            super(ctx);
        }

        /**
         * A null state is stored as "", so it draws the default dot. invalidate schedules a redraw
         * with the new colors.
         */
        void configure(String state, int greenColor, int warningColor) {
            this.state = state == null ? "" : state;
            this.greenColor = greenColor;
            this.warningColor = warningColor;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float centerX = width / 2f;
            float centerY = height / 2f;
            float density = getResources().getDisplayMetrics().density;

            if ("complete".equals(state)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2f * density);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setColor(greenColor);

                Path check = new Path();
                check.moveTo(centerX - 4.5f * density, centerY + 0.5f * density);
                check.lineTo(centerX - 1.2f * density, centerY + 3.6f * density);
                check.lineTo(centerX + 4.8f * density, centerY - 3.6f * density);
                canvas.drawPath(check, paint);
            } else if ("failed".equals(state)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2f * density);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(warningColor);
                // The exclamation mark is a rounded vertical stroke from 4.5dp above the center to
                // 1dp below it, plus a filled 1.2dp dot 4dp below the center.
                canvas.drawLine(centerX, centerY - 4.5f * density, centerX, centerY + 1f * density, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX, centerY + 4f * density, 1.2f * density, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(greenColor);
                canvas.drawCircle(centerX, centerY, 4f * density, paint);
            }
        }
    }
}
