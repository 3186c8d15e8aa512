package com.almeren.client.android;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.jakewharton.disklrucache.DiskLruCache;

/**
 * Reads in and parses centroids from AWS
 *
 */
abstract class ZoneProvider {
	/**
	 * Cached centroids
	 */
	protected List<double[]> centroids;
	/**
	 * Like centroids, loaded only while this field is null and kept in memory afterwards.
	 */
	protected List<MallBounds> malls;
	
	protected GeoPoint location;
	
	/**
	 * Opened lazily by getDiskCache and set back to null by closeCache.
	 */
	private DiskLruCache diskCache;
	
	public abstract void setLocation(GeoPoint location);
	
	public abstract GeoPoint getLocation();
	
	public abstract void setLastZone(Zone zone);
	
	public abstract Zone getLastZone();
	
	public abstract void setThreshold(double threshold);
	
	public abstract double getThreshold();
	
	public abstract void setClosest(GeoPoint closest);
	
	public abstract GeoPoint getClosest();
	
	/**
	 * The base class counts nothing, so the failsafe in downloadTile only triggers when a subclass
	 * returns counts.
	 */
	protected int recordFailure(String zone){
		return 0;
	}
	
	/**
	 * Get the disk cache. Override this method to implement OS specific caching
	 */
	protected DiskLruCache getDiskCache(){
		// On an IOException the field stays null and opening is retried on the next call.
		// Meanwhile callers see every tile as uncached and skip writing. The cache holds one value
		// per key and at most 1,000,000 bytes on disk.
		if(null == this.diskCache){
			try {
				this.diskCache = DiskLruCache.open(getCacheFile(), 1, 1 /*number of items per key*/, 1000000L /*max size in bytes to use on disk*/);
			} catch (IOException e) {
				Logger.verbose("ZoneProvider", "Unable to get DiskLruCache instance");
			}
		}
		return this.diskCache;
	}
	
	public abstract File getCacheFile();
	
	protected void closeCache() throws IOException{
		// Clearing the field makes the next getDiskCache open a fresh cache.
		if(null != this.diskCache){
			this.diskCache.close();
			this.diskCache = null;
		}
	}
	
	/**
	 * Gets Centroids from AWS or cache if possible and parses them for the given input location.
	 */
	public List<double[]> getCentroids(boolean useInternet) {
		// nothing to do until we have a location
		if (null == this.location) {
			return null;
		}

		// see if we should purge the cache
		this.purgeCache();

		// Loaded once and kept until setLocation clears it. When no tile yields centroids the
		// result is an empty list, not null.
		if (null == this.centroids) {
			List<double[]> newCentroids = new ArrayList<double[]>();

			// Nine keys: the tile of the location and its eight neighbours.
			List<String> tileKeys = TileUtils.getTileKeys(this.location);

			try {
				// A timeout skips the remaining tiles. The centroids gathered so far are still
				// kept as the list for this location.
				for (String key : tileKeys) {
					final List<double[]> tileResults = this.fetchCentroids(key, useInternet);

					newCentroids.addAll(tileResults);

				}
			}catch(TileTimeoutException tteex){
				Logger.error("ZoneProvider", "connection timeout downloading a tile");
				EventLogger.logMessage("tile_download_failure", "connection timeout reached. stopping further tiles in this pass");
			}
			this.centroids = newCentroids;
		}

		return this.centroids;
	}

    /**
     * Gets mall bounds from AWS or cache if possible and parses them for the given input location.
     */
    public List<MallBounds> getMalls() {
        // nothing to do until we have a location
        if (null == this.location) {
            return null;
        }

        // see if we should purge the cache
        this.purgeCache();

        // Unlike centroids, uncached mall tiles are always downloaded; loadMalls has no offline
        // switch.
        if (null == this.malls) {
            List<MallBounds> newMalls = new ArrayList<MallBounds>();

            Logger.verbose("ZoneProvider", "zone_s3", String.format("%b",newMalls == null));

            List<String> tileKeys = TileUtils.getTileKeys(this.location);

            try {
                for (String key : tileKeys) {
                    final List<MallBounds> tileResults = this.loadMalls(key);

                    newMalls.addAll(tileResults);
                }
            }catch(TileTimeoutException tteex){
                Logger.error("ZoneProvider", "connection timeout downloading a tile");
                EventLogger.logMessage("tile_download_failure", "connection timeout reached. stopping further tiles in this pass");
            }
            this.malls = newMalls;

            Logger.verbose("ZoneProvider", "number of malls: " , String.format("%d", malls.size()));
        }

        return this.malls;
    }


	/**
	 * reads a tile from the disk, if present, otherwise downloads it when allowed, and parses it for the centroids
	 */
	List<double[]> fetchCentroids(String key, boolean useInternet) {
		// Offline with no cached tile gives an empty list, not null.
		if(!this.isTileCached(key)){
			if(useInternet)
			{
				EventLogger.logIfDebug("zone_s3", key);
				return this.downloadCentroids(key);
			}
			else 
			{
				return new ArrayList<double[]>();
			}
		} else {
			EventLogger.logIfDebug("zone_cache", key);
			return this.readCentroidsFromCache(key);
		}
	}

	/**
	 * Downloads the tile with the given key and parses its content for centroids.
	 */
	List<double[]> downloadCentroids(String key) {
		final JSONObject tileJson = this.downloadTile(key);
		if(null != tileJson){
			return parseCentroids(tileJson);
		} else {
			return new ArrayList<double[]>();
		}
	}

	/**
	 * Reads a tile from disk if present and parses its content for centroids
	 */
	List<double[]> readCentroidsFromCache(String key){
		final JSONObject tileJson = this.readTileFromCache(key);
		if(null == tileJson){
			return new ArrayList<double[]>();
		} else {
			return parseCentroids(tileJson);
		}

	}
	
	/**
	 * parses the json for the centroids
	 */
	List<double[]> parseCentroids(JSONObject tileJson){
		// Expects {"zones": {"centroids": [[lat, lng], ...]}}. A malformed entry is skipped. A
		// missing object or array, or a null tileJson (caught as NullPointerException), yields an
		// empty list. Values after the first two in an entry are ignored.
		final List<double[]> centroids = new ArrayList<double[]>();
		try {
			JSONObject zones = tileJson.getJSONObject("zones");  // get the zones object
			JSONArray typedCentroids = zones.getJSONArray("centroids"); // get the centroids array from it
			// for each centroid in the flat array, add it to our list
			for (int i = 0; i < typedCentroids.length(); i++) {
				try {
					JSONArray centroid = typedCentroids.getJSONArray(i);
					double clat = centroid.getDouble(0);
					double clng = centroid.getDouble(1);
					centroids.add(new double[] {clat, clng});
				} catch(JSONException e){
					Logger.error("ZoneProvider", "Could not parse zone centroid", e);
					// go on to the next
				}
			}
		}catch(JSONException e){
			// can't parse a zone json. noop.
			Logger.warn("ZoneProvider", "Could not parse zone json");
		}catch(NullPointerException npe){
			// no json to parse
			Logger.verbose("ZoneProvider", "No json to parse");
		}
		
		return centroids;
	}

	protected void purgeCache(){
		// override this if you want to perform a cache purge every x
	}

    /**
     * reads a tile from the disk, if present, otherwise downloads it, and parses it for the mall bounds
     */
    List<MallBounds> loadMalls(String key) {
        if (!this.isTileCached(key)) {
            EventLogger.logIfDebug("zone_s3", key);
            return downloadMalls(key);
        } else {
            EventLogger.logIfDebug("zone_cache", key);
            return this.readMallsFromCache(key);
        }
    }

    /**
     * Downloads the tile with the given key and parses its content for mall bounds.
     */
    List<MallBounds> downloadMalls(String key) {
        final JSONObject tileJson = this.downloadTile(key);
        if(null != tileJson){
            return parseMalls(tileJson);
        } else {
            return new ArrayList<MallBounds>();
        }
    }

    /**
     * Reads a tile from disk if present and parses its content for mall bounds
     */
    List<MallBounds> readMallsFromCache(String key){
        final JSONObject tileJson = this.readTileFromCache(key);
        if(null == tileJson){
            return new ArrayList<MallBounds>();
        } else {
            return parseMalls(tileJson);
        }

    }

    /**
     * parses the json for the mall bounds
     */
    List<MallBounds> parseMalls(JSONObject tileJson){
        // Expects {"malls": [{"bbox": [[lat, lng], [lat, lng]]}, ...]} with the southwest corner
        // first. Malformed entries are skipped.
        final List<MallBounds> bounds = new ArrayList<MallBounds>();
        try {
            JSONArray typedMalls = tileJson.getJSONArray("malls");  // get the malls array
            for (int i = 0; i < typedMalls.length(); i++) {
                try {
                    JSONArray bbox = typedMalls.getJSONObject(i).getJSONArray("bbox");
                    JSONArray southwest = bbox.getJSONArray(0);
                    JSONArray northeast = bbox.getJSONArray(1);

                    bounds.add(new MallBounds(southwest.getDouble(0), southwest.getDouble(1),
                            northeast.getDouble(0), northeast.getDouble(1)));
                } catch(JSONException e){
                    Logger.error("ZoneProvider", "Could not parse mall details", e);
                    // go on to the next
                }
            }
        }catch(JSONException e){
            // can't parse a malls json. noop.
            Logger.warn("ZoneProvider", "Could not parse malls");
        }catch(NullPointerException npe){
            // no json to parse
            Logger.verbose("ZoneProvider", "No json to parse");
        }

        return bounds;
    }
    
    /**
     * downloads the tile with the given key. If there's an error thrown, a null object will be returned.
     */
    JSONObject downloadTile(String key){
    	String fullUrl = Config.tileUrl + key;

		Logger.verbose("ZoneProvider", "S3 path: ", fullUrl);
		// A 200 body is parsed and cached. A 403 or 404 becomes an empty object that is cached, so
		// that tile is not requested again until a purge. Other errors return null and count a
		// failure. A timeout counts a failure and then throws TileTimeoutException, unless that
		// failure is past the limit and the empty object is cached instead.
		JSONObject tileJson = null;
		StringBuilder sb = new StringBuilder();
		HttpURLConnection connection = null;
		boolean errorReading = false;
		TileTimeoutException timeoutError = null;
		try {
			URL url = new URL(fullUrl);
			// This is a JVM-wide property, so it affects every later HttpURLConnection in the
			// process.
			System.setProperty("http.keepAlive", "false");
			connection = (HttpURLConnection) url.openConnection();
			// Only the read timeout is set here, at 120 seconds.
			connection.setReadTimeout(120*1000);

			connection.setRequestMethod("GET");
			connection.connect();

			int statusCode = connection.getResponseCode();

			if (statusCode == 200) {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));

				String line;
				while ((line = in.readLine()) != null) {
					// readLine drops line breaks, so lines are joined directly; JSON parsing does
					// not need them.
					sb.append(line);
				}
				in.close();
				in = null;
			} else if (statusCode == 404 || statusCode == 403) {
				throw new FileNotFoundException("File not found: "
						+ statusCode);
			} else {
				throw new Exception("Response Code " + statusCode);
			}
		} catch (SocketTimeoutException ste) {
			this.reportDownloadFailure(ste.getMessage(), ste.getClass().getSimpleName(), key, fullUrl);
			errorReading = true;
			// remember the timeout; it is rethrown once the failure has been handled
			timeoutError = new TileTimeoutException("Timeout Reached for " + key, ste);
		} catch (FileNotFoundException e) {
			Logger.error("ZoneProvider", "File not found: ", key, e);
			this.reportDownloadFailure(e.getMessage(), e.getClass().getSimpleName(), key, fullUrl);
			// Not treated as an error: the empty object is parsed and cached like a normal tile.
			sb = new StringBuilder("{}");
		} catch (Exception e) {
			// some other issue occurred and we should bail
			Logger.error("ZoneProvider", "Error to download file", key, e);
			this.reportDownloadFailure(e.getMessage(), e.getClass().getSimpleName(), key, fullUrl);
			errorReading = true;
		} finally {
			if (null != connection) {
				connection.disconnect();
				connection = null;
			}
		}

		if (!errorReading) {
			try {
				tileJson = new JSONObject(sb.toString());
			} catch (JSONException e) {
				Logger.error("ZoneProvider",
						"Error JSON Exception Unable to retrieve file: ", fullUrl, e);
				this.reportDownloadFailure(e.getMessage(), e.getClass().getSimpleName(), key, fullUrl);
				errorReading = true;
			}
		}
		
		int failureCount;
		// recordFailure is called only on errors. With ZoneAndroidProvider, the sixth failure of a
		// key (count 6 > 5) makes the result an empty object.
		if(errorReading && (failureCount = recordFailure(key)) > 5){
			// as a failsafe, cache the data as an empty object after too many failures
			sb = new StringBuilder("{}");
			tileJson = new JSONObject();
			timeoutError = null;
			Logger.verbose("ZoneProvider", "Storing empty file, No data found for: ", key);
			this.reportDownloadFailure("Max retries reached. Caching empty data", "retry count " + failureCount, key, fullUrl);
		}
    	
    	if(timeoutError != null){
    		throw timeoutError;
    	}
		
		// only cache content that was parsed as json
		if(null != tileJson && sb.length() > 0){
			this.writeTileToCache(key, sb.toString());
		}
    	
    	// null if error, a parsed json object if no error
    	return tileJson;
    }
    
    private void reportDownloadFailure(String msg, String typeName, String key, String fullUrl){
    	Map<String, String> map = new HashMap<String, String>();
    	map.put("tile_download_failure", msg);
    	map.put("type", typeName);
        map.put("tile", key);
        map.put("url", fullUrl);
        EventLogger.logAll(map);
    }
    
    /**
	 * reads tile from cache. If there is an error, it is captured and a null object is returned.
	 */
	JSONObject readTileFromCache(String key){
		if (null == this.getDiskCache()) {
			return null;
		}

		// Keys are lower-cased with Locale.US here, in writeTileToCache and in isTileCached, so
		// all three address the same entry whatever the device locale.
		DiskLruCache.Snapshot snapshot = null;
		JSONObject tileJson = null;
		try {
			// Get the item from cache
			snapshot = this.getDiskCache().get(key.toLowerCase(Locale.US)); 
			if (null == snapshot) {
				return null;
			}
			InputStream is = snapshot.getInputStream(0);
			if (null != is) {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(is));
				String line;
				String fileText = "";
				while ((line = in.readLine()) != null) {
					fileText += line;
				}

				in.close();
				in = null;
				is = null;

				// Any failure is logged and leaves tileJson null, so a corrupt entry reads as a
				// tile with no data.
				tileJson = new JSONObject(fileText);
				Logger.verbose("ZoneProvider", "Read from cache: ", key);
			}
		}
		catch (JSONException e) {
			Logger.error("ZoneProvider",
					"Error getting zone from cache ", key, e);
		} catch (IOException e) {
			Logger.error("ZoneProvider",
					"Error getting zone from cache ", key, e);
		} catch (Exception e) {
			Logger.error("ZoneProvider",
					"Error getting file from cache", e);
		} finally {
			if (snapshot != null) { 
				snapshot.close(); // Close for reading
			}
		}
		
		return tileJson;
	}
	
	private void writeTileToCache(String key, String content){
		if (null == this.getDiskCache()) {
			return;
		}
		
		DiskLruCache.Editor editor = null;
		
		try {
			editor = this.getDiskCache().edit(key.toLowerCase(Locale.US));
			if (editor == null) {
				// no editor available for this key right now
				return;
			}
			BufferedOutputStream tileOut = new BufferedOutputStream(editor.newOutputStream(0)); 

			// Written with the default charset, which matches the InputStreamReader in
			// readTileFromCache.
			tileOut.write(content.getBytes());
			tileOut.close();

			editor.commit(); // Finish streaming and commit change to cache
			this.getDiskCache().flush(); // Flush cache changes to disk
			Logger.verbose("ZoneProvider", "zone put in cache ", key);
		} catch (IOException e) {
			Logger.error("ZoneProvider",
					"Error putting zone in cache ", key, e);
			try {
				if (editor != null) {
					// release the unfinished edit
					editor.abort();
				}
			} catch (Exception ee) {
				throw new RuntimeException("Error aborting cache", e);
			}
		}
	}

	/**
	 * returns true if a key exists with the provided tileKey
	 */
	private boolean isTileCached(String tileKey) {
		if (null == this.getDiskCache()) {
			return false;
		}
		boolean inCache = false;
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = this.getDiskCache().get(tileKey.toLowerCase(Locale.US));
			// The snapshot is opened only to test presence and is closed at once. An IOException
			// counts as not cached.
			inCache = snapshot != null;
		} catch (IOException e) {
			Logger.error("ZoneProvider", "Error getting zone from cache", e);
		} finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}

		String cacheResult = "NOT in";
		if (inCache) {
			cacheResult = "in";
		}
		Logger.warn("ZoneProvider", "Zone Key ", tileKey.toLowerCase(Locale.US) + " " + cacheResult + " cache");

		return inCache;
	}
	
	/**
	 * Unchecked, so it passes through fetchCentroids and loadMalls and ends the tile loop in
	 * getCentroids or getMalls.
	 */
	@SuppressWarnings("serial")
	private static class TileTimeoutException extends RuntimeException{

		public TileTimeoutException(String detailMessage, SocketTimeoutException cause) {
			super(detailMessage, cause);
		}
		
	}
	
}
