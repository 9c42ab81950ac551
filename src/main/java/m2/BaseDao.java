/*
 * Wraps one SQLiteDatabase and one table name for subclasses. Where-maps are turned into "col = ?"
 * clauses with bound arguments, and value maps are turned into ContentValues. delete, insertValues
 * and update are the shared write paths.
 */
package m2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plain access to one table: every value goes in as a parameter.
 */
public class BaseDao {

    protected SQLiteDatabase db;

    protected String table;

    public BaseDao(SQLiteDatabase db, String table) {
        this.db = db;
        this.table = table;
    }

    protected String joinColumns(List<String> columns) {
        return TextUtils.join(", ", columns);
    }

    /**
     * The strings in args bind to the ? placeholders in their list order. Their count must match
     * the placeholders in sql.
     */
    protected Cursor rawQuery(String sql, List<String> args) {
        return db.rawQuery(sql, args.toArray(new String[0]));
    }

    /** Builds "k1 = ? AND k2 = ?" and adds the values to args. */
    private String where(Map<String, String> where, List<String> args) {
        // Each key and its value are added in the same pass. Placeholders and arguments therefore
        // stay aligned, even though a HashMap iterates in no fixed order. For example, {a=1, b=2}
        // may give "b = ? AND a = ?" with args [2, 1].
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, String> e : where.entrySet()) {
            parts.add(e.getKey() + " = ?");
            args.add(e.getValue());
        }
        return TextUtils.join(" AND ", parts);
    }

    protected int delete(Map<String, String> where) {
        List<String> args = new ArrayList<>();
        // Returns the number of rows removed, which is 0 when nothing matched.
        return db.delete(table, where(where, args), args.toArray(new String[0]));
    }

    protected long insertValues(Map<String, ?> values) {
        // insertOrThrow raises SQLException when the insert fails, such as on a constraint
        // violation, rather than returning -1.
        return db.insertOrThrow(table, null, toContentValues(values));
    }

    protected int update(Map<String, ?> set, Map<String, String> where) {
        List<String> args = new ArrayList<>();
        // Returns the number of rows changed. SettingsTable relies on a 0 here to decide to insert
        // instead.
        return db.update(table, toContentValues(set), where(where, args), args.toArray(new String[0]));
    }

    private static ContentValues toContentValues(Map<String, ?> values) {
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, ?> e : values.entrySet()) {
            Object v = e.getValue();
            // Both a null map value and a missing key leave no value, but null writes an explicit
            // SQL NULL into that column.
            if (v == null) {
                cv.putNull(e.getKey());
            } else if (v instanceof Integer) {
                cv.put(e.getKey(), (Integer) v);
            } else if (v instanceof Long) {
                cv.put(e.getKey(), (Long) v);
            } else if (v instanceof Float) {
                cv.put(e.getKey(), (Float) v);
            } else if (v instanceof Double) {
                cv.put(e.getKey(), (Double) v);
            } else {
                // Any other type is stored as its toString text. A String goes in unchanged, and
                // Boolean true becomes "true".
                cv.put(e.getKey(), v.toString());
            }
        }
        return cv;
    }
}
