/*
 * Stores the agent's settings in the private "pa_tr" shared-preferences file: API key, enabled
 * flag, dialog-shown flag, device-id restriction, survey status and the time of the last survey
 * check. Every accessor opens the file anew, and each setter writes one key and commits it.
 * getApiKey falls back to the manifest meta-data when no key was saved. isSurveyCheckDue and
 * markSurveyCheck together space survey checks three hours apart.
 */
package com.almeren.client.android.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

/**
 * Shared preferences container
 */
public class PlacedPrefs {

	public static String getApiKey(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pa_tr", Context.MODE_PRIVATE);
		// The null default separates "never saved" from a stored key, and only that case triggers
		// the manifest lookup.
		String retVal = prefs.getString("apk", null);
		if (null == retVal) {
			//No saved apikey, see if it's in manifest
			try {
				Bundle metaData = 
						context.getPackageManager().getApplicationInfo(context.getPackageName(), 
								PackageManager.GET_META_DATA).metaData;
				// The manifest value is returned but not saved, so each call without a stored key
				// reads the manifest again.
				retVal = metaData.getString("placed_app_key");
			} catch (NameNotFoundException nnfe) {
				PlacedLogger.logMessage("PlacedAgent", "Failed to load meta-data, NameNotFound");
			} catch (NullPointerException npe) {
				// This catch is reached when the application declares no meta-data, because
				// metaData is then null.
				PlacedLogger.logMessage("PlacedAgent", "Failed to load meta-data, NullPointer");
			}
		}
		return retVal;
	}

	public static void setApiKey(Context context, String apiKey) {
		SharedPreferences prefs = context.getSharedPreferences("pa_tr", Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		// commit() writes synchronously, so a read made right after this call sees the new key.
		edit.putString("apk", apiKey).commit();
	}

	public static void setEnabled(Context context, boolean isEnabled) {
		SharedPreferences prefs = context.getSharedPreferences("pa_tr", Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putBoolean("pa_enabled", isEnabled).commit();
	}

	public static boolean isEnabled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pa_tr", Context.MODE_PRIVATE);
		// Defaults to false, so the agent counts as disabled until setEnabled(true) has been
		// stored.
		return prefs.getBoolean("pa_enabled", false);
	}

	public static void setDialogShown(Context context, boolean isDialogShown) {
		SharedPreferences prefs = context.getSharedPreferences("pa_tr", Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putBoolean("pa_dialog", isDialogShown).commit();
	}

	public static boolean isDialogShown(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pa_tr", Context.MODE_PRIVATE);
		return prefs.getBoolean("pa_dialog", false);
	}

	public static boolean isDeviceIdRestricted(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pa_tr", Context.MODE_PRIVATE);
		return prefs.getBoolean("pa_restrict_device_ids", false);
	}

	public static void setDeviceIdRestricted(Context context, boolean disable) {
		SharedPreferences prefs = context.getSharedPreferences("pa_tr", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("pa_restrict_device_ids", disable).commit();
	}

	/**
	 * For checking every three hours
	 * @param context
	 */
	public static boolean isSurveyCheckDue(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pa_tr", Context.MODE_PRIVATE);
		// The zero default makes the first check due, since the elapsed time then equals the whole
		// current epoch time.
		long lastCheck = prefs.getLong("pa_survey_check", 0);
		// The threshold is 3*60*60*1000 = 10,800,000 ms and fits in an int. If the last check was
		// at 1,000 and the time is now 10,801,001, the elapsed time is 10,800,001 and the check is
		// due. Exactly 10,800,000 is not. A clock set backwards gives a negative difference, so
		// the check is not due.
		return (System.currentTimeMillis() - lastCheck) > (3 * 60 * 60 * 1000);
	}

	public static void markSurveyCheck(Context context) {
		long currTime = System.currentTimeMillis();
		SharedPreferences prefs = context.getSharedPreferences("pa_tr", Context.MODE_PRIVATE);
		// Called by the survey task whenever the server answers with JSON, which restarts the
		// three-hour interval.
		prefs.edit().putLong("pa_survey_check", currTime).commit();
	}

	public static boolean isSurveyActive(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pa_tr", Context.MODE_PRIVATE);
		return prefs.getBoolean("pa_survey_status", false);
	}

	public static void setSurveyActive(Context context, boolean active) {
		SharedPreferences prefs = context.getSharedPreferences("pa_tr", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("pa_survey_status", active).commit();
	}
}
