package com.almeren.client.android;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * Stores agent data in the local database and preferences and sends it to the server.
 * 
 */
class PlacedProvider {

	private static PlacedProvider instance;

	private Context context;

	private AppUser appUser;

	private DatabaseAdapter database;
	
	private String appVersion;

	/**
	 * Single instance of the agent.
	 */
	public static synchronized PlacedProvider getInstance(Context context) {
		// The first Context passed in is kept for the life of the process; later calls ignore
		// their argument and return the same instance.
		if (null == instance) {
			Logger.info("PlacedAgent", "initializing the placed provider");
			instance = new PlacedProvider(context);
		}
		return instance;
	}

	private PlacedProvider(Context context) {
		this.context = context;
		database = new DatabaseAdapter(context);
	}

	/**
	 * An IllegalStateException from open is logged and swallowed, so callers must check isOpen
	 * afterwards instead of assuming the open worked.
	 */
	synchronized void openDatabase() {
		if (!database.isOpen()) {
			try {
				database.open();
				Logger.debug("PlacedAgent", "opening database adaptor");
			} catch (IllegalStateException e) {
				Logger.warn("PlacedAgent", "failed to open database adaptor");
				this.closeDatabase();
			}

		}
	}

	synchronized void closeDatabase() {

		if (database.isOpen()) {
			database.close();
		}

	}

	boolean isDatabaseOpen() {
		return database.isOpen();
	}

	/**
	 * Opens the database lazily. If it cannot be opened, the row is dropped without any error, and
	 * SQLite failures are logged but never rethrown.
	 */
	synchronized void insertEvent(EventRecord eventData) {
		ContentValues values = DatabaseAdapter.eventTable.toContentValues(eventData);
		try {
			openDatabase();

			if (database.isOpen()) {
				database.insert(DatabaseAdapter.eventTable.getContentUri(), values);

			}
		} catch (SQLiteException e) {
			if (Config.errorLogging) {
				Logger.error("PlacedAgent", "failed to insert event data to sqlite db", e);
			}
		}
	}

	synchronized void insertSensorData(SensorData sensorData) {
		ContentValues values = DatabaseAdapter.sensorTable.toContentValues(sensorData);
		try {
			openDatabase();

			if (database.isOpen()) {
				database.insert(DatabaseAdapter.sensorTable.getContentUri(), values);
			}
		} catch (SQLiteException e) {
			Logger.error("PlacedAgent", "failed to insert sensor data to sqlite db", e);
		}
	}

	synchronized void insertSensorDataBatch(List<SensorData> data) {
		// One ContentValues per item, in list order. An empty list passes an empty array to
		// bulkInsert.
		ContentValues[] values = new ContentValues[data.size()];
		for (int i = 0; i < data.size(); i++) {
			values[i] = DatabaseAdapter.sensorTable.toContentValues(data.get(i));
		}
		try {
			openDatabase();

			if (database.isOpen()) {
				database.bulkInsert(DatabaseAdapter.sensorTable.getContentUri(), values);
			}
		} catch (SQLiteException e) {
			Logger.error("PlacedAgent", "failed to insert sensor data to sqlite db", e);
		}
	}

	synchronized void insertLocation(Location location) {
		ContentValues values = DatabaseAdapter.locationTable.toContentValues(location);
		try {
			openDatabase();

			if (database.isOpen()) {
				database.insert(DatabaseAdapter.locationTable.getContentUri(), values);
			}
		} catch (SQLiteException e) {
			Logger.info("PlacedAgent", "failed to insert location data to sqlite db", e);
		}
	}

	/**
	 * Stores the location under the given provider name.
	 */
	synchronized void insertLocation(Location location, String provider) {
		location.setProvider(provider);
		insertLocation(location);
	}

	/**
	 * Sets the synced time for the rows with ids contained in the given mapping.
	 * 
	 * @param ids
	 */
	public synchronized void markSynced(Map<Uri, List<Long>> ids) {
		// Every row marked in this call gets the same sync timestamp.
		long syncTime = System.currentTimeMillis();
		ContentValues update = new ContentValues();
		update.put("sync", syncTime);

		for (Map.Entry<Uri, List<Long>> entry : ids.entrySet()) {
			List<Long> pids = entry.getValue();

			// ranges are built from sorted ids
			Collections.sort(pids);
			// Example: ids [3, 4, 5, 9, 10] give ranges {3,5} and {9,10}, which means two UPDATE
			// statements instead of five.
			List<long[]> ranges = buildIdRanges(pids);

			openDatabase();
			for (long[] range : ranges) {
				Logger.debug("PlacedProvider", "Updating range ", range[0] + "-" + range[1]);
				// Only SQLiteException is caught, and only per range, so a failed range does not
				// stop the ranges after it.
				try {
					database.update(entry.getKey(), update, BaseColumns._ID + " >=? AND " + BaseColumns._ID + " <=?", new String[] {
							Long.toString(range[0]), Long.toString(range[1]) });
				} catch (SQLiteException e) {
					Logger.error("PlacedProvider", "Error Updating row", e);

				}
			}
		}

	}

	/**
	 * Deletes rows whose sync time is older than the given timeframe.
	 * 
	 * @param timeframe
	 *            the amount of the time to keep in the database (in millis)
	 */
	public synchronized void deleteSyncedBefore(long timeframe) {
		// Rows whose sync is NULL never satisfy "sync < ?", so rows not yet synced are never
		// deleted here.
		String selection = "sync < ?";

		// Example: a timeframe of 86400000 keeps rows synced within the last day and deletes older
		// ones from all three tables.
		long earliestDate = System.currentTimeMillis() - timeframe;
		String date = String.valueOf(earliestDate);

		openDatabase();
		if (database.isOpen()) {
			database.delete(DatabaseAdapter.sensorTable.getContentUri(), selection, new String[] { date });
			database.delete(DatabaseAdapter.locationTable.getContentUri(), selection, new String[] { date });
			database.delete(DatabaseAdapter.eventTable.getContentUri(), selection, new String[] { date });
		}

	}

	/**
	 * Opens the database before querying. The caller owns the returned cursor and must close it.
	 */
	public synchronized Cursor queryDatabase(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// first open database
		openDatabase();
		return database.query(uri, projection, selection, selectionArgs, sortOrder);

	}

	/**
	 * Base url of the agent api, the dev url in beta mode.
	 */
	static String getBaseUrl() {
		return Config.betaMode ? Config.devApiUrl : Config.apiUrl;
	}

	public String getAgentName() {
		return Config.AGENT_NAME;
	}

	/**
	 * Groups sorted ids into ranges of consecutive ids.
	 * 
	 * @param ids
	 * @return
	 */
	protected static List<long[]> buildIdRanges(List<Long> ids) {
		// Null or empty input gives an empty list. A single id gives one range whose start equals
		// its end.
		List<long[]> ranges = new ArrayList<long[]>();

		if (null == ids || ids.isEmpty()) {
			return ranges;
		}

		// Example: [1, 2, 3, 7, 8, 10] gives {1,3}, {7,8} and {10,10}.
		long start = ids.get(0).longValue();
		long end = ids.get(0).longValue();

		for (int i = 1; i < ids.size(); i++) {
			Long cur = ids.get(i);

			// we require it to be in order
			if (cur <= end) {
				// Equal ids are rejected too, so the input must be strictly ascending with no
				// duplicates.
				throw new IllegalArgumentException("ids must be in sorted ascending order");
			}

			// An id continues the current range only when it is exactly end + 1.
			if (cur.longValue() != end + 1) {
				// gap found: close the current range
				ranges.add(new long[] { start, end });
				start = cur;

			}
			end = cur;
		}

		// add the last range
		ranges.add(new long[] { start, end });

		return ranges;
	}

	public AppUser getAppUserStore() {
		return DeviceInfoCollector.loadPref(context, Config.APP_USER_PREF_KEY);
	}

	public String getAppKey() {
		SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		if (appPrefs.getString("APP_KEY", null) != null) {
			return appPrefs.getString("APP_KEY", null);
		} else {
			return null;
		}
	}
	
	public void setAppKey(String appKey) {
		SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putString("APP_KEY", appKey);
		// commit writes synchronously, so this blocks on disk I/O. Its boolean result is ignored.
		editor.commit();
	}
	
	public String getAppVersion() {
		// The result is cached after the first lookup, including "NA" on failure, so a failed
		// lookup is never retried.
		if (null == appVersion) {
			PackageInfo info = null;
			try {
				ComponentName componentName = new ComponentName(context, PlacedProvider.class);
				info = context.getPackageManager().getPackageInfo(componentName.getPackageName(), PackageManager.GET_META_DATA);
				// Example: versionCode 12 and versionName "1.4" give "12, 1.4".
				appVersion = String.format("%s, %s", info.versionCode, info.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.error("PlacedAgent", "could not get package info for app version. ", e);
				appVersion = "NA";

			}
		}

		return appVersion;
	}

	public String getUserAgent() {
		// With no stored app key, string concatenation inserts the text "null" into this segment.
		return "placed-agent-android/2.40.1/" + getAppKey() + "/"+ getAppVersion();
	}

	public Boolean isRegistered() {
		SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		// Flags are stored as the strings "true"/"false". A missing key reads as false, and any
		// other stored text also parses as false.
		if (appPrefs.getString("IS_REGISTERED", null) != null) {
			return Boolean.valueOf(appPrefs.getString("IS_REGISTERED", null));
		} else {
			return false;
		}
	}
	
	public void setRegistered(boolean isReg) {
		SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putString("IS_REGISTERED", String.valueOf(isReg));
		editor.commit();
	}
	
	public Boolean isFirstRegistration() {
		SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		if (appPrefs.getString("IS_FIRST_REGISTRATION", null) != null) {
			return Boolean.valueOf(appPrefs.getString("IS_FIRST_REGISTRATION", null));
		} else {
			return false;
		}
	}
	
	public void setFirstRegistration(boolean isFirstReg) {
		SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putString("IS_FIRST_REGISTRATION", String.valueOf(isFirstReg));
		editor.commit();
	}

	public String getLastCachedSubjectKey() {
		SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		if (appPrefs.getString("LAST_CACHED_SUBJECT_KEY", null) != null) {
			return appPrefs.getString("LAST_CACHED_SUBJECT_KEY", null);
		} else {
			return null;
		}
	}
	
	public void setLastCachedSubjectKey(String suk) {
		SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putString("LAST_CACHED_SUBJECT_KEY", suk);
		editor.commit();
	}

	public String getLastCachedSubjectPassword() {
		SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		// When no password is stored, the SHA-256 hex of the cached subject key is used instead.
		return appPrefs.getString("LAST_CACHED_SUBJECT_PASSWORD", Sha256Util.sha256Hex(getLastCachedSubjectKey()));
	}
	
	public Long getLastCachedUserId() {
		SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		// 0 means no id is cached. In that case the id is fetched from the server, which may mean
		// a network request. Both 0 and null are returned as null.
		Long userId = appPrefs.getLong("LAST_CACHED_USER_ID", 0);
		if (userId == 0) {
			userId = fetchUserId();
		}
		return userId == null || userId == 0 ? null : userId;
	}

	public void setLastCachedUserId(Long id) {
		SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = appPrefs.edit();
		// id is unboxed, so it must not be null.
		editor.putLong("LAST_CACHED_USER_ID", id);
		editor.commit();
	}

	public void setSyncCrossCycleFailureCount(int count) {
		SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putInt("SYNC_CROSS_CYCLE_FAILURE_COUNT", count);
		editor.commit();
	}

	public int getSyncCrossCycleFailureCount() {
		SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		return appPrefs.getInt("SYNC_CROSS_CYCLE_FAILURE_COUNT", 0);
	}

	public void setLastSync(long lastSync) {
		SharedPreferences sp = context.getSharedPreferences("sync", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("lastSync", lastSync);
		editor.commit();
	}
	public long getLastSync() {
		SharedPreferences sp = context.getSharedPreferences("sync", Context.MODE_PRIVATE);
		// -1 means no sync has been recorded.
		return sp.getLong("lastSync", -1);
	}
	

	/**
	 * Posts the payload to the given uri, retrying with a v1 uri if the v2 attempt fails.
	 * 
	 * @return
	 */
	public boolean postData(String uri, boolean needsAuth, String payLoad, boolean supportV2Uris) {

		// log a debug statement if there is no data to sync
		if (payLoad == null) {
			Logger.debug("PlacedAgent", "no data to sync with server");
			return false;
		}

		// Now post the event to the server
		boolean success;
		
		// Any failed v2 attempt, whether a non-success status or an AgentException, is retried once
		// on the v1 uri with the same payload.
		if (supportV2Uris) {
			// try v2 uri post 
			success = postDataAttempt(uri, needsAuth, payLoad, true);
			if (!success) {
				// fall back to the v1 uri
				success = postDataAttempt(uri, needsAuth, payLoad, false);
			}
		} else {
			success = postDataAttempt(uri, needsAuth, payLoad, false);
		}
		
		return success;
	}

	private boolean postDataAttempt(String uri, boolean needsAuth, String payLoad, boolean supportsV2Uris) {
		boolean success = false;
		
		// A new PlacedHttpClient is built for each attempt. In authenticated mode it uses the cached
		// subject key and password.
		PlacedHttpClient client = new PlacedHttpClient(this);
		try {
		    Response response = needsAuth ? 
		    		client.setBasicAuth(getLastCachedSubjectKey(), getLastCachedSubjectPassword()).doPost(uri, payLoad, supportsV2Uris) 
		    		: client.doPost(uri, payLoad, supportsV2Uris);
		    
		    // 200, 201 and 204 count as success. 409 counts as success only for authenticated
		    // calls. Every other status, and any AgentException, returns false.
		    switch (response.getStatusCode()) {
		    case 200:
		    case 201:
		    case 204:
		    	success = true;
		    	Logger.debug("PlacedAgent", "successfully posted data to the server : ", getAgentName());
		    	break;
		    case 400:
		    	Logger.warn("PlacedAgent", "error: ", response.getAs(String.class));
		    	break;
		    case 409:
		    	Logger.debug("PlacedAgent", "server returned conflict for endpoint : ", uri);
		    	if (needsAuth) {
		    		// this indicates that the user is already attached to the panel. ignore.
		    		Logger.debug("PlacedAgent", "ignoring server conflict user already attached to panel : ", uri);
		    		success = true;
		    	}
		    	break;
		    default:
		    	Logger.warn("PlacedAgent", "error communicating with server:  Unexpected Response:", response.getAs(String.class));
		    	
		    }
		} catch (AgentException e) {
			Logger.error("PlacedAgent", "Client Exception: ", e);
		}
		return success;
	}

	
	public boolean putData(String uri, boolean needsAuth, String payLoad) {

		// log a debug statement if there is no data to sync
		if (payLoad == null) {
			Logger.debug("PlacedAgent", "no data to sync with server");
			return false;
		}

		// Now put the data to the server
		boolean success = false;
		PlacedHttpClient client = new PlacedHttpClient(this);
		try {
		    Response response = needsAuth ? 
		    		client.setBasicAuth(getLastCachedSubjectKey(), getLastCachedSubjectPassword()).doPut(uri, payLoad) 
		    		: client.doPut(uri, payLoad);
		    
		    // Unlike postDataAttempt, there is no 409 case here, so a conflict is reported as
		    // failure.
		    switch (response.getStatusCode()) {
		    case 200:
		    case 201:
		    case 204:
		    	success = true;
		    	Logger.debug("PlacedAgent", "successfully put data to server : ", getAgentName());
		    	break;
		    case 400:
		    	Logger.warn("PlacedAgent", "Error: ", response.getAs(String.class));
		    	break;
		    default:
		    	Logger.warn("PlacedAgent", "error communicating with server: Unexpected Response:", response.getStatusCode() + " " + response.getAs(String.class));
		    	
		    }
		} catch (AgentException e) {
			Logger.error("PlacedAgent", "Client Exception: ", e);
		}	
		
		return success;
	}

	/**
	 * Posts the stored app user to the device endpoint and, on success, persists it.
	 * 
	 * @return
	 */
	public boolean registerAppUser() {
		boolean success = false;
		AppUser user = DeviceInfoCollector.loadPref(context, Config.APP_USER_PREF_KEY);
		// Always authenticated and always on the v1 uri. Identifiers are persisted and the user
		// cached only after the server accepts the post.
		success = postDataAttempt("/user/me/device", true, user.toJson(), false);

		if (success) {
			DeviceInfoCollector.persistIdentifiers(context, user);
			this.appUser = user;
		}

		return success;
	}

	/**
	 * Creates a new user in the placed servers.
	 * 
	 * @return false if any of the credentials are not available
	 * @throws IllegalStateException
	 *             if the credentials cannot be url encoded
	 */
	public boolean createAppUser(boolean needsAuth, String appKey, String subjectKey, String subjectPassword) throws IllegalStateException {
		if (Config.debugLogging) {
			Logger.debug("PlacedAgent", "attempting to create app user");
		}

		// validate credentials
		if (null == appKey || null == subjectKey || null == subjectPassword) {
			if (Config.errorLogging) {
				Logger.error("PlacedAgent","user credentials not available. failed to create app user.");
			}
			return false;
		}

		// get payload and post
		try {
			// build the uri with params escaped
			String uri = "/user/appuser"
					+ String.format("/%s?id=%s&key=%s",
							URLEncoder.encode(appKey, "UTF-8"),
							URLEncoder.encode(subjectKey, "UTF-8"),
							URLEncoder.encode(subjectPassword, "UTF-8"));

			return postData(uri, needsAuth, getAppUserStore().toJson(), false);

		} catch (UnsupportedEncodingException e) {
			if (Config.errorLogging) {
				Logger.error("PlacedAgent", "create app user failed", e);
			}

			throw new IllegalStateException(e);
		}
	}

	public Long fetchUserId() {
		// Returns null without any network call when registration has not been recorded.
		if (!isRegistered()) {
			Logger.verbose("PlacedProvider", "Can't fetchUserId: appuser is not registered");
			return null;
		}
		
		try {
			PlacedHttpClient client = new PlacedHttpClient(this);
			client.setBasicAuth(getLastCachedSubjectKey(), getLastCachedSubjectPassword());
			JSONObject jUser = client.doGet("/user/me").getAs(JSONObject.class);

			Long userId = jUser.getLong("id");
			setLastCachedUserId(userId);
			return userId;
		} catch (Exception e) {
			Logger.error("PlacedProvider", "fetchUserId failed", e);
			return null;
		}
	}
	
}
