package com.almeren.client.android;

import org.json.JSONObject;

/**
 * A record that can be sent as JSON.
 */
interface JsonConvertible {
	JSONObject toJson();
}
