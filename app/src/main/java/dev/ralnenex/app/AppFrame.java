/*
 * A FrameLayout used as an activity root that paints itself and the window background in the
 * current Material surface colour. A window-insets listener pads its children inward by the system
 * bars, display cutout and keyboard. applySystemBars colours the status and navigation bars and
 * picks light or dark bar icons. On Android 11 and later it also stops the decor from fitting
 * system windows, so the padding set here is what keeps content off the bars.
 */
package dev.ralnenex.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;

/** Root view of MainActivity and AccountScreen; pads its content clear of the system bars and keyboard. */
final class AppFrame extends FrameLayout {
    AppFrame(Context context) {
        super(context);
        // The insets are returned unconsumed, so child views still receive them. The padding is
        // recomputed on every dispatch, for example when the keyboard opens.
        setOnApplyWindowInsetsListener((view, insets) -> {
            // From Android 11 (R), typed insets let the keyboard (ime) and the display cutout be
            // combined with the system bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets clear = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                setPadding(clear.left, clear.top, clear.right, clear.bottom);
            } else {
                // Older releases have no typed insets, so the combined system-window insets are
                // used instead.
                setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        applyAppearance();
    }

    /** The activities handle configuration changes themselves, so the window background is repainted here too. */
    void applyAppearance() {
        int surface = new Material(getContext()).surface;
        setBackgroundColor(surface);
        // Only an Activity context has a window to repaint; any other context colours just this
        // view.
        if (getContext() instanceof Activity)
            ((Activity) getContext()).getWindow().setBackgroundDrawable(new ColorDrawable(surface));
    }

    static void applySystemBars(Activity activity) {
        Material material = new Material(activity);
        Window window = activity.getWindow();
        // Both bars take the surface colour, so the bars blend into the content.
        window.setStatusBarColor(material.surface);
        window.setNavigationBarColor(material.surface);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Content is laid out behind the bars; the frame's insets listener pads it back.
            window.setDecorFitsSystemWindows(false);
            int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            // The mask covers both light flags, so night mode clears both and day mode sets both.
            window.getInsetsController().setSystemBarsAppearance(material.night ? 0 : light, light);
        } else {
            View decor = window.getDecorView();
            int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            // Clears both light flags from the current visibility, then sets them again only in
            // day mode; all other flags are kept.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~light | (material.night ? 0 : light));
        }
    }
}
