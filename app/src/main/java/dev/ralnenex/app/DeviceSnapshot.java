/*
 * Builds the JSON profile that describes this device: its id, platform, display name, phone or
 * tablet kind, and the real pixel size and density of the default display. It also adds a
 * native-capabilities block in which every capability is reported as absent.
 */
package dev.ralnenex.app;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

import org.json.JSONException;
import org.json.JSONObject;

/** This device's profile for the core (native-info.json, device.snapshot). */
final class DeviceSnapshot {
    private DeviceSnapshot() {}

    static JSONObject ordinaryInfo(Context context, String deviceId) throws JSONException {
        // The user-set device name is used when it contains any non-blank text; otherwise the
        // hardware model is used.
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics measures the whole display, including the areas behind the system bars.
        context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
        // A null deviceId is sent as an empty string. The kind is tablet when the smallest screen
        // width is 600 dp or more, and phone otherwise.
        return new JSONObject()
                .put("id", deviceId == null ? "" : deviceId)
                .put("platform", "android")
                .put("name", name == null || name.trim().isEmpty() ? Build.MODEL : name)
                .put("kind", context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone")
                .put("display", new JSONObject()
                        .put("width", metrics.widthPixels)
                        .put("height", metrics.heightPixels)
                        .put("density", metrics.density))
                // Capabilities the ordinary app never has.
                .put("native", new JSONObject()
                        .put("can_capture", false)
                        .put("can_inject", false)
                        .put("can_inject_locked", false)
                        .put("can_wake", false)
                        .put("can_show_pointer", false)
                        .put("keyboard", "none"));
    }
}
