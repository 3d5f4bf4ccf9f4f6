/*
 * Drives MainActivity on a core that reports an unverified account, through the account screen it
 * opens for a result. An address without "@" fails at once, an address the core refuses fails and
 * re-enables the form, and a valid one finishes with RESULT_OK. Feeding that result back shows the
 * activation guide. Once the core holds a verified account, a reopened screen finishes by itself.
 */
package dev.ralnenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import dev.ralnenex.app.activation.ActivationGuideView;
import dev.ralnenex.app.host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest extends MainOnCore {
    /** Connect with an unverified account: the account screen, its failures, a sent email, pairing after it. */
    @Test public void emailSentThenPairingContinues() throws Exception {
        // The core's state starts with account_verified false, which makes connect open the
        // account screen.
        MainActivity activity = start(new JSONObject().put("account_verified", false), null);
        View root = activity.getWindow().getDecorView();
        // Waits up to 30 s for the pause and connect controls to show.
        assertTrue(Host.runUntil(() -> shown(text(root, "pause")) && shown(text(root, "connect_action")), 30_000));
        text(root, "connect_action").performClick();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccountScreen.class.getName(), opened.intent.getComponent().getClassName());

        AccountScreen screen = Robolectric.buildActivity(AccountScreen.class, opened.intent).setup().get();
        View card = screen.getWindow().getDecorView();
        EditText email = find(card, view -> view instanceof EditText);
        View verify = text(card, "account_verify");
        email.setText("nobody");
        // "nobody" has no "@" and fails without waiting on the core.
        verify.performClick();
        assertTrue(shown(text(card, "account_failed")));
        // Has an "@", but the core refuses it (400 invalid_email): the same failure, the form usable again.
        email.setText("me@nowhere");
        verify.performClick();
        // The form must be enabled again as well as showing the failure.
        assertTrue(Host.runUntil(() -> shown(text(card, "account_failed")) && verify.isEnabled(), 10_000));
        email.setText("me@example.com");
        verify.performClick();
        assertTrue(Host.runUntil(screen::isFinishing, 10_000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        ActivationGuideView guide = find(root, view -> view instanceof ActivationGuideView);
        // The guide stays hidden until the account screen's result arrives.
        assertFalse(guide.isShown());
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertTrue(guide.isShown());

        // The core now holds a verified account: the screen returns at once.
        AccountScreen again = Robolectric.buildActivity(AccountScreen.class, opened.intent).setup().get();
        assertTrue(Host.runUntil(again::isFinishing, 10_000));
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }
}
