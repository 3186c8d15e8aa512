package com.almeren.client.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that buffers GPS and wifi fixes between reads and forwards every accepted
 * fix to PlacedProvider.
 */
class LocationGatherer {
	private static LocationGatherer instance;

	private LocationManager mLocationManager;
	private boolean mUseGps, mUseNetwork;
	private boolean networkRegistered;
	private boolean gpsRegistered;
	private List<GeoPoint> wifiLocations;
	private List<GeoPoint> gpsLocations;
	private Looper looper;
	private PlacedProvider locationSink;

	public static LocationGatherer getInstance(Context context) {
		return getInstance(context, true, true);
	}

	/**
	 * Only the first call creates the instance, so the GPS and network flags of later calls are
	 * ignored.
	 */
	public static LocationGatherer getInstance(Context context, boolean useGps, boolean useNetwork) {
		if (null == instance) {
			instance = new LocationGatherer(context, useGps, useNetwork);
		}
		return instance;
	}

	private LocationGatherer(Context context, boolean useGps, boolean useNetwork) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mUseGps = useGps;
		this.mUseNetwork = useNetwork;

		this.gpsRegistered = false;
		this.gpsLocations = new ArrayList<GeoPoint>();

		this.wifiLocations = new ArrayList<GeoPoint>();
		this.networkRegistered = false;
		this.locationSink = PlacedProvider.getInstance(context.getApplicationContext());

		Logger.info("LocationGatherer", "Initialized");
	}

	public List<GeoPoint> getLatestGpsLocations() {
		Logger.debug("LocationGatherer", "getLastestGpsLocations()");
		List<GeoPoint> locations;
		// The buffer is swapped under the lock so that callbacks arriving afterwards fill a fresh
		// list.
		synchronized (this) {
			locations = gpsLocations;
			gpsLocations = new ArrayList<GeoPoint>();
		}
		Logger.verbose("LocationGatherer", "Returning gps location list with size: ", locations.size());
		return locations;
	}

	public List<GeoPoint> getLatestWifiLocations() {
		Logger.debug("LocationGatherer", "getLatestWifiLocations()");
		List<GeoPoint> locations = null;
		synchronized (this) {
			locations = wifiLocations;
			wifiLocations = new ArrayList<GeoPoint>();
		}
		Logger.verbose("LocationGatherer", "Returning wifi location list with size: ", locations.size());
		return locations;
	}

	/**
	 * A null looper returns before anything changes. Listener callbacks are delivered on this
	 * looper's thread.
	 */
	public void start(Looper looper) {
		if (null == looper) {
			Logger.verbose("LocationGatherer", "Looper is null NOT COLLECTING LOCATION");
			return;
		}
		this.looper = looper;
		final List<String> providers = mLocationManager.getProviders(true);
		// Both buffers are replaced, so fixes gathered before this start are dropped.
		synchronized (this) {
			wifiLocations = new ArrayList<GeoPoint>();
			gpsLocations = new ArrayList<GeoPoint>();
		}
		if (mUseGps && providers.contains(LocationManager.GPS_PROVIDER)) {
			Logger.debug("LocationGatherer", "start() Registering gps location listener");
			gpsRegistered = false;

			registerGpsListener();
		}
		if (mUseNetwork && providers.contains(LocationManager.NETWORK_PROVIDER)) {
			Logger.debug("LocationGatherer", "start() Registering network location listener");
			networkRegistered = false;

			registerNetworkListener();
		}
	}

	public void stop() {
		unregisterGpsListener();
		unregisterNetworkListener();
	}

	public void startGpsListener() {
		if (null == looper) {
			Logger.verbose("LocationGatherer", "Looper is null in startGPSListener(), not collecting location");
			return;
		}
		if (mUseGps && !gpsRegistered) {
			registerGpsListener();
		}
	}

	public void stopGpsListener() {
		if (gpsRegistered) {
			unregisterGpsListener();
		}
	}

	public void stopNetworkListener() {
		if (networkRegistered) {
			unregisterNetworkListener();
		}
	}

	private void onNetworkLocation(Location location) {
		if (null == location) {
			return;
		}

		Logger.debug("LocationGatherer", "Received network location");

		synchronized (this) {
			// Only network fixes whose extras mark networkLocationType as "wifi" are buffered.
			// Every non-null network fix still reaches the sink.
			if (null != wifiLocations
					&& location.getExtras() != null && location.getExtras().containsKey("networkLocationType")
					&& location.getExtras().get("networkLocationType").equals("wifi")) {
				final GeoPoint p = GeoPoint.fromLocation(location, System.currentTimeMillis());
				wifiLocations.add(p);
			}
		}
		this.locationSink.insertLocation(location);
	}

	private void onGpsLocation(Location location) {
		if (null == location) {
			return;
		}

		Logger.debug("LocationGatherer", "Received gps location");

		if(Config.dropZeroLocations && location.getLatitude() == 0.0 && location.getLongitude() == 0.0) {
			EventLogger.logEvent("bad_location", "received_0_0_location",true);
			// a 0,0 fix is reported and dropped, the location sink does not get it either
		} else {
			synchronized (this) {
				if (null != gpsLocations) {
					// The GeoPoint gets the current time directly. The Location's own time is then
					// overwritten, so the sink sees the receive time rather than the fix time.
					final GeoPoint p = GeoPoint.fromLocation(location, System.currentTimeMillis());
					location.setTime(System.currentTimeMillis()); //update the time stamp.
					gpsLocations.add(p);
				}
			}
			this.locationSink.insertLocation(location);
		}
	}

	private void registerGpsListener() {
		try {
			// The flag is set before the request so the catch can clear it when the provider is
			// rejected with IllegalArgumentException.
			gpsRegistered = true;
			long gpsInterval = Config.gpsInterval;
			if (Config.continuousGps) {
				// An interval of 0 asks for updates as often as the provider delivers them. The
				// minimum distance is always 0.
				gpsInterval = 0;
			}
			Logger.info("LocationGatherer", "registerGpsListener() registering gps location listener with interval ", gpsInterval);
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsInterval, 0,
					this.gpsListener, this.looper);
		} catch (IllegalArgumentException e) {
			Logger.error("LocationGatherer", "error registering gps", e);
			gpsRegistered = false;
		}
	}

	private void registerNetworkListener() {
		Logger.info("LocationGatherer", "registerNetworkListener() registering network location listener");

		networkRegistered = true;
		// Unlike the GPS path, a failure here is not caught and networkRegistered stays true.
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.networkListener,
				this.looper);
	}

	private void unregisterGpsListener() {
		Logger.info("LocationGatherer", "unregisterGpsListener() unregistering gps location listener");
		gpsRegistered = false;
		mLocationManager.removeUpdates(gpsListener);
	}

	private void unregisterNetworkListener() {
		Logger.info("LocationGatherer", "unregisterNetworkListener() unregistering network location listener");
		networkRegistered = false;
		mLocationManager.removeUpdates(networkListener);
	}

	private LocationListener networkListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			Logger.info("LocationGatherer", "mNetworkLocationListener() wifi listener location changed");
			onNetworkLocation(location);
		}


		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};

	private LocationListener gpsListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			Logger.info("LocationGatherer", "mGpsLocationListener() gps listener location changed");
			onGpsLocation(location);
		}


		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};
}
