/*
 * Starts MainActivity on a core through MainOnCore.start, passing settings and an activate link
 * intent, and collects every dialog that ShadowDialog records. It checks that the link refusal and
 * the trial-ending notice each appear exactly once, even as state reads continue. It also checks
 * that the refusal's neutral button opens the license_manage_url. It then rewrites the settings
 * file and delivers a second link through onNewIntent, which must refuse once more without a
 * button because the manage URL is no longer https.
 */
package dev.ralnenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import dev.ralnenex.app.host.Host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseLinkTest extends MainOnCore {
    private static final String REFUSED = "This licence link was not accepted.";

    /**
     * Casts to AlertDialog; any other kind of dialog in the shown list would throw here.
     */
    private static CharSequence message(Dialog dialog) { return shadowOf((AlertDialog) dialog).getMessage(); }

    /** A licence link is sent once after a state read, refused in a dialog; the trial notice shows once. */
    @Test public void linkRefusedOnceAndTrialNoticeOnce() throws Exception {
        // Three settings fields: a verified account, a trial that is ending, and an https manage
        // URL that the refusal's button opens.
        JSONObject values = new JSONObject().put("account_verified", true).put("trial_ending", true)
                .put("license_manage_url", "https://manage.example/groups");
        MainActivity activity = start(values, new Intent(Intent.ACTION_VIEW, Uri.parse("ralnenex://activate?key=one")));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Waits up to 30 s so the core can start and the first state read can bring up both
        // dialogs.
        assertTrue(Host.runUntil(() -> shown.size() >= 2, 30_000));
        Host.runUntil(() -> false, 3_000); // a few more polls
        assertEquals(2, shown.size());
        // The two dialogs can appear in either order, so each one is picked out by its message.
        AlertDialog refusal = (AlertDialog) (REFUSED.contentEquals(message(shown.get(0))) ? shown.get(0) : shown.get(1));
        AlertDialog notice = (AlertDialog) (refusal == shown.get(0) ? shown.get(1) : shown.get(0));
        assertEquals(REFUSED, message(refusal).toString());
        assertEquals(UiText.text("trial_ending"), message(notice).toString());
        // Only the refusal has a neutral button, labelled license_remove_group, and clicking it
        // starts a view of the manage URL.
        assertNotEquals(View.VISIBLE, notice.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        assertEquals(UiText.text("license_remove_group"), refusal.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        refusal.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(Host.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 2_000));
        assertEquals(Uri.parse("https://manage.example/groups"), shadowOf(activity).getNextStartedActivity().getData());

        // A link arriving later through onNewIntent; a manage link that is not https gets no button.
        Files.write(settings.toPath(), values.put("license_manage_url", "http://manage.example/groups").toString()
                .getBytes(StandardCharsets.UTF_8));
        // Delivered through the existing controller, so onNewIntent handles the link rather than a
        // fresh launch.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ralnenex://activate?key=two")));
        assertTrue(Host.runUntil(() -> shown.size() >= 3, 10_000));
        Host.runUntil(() -> false, 2_000);
        assertEquals(3, shown.size());
        assertEquals(REFUSED, message(shown.get(2)).toString());
        // The manage URL is now http, so this refusal shows no neutral button.
        assertNotEquals(View.VISIBLE, ((AlertDialog) shown.get(2)).getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    }
}
