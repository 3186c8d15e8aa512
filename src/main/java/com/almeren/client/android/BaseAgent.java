package com.almeren.client.android;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Abstract class that captures the base functionality of the Agent
 */
abstract class BaseAgent {
	protected AgentCore agentCore = null;
	protected boolean enabled = true;

	/**
	 * Initialize the placed agent
	 * 
	 * @param cxt
	 *            {@link Context} The cxt context parameter cannot be null
	 * @param appKey
	 *            {@link String} The appKey parameter cannot be null or empty
	 * 
	 */
	public BaseAgent(Context cxt, String appKey) {
		// Each failed check leaves agentCore null and enabled false, or throws when
		// Config.strictMode is already set. Config.strictMode is read here before any subclass
		// constructor body runs.
		if (cxt == null) {
			if (Config.loggingEnabled)
				Logger.error("PlacedAgent", "context cannot be null. exiting agent setup");

			if (Config.strictMode)
				throw new IllegalArgumentException();

			enabled = false;
			return;
		}

		if (TextUtils.isEmpty(appKey)) {
			if (Config.loggingEnabled)
				Logger.error("PlacedAgent", "appkey cannot be null. exiting agent setup");

			if (Config.strictMode)
				throw new IllegalArgumentException();

			enabled = false;
			return;
		}

		// MIN_SDK_SUPPORTED only feeds the message. The support test itself is
		// DeviceInfoCollector.isSdkSupported.
		if (!DeviceInfoCollector.isSdkSupported()) {
			if (Config.loggingEnabled)
				Logger.error("PlacedAgent",
						String.format(
								"android sdk version below min supported version %s. exiting agent setup",
								MIN_SDK_SUPPORTED));
			enabled = false;
			return;
		}
	}

	/**
	 * Start a new session
	 */
	public synchronized void startSession() {
		if (Config.loggingEnabled)
			Logger.debug("PlacedAgent", "logStartSession invoked");

		if (!isInitialized()) {
			if (Config.loggingEnabled)
				Logger.error("PlacedAgent", "agent has not been initialized");
			return;
		}

		// Every successful call also stamps the last activity time with elapsedRealtime, the clock
		// that keeps counting during deep sleep.
		agentCore.startSession();
		agentCore.updateLastActivityTime(SystemClock.elapsedRealtime());
	}

	/**
	 * Ends a session
	 * <p>
	 */
	public synchronized void endSession() {
		if (Config.loggingEnabled)
			Logger.debug("PlacedAgent", "logEndSession invoked");

		if (!isInitialized()) {
			if (Config.loggingEnabled)
				Logger.error("PlacedAgent", "agent has not been initialized");

			return;
		}

		agentCore.endSession();
	}

	/**
	 * Collect event/usage data.
	 * 
	 * @param title
	 *            {@link String} The title of the event
	 * @param attributes
	 *            {@link Map} The list of parameters to be captured with the event
	 */
	synchronized void logEvent(AgentCore.EventType eventType, String title, Map<String, String> attributes,
			boolean immediateTransfer) {
		if (!isInitialized()) {
			if (Config.loggingEnabled)
				Logger.error("PlacedAgent", "agent has not been initialized");
			return;
		}

		if (TextUtils.isEmpty(title)) {
			if (Config.loggingEnabled)
				Logger.warn("PlacedAgent", "event title cannot be null or empty. skipping event");
			return;
		}

		// A null attribute map sends an empty list. An empty map is logged and still sent.
		List<Attribute> attributesList = new ArrayList<Attribute>();
		if (null != attributes) {
			if (attributes.isEmpty() && Config.loggingEnabled)
				Logger.warn("PlacedAgent", "empty parameter list");

			for (Map.Entry<String, String> entry : attributes.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();

				if (TextUtils.isEmpty(key)) {
					if (Config.loggingEnabled)
						Logger.warn("PlacedAgent",
								"event attribute key can not be null or empty. skipping attribute");
					continue;
				}

				attributesList.add(new Attribute(key, value));
			}
		}
		agentCore.logEvent(eventType, title, attributesList, immediateTransfer);
		agentCore.updateLastActivityTime(SystemClock.elapsedRealtime());
	}

	private boolean isInitialized() {
		if (null == this.agentCore) {
			Logger.error("PlacedAgent", "invalid initialization of the placed agent");
			return false;
		} else
			return true;
	}

	private static final int MIN_SDK_SUPPORTED = 7;
}
