/*
 * Android implementation of ZoneProvider that keeps the location in memory and persists the last
 * zone, closest centroid, threshold, last purge time and per-tile failure counts in a private
 * preferences file, with the tile disk cache under the app's files directory. Changing the
 * location clears the in-memory centroid list so the next getCentroids call rebuilds it from the
 * new tiles. purgeCache closes the disk cache and clears all failure records at most once per
 * interval. Failed tile keys are stored as a comma-joined string below Honeycomb and as a string
 * set from Honeycomb on.
 */
package com.almeren.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * This is a provider for centroids that is specific to Android
 * 
 */
class ZoneAndroidProvider extends ZoneProvider {

	private Context context;
	private SharedPreferences prefs;

	public ZoneAndroidProvider(Context context) {
		super();
		Logger.debug("ZoneAndroidProvider", "create new zone android provider");
		this.context = context;
		this.prefs = context.getSharedPreferences("placed_zone_prefs", Context.MODE_PRIVATE);
	}

	@Override
	public void setLocation(GeoPoint location) {
		// reset the cached centroids whenever the location changes
		if (location != this.location) {
			this.centroids = null;
		}
		this.location = location;
	}

	@Override
	public GeoPoint getLocation() {
		return this.location;
	}

	@Override
	public void setLastZone(Zone zone) {
		// getLastZone reads this back with Zone.valueOf, so the stored string must match a
		// constant name or valueOf throws.
		this.prefs.edit().putString("pref_last_zone", zone.toString()).commit();
	}

	@Override
	public Zone getLastZone() {
		String prefValue = this.prefs.getString("pref_last_zone", null);
		if (null == prefValue) {
			return Zone.UNKNOWN;
		} else {
			return Zone.valueOf(prefValue);
		}
	}

	@Override
	public void setClosest(GeoPoint closest) {
		LocationUtil.saveLocation(this.context, "placed_zone_prefs", "pref_last_closest", closest);
	}

	@Override
	public GeoPoint getClosest() {
		return LocationUtil.loadLocation(this.context, "placed_zone_prefs", "pref_last_closest");
	}

	@Override
	public void setThreshold(double threshold) {
		// Preferences store a float, so the double loses precision on the round trip.
		this.prefs.edit().putFloat("pref_zone_thresh", (float) threshold).commit();
	}

	@Override
	public double getThreshold() {
		// The -1 default for an unset threshold makes needsClosestUpdate request a fresh closest
		// point.
		return this.prefs.getFloat("pref_zone_thresh", -1);
	}

	@Override
	public File getCacheFile() {
		String cpCacheDir = context.getFilesDir().getPath();
		return new File(cpCacheDir + File.separator + "p_zone");
	}

	@Override
	protected void purgeCache() {
		// purge the cache every 10 hours
		long lastPurged = System.currentTimeMillis();
		// 36000000 ms is 10 hours; a missing purge time defaults to 0, so the first call always
		// purges.
		if (lastPurged - this.prefs.getLong("pref_last_purge", 0) > 36000000L) {
			try {
				// Closing drops the open handle; the next cache access reopens it lazily through
				// getDiskCache.
				this.closeCache();
				Logger.verbose("ZoneAndroidProvider", "Purged Cache");
			} catch (IOException e) {
				Logger.error("ZoneAndroidProvider", "Unable to purge cache", e);
			}
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putLong("pref_last_purge", lastPurged);
			// The failed set must be read before its keys are removed, and both storage forms are
			// removed whatever the API level.
			for (String failedZone : this.getFailedZones()) {
				editor.remove("fail_" + failedZone);
			}
			editor.remove("pref_failed_zones_compat");
			editor.remove("pref_failed_zones");
			editor.commit();
		} else {
			Logger.verbose("ZoneAndroidProvider", "Cache purging not needed");
		}
	}

	@Override
	protected int recordFailure(String zone) {
		// Null or empty keys count nothing and return 0.
		if (TextUtils.isEmpty(zone)) {
			return 0;
		}
		// Normalising means "tile_450N0740W" and "TILE_450N 0740W" share one counter,
		// "fail_tile_450n0740w"; the first failure stores and returns 1.
		zone = zone.toLowerCase().replace(" ", "");
		Set<String> failedZones = this.getFailedZones();
		int result = 1;
		String pref = "fail_" + zone;
		int zoneValue = this.prefs.getInt(pref, 0);
		zoneValue += 1;
		result = zoneValue;
		failedZones.add(zone);
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putInt(pref, zoneValue);
		// SharedPreferences string sets exist only from Honeycomb, so older devices keep a
		// comma-joined string instead.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
		    editor.putString("pref_failed_zones_compat", TextUtils.join(",", failedZones));
		} else {
			editor.putStringSet("pref_failed_zones", failedZones);
		}
		editor.commit();
		return result;
	}
	
	private Set<String> getFailedZones(){
	    if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
	        String zonesStr = this.prefs.getString("pref_failed_zones_compat", "");
	        String[] zones = TextUtils.split(zonesStr, ",");
	        Set<String> failedZones = new HashSet<String>();
	        for (String zone : zones) {
	            zone = zone.trim();
                // Blank pieces, such as those from an empty or trailing-comma string, are dropped.
                if (zone.length() > 0) {
                    failedZones.add(zone);
                }
            } 
	        return failedZones;
	    } else {
	        // copy, since the set returned by getStringSet must not be modified
	        Set<String> failedZones = new HashSet<String>(this.prefs.getStringSet("pref_failed_zones", new HashSet<String>()));
	        return failedZones;
	    }
	}

}
