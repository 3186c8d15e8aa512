/*
 * Holds the settings as mutable static fields that the rest of the package reads directly; for
 * example, Logger reads loggingEnabled and LifecycleAnalyzer reads the sleep and zoning values.
 * Some of these settings are persisted in the private SharedPreferences file
 * "client_config_prefs". Each setter that takes a Context assigns the field and then commits the
 * same value under its key, and loadFromPrefs copies the stored values back into the fields.
 * Setters without a Context change memory only. Until loadFromPrefs runs, readers see the declared
 * defaults or whatever was assigned earlier in this process.
 */
package com.almeren.client.android;

import android.content.Context;
import android.content.SharedPreferences;

class Config {
  /* Default Config values */
  
  public static boolean loggingEnabled = false;
  public static boolean testMode = false;
  public static boolean defaultEnabled = true;
  public static int sleepCounter = 0;

  public static int shortSleepMillis = 15000;
  public static int scanWindowMillis = 5000;
  public static int scanIntervalMillis = 60000;
  public static int burstWindowMillis = 20000;
  public static int walkWindowMillis = 30000;
  public static int idleTimeoutMillis = 60000;
  /**
   * Chooses which of hfwDefault, hfwConservative or hfwPrecise getCurrentHfwInterval returns.
   * loadFromPrefs does not read the mode, so a changed mode lasts only for the process, while the
   * three interval values themselves are persisted.
   */
  public static AgentOptions.LocationMode hfwMode = AgentOptions.LocationMode.DEFAULT;
  
  public static boolean locationEnabled = true;
  public static boolean syncEnabled = true;
  public static boolean cacheEnabled = true;
  public static boolean wifiEnabled = false;                     // permit wifi scanning
  
  public static String apiUrl = "https://api.service.example/api/v2";    
  public static String devApiUrl = "http://10.0.2.2:8080/api/v2";
  public static boolean betaMode = false;
  
  public static long connectTimeoutMillis = 5000;
  public static long readTimeoutMillis = 2000;
  
  public static boolean essEnabled = true;
  public static boolean logModel = false;
  
  public static long activityInterval = 100;
  public static long alarmInterval = 100;
  public static long cellInterval = 3600000;
  public static long fixInterval = 30000;
  public static long gpsInterval = 600000;
  /**
   * LifecycleAnalyzer falls back to this value when zoning is off, when no zone listener is set,
   * when the zone is neither commercial nor residential, and when no earlier sleep interval has
   * been recorded.
   */
  public static long sleepInterval = 300000;       // base sleep time
  public static long sleepStepInterval = 120000;
  /**
   * These two zone intervals replace sleepInterval as the base sleep time once the zone analysis
   * reports residential or commercial. loadFromPrefs does not read them, so they keep these
   * defaults after a restart unless assigned again.
   */
  public static long residentialSleepInterval = 600000;   // sleep time in residential zones
  public static long commercialSleepInterval = 180000;    // sleep time in commercial zones
  public static long timeoutInterval = 30000;
  public static long velocityInterval = 32186;
  public static long locationInterval = 1;
  public static long dwellInterval = 20;
  public static long dwellHalfInterval = 50;
  /**
   * This is also the exact interval chosen when the location model reports being near a
   * significant place. Example: a base of 1000000 scaled by 50% gives 1500000, which is capped
   * here to 1200000.
   */
  public static long sleepMaxInterval = 1200000L;   // upper bound for the sleep time
  /**
   * Read as a whole percent and divided by 100. With 50 the base time is multiplied by 1.5, so
   * 300000 becomes 450000; with 0 the base is left unchanged.
   */
  public static long sleepRandomPercent = 50;      // percentage by which the scaled sleep time grows
  public static int tierCount = 2;
  public static String signaturePayload = "[]";
  
  public static boolean hardwareEnabled = true;
  public static boolean motionSensorEnabled = false;
  public static boolean useWifiTier = true;          // enable the wifi second stage

  public static int retryDelayMillis = 10000;
  public static int retryMaxMillis = 10000;
  
  public static long configSyncInterval = 86400000L;       // how often to sync with server for updated config, default of one day
  public static boolean restrictSync = true;
  
  public static boolean wifiDataEnabled = true;
  public static long wifiInterval = 1200000;
  public static long wifiFallbackInterval = 180000;
  
  public static boolean facebookEnabled = true;
  
  /**
   * Unlike the long intervals, this one is stored with putInt and read with getInt under
   * "pref_msi". setMinScanInterval writes it only the first time unless told to override.
   */
  public static int minScanInterval = 60000;
  
  public static int sccrlLimit = 10;
  
  public static boolean cellAccessEnabled = false;
  
  public static long activityTimeout = 200000000;

  public static int minSamples = 2;
  public static int maxSamples = 15;
  
  /**
   * When true, LifecycleAnalyzer asks ActivityRecognizer for a walking state and lets a known
   * state decide whether the second tier continues. An unknown state falls back to the GPS and
   * wifi checks.
   */
  public static boolean useActivity = false;               // determine walking state with activity recognition
  /**
   * Read twice in LifecycleAnalyzer: once at construction, where it decides whether a zone
   * analyzer is created at all, and again at each base sleep computation.
   */
  public static boolean useZoning = true;                  // adjust the sleep interval by zone

  public static int zoneThresholdPercent = 80;
  public static int zoneDistanceMeters = 500;

  public static boolean placeHistoryEnabled = false;
  public static boolean behaviorHistoryEnabled = false;
  public static boolean roamBlockingEnabled = true;

  public static boolean usageOptOut = false;
  
  public static long longRetention = 172800000L;
  public static long dataUploadInterval = 1209600000L;
  
  public static boolean restrictDeviceIds = false;
  /**
   * The two lock flags are not persisted, so a restart clears them while the locked values
   * themselves remain in prefs.
   */
  public static boolean deviceIdsLocked = false;           // once set by an override, other updates are ignored
  public static boolean uploadIntervalLocked = false;      // once set by an override, other updates are ignored

  public static boolean strictMode = false;
  public static boolean trackingEnabled = false;
  public static boolean autoTrack = false;
  /**
   * Assigned by setSessionInterval, which takes an int that is widened to long.
   */
  public static long sessionTimeout = 30000;               // a session ended this recently is resumed
  public static int batchSize = 50;
  public static int retryLimit = 3;

  public static boolean errorLogging = true;
  public static boolean debugLogging = false;
  public static boolean debugEvents = false;
  public static final String AGENT_NAME = "placed-agent-android";
  public static final String APP_USER_PREF_KEY = "pref_app_user";

  public static int zoneCommercialDistance = 100;          // meters to the closest centroid
  public static int zoneResidentialDistance = 500;

  /* LocationAnalyzer thresholds */
  public static boolean significantPlacesEnabled = true;
  public static double averagingDistance = 200;            // meters from the plain mean
  public static double sampleTime = 60;                    // seconds a wifi window spans
  public static double maxSpeed = 10000;                   // meters/hour
  public static double minSpeed = 500;                     // meters/hour
  public static boolean useMedianGpsSpeed = false;
  public static double maxGpsAccuracy = 50;                // meters
  public static long gpsRetryInterval = 600000;
  public static double significantChangeDistance = 50;     // meters
  public static double significantPlaceRadius = 100;       // meters
  public static long maxListeningTime = 1800000;

  /* gatherer thresholds */
  public static boolean dropZeroLocations = true;
  public static boolean continuousGps = false;
  public static boolean recordAllSensors = true;           // keep accelerometer samples
  public static boolean batchSensorWrites = false;
  public static long sensorSampleIntervalNanos = 100000000L;

  public static Geometry geometry = null;                  // polygons the location must lie in
  public static boolean passiveEnabled = true;
  public static String tileUrl = "https://s3.amazonaws.com/example-inference/zoning_data/tiles_r58/";

  /**
   * Maps the current hfwMode to its interval field. The trailing return is needed because a switch
   * without a default is not exhaustive to the compiler, and it also covers any constant other
   * than the three listed. A null hfwMode throws NullPointerException at the switch.
   */
  public static long getCurrentHfwInterval() {
    switch(hfwMode) {
      case DEFAULT: return hfwDefault;
      case CONSERVATIVE: return hfwConservative;
      case PRECISE: return hfwPrecise;
    }
    
    // we'll never get here, hopefully
    return hfwDefault;
  }
  
  /**
   * Persisted under "pref_hfw", "pref_hfw_con" and "pref_hfw_pre". Declaring them after
   * getCurrentHfwInterval is legal because the method reads them only when called.
   */
  public static long hfwDefault = 270000L;
  public static long hfwConservative = 60000L;
  public static long hfwPrecise = 600000L;
  public static long lowPowerIntervalMillis = 600000L;

  /**
   * This setter and the ones through setTimeout take no Context and only assign a field. None of
   * those fields is read by loadFromPrefs, so their values last for the current process only.
   */
  public static void setBetaMode(boolean value) {
    betaMode = value;
  }
  
  public static void setLocationEnabled(boolean value) {
    locationEnabled = value;
  }
  
  public static void setSyncEnabled(boolean value) {
    syncEnabled = value;
  }

  public static void setCacheEnabled(boolean value) {
    cacheEnabled = value;
  }

  public static void setStrictMode(boolean value) {
    strictMode = value;
  }

  public static void setLoggingEnabled(boolean value) {
    loggingEnabled = value;
  }

  public static void setTrackingEnabled(boolean value) {
    trackingEnabled = value;
  }

  public static void setAutoTrack(boolean value) {
    autoTrack = value;
  }

  public static void setSessionInterval(int value) {
    sessionTimeout = value;
  }

  public static void setBatchSize(int value) {
    batchSize = value;
  }

  public static void setRetryLimit(int value) {
    retryLimit = value;
  }

  /**
   * Changes only the connect timeout; readTimeoutMillis keeps its value.
   */
  public static void setTimeout(int value) {
    connectTimeoutMillis = value;
  }

  /**
   * Refreshes the persisted fields from disk, so it must run before code that reads them if stored
   * values are to win over the defaults.
   */
  public static void loadFromPrefs(Context context) {
    SharedPreferences prefs = getPrefs(context);
    
    // Each read passes the field itself as the default, so a missing key leaves the value
    // unchanged, whether that is the declared default or one assigned earlier. Every key must be
    // read with the same type it was written with, otherwise SharedPreferences throws
    // ClassCastException.
    activityInterval = prefs.getLong("pref_a", activityInterval);
    alarmInterval = prefs.getLong("pref_ala", alarmInterval);
    cellInterval = prefs.getLong("pref_c", cellInterval);
    fixInterval = prefs.getLong("pref_f", fixInterval);
    gpsInterval = prefs.getLong("pref_g", gpsInterval);
    sleepInterval = prefs.getLong("pref_s", sleepInterval);
    sleepStepInterval = prefs.getLong("pref_ss", sleepStepInterval);
    timeoutInterval = prefs.getLong("pref_t", timeoutInterval);
    velocityInterval = prefs.getLong("pref_v", velocityInterval);
    dwellInterval = prefs.getLong("pref_d", dwellInterval);
    dwellHalfInterval = prefs.getLong("pref_d_h", dwellHalfInterval);
    sleepMaxInterval = prefs.getLong("pref_s_max", sleepMaxInterval);
    sleepRandomPercent = prefs.getLong("pref_r", sleepRandomPercent);
    locationInterval = prefs.getLong("pref_l", locationInterval);
    configSyncInterval = prefs.getLong("pref_config_sync_interval", configSyncInterval);
    restrictSync = prefs.getBoolean("pref_restrict_sync", restrictSync);
    wifiDataEnabled = prefs.getBoolean("pref_wifi_data", wifiDataEnabled);
    wifiInterval = prefs.getLong("pref_wifi_interval", wifiInterval);
    facebookEnabled= prefs.getBoolean("pref_facebook", facebookEnabled);
    // getInt matches the putInt in setMinScanInterval.
    minScanInterval = prefs.getInt("pref_msi", minScanInterval);
    sccrlLimit = prefs.getInt("pref_sccrl", sccrlLimit);
    hfwDefault = prefs.getLong("pref_hfw", hfwDefault);
    hfwConservative = prefs.getLong("pref_hfw_con", hfwConservative);
    hfwPrecise = prefs.getLong("pref_hfw_pre", hfwPrecise);
    signaturePayload = prefs.getString("pref_sig_pl", signaturePayload);
    hardwareEnabled = prefs.getBoolean("pref_hw", hardwareEnabled);
    motionSensorEnabled = prefs.getBoolean("pref_ms", motionSensorEnabled);
    logModel = prefs.getBoolean("pref_log_model", logModel);
    cellAccessEnabled = prefs.getBoolean("pref_ca", cellAccessEnabled);
    activityTimeout = prefs.getLong("pref_at", activityTimeout);
    essEnabled = prefs.getBoolean("pref_ess", essEnabled);
    useWifiTier = prefs.getBoolean("pref_use_wifi_tier", useWifiTier);
    useActivity = prefs.getBoolean("pref_use_activity", useActivity);
    useZoning = prefs.getBoolean("pref_use_zoning", useZoning);
    placeHistoryEnabled = prefs.getBoolean("pref_ph", placeHistoryEnabled);
    behaviorHistoryEnabled = prefs.getBoolean("pref_bh", behaviorHistoryEnabled);
    roamBlockingEnabled = prefs.getBoolean("pref_rbl", roamBlockingEnabled);
    usageOptOut = prefs.getBoolean("pref_uso", usageOptOut);
    // Both setDataUploadInterval and setUploadInterval store into "pref_dui", so whichever ran
    // last decides the value loaded here.
    dataUploadInterval = prefs.getLong("pref_dui", dataUploadInterval);
    restrictDeviceIds = prefs.getBoolean("pref_restrict_device_ids", restrictDeviceIds);
    wifiEnabled = prefs.getBoolean("pref_enable_wifi", wifiEnabled);
  }
  
  /**
   * Every persisted getter and setter goes through this lookup. Android returns the same
   * SharedPreferences instance for the same file name within a process, so repeated calls share
   * one cache.
   */
  public static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences("client_config_prefs", Context.MODE_PRIVATE);
  }
  
  /**
   * This is the pattern shared by the Context setters below: the field is assigned first, then
   * commit writes the key synchronously on the calling thread. The boolean commit returns is not
   * used, so the in-memory field changes whatever the outcome of the write.
   */
  public static void setActivityInterval(Context context, long ms) {
    activityInterval = ms;
    
    getPrefs(context).edit().putLong("pref_a", ms).commit();
  }
  
  public static void setCellInterval(Context context, long ms) {
    cellInterval = ms;
    
    getPrefs(context).edit().putLong("pref_c", ms).commit();
  }
  
  public static void setFixInterval(Context context, long ms) {
    fixInterval = ms;
    
    getPrefs(context).edit().putLong("pref_f", ms).commit();
  }
  
  public static void setGpsInterval(Context context, long ms) {
    gpsInterval = ms;
    
    getPrefs(context).edit().putLong("pref_g", ms).commit();
  }
  
  public static void setSleepInterval(Context context, long ms) {
    sleepInterval = ms;
    
    getPrefs(context).edit().putLong("pref_s", ms).commit();
  }
  
  public static void setTimeoutInterval(Context context, long ms) {
    timeoutInterval = ms;
    
    getPrefs(context).edit().putLong("pref_t", ms).commit();
  }
  
  public static void setVelocityInterval(Context context, long ms) {
    velocityInterval = ms;
    
    getPrefs(context).edit().putLong("pref_v", ms).commit();
  }
  
  public static void setLocationInterval(Context context, long s) {
    locationInterval = s;
    
    getPrefs(context).edit().putLong("pref_l", s).commit();
  }
  
  public static void setSleepRandomPercent(Context context, long number) {
    sleepRandomPercent = number;
    
    getPrefs(context).edit().putLong("pref_r", number).commit();
  }
  
  public static void setDwellInterval(Context context, long s) {
    dwellInterval = s;
    
    getPrefs(context).edit().putLong("pref_d", s).commit();
  }
  
  public static void setDwellHalfInterval(Context context, long s) {
    dwellHalfInterval = s;
    
    getPrefs(context).edit().putLong("pref_d_h", s).commit();
  }

  public static void setSleepMaxInterval(Context context, long s) {
    sleepMaxInterval = s;
    
    getPrefs(context).edit().putLong("pref_s_max", s).commit();
  }

  public static void setConfigSyncInterval(Context context, long s) {
    configSyncInterval = s;
    
    getPrefs(context).edit().putLong("pref_config_sync_interval", s).commit();
  }

  public static void setRestrictSync(Context context, boolean value) {
    restrictSync = value;
    
    getPrefs(context).edit().putBoolean("pref_restrict_sync", value).commit();
  }
  
  public static void setWifiDataEnabled(Context context, boolean value) {
    wifiDataEnabled = value;
    
    getPrefs(context).edit().putBoolean("pref_wifi_data", value).commit();
  }
  
  public static void setWifiInterval(Context context, long value) {
    wifiInterval = value;
    
    getPrefs(context).edit().putLong("pref_wifi_interval", value).commit();
  }

  public static void setFacebookEnabled(Context context, boolean enabled) {
    facebookEnabled = enabled;
    
    getPrefs(context).edit().putBoolean("pref_facebook", enabled).commit();
  }
  
  /**
   * Writes only when no value is stored yet (detected by the sentinel -1 from getInt) or when
   * override is true; otherwise neither the prefs nor the field change. Example: a first call with
   * 60000 stores it, a later call with 30000 and override false is ignored, and the same call with
   * override true stores 30000. A stored -1 counts as absent.
   */
  public static void setMinScanInterval(Context context, int value, boolean override) {
    if(getPrefs(context).getInt("pref_msi", -1) == -1 || override) {
      getPrefs(context).edit().putInt("pref_msi", value).commit();
      minScanInterval = value;
    }
  }

  public static void setSccrlLimit(Context context, int value) {
    sccrlLimit = value;
    
    getPrefs(context).edit().putInt("pref_sccrl", value).commit();
  }

  public static void setHfwDefault(Context context, long value) {
    hfwDefault = value;
    
    getPrefs(context).edit().putLong("pref_hfw", value).commit();
  }
  
  public static void setHfwConservative(Context context, long value) {
    hfwConservative = value;
    
    getPrefs(context).edit().putLong("pref_hfw_con", value).commit();
  }
  
  public static void setHfwPrecise(Context context, long value) {
    hfwPrecise = value;
    
    getPrefs(context).edit().putLong("pref_hfw_pre", value).commit();
  }

  public static void setSignaturePayload(Context context, String value) {
    signaturePayload = value;
    
    getPrefs(context).edit().putString("pref_sig_pl", value).commit();
  }
  
  public static void setHardwareEnabled(Context context, boolean value) {
    hardwareEnabled = value;
    
    getPrefs(context).edit().putBoolean("pref_hw", value).commit();
  }
  
  public static void setMotionSensorEnabled(Context context, boolean value) {
    motionSensorEnabled = value;
    
    getPrefs(context).edit().putBoolean("pref_ms", value).commit();
  }
  
  public static void setLogModel(Context context, boolean value) {
    logModel = value;
    
    getPrefs(context).edit().putBoolean("pref_log_model", value).commit();
  }
  
  public static void setCellAccessEnabled(Context context, boolean value) {
    cellAccessEnabled = value;
    
    getPrefs(context).edit().putBoolean("pref_ca", value).commit();
  }
  
  public static void setActivityTimeout(Context context, long value) {
    activityTimeout = value;
    
    getPrefs(context).edit().putLong("pref_at", value).commit();
  }

  public static void setSleepStepInterval(Context context, long value) {
    sleepStepInterval = value;
    
    getPrefs(context).edit().putLong("pref_ss", value).commit();
  }

  public static void setEssEnabled(Context context, boolean value) {
    essEnabled = value;
    
    getPrefs(context).edit().putBoolean("pref_ess", value).commit();
  }

  public static void setUseWifiTier(Context context, boolean value) {
    useWifiTier = value;
    
    getPrefs(context).edit().putBoolean("pref_use_wifi_tier", value).commit();
  }

  public static void setUseActivity(Context context, boolean value) {
    useActivity = value;
    
    getPrefs(context).edit().putBoolean("pref_use_activity", value).commit();
  }

  public static void setUseZoning(Context context, boolean value) {
    useZoning = value;
    
    getPrefs(context).edit().putBoolean("pref_use_zoning", value).commit();
  }

  public static void setAlarmInterval(Context context, long value) {
    alarmInterval = value;
    
    getPrefs(context).edit().putLong("pref_ala", value).commit();
  }
  
  public static void setPlaceHistoryEnabled(Context context, boolean value) {
    placeHistoryEnabled = value;
    
    getPrefs(context).edit().putBoolean("pref_ph", value).commit();
  }

  public static void setBehaviorHistoryEnabled(Context context, boolean value) {
    behaviorHistoryEnabled = value;
    
    getPrefs(context).edit().putBoolean("pref_bh", value).commit();
  }

  public static void setRoamBlockingEnabled(Context context, boolean value) {
    roamBlockingEnabled = value;
    
    getPrefs(context).edit().putBoolean("pref_rbl", value).commit();
  }

  public static void setUsageOptOut(Context context, boolean value) {
    usageOptOut = value;
    
    getPrefs(context).edit().putBoolean("pref_uso", value).commit();
  }
  
  /**
   * Writes "pref_dui" without consulting uploadIntervalLocked.
   */
  public static void setDataUploadInterval(Context context, long value) {
    dataUploadInterval = value;
    
    getPrefs(context).edit().putLong("pref_dui", value).commit();
  }
  
  /**
   * Like setRestrictDeviceIds: a call with override locks the value against calls without.
   */
  public static void setUploadInterval(Context context, int value, boolean override) {
    // Passes when override is set or when no override call has happened yet in this process. An
    // override call sets the lock before storing, so later non-override calls are skipped.
    // Example: an override with 5000 stores and locks, and a following call with 9000 and no
    // override changes nothing.
    if(override || !uploadIntervalLocked) {
      if(override) {
        uploadIntervalLocked = true;
      }

      // The int argument is widened to long for both the field and the stored value.
      dataUploadInterval = value;

      getPrefs(context).edit().putLong("pref_dui", value).commit();
    }
  }

  public static void setRestrictDeviceIds(Context context, boolean value, boolean override) {
    // Same locking as setUploadInterval, using deviceIdsLocked.
    if(override || !deviceIdsLocked) {
      if(override) {
        deviceIdsLocked = true;
      }
      
      restrictDeviceIds = value;
      
      getPrefs(context).edit().putBoolean("pref_restrict_device_ids", value).commit();
    }
  }
}
