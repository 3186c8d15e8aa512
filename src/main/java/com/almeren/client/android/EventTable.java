package com.almeren.client.android;

import android.content.ContentValues;

class EventTable extends TableDef {

	public EventTable(String authority, String baseRelationPath) {
		super(authority, baseRelationPath, "event");
	}

	public String createTableSql() {
		return createTable(getTableName())
			.column(getIdColumn(), "INTEGER", "PRIMARY KEY", "AUTOINCREMENT")
			.column("appKey", "TEXT")
			.column("subjectKey", "TEXT")
			.column("sessionKey", "TEXT")
			.column("pageviewKey", "TEXT")
			.column("eventRole", "TEXT")
			.column("eventType", "TEXT")
			.column("attribute", "TEXT")
			.column("time", "INTEGER", "NOT NULL")
			.column("sync", "INTEGER")
			.toString();
	}

	/**
	 * Attributes are stored as one JSON string, and sync starts as NULL.
	 */
	public ContentValues toContentValues(EventRecord event) {
		ContentValues values = new ContentValues();
		values.put("appKey", event.getAppKey());
		values.put("subjectKey", event.getSubjectKey());
		values.put("sessionKey", event.getSessionKey());
		values.put("pageviewKey", event.getPageviewKey());
		values.put("eventRole", event.getEventRole());
		values.put("eventType", event.getEventType());
		values.put("attribute", event.getAttributesJson());
		values.put("time", event.getTime());
		values.put("sync", (Integer) null);
		return values;
	}
}
