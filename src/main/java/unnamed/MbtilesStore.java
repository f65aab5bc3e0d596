package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MbtilesStore {

    public static final String[] TILE_DATA_COLUMNS = new String[] { "tile_data" };
    public final String path;
    public SQLiteDatabase db;

    public MbtilesStore(String path) {
        this.path = path;
    }

    public void addMetadata(MetadataBuilder builder) {
        try {
            // Required entries are written before extra entries. Since name is the primary key and
            // conflicts replace, an extra entry with the same name overwrites the required one.
            for (Map.Entry<String, String> entry : builder.getEntries()) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("name", entry.getKey());
                    cv.put("value", entry.getValue());
                    db.insertWithOnConflict("metadata", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                } catch (Exception e1) {
                    // Rethrowing lets the outer catch stop the whole loop, so entries after the
                    // first failing insert are not written. Nothing is thrown to the caller.
                    throw new RuntimeException("Add metadata failed.", e1);
                }
            }
            for (Map.Entry<String, String> entry : builder.getExtraEntries()) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("name", entry.getKey());
                    cv.put("value", entry.getValue());
                    db.insertWithOnConflict("metadata", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                } catch (Exception e1) {
                    throw new RuntimeException("Add metadata failed.", e1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Add a tile with the given parameters. Note, the row y here follows the
     * Google Tilemap Coordinates, e.g. "from the top" in terms of the Mercator
     * projection.
     *
     * @param zoom
     *            The zoom level
     * @param tx
     *            The tile's x position at that zoom level
     * @param ty
     *            The tile's y position at that zoom level
     * @param data
     *            The actual content of the tile, e.g. a PNG image
     */
    public void addTile(int zoom, long tx, long ty, byte[] data) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("zoom_level", zoom);
            // MBTiles stores rows counted from the bottom, so the top-down y is flipped as row =
            // 2^zoom - 1 - ty. For example, zoom 2 and ty 0 give row 3. The shift is done on a
            // long, so it stays exact for zoom up to 62.
            cv.put("tile_row", (1L << zoom) - 1 - ty);
            cv.put("tile_column", tx);
            cv.put("tile_data", data);
            db.insertWithOnConflict("tiles", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void fillBounds(double[] bounds, double south, double north, double west, double east) {
        // Any out-of-range or inverted box is rejected without touching the array, so the caller's
        // defaults survive. Only latitudes within ±90 and longitudes within ±360 are accepted, and
        // west must be below east.
        if ((south >= north) || (south < -90.0) || (north > 90.0) || (west >= east) || (west < -360) || (east > 360))
            return;
        // Resulting layout is [south, north, west, east]. Only the longitudes go through
        // normalizeLongitude.
        bounds[2] = MapProjection.normalizeLongitude(west);
        bounds[3] = MapProjection.normalizeLongitude(east);
        bounds[0] = south;
        bounds[1] = north;
    }

    /**
     * Close the underlying database containing the tiles.
     */
    public void close2() {
        if (db != null) {
            try {
                db.close();
            } catch (SQLiteException e) {
            }
            // Cleared even if close threw, so later calls see the store as closed.
            db = null;
        }
    }

    /**
     * Create the necessary schema first before we add any tile.
     */
    public boolean open() {
        try {
            // Creates the file if it is missing. The CREATE ... IF NOT EXISTS statements make
            // repeated opens of an existing tileset harmless.
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY
                    | SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            db.execSQL("CREATE TABLE IF NOT EXISTS metadata (name text primary key, value text)");
            db.execSQL("CREATE TABLE IF NOT EXISTS tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob, PRIMARY KEY (zoom_level, tile_column, tile_row))");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS tiles_idx on tiles (zoom_level, tile_column, tile_row)");
            return true;
        } catch (Exception e) {
            // Any failure, including in the schema statements, is reported only as false.
            return false;
        }
    }

    /**
     * Search for a tile at the DB and return whether that tile exists in the
     * database.
     *
     * @param x
     *            The x coordinate following the Google Tilemap specification,
     *            e.g. "from the left"
     * @param y
     *            The y coordinate following the Google Tilemap specification,
     *            e.g. "from the top"
     * @param z
     *            The zoom level
     */
    public synchronized boolean hasTile(long x, long y, int z) {
        // Returns false both when the database is closed and when the query fails, so a failure
        // looks like a missing tile.
        if (db == null) {
            return false;
        }
        try {
            // Tile row numbers in the database follow TME specification, not GTC!
            long count = DatabaseUtils.longForQuery(db,
                    "SELECT COUNT (*) FROM tiles WHERE tile_column=? AND tile_row=? AND zoom_level=?", new String[] {
                            String.valueOf(x), String.valueOf((1L << z) - 1 - y), String.valueOf(z) });
            return count > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The attributation value as found in the metadata.
     *
     * @return A non-null value if everything went strict ok and the attribution
     *         was found, <code>null</code> otherwise.
     */
    public String getAttribution() {
        if (db != null) {
            // Only the first matching row is read. A missing row, a closed database or a query
            // error all yield null.
            try (Cursor c = db
                    .query("metadata", new String[] { "value" }, "name='attribution'", null, null, null, null)) {
                if (c.getCount() > 0) {
                    c.moveToNext();
                    return c.getString(0);
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * The bounds value as found in the metadata.
     *
     * @return a bounding box in the format of [ south, north, west, east ]
     */
    public double[] getBounds() {
        // [ minlat, maxlat, minlon, maxlon ]
        double[] bounds = { -85.0, 85.0, -180.0, 180.0 };

        if (db != null) {
            try (Cursor c = db.query("metadata", new String[] { "value" }, "name='bounds'", null, null, null, null)) {
                if (c.getCount() > 0) {
                    c.moveToNext();
                    String v = c.getString(0);
                    if (v != null) {
                        String[] arr = v.split(",");
                        if (arr.length == 4) {
                            try {
                                // Metadata bounds are stored as "west,south,east,north" (see
                                // Bounds.toString), so indices 1, 3, 0, 2 reorder them into
                                // fillBounds' south, north, west, east.
                                fillBounds(bounds, Double.parseDouble(arr[1]), Double.parseDouble(arr[3]),
                                        Double.parseDouble(arr[0]), Double.parseDouble(arr[2]));
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return bounds;
    }

    /**
     * Retrieve a tile from the underlying database and compute the image data.
     *
     * @param x
     *            The x tile number in the usual coordinate system (Google
     *            Maps/ OpenStreetMap/ Mercator)
     * @param y
     *            The y tile number in the usual coordinate system (Google
     *            Maps/ OpenStreetMap/ Mercator)
     * @param zoom
     *            The zoom level for which the tile is requested
     * @param tileSize
     *            The width and height of the decoded bitmap
     * @return A tile containing the image data
     */
    public Bitmap getTileBitmap(int x, int y, int zoom, int tileSize) {
        if (db == null) {
            return null;
        }
        Bitmap bmp = null;
        // The flip here uses an int shift, (1 << zoom) - 1 - y. For example, zoom 4 and y 0 give
        // tile_row 15.
        StringBuilder b = new StringBuilder().append("tile_column=").append(x).append(" AND tile_row=")
                .append(((1 << zoom) - 1) - y).append(" AND zoom_level=").append(zoom);
        try (Cursor c = db.query("tiles", TILE_DATA_COLUMNS, b.toString(), null, null, null, null)) {
            if (c.getCount() > 0) {
                c.moveToNext();
                byte[] ba = c.getBlob(0); // tile data from DB

                bmp = Tile.decodeBytes(ba, tileSize, tileSize);
            }
        } catch (Exception e) {
        }
        return bmp;
    }

    /**
     * Retrieve a tile from the mbtiles DB and return a byte array containing
     * the encoded image data.
     *
     * @param x
     *            The x coordinate following the Google Tilemap specification,
     *            e.g. "from the left"
     * @param y
     *            The y coordinate following the Google Tilemap specification,
     *            e.g. "from the top"
     * @param z
     *            The zoom level
     * @return The tile's image data
     */
    public byte[] getTileData(int x, int y, int z) {
        byte[] ba = null;
        if (db == null) {
            return null;
        }
        // Same int-based row flip as getTileBitmap. If the cursor has no row, null is returned
        // rather than an empty array.
        try (Cursor c = db.query("tiles", TILE_DATA_COLUMNS,
                "tile_column=" + x + " AND tile_row=" + ((1 << z) - 1 - y) + " AND zoom_level=" + z, null, null, null,
                null)) {
            if (c.getCount() > 0) {
                c.moveToNext();
                ba = c.getBlob(0);
            }
        } catch (Exception e) {
        }
        return ba;
    }

    /**
     * Retrieve a tile size from the first tile.
     */
    public int getTileSize() {
        if (db == null) {
            return 0;
        }
        int tsize = 0;
        Bitmap bmp = null;
        // Only the first tile in the table is sampled. The size stays 0 when there are no tiles,
        // decoding fails or the tile is not square.
        try (Cursor c = db.rawQuery("SELECT tile_data FROM tiles LIMIT 1", null)) {
            if (c.getCount() > 0) {
                c.moveToNext();
                byte[] data = c.getBlob(0); // tile data from DB
                bmp = BitmapDecoder.decode(data, 0, data.length);
            }
        } catch (Exception e) {
        }

        if (bmp != null) {
            int width = bmp.getHeight();
            if (bmp.getWidth() == width) { // we should have a square tile...
                tsize = width;
            }
            // The sample bitmap is only needed for its dimensions and is released before
            // returning.
            BitmapUtils.recycle(bmp);
        }
        return tsize;
    }

    public int[] getZoomRange() {
        // Defaults 0..21 apply when the database is closed. Otherwise each bound falls back to its
        // default only if its query fails or returns no row.
        int[] zoom = { 0, 21 };
        if (db != null) {
            zoom[1] = queryIntValue(db, "MAX(zoom_level)", 21);
            zoom[0] = queryIntValue(db, "MIN(zoom_level)", 0);
        }

        return zoom;
    }

    public final int queryIntValue(SQLiteDatabase db2, String expression, int dval) {
        int value = dval;
        // The expression is passed as a column, so aggregates like MAX(zoom_level) run over the
        // whole tiles table.
        try (Cursor c = db2.query("tiles", new String[] { expression }, null, null, null, null, null)) {
            if (c.getCount() > 0) {
                c.moveToNext();
                value = c.getInt(0);
            }
        } catch (Exception e) {
        }
        return value;
    }

    public boolean hasVectorFormat() {
        boolean res = false;
        if (db != null) {
            try (Cursor c = db.query("metadata", new String[] { "value" }, "name='format'", null, null, null, null)) {
                if (c.getCount() > 0) {
                    c.moveToNext();
                    String format = c.getString(0);
                    if (format != null) {
                        // "pbf" and "mvt" match case-insensitively, while the MIME type must match
                        // exactly.
                        if ("pbf".equalsIgnoreCase(format) || "mvt".equalsIgnoreCase(format)
                                || "application/vnd.mapbox-vector-tile".equals(format)) {
                            res = true;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * Open the tileset read-only. If that fails because the database needs a
     * write, it is opened read-write once, closed and opened read-only again.
     */
    public void openForWriting() {
        // Opens read-only. Only an SQLiteException whose message reports a write to a readonly
        // database is handled. One with any other message, or with no message, is rethrown.
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY
                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException e) {
            String message = e.getMessage();
            if (message == null)
                throw e;
            if (message.contains("attempt to write a readonly database")) {
                // A single read-write open lets SQLite do the write it needs. The handle is then
                // closed and the file reopened read-only, so db ends up read-only.
                db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE
                        | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                db.close();
                db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY
                        | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            } else
                throw e;
        }
    }

    public static class Bounds {
        public double west;
        public double east;
        public double south;
        public double north;

        public Bounds(double west, double south, double east, double north) {
            this.west = west;
            this.east = east;
            this.south = south;
            this.north = north;

            // limit to epsg3857
            if (west < -180.0) {
                this.west = -180.0;
            }
            if (south < -85.0) {
                this.south = -85.0;
            }
            if (east > 180.0) {
                this.east = 180.0;
            }
            if (north > 85.0) {
                this.north = 85.0;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj != null) {
                // Two objects are equal when their "west,south,east,north" strings match.
                return obj.toString().equals(this.toString());
            }
            return false;
        }

        @Override
        public String toString() {
            // This order is what getBounds expects when parsing the 'bounds' metadata row.
            return west + "," + south + "," + east + "," + north;
        }
    }

    public static class MetadataBuilder {

        public Map<String, String> entries = new HashMap<String, String>();
        public Set<String> requiredKeys = new HashSet<String>();
        public Map<String, String> extraEntries;

        public MetadataBuilder() {
            // Every required key gets a default, so a builder with no setter calls still yields a
            // complete metadata set.
            addRequiredKeys();
            // The default name includes the current time in milliseconds.
            setName("tilesetDefinedAt" + System.currentTimeMillis());
            setType(LayerType.BASE_LAYER);
            setVersion("0");
            setDescription("n/a");
            setFormat(TileFormat.JPG);
            setBoundsCoords(-180, -85, 180, 85);
            setAttribution("");
            // Created after the defaults. The setters only write to entries, never to
            // extraEntries.
            extraEntries = new HashMap<String, String>();
        }

        public Set<Map.Entry<String, String>> getExtraEntries() {
            return extraEntries.entrySet();
        }

        public Set<Map.Entry<String, String>> getEntries() {
            return entries.entrySet();
        }

        public final void addRequiredKeys() {
            this.requiredKeys.add("name");
            this.requiredKeys.add("type");
            this.requiredKeys.add("version");
            this.requiredKeys.add("description");
            this.requiredKeys.add("format");
            this.requiredKeys.add("bounds");
            this.requiredKeys.add("attribution");

        }

        public MetadataBuilder setAttribution(String attribution) {
            this.entries.put("attribution", attribution);

            return this;
        }

        public MetadataBuilder setFormat(TileFormat format) {
            this.entries.put("format", format.toString());
            return this;

        }

        public MetadataBuilder setBoundsCoords(double west, double south, double east, double north) {
            return setBounds(new Bounds(west, south, east, north));
        }

        public MetadataBuilder setBounds(Bounds bounds) {
            this.entries.put("bounds", bounds.toString());

            return this;
        }

        public MetadataBuilder setDescription(String description) {
            this.entries.put("description", description);
            return this;
        }

        public MetadataBuilder setName(String name) {
            this.entries.put("name", name);
            return this;
        }

        public MetadataBuilder setType(LayerType type) {
            this.entries.put("type", type.toString());
            return this;
        }

        public MetadataBuilder setVersion(String version) {
            this.entries.put("version", version);
            return this;
        }
    }

    public static enum LayerType {

        /**
         * The label, not the constant name, is what setType stores in the metadata.
         */
        OVERLAY("overlay"), BASE_LAYER("baselayer");
        public String label;

        private LayerType(String label) {
            this.label = label;
        }

        public static LayerType[] getAll() {
            return new LayerType[] { OVERLAY, BASE_LAYER };
        }

        @Override
        public String toString() {
            return this.label;
        }

    }

    public static enum TileFormat {
        PNG, JPG;
        public static TileFormat[] getAll() {
            return new TileFormat[] { PNG, JPG };
        }

        @Override
        public String toString() {
            // Lower-cased names ("png", "jpg") are what setFormat stores as the format value.
            return this.name().toLowerCase();
        }
    }
}
