/*
 * Drives PlacedAgent against the stub HTTP server under Robolectric, checking subject
 * registration, session rows, stored events, settings and the geometry check. Each test starts
 * from AgentTestSupport.reset, which clears the singletons and points Config at the stub. After
 * each test, restore puts back the Config statics the tests change. The agent does its work on its
 * core Handler's looper, so tests call idle before reading the database or session state;
 * otherwise that queued work would not have run yet.
 */
package com.almeren.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Set up, sessions, events, settings and geometry through PlacedAgent. */
@RunWith(RobolectricTestRunner.class)
public class AgentJobsTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = AgentTestSupport.reset();
    }

    @After
    public void restore() {
        // Config fields are static and outlive a test, so values set by
        // settingsReachConfigAndTheirReaders or setSessionInterval would leak into later tests.
        Config.sessionTimeout = 30000;
        Config.batchSize = 50;
        Config.retryLimit = 3;
        Config.connectTimeoutMillis = 5000;
    }

    /**
     * Runs every task queued on the agent core's looper, then returns the agent so calls can be
     * chained.
     */
    private static PlacedAgent idle(PlacedAgent agent) {
        AgentTestSupport.idle(agent.agentCore.getHandler().getLooper());
        return agent;
    }

    private static String subjectKey(Context ctx) {
        return PlacedProvider.getInstance(ctx).getLastCachedSubjectKey();
    }

    @Test
    public void setUpRegistersSubjectOnceAndKeepsKey() throws Exception {
        PlacedAgent first = idle(PlacedAgent.getInstance(ctx, "key"));
        String sk = subjectKey(ctx);
        assertNotNull(sk);
        assertEquals("key", first.isInitialized());
        assertEquals("key", PlacedProvider.getInstance(ctx).getAppKey());
        assertTrue(first.isReady());
        // stub returns "status body", so a "200 " prefix is checked and substring(4) leaves the
        // JSON for a three-digit status.
        String user = AgentTestSupport.stub("GET", "/stub/user?id=" + sk, null);
        assertTrue(user, user.startsWith("200 "));
        assertEquals("key", new JSONObject(user.substring(4)).getString("appKey"));

        // Clearing both singletons acts like a restart; the second agent must find the same stored
        // subject key instead of registering a new one.
        AgentTestSupport.set(PlacedAgent.class, "instance", null);
        AgentTestSupport.set(PlacedProvider.class, "instance", null);
        PlacedAgent second = idle(PlacedAgent.getInstance(ctx, "key"));
        assertNotSame(first, second);
        assertEquals(sk, subjectKey(ctx));
        assertTrue(second.isReady());
    }

    @Test
    public void emptyAppKeyIsRefused() {
        // An empty key is refused before anything is written, so no subject key is cached.
        assertThrows(IllegalArgumentException.class, () -> PlacedAgent.getInstance(ctx, ""));
        assertNull(subjectKey(ctx));
    }

    @Test
    public void failingServerLeavesSubjectUnregistered() throws Exception {
        // Makes the stub fail the agent's next POST with status 500, so registration fails and the
        // server has no user for the subject.
        AgentTestSupport.stub("POST", "/stub/fail?code=500", "");
        PlacedAgent agent = idle(PlacedAgent.getInstance(ctx, "key"));
        assertFalse(agent.isReady());
        assertTrue(AgentTestSupport.stub("GET", "/stub/user?id=" + subjectKey(ctx), null).startsWith("404"));
    }

    @Test
    public void sessionRowsAndResumeWithinTimeout() throws Exception {
        PlacedAgent agent = PlacedAgent.getInstance(ctx, "key");
        agent.startSession();
        // A first start adds START_SESSION and PAGE_VIEW under id, and endSession adds
        // END_SESSION.
        String id = idle(agent).getSessionId();
        assertNotNull(id);
        agent.endSession();
        // Restarting within the timeout resumes id and adds no rows, so the next end adds a second
        // END_SESSION under id.
        idle(agent).startSession();
        assertEquals(id, idle(agent).getSessionId());

        agent.endSession();
        // A 1 ms timeout followed by a 10 ms sleep ensures the session has lapsed, so the next
        // start gets id2.
        idle(agent).setSessionInterval(1);
        Thread.sleep(10);
        agent.startSession();
        String id2 = idle(agent).getSessionId();
        assertNotEquals(id, id2);
        // Starting while a session is active writes END_SESSION for id2 first, then START_SESSION
        // and PAGE_VIEW under id3, as the row lists below show.
        agent.startSession();
        String id3 = idle(agent).getSessionId();
        assertNotEquals(id2, id3);
        assertTrue(agent.agentCore.hasActiveSession());

        assertEquals("[START_SESSION, PAGE_VIEW, END_SESSION, END_SESSION, START_SESSION, PAGE_VIEW, END_SESSION, "
                + "START_SESSION, PAGE_VIEW]", AgentTestSupport.column(ctx, DatabaseAdapter.eventTable, "eventType").toString());
        assertEquals(Arrays.asList(id, id, id, id, id2, id2, id2, id3, id3),
                AgentTestSupport.column(ctx, DatabaseAdapter.eventTable, "sessionKey"));
        // Row 1 is the first PAGE_VIEW, which carries a default page_title attribute.
        assertEquals("[{\"name\":\"page_title\",\"value\":\"default_page\"}]",
                AgentTestSupport.column(ctx, DatabaseAdapter.eventTable, "attribute").get(1));
    }

    @Test
    public void eventAttributesStoredAsJsonAndEmptyTitleSkipped() throws Exception {
        PlacedAgent agent = PlacedAgent.getInstance(ctx, "key");
        // LinkedHashMap keeps the insertion order, so the stored JSON can be compared as an exact
        // string.
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        attrs.put("a", "1");
        attrs.put("", "skipped");
        attrs.put("b", "2");
        // Empty and null event names write no row, so "tapped" is the only one stored; its
        // attributes lose the entry with the empty key.
        agent.logSystemEvent("", attrs);
        agent.logSystemEvent(null, attrs);
        agent.logSystemEvent("tapped", attrs);
        idle(agent);
        assertEquals("[tapped]", AgentTestSupport.column(ctx, DatabaseAdapter.eventTable, "eventType").toString());
        assertEquals("[{\"name\":\"a\",\"value\":\"1\"},{\"name\":\"b\",\"value\":\"2\"}]",
                AgentTestSupport.column(ctx, DatabaseAdapter.eventTable, "attribute").get(0));
    }

    @Test
    public void settingsReachConfigAndTheirReaders() throws Exception {
        PlacedAgent agent = PlacedAgent.getInstance(ctx, "key");
        agent.setSessionInterval(1234);
        agent.setBatchSize(7);
        agent.setRetryLimit(9);
        agent.setTimeout(4321);
        agent.setAutoTrack(true);
        agent.setLoggingEnabled(true);
        agent.setUploadInterval(5000);
        assertEquals(1234, agent.getSessionTimeout());
        assertEquals(7, Config.batchSize);
        assertEquals(9, Config.retryLimit);
        assertEquals(4321, Config.connectTimeoutMillis);
        assertTrue(Config.autoTrack && Config.loggingEnabled);
        assertEquals(5000, Config.dataUploadInterval);
        // The upload interval is also saved to preferences under "pref_dui", unlike the other
        // settings checked here.
        assertEquals(5000, Config.getPrefs(ctx).getLong("pref_dui", 0));
        agent.setLoggingEnabled(false);

        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        agent.startSession();
        idle(agent);
        // With tracking off, starting a session registers no location listener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        agent.endSession();
        agent.setTrackingEnabled(true);
        agent.startSession();
        idle(agent);
        // Once tracking is on, a session start registers a listener, and endSession below removes
        // it again.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        agent.endSession();
        idle(agent);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void lastKnownFixCheckedAgainstGeometry() {
        PlacedAgent agent = PlacedAgent.getInstance(ctx, "key");
        // Square from latitude 40 to 42 and longitude -75 to -73.
        Config.geometry = new Geometry(Collections.singletonList(
                new double[][] {{40, -75}, {42, -75}, {42, -73}, {40, -73}}));
        // Before any last known fix is set, the check passes.
        assertTrue(agent.isLocationInGeometry());

        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41);
        fix.setLongitude(-74);
        // Location is mutable, so the fix is set again after each change.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        assertTrue(agent.isLocationInGeometry());
        fix.setLatitude(45);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Latitude 45 is north of the square, so the check fails.
        assertFalse(agent.isLocationInGeometry());
        Config.geometry = null;
        // With no geometry configured, every location passes.
        assertTrue(agent.isLocationInGeometry());
    }
}
