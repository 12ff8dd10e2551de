/*
 * Exercises the DatabaseHelper singleton against Robolectric's SQLite. It covers inserting,
 * replacing by id, querying, counting, deleting and clearing rows, and adding missing columns on
 * upgrade. It also covers the JSON round trip of a row's fields, quotes in ids, and the quiet
 * results of failing SQL. Every test uses the one shared instance and closes its connection
 * afterwards.
 */
package com.minedor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * One instance serves every test, and closeDatabase releases its connection after each test so
     * none stays open into the next test's fresh application.
     */
    private final DatabaseHelper db = DatabaseHelper.getInstance();

    @After
    public void closeDatabase() {
        db.closeConnection();
    }

    private int logRows() {
        // Reads X_LOG through the base row type, since only the number of rows is wanted.
        ArrayList<Tables.A_OBJECT> rows = new ArrayList<>();
        db.getTable("SELECT * FROM X_LOG", Tables.A_OBJECT.class, rows);
        return rows.size();
    }

    @Test
    public void rowsGoInReplaceByIdAndComeOut() {
        // Starts from an empty table; a null condition clears every row.
        db.clearTable(Tables.T_SHOWED.class, null);
        db.beginTransaction();
        db.insertValues(new ArrayList<>(Arrays.asList(new Tables.T_SHOWED("a", 1), new Tables.T_SHOWED("b", 2), new Tables.T_SHOWED("c", 2))));
        // This row has the same id as an earlier one: the count of 3 below shows it replaced row a
        // instead of adding a fourth, and a now holds type 3.
        db.insertValue(new Tables.T_SHOWED("a", 3));
        db.endTransaction();

        assertEquals(3, db.getCount(Tables.T_SHOWED.class, null));
        assertEquals(3, db.getItem(Tables.T_SHOWED.class, "a").N_TYPE);
        // Given a query, getItem returns the first row; ordered by id, b comes before c among the
        // two type-2 rows.
        assertEquals("b", db.getItem("SELECT * FROM T_SHOWED WHERE N_TYPE = 2 ORDER BY N_ID", Tables.T_SHOWED.class).N_ID);
        ArrayList<Tables.T_SHOWED> rows = new ArrayList<>();
        db.getTable("SELECT * FROM T_SHOWED WHERE N_TYPE = 2 ORDER BY N_ID", Tables.T_SHOWED.class, rows);
        assertEquals("c", rows.get(1).N_ID);

        db.deleteValue(rows.get(1));
        assertNull(db.getItem(Tables.T_SHOWED.class, "c"));
        // After c is gone, a (type 3) and b (type 2) remain, so this condition removes only a and
        // leaves a count of 1.
        db.clearTable(Tables.T_SHOWED.class, "N_TYPE = 3");
        assertEquals(1, db.getCount(Tables.T_SHOWED.class, null));
        db.clearTable(Tables.T_SHOWED.class, null);
        assertEquals(0, db.getCount(Tables.T_SHOWED.class, null));
    }

    @Test
    public void upgradeAddsMissingColumnsAndRecreateEmptiesOnlyTheTables() {
        db.execSimpleQuery("DROP TABLE T_PETS");
        db.execSimpleQuery("CREATE TABLE T_PETS (N_ID TEXT PRIMARY KEY, N_TYPE INTEGER)");
        // T_PETS was just rebuilt without N_RES_ID; storing and reading back 42 shows the upgrade
        // added that column.
        db.updateDataBase();
        new Tables.T_PETS("cat9", 1, 42).insert();
        assertEquals(42, db.getItem(Tables.T_PETS.class, "cat9").N_RES_ID);

        db.execSimpleQuery("INSERT INTO X_LOG (N_DATE, N_MESSAGE, N_ISERROR) VALUES (1, 'kept', 0)");
        // Recreating with true empties the pet and message tables, while the X_LOG row inserted
        // above survives.
        db.createTables(true);
        assertEquals(0, db.getCount(Tables.T_PETS.class, null));
        assertEquals(0, db.getCount(Tables.T_MESSAGE.class, null));
        assertEquals(1, logRows());
    }

    public static class Row extends Tables.A_OBJECT {
        public int N_INT;
        public long N_LONG;
        public double N_DOUBLE;
        public float N_FLOAT;
        public boolean N_BOOLEAN;
        public String N_TEXT;
        /**
         * toJSON leaves this field out, as checked below, while each N_ field comes back as its
         * own type.
         */
        public int other = 3;

        public Row() {
        }

        public Row(JSONObject json) {
            super(json);
        }
    }

    @Test
    public void rowsGoToJsonAndBackByType() throws Exception {
        Row row = new Row();
        row.N_ID = "r1";
        row.N_INT = 7;
        // 2^40 = 1099511627776 is beyond int range, so this value comes back intact only if long
        // fields are read as longs.
        row.N_LONG = 1L << 40;
        row.N_DOUBLE = 2.5;
        row.N_FLOAT = 1.5f;
        row.N_BOOLEAN = true;
        row.N_TEXT = "seven";
        JSONObject json = row.toJSON();
        assertFalse(json.has("other"));

        Row back = new Row(json);
        assertEquals("r1", back.N_ID);
        assertEquals(7, back.N_INT);
        assertEquals(1L << 40, back.N_LONG);
        assertEquals(2.5, back.N_DOUBLE, 0);
        assertEquals(1.5f, back.N_FLOAT, 0);
        assertTrue(back.N_BOOLEAN);
        assertEquals("seven", back.N_TEXT);
    }

    @Test
    public void clearLogEmptiesTheLog() {
        db.execSimpleQuery("INSERT INTO X_LOG (N_DATE, N_MESSAGE, N_ISERROR) VALUES (1, 'old', 1)");
        assertEquals(1, logRows());
        db.clearLog();
        assertEquals(0, logRows());
    }

    @Test
    public void singleQuotesAreStrippedFromIds() {
        new Tables.T_SHOWED("OBrien", 1).insert();
        // The row was stored as OBrien; looking it up with a quote in the id still finds it, and
        // deleting with the quoted id removes it.
        assertNotNull(db.getItem(Tables.T_SHOWED.class, "O'Brien"));
        db.deleteValue(new Tables.T_SHOWED("O'Brien", 1));
        assertNull(db.getItem(Tables.T_SHOWED.class, "OBrien"));
    }

    @Test
    public void sqlErrorsGiveNullZeroOrAnEmptyList() {
        ArrayList<Tables.T_SHOWED> rows = new ArrayList<>();
        // A leftover row: the failing query below must leave the list empty, not merely add
        // nothing to it.
        rows.add(new Tables.T_SHOWED());
        db.getTable("SELECT * FROM NO_TABLE", Tables.T_SHOWED.class, rows);
        assertTrue(rows.isEmpty());
        assertNull(db.getItem("SELECT * FROM NO_TABLE", Tables.T_SHOWED.class));
        assertNull(db.getItem(Tables.T_SHOWED.class, null));
        assertEquals(0, db.getCount(Tables.T_SHOWED.class, "NO_COLUMN = 1"));
        // SQL on a missing table: the test passes as long as no exception escapes.
        db.execSimpleQuery("DELETE FROM NO_TABLE");
    }
}
