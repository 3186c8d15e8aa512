/*
 * Starts a session on PlacedAgent and logs a system event with one attribute, draining the agent
 * core's looper after each call so the queued work has run. The events table must then hold
 * START_SESSION, a PAGE_VIEW whose attributes mention default_page, and the logged event with its
 * attributes as a JSON name/value array.
 */
package com.almeren.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlacedAgentTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = AgentTestSupport.reset();
    }

    @Test
    public void sessionAndEventAreStored() throws Exception {
        PlacedAgent agent = PlacedAgent.getInstance(ctx, "key");
        agent.startSession();
        // Drained before logging so the session rows are written first, which fixes the order
        // asserted below.
        AgentTestSupport.idle(agent.agentCore.getHandler().getLooper());
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("screen", "home");
        agent.logSystemEvent("opened", attrs);
        AgentTestSupport.idle(agent.agentCore.getHandler().getLooper());

        List<String> types = AgentTestSupport.column(ctx, DatabaseAdapter.eventTable, "eventType");
        assertEquals("[START_SESSION, PAGE_VIEW, opened]", types.toString());
        List<String> attributes = AgentTestSupport.column(ctx, DatabaseAdapter.eventTable, "attribute");
        assertTrue(attributes.get(1), attributes.get(1).contains("default_page"));
        assertEquals("[{\"name\":\"screen\",\"value\":\"home\"}]", attributes.get(2));
        assertTrue(agent.isReady());
    }
}
