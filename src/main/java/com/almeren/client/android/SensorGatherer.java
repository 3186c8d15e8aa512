/*
 * Collects readings from the device's motion, light and field sensors and stores them through
 * PlacedProvider as SensorData records. startCollecting registers this listener so that events
 * arrive through the handler. Each non-accelerometer sensor is written once and then unregistered.
 * The accelerometer is handled the same way unless record-all or batch mode is on; then its events
 * are sampled at Config.sensorSampleIntervalNanos into pendingEvents. stopCollecting posts
 * stopAndFlush to the handler, which unregisters everything, records battery and data usage,
 * writes pending events and logs per-type counts. One shared instance holds this state, and the
 * traffic baseline is static.
 */
package com.almeren.client.android;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.TrafficStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SensorGatherer implements SensorEventListener {

	/**
	 * Names given to event.values in order; toSensorData drops any values beyond the fourth.
	 */
	private static final String[] SENSOR_VALUE_KEYS = { "x", "y", "z", "extra" };

	private Context context;

	private SensorHandler handler;

	/**
	 * When true, registerSensors records one battery reading instead of registering sensors; the
	 * constructor sets it to false and nothing in this class changes it.
	 */
	private Boolean batteryOnly;

	private PlacedProvider agent;

	/**
	 * Number of SensorData objects built per type name since the last flushSensorCounts, which
	 * logs and then clears it.
	 */
	private Map<String, Integer> sensorCounts;
	/**
	 * Names of sensors already written on the single-shot path, so events that still arrive after
	 * unregistering are skipped; stopAndFlush clears it.
	 */
	private Set<String> seenSensors;
	/**
	 * Event timestamp of the last accelerometer sample kept; the next sample must be later than
	 * this plus Config.sensorSampleIntervalNanos.
	 */
	private long lastEventTime;

	/**
	 * Guarded by this object's monitor; drainLatestEvents swaps it out and flushPendingEvents
	 * clears it.
	 */
	private List<SensorData> pendingEvents;
	/**
	 * Set by startCollecting and cleared on the handler after stopAndFlush, which records battery
	 * and usage and flushes only while it is true.
	 */
	private boolean collecting;

	private SensorManager sensorManager;

	/**
	 * Static so the byte-count baseline carries across collecting sessions; a lastTrafficTime of 0
	 * means no baseline yet.
	 */
	private static long lastRxBytes = 0;
	private static long lastTxBytes = 0;
	private static long lastTrafficTime = 0;

	private static SensorGatherer instance;

	/**
	 * The first Context is kept. Unlike PlacedProvider.getInstance, this accessor is not
	 * synchronized.
	 */
	public static SensorGatherer getInstance(Context context) {
		if (null == instance) {
			instance = new SensorGatherer(context);
		}
		return instance;
	}

	private SensorGatherer(Context context) {
		this.collecting = false;
		this.batteryOnly = false;
		this.context = context;
		// The single store every record from this class is written through.
		agent = PlacedProvider.getInstance(context);
		this.sensorCounts = new HashMap<String, Integer>();
		this.seenSensors = new HashSet<String>();
		this.lastEventTime = 0;
		this.pendingEvents = new ArrayList<SensorData>();
	}

	public void startCollecting(SensorHandler handler) {
		// A null handler leaves collecting false and registers nothing.
		if (null == handler) {
			Logger.info("SensorGatherer", "Handler is null NOT COLLECTING SENSORS");
		} else {
			collecting = true;
			// record the handler to communicate stops if needed
			this.handler = handler;
			// The handler must be stored first, because registerSensors asks it for the Handler
			// that sensor events are delivered on.
			registerSensors();
		}
	}

	public void stopCollecting() {
		
		Logger.info("SensorGatherer", "stop() called");
		// With no earlier startCollecting that had a handler, nothing is posted.
		if (null == handler) {
			Logger.info("SensorGatherer", "Handler was null, not completing timeout");
			return;
		}

		// unregister the sensors and save the gathered data on the handler
		handler.post(new NamedRunnable("stopping sensors") {

			@Override
			public void run() {
				stopAndFlush();
				// collecting is cleared only after stopAndFlush, so that call still sees true and
				// writes battery, usage, pending events and counts.
				collecting = false;
			}
		});
	}

	/**
	 * Returns the sensor events gathered so far and starts a new list.
	 * 
	 * @return
	 */
	public List<SensorData> drainLatestEvents() {
		Logger.debug("SensorGatherer", "getLatestGpsLocations()");
		List<SensorData> ev;
		// The swap happens under the lock that onSensorChanged and flushPendingEvents also take,
		// so neither adds to or clears the list once it has been handed out.
		synchronized (this) {
			// The list is returned as is, and the caller owns it; a blank list takes its place.
			ev = pendingEvents;
			pendingEvents = new ArrayList<SensorData>();
		}
		return ev;
	}

	private void registerSensors() {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// In battery-only mode the session produces a single battery record and no sensor events.
		if (batteryOnly) {
			recordBattery();
		} else {
			// getSensors returns null for any sensor the device lacks; the null check below skips
			// those entries.
			List<Sensor> sensors = getSensors();
			for (int i = 0; i < sensors.size(); i++) {
				Sensor s = sensors.get(i);
				if (null != s) {
					try {
						Logger.debug("SensorGatherer", "Registering sensor: ", s.getName());
						// Events for this sensor are delivered on the Looper of
						// handler.getHandler() at the fast SENSOR_DELAY_GAME rate.
						sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME, handler.getHandler());
					} catch (ArrayIndexOutOfBoundsException e) {
						Logger.error("SensorGatherer", "Error registering sensor", e);
					}
				}
			}
		}

	}

	/**
	 * Returns eight entries in a fixed order, with null where getDefaultSensor finds no sensor.
	 * The last three lookups are wrapped in try blocks, so a failure leaves that entry null.
	 */
	private List<Sensor> getSensors() {
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		Sensor gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		Sensor linearAcceleration = null;
		Sensor rotationVector = null;
		Sensor gravity = null;

		try {
			gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		} catch (Exception e) {
			Logger.error("SensorGatherer", "Could not get gravity sensor", e);
		}
		try {
			rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		} catch (Exception e) {
			Logger.error("SensorGatherer", "Could not get rotation vector sensor", e);
		}
		try {
			linearAcceleration = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		} catch (Exception e) {
			Logger.error("SensorGatherer", "Could not get linear acceleration sensor", e);
		}

		List<Sensor> list = new ArrayList<Sensor>();
		list.add(accelerometer);
		list.add(light);
		list.add(linearAcceleration);
		list.add(gravity);
		list.add(rotationVector);
		list.add(gyro);
		list.add(magnetic);
		list.add(orientation);
		return list;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// Groups as (neither recordAllSensors nor batchSensorWrites) or not an accelerometer.
		// Example: batchSensorWrites true with an accelerometer event gives false || false, so the
		// event takes the sampling branch; any light event takes the single-shot branch.
		if (!Config.recordAllSensors && !Config.batchSensorWrites || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			// remove listener unless it is the accelerometer in sampling or batch mode
			try {
				// Unregistering after the first event makes the sensor single-shot; a failed
				// attempt is retried once before it is logged.
				sensorManager.unregisterListener(this, event.sensor);
			} catch (Exception e) {
				try {
					sensorManager.unregisterListener(this, event.sensor);
				} catch (Exception ex) {
					Logger.info("SensorGatherer", "Unable to unregister sensor ", event.sensor.getName());
				}
			}
			// Events can still arrive after unregistering, so this name set keeps the writes to
			// one record per sensor per session.
			if (!seenSensors.contains(event.sensor.getName())) {
				// we haven't handled this event yet. handle it!
				// record it
				seenSensors.add(event.sensor.getName());
				Logger.info("Recording Sensor: ", event.sensor.getName());
				recordSensor(event);
			}
		} else {
			// accumulate accelerometer samples and write them once more than 2000 are pending
			if (event.timestamp > (lastEventTime + Config.sensorSampleIntervalNanos)) {
				lastEventTime = event.timestamp;
				synchronized (this) {
					if (null != pendingEvents) {
						pendingEvents.add(toSensorData(event));
					}
				}

				// Only batch mode writes here, once more than 2000 events are pending; otherwise
				// they wait for drainLatestEvents.
				if (Config.batchSensorWrites && pendingEvents.size() > 2000) {
					flushPendingEvents();
				}
			}
		}
			
	}

	/**
	 * record the sensor data at the time of the sample.
	 * 
	 * @param event
	 */
	private void recordSensor(SensorEvent event) {
		// Written at once as one row; on a database error the failure is logged and the reading is
		// lost.
		SensorData data = toSensorData(event);
		try {
			agent.insertSensorData(data);
		} catch (SQLiteException e) {
			Logger.error("SensorGatherer", "Failed to write sensor data to database: ", e);
		}
	}

	private SensorData toSensorData(SensorEvent event) {
		SensorData data = new SensorData();

		// convert the event into a SensorData
		String type = "unknown";
		// Types not listed here keep the name "unknown", and their counts are pooled under that
		// key.
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			type = "accelerometer";
			break;
		case Sensor.TYPE_ORIENTATION:
			type = "orientation";
			break;
		case Sensor.TYPE_GYROSCOPE:
			type = "gyro";
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			type = "magnetic";
			break;
		case Sensor.TYPE_LIGHT:
			type = "light";
			break;
		case Sensor.TYPE_GRAVITY:
			type = "gravity";
			break;
		case Sensor.TYPE_ROTATION_VECTOR:
			type = "rotation";
			break;
		case Sensor.TYPE_LINEAR_ACCELERATION:
			type = "linear_accelation";
			break;
		case Sensor.TYPE_PRESSURE:
			type = "pressure";
			break;
		case Sensor.TYPE_TEMPERATURE:
			type = "temp";
			break;
		case Sensor.TYPE_PROXIMITY:
			type = "proximity";
			break;
		}

		// Counts every conversion, including sampled accelerometer events, for flushSensorCounts.
		if (!sensorCounts.containsKey(type)) {
			sensorCounts.put(type, 1);
		} else {
			sensorCounts.put(type, sensorCounts.get(type) + 1);
		}

		// build up the attribute list (one attribute for each value)
		List<Attribute> attributes = new ArrayList<Attribute>();

		// Example: a three-value accelerometer event gives x, y and z; a five-value event gives x,
		// y, z and extra, and its fifth value is dropped.
		for (int i = 0; i < event.values.length; i++) {
			if (i < SENSOR_VALUE_KEYS.length) {
				Attribute a = new Attribute(SENSOR_VALUE_KEYS[i]);
				a.setValue(Float.toString(event.values[i]));
				attributes.add(a);
			}
		}

		// The event timestamp, in nanoseconds, is added as "t" after the value attributes.
		Attribute a = new Attribute("t");
		a.setValue(Long.toString(event.timestamp));
		attributes.add(a);

		data.setSensorName(type);
		data.setAttributes(attributes);
		// Wall-clock milliseconds, separate from the sensor's own timestamp.
		data.setCreateDate(Long.valueOf(System.currentTimeMillis()));
		data.setTimestamp(event.timestamp);
		data.setValues(event.values);
		data.setSensorType(event.sensor.getType());

		return data;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not handled currently
	}

	/**
	 * Removes this listener from every sensor; does nothing if registerSensors never ran.
	 */
	private void unregisterSensors() {
		if (sensorManager != null) {
			Logger.info("SensorGatherer", "unregister all sensors!");
			try {
				sensorManager.unregisterListener(this);
			} catch (IllegalArgumentException e) {
				Logger.info("SensorGatherer", "Unable to unregister sensors");
			} catch (ArrayIndexOutOfBoundsException e) {
				Logger.info("SensorGatherer", "Unable to unregister sensosrs");
			}
		}
	}

	private void stopAndFlush() {
		// Unregistering comes first so no more events reach pendingEvents while it is being
		// flushed.
		unregisterSensors();

		// Skipped when collecting is already false. seenSensors is cleared either way, so the next
		// session records each sensor again.
		if (collecting) {
			// record battery state and data usage
			recordBattery();

			recordDataUsage();

			// finish writing to the db
			flushPendingEvents();
			flushSensorCounts();

		}

		// clear set of sensors we've written
		seenSensors.clear();

	}

	private void flushPendingEvents() {
		// Does nothing outside batch mode, which leaves the events for drainLatestEvents. The
		// write and the clear happen under one lock, so no event can be added between them.
		if (Config.batchSensorWrites && !pendingEvents.isEmpty()) {
			// write any pending events to the db
			synchronized (this) {
				if (null != pendingEvents) {
					agent.insertSensorDataBatch(pendingEvents);
					pendingEvents.clear();
				}
			}
		}

	}

	/**
	 * Example: counts {accelerometer=240, light=1} are logged as accelerometer_count "240" and
	 * light_count "1", then reset for the next session.
	 */
	private void flushSensorCounts() {
		// log the number of samples recorded per sensor type
		Map<String, String> keyValues = new HashMap<String, String>();
		for (Map.Entry<String, Integer> entry : sensorCounts.entrySet()) {
			String key = entry.getKey() + "_count";
			String value = Integer.toString(entry.getValue());
			keyValues.put(key, value);
		}

		if (!keyValues.isEmpty()) {
			EventLogger.logAll(keyValues);
		}
		sensorCounts.clear();

	}

	/**
	 * records the battery voltage, raw level and scale
	 */
	private void recordBattery() {

		int voltage;
		int rawlevel;
		int scale;
		// Any exception from the BatteryUtils reads or from building the record is logged, and no
		// battery row is written.
		try {
			voltage = BatteryUtils.getVoltage(context);
			rawlevel = BatteryUtils.getRawLevel(context);
			scale = BatteryUtils.getScale(context);

			SensorData sdBatteryData = new SensorData();
			sdBatteryData.setCreateDate(Long.valueOf(System.currentTimeMillis()));
			sdBatteryData.setSensorName("battery");

			// battery life
			List<Attribute> attributes = new ArrayList<Attribute>();

			Attribute v = new Attribute("voltage");
			v.setValue(Integer.toString(voltage));
			attributes.add(v);

			Attribute c = new Attribute("rawlevel");
			c.setValue(Integer.toString(rawlevel));
			attributes.add(c);

			Attribute s = new Attribute("scale");
			s.setValue(Integer.toString(scale));
			attributes.add(s);
			sdBatteryData.setAttributes(attributes);
			

			try {
				agent.insertSensorData(sdBatteryData);
			} catch (SQLiteException e) {
				Logger.error("PlacedAgent", "Failed to write sensor data to database: ", e);
			}
			Logger.debug("SensorGatherer", "saved battery data");
			
		} catch (Exception e) {
			Logger.error("SensorGatherer", "Unexpected Exception: ", e);
		}

	}

	/**
	 * records the bytes received and sent by this app since the last sample
	 */
	private void recordDataUsage() {
		long rxBytes = 0;
		long txBytes = 0;
		// Taken before the counters are read; it becomes the new baseline time.
		long currentTrafficTime = System.currentTimeMillis();
		
		try {
			// get total data transferred since boot
			rxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
			txBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());
		} catch (NoClassDefFoundError e) {
			Logger.warn("TrafficStats unsupported on this version of the os. unable to get data usage stats");
			return;
		} catch (Exception e) {
			Logger.debug("unable to get data usage stats");
			return;
		}
		
		// The first call in the process only stores the baseline and writes no row.
		if (lastTrafficTime == 0) { // the first sample only initializes the counters

			lastRxBytes = rxBytes;
			lastTxBytes = txBytes;
			lastTrafficTime = currentTrafficTime;
			Logger.verbose("initialization of data usage. skipping event log");
			return;
		}

		// record data transfer since the last sample period
		SensorData sdDataUsageData = new SensorData();
		sdDataUsageData.setCreateDate(Long.valueOf(System.currentTimeMillis()));
		sdDataUsageData.setSensorName("data_usage");

		List<Attribute> attributes = new ArrayList<Attribute>();
		Attribute u = new Attribute("recieved");
		// Example: a baseline of 10,000 received bytes and a reading of 14,500 give 4500; duration
		// is the number of milliseconds between the two calls.
		u.setValue(Long.toString((rxBytes - lastRxBytes)));
		attributes.add(u);
		Attribute w = new Attribute("transferred");
		w.setValue(Long.toString((txBytes - lastTxBytes)));
		attributes.add(w);
		Attribute d = new Attribute("duration");
		d.setValue(Long.toString(currentTrafficTime - lastTrafficTime));
		attributes.add(d);
		sdDataUsageData.setAttributes(attributes);

		try {
			agent.insertSensorData(sdDataUsageData);
		} catch (SQLiteException e) {
			Logger.error("SensorGatherer", "Failed to write sensor data to database: ", e);
		}

		// The baseline moves forward even if the insert failed, so those bytes are never reported
		// twice.
		lastRxBytes = rxBytes;
		lastTxBytes = txBytes;
		lastTrafficTime = currentTrafficTime;
		
	}
}
