package com.almeren.client.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Encorporates all of the tile logic for generating tile keys and determining 
 * which tiles are typically needed for any given location
 *
 */
class TileUtils {

		/**
		 * returns a list of tile keys for the given location and its surrounding tiles
		 */
	public static List<String> getTileKeys(GeoPoint location){
		// Keys come back in the same order as getNearbyTiles.
		if(null == location){
			throw new IllegalArgumentException("must provide a location");
		}
		
		List<GeoPoint> tiles = getNearbyTiles(location);
		List<String> keys = new ArrayList<String>();
		for(GeoPoint point : tiles){
			String k = getTileKey(point);
			keys.add(k);
		}
		return keys;
	}

	/**
	 * Rounds the latitude and longitude to the nearest 10th and returns the 3x3 block of tiles around it
	 */
	public static List<GeoPoint> getNearbyTiles(GeoPoint originalPoint){
		if(null == originalPoint){
			throw new IllegalArgumentException("must provide a location");
		}

		List<GeoPoint> points = new ArrayList<GeoPoint>();

		// get nearby tiles
		
		double tmplat = originalPoint.getLatitude()*10;
		double tmplng = originalPoint.getLongitude()*10;
		
		// rounded, still multiplied by 10
		tmplat = Math.round(tmplat);   
		// Math.round rounds .5 upward, so -1223.5 gives -1223.
		tmplng = Math.round(tmplng);

		// Example: 47.63, -122.34 rounds to 476 and -1223. Rows are 477, 476 and 475 (north
		// first), and columns are -1224, -1223 and -1222 (west first), giving a 3x3 grid in index
		// order.
		int[] latitude = new int[9];
		int[] longitude = new int[9];
		
		for(int i=0; i < latitude.length; i++){
			if(i<3){
				latitude[i] = (int)tmplat + 1;
			} else if(i>5){
				latitude[i] = (int)tmplat - 1;
			} else {
				latitude[i] =  (int)tmplat;
			}
			// Latitude is clamped at ±900 (±90 degrees), so near a pole some rows repeat.
			if (latitude[i] > 900) {
				latitude[i] = 900;
			} else if (latitude[i] < -900) {
				latitude[i] = -900;
			}
		}
		
		for(int i=0; i < longitude.length; i++){
			if(i%3==2){
				longitude[i] = (int)tmplng + 1;
			} else if(i%3==0){
				longitude[i] = (int)tmplng - 1;
			} else {
				longitude[i] = (int)tmplng;
			}
			// Longitude wraps past ±1800, e.g. 1801 becomes -1799.
			if(longitude[i] > 1800){
				longitude[i] -= 3600;
			} else if(longitude[i] < -1800){
				longitude[i] += 3600;
			}
		}
		
		for(int i=0; i < 9; i++){
			GeoPoint point = new GeoPoint();
			point.setLatitude(((double) latitude[i])/10);
			point.setLongitude(((double) longitude[i])/10);
			points.add(point);
		}

		return points;
	}

	public static String getTileKey(GeoPoint location) {
		if(null == location){
			throw new IllegalArgumentException("must provide a location");
		}
		
		// convert lat/lng to tile key
		double tmplat = location.getLatitude()*10;
		double tmplng = location.getLongitude()*10;
		
		// Example: 47.6, -122.3 gives "tile_476N1223W", and 5.0, 8.0 gives "tile_050N0080E".
		String lat = Integer.toString((int)Math.round(Math.abs(tmplat)));
		String lng = Integer.toString((int)Math.round(Math.abs(tmplng)));
		
		while (lat.length() < 3) {
			lat = "0" + lat;
		}
		
		while (lng.length() < 4) {
			lng = "0" + lng;
		}

		// The hemisphere comes from the unrounded value, so -0.04 gives "000S" while 0.04 gives
		// "000N".
		if (tmplat < 0) {
			lat = lat + "S";
		} else {
			lat = lat + "N";
		}
		if (tmplng < 0) {
			lng = lng + "W";
		} else {
			lng = lng + "E";
		}

		String key = "tile_" + lat + lng;

		return key;
	}
	
}
