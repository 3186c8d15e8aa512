/*
 * Holds one sensor reading, filled through setters, and turns it into a JSONObject whose keys
 * follow the fields, with the raw value array added only when one was set.
 */
package com.almeren.client.android;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sensor reading. type, attributes and time are the columns SensorDataTable stores.
 */
class SensorData implements JsonConvertible {
	String type;
	List<Attribute> attributes;
	Long time;
	/**
	 * Kept apart from time: toJson writes both, time under "time" and this one under "timestamp".
	 */
	private long timestamp;
	private float[] values;
	private int sensorType;

	public void setSensorName(String type) {
		this.type = type;
	}

	public void setAttributes(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	public void setCreateDate(Long time) {
		this.time = time;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setValues(float[] values) {
		this.values = values;
	}

	public float[] getValues() {
		return values;
	}

	public void setSensorType(int sensorType) {
		this.sensorType = sensorType;
	}

	public int getSensorType() {
		return sensorType;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("attribute", Attribute.toJsonArray(attributes));
			// Android's JSONObject.put drops the key when given null, so an unset time leaves no
			// "time" entry.
			json.put("time", time);
			json.put("timestamp", timestamp);
			// With no values set, the "values" key is left out rather than written as an empty
			// array.
			if (null != values) {
				JSONArray array = new JSONArray();
				for (float v : values) {
					array.put(v);
				}
				json.put("values", array);
			}
		} catch (JSONException e) {
			Logger.error("PlacedAgent", "Failed to create JSON String for sensor data", e);
		}
		return json;
	}
}
