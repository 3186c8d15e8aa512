package com.almeren.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.almeren.client.android.example.ExampleActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/** Runs ExampleActivity under Robolectric against the stub server and prints what the library did. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() {
		String stub = "http://127.0.0.1:" + System.getProperty("stub.port", "8089");
		Config.apiUrl = stub + "/api/v2";
		Config.tileUrl = stub + "/tiles/";
		Context ctx = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// what a phone has and Robolectric lacks: a battery broadcast and a light sensor
		ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(sm).addSensor(light);

		Robolectric.buildActivity(ExampleActivity.class).setup();
		System.out.println("consent dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
		PlacedAgent agent = PlacedAgent.getInstance(ctx, "ignored: the agent exists");
		Looper looper = agent.agentCore.getHandler().getLooper();
		shadowOf(looper).idle(); // registration, session start, tracking start

		for (int i = 0; i < 3; i++) { // a phone lying still in Seattle, where the stub has tiles
			fix(lm, LocationManager.GPS_PROVIDER);
			fix(lm, LocationManager.NETWORK_PROVIDER);
		}
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {320}).build());
		shadowOf(looper).idle();
		ShadowSystemClock.advanceBy(Duration.ofMillis(Config.getCurrentHfwInterval()));
		shadowOf(looper).idle(); // window end: analysis, zone tiles, onSleep, sensor flush

		dump(ctx, "events", DatabaseAdapter.eventTable, "eventType", "attribute");
		dump(ctx, "locations", DatabaseAdapter.locationTable, "provider", "latitude", "longitude", "accuracy");
		dump(ctx, "sensors", DatabaseAdapter.sensorTable, "type", "attribute");
		System.out.println("registered (isReady): " + agent.isReady());
	}

	private static void fix(LocationManager lm, String provider) {
		Location l = new Location(provider);
		l.setLatitude(47.6062);
		l.setLongitude(-122.3321);
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis());
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			Bundle extras = new Bundle();
			extras.putString("networkLocationType", "wifi"); // the agent keeps wifi fixes
			l.setExtras(extras);
		}
		shadowOf(lm).simulateLocation(l);
	}

	private static void dump(Context ctx, String name, TableDef table, String... columns) {
		Cursor c = PlacedProvider.getInstance(ctx).queryDatabase(table.getContentUri(), columns, null, null, "_id");
		System.out.println(name + ": " + c.getCount());
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder(" ");
			for (int i = 0; i < columns.length; i++) {
				row.append(' ').append(c.getType(i) == Cursor.FIELD_TYPE_FLOAT ? c.getDouble(i) : c.getString(i));
			}
			System.out.println(row);
		}
		c.close();
	}
}
