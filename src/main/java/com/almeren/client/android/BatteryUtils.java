package com.almeren.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the sticky battery broadcast.
 */
class BatteryUtils {

	private static Intent getBatteryIntent(Context context) {
		return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	public static int getVoltage(Context context) {
		return getBatteryIntent(context).getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
	}

	public static int getRawLevel(Context context) {
		return getBatteryIntent(context).getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	}

	public static int getScale(Context context) {
		return getBatteryIntent(context).getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	}
}
