/*
 * Base for table definitions: the constructor derives a table name, MIME item and directory types
 * and a content URI from one entity name, and the static TableBuilder assembles a CREATE TABLE
 * statement from columns added in call order. Every table is keyed by the _ID column from
 * BaseColumns, which both the id selection and the default sort use. join and appendAll supply the
 * space-separated text that column properties are written with.
 */
package com.almeren.client.android;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstraction for database table definitions
 *
 */
abstract class TableDef implements BaseColumns {

    private String entityName; 
    private String tableName;
    private String itemType;
    private String dirType;
    private  Uri contentUri;
    
    public TableDef(String authority, String contentType, String entityName) {
        this.entityName = entityName; 
        this.tableName = "t_" + entityName; 
        this.itemType = buildItemType(contentType, entityName);
        this.dirType = buildDirType(contentType, entityName);
        this.contentUri = buildContentUri(authority, entityName);
    }
    
    public String dropTableSql() { 
        return "DROP TABLE IF EXISTS " + tableName;
    }
    
    public String defaultSortOrder() {
        return getIdColumn();
    }
  
    /**
     * The id is trimmed and parsed as a long, so " 42 " yields "_id=42" and only a number reaches
     * the SQL text; a non-numeric id throws NumberFormatException and a null id throws
     * NullPointerException.
     */
    public String idSelection(String id) {
        return getIdColumn() + "=" + Long.parseLong(id.trim());
    }
    
    public String getIdColumn() {
        return _ID;
    }
    
    /**
     * DatabaseAdapter keys its table map by this value.
     */
    public String getEntityName() {
        return entityName;
    }
    
    public String getTableName() {
        return tableName;
    }
    
    public Uri getContentUri() {
        return contentUri;
    }
    
    private static String buildItemType(String contentType, String entityName) {
        return "vnd.android.cursor.item/" + contentType + "." + entityName; 
    }
    
    private static String buildDirType(String contentType, String entityName) {
        return "vnd.android.cursor.dir/" + contentType + "." + entityName;
    }
    
    private static Uri buildContentUri(String authority, String entityName) {
        return Uri.parse("content://" + authority + "/" + entityName);
    }
    
    
    public static String join(String ... strings) {
        StringBuilder sb = new StringBuilder();
        appendAll(sb, strings);
        return sb.toString();
    }
    
    /**
     * Separates tokens with single spaces and adds none before the first, so ("INTEGER", "PRIMARY
     * KEY") appends "INTEGER PRIMARY KEY" and no tokens append nothing.
     */
    public static void appendAll(StringBuilder sb, String ... strings) { 
        for (int idx = 0; idx < strings.length; idx++) { 
            if (idx > 0) { 
                sb.append(" ");
            }
            sb.append(strings[idx]);
        }
    }
    
    public static TableBuilder createTable(String name) {
        return new TableBuilder(name);
    }
    
    public static class TableBuilder {
        private String tableName; 
        private List<Column> columns;
        
        private TableBuilder (String name) {
            columns = new ArrayList<Column>();
            this.tableName = name;
        }
        
        /**
         * Returns the same builder so calls chain; columns appear in the statement in the order
         * added, and duplicate names are kept.
         */
        public TableBuilder column(String name, String ... columnProperties) {
            columns.add(new Column(name, columnProperties));
            return this;
        }
        
        /**
         * For example, createTable("t").column("_id", "INTEGER", "PRIMARY KEY") gives "CREATE
         * TABLE t (_id INTEGER PRIMARY KEY);".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE ");
            sb.append(tableName);
            sb.append(" (");
            for (int idx = 0; idx < columns.size(); idx++) {
                if (idx > 0) {
                    sb.append(", ");
                }
                // A column with no properties still gets the space after its name.
                sb.append(columns.get(idx).name);
                sb.append(" ");
                appendAll(sb, columns.get(idx).types);
            }
            sb.append(");");
            
            return sb.toString();
        }
    }
    
    private static class Column { 
        String name; 
        String[] types; 
        
        public Column(String name, String ... types) {
            this.name = name; 
            this.types = types; 
        } 
    }
}
