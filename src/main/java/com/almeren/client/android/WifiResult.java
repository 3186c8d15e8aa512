/*
 * Holds one scanned wifi access point (SSID, BSSID and signal strength) and rebuilds it from the
 * JSON objects that WifiScanner stores.
 */
package com.almeren.client.android;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Wifi results 
 */
class WifiResult {
  /** 
   * Holds the BSSID.
   */
	private String bssid; 
  /** 
   * Holds the SSID.
   */
	private String ssid;
  /** Signal strength. */
	private int strength;

	/** 
	 * BSSID
	 */
	public String getBssid() {
		return bssid;
	}

	/**
	 * see {@link #getBssid()}
	 */
	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	/** 
	 * SSID, label.
	 */
	public String getSsid() {
		return ssid;
	}

	/** 
	 * see {@link #getSsid()}
	 */
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	/** 
	 * Signal strength.
	 */
	public int getStrength() {
		return strength;
	}

	/** 
	 * see {@link #getStrength()}
	 */
	public void setStrength(int strength) {
		this.strength = strength;
	}

	@Override
	public String toString() {
		return "{SSID: " + ssid + ", BSSID: " + bssid + "}";
	}
	
	/**
	 * Absent keys leave their field at its default: null for the strings and 0 for strength. A
	 * JSONException, such as one from a non-numeric strength, is logged, and the partly filled
	 * object is still returned rather than null.
	 */
	public static WifiResult fromJson(JSONObject object) {
		WifiResult b = new WifiResult();
		
		try {
			if(object.has("ssid")) {
				String ssid = object.getString("ssid");
				
				b.setSsid(ssid);
			}
			
			if(object.has("bssid")) {
				String bssid = object.getString("bssid");
				
				b.setBssid(bssid);
			}
			
			if(object.has("strength")) {
				int strength = object.getInt("strength");
				
				b.setStrength(strength);
			}
		}catch(JSONException e) {
			Logger.error("DomainWifi", "Error converting domain wifi from json", e);
		}
		
		return b;
	}
}
