/*
 * Static pass-throughs to SQLiteDatabase and SQLiteOpenHelper, each forwarding its arguments to
 * one platform call and returning that call's result unchanged.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.CancellationSignal;

import java.io.File;

public abstract class SqliteCompat{
    static public boolean deleteDatabaseFile(File db_file) {
        return SQLiteDatabase.deleteDatabase(db_file);
    }

    static public boolean isWriteAheadLoggingEnabled(SQLiteDatabase db) {
        return db.isWriteAheadLoggingEnabled();
    }

    /**
     * Takes the cursor factory last and passes it first to rawQueryWithFactory; the other
     * arguments keep their order.
     */
    static public Cursor rawQueryWithSignal(SQLiteDatabase db, String query,
                                       String[] selectionArgs, String editTable,
                                       CancellationSignal cancellationSignal,
                                       SQLiteDatabase.CursorFactory factory) {
        return db.rawQueryWithFactory(factory,query,selectionArgs, editTable, cancellationSignal);
    }

    static public void setWriteAheadLogging(SQLiteOpenHelper helper,boolean enable){
            helper.setWriteAheadLoggingEnabled(enable);
    }

}
