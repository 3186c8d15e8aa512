package com.almeren.client.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

class GeometryChecker {
	private static final String TAG = GeometryChecker.class.getSimpleName();

	/**
	 * Tries the last known GPS fix first and falls back to the network fix. A provider that throws
	 * is logged and treated as having no fix.
	 */
	public static boolean isLastKnownLocationInGeometry(Context cxt) {
		LocationManager lm = (LocationManager) cxt.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		try {
			location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			Logger.warn("could not get gps provider");
		}
		if (null == location) {
			try {
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} catch (Exception e) {
				Logger.warn("could not get network provider");
			}
		}
		// A missing fix or an exact 0,0 fix counts as inside.
		if(null != location && (0 != location.getLatitude() || 0 != location.getLongitude())) {
			GeoPoint gp = new GeoPoint(null, null, location.getLatitude(), location.getLongitude());
			boolean ret = isInGeometry(gp);
			Logger.debug(TAG, String.format("isInGeometry(%f, %f) returns %b", location.getLatitude(), location.getLongitude(), ret));
			return ret;
		} else {
			//when we don't have a location return true
			return true;
		}
	}


	/**
	 * With no geometry or no polygons every point counts as inside. Otherwise the point must lie
	 * in at least one polygon.
	 */
	static boolean isInGeometry(GeoPoint gp) {
		if (Config.geometry == null)
			return true;
		List<double[][]> polygons = Config.geometry.getPolygons();
		if (polygons == null || polygons.isEmpty()) {
			return true;
		}
		for (double [][] polygon: polygons) {
			if(isPointInPolygon(gp, polygon)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isPointInPolygon(GeoPoint gp, double[][] polygon) {

		boolean oddNodes = false;

		// Even-odd rule: j trails i, so the first edge joins the last vertex to vertex 0 and the
		// polygon closes itself.
		for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
			if (isRayCrossingEdge(gp, polygon[j], polygon[i])) {
				oddNodes = !oddNodes;
			}
		}

		return oddNodes;
	}

	/**
	 * Vertices are read as [latitude, longitude]. The ray runs from the point toward increasing
	 * longitude. Example: edge (0,0)-(2,0) and point (1,-1) give area 2 * -1 - 0 = -2, with xy2[0]
	 * > xy1[0], so it counts as a crossing.
	 */
	private static boolean isRayCrossingEdge(GeoPoint gp, double[] xy1, double[] xy2) {
		boolean crossing = false;
		double y = gp.getLongitude();
		double x = gp.getLatitude();

		// Level crossing with flipping criteria

		boolean point_above_x_level_1 = x > xy1[0];
		boolean point_above_x_level_2 = x > xy2[0];

		// Strict comparisons on both ends mean a vertex exactly at the point's latitude is counted
		// for only one of its two edges.
		crossing = point_above_x_level_1 != point_above_x_level_2;

		if (crossing) {
			double area = (xy2[0] - xy1[0]) * (y - xy1[1]) - (xy2[1] - xy1[1]) * (x - xy1[0]);

			if (xy2[0] > xy1[0]) {
				crossing = area < 0;
			} else {
				crossing = area > 0;
			}

		}
		return crossing;
	}
}
