package com.almeren.client.android;

import android.location.Location;

/**
 * A location fix reduced to what the analyzers read.
 */
class GeoPoint {
	private String provider;
	private Long time;
	private double latitude;
	private double longitude;
	private float accuracy;
	private float speed;

	public GeoPoint() {
	}

	public GeoPoint(String provider, Long time, double latitude, double longitude) {
		this.provider = provider;
		this.time = time;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * The given time replaces the fix's own time.
	 */
	public static GeoPoint fromLocation(Location location, long time) {
		GeoPoint point = new GeoPoint(location.getProvider(), time, location.getLatitude(), location.getLongitude());
		point.setAccuracy(location.getAccuracy());
		point.setSpeed(location.getSpeed());
		return point;
	}

	public String getProvider() {
		return provider;
	}

	public Long getTime() {
		return time;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
