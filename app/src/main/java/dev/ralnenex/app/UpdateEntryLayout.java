/*
 * Lays out a vertical container with a content frame that takes the remaining height above a
 * footer holding one pill-shaped button that runs the given handler. The footer starts hidden, and
 * callers reveal it with showAction(true). Colors come from Material and the label from UiText,
 * and both are set again on configuration changes so theme switches apply.
 */
package dev.ralnenex.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

final class UpdateEntryLayout extends LinearLayout {
    final FrameLayout content;
    final Button action;
    private final LinearLayout footer;

    UpdateEntryLayout(Context context, Runnable handler) {
        super(context);
        setOrientation(VERTICAL);
        content = new FrameLayout(context);
        // Zero height with weight 1 gives the content all space the footer leaves.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        footer.setPadding(dp(16), dp(4), dp(16), dp(4));
        action = new Button(context);
        action.setAllCaps(false);
        action.setTextSize(14f);
        action.setStateListAnimator(null);
        action.setMinWidth(0);
        action.setMinimumWidth(0);
        action.setMinHeight(0);
        action.setMinimumHeight(0);
        action.setPadding(dp(20), 0, dp(20), 0);
        action.setOnClickListener(v -> handler.run());
        // Fixed 48dp height; the cleared minimums let padding alone set the width.
        footer.addView(action, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        applyAppearance();
        showAction(false);
    }

    /**
     * GONE, not INVISIBLE, so a hidden footer gives its height back to the content.
     */
    void showAction(boolean visible) { footer.setVisibility(visible ? VISIBLE : GONE); }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private void applyAppearance() {
        Material material = new Material(getContext());
        footer.setBackgroundColor(material.surface);
        action.setText(UiText.text("update_action"));
        action.setTextColor(material.onPrimaryContainer);
        GradientDrawable background = new GradientDrawable();
        background.setColor(material.primaryContainer);
        background.setCornerRadius(dp(24));
        GradientDrawable ripple = new GradientDrawable();
        ripple.setColor(0xffffffff);
        ripple.setCornerRadius(dp(24));
        // The white mask with the same corners keeps the ripple inside the pill. The ripple color
        // keeps primary's RGB with alpha set to 0x29, so 0xff3366aa becomes 0x293366aa.
        action.setBackground(new RippleDrawable(
                ColorStateList.valueOf((material.primary & 0x00ffffff) | 0x29000000),
                background, ripple));
    }

    @Override protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyAppearance();
    }
}
