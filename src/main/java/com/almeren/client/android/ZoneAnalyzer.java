/*
 * Classifies the provider's current location as commercial, residential or unknown by its distance
 * to the nearest centroid, and separately tests whether the location lies inside any mall bounding
 * box. analyzeZone reads the location, asks needsClosestUpdate whether the stored closest centroid
 * and threshold can be reused, and only then calls findClosestLocation, picks a zone and
 * threshold, and writes them back to the provider. The provider holds all shared state (location,
 * last zone, closest point, threshold), so setProvider must be called first; analyzeZone,
 * needsClosestUpdate, findClosestLocation and isInMall throw IllegalArgumentException without it.
 * Debug maps reach EventLogger only when Config.debugEvents is set.
 */
package com.almeren.client.android;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Determines what Zone a Centroid is in given an input location and a zone provider
 * 
 * @see Zone
 */
class ZoneAnalyzer {
	/**
	 * The interface to get data needed to perform calculations
	 */
	private ZoneProvider provider;

	public ZoneAnalyzer() {
		super();
	}

	/**
	 * Sets the interface used to pull information from. This is a requirement to use ZoneAnalyzer
	 */
	public void setProvider(ZoneProvider provider) {
		this.provider = provider;
	}

	/**
	 * Calculates the Zone from the distance to the closest centroid. While the location stays within the stored
	 * threshold of the last closest centroid, the last zone is reused.
	 */
	public Zone analyzeZone(boolean useInternet) {
		if (null == provider) { throw new IllegalArgumentException("You must provide a provider!"); }

		Zone zone;
		GeoPoint closest = null;
		GeoPoint location = provider.getLocation();
		double distance = -1;
		double threshold = 0;

		if (null == location) {
			Logger.verbose("ZoneAnalyzer", "Location is null returning UNKNOWN");
			logZoneResult(Zone.UNKNOWN, distance, closest, location);
			return Zone.UNKNOWN;
		} else {
			// Starting from the stored zone is what lets the reuse path return the previous result
			// when no closest update is needed.
			zone = provider.getLastZone();
		}

		// On the reuse path distance stays -1 and closest stays null, so logZoneResult records
		// "n/a" and "none" even though a stored closest exists.
		if (needsClosestUpdate()) {
			closest = findClosestLocation(useInternet);
			// Returning here skips setLastZone, so the stored zone keeps its previous value.
			if (null == closest) {
				// no centroids available, so the zone is unknown
				return Zone.UNKNOWN;
			}

			distance = LocationUtil.distanceBetween(location, closest);

			// With example settings of commercial 100 and residential 500: distance 60 gives
			// COMMERCIAL with threshold 100; distance 700 gives RESIDENTIAL with threshold 200;
			// distance 300 gives UNKNOWN with threshold min(200, 200) = 200.
			if (distance <= Config.zoneCommercialDistance) {
				threshold = Config.zoneCommercialDistance;
				Logger.verbose("ZoneAnalyzer", "distance within ZC");
				zone = Zone.COMMERCIAL;
			} else if (distance >= Config.zoneResidentialDistance) {
				threshold = distance - Config.zoneResidentialDistance;
				Logger.verbose("ZoneAnalyzer", "distance greater/equal to ZR");
				zone = Zone.RESIDENTIAL;
			} else {
				threshold = Math.min(distance - Config.zoneCommercialDistance, Config.zoneResidentialDistance - distance);
				Logger.verbose("ZoneAnalyzer", "distance between ZC and ZR");
				zone = Zone.UNKNOWN;
			}

			Logger.verbose("ZoneAnalyzer", "new distanceThresh: ", threshold);
			Logger.verbose("ZoneAnalyzer", "new distance from closest point: ", distance);
			// Threshold and closest are saved together because needsClosestUpdate compares the
			// distance to this closest point against this threshold.
			provider.setThreshold(threshold);
			provider.setClosest(closest);
		}

		Logger.verbose("ZoneAnalyzer", "Zone: ", zone);

		provider.setLastZone(zone);

		logZoneResult(zone, distance, closest, location);

		return zone;
	}

	/**
	 * Returns true when no closest point is stored, when the threshold is negative (as an unset
	 * one can be), or when the current distance to the stored closest exceeds the threshold; with
	 * a null location the distance stays 0, so only the first two tests can trigger.
	 */
	public boolean needsClosestUpdate() {
		if (null == provider) { throw new IllegalArgumentException("You must provide a provider!"); }

		GeoPoint location = provider.getLocation();
		GeoPoint closest = provider.getClosest();
		double threshold = provider.getThreshold();
		double distance = 0.0;
		
		if (null != closest && null != location) {
			distance = LocationUtil.distanceBetween(location, closest);
		}

		return null == closest
				|| threshold < 0
				|| (distance > threshold);
	}

	/**
	 * Finds the closest centroid.
	 * @return the closest GeoPoint
	 */
	public GeoPoint findClosestLocation(boolean useInternet) {
		if (null == provider) { throw new IllegalArgumentException("You must provide a provider!"); }

		List<double[]> centroids = provider.getCentroids(useInternet);

		// Null covers a provider that has no location yet; an empty list means no tile yielded
		// centroids.
		if (null == centroids || centroids.isEmpty()) {
			return null;
		}

		double closestDistance = -1;
		double[] closest = null;
		GeoPoint location = provider.getLocation();
		double tmpLat = location.getLatitude();
		double tmpLng = location.getLongitude();

		// Linear scan using -1 as the "nothing yet" marker; on equal distances the earlier
		// centroid is kept, and each array's first two entries are read as latitude and longitude.
		for (double[] cloc : centroids) {
			double clat = cloc[0];
			double clng = cloc[1];

			double newDistance = LocationUtil.distanceMeters(tmpLat, tmpLng, clat, clng);
			if (closestDistance == -1 || newDistance < closestDistance) {
				closestDistance = newDistance;
				closest = cloc;
			}

		}

		GeoPoint initClosest = new GeoPoint();
		initClosest.setLatitude(closest[0]);
		initClosest.setLongitude(closest[1]);

		return initClosest;
	}

    /**
     * Each box test uses strict inequalities, so a point exactly on an edge counts as outside; the
     * loop does not stop at the first hit, so every box gets its own logging entry.
     */
    public boolean isInMall() {
        Map<String, String> loggingMap = new HashMap<String, String>();
        Logger.verbose("ZoneAnalyzer", "mall_test, has mZoneProvider: ", null != provider);
        if (null == provider) { throw new IllegalArgumentException("You must provide a provider!"); }

        GeoPoint location = provider.getLocation();
        if (null == location) {
            loggingMap.put("current_location", "null");
            Logger.verbose("ZoneAnalyzer", "Location is null returning UNKNOWN");
            logZoneResult(Zone.UNKNOWN, -1, null, null);
            return false;
        }
        loggingMap.put("current_location", String.format("location: %f,%f @ %d", location.getLatitude(), location.getLongitude(), location.getTime()));
        Logger.verbose("ZoneAnalyzer", "mall_test", String.format("location: %f,%f", location.getLatitude(), location.getLongitude()));
        List<MallBounds> bounds = getMalls();
        loggingMap.put("number_of_malls", String.format("number of malls = %d", bounds.size()));
        Logger.verbose("ZoneAnalyzer", "mall_test", String.format("number of malls = %d", bounds.size()));
        boolean inMall = false;
        for (MallBounds b : bounds) {
            Boolean result = ((location.getLatitude() > b.minLatitude) && (location.getLatitude() < b.maxLatitude)) &&
                    ((location.getLongitude() > b.minLongitude) && (location.getLongitude() < b.maxLongitude));
            // Two boxes with identical corners produce the same key, so the later result
            // overwrites the earlier one in the map.
            loggingMap.put(String.format("in mall %f, %f, %f, %f",b.minLatitude, b.minLongitude, b.maxLatitude, b.maxLongitude), result.toString());
            if (result) {
                inMall = true;
            }
        }
        loggingMap.put("result", inMall + "");
        if(Config.debugEvents){
        	EventLogger.logAll(loggingMap);
        }
        return inMall;
    }

    private List<MallBounds> getMalls() {
        return provider.getMalls();
    }

	/**
	 * Logs the result for debugging purposes
	 */
	private void logZoneResult(Zone zone, double distance, GeoPoint closest, GeoPoint location) {
		if (Config.debugEvents) {
			Map<String, String> loggingMap = new HashMap<String, String>();
			loggingMap.put("zone", zone.toString());
			// Callers pass -1 when no distance was computed, which is why negatives are logged as
			// "n/a".
			if (distance >= 0) {
				loggingMap.put("distance", Double.toString(distance));
			} else {
				loggingMap.put("distance", "n/a");
			}
			if (null != closest) {
				loggingMap.put("closest_location", closest.getLatitude() + "," + closest.getLongitude());
			} else {
				loggingMap.put("closest_location", "none");	
			}
			if (null != location) {
				loggingMap.put("current_location", location.getLatitude() + "," + location.getLongitude());	
			} else {
				loggingMap.put("current_location", "none");
			}
			EventLogger.logAll(loggingMap);
		}
	}
}
