package dev.ralnenex.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Native email entry console displayed as a centered local task card. */
public final class AccountScreen extends Activity {
    public static final String EXTRA_CONTINUE_PAIRING = "continue_pairing";
    /**
     * Bundle keys for the typed email and the flow's request ID and challenge; onCreate reads them
     * back and hands them to flow.applyPending.
     */
    private static final String STATE_EMAIL = "draft_email";
    private static final String STATE_REQUEST_ID = "draft_request_id";
    private static final String STATE_CHALLENGE = "draft_challenge";
    /**
     * Worker results are posted here so views are only touched on the UI thread; onDestroy drops
     * whatever is still queued.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so the status lookup and any login request run one after another in submission
     * order.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final SecureRandom random = new SecureRandom();
    private final AccountFlowState flow = new AccountFlowState();

    private Material palette;
    private AppFrame root;
    private LinearLayout wrapper;
    private LinearLayout column;
    private LinearLayout brand;
    private TextView product;
    private TextView title;
    private TextView intro;
    private TextView message;
    private LinearLayout emailStep;
    private TextView emailLabel;
    private EditText emailField;
    private Button loginButton;
    /**
     * busy blocks a second login while one is in flight, closed lets a late loadPending callback
     * bail out, and messageIsFailure lets a theme change recolor the current message correctly.
     */
    private boolean busy;
    private boolean closed;
    private boolean messageIsFailure;

    /**
     * Rounds density-scaled pixels; at density 2.75, dp(28) = round(77.0) = 77 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Screens under 560dp tall get tighter padding and margins and smaller intro text in
     * applyAppearanceAndLayout.
     */
    private boolean compact() {
        return getResources().getConfiguration().screenHeightDp < 560;
    }

    /**
     * The shorter screen side under 600dp selects a 20sp title instead of 24sp.
     */
    private boolean phone() {
        return Math.min(getResources().getConfiguration().screenWidthDp,
                getResources().getConfiguration().screenHeightDp) < 600;
    }

    /**
     * Screen width minus a 40dp margin, clamped to 240–420dp. At density 2 with 720 px width: 720
     * − 80 = 640, min(640, 840) = 640, max(480, 640) = 640 px. At 400 px width the 480 px floor
     * wins.
     */
    private int cardWidthPx() {
        return Math.max(dp(240), Math.min(getResources().getDisplayMetrics().widthPixels - dp(40), dp(420)));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        root = new AppFrame(this);
        // fillViewport lets the wrapper fill the screen so its CENTER gravity still centers a
        // short card, while a tall card or an open keyboard scrolls instead.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        root.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity(Gravity.CENTER);
        scroll.addView(wrapper, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // The column is the card itself; its width is set again on every applyAppearanceAndLayout
        // so rotation updates it.
        wrapper.addView(column, new LinearLayout.LayoutParams(cardWidthPx(), LinearLayout.LayoutParams.WRAP_CONTENT));

        brand = new LinearLayout(this);
        brand.setOrientation(LinearLayout.HORIZONTAL);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.elephant);
        // The logo is decorative; the product name beside it carries the text for accessibility.
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        brand.addView(logo, new LinearLayout.LayoutParams(dp(28), dp(28)));
        product = text(UiText.text("app_name"), true);
        product.setTextSize(15);
        LinearLayout.LayoutParams productParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        productParams.setMarginStart(dp(10));
        brand.addView(product, productParams);
        column.addView(brand, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        title = text(UiText.text("account_title"), false);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setAccessibilityHeading(true);
        column.addView(title);

        intro = text(UiText.text("account_help"), false);
        intro.setLineSpacing(dp(4), 1.0f);
        column.addView(intro, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Starts empty; only status() fills it.
        message = text("", false);
        message.setTextSize(13);
        message.setLineSpacing(dp(2), 1.0f);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp(12);
        column.addView(message, messageParams);

        // Must run before applyAppearanceAndLayout, which casts the email step, field and button
        // layout params to LinearLayout.LayoutParams and would fail on null views.
        buildEmail(column);
        setContentView(root);
        applyAppearanceAndLayout();
        // A restored non-empty email is put in the field before loadPending runs, and
        // loadPending's callback skips any non-empty field, so the draft wins over the server's
        // pending email.
        if (saved != null) {
            String savedEmail = saved.getString(STATE_EMAIL, "");
            flow.applyPending(savedEmail, saved.getString(STATE_REQUEST_ID, ""), saved.getString(STATE_CHALLENGE, ""));
            if (!savedEmail.isEmpty()) emailField.setText(savedEmail);
        }
        loadPending();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyAppearanceAndLayout();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Guards against the state being saved before the field exists.
        if (emailField != null) out.putString(STATE_EMAIL, emailField.getText().toString());
        out.putString(STATE_REQUEST_ID, flow.requestID);
        out.putString(STATE_CHALLENGE, flow.challenge);
    }

    private void applyAppearanceAndLayout() {
        // The palette is rebuilt from the current context on every call, so a theme change picks
        // up new colors.
        palette = new Material(this);
        root.applyAppearance();
        AppFrame.applySystemBars(this);
        boolean compact = compact();
        wrapper.setPadding(dp(20), dp(compact ? 12 : 28), dp(20), dp(compact ? 12 : 28));

        // Fresh drawables are made on each call rather than mutating the previous ones.
        GradientDrawable card = new GradientDrawable();
        card.setColor(palette.card);
        card.setCornerRadius(dp(12));
        card.setStroke(dp(1), palette.stroke);
        column.setBackground(card);
        int pad = dp(compact ? 18 : 26);
        column.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams columnParams = (LinearLayout.LayoutParams) column.getLayoutParams();
        columnParams.width = cardWidthPx();
        column.setLayoutParams(columnParams);

        LinearLayout.LayoutParams brandParams = (LinearLayout.LayoutParams) brand.getLayoutParams();
        brandParams.bottomMargin = dp(compact ? 12 : 22);
        brand.setLayoutParams(brandParams);
        product.setTextColor(palette.onSurface);
        title.setTextSize(phone() ? 20 : 24);
        title.setTextColor(palette.onSurface);
        intro.setTextSize(compact ? 13 : 14);
        intro.setTextColor(palette.onSurfaceVariant);
        LinearLayout.LayoutParams introParams = (LinearLayout.LayoutParams) intro.getLayoutParams();
        introParams.topMargin = dp(compact ? 6 : 10);
        intro.setLayoutParams(introParams);
        // The message text survives a configuration change, so its color is restored from the
        // remembered failure flag.
        message.setTextColor(messageIsFailure ? palette.warning : palette.onSurfaceVariant);

        LinearLayout.LayoutParams emailStepParams = (LinearLayout.LayoutParams) emailStep.getLayoutParams();
        emailStepParams.topMargin = dp(compact ? 12 : 20);
        emailStep.setLayoutParams(emailStepParams);
        emailLabel.setTextColor(palette.onSurfaceVariant);
        emailField.setTextColor(palette.onSurface);
        emailField.setHintTextColor(palette.onSurfaceVariant);
        GradientDrawable field = new GradientDrawable();
        field.setColor(palette.surfaceInset);
        field.setCornerRadius(dp(8));
        field.setStroke(dp(1), palette.hair);
        emailField.setBackground(field);
        loginButton.setTextColor(palette.onPrimary);
        GradientDrawable primary = new GradientDrawable();
        primary.setColor(palette.primary);
        primary.setCornerRadius(dp(9));
        // The tint is cleared first so it cannot recolor the custom primary background.
        loginButton.setBackgroundTintList(null);
        loginButton.setBackground(primary);
        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) loginButton.getLayoutParams();
        buttonParams.topMargin = dp(compact ? 10 : 16);
        loginButton.setLayoutParams(buttonParams);
    }

    private TextView text(String label, boolean strong) {
        TextView view = new TextView(this);
        view.setText(label);
        if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private void buildEmail(LinearLayout layout) {
        emailStep = new LinearLayout(this);
        emailStep.setOrientation(LinearLayout.VERTICAL);
        layout.addView(emailStep, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        emailLabel = text(UiText.text("entry_email"), false);
        emailLabel.setTextSize(12.5f);
        emailStep.addView(emailLabel);
        emailField = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setHint("name@example.com");
        emailField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done and Go from the keyboard both submit and consume the event; any other action falls
        // through to default handling.
        emailField.setOnEditorActionListener((field, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_GO) {
                login();
                return true;
            }
            return false;
        });
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        fieldParams.topMargin = dp(8);
        emailStep.addView(emailField, fieldParams);

        loginButton = filled(UiText.text("account_verify"));
        loginButton.setOnClickListener(view -> login());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        buttonParams.topMargin = dp(16);
        emailStep.addView(loginButton, buttonParams);
    }

    private EditText field(int type) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setTextSize(15);
        field.setInputType(type);
        // Autofill is switched off for this field.
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        field.setPadding(dp(14), 0, dp(14), 0);
        return field;
    }

    private Button filled(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Removing the state list animator drops the default pressed elevation; both minimum-width
        // setters are zeroed so the layout params alone decide the size.
        button.setStateListAnimator(null);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        return button;
    }

    /**
     * The 4 s status lookup. A verified account ends the screen with RESULT_OK. Any failure leaves
     * the email empty, and the empty email makes the callback do nothing.
     */
    private void loadPending() {
        work.execute(() -> {
            String email = "";
            String requestID = "";
            try {
                JSONObject value = get("account/status");
                if (value.optBoolean("verified")) {
                    main.post(() -> { if (!isDestroyed()) { setResult(RESULT_OK); finish(); } });
                    return;
                }
                JSONObject pending = value.optJSONObject("pending");
                if (pending != null && pending.optString("email").length() > 0) {
                    email = pending.optString("email");
                    requestID = pending.optString("request_id");
                }
            } catch (Exception ignored) {
            }
            String finalEmail = email;
            String finalRequestID = requestID;
            main.post(() -> {
                // The pending email is applied only while the screen is alive and the field is
                // still empty, so text typed during the lookup is not overwritten.
                if (closed || isDestroyed() || finalEmail.isEmpty() || emailField.getText().length() > 0) return;
                // The server's pending state carries no challenge, so it is passed as empty.
                flow.applyPending(finalEmail, finalRequestID, "");
                emailField.setText(flow.email);
            });
        });
    }

    private void login() {
        if (busy) return;
        String email = emailField.getText().toString().trim();
        // Only emptiness and an '@' are checked, so "a@" passes and the server decides the rest.
        if (email.isEmpty() || !email.contains("@")) {
            status(UiText.text("account_failed"), true);
            return;
        }
        // hex(16) is handed over as a supplier; when called it yields a 32-character lowercase hex
        // ID.
        AccountFlowState.SendRequest send = flow.beginSend(email, false, () -> hex(16));
        // busy is raised on the UI thread before the task is queued and cleared only in the posted
        // callback, so double taps are ignored until the reply arrives.
        busy = true;
        setBusy(true);
        status(UiText.text("working"), false);
        work.execute(() -> {
            String failure = null;
            try {
                // Uses the 45 s read timeout of post.
                post("account/login", new JSONObject()
                        .put("email", send.email)
                        .put("request_id", send.requestID));
            } catch (RequestFailure error) {
                failure = error.text();
            } catch (Exception error) {
                failure = UiText.text("account_failed");
            }
            String finalFailure = failure;
            main.post(() -> {
                busy = false;
                setBusy(false);
                if (finalFailure != null) {
                    status(finalFailure, true);
                } else {
                    status(UiText.text("account_done"), false);
                    setResult(RESULT_OK);
                    // The 250 ms delay keeps the success message visible briefly; the isDestroyed
                    // check skips finish if the activity is already gone.
                    main.postDelayed(() -> { if (!isDestroyed()) finish(); }, 250);
                }
            });
        });
    }

    private void setBusy(boolean value) {
        loginButton.setEnabled(!value);
        emailField.setEnabled(!value);
    }

    private void status(String value, boolean failed) {
        messageIsFailure = failed;
        message.setText(value);
        message.setTextColor(failed ? palette.warning : palette.onSurfaceVariant);
    }

    /**
     * Any entry at all in the "local" preferences selects them over the runtime connection; a
     * missing key then reads as port 0 or an empty token.
     */
    private JSONObject admin() throws Exception {
        SharedPreferences values = getSharedPreferences("local", MODE_PRIVATE);
        if (!values.getAll().isEmpty()) {
            return new JSONObject()
                    .put("port", values.getInt("port", 0))
                    .put("token", values.getString("token", ""));
        }
        return OrdinaryRuntime.get(getApplicationContext()).connection();
    }

    private JSONObject get(String path) throws Exception { return request(path, null, 4000); }

    private JSONObject post(String path, JSONObject body) throws Exception {
        return request(path, body, 45000);
    }

    /**
     * Calls the loopback API with the bearer token and the default locale. It returns the parsed
     * body on 200 and otherwise throws RequestFailure. Errors from admin() happen before the try
     * and propagate unchanged.
     */
    private JSONObject request(String path, JSONObject body, int readTimeout) throws Exception {
        JSONObject values = admin();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://127.0.0.1:" + values.getInt("port") + "/api/" + path)
                    .openConnection(Proxy.NO_PROXY);
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(readTimeout);
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", "Bearer " + values.getString("token"));
            connection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
            // A body makes the request a JSON POST; without one it stays a GET.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // On non-200 replies the error stream may be null, which leaves raw empty.
            InputStream input = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            String raw = "";
            if (input != null) try (InputStream stream = input) {
                // At most 1 << 20 = 1,048,576 bytes of the reply are read.
                raw = new String(CompatInput.readNBytes(stream, 1 << 20), StandardCharsets.UTF_8);
            }
            if (status != 200) {
                String reason = "";
                // A non-JSON error body leaves the reason empty instead of masking the status.
                try { reason = new JSONObject(raw).optString("reason"); }
                catch (JSONException ignored) { }
                throw new RequestFailure(status, reason);
            }
            return new JSONObject(raw);
        } catch (RequestFailure failure) {
            throw failure;
        } catch (Exception error) {
            // Transport and parse errors are reported as a failure without a status.
            throw new RequestFailure(0, "");
        } finally {
            // Runs on every path, including failures thrown above.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Status 0 with an empty reason stands for a transport or parse error.
     */
    private static final class RequestFailure extends Exception {
        final int status;
        final String reason;
        RequestFailure(int status, String reason) { this.status = status; this.reason = reason; }
        String text() { return AccountFailureText.of(status, reason); }
    }

    private String hex(int length) {
        byte[] value = new byte[length];
        random.nextBytes(value);
        StringBuilder builder = new StringBuilder();
        // Formatting a Byte with %x treats it as unsigned, so −1 becomes "ff" and 10 becomes "0a",
        // two digits per byte.
        for (byte item : value) builder.append(String.format(Locale.ROOT, "%02x", item));
        return builder.toString();
    }

    @Override
    protected void onDestroy() {
        // closed is set first; shutdownNow interrupts a running request, and clearing the Handler
        // drops queued callbacks, including the delayed finish.
        closed = true;
        work.shutdownNow();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
