package dev.ralnenex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.ralnenex.app.host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric hosts the app. It installs the stand-in core as libwalkd.so, launches
 * MainActivity up to window focus and runs the main looper, so the app starts its core, polls state
 * and draws; then it saves the window as target/workspace.png and prints the texts on screen.
 * Run: mvn -B test -Dtest=HostStart [-Dsettings=stubs/core-settings.json] [-Dseconds=8]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostStart {
    @After public void stop() throws Exception { Host.stopChildren(); }

    @Test public void start() throws Exception {
        String settings = System.getProperty("settings", "../stubs/core-settings.json");
        Host.installCore(RuntimeEnvironment.getApplication(), new JSONObject(
                new String(Files.readAllBytes(Paths.get(settings)), StandardCharsets.UTF_8)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        Host.runUntil(() -> false, Long.getLong("seconds", 8) * 1000);
        View root = controller.get().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
        Bitmap picture = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File out = new File("target/workspace.png");
        try (FileOutputStream stream = new FileOutputStream(out)) { picture.compress(Bitmap.CompressFormat.PNG, 100, stream); }
        System.out.println("picture: " + out.getAbsolutePath());
        print(root);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("text: " + ((TextView) view).getText());
        else if (view.getContentDescription() != null) System.out.println("shown: " + view.getContentDescription());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
