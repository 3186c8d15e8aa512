/*
 * Triggers a wifi scan, waits for the system's scan-results broadcast through a one-shot receiver,
 * and keeps the ten strongest results as JSON in its own SharedPreferences file. The two most
 * recent scans are kept: each save moves the previous latest scan into the oldest slot, and
 * getLatestScans and getOldestScans read them back as WifiResult lists. A caller may pass a
 * Handler and a Runnable to be notified once the results are stored.
 */
package com.almeren.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WifiScanner {

	private static final String logTag = WifiScanner.class.getSimpleName();

	private Context context;
	private BroadcastReceiver scanReceiver;
	
	private SharedPreferences prefs;

	public WifiScanner(Context context) {
		this.context = context;
		
		prefs = context.getSharedPreferences("wifi_scanner_prefs", Context.MODE_PRIVATE);
	}

	public boolean scan() {
	  return startScan(null, null);
	}
	
	public boolean startScan(final Handler handler, final Runnable action) {
		// Drops any receiver left from an earlier call so that only one waits for results at a
		// time.
		unregisterScanReceiver();
		WifiManager wifiManager = null;
		try {
		  wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		}catch(Exception exception) {
		  Logger.error(logTag, "Could not get wifi service", exception);
		}
		if(null == wifiManager) {
			Logger.debug(logTag, "Unable to get wifi manager");
			return false;
		}
		try {
  		if(wifiManager.isWifiEnabled()) {
  			Logger.debug(logTag, "Starting scan");
  			wifiManager.startScan();
  			
  			IntentFilter intentFilter = new IntentFilter(
  					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
  			
  			scanReceiver = new BroadcastReceiver() {
  				@Override
  				public void onReceive(Context context, Intent intent) {
  					Logger.debug(logTag, "Received Intent");
  					try {
  						// The receiver removes itself on the first broadcast, so each startScan
  						// yields at most one save.
  						WifiScanner.this.context.unregisterReceiver(scanReceiver);
  						WifiManager wifiManager = (WifiManager)WifiScanner.this.context.getSystemService(Context.WIFI_SERVICE);
  						List<ScanResult> results = wifiManager.getScanResults();
  						saveScans(results);
  						
  	          // The action runs only when both a handler and an action were given; scan() passes
  	          // neither.
  	          if(null != handler && null != action) {
  	            handler.post(action);
  	          }
  					}catch(IllegalArgumentException e) {
  						Logger.error(logTag, "Receiver not registered in onReceive");
  					}
  				}
  			};
  			
  			Logger.debug(logTag, "Registering Receiver");
  			
  			context.registerReceiver(scanReceiver, intentFilter);
  			
  			return true;
  		}
  		else {
  			Logger.debug(logTag, "Not scanning, wifi not enabled");
  		}
		}catch(SecurityException e) {
		  Logger.warn(logTag, "Wifi permission not granted");
		  scanReceiver = null;
		}
		
		
		
		return false;
	}

	public void unregisterScanReceiver() {
		if(null != scanReceiver) {
			try {
				context.unregisterReceiver(scanReceiver);
				
				Logger.warn(logTag, "WifiScan receiver unregistered");
			}catch(IllegalArgumentException e) {
				// Reached, for example, when the receiver already removed itself in onReceive,
				// because the field is not cleared there.
				Logger.warn(logTag, "WifiScan receiver not registered");
			}
		}
	}

	public List<WifiResult> getLatestScans() {
		return loadScans("wifi_latest_scan");
	}
	
	public List<WifiResult> getOldestScans() {
		return loadScans("wifi_oldest_scan");
	}

	/**
	 * A missing key gives an empty list, and so does an unparsable string. A failure at a later
	 * element keeps the elements already added.
	 */
	private List<WifiResult> loadScans(String key) {
		String jsonString = prefs.getString(key, null);
		
		List<WifiResult> results = new ArrayList<WifiResult>();
		
		if(null == jsonString) {
			return results;
		}
		
		JSONArray array = null;
		try {
			array = new JSONArray(jsonString);
			
			for(int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				results.add(WifiResult.fromJson(o));
			}
		}catch(JSONException e) {
			Logger.debug(logTag, "Unable to get json from prefs, returning emtpy array");
			
		}
		
		return results;
	}

  private void saveScans(List<ScanResult> results) {
	  if(null == results) {
	    results = new ArrayList<ScanResult>();
	  }
	  
	  // strongest signal first
	  Collections.sort(results, new Comparator<ScanResult>() {
	    public int compare(ScanResult a, ScanResult b) {
	      // Compares b to a, giving descending signal level: levels -70, -40, -55 become -40, -55,
	      // -70.
	      return ((Integer)b.level).compareTo(a.level);
	    }
	  });
	  
	  // At most ten entries are kept; shorter lists are kept whole, and a null or empty result
	  // list stores "[]".
	  List<ScanResult> beaconsToSave = results.subList(0, Math.min(10, results.size()));
	  
		JSONArray array = new JSONArray();
		
		for(ScanResult scanResult: beaconsToSave) {
		  JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("ssid", scanResult.SSID);
        jsonObject.put("bssid", scanResult.BSSID);
        jsonObject.put("strength", scanResult.level);
      }catch(JSONException e) {
        Logger.error(logTag, e);
      }
      
      array.put(jsonObject);
		}
		
		String jsonString = array.toString();
		
		// The old latest value is copied before it is overwritten. On the first save the latest
		// key is absent, and putString with null removes the oldest key, so getOldestScans then
		// returns an empty list.
		prefs.edit().putString("wifi_oldest_scan", prefs.getString("wifi_latest_scan", null)).commit();
		prefs.edit().putString("wifi_latest_scan", jsonString).commit();
	}
}
