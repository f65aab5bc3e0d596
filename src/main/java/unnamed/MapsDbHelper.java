package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.Date;

public class MapsDbHelper extends SQLiteOpenHelper {

    public static class DatabaseContext extends ContextWrapper {
        public DatabaseContext(Context base) {
            super(base);
        }

        @Override
        public File getDatabasePath(String name)  {
            // Places databases under the app storage folder instead of the default database path.
            File result = new File(Aplicacion.instance.getStorageDir() + AppConstants.DB_FOLDER, name);
            return result;
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                                                   DatabaseErrorHandler errorHandler) {
            return openOrCreateDatabase(name, mode, factory);
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
            // Mode, factory and error handler are ignored; the file is opened or created at the
            // path above.
            SQLiteDatabase result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
            return result;
        }
    }
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "oruxmapstracks.db";
    public static MapsDbHelper instance;

    public static synchronized MapsDbHelper getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the singleton never keeps an activity alive.
            instance = new MapsDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    public static void closeInstance() {
        if (instance != null) {
            try {
                // The instance is kept. Later calls to getReadableDatabase reopen the database
                // through the helper.
                instance.close();
            } catch (Exception ignored) {

            }
        }

    }


    public MapsDbHelper(Context context) {
        super(new DatabaseContext(context), DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Creates no tables; the pois and tracks_wpts tables must already exist in the file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public Cursor getTrackPois(long trk){
        SQLiteDatabase db = this.getReadableDatabase();
        String queryWpt="SELECT wpt FROM tracks_wpts WHERE trk="+trk;
        // Points linked through poitrack plus points linked through tracks_wpts. UNION drops
        // duplicate rows.
        Cursor c = db.rawQuery("SELECT * FROM pois WHERE poitrack=" + trk + " UNION SELECT * FROM pois WHERE _id IN (" + queryWpt + ")", null);
        return c;
    }

    public Cursor queryPois(String selection, String[]args, String orderby){
        SQLiteDatabase db = this.getReadableDatabase();
        // cursorToPoint reads these columns by position, so their order must stay in step with it.
        Cursor c = db.query(true,"pois",
                new String[]{"_id","poiname","poidescr","poilat","poilon","poialt","poitime",
                        "poitipo","poiuri","poitrack","poicache","poifounddate","poinotes",
                        "poiurl","poiurlname","poifolder","poiciudad","poipais",
                        "poiidserver","poiuser","poiuserid","poima_z","poimi_z","poicolor",
                        "poix_p","poiy_p","poix_a","poiy_a"},
                selection,args,
                null,null,orderby,null);
        return c;
    }

    public Waypoint cursorToPoint(Cursor cursor){

        Waypoint poi=null;
        // poitipo 2 builds a PoiRecord with cache, URL and notes fields. The modified date is set
        // only when poifounddate is non-zero.
        if (cursor.getInt(7)==2){
            // Column 4 (poilon) is passed before column 3 (poilat).
            poi= new PoiRecord(null,0,0,cursor.getDouble(4),cursor.getDouble(3),(float)cursor.getDouble(5),new Date(cursor.getLong(6)),cursor.getInt(7),cursor.getString(1),cursor.getString(2),cursor.getString(10),cursor.getString(14),cursor.getString(13),cursor.getString(12),null);
            long upDate = cursor.getLong(11);
            if (upDate != 0)
                ((PoiRecord)poi).setModified(new Date(cursor.getLong(11)));
        }else{
            String photoPath=cursor.getString(8);
            // A non-empty poiuri makes a GeoPhoto, whose variant comes from poicolor (23).
            if (photoPath != null && !photoPath.isEmpty()){
                poi = new GeoPhoto(null,0,0,cursor.getDouble(4),cursor.getDouble(3),(float)cursor.getDouble(5),new Date(cursor.getLong(6)),cursor.getInt(7),cursor.getString(1),cursor.getString(2));
                ((GeoPhoto)poi).imagePath=photoPath;
                ((GeoPhoto)poi).variant=cursor.getInt(23);
            }else
                poi = new Waypoint(null,0,0,cursor.getDouble(4),cursor.getDouble(3),(float)cursor.getDouble(5),new Date(cursor.getLong(6)),cursor.getInt(7),cursor.getString(1),cursor.getString(2));
        }
        poi.typeLabel = Waypoint.getTypeRegistry().getTypeById(poi.type).label;
        poi.id=cursor.getLong(0);
        // poitrack fills both trackId and a one-element trackIds array.
        poi.linkedTrackIds = new long[]{poi.trackId=cursor.getLong(9)};
        poi.setFolder(cursor.getString(15));
        poi.serverId=cursor.getInt(18);
        poi.city=cursor.getString(16);
        poi.country=cursor.getString(17);
        poi.user=cursor.getString(19);

        poi.maxZoom=cursor.getInt(21);
        poi.minZoom=cursor.getInt(22);
        poi.pointX=cursor.getFloat(24);
        poi.pointY=cursor.getFloat(25);
        poi.axisX=cursor.getInt(26)>0;
        poi.axisY=cursor.getInt(27)>0;
        // Points in an unknown folder go to the default one
        if ((poi.folder == null) || !WptFolders.getFolderIdSet().contains(poi.folder))
            poi.setFolder("---");
        return poi;
    }

}
