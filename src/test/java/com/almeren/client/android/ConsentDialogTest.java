/*
 * Tests MarketResearchDialog's consent prompt under Robolectric. Each test starts from the state
 * AgentTestSupport.reset returns, shows the dialog on a fresh activity and clicks a button found
 * by its label. It then checks what PlacedPrefs, the PlacedAgent singleton and
 * Config.trackingEnabled hold afterwards. A third test calls the persistent registerApp directly
 * to show that registering without consent creates the agent but leaves tracking off.
 */
package com.almeren.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almeren.client.android.persistent.MarketResearchDialog;
import com.almeren.client.android.persistent.PlacedPrefs;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentDialogTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = AgentTestSupport.reset();
    }

    /**
     * Builds and resumes a bare Activity so the dialog has a window, then takes Robolectric's most
     * recently created AlertDialog; the assertion fails early if showDialog did not display it.
     */
    private AlertDialog show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MarketResearchDialog.showDialog(activity, "key", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Depth-first search of the dialog's view tree for the first TextView whose text equals the
     * label exactly; it returns null when nothing matches, so a renamed button makes the caller
     * throw NullPointerException at performClick.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads PlacedAgent's private static field "instance" by reflection, so null means no agent
     * has been created since reset.
     */
    private static Object rootAgent() throws Exception {
        Field f = PlacedAgent.class.getDeclaredField("instance");
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void okStoresConsentAndRegisters() throws Exception {
        AlertDialog dialog = show();
        find(shadowOf(dialog).getView(), "OK").performClick();
        assertTrue(PlacedPrefs.isEnabled(ctx));
        assertEquals("key", PlacedPrefs.getApiKey(ctx));
        assertNotNull(rootAgent());
        assertTrue(Config.trackingEnabled);
        assertTrue(PlacedPrefs.isDialogShown(ctx));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelStoresRefusalOnly() throws Exception {
        // Consent is switched on first so the test shows Cancel actively turns it off, rather than
        // finding it false from the start.
        PlacedPrefs.setEnabled(ctx, true);
        AlertDialog dialog = show();
        find(shadowOf(dialog).getView(), "Cancel").performClick();
        assertFalse(PlacedPrefs.isEnabled(ctx));
        assertTrue(PlacedPrefs.isDialogShown(ctx));
        assertNull(PlacedPrefs.getApiKey(ctx));
        assertNull(rootAgent());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void registerWithoutConsentLeavesTrackingOff() throws Exception {
        // The fully qualified name picks the persistent package's PlacedAgent, while rootAgent
        // reads the one in this package.
        com.almeren.client.android.persistent.PlacedAgent.registerApp(ctx, "key");
        assertNotNull(rootAgent());
        assertFalse(Config.trackingEnabled);
    }
}
