package com.almeren.client.android;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple persistence layer.
 *
 */
class DatabaseAdapter {

    private final Context context;
    private final DbHelper helper;
    private SQLiteDatabase db;

    /**
     * These tables and the map are static and every constructor reassigns them; DbHelper.onCreate
     * and onUpgrade read them, so an adapter must be constructed before the database is opened.
     */
    public static EventTable eventTable;
    public static SensorDataTable sensorTable;
    public static LocationTable locationTable;
    public static Map<String, TableDef> tables;
    public static String authority;

    public DatabaseAdapter(Context ctx) {
        this.context = ctx;
        this.helper = new DbHelper(ctx, "placed-agent.db", 2);
        authority = "com.almeren.android";
        eventTable = new EventTable(authority, "vnd.placed");
        sensorTable = new SensorDataTable(authority, "vnd.placed");
        locationTable = new LocationTable(authority, "vnd.placed");

        // Keys are each table's entity name (see TableDef.getEntityName), so the first path segment
        // of a URI selects the table.
        tables = new HashMap<String, TableDef>(1);
        tables.put(eventTable.getEntityName(), eventTable);
        tables.put(sensorTable.getEntityName(), sensorTable);
        tables.put(locationTable.getEntityName(), locationTable);

        Logger.debug("PlacedAgent", "initializing the db adapter");
    }

    /**
     * Open the database. If it cannot be opened, delete the database file and
     * try to open a new instance of the database. If that fails too, throw an
     * exception to signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws IllegalStateException
     *             if the database could not be reopened after deleting it
     */
    public DatabaseAdapter open() throws SQLException, IllegalStateException {
        // The first failure deletes the database file and retries once, losing all stored rows. A
        // second failure is wrapped in IllegalStateException.
        try {
            db = helper.getWritableDatabase();
            Logger.debug("PlacedAgent", "opening database in the db adatper");
        } catch (Exception e) {
            Logger.error("PlacedAgent", "failed to open database. deleting potentially corrupt database.");
            // After deletion the retry runs DbHelper.onCreate on a fresh, empty database.
            context.deleteDatabase("placed-agent.db");

            /**
             * potential null database: retry to open the database. note: db
             * creation errors are rethrown to signal this method has failed.
             */
            try {
                Logger.debug("PlacedAgent", "attempting to open the database again after deleting the db file");
                db = helper.getWritableDatabase();
            } catch (Exception ex) {
                Logger.error("PlacedAgent", "failed to reopen database after deleting potential corrupt db file");
                throw new IllegalStateException("failed to reopen database after deleting potentially corrupt db file", ex);
            }
        }

        return this;
    }

    public void close() {
        Logger.debug("PlacedAgent", "closing database in db adapter");
        try {
            if (null != db) {
                db.close();
            }
        } catch (SQLiteException e) {
            Logger.error("PlacedAgent", "failed to close sqlite db. ", e);
        }
    }

    /**
     * Returns false before open() has succeeded, as db is still null then.
     */
    public boolean isOpen() {
        if (db == null) {
            Logger.warn("PlacedAgent", "sqlite db is null in isOpen of DatabaseAdapter");
            return false;
        }
        return db.isOpen();
    }

    /**
     * The URI path is /<entity> for all rows or /<entity>/<id> for one row. An unknown entity
     * throws IllegalArgumentException; a non-numeric id throws NumberFormatException.
     */
    public int delete(Uri uri, String where, String[] whereArgs) {
        List<String> segments = uri.getPathSegments();
        String tableName = segments.get(0);
        TableDef table = getTable(tableName);
        int count;
        if (segments.size() == 1) {
            count = db.delete(table.getTableName(), where, whereArgs);
        } else {
            String id = segments.get(1);
            // For example, id "5" and where "time < ?" give "_id=5 AND (time < ?)".
            count = db.delete(table.getTableName(), table.idSelection(id)
                    + andSelection(where), whereArgs);
        }
        // Observers of the URI and its descendants are notified even when nothing was deleted.
        context.getContentResolver().notifyChange(uri, null, true);
        return count;
    }

    public Uri insert(Uri uri, ContentValues initialValues) {
        List<String> segments = uri.getPathSegments();
        String tableName = segments.get(0);
        TableDef table = getTable(tableName);
        // A null row becomes an empty one. The id column is passed as the null-column hack so
        // SQLite accepts an insert with no values.
        if (initialValues == null) {
            initialValues = new ContentValues();
        }
        long row = db.insert(table.getTableName(), table.getIdColumn(), initialValues);
        if (row == -1) {
            throw new SQLiteException("failed to insert row for URI: " + uri);
        }

        Uri noteUri = ContentUris.appendId(table.getContentUri().buildUpon(), row).build();
        context.getContentResolver().notifyChange(noteUri, null, true);
        return noteUri;
    }
    
    /**
     * All rows go into one transaction. A failed insert throws, and the finally block then ends
     * the transaction without success, so no rows are kept. Notifications for the earlier rows
     * have already been sent at that point.
     */
    public int bulkInsert(Uri uri, ContentValues[] values) {
    	int inserted = 0;
        List<String> segments = uri.getPathSegments();
        String tableName = segments.get(0);
        TableDef table = getTable(tableName);
        db.beginTransaction();
        try {
            for(inserted = 0; inserted < values.length; inserted++) {
            	ContentValues initialValues = values[inserted];
                if (initialValues == null) {
                    initialValues = new ContentValues();
                }
                long row = db.insert(table.getTableName(), table.getIdColumn(), initialValues);
                if (row == -1) {
                    throw new SQLiteException("failed to insert row for URI: " + uri);
                }
                
                Uri noteUri = ContentUris.appendId(table.getContentUri().buildUpon(), row).build();
                context.getContentResolver().notifyChange(noteUri, null, true);
            }
            db.setTransactionSuccessful();
    	} finally {
            // The transaction commits only if setTransactionSuccessful ran; otherwise it rolls
            // back.
            db.endTransaction();
    	}

        return inserted;
    }

    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String tableName = segments.get(0);
        TableDef table = getTable(tableName);

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table.getTableName());
        String orderBy = null;
        if (segments.size() == 1) {
            // If the incoming URI was for the directory of tables, use the
            // default sort order of the table, if necessary
            if (sortOrder != null) {
                orderBy = sortOrder;
            } else {
                orderBy = table.defaultSortOrder();
            }
        } else {
            // Incoming URI was for a single row
            qb.appendWhere(table.idSelection(segments.get(1)));
        }

        Cursor c = qb.query(db, projection, where, whereArgs, null, null, orderBy);
        // The cursor watches the requested URI; the notifyChange calls above include descendants,
        // so they reach it.
        c.setNotificationUri(context.getContentResolver(), uri);

        return c;
    }

    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        List<String> segments = uri.getPathSegments();
        String tableName = segments.get(0);
        TableDef table = getTable(tableName);
        int count;

        if (segments.size() == 1) {
            // If the incoming URI was for a directory of tables, use the 
            // incoming where clause value.
            count = db.update(table.getTableName(), values, where, whereArgs);
        } else {
            // Because this is a URI to a single row, we can access the row ID
            String id = segments.get(1);
            count = db.update(table.getTableName(), values, 
                    table.idSelection(id) + andSelection(where), whereArgs);
        }
        context.getContentResolver().notifyChange(uri, null, true);
        return count;
    }

    public TableDef getTable(String name) {
        TableDef table = tables.get(name);
        if (table == null) {
            throw new IllegalArgumentException("Unknown type: " + name);
        }

        return table;
    }

    /**
     * Parentheses keep an OR in the caller's clause from escaping the id condition. A null or
     * empty clause adds nothing.
     */
    private static String andSelection(String where) {
        return TextUtils.isEmpty(where) ? "" : " AND (" + where + ')';
    }

    private static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
		public void onCreate(SQLiteDatabase db) {
            db.execSQL(eventTable.createTableSql());
            db.execSQL(sensorTable.createTableSql());
            db.execSQL(locationTable.createTableSql());
        }

        @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.debug("PlacedAgent", "Upgrading database from: ", oldVersion + " to: " + newVersion);
            db.execSQL(eventTable.dropTableSql());
            db.execSQL(sensorTable.dropTableSql());
            db.execSQL(locationTable.dropTableSql());
            onCreate(db);
        }
    }
}
