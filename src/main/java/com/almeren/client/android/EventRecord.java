/*
 * Holds one event's keys, role, type, timestamp and attribute list, filled through setters, and
 * serializes it to an org.json JSONObject; toJsonArray applies toJson to each record of a list.
 * Attribute handling is delegated to the Attribute class, which supplies the JSON array written by
 * toJson and the string form read and written by getAttributesJson and setAttributesJson.
 */
package com.almeren.client.android;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO for an event to be turned into a JSON object
 *
 */

class EventRecord implements JsonConvertible {

    private String appKey;
    private String subjectKey;
    private String sessionKey;
    private String pageviewKey;
    private String eventRole;
    private String eventType;
    private Long time;
    List<Attribute> attributes;
    


	/**
	 * Writes each field under its own key, with the attribute list under the singular key
	 * "attribute". A null field leaves its key out, since org.json drops a mapping put with a null
	 * value. If a put throws, the error is logged and the object built so far is returned, so the
	 * caller gets a non-null JSONObject either way.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
        try {
            json.put("appKey", getAppKey());
            json.put("subjectKey", getSubjectKey());
            json.put("sessionKey", getSessionKey());
            json.put("pageviewKey", getPageviewKey());
            json.put("eventRole", getEventRole());
            json.put("eventType", getEventType());
            json.put("attribute", getAttributesArray());
            json.put("time", getTime());
        } catch (JSONException e) {
            Logger.error("PlacedAgent", "Failed to create JSON String for Event", e);
        }
        return json;
	}
	
	/**
	 * Keeps list order, so element i of the array is the JSON of the i-th record; an empty list
	 * gives an empty array and a null list throws NullPointerException.
	 */
	public static JSONArray toJsonArray(List<EventRecord> records) { 
		JSONArray jsonArray = new JSONArray();
		Iterator<EventRecord> it = records.iterator();
    	while(it.hasNext()) {
    		EventRecord rec = it.next();
			jsonArray.put(rec.toJson());
    	}
		return jsonArray;
	}

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSubjectKey() {
        return subjectKey;
    }

    public void setSubjectKey(String subjectKey) {
        this.subjectKey = subjectKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getPageviewKey() {
        return pageviewKey;
    }

    public void setPageviewKey(String pageviewKey) {
        this.pageviewKey = pageviewKey;
    }

    public String getEventRole() {
        return eventRole;
    }

    public void setEventRole(String eventRole) {
        this.eventRole = eventRole;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }
    
    public String getAttributesJson() {
    	return Attribute.toJsonString(getAttributes());
    }
    public void setAttributesJson(String json) {
    	setAttributes(Attribute.parseAttributes(json));
    }
    
    public JSONArray getAttributesArray() {
    	return Attribute.toJsonArray(getAttributes());	
    }
}
