package unnamed;

/**
 * A compiled SQL statement that inserts, or updates and deletes (SqliteStatementWrapper).
 */
public interface SqlStatement {
    long executeInsert();

    int executeUpdateDelete();
}
