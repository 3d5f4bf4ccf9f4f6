/*
 * Lays a setup guide over the workspace view and decides, on each refresh, whether to show the
 * guide or the workspace. The step comes from ActivationProgress, fed by global developer and
 * wireless-debugging settings, the "activation" preferences, pairing state from ActivationService,
 * and readiness parsed from payloads. refresh() is the single place that applies state: it runs
 * from the constructor, the settings observer, the preference listener, delayed timers, accept,
 * setAccountVerified and the user actions. Guide buttons send the user into system Settings and
 * record "guide_pending", so the guide is still there on return. close() must be called to
 * unregister the observer and listener and to drop posted timers; after it, refresh and the
 * observer do nothing.
 */
package dev.ralnenex.app.activation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.ralnenex.app.AccountScreen;
import dev.ralnenex.app.BrandColors;
import dev.ralnenex.app.MainActivity;
import dev.ralnenex.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Device setup guide shown in place of the workspace. */
public final class ActivationPanel implements AutoCloseable {
    private final Activity activity;
    private final View workspace;
    private final ActivationProgress progress = new ActivationProgress();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ActivationGuideView guide;
    private final TextView upgradeNotice;
    private final SharedPreferences prefs;
    /**
     * Watches the developer-options and wireless-debugging settings. If the user was sent off to
     * turn on developer options and it is now on, the main activity is brought back, except in
     * multi-window mode where both stay visible.
     */
    private final ContentObserver settings = new ContentObserver(main) {
        @Override public void onChange(boolean selfChange) {
            if (closed) return;
            refresh();
            if (launchedDeveloper && enabled("development_settings_enabled")) {
                launchedDeveloper = false;
                if (!activity.isInMultiWindowMode()) returnToGuide();
            }
        }
    };
    /**
     * The refresh is posted rather than run inline, so it runs after the preference callback
     * returns.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changes =
            (preferences, key) -> main.post(this::refresh);
    /**
     * One shared Runnable lets removeCallbacks cancel any earlier ready, starting or slow-wait
     * timer before a new one is posted.
     */
    private final Runnable readyTimer = this::refresh;
    /**
     * The step last shown, after refresh's overrides. primary() branches on it.
     */
    private ActivationProgress.Step shown;
    private boolean guideActive;
    private boolean launchedDeveloper;
    /**
     * Until a payload or setAccountVerified reports account state, no sign-in is demanded.
     */
    private boolean accountStateKnown;
    private boolean accountVerified;
    private boolean isReady;
    private boolean checkedBuild;
    private boolean lanIsolated;
    /**
     * An elapsedRealtime time in milliseconds before which maybeRecover will not start the
     * service. Zero allows an attempt at once.
     */
    private long recoveryAfter;
    private final Runnable openAccount;
    private boolean closed;

    /**
     * The guide fills content and the notice is inserted at index 0 of workspace, which is cast to
     * LinearLayout. The observers are registered and refresh runs last, once every field is set.
     */
    public ActivationPanel(
            Activity activity,
            FrameLayout content,
            View workspace,
            Runnable openAccount
    ) {
        this.activity = activity;
        this.workspace = workspace;
        this.openAccount = openAccount;
        prefs = activity.getSharedPreferences("activation", Context.MODE_PRIVATE);
        // The guide survives activity recreation through these two persisted flags.
        guideActive = prefs.getBoolean("guide_pending", false)
                || prefs.getBoolean("computer_waiting", false);
        guide = new ActivationGuideView(activity, new ActivationGuideView.Actions() {
            @Override public void dismiss() {
                ActivationPanel.this.dismiss();
            }

            @Override public void signIn() {
                openAccountScreen();
            }

            // On a LAN-isolated network, the pairing and scanning steps send the user to enable
            // ADB in developer options, or to device info first if developer options are still
            // off.
            @Override public void primary() {
                boolean development = enabled("development_settings_enabled");
                if (lanIsolated && (shown == ActivationProgress.Step.PAIR
                        || shown == ActivationProgress.Step.SCAN
                        || shown == ActivationProgress.Step.RESCAN
                        || shown == ActivationProgress.Step.RETRY)) {
                    if (!development) {
                        launchedDeveloper = true;
                        pending();
                        openSettings(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS));
                        return;
                    }
                    openSettings(new Intent(
                            Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                            .putExtra(":settings:fragment_args_key", "enable_adb"));
                    return;
                }
                // Every other path needs wireless debugging, which requires Android 11.
                if (!supportsWirelessDebugging()) {
                    Toast.makeText(ActivationPanel.this.activity,
                            R.string.activation_requires_update, Toast.LENGTH_LONG).show();
                    return;
                }
                // Scanning steps clear stored pairing, wait for a computer and redraw without
                // leaving the app.
                if (shown == ActivationProgress.Step.SCAN
                        || shown == ActivationProgress.Step.RESCAN) {
                    rescan();
                    ActivationService.waitForComputer(ActivationPanel.this.activity);
                    refresh();
                    return;
                }
                // RETRY clears pairing and then follows the same path as PAIR.
                if (shown == ActivationProgress.Step.RETRY) rescan();
                if (!development) {
                    launchedDeveloper = true;
                    pending();
                    openSettings(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS));
                    return;
                }
                openWireless();
            }

        });
        content.addView(guide, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        upgradeNotice = new TextView(activity);
        upgradeNotice.setTextSize(14);
        ((LinearLayout) workspace).addView(upgradeNotice, 0,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor("development_settings_enabled"), false, settings);
        activity.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor("adb_wifi_enabled"), false, settings);
        prefs.registerOnSharedPreferenceChangeListener(changes);
        refresh();
    }

    /**
     * With no callback, sign-in opens AccountScreen with "continue_pairing" set.
     */
    public ActivationPanel(Activity activity, FrameLayout content, View workspace) {
        this(activity, content, workspace, null);
    }

    private void openAccountScreen() {
        if (openAccount != null) {
            openAccount.run();
            return;
        }
        activity.startActivity(new Intent(activity, AccountScreen.class)
                .putExtra("continue_pairing", true));
    }

    /**
     * The result is passed to guide.show.
     */
    public static boolean isXiaomi() {
        return Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")
                || Build.MANUFACTURER.equalsIgnoreCase("Redmi")
                || Build.BRAND.equalsIgnoreCase("POCO");
    }

    private static boolean supportsWirelessDebugging() {
        return supportsWirelessDebugging(Build.VERSION.SDK_INT);
    }

    public static boolean supportsWirelessDebugging(int version) {
        // R is API level 30.
        return version >= Build.VERSION_CODES.R;
    }

    private boolean enabled(String name) {
        // A missing setting counts as off.
        return Settings.Global.getInt(activity.getContentResolver(), name, 0) != 0;
    }

    public boolean accountLoginRequired() {
        return accountStateKnown && !accountVerified;
    }

    public void setAccountVerified(boolean verified) {
        accountStateKnown = true;
        accountVerified = verified;
        refresh();
    }

    public boolean ready() {
        return isReady;
    }

    public boolean autoRecovering() {
        // Recovery applies when the service can recover and either wireless debugging is on or
        // WRITE_SECURE_SETTINGS is held.
        return ActivationService.canRecover(activity) && (enabled("adb_wifi_enabled")
                || activity.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED);
    }

    public boolean isGuideVisible() {
        return guide.getVisibility() == View.VISIBLE;
    }

    /**
     * Clears the stored setup failure and resets progress before showing the guide again.
     */
    public void beginPairing() {
        if (!supportsWirelessDebugging()) {
            Toast.makeText(activity, R.string.activation_requires_update, Toast.LENGTH_LONG).show();
            return;
        }
        guideActive = true;
        prefs.edit().remove("setup_failed").remove("setup_failure").apply();
        progress.retry();
        refresh();
    }

    /**
     * Clears both persisted flags. The guide can still stay up if refresh finds STARTING or READY.
     */
    public void dismiss() {
        guideActive = false;
        prefs.edit().putBoolean("guide_pending", false).putBoolean("computer_waiting", false).apply();
        refresh();
    }

    private void pending() {
        prefs.edit().putBoolean("guide_pending", true).apply();
    }

    /**
     * If the target screen is missing or blocked, the main Settings screen opens instead. That
     * second start is not guarded.
     */
    private void openSettings(Intent intent) {
        try {
            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (android.content.ActivityNotFoundException
                | SecurityException ignored) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private void returnToGuide() {
        activity.startActivity(new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    /**
     * Progress is reset even when the version check below stops here. A paired device sets
     * "enabled", which ActivationBridge requires for export, and starts the service. An unpaired
     * one marks the guide pending and waits for a computer.
     */
    public void openWireless() {
        progress.retry();
        if (!supportsWirelessDebugging()) {
            Toast.makeText(activity, R.string.activation_requires_update, Toast.LENGTH_LONG).show();
            return;
        }
        if (prefs.getBoolean("paired", false)) {
            prefs.edit().putBoolean("enabled", true).apply();
            ActivationService.start(activity);
        } else {
            pending();
            ActivationService.waitForComputer(activity);
        }
        openWirelessSettings();
    }

    /**
     * The wireless debugging screen is opened directly first, then reached through developer
     * settings with its fragment key.
     */
    private void openWirelessSettings() {
        Intent direct = new Intent().setComponent(new ComponentName("com.android.settings",
                "com.android.settings.Settings$WirelessDebuggingActivity"));
        Intent developer = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                .putExtra(":settings:fragment_args_key", "toggle_adb_wireless");
        try {
            activity.startActivity(direct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (android.content.ActivityNotFoundException
                | SecurityException ignored) {
            activity.startActivity(developer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * A waiting computer starts the service only while the window is focused and no sign-in is
     * needed.
     */
    public void resume() {
        refresh();
        if (foreground() && prefs.getBoolean("computer_waiting", false)
                && !accountLoginRequired()) {
            ActivationService.start(activity);
        }
        maybeRecover(false);
    }

    public void windowFocused() {
        if (foreground() && prefs.getBoolean("computer_waiting", false)
                && !accountLoginRequired()) {
            ActivationService.start(activity);
        }
        maybeRecover(false);
    }

    /**
     * Resets the back-off so a network change can start recovery immediately.
     */
    public void networkAvailable() {
        if (closed || isReady) return;
        recoveryAfter = 0;
        maybeRecover(true);
        refresh();
    }

    /**
     * True only while the activity is not finishing or destroyed, its window is visible and
     * focused.
     */
    private boolean foreground() {
        return !activity.isFinishing() && !activity.isDestroyed()
                && activity.getWindow().getDecorView().getWindowVisibility() == View.VISIBLE
                && activity.hasWindowFocus();
    }

    /**
     * Attempts are spaced at least 10 seconds apart. A start at 50000 ms sets recoveryAfter to
     * 60000, so calls at 55000 return early unless networkAvailable resets it to 0. checkedBuild
     * and the delay are set only when start reports success.
     */
    private void maybeRecover(boolean networkChanged) {
        if (closed || !foreground()) return;
        // Once ready and checked, only a network change triggers another attempt.
        if (!networkChanged && isReady && checkedBuild) return;
        if (!ActivationService.canRecover(activity)) return;
        long now = SystemClock.elapsedRealtime();
        if (now < recoveryAfter) return;
        if (ActivationService.start(activity)) {
            checkedBuild = true;
            recoveryAfter = SystemClock.elapsedRealtime() + 10_000;
        }
    }

    /**
     * Forgets pairing, failure and claim data so the next scan starts fresh.
     */
    private void rescan() {
        prefs.edit().putBoolean("paired", false)
                .remove("setup_failed").remove("setup_failure")
                .remove("setup_claim").remove("computer_claims")
                .remove("computer_claim_done").remove("computer_identity_ready").apply();
        progress.retry();
    }

    /**
     * Readiness and LAN isolation are cleared first, so a null payload or a parse error leaves
     * both false. Account state is taken before the try, so it survives a later JSONException.
     */
    public void accept(JSONObject payload) {
        isReady = false;
        lanIsolated = false;
        if (payload != null) {
            if (payload.has("account_verified")) {
                accountStateKnown = true;
                accountVerified = payload.optBoolean("account_verified");
            }
            try {
                org.json.JSONObject facts = payload.optJSONObject("workspace_facts");
                // Any lan_isolated value of 1.0 or more counts as isolated.
                lanIsolated = facts != null
                        && facts.optDouble("lan_isolated", 0) >= 1.0;
                String self = payload.getString("self");
                JSONArray devices = payload.getJSONArray("devices");
                // Only the device whose profile id equals "self" decides readiness. It needs
                // injection, pointer display and the "usage" keyboard. A JSONException stops the
                // loop and keeps whatever was set so far.
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject profile = devices.getJSONObject(i)
                            .getJSONObject("profile");
                    if (self.equals(profile.getString("id"))) {
                        JSONObject nativeFacts = profile.getJSONObject("native");
                        isReady = nativeFacts.optBoolean("can_inject")
                                && nativeFacts.optBoolean("can_show_pointer")
                                && "usage".equals(nativeFacts.optString("keyboard"));
                    }
                }
            } catch (JSONException ignored) {}
        }
        // Keep periodic Wi-Fi recovery scheduled once this device is ready.
        if (isReady && ActivationService.canRecover(activity)) {
            WifiRecoveryJob.ensurePeriodic(activity);
        }
        // A null payload is passed as a network change.
        maybeRecover(payload == null);
        refresh();
    }

    public void refresh() {
        if (closed) return;
        // Migrated setups or a non-empty "local" store are treated as legacy.
        boolean legacy = prefs.getBoolean("migrated", false)
                || !activity.getSharedPreferences("local", Context.MODE_PRIVATE).getAll().isEmpty();
        long now = SystemClock.elapsedRealtime();
        boolean adb = enabled("adb_wifi_enabled");
        // The secure-settings permission counts only once pairing is recorded.
        boolean permission = prefs.getBoolean("paired", false)
                && activity.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
        boolean pendingConsent = prefs.getBoolean("guide_pending", false)
                && (!legacy || prefs.getBoolean("paired", false)
                || prefs.getBoolean("computer_waiting", false));
        ActivationProgress.Pairing pairing = ActivationService.pairing(activity);
        // Readiness is reported to progress only when no consent is pending or the window is
        // visible, so a hidden pending guide is not marked done.
        ActivationProgress.Step current = progress.update(enabled("development_settings_enabled"),
                adb || permission, pairing,
                legacy, pendingConsent, isReady
                        && (!pendingConsent || activity.getWindow().getDecorView().getWindowVisibility()
                        == View.VISIBLE), now);
        // The notice is the name of a string resource, resolved at runtime through getIdentifier.
        String notice = ActivationProgress.notice(
                prefs.getBoolean("upgrade_failed", false),
                current == ActivationProgress.Step.DONE
                        && pairing == ActivationProgress.Pairing.USABLE
                        && adb && !isReady
                        && !prefs.getString("failure", "").isEmpty());
        if (notice != null) {
            upgradeNotice.setText(activity.getResources().getIdentifier(
                    notice, "string", activity.getPackageName()));
        }
        upgradeNotice.setTextColor(BrandColors.ink((activity.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES));
        upgradeNotice.setVisibility(notice == null ? View.GONE : View.VISIBLE);
        // A cancelled computer or a stored setup failure turns these steps into RETRY, so
        // primary() clears pairing.
        if (current == ActivationProgress.Step.PAIR
                && "computer_cancelled".equals(prefs.getString("status", ""))) {
            current = ActivationProgress.Step.RETRY;
        }
        if (prefs.getBoolean("setup_failed", false)
                && (current == ActivationProgress.Step.STARTING || current == ActivationProgress.Step.PAIR)) {
            current = ActivationProgress.Step.RETRY;
        }
        shown = current;
        // Reaching DONE ends an explicitly started guide.
        if (current == ActivationProgress.Step.DONE) guideActive = false;
        // The guide stays up for STARTING, READY, an active guide or either persisted flag, but
        // never at DONE.
        boolean pending = current != ActivationProgress.Step.DONE
                && (guideActive || current == ActivationProgress.Step.STARTING
                || current == ActivationProgress.Step.READY
                || prefs.getBoolean("guide_pending", false)
                || prefs.getBoolean("computer_waiting", false));
        boolean accountNeeded = accountLoginRequired();
        // Legacy setups show the workspace unless the guide was started, a scan or pairing step is
        // current, or a computer is waiting.
        boolean overlay = legacy && !guideActive
                && current != ActivationProgress.Step.SCAN
                && current != ActivationProgress.Step.RESCAN
                && current != ActivationProgress.Step.PAIR
                && !prefs.getBoolean("computer_waiting", false);
        // When the guide is up with developer options and wireless debugging on but the service
        // cannot recover by itself, the service is started for a waiting computer or told to wait
        // for one.
        boolean externalComputer = pending && !overlay && !accountNeeded
                && supportsWirelessDebugging()
                && !isReady
                && enabled("development_settings_enabled")
                && enabled("adb_wifi_enabled")
                && !ActivationService.canRecover(activity)
                && activity.getWindow().getDecorView().getWindowVisibility() == View.VISIBLE;
        if (externalComputer) {
            if (prefs.getBoolean("computer_waiting", false)) {
                ActivationService.start(activity);
            } else {
                ActivationService.waitForComputer(activity);
            }
        }
        guide.setVisibility(pending ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the workspace's layout space while the guide covers it.
        workspace.setVisibility(pending ? View.INVISIBLE : View.VISIBLE);
        // Read before any change, so the keep-screen-on flag is added or cleared only when it must
        // flip.
        boolean alreadyAwake = (activity.getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        guide.deviceFailure(prefs.getBoolean("setup_failed", false)
                && "device".equals(prefs.getString("setup_failure", "")));
        guide.lanIsolated(lanIsolated);
        guide.accountLoginRequired(accountNeeded);
        // Either the plural or the single claim key counts as a known computer.
        boolean hasComputer = !prefs.getString("computer_claims", "").isEmpty()
                || !prefs.getString("computer_claim", "").isEmpty();
        boolean slow = !accountNeeded && progress.waitSlow(current, hasComputer, now);
        guide.waitSlow(slow);
        if (pending) {
            guide.completed(enabled("development_settings_enabled"), enabled("adb_wifi_enabled"));
            // Keep the screen on while the guide is shown.
            if (!alreadyAwake) {
                activity.getWindow().addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            guide.show(current, false, isXiaomi(), false);
        } else {
            if (alreadyAwake) {
                activity.getWindow().clearFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // Once the guide is hidden, the pending flag is cleared so it does not reopen later.
            if (prefs.getBoolean("guide_pending", false)) {
                prefs.edit().putBoolean("guide_pending", false).apply();
            }
        }
        // Only one timer is kept. Each step that needs a later redraw reposts it, waiting at least
        // 1 ms for READY and STARTING.
        main.removeCallbacks(readyTimer);
        if (current == ActivationProgress.Step.READY) {
            main.postDelayed(readyTimer, Math.max(1, progress.readyRemaining(now)));
        }
        if (current == ActivationProgress.Step.STARTING) {
            main.postDelayed(readyTimer, Math.max(1, progress.startingRemaining(now)));
        }
        // While waiting to pair with no computer, a redraw is scheduled for when the wait becomes
        // slow. A non-positive remaining time posts nothing.
        if (pending && current == ActivationProgress.Step.PAIR && !hasComputer && !accountNeeded) {
            long remaining = progress.waitSlowRemaining(current, hasComputer, now);
            if (remaining > 0) {
                main.postDelayed(readyTimer, remaining);
            }
        }
    }

    @Override public void close() {
        closed = true;
        // Removes every posted callback, including the preference listener's pending refreshes.
        main.removeCallbacksAndMessages(null);
        activity.getContentResolver().unregisterContentObserver(settings);
        prefs.unregisterOnSharedPreferenceChangeListener(changes);
    }
}
