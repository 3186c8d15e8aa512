/*
 * Runs a tracking cycle end to end through PlacedAgent on its core looper. With tracking enabled,
 * startSession registers two location listeners and a GPS fix arrives. Advancing the clock by
 * Config.getCurrentHfwInterval() then ends the window with one onSleep carrying the analyzer's
 * interval, and the listeners are removed. The second test shows that nothing starts without
 * tracking, and that endSession removes the listeners so the same clock advance never reaches
 * onSleep.
 */
package com.almeren.client.android;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The tracking cycle ends in onSleep with the analyzer's interval. */
@RunWith(RobolectricTestRunner.class)
public class TrackingCycleTest {
    private Context ctx;
    private ShadowLocationManager slm;
    /**
     * Every onSleep(long) call appends its argument here; the no-argument onSleep is ignored.
     */
    private final List<Long> sleeps = new ArrayList<Long>();
    private PlacedAgent agent;
    private Looper looper;

    @Before
    public void setUp() throws Exception {
        ctx = AgentTestSupport.reset();
        slm = shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
        slm.setProviderEnabled(GPS_PROVIDER, true);
        slm.setProviderEnabled(NETWORK_PROVIDER, true);
        agent = PlacedAgent.getInstance(ctx, "key");
        agent.setCallback(new Callback() {
            public void onSleep(long millis) {
                sleeps.add(millis);
            }

            public void onSleep() {
            }
        });
        looper = agent.agentCore.getHandler().getLooper();
    }

    private int listeners() {
        return slm.getLocationUpdateListeners().size();
    }

    @Test
    public void windowEndSleepsForTheZoneInterval() {
        agent.setTrackingEnabled(true);
        agent.startSession();
        AgentTestSupport.idle(looper);
        // Two listeners, with both the GPS and network providers enabled in setUp.
        assertEquals(2, listeners());
        slm.simulateLocation(GatherersTest.fix(GPS_PROVIDER, 47.60, -122.33, null));
        AgentTestSupport.idle(looper);

        // Moving the clock by the window's length lets the pending window end run when the looper
        // is drained.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Config.getCurrentHfwInterval()));
        AgentTestSupport.idle(looper);
        // the fix is 67 m from a centroid of the stub's tile: commercial
        assertEquals("[" + Config.commercialSleepInterval + "]", sleeps.toString());
        assertEquals(0, listeners());
    }

    @Test
    public void trackingOffStartsNothingAndEndSessionStops() {
        agent.startSession();
        AgentTestSupport.idle(looper);
        // Tracking is off after reset, so starting a session registers no listener.
        assertEquals(0, listeners());

        agent.setTrackingEnabled(true);
        agent.endSession();
        agent.startSession(); // resumes the session and starts tracking
        AgentTestSupport.idle(looper);
        assertEquals(2, listeners());
        agent.endSession();
        AgentTestSupport.idle(looper);
        assertEquals(0, listeners());
        // After endSession the same clock advance produces no onSleep, so ending the session also
        // drops the pending window end.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Config.getCurrentHfwInterval()));
        AgentTestSupport.idle(looper);
        assertTrue(sleeps.isEmpty());
    }
}
