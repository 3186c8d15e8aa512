/*
 * Checks DatabaseAdapter's routing by content URI: atomic bulk insert, update and delete by row
 * id, insert into a second table, and rejection of an unknown path. It also checks how
 * PlacedProvider marks synced rows and deletes synced rows by age. Rows are read back as lists of
 * column values through AgentTestSupport.column.
 */
package com.almeren.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DatabaseAdapter by content URI and PlacedProvider's sync bookkeeping. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = AgentTestSupport.reset();
    }

    /**
     * Every row gets time 1, because a row without time makes the bulk insert below throw.
     */
    private static ContentValues row(String column, String value) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        v.put("time", 1L);
        return v;
    }

    @Test
    public void adapterWritesByContentUri() {
        DatabaseAdapter db = new DatabaseAdapter(ctx).open();
        Uri events = DatabaseAdapter.eventTable.getContentUri();
        ContentValues noTime = new ContentValues();
        noTime.put("eventType", "c");
        // The third row lacks time, and the query that follows finds no rows, so a failing
        // bulkInsert keeps neither the a nor the b row.
        assertThrows(SQLiteException.class,
                () -> db.bulkInsert(events, new ContentValues[] {row("eventType", "a"), row("eventType", "b"), noTime}));
        Cursor none = db.query(events, null, null, null, null);
        assertEquals(0, none.getCount());
        none.close();

        assertEquals(3, db.bulkInsert(events, new ContentValues[] {row("eventType", "a"), row("eventType", "b"), row("eventType", "c")}));
        // Rows are addressed by appending the id to the table URI; the final [B, c] shows id 2 was
        // the b row and id 1 the a row.
        assertEquals(1, db.update(Uri.withAppendedPath(events, "2"), row("eventType", "B"), null, null));
        assertEquals(1, db.delete(Uri.withAppendedPath(events, "1"), null, null));
        db.insert(DatabaseAdapter.sensorTable.getContentUri(), row("type", "accel"));
        db.close();
        assertEquals("[B, c]", AgentTestSupport.column(ctx, DatabaseAdapter.eventTable, "eventType").toString());
        assertEquals("[accel]", AgentTestSupport.column(ctx, DatabaseAdapter.sensorTable, "type").toString());
        // A path under the adapter's authority that names no table is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> db.query(Uri.parse("content://" + DatabaseAdapter.authority + "/nope"), null, null, null, null));
    }

    @Test
    public void syncedRowsMarkedByRangeAndOnlyThoseDeleted() {
        PlacedProvider agent = PlacedProvider.getInstance(ctx);
        for (int i = 1; i <= 5; i++) {
            EventRecord e = new EventRecord();
            e.setEventType("e" + i);
            e.setTime((long) i);
            agent.insertEvent(e);
        }
        Uri events = DatabaseAdapter.eventTable.getContentUri();
        // The ids arrive unsorted and with a gap at 3; all four marked rows get the same sync
        // value and row 3 stays null.
        agent.markSynced(Collections.singletonMap(events, new ArrayList<Long>(Arrays.asList(5L, 1L, 2L, 4L))));
        List<String> sync = AgentTestSupport.column(ctx, DatabaseAdapter.eventTable, "sync");
        String t = sync.get(0);
        assertNotNull(t);
        assertEquals(Arrays.asList(t, t, null, t, t), sync);

        // Right after marking, an argument of 60000 deletes nothing, while -60000 removes every
        // synced row and leaves only the unsynced e3.
        agent.deleteSyncedBefore(60000);
        assertEquals(5, AgentTestSupport.column(ctx, DatabaseAdapter.eventTable, "sync").size());
        agent.deleteSyncedBefore(-60000);
        assertEquals("[e3]", AgentTestSupport.column(ctx, DatabaseAdapter.eventTable, "eventType").toString());

        // buildIdRanges itself throws on ids not in ascending order such as 3, 1, while markSynced
        // above accepted the unsorted 5, 1, 2, 4.
        assertThrows(IllegalArgumentException.class, () -> PlacedProvider.buildIdRanges(Arrays.asList(3L, 1L)));
    }
}
