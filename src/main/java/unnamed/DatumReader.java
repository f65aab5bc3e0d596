package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;

/**
 * Reads the built-in datums from the "datums" table of datums.db. The table is filled from the
 * datums.txt asset (DatumTable.recreateDatums) when the database is created or its version raised.
 */
public class DatumReader {
    private static final String DATABASE_NAME = "datums.db";
    private static final int DATABASE_VERSION = 1;

    private SQLiteDatabase db;

    public void open() {
        db = new Helper(Aplicacion.instance).getReadableDatabase();
    }

    /** The datums in table order; null when the database is not open. */
    public Datum[] read() {
        if (db == null) {
            return null;
        }
        ArrayList<Datum> list = new ArrayList<>();
        try (Cursor c = db.query("datums", new String[]{"datum_name", "datum_reg", "datum_ell", "datum_dx",
                "datum_dy", "datum_dz", "datum_rx", "datum_ry", "datum_rz", "datum_e"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                list.add(new Datum(c.getString(0), c.getString(1), c.getString(2), c.getDouble(3), c.getDouble(4),
                        c.getDouble(5), c.getDouble(6), c.getDouble(7), c.getDouble(8), c.getDouble(9)));
            }
        }
        return list.toArray(new Datum[0]);
    }

    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DatumTable.recreateDatums(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DatumTable.recreateDatums(db);
        }
    }
}
