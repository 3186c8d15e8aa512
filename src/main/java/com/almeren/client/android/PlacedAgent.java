package com.almeren.client.android;

import android.content.Context;

import java.util.Map;

/**
 * {@link PlacedAgent} that provides main access to the core functionality of the api. This implements a singleton
 * pattern, so all parameters/constructor are set during initialization of first instance
 */
public final class PlacedAgent extends BaseAgent {

	private static PlacedAgent instance = null;
	private Context context;

	private PlacedAgent(Context cxt, String appKey) {
		super(cxt, appKey);

		// context must be assigned before setUploadInterval, which reads this.context.
		this.context = cxt;

		// These defaults are applied each time an instance is built, so they override any Config
		// values set before getInstance.
		Config.setStrictMode(true);
		Config.setLoggingEnabled(false);
		Config.setTrackingEnabled(false);
		Config.setAutoTrack(false);

		// 86400000 = 24 * 60 * 60 * 1000.
		setUploadInterval(86400000);

		agentCore = new AgentCore(cxt.getApplicationContext(), appKey);
	}

	/**
	 * 
	 * The getInstance will return a singleton for a {@link PlacedAgent} instance.
	 * <p>
	 * This method implements the singleton pattern so consecutive calls to this method will return the same instance
	 * references to the {@link PlacedAgent} instance
	 * <p>
	 * 
	 * @param cxt
	 *            {@link Context} The cxt context parameter cannot be null
	 * @param appKey
	 *            {@link String} The appKey parameter cannot be null or empty
	 * @return PlacedAgent
	 */
	public static synchronized PlacedAgent getInstance(Context cxt, String appKey) {

		// check for a previous instance
		if (instance == null) {
			// Only the first call builds and initializes the agent. The context and appKey of
			// later calls are ignored.
			instance = new PlacedAgent(cxt, appKey);
			// initialize runs once, right after construction, with the application context.
			instance.getAgentCore().initialize(cxt.getApplicationContext());

			if (Config.loggingEnabled)
				Logger.verbose("PlacedAgent", "PlacedAgentInternal was null, creating new instance");
		}

		return instance;
	}

	/**
	 * Collect event/usage data
	 * <p>
	 * @param title
	 *            {@link String} The title of the event
	 * @param attributes
	 *            {@link Map} The list of parameters to be captured with the event
	 */
	public synchronized void logSystemEvent(String title, Map<String, String> attributes) {
		if (Config.loggingEnabled)
			Logger.debug("PlacedAgent", "logSystemEvent invoked");
		super.logEvent(AgentCore.EventType.SYSTEM_EVENT, title, attributes, false);
	}


	/**
	 * Check to see if the reference was initialized properly.
	 * @return the agent core's app key if it was initialized correctly, null otherwise.
	 */
	public synchronized String isInitialized() {
		if (!isAgentInitialized()) {
			return null;
		}

		return agentCore.getAppKey();
	}
	
	/**
	 * Get the id of this session
	 * @return session id if the reference is initialized or null
	 */
	public synchronized String getSessionId() {
		if (!isAgentInitialized()) {
			return null;
		}

		return agentCore.getSessionId();
	}

	/**
	 * Sets a new session interval.
	 * 
	 * @param sessionInterval
	 *            - The session interval value
	 */
	public synchronized void setSessionInterval(int sessionInterval) {
		Config.setSessionInterval(sessionInterval);
	}

	/**
	 * Sets how many telemetry blocks should be sent in a batch.
	 * 
	 * @param batchSize The new size that batches will be uploaded in.
	 */
	public synchronized void setBatchSize(int batchSize) {
		Config.setBatchSize(batchSize);
	}
	
	/**
	 * Sets how many times to retry uploading a batch of telemetry blocks.
	 * 
	 * @param retryLimit The number of times to retry a batch upload.
	 */
	public synchronized void setRetryLimit(int retryLimit) {
		Config.setRetryLimit(retryLimit);
	}

	/**
	 * Sets how long to wait for a connection.
	 * 
	 * @param timeout The time to wait before timing out.
	 */
	public synchronized void setTimeout(int timeout) {
		Config.setTimeout(timeout);
	}

	/**
	 * Turn logging of this SDK instance on or off.
	 * 
	 * The default is false
	 * 
	 * @param loggingEnabled Set logging to on/off
	 */
	public synchronized void setLoggingEnabled(boolean loggingEnabled) {
		Config.setLoggingEnabled(loggingEnabled);
	}

	/**
	 * If this is false stop tracking.
	 * 
	 * @param trackingEnabled Set to true to continue tracking
	 */
	public synchronized void setTrackingEnabled(boolean trackingEnabled) {
		Config.setTrackingEnabled(trackingEnabled);
	}

	/**
	 * Turn telemetry auto tracking on or off.
	 * 
	 * @param autoTrack Set this instance of the SDK to auto track.
	 */
	public synchronized void setAutoTrack(boolean autoTrack) {
		Config.setAutoTrack(autoTrack);
	}
	
	public synchronized void setCallback(Callback callback) {
		if (!isAgentInitialized()) {
			return;
		}

		agentCore.setCallback(callback);
	}
	
	/**
	 * Unlike the other checks, this one logs nothing when agentCore is null.
	 */
	public boolean isReady() {
		if (null == this.agentCore) {
			return false;
		}
		
		return this.agentCore.isReady();
	}
	/**
	 * How long is a session
	 * @return session timeout length.
	 */
	public long getSessionTimeout() {
		return Config.sessionTimeout;
	}

	/**
	 * Set the interval for the upload service
	 * @param interval the upload interval.
	 */
	public void setUploadInterval(int interval) {
		Config.setUploadInterval(this.context,  interval, false);
	}
	
	/**
	 * Check if local is in geometry
	 * @return true if in a geometry or if you just don't have a location.
	 */
	public boolean isLocationInGeometry() {
		return GeometryChecker.isLastKnownLocationInGeometry(this.context);
	}


	private boolean isAgentInitialized() {
		if (null == this.agentCore) {
			Logger.error("PlacedAgent", "invalid initialization of the placed agent");
			return false;
		} else
			return true;
	}

	private AgentCore getAgentCore() {
		return agentCore;
	}
}
