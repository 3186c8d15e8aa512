package com.almeren.client.android;

import android.content.ContentValues;

final class SensorDataTable extends TableContract {

    public SensorDataTable(String tableName, String columnId) {
        super(tableName, columnId, "sensorData");
    }

    /**
     * The record must be a SensorRecord, or the cast throws ClassCastException. Attributes are
     * stored as one JSON string, and sync is stored as SQL NULL.
     */
    public static ContentValues toContentValues(JsonSerializable record) {
        SensorRecord sensor = (SensorRecord) record;
        ContentValues contentValues = new ContentValues();
        contentValues.put("type", sensor.type);
        contentValues.put("attribute", Attribute.toJsonString(sensor.attributes));
        contentValues.put("time", sensor.time);
        contentValues.put("sync", (Integer) null);
        return contentValues;
    }

}
