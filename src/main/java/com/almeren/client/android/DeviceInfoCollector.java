package com.almeren.client.android;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;

/**
 * Device checks and the stored app user.
 */
class DeviceInfoCollector {

	public static boolean isSdkSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1;
	}

	/**
	 * The app user stored under the key, or one collected from the device.
	 */
	public static AppUser loadPref(Context context, String key) {
		String json = Config.getPrefs(context).getString(key, null);
		if (null != json) {
			try {
				return AppUser.fromJson(json);
			} catch (JSONException e) {
				Logger.error("PlacedAgent", "failed to read stored app user", e);
			}
		}
		return AppUser.fromDevice(context);
	}

	public static void persistIdentifiers(Context context, AppUser user) {
		Config.getPrefs(context).edit().putString(Config.APP_USER_PREF_KEY, user.toJson()).commit();
	}
}
