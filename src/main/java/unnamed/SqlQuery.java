/*
 * Holds SQL text and an optional argument array for the SupportSQLite API. bindTo binds each
 * argument according to its Java type at 1-based positions, and getArgCount reports how many there
 * are.
 */
package unnamed;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

public final class SqlQuery implements SupportSQLiteQuery {
    public final String sql;
    public final Object[] bindArgs;

    public SqlQuery(String query) {
        this(query, null);
    }

    public SqlQuery(String query, Object[] bindArgs) {
        this.sql = query;
        this.bindArgs = bindArgs;
    }

    /**
     * Float is widened to double. Long, Integer, Short and Byte bind as long, and Boolean binds as
     * 1 or 0. Any other type throws IllegalArgumentException.
     */
    public static void bindArg(SupportSQLiteProgram statement, int index, Object arg) {
        if (arg == null) {
            statement.bindNull(index);
        } else if (arg instanceof byte[]) {
            statement.bindBlob(index, (byte[]) arg);
        } else if (arg instanceof Float) {
            statement.bindDouble(index, ((Float) arg).floatValue());
        } else if (arg instanceof Double) {
            statement.bindDouble(index, ((Double) arg).doubleValue());
        } else if (arg instanceof Long) {
            statement.bindLong(index, ((Long) arg).longValue());
        } else if (arg instanceof Integer) {
            statement.bindLong(index, ((Integer) arg).intValue());
        } else if (arg instanceof Short) {
            statement.bindLong(index, ((Short) arg).shortValue());
        } else if (arg instanceof Byte) {
            statement.bindLong(index, ((Byte) arg).byteValue());
        } else if (arg instanceof String) {
            statement.bindString(index, (String) arg);
        } else if (arg instanceof Boolean) {
            statement.bindLong(index, ((Boolean) arg).booleanValue() ? 1 : 0);
        } else {
            throw new IllegalArgumentException(
                    "Cannot bind " + arg + " at index " + index + " Supported types: null, byte[], float, double,"
                            + " long, int, short, byte, string");
        }
    }

    /**
     * A null array binds nothing. Element i goes to parameter i + 1, because statement parameters
     * start at 1.
     */
    public static void bindAll(SupportSQLiteProgram statement, Object[] args) {
        if (args == null) {
            return;
        }
        for (int i = 0, len = args.length; i < len; i++) {
            bindArg(statement, i + 1, args[i]);
        }
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public void bindTo(SupportSQLiteProgram instance) {
        bindAll(instance, bindArgs);
    }

    @Override
    public int getArgCount() {
        // A query built without arguments reports 0.
        return bindArgs == null ? 0 : bindArgs.length;
    }
}
