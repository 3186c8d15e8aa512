package com.almeren.client.android;

import android.content.ContentValues;

final class SensorDataTable extends TableDef {

    public SensorDataTable(String authority, String baseRelationPath) {
        super(authority, baseRelationPath, "sensorData");
    }

    public String createTableSql() {
        return createTable(getTableName())
            .column(getIdColumn(), "INTEGER", "PRIMARY KEY", "AUTOINCREMENT")
            .column("type", "TEXT")
            .column("attribute", "TEXT")
            .column("time", "INTEGER")
            .column("sync", "INTEGER")
            .toString();
    }

    /**
     * The record must be a SensorData, or the cast throws ClassCastException. Attributes are
     * stored as one JSON string, and sync is stored as SQL NULL.
     */
    public static ContentValues toContentValues(JsonConvertible record) {
        SensorData sensor = (SensorData) record;
        ContentValues contentValues = new ContentValues();
        contentValues.put("type", sensor.type);
        contentValues.put("attribute", Attribute.toJsonString(sensor.attributes));
        contentValues.put("time", sensor.time);
        contentValues.put("sync", (Integer) null);
        return contentValues;
    }

}
