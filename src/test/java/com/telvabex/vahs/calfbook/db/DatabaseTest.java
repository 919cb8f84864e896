package com.telvabex.vahs.calfbook.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * Lower-case names, matched against sqlite_master with lower(name) so tables whose entity
     * names have capitals still count; the array order is also the order in which schema() lists
     * columns.
     */
    private static final String[] TABLES = { "config", "product", "breed", "location", "management", "taginventory", "diagnosis",
            "protocol", "animal", "note", "animalsubgroup", "protocolproduct", "event", "eventproduct", "history", "photo" };

    /**
     * Returns "table.column" strings, table by table in TABLES order with columns sorted by name,
     * so two databases compare equal only with the same columns, whatever order ALTER TABLE added
     * them in; a table that does not exist yields no rows and so shows up as missing columns in
     * the comparison.
     */
    private static List<String> schema(SQLiteDatabase db) {
        List<String> columns = new ArrayList<String>();
        for (String table : TABLES) {
            Cursor c = db.rawQuery("SELECT name FROM pragma_table_info(?) ORDER BY name", new String[] { table });
            while (c.moveToNext()) {
                columns.add(table + "." + c.getString(0));
            }
            c.close();
        }
        return columns;
    }

    @Test
    public void applicationStartsWithEveryTableAndConfigRow() {
        Context app = RuntimeEnvironment.getApplication();
        // Fails early if Robolectric did not build the manifest's application class, whose
        // start-up is what the rest of this test checks.
        assertEquals("com.telvabex.vahs.calfbook.CalfBookApplication", app.getClass().getName());
        // OpenHelperManager hands out one reference-counted helper; the releaseHelper in finally
        // gives this reference back even when an assertion fails, so later tests can open their
        // own.
        CalfBookSQLiteHelper helper = OpenHelperManager.getHelper(app, CalfBookSQLiteHelper.class);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            for (String table : TABLES) {
                // Exactly one match is needed per table, and zero means the table was never
                // created; the table name is the assertion message, so a failure names the missing
                // table.
                assertEquals(table, 1, android.database.DatabaseUtils.longForQuery(db,
                        "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND lower(name)=?", new String[] { table }));
            }
            // The config row with id 1 must exist from the start, before any sync.
            assertNotNull(helper.getCachedDao(Config.class).queryForId(1L));
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Test
    public void upgradeFromVersionTwoGivesTheCurrentSchema() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // create(null) gives a database held only in memory; running onCreate on it yields the
        // schema a fresh install gets, which is the reference for the comparison.
        SQLiteDatabase current = SQLiteDatabase.create(null);
        new CalfBookSQLiteHelper(app).onCreate(current, new AndroidConnectionSource(current));

        // A version 2 database: the tables and columns of that time
        SQLiteDatabase old = SQLiteDatabase.create(null);
        ConnectionSource source = new AndroidConnectionSource(old);
        // Each of these eight classes gets a table with its current fields, so the loop below
        // removes the columns that came later.
        for (Class<?> clazz : new Class<?>[] { Config.class, Breed.class, Location.class, Management.class, TagInventory.class,
                Animal.class, Note.class, AnimalSubgroup.class }) {
            TableUtils.createTable(source, clazz);
        }
        // Each entry is "table.column"; splitting on the escaped dot gives the two names that DROP
        // COLUMN needs.
        for (String column : new String[] { "config.calfGroup_id", "config.herd_id", "config.locked", "animal.status",
                "animal.danglePrefix", "animal.dangleNumber", "animal.dangleSuffix", "location.type", "note.event_id" }) {
            String[] parts = column.split("\\.");
            old.execSQL("ALTER TABLE " + parts[0] + " DROP COLUMN " + parts[1]);
        }
        // calfStatus is a version 2 column that the current schema does not have; it is added here
        // so onUpgrade meets it, and it is removed from the list before comparing.
        old.execSQL("ALTER TABLE animal ADD COLUMN calfStatus VARCHAR");

        // Runs every step from version 2 up to 13 on the old database; tables absent from the old
        // shape, such as product or event, must come from these steps for the comparison to pass.
        new CalfBookSQLiteHelper(app).onUpgrade(old, source, 2, 13);
        List<String> upgraded = schema(old);
        upgraded.remove("animal.calfStatus");
        // Equal lists mean every table in TABLES holds the same columns after the upgrade as after
        // onCreate.
        assertEquals(schema(current), upgraded);
    }
}
