/*
 * Builds and queries a SQLite database that maps integer EPSG codes to definition lines read from
 * the asset "proj4/nad/epsg". One adapter instance is created through the holder, and its
 * constructor and onCreate read Proj4Context, so setContext must run before getDatumDBAdapter. On
 * first creation or any version change the helper drops the table, recreates it and fills it in
 * one transaction. Callers must call open() before getEPSG; until then, after close(), or when the
 * code is absent, getEPSG returns null.
 */
package org.obrenix.proj4j.datum;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteClosable;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.obrenix.proj4j.Proj4Context;

/**
 * clase utilidad para acceder a la base de datos de definiciones EPSG
 */
public class EPSG_DB_Adapter {


    private static final String DATABASE_NAME = "epsg.db";
    private static final String DATABASE_TABLE_EPSG = "epsg";

    private static final String KEY_ID = "_id";
    private static final String KEY_EPSG = "params";

    /**
     * The EPSG code is the integer primary key, and params stores the whole matching asset line,
     * including its key.
     */
    private static final String TABLE_TILES_DDL =
            "CREATE TABLE IF NOT EXISTS "
                    + DATABASE_TABLE_EPSG
                    + " ("
                    + KEY_ID + " integer primary key" + ", "
                    + KEY_EPSG + " TEXT"
                    + " );";

    /**
     * Changing this number makes the helper call onUpgrade, which rebuilds and reloads the table.
     */
    private static final int DATABASE_VERSION = 6;
    private final OruxMapsDBOpenHelper dbHelper;
    /**
     * Stays null until open succeeds, and close resets it to null, which makes getEPSG return
     * null.
     */
    private SQLiteDatabase db;


    private EPSG_DB_Adapter() {
        // creamos si es necesario
        dbHelper = new OruxMapsDBOpenHelper(Proj4Context.getContext(), DATABASE_NAME, null, DATABASE_VERSION);

    }

    public static final class YoHolder {
        final static EPSG_DB_Adapter yo = new EPSG_DB_Adapter();

        private YoHolder() {
        }
    }

    public static EPSG_DB_Adapter getDatumDBAdapter() {
        return YoHolder.yo;
    }


    public static class OruxMapsDBOpenHelper extends SQLiteOpenHelper {

        public OruxMapsDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
        @Override
        public void onCreate(SQLiteDatabase _db) {

            // generamos tablas
            _db.execSQL("DROP TABLE IF EXISTS " + EPSG_DB_Adapter.DATABASE_TABLE_EPSG);
            _db.execSQL(EPSG_DB_Adapter.TABLE_TILES_DDL);
            initTable(_db,Proj4Context.getContext());


        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Existing rows are discarded whatever the old and new versions are.
            onCreate(db);

        }

    }

    private static void initTable(SQLiteDatabase _db, Context context) {
        BufferedReader br = null;
        // populate epsg table from the asset file
        try {
            _db.beginTransaction();

            br = new BufferedReader(new InputStreamReader(context.getAssets().open("proj4/nad/epsg")));

            // Only the first line is trimmed; later lines are used exactly as read.
            String line = br.readLine().trim();
            while (line != null) {
                if (!line.startsWith("#")) { // comment line


                    // Keys sit between the first '<' and first '>': for "<4326> +proj=longlat <>"
                    // startIndex is 0, endIndex 5, and substring(1,5) gives 4326.
                    int startIndex = line.indexOf('<');// start key
                    int endIndex = line.indexOf('>');// end key
                    if (startIndex >= 0 && endIndex >= 0 && endIndex > startIndex) {
                        int key = -1;
                        try {

                            key = Integer.parseInt(line.substring(startIndex + 1, endIndex));
                            insertDatum(_db, key, line);
                        } catch (NumberFormatException e) {
                            // skip lines with a non-numeric key
                        }


                    }

                }
                line = br.readLine();
            }
            // This is reached only after every line is read, so any exception rolls back all
            // inserted rows.
            _db.setTransactionSuccessful();
        } catch (Exception e) {
            // fail the creation so that it is tried again on the next open
            throw new SQLiteException("Unable to load EPSG definitions", e);
        } finally {
            // Commits if marked successful above, otherwise rolls back.
            _db.endTransaction();
            if (br != null)
                try {
                    br.close();
                } catch (IOException e) {
                    // ignored
                }
        }
    }


    /**
     * utilidad para insertar cada definicion EPSG
     */


    private static void insertDatum(SQLiteDatabase _db, int ellipseId, String params) throws SQLiteException {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, ellipseId);
        initialValues.put(KEY_EPSG, params);

        // CONFLICT_REPLACE means a later line with the same key overwrites the earlier row.
        _db.insertWithOnConflict(DATABASE_TABLE_EPSG, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);


    }

    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }

    }

    /**
     * busqueda de parametros EPSG por clave
     */
    public String getEPSG(String id) {

        String ellipseParam = null;
        if (db != null) {
            Cursor cursor = null;
            try {
                // The id is bound as text; SQLite applies the column's integer affinity when
                // comparing, so "4326" matches key 4326.
                cursor = db.query(DATABASE_TABLE_EPSG, null, KEY_ID + "=?", new String[]{id}, null, null, null);

                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    // With all columns selected in table order (_id, params), index 1 is the
                    // params text.
                    ellipseParam = cursor.getString(1);
                }
            } catch (Exception e) {
                // ignored, returns what was found
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return ellipseParam;
    }

    public void open() throws SQLiteException {
        try {
            // The first call creates or upgrades the database through the helper; on failure db
            // keeps its previous value.
            db = dbHelper.getReadableDatabase();
        } catch (SQLiteException ex) {
            // db stays unopened
        }

    }

}
