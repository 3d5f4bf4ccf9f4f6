/*
 * Builds a guided activation screen with two modes: a list of three system-settings steps, and a
 * centered result panel for waiting, failure and sign-in states. The host reports state through
 * the boolean setters and completed(). These only raise a dirty flag; nothing changes on screen
 * until the host calls show() with the current step. show() re-renders only when that flag, the
 * step or the Xiaomi variant changed. It then fills either the step list or the result panel,
 * points the SystemPage sketch at the matching settings screen and reapplies the palette.
 * onMeasure picks a side-by-side or stacked layout from the measured size, and button taps go back
 * to the host through Actions.
 */
package dev.ralnenex.app.activation;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.text.LineBreaker;
import android.os.LocaleList;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import dev.ralnenex.app.Material;
import dev.ralnenex.app.R;
import dev.ralnenex.app.UiText;

import java.util.Locale;

/**
 * Three layers stack inside this frame: a scrolling split holding the instruction column and the
 * art panel, the full-size result panel above it, and the close button pinned top-start. show()
 * keeps exactly one of split and result visible.
 */
public final class ActivationGuideView extends FrameLayout {
  /**
   * Callbacks into the host. primary() serves both the active step's button and the result panel's
   * button, except when the result panel asks for sign-in, so the meaning of a tap depends on the
   * step last passed to show(). dismiss() and signIn() do nothing unless overridden.
   */
  public interface Actions {
    void primary();

    default void dismiss() {
    }

    default void signIn() {
    }
  }

  private final Actions actions;
  private final LinearLayout split, column, steps, result, loginCard;
  private final TextView title, intro, resultTitle, resultBody, loginMessage;
  private final ProgressBar spinner;
  private final View badge;
  private final Button resultButton, loginButton, closeButton;
  private final SystemPage page;
  private final FrameLayout art;
  /**
   * Palette rebuilt by applyAppearance. buildSteps and pill read it, so it must be set before the
   * first show(); the constructor's final applyAppearance call ensures that.
   */
  private Material colors;
  /**
   * Last step passed to show(). It is null until then, which is why applyAppearance and
   * onConfigurationChanged check it before use.
   */
  private ActivationProgress.Step step;
  /**
   * dirty starts true so the first show() always renders. Each setter raises it only when its
   * value actually changes.
   */
  private boolean xiaomi, deviceFailure, lanIsolated, waitSlow, accountLoginRequired,
      developerDone, wirelessDone, dirty = true;

  /**
   * Builds every child once. Later updates only change text, visibility and backgrounds, except
   * the step rows, which buildSteps recreates on each render.
   */
  public ActivationGuideView(Context context, Actions actions) {
    super(context);
    this.actions = actions;
    ScrollView scroll = new ScrollView(context);
    scroll.setFillViewport(true);
    addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    split = new LinearLayout(context);
    split.setGravity(Gravity.CENTER_VERTICAL);
    scroll.addView(split, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    column = new LinearLayout(context);
    column.setOrientation(LinearLayout.VERTICAL);
    // Zero width with weight 1 splits the row evenly with the art panel when split is horizontal.
    // onMeasure switches the column to full width when stacked.
    split.addView(column, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    title = new TextView(context);
    title.setAccessibilityHeading(true);
    title.setBreakStrategy(LineBreaker.BREAK_STRATEGY_BALANCED);
    column.addView(title);
    intro = new TextView(context);
    intro.setTextSize(16);
    intro.setLineSpacing(dp(4), 1);
    LinearLayout.LayoutParams lead = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    lead.topMargin = dp(12);
    column.addView(intro, lead);

    loginCard = new LinearLayout(context);
    loginCard.setOrientation(LinearLayout.VERTICAL);
    loginCard.setPadding(dp(16), dp(16), dp(16), dp(16));
    loginMessage = new TextView(context);
    loginMessage.setText(R.string.activation_login_required);
    loginMessage.setTextSize(14);
    loginMessage.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    loginMessage.setLineSpacing(dp(3), 1);
    loginCard.addView(loginMessage, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    loginButton = filled(context);
    loginButton.setText(signInLabel());
    loginButton.setMinHeight(dp(48));
    loginButton.setMinimumHeight(dp(48));
    loginButton.setOnClickListener(v -> actions.signIn());
    LinearLayout.LayoutParams signInLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(48));
    signInLayout.topMargin = dp(12);
    loginCard.addView(loginButton, signInLayout);
    // Hidden until show() finds that sign-in is required while the step list is showing.
    loginCard.setVisibility(GONE);
    LinearLayout.LayoutParams accountLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    accountLayout.topMargin = dp(20);
    column.addView(loginCard, accountLayout);

    steps = new LinearLayout(context);
    steps.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams sequence = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    sequence.topMargin = dp(28);
    column.addView(steps, sequence);

    art = new FrameLayout(context);
    page = new SystemPage(context);
    art.addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    LinearLayout.LayoutParams visual = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
    visual.leftMargin = dp(48);
    // The 48dp left margin separates the sketch from the text column; it only matters in the wide,
    // horizontal layout, where the art is visible.
    split.addView(art, visual);

    result = new LinearLayout(context);
    result.setOrientation(LinearLayout.VERTICAL);
    result.setGravity(Gravity.CENTER);
    result.setPadding(dp(32), dp(32), dp(32), dp(32));
    spinner = new ProgressBar(context);
    result.addView(spinner, new LinearLayout.LayoutParams(dp(56), dp(56)));
    badge = new View(context);
    // The badge is a pure icon; resultTitle carries the meaning for accessibility services.
    badge.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    result.addView(badge, new LinearLayout.LayoutParams(dp(64), dp(64)));
    resultTitle = new TextView(context);
    resultTitle.setTextSize(24);
    resultTitle.setGravity(Gravity.CENTER);
    resultTitle.setAccessibilityHeading(true);
    LinearLayout.LayoutParams outcome = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    outcome.topMargin = dp(24);
    result.addView(resultTitle, outcome);
    resultBody = new TextView(context);
    resultBody.setTextSize(16);
    resultBody.setGravity(Gravity.CENTER);
    resultBody.setMaxWidth(dp(480));
    resultBody.setBreakStrategy(LineBreaker.BREAK_STRATEGY_BALANCED);
    LinearLayout.LayoutParams bodyLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    bodyLayout.topMargin = dp(8);
    result.addView(resultBody, bodyLayout);
    resultButton = filled(context);
    resultButton.setMinHeight(dp(48));
    resultButton.setMinimumHeight(dp(48));
    // The sign-in check runs at tap time, so the route follows the current accountLoginRequired
    // flag even if show() has not run since it changed.
    resultButton.setOnClickListener(v -> {
      if (requiresLoginOnResult()) {
        actions.signIn();
      } else {
        actions.primary();
      }
    });
    LinearLayout.LayoutParams cta = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(48));
    cta.topMargin = dp(24);
    result.addView(resultButton, cta);
    // Added after the scroll view so it draws above it and covers the whole frame when visible.
    addView(result, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    closeButton = new Button(context);
    closeButton.setAllCaps(false);
    closeButton.setTextSize(14);
    closeButton.setText(R.string.activation_cancel);
    closeButton.setBackgroundColor(Color.TRANSPARENT);
    closeButton.setMinWidth(0);
    closeButton.setMinimumWidth(0);
    closeButton.setPadding(dp(16), 0, dp(16), 0);
    closeButton.setOnClickListener(v -> actions.dismiss());
    // Added last so it stays above both the split and the result panel. Its 12dp margin plus 44dp
    // height takes the top 56dp, which onMeasure's minimum top padding of 66dp keeps clear of
    // content.
    LayoutParams dismiss = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(44), Gravity.START | Gravity.TOP);
    dismiss.leftMargin = dp(12);
    dismiss.topMargin = dp(12);
    addView(closeButton, dismiss);
    // Sets colors before any show() call can reach buildSteps.
    applyAppearance();
  }

  /**
   * Uses the first locale of the view's own configuration, falling back to the JVM default when
   * that list is empty.
   */
  private Locale currentLocale() {
    LocaleList locales = getResources().getConfiguration().getLocales();
    return locales.isEmpty() ? Locale.getDefault() : locales.get(0);
  }

  private String signInLabel() {
    return UiText.text("account_title", currentLocale());
  }

  /**
   * Converts density-independent units to whole pixels. Example: at density 2.75, dp(48) is 132
   * and dp(1.5f) rounds 4.125 to 4.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Uses the smaller screen dimension, so a phone counts as a phone in both orientations. Example:
   * 411x891dp gives 411, below 600.
   */
  private boolean phone() {
    Configuration config = getResources().getConfiguration();
    return Math.min(config.screenWidthDp, config.screenHeightDp) < 600;
  }

  /**
   * Shared base for filled buttons. Removing the state list animator drops the press elevation
   * animation, and the zero minimum width lets the button hug its text plus 24dp on each side.
   */
  private Button filled(Context context) {
    Button button = new Button(context);
    button.setAllCaps(false);
    button.setTextSize(14);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setStateListAnimator(null);
    button.setPadding(dp(24), 0, dp(24), 0);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    return button;
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    int width = MeasureSpec.getSize(widthSpec);
    int height = MeasureSpec.getSize(heightSpec);
    boolean wide = width >= dp(720) && width > height;
    split.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    int margin = phone() ? dp(24) : dp(wide ? 72 : 56);
    // The top padding never drops below 66dp, so the content starts under the close button.
    split.setPadding(margin, Math.max(margin, dp(66)), margin, margin);
    // The art panel appears only in the wide layout and only while the step list is showing.
    art.setVisibility(wide && !isResult() ? VISIBLE : GONE);
    LinearLayout.LayoutParams columnLayout = (LinearLayout.LayoutParams) column.getLayoutParams();
    columnLayout.width = wide ? 0 : LayoutParams.MATCH_PARENT;
    columnLayout.weight = wide ? 1 : 0;
    title.setTextSize(phone() ? 24 : 32);
    super.onMeasure(widthSpec, heightSpec);
  }

  /**
   * True when the network was reported as isolated during any pairing-phase step. A reported
   * device failure turns this off, so the step's failure copy is shown instead.
   */
  private boolean isIsolatedPairing() {
    return lanIsolated && !deviceFailure &&
        (step == ActivationProgress.Step.PAIR || step == ActivationProgress.Step.SCAN ||
            step == ActivationProgress.Step.RESCAN || step == ActivationProgress.Step.RETRY);
  }

  /**
   * Chooses between the result panel and the step list. A step uses the panel when
   * ActivationProgress.message returns copy for it with device failure assumed false; the
   * isolated-network case forces the panel for the pairing steps.
   */
  private boolean isResult() {
    return isIsolatedPairing() || ActivationProgress.message(step, false) != null;
  }

  /**
   * Sign-in takes over the result panel only during the scan and retry steps; on other steps the
   * login card in the step list handles it.
   */
  private boolean requiresLoginOnResult() {
    return accountLoginRequired && (step == ActivationProgress.Step.SCAN ||
        step == ActivationProgress.Step.RESCAN || step == ActivationProgress.Step.RETRY);
  }

  /**
   * Like the other setters, this only records the flag and marks the view dirty on change; the
   * screen updates on the next show().
   */
  public void deviceFailure(boolean value) {
    if (value != deviceFailure)
      dirty = true;
    deviceFailure = value;
  }

  public void lanIsolated(boolean value) {
    if (value != lanIsolated)
      dirty = true;
    lanIsolated = value;
  }

  public void waitSlow(boolean value) {
    if (value != waitSlow)
      dirty = true;
    waitSlow = value;
  }

  public void accountLoginRequired(boolean value) {
    if (value != accountLoginRequired)
      dirty = true;
    accountLoginRequired = value;
  }

  public boolean isAccountLoginRequired() {
    return accountLoginRequired;
  }

  /**
   * Returns the sign-in button inside the login card, which is only visible while the step list is
   * showing.
   */
  public Button loginActionButton() {
    return loginButton;
  }

  /**
   * Marks dirty if either completion flag changes.
   */
  public void completed(boolean developer, boolean wireless) {
    if (developer != developerDone || wireless != wirelessDone)
      dirty = true;
    developerDone = developer;
    wirelessDone = wireless;
  }

  /**
   * Returns early when nothing relevant changed, which avoids rebuilding the step rows on repeated
   * calls with the same state.
   */
  public void show(ActivationProgress.Step nextStep, boolean animate, boolean xiaomi, boolean keepFocus) {
    if (!dirty && step == nextStep && this.xiaomi == xiaomi)
      return;
    step = nextStep;
    this.xiaomi = xiaomi;
    dirty = false;
    boolean result = isResult();
    split.setVisibility(result ? GONE : VISIBLE);
    this.result.setVisibility(result ? VISIBLE : GONE);
    // Texts are set again on every render so a configuration change picks up the new locale and
    // the phone or tablet title.
    title.setText(phone() ? R.string.activation_title_phone : R.string.activation_title);
    intro.setText(R.string.activation_intro);
    loginMessage.setText(R.string.activation_login_required);
    loginButton.setText(signInLabel());
    // The login card is shown only on the step list; in the result panel, showResult covers
    // sign-in instead.
    loginCard.setVisibility((!result && accountLoginRequired) ? VISIBLE : GONE);
    if (result)
      showResult();
    else
      buildSteps();
    // Uses the same mapping as buildSteps: DEVELOPER is 0, WIRELESS is 1 and every other step is
    // 2, which keeps the index inside SystemPage's three-entry heading array.
    page.step = step == ActivationProgress.Step.DEVELOPER ? 0 :
        step == ActivationProgress.Step.WIRELESS ? 1 : 2;
    page.invalidate();
    // Runs after step is updated so the badge drawn by applyAppearance matches the new step.
    applyAppearance();
    // Makes onMeasure run again, so the art panel's visibility follows the new mode.
    requestLayout();
  }

  private void showResult() {
    // The STARTING step shows a spinner; every other result shows the badge in its place.
    spinner.setVisibility(step == ActivationProgress.Step.STARTING ? VISIBLE : GONE);
    badge.setVisibility(step == ActivationProgress.Step.STARTING ? GONE : VISIBLE);
    // Order matters here. The login prompt takes precedence over the isolated-network notice, and
    // both take precedence over the step's own message; a retry keeps its own, as below.
    if (requiresLoginOnResult()) {
      resultTitle.setText(R.string.activation_login_required);
      resultBody.setText(R.string.activation_code_wait);
      resultButton.setVisibility(VISIBLE);
      resultButton.setText(signInLabel());
      return;
    }
    if (isIsolatedPairing() && step != ActivationProgress.Step.RETRY) {
      resultTitle.setText(R.string.activation_isolated_title);
      resultBody.setText(R.string.activation_isolated_body);
      resultButton.setVisibility(VISIBLE);
      resultButton.setText(R.string.activation_open_usb_settings);
      return;
    }
    // copy holds resource names: the title, the body and an optional button label, which is null
    // when no button is needed. Unlike isResult, this lookup passes the real deviceFailure flag.
    String[] copy = ActivationProgress.message(step, deviceFailure);
    // A retry on an isolated network without a device failure keeps the retry title and button but
    // swaps in the isolated-network body.
    String key = (step == ActivationProgress.Step.RETRY && !deviceFailure && lanIsolated)
        ? "activation_fail_isolated_body" : copy[1];
    resultTitle.setText(text(copy[0]));
    resultBody.setText(text(key));
    resultButton.setVisibility(copy[2] == null ? GONE : VISIBLE);
    if (copy[2] != null)
      resultButton.setText(text(copy[2]));
  }

  /**
   * Resolves a string resource from its name at runtime, so names coming from ActivationProgress
   * have to match entries in the app's string resources.
   */
  private int text(String key) {
    return getResources().getIdentifier(key, "string", getContext().getPackageName());
  }

  /**
   * Recreates all three step rows on every call. Example: on WIRELESS, current is 1, so row 0
   * shows a check mark and its done label, row 1 is highlighted with its explanation and button,
   * and row 2 shows an outlined 3.
   */
  private void buildSteps() {
    steps.removeAllViews();
    Context context = getContext();
    int current = step == ActivationProgress.Step.DEVELOPER ? 0 :
        step == ActivationProgress.Step.WIRELESS ? 1 : 2;
    // The third step keeps the same label once done, and its button reuses the wireless settings
    // label.
    int[] labels = {R.string.activation_step1, R.string.activation_step2, R.string.activation_step3_scan};
    int[] completed = {R.string.activation_done1, R.string.activation_done2, R.string.activation_step3_scan};
    int[] detail = {xiaomi ? R.string.activation_explain1_xiaomi : R.string.activation_explain1,
        R.string.activation_explain2, R.string.activation_explain3};
    int[] action = {R.string.activation_open_developer, R.string.activation_open_wireless,
        R.string.activation_open_wireless};
    for (int number = 0; number < 3; number++) {
      // A row counts as done whenever it comes before the active one.
      boolean done = number < current || number == 0 && developerDone && current > 0 ||
          number == 1 && wirelessDone && current > 1;
      boolean active = number == current;
      LinearLayout row = new LinearLayout(context);
      row.setOrientation(LinearLayout.HORIZONTAL);
      TextView mark = new TextView(context);
      mark.setGravity(Gravity.CENTER);
      mark.setTextSize(13);
      mark.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
      GradientDrawable disc = new GradientDrawable();
      disc.setShape(GradientDrawable.OVAL);
      // Done rows get a filled container disc with a check mark, the active row a primary disc
      // with its number, and later rows an outlined ring.
      if (done) {
        disc.setColor(colors.primaryContainer);
        mark.setText("\u2713");
        mark.setTextColor(colors.onPrimaryContainer);
      } else if (active) {
        disc.setColor(colors.primary);
        mark.setText(String.valueOf(number + 1));
        mark.setTextColor(colors.onPrimary);
      } else {
        disc.setColor(Color.TRANSPARENT);
        disc.setStroke(dp(1.5f), colors.outline);
        mark.setText(String.valueOf(number + 1));
        mark.setTextColor(colors.onSurfaceVariant);
      }
      mark.setBackground(disc);
      mark.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      row.addView(mark, new LinearLayout.LayoutParams(dp(28), dp(28)));
      LinearLayout body = new LinearLayout(context);
      body.setOrientation(LinearLayout.VERTICAL);
      LinearLayout.LayoutParams lane = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
      lane.leftMargin = dp(16);
      row.addView(body, lane);
      TextView heading = new TextView(context);
      heading.setText(done ? completed[number] : labels[number]);
      heading.setTextSize(active ? 16 : 14);
      heading.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
      heading.setTextColor(active || done ? colors.onSurface : colors.onSurfaceVariant);
      heading.setMinHeight(dp(28));
      heading.setGravity(Gravity.CENTER_VERTICAL);
      body.addView(heading);
      if (active) {
        TextView explain = new TextView(context);
        explain.setText(detail[number]);
        explain.setTextSize(14);
        explain.setTextColor(colors.onSurfaceVariant);
        explain.setLineSpacing(dp(2), 1);
        LinearLayout.LayoutParams below = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        below.topMargin = dp(4);
        body.addView(explain, below);
        // Only the last step gets the waiting line and the USB tip.
        if (number == 2) {
          // The waiting line appears only when no sign-in is pending; waitSlow picks the slower
          // variant of its text.
          if (!accountLoginRequired) {
            TextView waiting = new TextView(context);
            waiting.setText("\u25cf  " + context.getString(
                waitSlow ? R.string.activation_code_wait_slow : R.string.activation_code_wait));
            waiting.setTextColor(colors.onSurfaceVariant);
            waiting.setTextSize(13);
            LinearLayout.LayoutParams progress = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            progress.topMargin = dp(8);
            body.addView(waiting, progress);
          }
          TextView tip = new TextView(context);
          tip.setText(R.string.activation_usb_tip);
          tip.setTextSize(13);
          tip.setTextColor(colors.onSurfaceVariant);
          LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
          // With sign-in pending there is no waiting line, so the tip follows the explanation
          // directly with 8dp; otherwise it sits 6dp under the waiting line.
          line.topMargin = dp(accountLoginRequired ? 8 : 6);
          body.addView(tip, line);
        }
        // On the last step with sign-in pending, no action button is added, leaving the login
        // card's button as the only action.
        if (number != 2 || !accountLoginRequired) {
          Button button = filled(context);
          button.setMinHeight(dp(48));
          button.setMinimumHeight(dp(48));
          button.setText(action[number]);
          button.setOnClickListener(v -> actions.primary());
          pill(button);
          LinearLayout.LayoutParams call = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(48));
          call.topMargin = dp(16);
          body.addView(button, call);
        }
      }
      LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      // The active row gets more space below it than the other rows.
      cell.bottomMargin = dp(active ? 28 : 18);
      steps.addView(row, cell);
    }
  }

  /**
   * Clears the theme's background tint first so it cannot recolor the new shape, then sets a flat
   * rounded background in the primary color.
   */
  private void pill(Button button) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(colors.primary);
    shape.setCornerRadius(dp(9));
    button.setBackgroundTintList(null);
    button.setBackground(shape);
    button.setTextColor(colors.onPrimary);
  }

  @Override
  protected void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    dirty = true;
    applyAppearance();
    if (step != null)
      show(step, false, xiaomi, false);
  }

  /**
   * Recreates every colored drawable from a fresh Material palette. The step rows are not
   * recolored here; they take the new colors only when buildSteps rebuilds them.
   */
  public void applyAppearance() {
    colors = new Material(getContext());
    setBackgroundColor(colors.surface);
    title.setTextColor(colors.onSurface);
    intro.setTextColor(colors.onSurfaceVariant);
    GradientDrawable card = new GradientDrawable();
    card.setColor(colors.card);
    card.setCornerRadius(dp(12));
    card.setStroke(dp(1), colors.stroke);
    loginCard.setBackground(card);
    loginMessage.setTextColor(colors.onSurface);
    pill(loginButton);
    resultTitle.setTextColor(colors.onSurface);
    resultBody.setTextColor(colors.onSurfaceVariant);
    closeButton.setTextColor(colors.onSurfaceVariant);
    GradientDrawable phonePanel = new GradientDrawable();
    phonePanel.setColor(colors.surfaceInset);
    phonePanel.setCornerRadius(dp(24));
    phonePanel.setStroke(dp(1), colors.stroke);
    art.setBackground(phonePanel);
    pill(resultButton);
    // READY gets a primary disc with a check mark. RETRY, isolated pairing and sign-in on the
    // result panel get an outline disc with "!". Any other step gets an empty outline disc.
    if (step != null) {
      boolean failure = step == ActivationProgress.Step.RETRY || isIsolatedPairing() || requiresLoginOnResult();
      badge.setBackground(new Badge(
          step == ActivationProgress.Step.READY ? colors.primary : colors.outline,
          step == ActivationProgress.Step.READY ? "\u2713" : failure ? "!" : "",
          colors.onPrimary));
    }
    page.colors = colors;
    page.invalidate();
  }

  // Sketch of the system settings screen the user has to visit for the current step.
  private final class SystemPage extends View {
    /**
     * A single Paint is shared by every shape and text, so each helper sets style, color and size
     * before drawing.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Material colors;
    /**
     * Index into the three headings: 0 for the developer step, 1 for wireless, 2 for pairing;
     * show() sets it.
     */
    int step;

    SystemPage(Context context) {
      super(context);
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private void text(Canvas canvas, String value, float x, float y, float size, int color, boolean bold) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(color);
      paint.setTextSize(size);
      paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
      paint.setTextAlign(Paint.Align.LEFT);
      canvas.drawText(value, x, y, paint);
    }

    /**
     * Draws an 8dp-tall rounded placeholder line in the container color.
     */
    private void bar(Canvas canvas, float left, float top, float width) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(colors.container);
      canvas.drawRoundRect(left, top, left + width, top + dp(8), dp(4), dp(4), paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      if (colors == null)
        return;
      float width = Math.min(getWidth() - dp(64), dp(360));
      float left = (getWidth() - width) / 2f;
      float top = getHeight() / 2f - dp(150);
      float row = dp(56);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(colors.card);
      canvas.drawRoundRect(left, top, left + width, top + dp(300), dp(16), dp(16), paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(1));
      paint.setColor(colors.stroke);
      canvas.drawRoundRect(left, top, left + width, top + dp(300), dp(16), dp(16), paint);

      String[] headings = {getContext().getString(R.string.activation_system_about),
          getContext().getString(R.string.activation_system_developer),
          getContext().getString(R.string.activation_system_wireless)};
      text(canvas, "\u2190  " + headings[step], left + dp(16), top + dp(36), dp(18), colors.onSurface, false);
      String target = getContext().getString(step == 0 ? R.string.activation_system_build
          : step == 1 ? R.string.activation_system_wireless : R.string.activation_system_pair);
      float y = top + dp(64);
      // Four 56dp rows start 64dp below the card top. Row 2 is highlighted for steps 0 and 1, and
      // row 1 for step 2, so on step 0 the highlight spans top+176dp to top+232dp.
      for (int i = 0; i < 4; i++) {
        if (i == (step == 2 ? 1 : 2)) {
          RectF hole = new RectF(left + dp(8), y, left + width - dp(8), y + row);
          paint.setStyle(Paint.Style.FILL);
          paint.setColor(colors.primaryContainer);
          canvas.drawRoundRect(hole, dp(12), dp(12), paint);
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(dp(2));
          paint.setColor(colors.primary);
          canvas.drawRoundRect(hole, dp(12), dp(12), paint);
          text(canvas, target, left + dp(24), y + dp(34), dp(15), colors.onSurface, true);
          if (step == 0) {
            String tapped = getContext().getString(R.string.activation_tap_seven);
            // The text size is set before measuring so the width matches what text() draws at
            // 13dp, keeping the label right-aligned 24dp from the card edge.
            paint.setTextSize(dp(13));
            text(canvas, tapped, left + width - dp(24) - paint.measureText(tapped), y + dp(34),
                dp(13), colors.link, true);
          }
          if (step == 1) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colors.primary);
            // A 44x20dp track with the knob drawn at its right end, showing a switch turned on.
            RectF knob = new RectF(left + width - dp(72), y + dp(18), left + width - dp(28), y + dp(38));
            canvas.drawRoundRect(knob, dp(10), dp(10), paint);
            paint.setColor(colors.onPrimary);
            canvas.drawCircle(knob.right - dp(10), knob.centerY(), dp(7), paint);
          }
        } else {
          bar(canvas, left + dp(24), y + dp(20), width * .45f);
          bar(canvas, left + dp(24), y + dp(34), width * .25f);
        }
        y += row;
      }

      if (step == 1) {
        // The dialog starts at 35% of the card width and extends 24dp past the card's right edge,
        // overlapping the lower rows.
        RectF popup = new RectF(left + width * .35f, top + dp(190), left + width + dp(24), top + dp(290));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colors.card);
        canvas.drawRoundRect(popup, dp(20), dp(20), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(colors.outline);
        canvas.drawRoundRect(popup, dp(20), dp(20), paint);
        bar(canvas, popup.left + dp(20), popup.top + dp(24), popup.width() * .6f);
        bar(canvas, popup.left + dp(20), popup.top + dp(40), popup.width() * .4f);
        String allow = getContext().getString(R.string.activation_system_allow);
        paint.setTextSize(dp(15));
        // The Allow outline spans the text width plus 28dp, and the text starts 14dp in, giving
        // equal padding on both sides.
        float allowWidth = paint.measureText(allow);
        RectF button = new RectF(popup.right - allowWidth - dp(44), popup.bottom - dp(42),
            popup.right - dp(16), popup.bottom - dp(10));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(colors.link);
        canvas.drawRoundRect(button, dp(16), dp(16), paint);
        text(canvas, allow, button.left + dp(14), button.bottom - dp(10), dp(15), colors.link, true);
      }
      if (step == 2) {
        // A 100x68dp dark box that extends 8dp past the card's right edge, with a white square
        // inset 8dp from its top and bottom.
        RectF box = new RectF(left + width - dp(92), top + dp(230), left + width + dp(8), top + dp(298));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colors.onSurface);
        canvas.drawRoundRect(box, dp(6), dp(6), paint);
        RectF mark = new RectF(box.centerX() - dp(24), box.top + dp(8), box.centerX() + dp(24), box.bottom - dp(8));
        paint.setColor(Color.WHITE);
        canvas.drawRect(mark, paint);
        paint.setColor(Color.BLACK);
        // Fills a 6x6 grid of 6dp cells on a 7.3dp pitch wherever (col*3 + cell*5 + col*cell) mod
        // 4 is below 2. Example: col 0, cell 0 gives 0, so it is filled; col 1, cell 0 gives 3, so
        // it stays white.
        for (int col = 0; col < 6; col++)
          for (int cell = 0; cell < 6; cell++)
            if ((col * 3 + cell * 5 + col * cell) % 4 < 2)
              canvas.drawRect(mark.left + dp(2) + dp(7.3f) * col, mark.top + dp(2) + dp(7.3f) * cell,
                  mark.left + dp(2) + dp(7.3f) * col + dp(6),
                  mark.top + dp(2) + dp(7.3f) * cell + dp(6), paint);
        paint.setColor(colors.onSurface);
        // A 6dp bar under the box, 12dp wider than the box on each side.
        canvas.drawRoundRect(box.left - dp(12), box.bottom, box.right + dp(12), box.bottom + dp(6),
            dp(3), dp(3), paint);
      }
    }
  }

  /**
   * A round badge drawable with one centered mark, used as the result panel's status icon.
   */
  private final class Badge extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final int fill, ink;
    final String mark;

    Badge(int fill, String mark, int ink) {
      this.fill = fill;
      this.mark = mark;
      this.ink = ink;
    }

    @Override
    public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      paint.setColor(fill);
      // The radius is half the bounds width, so a non-square bounds would clip the circle
      // vertically.
      canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, paint);
      paint.setColor(ink);
      paint.setTextSize(bounds.width() * .5f);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      paint.setTextAlign(Paint.Align.CENTER);
      // The baseline is shifted so the glyph box is vertically centered. Example: ascent -30 and
      // descent 8 put the baseline 11px below the center.
      canvas.drawText(mark, bounds.exactCenterX(), bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2f, paint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }
  }
}
