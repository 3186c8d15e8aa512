package com.almeren.client.android;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

class LocationAnalyzer {
	private boolean useWifi;
	private List<GeoPoint> wifiLocations;
	private boolean useGps;
	private List<GeoPoint> gpsLocations;

	private double lastDistance;
	private boolean nearSignificantPlace;
	private boolean significantChange;
	private GeoPoint avgLocation;
	private double wifiSpeed;

	private float gpsSpeed;
	private double wifiDisplacement;
	private double gpsAccuracy;
	private Long gpsStopTime;
	private long startTime;

	public LocationAnalyzer() {
		this(0);
	}

	public LocationAnalyzer(long start) {
		useGps = false;
		useWifi = false;
		wifiSpeed = 0.0;
		gpsSpeed = 0f;
		gpsAccuracy = 0.0;
		// A start of 0 means "now", so both constructors begin the listening window at
		// construction time; any other value is used as given.
		startTime = start == 0 ? System.currentTimeMillis() : start;
		avgLocation = new GeoPoint();
		avgLocation.setLatitude(0.0);
		avgLocation.setLongitude(0.0);

		Logger.info("LocationAnalyzer", "Initialized");
	}

	/**
	 * Order matters: both lists are stored first so the averaging and place checks read this
	 * round's fixes, and significantChange is cleared before the two steps that OR into it.
	 */
	public synchronized void updateLocations(List<GeoPoint> gpsLocations, List<GeoPoint> wifiLocations) {
		updateWifiLocations(wifiLocations);
		updateGpsLocations(gpsLocations);
		significantChange = false;
		updateAverageLocationModel();
		if (Config.significantPlacesEnabled) {
			updateSignificantPlace();
		}
	}

	public void setAvgLocation(GeoPoint avgLocation) {
		this.avgLocation = avgLocation;
	}

	public GeoPoint getAvgLocation() {
		return avgLocation;
	}

	/**
	 * Null lists are skipped. GPS and wifi fixes are merged into one list before averaging within
	 * Config.averagingDistance.
	 */
	public GeoPoint combineLocations(List<GeoPoint> gpsLocations, List<GeoPoint> wifiLocations) {
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		if (null != gpsLocations) {
			points.addAll(gpsLocations);
		}
		if (null != wifiLocations) {
			points.addAll(wifiLocations);
		}
		return LocationUtil.averageWithin(points, Config.averagingDistance);
	}

	/**
	 * Checks if wifi location is acceptable using displacement and speed
	 */
	private void updateWifiLocations(List<GeoPoint> wifiLocations) {
		useWifi = true;
		this.wifiLocations = wifiLocations;
		if (null == wifiLocations || wifiLocations.isEmpty()) {
			Logger.verbose("LocationAnalyzer", "updateWifiLocations() No wifi locations");
			useWifi = false;
		} else {
			// Bounding distance of all wifi fixes in this round, in meters.
			wifiDisplacement = LocationUtil.boundingDistance(wifiLocations); // meters
			
			// Displacement over the sample time, scaled by 3600. Example: 50 m with sampleTime 60
			// gives 50 / 60 * 3600 = 3000.
			wifiSpeed = wifiDisplacement / Config.sampleTime * 60.0 * 60.0;

			// Both bounds are exclusive, so a speed equal to maxSpeed or minSpeed still passes.
			if (wifiSpeed > Config.maxSpeed || wifiSpeed < Config.minSpeed) {
				useWifi = false;
				Logger.verbose("LocationAnalyzer", "updateWifiLocations() wifi stats NOT MET displacement was: ", wifiDisplacement
						+ "m, speed est was: " + wifiSpeed + " meters/hour");
			} else {
				Logger.verbose("LocationAnalyzer", "updateWifiLocations() wifi stats met displacement was: ", wifiDisplacement
						+ "m, speed est was: " + wifiSpeed + " meters/hour");
			}
		}
	}

	private void updateGpsLocations(List<GeoPoint> gpsLocations) {
		useGps = true;
		this.gpsLocations = gpsLocations;
		if (null == gpsLocations || gpsLocations.isEmpty()) {
			Logger.verbose("LocationAnalyzer", "updateGPSLocations() no gps locations");
			useGps = false;
		} else {
			gpsAccuracy = LocationUtil.meanAccuracy(gpsLocations);
			// Median and mean are both computed and logged, even though Config.useMedianGpsSpeed
			// picks only one for the checks.
			Float median = LocationUtil.medianSpeed(gpsLocations) * 60f * 60f;
			Float mean = LocationUtil.meanSpeed(gpsLocations) * 60f * 60f;
			if(Config.useMedianGpsSpeed) {
				gpsSpeed= median;
			} else {
				gpsSpeed = mean;
			}
			EventLogger.logMessage("gps_avg_speed", Float.toString(mean) +" m/hr");
			EventLogger.logMessage("gps_median_speed", Float.toString(median) +" m/hr");
			if (gpsAccuracy > Config.maxGpsAccuracy || gpsSpeed > Config.maxSpeed || gpsSpeed < Config.minSpeed) {
				Logger.verbose("LocationAnalyzer", "updateGPSLocations() gps stats NOT MET accuracy was: ", gpsAccuracy + "m, speed was: "
						+ gpsSpeed + " meters/hour");
				useGps = false;
			} else {
				Logger.verbose("LocationAnalyzer", "updateGPSLocations() gps stats met accuracy was: ", gpsAccuracy + "m, speed was: "
						+ gpsSpeed + " meters/hour");
			}
		}

		// When GPS is rejected, the first rejection records a timestamp. A later rejection more
		// than Config.gpsRetryInterval after it turns GPS back on for one round and clears the
		// timestamp, so the next rejection restarts the timer.
		if (!useGps) {
			if (gpsStopTime == null) {
				// SystemClock.elapsedRealtime is native and throws UnsatisfiedLinkError outside
				// the Android runtime, so the wall clock is used instead.
				try {
					gpsStopTime = SystemClock.elapsedRealtime();
				} catch (UnsatisfiedLinkError ule) {
					gpsStopTime = System.currentTimeMillis();
				}
				Logger.debug("LocationAnalyzer", "updateGPSLocations() setting last time we stopped tracking gps");
			} else {
				long timeSinceLastUpdate = 0;
				try {
					timeSinceLastUpdate = SystemClock.elapsedRealtime() - gpsStopTime;
				} catch (UnsatisfiedLinkError ule) {
					timeSinceLastUpdate = System.currentTimeMillis() - gpsStopTime;
				}
				Logger.debug("LocationAnalyzer", "updateGPSLocations() checking to see if G time has past since the last time we stopped tracking gps");
				if (timeSinceLastUpdate > Config.gpsRetryInterval) {
					Logger.debug("LocationAnalyzer",
							"updateGPSLocations() time since last tried gps is greater than G, setting mUseGps to true");
					useGps = true;
					gpsStopTime = null;
				}
			}
		}
	}

	private void updateAverageLocationModel() {
		final GeoPoint currentAvgLocation = combineLocations(gpsLocations, wifiLocations);

		// A null average leaves avgLocation, lastDistance and significantChange untouched.
		if (null != currentAvgLocation) {
			// On the first round this distance is measured from the 0,0 point set in the
			// constructor.
			lastDistance = LocationUtil.distanceBetween(avgLocation, currentAvgLocation);
			EventLogger.logMessage("last_location_dist",Double.toString(lastDistance));

			significantChange = significantChange || (lastDistance < Config.significantChangeDistance);
			setAvgLocation(currentAvgLocation);

			Logger.debug("LocationAnalyzer", "updateAverageLocationModel() currentAvgLocation is ", currentAvgLocation);
			Logger.debug("LocationAnalyzer", "updateAverageLocationModel() distance is ", lastDistance);
		} else {
			Logger.debug("LocationAnalyzer", "updateAverageLocationModel() currentAvgLocation is null");
		}
	}

	public boolean isUsingGps() {
		return useGps;
	}

	public boolean isUsingWifi() {
		return useWifi;
	}

	private void updateSignificantPlace() {
		nearSignificantPlace = checkNearSignificantPlaces();
		significantChange = significantChange || (nearSignificantPlace);
	}

	private boolean checkNearSignificantPlaces() {
		// Only the most accurate fix from each source is tested against the places.
		final GeoPoint gpsLocation = LocationUtil.mostAccurate(gpsLocations);
		final GeoPoint wifiLocation = LocationUtil.mostAccurate(wifiLocations);

		boolean isNearSignificantPlaces = isNearPlace(gpsLocation) || isNearPlace(wifiLocation);
		Logger.debug("LocationAnalyzer", "significant-place: nearSignificantPlace is: ", isNearSignificantPlaces);
		return isNearSignificantPlaces;
	}

	private boolean isNearPlace(GeoPoint location) {
		if (null == location)
			return false;
		final List<Place> places = Place.parsePlaces(Config.signaturePayload);
		if (places.isEmpty()) {
			return false;
		}
		boolean isNearPlace = false;

		// Stops at the first place within Config.significantPlaceRadius. Distances are logged only
		// for the places checked up to that point.
		for (Place sp : places) {
			final double distance = LocationUtil
					.distanceMeters(location.getLatitude(), location.getLongitude(), sp.getLatitude(), sp.getLongitude());
			Logger.debug("LocationAnalyzer", "significant-place: we are ", distance + "m away from " + sp.getName());
			
			EventLogger.logMessage("significant_place_dist", sp.getName() + ":" + Double.toString(distance));
			
			isNearPlace = isNearPlace || (distance <= Config.significantPlaceRadius);
			if (isNearPlace) {
				break;
			}
		}

		return isNearPlace;
	}

	/**
	 * @return true once the listening time has run out
	 */
	public boolean shouldStopListening() {
		final boolean shouldStop = System.currentTimeMillis() - startTime > Config.maxListeningTime;
		Logger.debug("LocationAnalyzer", "shouldStopListening() overTime is ", shouldStop);
		return shouldStop;
	}

	public boolean isNearSignificantPlace() {
		return nearSignificantPlace;
	}

	public boolean isSignificantChange() {
		return significantChange;
	}
}
