package com.almeren.client.android;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device the app user is registered with.
 */
class AppUser {
	private String deviceId;
	private String model;
	private String osVersion;

	/**
	 * Collects the device details; the device id is left out while Config.restrictDeviceIds is set.
	 */
	public static AppUser fromDevice(Context context) {
		AppUser user = new AppUser();
		if (!Config.restrictDeviceIds) {
			user.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		user.model = Build.MODEL;
		user.osVersion = Build.VERSION.RELEASE;
		return user;
	}

	public static AppUser fromJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		AppUser user = new AppUser();
		user.deviceId = obj.optString("deviceId", null);
		user.model = obj.optString("model", null);
		user.osVersion = obj.optString("osVersion", null);
		return user;
	}

	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("deviceId", deviceId);
			json.put("model", model);
			json.put("osVersion", osVersion);
		} catch (JSONException e) {
			Logger.error("PlacedAgent", "Failed to create JSON String for app user", e);
		}
		return json.toString();
	}
}
