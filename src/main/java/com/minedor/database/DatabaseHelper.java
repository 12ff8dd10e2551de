/*
 * Persists the public fields of the nested classes of Tables in one SQLite file under the app's
 * files directory. Each class named T_ maps to a table of the same name, and each public field
 * named N_ maps to a column. A single shared instance opens the file. createTables builds the
 * schema and stores the schema version in shared preferences, and updateDataBase adds missing
 * columns when that stored version is older. insertValue, the getItem overloads, getTable and
 * getCount then move rows between tables and objects by reflection, using getHashTypes to pick the
 * bind call or cursor getter for each Java field type.
 */
package com.minedor.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.minedor.widgetpets.App;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseHelper {
    private Context context;

    private SQLiteDatabase database;
    private SharedPreferences preferences;

    private String path;

    /**
     * Shared instance, built lazily by getInstance and reset to null by closeConnection so the
     * next getInstance opens the file again.
     */
    private static DatabaseHelper instance;

    public static final String DATABASE_PREFERENCE = "com.minedor.database";
    public static final int DATA_BASE_VERSION = 1;

    /**
     * Codes returned by getHashTypes for each supported Java type name; insertValue,
     * createFromCursor, getTable and getItem switch on them to pick the matching bind or cursor
     * getter.
     */
    private final int TYPE_STRING = 0;
    private final int TYPE_BOOLEAN = 1;
    private final int TYPE_LONG = 2;
    private final int TYPE_INT = 3;
    private final int TYPE_FLOAT = 4;
    private final int TYPE_DOUBLE = 5;
    private final int TYPE_BLOB = 6;

    /**
     * Uses the application-wide context. A missing stored version reads as DATA_BASE_VERSION, so
     * updateDataBase runs only when a lower version was saved earlier.
     */
    private DatabaseHelper() {
        context = App.getContext();
        preferences = context.getSharedPreferences(DATABASE_PREFERENCE, Context.MODE_PRIVATE);
        path = context.getFilesDir().getPath() + "/database.db";
        // openOrCreateDatabase creates an empty file on first use; the tables exist only after
        // createTables has run.
        database = SQLiteDatabase.openOrCreateDatabase(path, null);
        int version = preferences.getInt("database_version", DATA_BASE_VERSION);
        if (version < DATA_BASE_VERSION) {
            updateDataBase();
        }
    }

    private DatabaseHelper(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(DATABASE_PREFERENCE, Context.MODE_PRIVATE);
        path = context.getFilesDir().getPath() + "/database.db";
        database = SQLiteDatabase.openOrCreateDatabase(path, null);
        int version = preferences.getInt("database_version", 14);
        if (version < DATA_BASE_VERSION) {
            updateDataBase();
        }
    }

    public static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }

    /**
     * The context matters only when no instance exists yet; later calls return the existing
     * instance whatever context they pass.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Must be followed by endTransaction, which is the only place the transaction is closed.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Always marks the transaction successful before ending it, so every write since
     * beginTransaction is committed; this class has no path that rolls back.
     */
    public void endTransaction() {
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * With recreate true, each T_ table is dropped first and its rows are lost. For example,
     * T_PETS gives CREATE TABLE IF NOT EXISTS T_PETS(N_TYPE INTEGER,N_RES_ID INTEGER,N_ID TEXT
     * PRIMARY KEY), with the column order following getFields.
     */
    public void createTables(boolean recreate) {
        Class<?>[] classes = Tables.class.getDeclaredClasses();
        for (Class<?> c : classes) {
            String table = c.getSimpleName();
            if (table.startsWith("T_")) {
                if (recreate) execSimpleQuery("DROP TABLE IF EXISTS " + table);
                String query = "CREATE TABLE IF NOT EXISTS " + table + "(";
                // getFields includes public inherited fields, so N_ID from A_OBJECT becomes a
                // column of every T_ class and turns addIndex off.
                Field[] fields = c.getFields();
                boolean addIndex = true;
                for (Field field : fields) {
                    String column = field.getName();
                    if (column.startsWith("N_")) {
                        String type = convertTypeSQL(field.getType().getSimpleName());
                        if (column.equals("N_ID")) {
                            query = query + column + " " + type + " PRIMARY KEY,";
                            addIndex = false;
                        } else {
                            query = query + column + " " + type + ",";
                        }
                    }
                }
                // Drops the comma left after the last column and closes the column list.
                query = query.substring(0, query.length() - 1) + ")";
                execSimpleQuery(query);
                // Indexes are only created for tables without an N_ID primary key
                if (addIndex) {
                    fields = c.getDeclaredFields();
                    for (Field field : fields) {
                        String column = field.getName();
                        String type = field.getType().getSimpleName();
                        // Among N_ fields, only String and int ones get an ascending index, named
                        // after the column plus _idx.
                        if (column.startsWith("N_") && !type.equals("float") &&
                                !type.equals("long") && !type.equals("double")
                                && !type.equals("boolean") && !type.equals("byte[]")) {
                            query = "CREATE INDEX IF NOT EXISTS " + column + "_idx ON " + table + " (" + column + " ASC)";
                            execSimpleQuery(query);
                        }
                    }
                }
            }
        }

        // Saves the current version so the constructors skip updateDataBase on later starts;
        // commit writes it synchronously.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("database_version", DATA_BASE_VERSION);
        editor.commit();

        // X_LOG is not a nested class of Tables, so it is created here by hand with fixed columns.
        execSimpleQuery("CREATE TABLE IF NOT EXISTS X_LOG (N_DATE NUMBER, N_MESSAGE TEXT, N_ISERROR NUMBER)");
    }

    /**
     * The table name is the simple name of the class, and uuid is quoted by quotesSQL. Returns
     * null when no row matches, because execCursorQuery gives null for empty results, or when
     * building the object fails.
     */
    public <T extends Tables.A_OBJECT> T getItem(Class<T> c, String uuid) {
        T item = null;
        String simpleName = c.getSimpleName();
        String query = "SELECT * FROM " + simpleName + " WHERE N_ID = " + quotesSQL(uuid);
        Cursor cursor = execCursorQuery(query);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                item = createFromCursor(cursor, c);
            }
            cursor.close();
        }
        return item;
    }

    public void insertValues(ArrayList<? extends Tables.A_OBJECT> items) {
        for (Tables.A_OBJECT item : items) {
            insertValue(item);
        }
    }

    /**
     * Deletes by N_ID from the table named after the object's runtime class, so a subclass
     * instance targets its own table.
     */
    public <T extends Tables.A_OBJECT> void deleteValue(T object) {
        Class<?> c = object.getClass();
        String table = c.getSimpleName();
        execSimpleQuery("DELETE FROM " + table + " WHERE N_ID = " + quotesSQL(object.N_ID));
    }

    /**
     * Builds INSERT OR REPLACE with one ? per N_ field; since N_ID is the primary key, a row with
     * the same id is overwritten rather than duplicated. The column list, the placeholders and the
     * bindings all walk the same fields array, so their orders match.
     */
    public <T extends Tables.A_OBJECT> void insertValue(T object) {
        Object value = null;
        Class<?> c = object.getClass();
        String table = c.getSimpleName();
        Field[] fields = c.getFields();

        HashMap<String, Integer> hash = getHashTypes();

        String query = "INSERT OR REPLACE INTO " + table + " (";

        StringBuilder builder = new StringBuilder(query);
        for (Field field : fields) {
            String column = field.getName();
            if (column.startsWith("N_")) {
                builder.append(column + ",");
            }
        }
        query = builder.toString();
        query = query.substring(0, query.length() - 1) + ") VALUES (";

        builder = new StringBuilder(query);
        for (Field field : fields) {
            String column = field.getName();
            if (column.startsWith("N_")) {
                builder.append("?,");
            }
        }
        query = builder.toString();
        query = query.substring(0, query.length() - 1) + ")";

        SQLiteStatement statement = database.compileStatement(query);
        // SQLiteStatement bind positions start at 1 and advance only for N_ fields, in step with
        // the placeholders.
        int index = 1;
        for (Field field : fields) {
            String column = field.getName();
            if (!column.startsWith("N_")) continue;
            try {
                value = field.get(object);
            } catch (Exception e) {
                e.printStackTrace();
                value = null;
            }
            // A null String or byte[] binds SQL NULL; primitive fields are boxed by field.get and
            // are never null.
            if (value == null) {
                statement.bindNull(index);
            } else {
                int fieldType = hash.get(field.getType().getSimpleName());
                switch (fieldType) {
                    case TYPE_STRING:
                        statement.bindString(index, (String) value);
                        break;
                    case TYPE_BOOLEAN:
                        // Booleans are stored as 1 or 0, and the readers turn them back by
                        // comparing with 1.
                        statement.bindLong(index, ((boolean) value) ? 1 : 0);
                        break;
                    case TYPE_LONG:
                        statement.bindLong(index, (long) value);
                        break;
                    case TYPE_INT:
                        statement.bindLong(index, (int) value);
                        break;
                    case TYPE_FLOAT:
                        // The float is widened to double, since SQLiteStatement binds real values
                        // only as double.
                        statement.bindDouble(index, (float) value);
                        break;
                    case TYPE_DOUBLE:
                        statement.bindDouble(index, (double) value);
                        break;
                    case TYPE_BLOB:
                        statement.bindBlob(index, (byte[]) value);
                        break;
                    default:
                        break;
                }
            }

            index++;
        }

        statement.executeInsert();
        statement.close();
    }

    /**
     * Removes every single quote rather than escaping it, then wraps the result in quotes: ab'c
     * becomes 'abc'. A null string becomes the literal 'null', which only matches an id equal to
     * that word.
     */
    private String quotesSQL(String string) {
        if (string != null) {
            string = string.replace("\'", "");
            return "'" + string + "'";
        }
        return "'" + "null" + "'";
    }

    /**
     * SQL errors are printed and swallowed, so callers get no sign that a statement failed.
     */
    public void execSimpleQuery(String query) {
        try {
            database.execSQL(query);
        } catch (
                SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both on an SQL error and when the query yields no rows, so callers need one
     * null check. A non-null cursor always has at least one row, and the caller must close it.
     */
    public Cursor execCursorQuery(String query) {
        Cursor c = null;
        try {
            c = database.rawQuery(query, null);
        } catch (
                SQLException e) {
            e.printStackTrace();
            return null;
        }
        if (c.getCount() == 0) {
            c.close();
            c = null;
        }
        return c;
    }


    /**
     * Maps Java simple type names to SQLite column types, for example int to INTEGER and double to
     * REAL. Any other type gives an empty string, which leaves that column with no declared type.
     */
    private String convertTypeSQL(String type) {
        if (type.equals("String")) {
            return "TEXT";
        }

        if (type.equals("int")) {
            return "INTEGER";
        }

        if (type.equals("boolean")) {
            return "BOOLEAN";
        }

        if (type.equals("float")) {
            return "REAL";
        }

        if (type.equals("double")) {
            return "REAL";
        }

        if (type.equals("long")) {
            return "INTEGER";
        }

        if (type.equals("byte[]")) {
            return "BLOB";
        }

        return "";
    }

    // Adds columns for fields that are missing from the existing tables
    public void updateDataBase() {
        boolean isLess;

        String newColumn;

        Class<?>[] classes = Tables.class.getDeclaredClasses();

        for (Class<?> c : classes) {
            String table = c.getSimpleName();
            if (table.startsWith("T_")) {
                String query = "PRAGMA table_info(" + table + ")";
                Cursor cursor = execCursorQuery(query);
                if (cursor != null) {
                    Field[] fields = c.getFields();
                    for (Field field : fields) {
                        isLess = false;
                        newColumn = field.getName();

                        // The cursor is rewound for each field because the full column list is
                        // scanned once per field.
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            String existColumn = cursor.getString(cursor.getColumnIndex("name"));
                            if (newColumn.equals(existColumn)) {
                                isLess = true;
                                break;
                            }
                            cursor.moveToNext();
                        }

                        // N_ID is left out because SQLite cannot add a PRIMARY KEY column with ADD
                        // COLUMN, and fields not named N_ are never columns.
                        if (!isLess && !newColumn.equals("N_ID") && newColumn.startsWith("N_")) {
                            query = "ALTER TABLE " + table + " ADD COLUMN " + newColumn + " " + convertTypeSQL(field.getType().getSimpleName());
                            execSimpleQuery(query);
                        }
                    }
                    cursor.close();
                }
            }
        }
    }

    /**
     * Fills a new instance from the current row of the cursor; fields without a matching column
     * keep their defaults. It needs an accessible no-argument constructor, and any reflection
     * failure makes it return null.
     */
    private <T extends Tables.A_OBJECT> T createFromCursor(Cursor cursor, Class<T> c) {
        String column;
        int index;

        T object = null;

        String fieldType;

        int hash;
        HashMap<String, Integer> hashTypes = getHashTypes();

        try {
            object = c.newInstance();
            Field[] fields = c.getFields();
            for (Field field : fields) {
                column = field.getName();
                index = cursor.getColumnIndex(column);
                if (index == -1) continue;
                fieldType = field.getType().getSimpleName();
                hash = hashTypes.get(fieldType);
                switch (hash) {
                    case TYPE_STRING:
                        field.set(object, cursor.getString(index));
                        break;
                    case TYPE_BOOLEAN:
                        field.set(object, cursor.getInt(index) == 1);
                        break;
                    case TYPE_LONG:
                        field.set(object, cursor.getLong(index));
                        break;
                    case TYPE_INT:
                        field.set(object, cursor.getInt(index));
                        break;
                    case TYPE_FLOAT:
                        field.set(object, cursor.getFloat(index));
                        break;
                    case TYPE_DOUBLE:
                        field.set(object, cursor.getDouble(index));
                        break;
                    case TYPE_BLOB:
                        field.set(object, cursor.getBlob(index));
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return object;
    }

    /**
     * condition is raw SQL appended after WHERE, and null counts all rows. COUNT(*) always yields
     * one row, so the cursor is null only when the query fails, and then 0 is returned.
     */
    public <T extends Tables.A_OBJECT> int getCount(Class<T> _class, String condition) {
        int count = 0;
        String cond = "";
        if (condition != null) {
            cond = " WHERE " + condition;
        }
        String query = "SELECT COUNT(*) AS count FROM " + _class.getSimpleName() + cond;
        Cursor cursor = execCursorQuery(query);
        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /**
     * Clears the caller's list and appends one object per row of query; when the query has no rows
     * or fails, the list is left empty.
     */
    public <T extends Tables.A_OBJECT> void getTable(String query, Class<T> _class, ArrayList<T> items) {

        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }

        Cursor cursor = execCursorQuery(query);
        if (cursor == null) return;

        T object;

        String column, fieldType;
        int index, hash;

        // Field type names are looked up once here, before the row loop, rather than for every
        // row.
        HashMap<String, String> hashTypes = new HashMap<>();
        HashMap<String, Integer> hashIndexes = getHashTypes();


        Field[] fields = _class.getFields();
        for (Field field : fields) {
            String column_name = field.getName();
            field.setAccessible(true);

            fieldType = field.getType().getSimpleName();
            hashTypes.put(column_name, fieldType);
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try {
                // Each row needs a public no-argument constructor on the class; fields with no
                // matching column keep their defaults.
                object = _class.newInstance();
                for (Field field : fields) {
                    column = field.getName();
                    index = cursor.getColumnIndex(column);
                    if (index == -1) continue;
                    fieldType = hashTypes.get(column);
                    hash = hashIndexes.get(fieldType);
                    switch (hash) {
                        case TYPE_STRING:
                            field.set(object, cursor.getString(index));
                            break;
                        case TYPE_BOOLEAN:
                            field.set(object, cursor.getInt(index) == 1);
                            break;
                        case TYPE_LONG:
                            field.set(object, cursor.getLong(index));
                            break;
                        case TYPE_INT:
                            field.set(object, cursor.getInt(index));
                            break;
                        case TYPE_FLOAT:
                            field.set(object, cursor.getFloat(index));
                            break;
                        case TYPE_DOUBLE:
                            field.set(object, cursor.getDouble(index));
                            break;
                        case TYPE_BLOB:
                            field.set(object, cursor.getBlob(index));
                            break;
                    }
                }

                items.add(object);
            } catch (Exception e) {
                // On a reflection failure the cursor is closed, and the list keeps the objects
                // built from earlier rows.
                e.printStackTrace();
                cursor.close();
                return;
            }
            cursor.moveToNext();
        }

        if (cursor != null) cursor.close();
    }


    /**
     * Works like getTable but maps only the first row of query; returns null when there are no
     * rows or when mapping fails.
     */
    public <T extends Tables.A_OBJECT> T getItem(String query, Class<T> _class) {
        T object;
        Cursor cursor;
        String column, fieldType;
        int index, hash;

        cursor = execCursorQuery(query);
        if (cursor == null) return null;

        HashMap<String, String> hashTypes = new HashMap<>();
        HashMap<String, Integer> hashIndexes = getHashTypes();

        Field[] fields = _class.getFields();
        for (Field field : fields) {
            String column_name = field.getName();
            field.setAccessible(true);

            fieldType = field.getType().getSimpleName();
            hashTypes.put(column_name, fieldType);
        }

        if (cursor.moveToFirst()) {
            try {
                object = _class.newInstance();
                for (Field field : fields) {
                    column = field.getName();
                    index = cursor.getColumnIndex(column);
                    if (index == -1) continue;
                    fieldType = hashTypes.get(column);
                    hash = hashIndexes.get(fieldType);
                    switch (hash) {
                        case TYPE_STRING:
                            field.set(object, cursor.getString(index));
                            break;
                        case TYPE_BOOLEAN:
                            field.set(object, cursor.getInt(index) == 1);
                            break;
                        case TYPE_LONG:
                            field.set(object, cursor.getLong(index));
                            break;
                        case TYPE_INT:
                            field.set(object, cursor.getInt(index));
                            break;
                        case TYPE_FLOAT:
                            field.set(object, cursor.getFloat(index));
                            break;
                        case TYPE_DOUBLE:
                            field.set(object, cursor.getDouble(index));
                            break;
                        case TYPE_BLOB:
                            field.set(object, cursor.getBlob(index));
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                cursor.close();
                return null;
            }

            cursor.close();
            return object;
        }

        if (cursor != null) cursor.close();

        return null;
    }

    /**
     * Builds a new map on each call. The keys are Class.getSimpleName values, so byte arrays
     * appear as byte[].
     */
    private HashMap<String, Integer> getHashTypes() {
        HashMap<String, Integer> hash = new HashMap<>();
        hash.put("String", TYPE_STRING);
        hash.put("boolean", TYPE_BOOLEAN);
        hash.put("long", TYPE_LONG);
        hash.put("int", TYPE_INT);
        hash.put("float", TYPE_FLOAT);
        hash.put("double", TYPE_DOUBLE);
        hash.put("byte[]", TYPE_BLOB);

        return hash;
    }

    /**
     * Empties X_LOG.
     */
    public void clearLog() {
        execSimpleQuery("DELETE FROM X_LOG");
    }

    /**
     * condition is raw SQL, and null deletes every row of the table named after the class.
     */
    public void clearTable(Class<?> c, String condition) {
        String cond = "";
        if (condition != null) {
            cond = " WHERE " + condition;
        }
        String table = c.getSimpleName();
        String query = "DELETE FROM " + table + cond;
        execSimpleQuery(query);
    }

    /**
     * Clearing instance makes the next getInstance open a new connection; an instance still held
     * elsewhere keeps its closed database.
     */
    public void closeConnection() {
        database.close();
        instance = null;
    }
}
