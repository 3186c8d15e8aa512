package com.almeren.client.android;

import android.content.ContentValues;
import android.location.Location;

class LocationTable extends TableDef {

	/**
	 * Binds this definition to the "location" table under the given authority and path.
	 */
	public LocationTable(String authority, String baseRelationPath) {
        super(authority, baseRelationPath, "location");
	}

    public String createTableSql() {
        String table = getTableName();
        return createTable(table)
    		.column(getIdColumn(), "INTEGER", "PRIMARY KEY", "AUTOINCREMENT")
            .column("latitude", "REAL", "NOT NULL")
            .column("longitude", "REAL", "NOT NULL")
            .column("bearing", "REAL")
            .column("accuracy", "REAL")
            .column("speed", "REAL")
            .column("provider", "STRING")
            .column("altitude", "REAL")
            .column("time", "INTEGER", "NOT NULL")
            .column("sync", "INTEGER")
            .toString();
    }
    
    @Override
    public String defaultSortOrder() {
    	// Newest fixes come first by default.
    	return join("time", "DESC");
    }
    
    public ContentValues toContentValues(Location location) {        
        ContentValues values = new ContentValues();
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        // When the extras carry networkLocationType, that value is stored in place of the provider
        // name.
        if(location.getExtras()!=null && location.getExtras().containsKey("networkLocationType")) {
            values.put("provider", location.getExtras().get("networkLocationType").toString());
        }else {
            values.put("provider", location.getProvider());
        }
        // Optional readings are stored only when the fix reports them, and otherwise stay NULL in
        // the row.
        if (location.hasAltitude())
            values.put("altitude", location.getAltitude());
        if (location.hasBearing())
            values.put("bearing", location.getBearing());
        if (location.hasAccuracy())
            values.put("accuracy", location.getAccuracy());
        if (location.hasSpeed())
            values.put("speed", location.getSpeed());
        // A fix with time 0 is stamped with the current wall clock, because the column is NOT
        // NULL.
        values.put("time", location.getTime()==0 ? System.currentTimeMillis() : location.getTime());
        // Every inserted row starts with sync as NULL.
        values.put("sync", (Integer)null);
        return values;
    }
}
