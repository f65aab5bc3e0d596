/*
 * Adapts a framework SQLiteStatement to SqlStatement: binding comes from FrameworkSQLiteProgram,
 * and insert and update/delete execution go straight to the kept statement.
 */
package unnamed;

import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.framework.FrameworkSQLiteProgram;

public class SqliteStatementWrapper extends FrameworkSQLiteProgram implements SqlStatement {
    public final SQLiteStatement statement;
    public SqliteStatementWrapper(SQLiteStatement delegate) {
        super(delegate);
        this.statement = delegate;
    }

    @Override
    public long executeInsert() {
        return statement.executeInsert();
    }

    @Override
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }
}
