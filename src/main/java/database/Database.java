/*
 * Opens the app's single SQLite database and offers static helpers for reading and writing it.
 * Every helper goes through getDatabase, which makes the helper lazily and replaces it when the
 * app context changes; the schema runs only when the database file is first created. Reads come
 * back as lists of PostData with string values. Table names, column names, WHERE fragments and
 * ORDER BY text are put into the SQL as given, and only the values are bound as parameters.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvovio.app.App;
import com.melvovio.app.utils.PostData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The app's local database: one SQLiteOpenHelper on the app context, schema from assets/schema.sql. */
public final class Database {

    private static final String NAME = "event.db";
    /**
     * One helper for the whole process; access goes through the synchronized getDatabase.
     */
    private static Helper helper;

    private Database() {
    }

    private static final class Helper extends SQLiteOpenHelper {
        private final Context context;

        Helper(Context context) {
            // The version is 1, so SQLiteOpenHelper calls onCreate only when the database file
            // does not yet exist.
            super(context, NAME, null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try (InputStream in = context.getAssets().open("schema.sql")) {
                // Whole-line "--" comments are removed first so they cannot be joined to the
                // statement after them; the text is then cut at each semicolon and every non-blank
                // piece runs as its own statement.
                String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
                for (String statement : schema.split(";")) {
                    if (!statement.trim().isEmpty()) db.execSQL(statement);
                }
            } catch (IOException e) {
                // A missing schema asset stops database creation with an unchecked exception.
                throw new IllegalStateException("schema.sql missing", e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        // A new app context (each Robolectric test has its own) gets its own database.
        if (helper == null || helper.context != App.getContext()) {
            // The old helper is closed before it is replaced, so its connection is not left open.
            if (helper != null) helper.close();
            helper = new Helper(App.getContext());
        }
        // The first call on a new helper creates the file and runs onCreate.
        return helper.getWritableDatabase();
    }

    /** Runs a query with its values as parameters; every row as a PostData, without its NULL columns. */
    public static List<PostData> query(String sql, String... args) {
        List<PostData> rows = new ArrayList<>();
        try (Cursor c = getDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                PostData row = new PostData();
                // Every value is read as a string, and a NULL column is left out of the row
                // instead of being stored.
                for (int i = 0; i < c.getColumnCount(); i++) if (!c.isNull(i)) row.put(c.getColumnName(i), c.getString(i));
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The first row of {@code table} whose {@code column} equals {@code value}; an empty PostData when there is none.
     * {@code column} may end a partial WHERE clause, e.g. {@code "eventid == 'x' AND moduletypeid"}.
     */
    public static PostData findFirst(String table, String column, String value) {
        // A null value turns into IS NULL, because "= ?" can never match NULL in SQL.
        List<PostData> rows = value == null
                ? query("SELECT * FROM " + table + " WHERE " + column + " IS NULL LIMIT 1")
                : query("SELECT * FROM " + table + " WHERE " + column + " = ? LIMIT 1", value);
        // Callers get an empty PostData, never null, when nothing matches.
        return rows.isEmpty() ? new PostData() : rows.get(0);
    }

    /** The rows of {@code table} whose {@code column} equals {@code value}, in {@code orderBy} order. */
    public static List<PostData> selectOrdered(String table, String column, String value, String orderBy) {
        return query("SELECT * FROM " + table + " WHERE " + column + " = ? ORDER BY " + orderBy, value);
    }

    /** How many rows of {@code table} have {@code column} equal to {@code value}. */
    public static int count(String table, String column, String value) {
        // COUNT(*) always returns one row, so get(0) is always there; a null value is bound as the
        // text "null" through String.valueOf.
        return Integer.parseInt(query("SELECT COUNT(*) AS n FROM " + table + " WHERE " + column + " = ?",
                String.valueOf(value)).get(0).get("n"));
    }

    public static int countRows(String table) {
        return Integer.parseInt(query("SELECT COUNT(*) AS n FROM " + table).get(0).get("n"));
    }

    /** The first row matching {@code where} with its values as parameters; an empty PostData when there is none. */
    public static PostData getRowWithArgs(String table, String where, String[] args) {
        List<PostData> rows = query("SELECT * FROM " + table + " WHERE " + where + " LIMIT 1", args);
        return rows.isEmpty() ? new PostData() : rows.get(0);
    }

    /** Every row of {@code table} whose {@code column} (or partial WHERE clause) equals {@code value}. */
    public static List<PostData> getRows(String table, String column, String value) {
        // As in count, a null value becomes the text "null" and matches only that string.
        return query("SELECT * FROM " + table + " WHERE " + column + " = ?", String.valueOf(value));
    }

    public static int update(String table, ContentValues values, String where) {
        // The where clause must hold no "?" placeholders, because no arguments are bound.
        return update(table, values, where, null);
    }

    public static int update(String table, ContentValues values, String where, String[] args) {
        return getDatabase().update(table, values, where, args);
    }

    public static long insert(String table, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return getDatabase().insert(table, null, values);
    }

    public static int delete(String table, String column, String value) {
        // Deletes every row whose column equals the bound value and returns how many rows were
        // deleted.
        return getDatabase().delete(table, column + " = ?", new String[]{value});
    }

    private static String caller;

    /** Who opens the web pages that read the local data next ("app" for the app itself). */
    public static void setCaller(String name) {
        caller = name;
    }
}
