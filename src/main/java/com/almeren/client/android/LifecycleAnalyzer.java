/*
 * Decides when to move between the first and second tier and how long to sleep. The caller
 * supplies window points, two wifi scan lists, activity events and a zone listener through the
 * setters, then asks one of the should... questions. The two second-tier questions also update the
 * interval and reason read back by getLastIntervalMillis and getLastReason. Movement tests go to a
 * LocationAnalyzer and wifi comparison to a WifiOverlapChecker. Sleep times come from Config: a
 * base time picked by zone, optionally scaled up and capped.
 */
package com.almeren.client.android;

import java.util.List;

class LifecycleAnalyzer {
	private LocationAnalyzer motionTracker;
	private WifiOverlapChecker stationaryDetector;
	private ZoneAnalyzer zoneDetector;
	
	private ZoneProvider listener;
	/**
	 * Zero means no base time has been recorded yet, in which case getBaseSleepTime uses
	 * Config.sleepInterval.
	 */
	private long lastSleepInterval;

	private GeoPoint firstWindow;
	private GeoPoint secondWindow;
	private List<GeoPoint> olderWindows;
	private List<GeoPoint> recentWindows;
	private List<WifiResult> primaryScans;
	private List<WifiResult> secondaryScans;
	private List<SensorData> activityEvents;

	private boolean firstTierEnabled;
	private boolean inSecondTier;
	private int walkingState;
	
	/**
	 * Only applySleepPolicy writes these two fields; before its first run they are 0 and null.
	 */
	private long lastIntervalMillis;
	private String lastReason;

	
	public LifecycleAnalyzer() {
		this(System.currentTimeMillis());
	}
	
	public LifecycleAnalyzer(long now) {
		this.motionTracker = new LocationAnalyzer(now);
		this.stationaryDetector = new WifiOverlapChecker();

		// Config.useZoning is read once here, so zoneDetector stays null if zoning is enabled
		// after construction. setListener checks for that null.
		if(Config.useZoning) {
		  this.zoneDetector = new ZoneAnalyzer();
		}
	}

	public boolean shouldMoveToFirstTier() {
		// With no window recorded yet, the first tier is entered at once, provided it is enabled.
		if(null == firstWindow && null == secondWindow && firstTierEnabled) {
			return true;
		}

		// A missing window counts as 2400000 ms (40 minutes) old, which is beyond the 1200000 ms
		// (20 minute) limit below. So only a window that exists can make the result true.
		long timeSinceFirstUpdate = 2400000L;
		long timeSinceSecondUpdate = 2400000L;

		if(null != firstWindow) {
			timeSinceFirstUpdate = System.currentTimeMillis() - firstWindow.getTime();
		}

		if(null != secondWindow) {
			timeSinceSecondUpdate = System.currentTimeMillis() - secondWindow.getTime();
		}
		
		// The more recent window decides. Example: a first window 25 minutes ago and a second 5
		// minutes ago give 300000 ms, within 1200000, so the result is true when the first tier is
		// enabled.
		long difference = Math.min(timeSinceFirstUpdate, timeSinceSecondUpdate);
		
		boolean shouldMove = difference <= 1200000L && firstTierEnabled;
		
		Logger.debug("LifecycleAnalyzer", "Should move to first tier: ", shouldMove);
		
		return shouldMove;
	}

	public boolean shouldMoveToSecondTier() {
		boolean overlapped = stationaryDetector.isOverlapBelowThreshold(primaryScans, secondaryScans);
	
		// Must be set before applySleepPolicy reads it. When the overlap check returns false,
		// inSecondTier is true, and with Config.useWifiTier the policy picks the scaled sleep time
		// with the reason "wifi overlap".
		inSecondTier = !overlapped;
	
		if (overlapped) {
			updateBaseSleepTime();
		} else {
			applySleepPolicy();
		}

		Logger.debug("LifecycleAnalyzer", "Should move to second tier: ", overlapped);

		return overlapped;
	}

	public boolean shouldContinueSecondTier() {
		// Cleared first so that applySleepPolicy below never takes its wifi-overlap branch from a
		// value left by shouldMoveToSecondTier.
		inSecondTier = false;
		
		// The tracker queries below read the state this update leaves, so it has to come first.
		motionTracker.updateLocations(recentWindows, olderWindows);
		
		if(Config.useActivity) {
		  walkingState = ActivityRecognizer.recognize(activityEvents);
		}
		
		boolean shouldStopListening = motionTracker.shouldStopListening();
		boolean shouldGPS = motionTracker.isUsingGps();
		boolean shouldWifiTrack = motionTracker.isUsingWifi();
		boolean hasMoved = motionTracker.isSignificantChange();

		boolean shouldContinue = !shouldStopListening && !hasMoved;

		boolean continueSecondTier;
		// walking continues the second tier; an unknown activity falls back to the location model
		if(Config.useActivity && walkingState != ActivityRecognizer.UNKNOWN) {
      continueSecondTier = walkingState == ActivityRecognizer.WALKING;
		}else {
      continueSecondTier = shouldGPS || shouldWifiTrack;
		}

		Logger.verbose("LifecycleAnalyzer", "Is walking: ", continueSecondTier);
		Logger.verbose("LifecycleAnalyzer", "should continue: ", shouldContinue);

		continueSecondTier = continueSecondTier && shouldContinue;

		if (continueSecondTier) {
			Logger.verbose("LifecycleAnalyzer", "Resetting sleep interval because we are past an F window and should continue listening");
			updateBaseSleepTime();
		} else {
			applySleepPolicy();
		}

		Logger.debug("LifecycleAnalyzer", "Should continue second tier: ", continueSecondTier);

		return continueSecondTier;
	}

	public boolean isMoving() {
		if (Config.useActivity) {
			return motionTracker.isUsingGps() || walkingState == ActivityRecognizer.WALKING;
		} else {
			return motionTracker.isUsingGps();
		}
	}

	/**
	 * Without activity recognition this is the exact opposite of isMoving. With it, the two are
	 * computed from different inputs, so both or neither may hold.
	 */
	public boolean isStill() {
		if (Config.useActivity) {
			return motionTracker.isUsingWifi() || walkingState == ActivityRecognizer.STILL;
		} else {
			return !motionTracker.isUsingGps();
		}
	}

	public GeoPoint getPrimaryPlace() {
		return motionTracker.getAvgLocation();
	}

	public long getLastIntervalMillis() {
		return lastIntervalMillis;
	}

	public String getLastReason() {
		return lastReason;
	}

	public void setLastSleepInterval(long lastSleepInterval) {
		this.lastSleepInterval = lastSleepInterval;
	}

	public void setWindows(List<GeoPoint> recentWindows, List<GeoPoint> olderWindows) {
		this.recentWindows = recentWindows;
		this.olderWindows = olderWindows;
	}

	public void setSecondaryScans(List<WifiResult> secondaryScans) {
		this.secondaryScans = secondaryScans;
	}

	public void setPrimaryScans(List<WifiResult> primaryScans) {
		this.primaryScans = primaryScans;
	}

	public void setFirstWindow(GeoPoint firstWindow) {
		this.firstWindow = firstWindow;
	}

	public void setSecondWindow(GeoPoint secondWindow) {
		this.secondWindow = secondWindow;
	}

	public void setFirstTierEnabled(boolean firstTierEnabled) {
		this.firstTierEnabled = firstTierEnabled;
	}

	public void addPlace(GeoPoint place) {
		this.motionTracker.setAvgLocation(place);
	}

	public void setActivityEvents(List<SensorData> activityEvents) {
		this.activityEvents = activityEvents;
	}
	
  /**
   * Sets the listener that receives locations for zone lookup.
   * @param listener
   */
	public void setListener(ZoneProvider listener) {
		this.listener = listener;
		
		if(zoneDetector != null) {
		  this.zoneDetector.setProvider(this.listener);
		}
	}

	/**
	 * Branch order sets priority: the wifi-overlap case first, then nearness to a significant
	 * place (which refreshes the base time but sleeps the full maximum), then a significant change
	 * (scaled time), and otherwise the freshly computed base time.
	 */
	private void applySleepPolicy() {
		if (Config.useWifiTier && inSecondTier) {
			lastIntervalMillis = getScaledSleepTime();
			lastReason = "wifi overlap";
		} else if (motionTracker.isNearSignificantPlace()) {
			updateBaseSleepTime();
			lastIntervalMillis = getMaxSleepInterval();
			lastReason = "significant place";
		} else if (motionTracker.isSignificantChange()) {
			lastIntervalMillis = getScaledSleepTime();
			lastReason = "stationary";
		} else {
			lastIntervalMillis = updateBaseSleepTime();
			lastReason = "gps/wifi thresholds";
		}
	}

	private long getMaxSleepInterval() {
		return Config.sleepMaxInterval;
	}

	private long updateBaseSleepTime() {
		lastSleepInterval = computeBaseSleepTime();
		return lastSleepInterval;
	}

	private long getBaseSleepTime() {
		return (lastSleepInterval == 0) ? Config.sleepInterval : lastSleepInterval;
	}

	/**
	 * Example: a base of 300000 with Config.sleepRandomPercent 50 gives 450000. A base of 1000000
	 * would give 1500000 and is capped at Config.sleepMaxInterval, which is 1200000 by default.
	 */
	private long getScaledSleepTime() {
		double scale = Config.sleepRandomPercent / 100.0;
		return (long)Math.min(getBaseSleepTime() * (1 + scale), Config.sleepMaxInterval);
	}

	private long computeBaseSleepTime() {
		if (!Config.useZoning) {
			return Config.sleepInterval;
		} else {
			if (null == listener) {
				return Config.sleepInterval;
			}

			long S = Config.sleepInterval;

			try {					
				// The zone analyzer was given this same listener in setListener, so the combined
				// location is set on it before the zone is requested.
				listener.setLocation(motionTracker.combineLocations(recentWindows, olderWindows));
				
				Zone zone = zoneDetector.analyzeZone(true);

				if (Zone.COMMERCIAL == zone) {
					S = Config.commercialSleepInterval;
					Logger.debug("LifecycleAnalyzer", "getBaseSleepTime: Config.SZC: ", S);
				} else if (Zone.RESIDENTIAL == zone) {
					S = Config.residentialSleepInterval;
					Logger.debug("LifecycleAnalyzer", "getBaseSleepTime: Config.SZR: ", S);
				} else{
					Logger.debug("LifecycleAnalyzer", "getBaseSleepTime: Config.S: ", S);
				} 				
			}catch (IllegalArgumentException e) {
				// S is assigned only after a successful analysis, so a failure leaves
				// Config.sleepInterval. Logger.fail throws IllegalStateException when
				// Config.loggingEnabled is true, so in that mode the failure propagates out of
				// this method.
				Logger.fail("LifecycleAnalyzer", e.getMessage());
			}

			return S;
		}
	}
}
