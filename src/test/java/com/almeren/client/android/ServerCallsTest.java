/*
 * Drives PlacedProvider, ClientConfig and PlacedHttpClient against a stub server that
 * AgentTestSupport.stub reaches with a method, path and body. The stub answers with a status, a
 * space and a body, such as "200 {...}". Each test starts with app key "app" and subject key
 * "sk1". Control paths under /stub let a test read what the client sent, or change how the stub
 * answers before the client call under test.
 */
package com.almeren.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PlacedProvider server calls, ClientConfig and PlacedHttpClient, against the stub. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    private Context ctx;
    private PlacedProvider agent;

    @Before
    public void setUp() throws Exception {
        ctx = AgentTestSupport.reset();
        agent = PlacedProvider.getInstance(ctx);
        agent.setAppKey("app");
        agent.setLastCachedSubjectKey("sk1");
    }

    /**
     * Skips the three-digit status and the space, so it only accepts a 200 answer.
     */
    private static JSONObject stubJson(String path) throws Exception {
        String r = AgentTestSupport.stub("GET", path, null);
        assertTrue(r, r.startsWith("200 "));
        return new JSONObject(r.substring(4));
    }

    /**
     * Creates the app user for subject sk1 with the cached subject password, passing auth through
     * unchanged.
     */
    private boolean createUser(boolean auth) {
        return agent.createAppUser(auth, "app", "sk1", agent.getLastCachedSubjectPassword());
    }

    @Test
    public void userIsCreatedRegisteredAndSendsData() throws Exception {
        // The first unauthenticated create succeeds, a repeat fails, and an authenticated one
        // succeeds again.
        assertTrue(createUser(false));
        assertFalse(createUser(false));
        assertTrue(createUser(true));
        JSONObject user = stubJson("/stub/user?id=sk1");
        assertEquals("app", user.getString("appKey"));
        assertEquals(agent.getLastCachedSubjectPassword(), user.getString("password"));

        // fetchUserId gives null until setRegistered(true), after which the cached user id is 1.
        assertNull(agent.fetchUserId());
        agent.setRegistered(true);
        assertEquals(Long.valueOf(1), agent.getLastCachedUserId());
        assertTrue(agent.registerAppUser());
        // The device JSON saved under APP_USER_PREF_KEY must equal the device object the stub
        // recorded for sk1.
        String device = Config.getPrefs(ctx).getString(Config.APP_USER_PREF_KEY, null);
        assertEquals(new JSONObject(device).toString(), stubJson("/stub/user?id=sk1").getJSONObject("device").toString());

        // The stub is told to refuse gzip; postData with compression requested still returns true
        // and the stub records the plain body.
        AgentTestSupport.stub("POST", "/stub/gzip?refuse=true", "");
        assertTrue(agent.postData("/user/me/events", true, "[1]", true));
        assertTrue(agent.putData("/user/me/profile", true, "{\"p\":2}"));
        JSONArray stored = stubJson("/stub/user?id=sk1").getJSONArray("stored");
        assertEquals(2, stored.length());
        // The relative path is sent with the /api/v2 prefix.
        assertEquals("/api/v2/user/me/events", stored.getJSONObject(0).getString("path"));
        assertEquals("[1]", stored.getJSONObject(0).getString("body"));
        assertEquals("PUT", stored.getJSONObject(1).getString("method"));
        assertEquals("{\"p\":2}", stored.getJSONObject(1).getString("body"));

        // After the stub is reset, the user id 1 still comes back from the cache.
        AgentTestSupport.stub("POST", "/stub/reset", "");
        assertEquals(Long.valueOf(1), agent.getLastCachedUserId());
    }

    @Test
    public void clientConfigAppliedAndPersisted() throws Exception {
        // These statics are changed below and restored in finally, configSyncInterval and
        // alarmInterval to fixed values.
        long sleep = Config.sleepInterval;
        Locale locale = Locale.getDefault();
        try {
            createUser(false);
            // With no config pushed, updateConfig still succeeds and leaves sleepInterval and the
            // stored pref_s untouched.
            assertTrue(ClientConfig.updateConfig(ctx));
            assertEquals(sleep, Config.sleepInterval);
            assertFalse(Config.getPrefs(ctx).contains("pref_s"));

            // Under the tr-TR locale, case mapping turns i into a dotted capital, so names
            // containing i, such as csi, must still be recognised.
            Locale.setDefault(new Locale("tr", "TR"));
            // The unknown name bogus is ignored; s, csi and ala set sleepInterval,
            // configSyncInterval and alarmInterval.
            AgentTestSupport.stub("POST", "/stub/config?user=sk1", "[{\"name\":\"bogus\",\"value\":1},{\"name\":\"s\",\"value\":1234},"
                    + "{\"name\":\"csi\",\"value\":5000},{\"name\":\"ala\",\"value\":77}]");
            assertTrue(ClientConfig.updateConfig(ctx));
            assertEquals(1234, Config.sleepInterval);
            assertEquals(5000, Config.configSyncInterval);
            // Zeroing and then reloading shows the values were saved to prefs, not only held in
            // memory.
            Config.sleepInterval = 0;
            Config.alarmInterval = 0;
            Config.loadFromPrefs(ctx);
            assertEquals(1234, Config.sleepInterval);
            assertEquals(77, Config.alarmInterval);

            // A 500 answer makes updateConfig return false.
            AgentTestSupport.stub("POST", "/stub/fail?code=500", "");
            assertFalse(ClientConfig.updateConfig(ctx));
        } finally {
            Config.sleepInterval = sleep;
            Config.configSyncInterval = 86400000L;
            Config.alarmInterval = 100;
            Locale.setDefault(locale);
        }
    }

    @Test
    public void httpClientSendsAuthAgentAndGzip() throws Exception {
        // The stub answers 401 for these credentials, and /stub/last then shows the headers that
        // request carried.
        Response r = new PlacedHttpClient(agent).setBasicAuth("u", "p").doGet("/user/me");
        assertEquals(401, r.getStatusCode());
        JSONObject last = stubJson("/stub/last");
        // The Basic-scheme header built from u and p.
        assertEquals("Basic dTpw", last.getString("authorization"));
        // The user agent joins a fixed prefix, the app key and the app version with slashes.
        assertEquals("placed-agent-android/2.11/app/" + agent.getAppVersion(), last.getString("userAgent"));

        // The compressed POST arrives with Content-Encoding gzip and its original body; the 201
        // reply parses as JSON and also reads back as raw text.
        r = new PlacedHttpClient(agent).doPost("/user/appuser/app?id=sk2&key=k", "{\"x\":1}", true);
        last = stubJson("/stub/last");
        assertEquals("gzip", last.getString("contentEncoding"));
        assertEquals("{\"x\":1}", last.getString("body"));
        assertEquals(201, r.getStatusCode());
        assertEquals(1, r.getAs(JSONObject.class).getInt("id"));
        assertEquals("{\"id\": 1}", r.getAs(String.class));

        // The config answer for sk2 is made non-JSON; the status is still 200, but
        // getAs(JSONObject) throws AgentException.
        AgentTestSupport.stub("POST", "/stub/config?user=sk2", "not json");
        final Response bad = new PlacedHttpClient(agent).setBasicAuth("sk2", "k").doGet("/user/client_config");
        assertEquals(200, bad.getStatusCode());
        assertThrows(AgentException.class, () -> bad.getAs(JSONObject.class));
    }
}
