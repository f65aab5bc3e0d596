package unnamed;

import android.database.sqlite.SQLiteStatement;

/**
 * Keeps the typed SQLiteStatement next to the base program so insert and update/delete calls go
 * straight to it.
 */
public class SqliteStatementWrapper extends SqliteProgramWrapper implements SqlStatement {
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
