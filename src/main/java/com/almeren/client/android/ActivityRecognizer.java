package com.almeren.client.android;

import android.hardware.Sensor;

import java.util.List;

/**
 * Tells walking from still by how much the accelerometer magnitude varies.
 */
class ActivityRecognizer {
	public static final int WALKING = 0;
	public static final int STILL = 1;
	public static final int UNKNOWN = 2;

	/**
	 * Standard deviation of the magnitude, in m/s², above which the device counts as walking.
	 */
	private static final double WALKING_DEVIATION = 1.0;

	/**
	 * UNKNOWN with fewer than Config.minSamples accelerometer samples.
	 */
	public static int recognize(List<SensorData> events) {
		int count = 0;
		double sum = 0;
		double sumSquares = 0;
		if (null != events) {
			for (SensorData data : events) {
				float[] v = data.getValues();
				if (data.getSensorType() != Sensor.TYPE_ACCELEROMETER || null == v || v.length < 3) {
					continue;
				}
				double magnitude = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
				sum += magnitude;
				sumSquares += magnitude * magnitude;
				count++;
			}
		}
		if (count < Config.minSamples) {
			return UNKNOWN;
		}
		double mean = sum / count;
		double deviation = Math.sqrt(Math.max(0, sumSquares / count - mean * mean));
		return deviation > WALKING_DEVIATION ? WALKING : STILL;
	}
}
