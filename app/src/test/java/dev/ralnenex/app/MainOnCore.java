/*
 * Base class for tests that run MainActivity on a core. start() installs a core with the given
 * settings and builds the activity through setup(), keeping the controller and settings file for
 * subclasses. After each test, stop() runs pause, stop and destroy when an activity was started,
 * then ends the child processes. The static helpers search the view tree depth-first.
 */
package dev.ralnenex.app;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.ralnenex.app.host.Host;

import java.io.File;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity started on the stand-in core as the app starts; the core ends after each test. */
abstract class MainOnCore {
    ActivityController<MainActivity> main;
    File settings;

    /**
     * Stores the settings file so a test can rewrite it mid-run, and stores the controller so that
     * stop() and newIntent can use it.
     */
    MainActivity start(JSONObject values, Intent intent) throws Exception {
        settings = Host.installCore(RuntimeEnvironment.getApplication(), values);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return main.get();
    }

    @After public void stop() throws Exception {
        if (main != null) main.pause().stop().destroy();
        Host.stopChildren();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Predicate<View> match) {
        if (match.test(view)) return (T) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return (T) found;
        }
        return null;
    }

    /**
     * Matches a TextView whose text equals the UiText string for this key.
     */
    static <T extends View> T text(View root, String key) {
        String value = UiText.text(key);
        return find(root, view -> view instanceof TextView && value.contentEquals(((TextView) view).getText()));
    }

    static boolean shown(View view) { return view != null && view.isShown(); }
}
