/*
 * Static entry point for the host app that saves the API key, builds the main agent and opens a
 * session.
 */
package com.almeren.client.android.persistent;

import android.content.Context;

/**
 * Registers the host app once the consent dialog is answered.
 */
public class PlacedAgent {

	/**
	 * Keeps the key, starts the agent and a session; tracking is turned on only when the user
	 * consented.
	 */
	public static void registerApp(Context context, String apiKey) {
		// Stored before getInstance, so the key is already in preferences when the agent is built.
		PlacedPrefs.setApiKey(context, apiKey);
		com.almeren.client.android.PlacedAgent agent = com.almeren.client.android.PlacedAgent.getInstance(context, apiKey);
		// Tracking is only switched on here, never off, so an earlier setting stays as it was when
		// consent is not recorded.
		if (PlacedPrefs.isEnabled(context)) {
			agent.setTrackingEnabled(true);
		}
		// A session starts whether or not tracking was enabled.
		agent.startSession();
	}
}
