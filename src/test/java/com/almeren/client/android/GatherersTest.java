/*
 * Exercises the location, sensor and Wi-Fi collectors against Robolectric's shadow location,
 * sensor and Wi-Fi managers. Fixes and sensor events are pushed through the shadows and the
 * relevant looper is drained with AgentTestSupport.idle. Results are then read back from database
 * tables through AgentTestSupport.column or from the gatherers' in-memory buffers. The static
 * fixes counter is shared by every fix built here and in SleepPolicyTest, giving each fix a
 * strictly later elapsed-realtime stamp.
 */
package com.almeren.client.android;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWifiManager;

/** LocationGatherer, SensorGatherer and WifiScanner. */
@RunWith(RobolectricTestRunner.class)
public class GatherersTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = AgentTestSupport.reset();
    }

    /**
     * The sensor test turns Config.batchSensorWrites on partway through; putting it back to false
     * here keeps later tests on the unbatched path even when that test fails before its end.
     */
    @After
    public void tearDown() {
        Config.batchSensorWrites = false;
    }

    /**
     * Never reset, so elapsed times keep growing across every test in the run.
     */
    static int fixes;

    /**
     * Builds a fix stamped with the current wall-clock time; a non-null networkType goes into the
     * "networkLocationType" extra, which decides whether a network fix is stored as wifi or cell.
     */
    static Location fix(String provider, double lat, double lng, String networkType) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        // Each fix is one hour (3.6e12 ns) further along the elapsed clock than the previous one,
        // e.g. the third call gives 10,800,000,000,000 ns, so consecutive fixes are never dropped
        // for arriving too soon.
        l.setElapsedRealtimeNanos(++fixes * 3600000000000L); // past the request's min interval
        if (networkType != null) {
            Bundle extras = new Bundle();
            extras.putString("networkLocationType", networkType);
            l.setExtras(extras);
        }
        return l;
    }

    @Test
    public void locationGathererStoresAndBuffersFixes() {
        ShadowLocationManager slm = shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
        slm.setProviderEnabled(GPS_PROVIDER, true);
        slm.setProviderEnabled(NETWORK_PROVIDER, true);
        LocationGatherer gatherer = LocationGatherer.getInstance(ctx);
        Looper looper = Looper.getMainLooper();
        gatherer.start(looper);
        // The 0,0 fix sent first appears in neither the table nor the buffers, as the assertions
        // below show.
        slm.simulateLocation(fix(GPS_PROVIDER, 0, 0, null));
        slm.simulateLocation(fix(GPS_PROVIDER, 47.6, -122.33, null));
        slm.simulateLocation(fix(NETWORK_PROVIDER, 47.61, -122.34, "wifi"));
        slm.simulateLocation(fix(NETWORK_PROVIDER, 47.62, -122.35, "cell"));
        AgentTestSupport.idle(looper);
        gatherer.stop();
        // Sent after stop; if it were still handled it would add a fourth provider row.
        slm.simulateLocation(fix(GPS_PROVIDER, 47.7, -122.3, null));
        AgentTestSupport.idle(looper);

        // Network fixes are stored under their networkLocationType extra rather than as "network".
        assertEquals("[gps, wifi, cell]",
                AgentTestSupport.column(ctx, DatabaseAdapter.locationTable, "provider").toString());
        assertEquals("[47.6,-122.33]", gatherer.getLatestGpsLocations().toString());
        // The cell fix reaches neither buffer; the wifi buffer holds only the fix tagged wifi.
        assertEquals("[47.61,-122.34]", gatherer.getLatestWifiLocations().toString());
    }

    @Test
    public void sensorGathererStoresOneRowPerSensorAndBatteryAtStop() throws Exception {
        // Sets SensorGatherer's static lastTrafficTime to 0 before collecting, since static state
        // survives from one test to the next.
        AgentTestSupport.set(SensorGatherer.class, "lastTrafficTime", 0L);
        // The agent supplies the AgentCore whose handler looper is drained below to let the
        // gatherer's writes run.
        AgentCore core = PlacedAgent.getInstance(ctx, "key").agentCore;
        ShadowSensorManager ssm = shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));
        Sensor acc = sensor(ssm, Sensor.TYPE_ACCELEROMETER, "acc");
        Sensor light = sensor(ssm, Sensor.TYPE_LIGHT, "light");
        // A sticky battery broadcast with voltage 4100, level 55 and scale 100 is what the
        // gatherer turns into its battery row at stop.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100).putExtra(BatteryManager.EXTRA_LEVEL, 55)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        SensorGatherer gatherer = SensorGatherer.getInstance(ctx);
        Looper looper = core.getHandler().getLooper();

        gatherer.startCollecting(core);
        send(ssm, light, 1L);
        send(ssm, light, 2L);
        // Accelerometer timestamps are in nanoseconds: samples at 1.0 s and 2.0 s pass, while 1.05
        // s is only 50 ms after the first and is dropped.
        send(ssm, acc, 1000000000L);
        send(ssm, acc, 1050000000L); // within the sample interval: skipped
        send(ssm, acc, 2000000000L);
        gatherer.stopCollecting();
        AgentTestSupport.idle(looper);
        // Two latest events are buffered, yet the table holds only a light row and the battery row
        // written at stop; accelerometer samples reach the table only in the batched run below.
        assertEquals(2, gatherer.drainLatestEvents().size());
        assertEquals("[light, battery]", AgentTestSupport.column(ctx, DatabaseAdapter.sensorTable, "type").toString());
        // The battery row's attribute is a JSON array of name/value pairs, with EXTRA_LEVEL stored
        // under the name rawlevel.
        assertEquals("[{\"name\":\"voltage\",\"value\":\"4100\"},{\"name\":\"rawlevel\",\"value\":\"55\"},"
                + "{\"name\":\"scale\",\"value\":\"100\"}]",
                AgentTestSupport.column(ctx, DatabaseAdapter.sensorTable, "attribute").get(1));

        // With batching on, one accelerometer event and a stop add three rows in this order:
        // battery, data_usage, accelerometer.
        Config.batchSensorWrites = true;
        gatherer.startCollecting(core);
        send(ssm, acc, 3000000000L);
        gatherer.stopCollecting();
        AgentTestSupport.idle(looper);
        assertEquals("[light, battery, battery, data_usage, accelerometer]",
                AgentTestSupport.column(ctx, DatabaseAdapter.sensorTable, "type").toString());
        // stopCollecting also unregisters the gatherer from the sensor manager.
        assertFalse(ssm.hasListener(gatherer));
    }

    /**
     * Registers a shadow sensor of the given type and name so the gatherer finds it when it starts
     * collecting.
     */
    static Sensor sensor(ShadowSensorManager ssm, int type, String name) {
        Sensor s = ShadowSensor.newInstance(type);
        shadowOf(s).setName(name);
        ssm.addSensor(s);
        return s;
    }

    static void send(ShadowSensorManager ssm, Sensor s, long timestamp) {
        ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s)
                .setValues(new float[] {1f, 2f, 3f}).setTimestamp(timestamp).build());
    }

    @Test
    public void wifiScannerKeepsTenStrongestOfLastTwoScans() {
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager swm = shadowOf(wm);
        WifiScanner scanner = new WifiScanner(ctx);
        wm.setWifiEnabled(false);
        // With Wi-Fi disabled the scan is refused and startScan reports false.
        assertFalse(scanner.startScan(null, null));

        wm.setWifiEnabled(true);
        // Twelve results a0 to a11 with levels -60 to -49.
        swm.setScanResults(scan(12, "a"));
        assertTrue(scanner.startScan(null, null));
        AgentTestSupport.idle(Looper.getMainLooper());
        swm.setScanResults(scan(2, "b"));
        assertTrue(scanner.startScan(null, null));
        AgentTestSupport.idle(Looper.getMainLooper());

        // The oldest scan is the first one, cut from twelve to its ten strongest and sorted
        // strongest first: a11 at -49 leads, a2 at -58 is last, and a0 and a1 are dropped.
        List<WifiResult> oldest = scanner.getOldestScans();
        assertEquals(10, oldest.size());
        assertEquals("a11", oldest.get(0).getBssid());
        assertEquals(-49, oldest.get(0).getStrength());
        assertEquals("a2", oldest.get(9).getBssid());
        // The latest scan keeps both b results, also strongest first (b1 at -59 before b0 at -60),
        // printed by WifiResult.toString.
        assertEquals("[{SSID: b1-ssid, BSSID: b1}, {SSID: b0-ssid, BSSID: b0}]", scanner.getLatestScans().toString());
    }

    /** n results, the later ones stronger. */
    static List<ScanResult> scan(int n, String prefix) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (int i = 0; i < n; i++) {
            ScanResult r = new ScanResult();
            r.BSSID = prefix + i;
            r.SSID = prefix + i + "-ssid";
            // Level rises by 1 per index from -60, so the last result is strongest; with n = 12
            // the levels run from -60 to -49.
            r.level = -60 + i;
            results.add(r);
        }
        return results;
    }
}
