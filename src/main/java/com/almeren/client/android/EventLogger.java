package com.almeren.client.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Logs diagnostic values as system events through the running AgentCore. Nothing is logged before
 * an AgentCore has been initialized.
 */
class EventLogger {
	private static AgentCore agentCore;

	static void setAgentCore(AgentCore core) {
		agentCore = core;
	}

	public static void logMessage(String title, String message) {
		logEvent(title, message, false);
	}

	public static void logIfDebug(String title, String message) {
		if (Config.debugEvents) {
			logMessage(title, message);
		}
	}

	public static void logEvent(String title, String message, boolean force) {
		List<Attribute> attributes = new ArrayList<Attribute>();
		attributes.add(new Attribute("message", message));
		log(title, attributes, force);
	}

	public static void logAll(Map<String, String> values) {
		List<Attribute> attributes = new ArrayList<Attribute>();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			attributes.add(new Attribute(entry.getKey(), entry.getValue()));
		}
		log("debug_values", attributes, false);
	}

	private static void log(String title, List<Attribute> attributes, boolean force) {
		AgentCore core = agentCore;
		if (null == core) {
			return;
		}
		core.logSystemEvent(title, attributes, force);
	}
}
