/*
 * Checks LifecycleAnalyzer's decisions: whether to leave or stay in the second tier, which reason
 * it records and how long it asks to sleep. WifiOverlapChecker, ActivityRecognizer and
 * RegionFilter are checked alongside it. Inputs come from small helpers: one GPS point with
 * accuracy 10, Wi-Fi results carrying only a BSSID, and accelerometer samples whose magnitude lies
 * on the z axis. Zoning is off in setUp, and tearDown puts back every Config flag the tests
 * change, since Config is static.
 */
package com.almeren.client.android;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LifecycleAnalyzer and its checkers, RegionFilter. */
@RunWith(RobolectricTestRunner.class)
public class SleepPolicyTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = AgentTestSupport.reset();
        Config.useZoning = false;
    }

    @After
    public void tearDown() {
        Config.useZoning = true;
        Config.useActivity = false;
        Config.signaturePayload = "[]";
    }

    /**
     * Wraps one point with accuracy 10 and the given speed in a list for setWindows.
     */
    static List<GeoPoint> fixes(double lat, double lng, float speed) {
        GeoPoint p = ZoneTest.pt(lat, lng);
        p.setAccuracy(10);
        p.setSpeed(speed);
        return new ArrayList<GeoPoint>(Arrays.asList(p));
    }

    static List<WifiResult> scan(String... bssids) {
        List<WifiResult> results = new ArrayList<WifiResult>();
        for (String b : bssids) {
            WifiResult r = new WifiResult();
            r.setBssid(b);
            results.add(r);
        }
        return results;
    }

    /**
     * Passes gps as the only window and encodes the outcome as "continue reason interval", e.g.
     * "false stationary 450000".
     */
    private static String decide(LifecycleAnalyzer la, List<GeoPoint> gps) {
        la.setWindows(gps, null);
        return la.shouldContinueSecondTier() + " " + la.getLastReason() + " " + la.getLastIntervalMillis();
    }

    @Test
    public void eachSleepReason() {
        LifecycleAnalyzer la = new LifecycleAnalyzer();
        // a,b against a,c share one BSSID, which counts as overlap, so the analyzer stays out of
        // the second tier.
        la.setPrimaryScans(scan("a", "b"));
        la.setSecondaryScans(scan("a", "c"));
        assertFalse(la.shouldMoveToSecondTier());
        assertEquals("wifi overlap", la.getLastReason());
        assertEquals(450000, la.getLastIntervalMillis()); // base 300000 scaled by 50 %

        // A still point with no place, signature or overlap falls to the generic thresholds reason
        // at the 300000 base.
        assertEquals("false gps/wifi thresholds 300000", decide(new LifecycleAnalyzer(), fixes(47.6, -122.33, 0)));

        la = new LifecycleAnalyzer();
        // A known place 0.0001 degrees of latitude away (about 11 m) gives stationary, with the
        // same 50 % increase as the overlap case.
        la.addPlace(ZoneTest.pt(47.6, -122.33));
        assertEquals("false stationary 450000", decide(la, fixes(47.6001, -122.33, 0))); // 11 m

        // A signature place 0.0005 degrees of latitude away (about 55 m) gives the significant
        // place interval of 1200000.
        Config.signaturePayload = "[{\"name\":\"home\",\"latitude\":47.6,\"longitude\":-122.33}]";
        assertEquals("false significant place 1200000", decide(new LifecycleAnalyzer(), fixes(47.6005, -122.33, 0)));

        // a walking pace by gps keeps listening
        assertEquals("true null 0", decide(new LifecycleAnalyzer(), fixes(10, 10, 1f)));
    }

    @Test
    public void zoneIntervals() {
        // With zoning on, the interval follows the zone ZoneAndroidProvider finds for the point:
        // 180000, 300000 and 600000 for points successively farther from 47.60,-122.33.
        Config.useZoning = true;
        LifecycleAnalyzer la = new LifecycleAnalyzer();
        la.setListener(new ZoneAndroidProvider(ctx));
        assertEquals("false gps/wifi thresholds 180000", decide(la, fixes(47.60, -122.33, 0)));
        assertEquals("false gps/wifi thresholds 300000", decide(la, fixes(47.5978, -122.3305, 0)));
        assertEquals("false gps/wifi thresholds 600000", decide(la, fixes(47.5905, -122.3305, 0)));
    }

    @Test
    public void firstTierWindowRule() {
        LifecycleAnalyzer la = new LifecycleAnalyzer();
        // The first tier is refused until enabled; then a first window 1300000 ms old blocks it,
        // and a second window only 300000 ms old allows it again.
        assertFalse(la.shouldMoveToFirstTier());
        la.setFirstTierEnabled(true);
        assertTrue(la.shouldMoveToFirstTier());
        la.setFirstWindow(new GeoPoint(null, System.currentTimeMillis() - 1300000L, 0, 0));
        assertFalse(la.shouldMoveToFirstTier());
        la.setSecondWindow(new GeoPoint(null, System.currentTimeMillis() - 300000L, 0, 0));
        assertTrue(la.shouldMoveToFirstTier());
    }

    @Test
    public void wifiOverlapAndActivityOutcomes() {
        WifiOverlapChecker checker = new WifiOverlapChecker();
        // An empty primary scan counts as below threshold; one shared BSSID among a,b,c and
        // a,d,e,f is below it, while two shared out of a,b and b,a,c is not.
        assertTrue(checker.isOverlapBelowThreshold(scan(), scan("a")));
        assertTrue(checker.isOverlapBelowThreshold(scan("a", "b", "c"), scan("a", "d", "e", "f")));
        assertFalse(checker.isOverlapBelowThreshold(scan("a", "b"), scan("b", "a", "c")));

        // One sample is too few to classify; three near 9.8 are still, and a spread from 7 to 13
        // is walking.
        assertEquals(ActivityRecognizer.UNKNOWN, ActivityRecognizer.recognize(accel(9.8f)));
        assertEquals(ActivityRecognizer.STILL, ActivityRecognizer.recognize(accel(9.8f, 9.8f, 9.9f)));
        assertEquals(ActivityRecognizer.WALKING, ActivityRecognizer.recognize(accel(7f, 13f, 9f)));

        Config.useActivity = true;
        LifecycleAnalyzer la = new LifecycleAnalyzer();
        // With useActivity on, walking samples keep the second tier going and make isStill false;
        // with it off, isStill has no GPS movement to go on and returns true.
        la.setActivityEvents(accel(7f, 13f, 9f));
        assertTrue(la.shouldContinueSecondTier());
        assertFalse(la.isStill()); // walking
        Config.useActivity = false;
        assertTrue(la.isStill()); // no gps movement
    }

    static List<SensorData> accel(float... magnitudes) {
        List<SensorData> events = new ArrayList<SensorData>();
        for (float m : magnitudes) {
            SensorData d = new SensorData();
            d.setSensorType(Sensor.TYPE_ACCELEROMETER);
            d.setValues(new float[] {0, 0, m});
            events.add(d);
        }
        return events;
    }

    @Test
    public void regionFilter() {
        // With no last known fix, the location is allowed.
        assertTrue(RegionFilter.isLocationAllowed(ctx)); // no fix
        // Each pair is latitude, longitude; all four lie inside the allowed region, while 48.85,
        // 2.35 below lies outside.
        for (double[] p : new double[][] {{47.6, -122.33}, {61.2, -149.9}, {21.3, -157.8}, {18.4, -66.1}}) {
            assertTrue(p[0] + "," + p[1], RegionFilter.isAllowed(ZoneTest.pt(p[0], p[1])));
        }
        assertFalse(RegionFilter.isAllowed(ZoneTest.pt(48.85, 2.35)));
        // A last-known GPS fix outside the region makes isLocationAllowed false; building it with
        // GatherersTest.fix also advances the shared fixes counter.
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(GPS_PROVIDER, GatherersTest.fix(GPS_PROVIDER, 52.5, 13.4, null));
        assertFalse(RegionFilter.isLocationAllowed(ctx));
    }
}
