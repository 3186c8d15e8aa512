package com.almeren.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Distance and averaging helpers for lists of GeoPoints.
 */
class LocationUtil {

	public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
		float[] results = new float[1];
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return results[0];
	}

	public static double distanceBetween(GeoPoint a, GeoPoint b) {
		return distanceMeters(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
	}

	/**
	 * Mean of the points that lie within the distance of the plain mean; null when there are none.
	 */
	public static GeoPoint averageWithin(List<GeoPoint> points, double distance) {
		if (null == points || points.isEmpty()) {
			return null;
		}
		GeoPoint mean = average(points);
		List<GeoPoint> near = new ArrayList<GeoPoint>();
		for (GeoPoint p : points) {
			if (distanceBetween(mean, p) <= distance) {
				near.add(p);
			}
		}
		return near.isEmpty() ? null : average(near);
	}

	private static GeoPoint average(List<GeoPoint> points) {
		double lat = 0;
		double lng = 0;
		for (GeoPoint p : points) {
			lat += p.getLatitude();
			lng += p.getLongitude();
		}
		return new GeoPoint(null, null, lat / points.size(), lng / points.size());
	}

	/**
	 * Diagonal of the points' bounding box, in meters.
	 */
	public static double boundingDistance(List<GeoPoint> points) {
		double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
		for (GeoPoint p : points) {
			minLat = Math.min(minLat, p.getLatitude());
			maxLat = Math.max(maxLat, p.getLatitude());
			minLng = Math.min(minLng, p.getLongitude());
			maxLng = Math.max(maxLng, p.getLongitude());
		}
		return distanceMeters(minLat, minLng, maxLat, maxLng);
	}

	/**
	 * Mean accuracy in meters.
	 */
	public static double meanAccuracy(List<GeoPoint> points) {
		double sum = 0;
		for (GeoPoint p : points) {
			sum += p.getAccuracy();
		}
		return sum / points.size();
	}

	public static Float meanSpeed(List<GeoPoint> points) {
		float sum = 0;
		for (GeoPoint p : points) {
			sum += p.getSpeed();
		}
		return sum / points.size();
	}

	public static Float medianSpeed(List<GeoPoint> points) {
		List<Float> speeds = new ArrayList<Float>();
		for (GeoPoint p : points) {
			speeds.add(p.getSpeed());
		}
		Collections.sort(speeds);
		int mid = speeds.size() / 2;
		return speeds.size() % 2 == 1 ? speeds.get(mid) : (speeds.get(mid - 1) + speeds.get(mid)) / 2f;
	}

	/**
	 * The point with the smallest accuracy radius; null for a null or empty list.
	 */
	public static GeoPoint mostAccurate(List<GeoPoint> points) {
		GeoPoint best = null;
		if (null != points) {
			for (GeoPoint p : points) {
				if (null == best || p.getAccuracy() < best.getAccuracy()) {
					best = p;
				}
			}
		}
		return best;
	}

	/**
	 * Saves the point in the named preferences file; null removes it.
	 */
	public static void saveLocation(Context context, String prefsName, String key, GeoPoint location) {
		SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		if (null == location) {
			editor.remove(key);
		} else {
			editor.putString(key, location.getLatitude() + "," + location.getLongitude());
		}
		editor.commit();
	}

	public static GeoPoint loadLocation(Context context, String prefsName, String key) {
		String value = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
		if (null == value) {
			return null;
		}
		String[] parts = value.split(",");
		return new GeoPoint(null, null, Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
	}
}
