/*
 * Feeds PassiveIntentService one fix under each of the two intent extras it reads, then checks the
 * location table. With consent each fix is stored with provider passive-fused or passive-lm;
 * without consent, or with Config.passiveEnabled false, nothing is stored. A last test checks that
 * PlacedAgent.getInstance registers exactly one passive-provider PendingIntent that resolves to
 * this service.
 */
package com.almeren.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.almeren.client.android.persistent.PlacedPrefs;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PassiveLocationTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = AgentTestSupport.reset();
    }

    private List<String> deliver() {
        // A new service is created on every call and onHandleIntent is invoked directly, so the
        // intents are handled synchronously before the table is read.
        PassiveIntentService service = Robolectric.buildService(PassiveIntentService.class).create().get();
        Location fused = new Location("fused");
        fused.setLatitude(47.6);
        fused.setLongitude(-122.3);
        // The fix under this extra is stored as passive-fused; the one under the plain "location"
        // extra below is stored as passive-lm.
        service.onHandleIntent(new Intent().putExtra("com.google.android.location.LOCATION", fused));
        Location lm = new Location("network");
        lm.setLatitude(47.7);
        lm.setLongitude(-122.2);
        service.onHandleIntent(new Intent().putExtra("location", lm));
        PlacedProvider.getInstance(ctx);
        return AgentTestSupport.column(ctx, DatabaseAdapter.locationTable, "provider");
    }

    @Test
    public void passiveFixesStoredWithConsent() {
        PlacedPrefs.setEnabled(ctx, true);
        assertEquals("[passive-fused, passive-lm]", deliver().toString());
    }

    @Test
    public void nothingStoredWithoutConsentOrWhenDisabled() {
        // Without PlacedPrefs.setEnabled the service stores nothing.
        assertEquals("[]", deliver().toString());
        PlacedPrefs.setEnabled(ctx, true);
        // Consent alone is not enough: with Config.passiveEnabled false the fixes are dropped as
        // well.
        Config.passiveEnabled = false;
        assertEquals("[]", deliver().toString());
    }

    @Test
    public void initializeAsksForPassiveUpdates() {
        PlacedAgent.getInstance(ctx, "key");
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        List<PendingIntent> pis = shadowOf(lm).getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER);
        assertEquals(1, pis.size());
        Intent target = shadowOf(pis.get(0)).getSavedIntent();
        // It must be a service PendingIntent, and its saved intent must resolve through the
        // package manager to PassiveIntentService, so the service declaration is exercised too.
        assertTrue(shadowOf(pis.get(0)).isService());
        assertEquals(PassiveIntentService.class.getName(),
                ctx.getPackageManager().resolveService(target, 0).serviceInfo.name);
    }
}
