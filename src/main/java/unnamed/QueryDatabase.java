package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Evaluates the expression tokens of online map URL templates with SQLite: the expression may use
 * the tile's x, y and z, which are bound as parameters, e.g. "x*2" or "(1<<z)-1-y". One in-memory
 * database serves every map.
 */
public class QueryDatabase {
    private static QueryDatabase instance;
    public final SQLiteDatabase db;

    public QueryDatabase() {
        db = SQLiteDatabase.create(null);
    }

    public static synchronized QueryDatabase getInstance() {
        if (instance == null) instance = new QueryDatabase();
        return instance;
    }

    /** The expression's value as text; an empty string when it cannot be evaluated. */
    public synchronized String queryString(String expression, int x, int y, int z) {
        try (Cursor c = db.rawQuery("SELECT " + expression + " FROM (SELECT ? AS x, ? AS y, ? AS z)",
                new String[]{String.valueOf(x), String.valueOf(y), String.valueOf(z)})) {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        } catch (Exception e) {
            return "";
        }
    }
}
