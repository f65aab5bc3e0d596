/*
 * Opens a POI database and answers area queries with SQL built at run time. The constructor reads
 * the metadata rows into info and checks the schema once, choosing the position columns and
 * whether categories come from a mapping table; find uses those choices on every query. The four
 * query methods turn their filter into accepted categories and, for the tile forms, the circle
 * into a bounding box plus a distance check per row.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A POI file: an SQLite database with tables metadata, poi_categories, poi_index (positions),
 * poi_data (tags as "key=value" lines) and, from version 3, poi_category_map. Version 2 files
 * keep the position as minLat/minLon of an R-tree and the category in poi_data.
 */
public class FileSourceImpl implements MapDataSource, LegacyMapDataSource {
    public final SQLiteDatabase db;
    public final String filePath;
    /**
     * Filled from the metadata rows; getProvider and getSettingsSnapshot build their results from
     * it on each call.
     */
    public final SettingsBuilder info = new SettingsBuilder();
    public PoiCategoryLoader categories;
    /**
     * Column names put straight into the SQL; switched to minLat and minLon when poi_index has no
     * lat column.
     */
    public String latColumn = "lat", lonColumn = "lon";
    public boolean categoryMap;

    public FileSourceImpl(String filePath, boolean readOnly) {
        this.filePath = filePath;
        db = SQLiteDatabase.openDatabase(filePath, null, readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE);
        info.filePath = filePath;
        try (Cursor c = db.rawQuery("SELECT name, value FROM metadata", null)) {
            while (c.moveToNext()) readMetadata(c.getString(0), c.getString(1));
        }
        List<String> indexColumns = columns("poi_index");
        if (!indexColumns.contains("lat")) {
            latColumn = "minLat";
            lonColumn = "minLon";
        }
        categoryMap = !columns("poi_category_map").isEmpty();
    }

    public void readMetadata(String name, String value) {
        // A null value leaves the field at its default; unknown names fall through to the empty
        // default case.
        if (value == null) return;
        try {
            switch (name) {
                case "bounds":
                    String[] b = value.split(",");
                    // Four comma-separated numbers go to the constructor in file order; fewer
                    // parts or a bad number throw and are caught below.
                    info.settings = new GeoBoundingBox(Double.parseDouble(b[0]), Double.parseDouble(b[1]), Double.parseDouble(b[2]), Double.parseDouble(b[3]));
                    break;
                case "comment": info.name = value; break;
                case "date": info.lastModified = Long.parseLong(value); break;
                case "version": info.count = Integer.parseInt(value); break;
                case "ways": info.enabled = Boolean.parseBoolean(value); break;
                case "writer": info.description = value; break;
                default:
            }
        } catch (RuntimeException e) {
            // a malformed value leaves the default
        }
    }

    public List<String> columns(String table) {
        List<String> names = new ArrayList<>();
        // Each row of table_info carries the column name at index 1.
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }

    @Override
    public PoiCategoryLoader getMetadata() {
        // Created on the first call and reused, so getElementProvider and find share one loader.
        if (categories == null) categories = new PoiCategoryLoader(db);
        return categories;
    }

    @Override
    public PoiCategoryLoader getElementProvider() {
        return getMetadata();
    }

    @Override
    public PoiFileInfo getProvider() {
        // A fresh PoiFileInfo is built from the current info fields on every call.
        PoiFileInfoBuilder b = new PoiFileInfoBuilder();
        b.bounds = info.settings;
        b.name = info.name;
        b.timestamp = info.lastModified;
        b.index = info.count;
        b.enabled = info.enabled;
        b.description = info.description;
        return b.build();
    }

    @Override
    public SettingsSnapshot getSettingsSnapshot() {
        return info.build();
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        db.close();
    }

    @Override
    public Collection queryFeatures(GeoBoundingBox box, PoiCategoryFilter filter, List patterns, LatLonPoint orderBy, int limit, boolean withCategories, boolean allPatterns) {
        return find(box, filter == null ? null : filter.getAcceptedCategories(), patterns, orderBy, limit, allPatterns, null, 0);
    }

    @Override
    public Collection queryFeatures(GeoBoundingBox box, LegacyFilter filter, List patterns, LatLonPoint orderBy, int limit, boolean allPatterns) {
        // The legacy filter is cast to PoiCategoryFilter, so any other implementation throws
        // ClassCastException.
        return find(box, filter == null ? null : ((PoiCategoryFilter) filter).getAcceptedCategories(), patterns, orderBy, limit, allPatterns, null, 0);
    }

    @Override
    public Collection queryTiles(LatLonPoint center, int distance, PoiCategoryFilter filter, List patterns, LatLonPoint orderBy, int limit, boolean withCategories, boolean allPatterns) {
        // The box is only a prefilter; center and distance make find drop rows outside the circle.
        return find(around(center, distance), filter == null ? null : filter.getAcceptedCategories(), patterns, orderBy, limit, allPatterns, center, distance);
    }

    @Override
    public Collection queryTiles(LatLonPoint center, int distance, LegacyFilter filter, List patterns, LatLonPoint orderBy, int limit, boolean allPatterns) {
        return find(around(center, distance), filter == null ? null : ((PoiCategoryFilter) filter).getAcceptedCategories(), patterns, orderBy, limit, allPatterns, center, distance);
    }

    /** The box that holds the circle of distance metres around center. */
    public static GeoBoundingBox around(LatLonPoint center, int distance) {
        // About 111320 m per degree of latitude, with longitude degrees shrinking by
        // cos(latitude). Example: 1000 m at latitude 60 gives dLat 0.00898 and dLon 0.01797.
        double dLat = distance / 111320.0;
        // The floor of 0.01 keeps the divisor non-zero at the poles, where dLon becomes 100 times
        // dLat.
        double dLon = dLat / Math.max(0.01, Math.cos(Math.toRadians(center.latitude)));
        return new GeoBoundingBox(center.latitude - dLat, center.longitude - dLon, center.latitude + dLat, center.longitude + dLon);
    }

    /**
     * POIs in the box, of the given categories (null: any), whose data holds every pattern
     * (allPatterns) or any of them; nearest to orderBy first, at most limit.
     */
    public List<PoiItem> find(GeoBoundingBox box, Collection<PoiCategory> cats, List patterns, LatLonPoint orderBy, int limit, boolean allPatterns, LatLonPoint center, int distance) {
        List<String> args = new ArrayList<>();
        String category = categoryMap ? "poi_category_map.category" : "poi_data.category";
        StringBuilder sql = new StringBuilder("SELECT poi_index.id, poi_index." + latColumn + ", poi_index." + lonColumn + ", poi_data.data, " + category
                + " FROM poi_index JOIN poi_data ON poi_index.id = poi_data.id");
        // The extra join returns one row per mapped category, so a POI in several categories can
        // come back more than once.
        if (categoryMap) sql.append(" JOIN poi_category_map ON poi_index.id = poi_category_map.id");
        sql.append(" WHERE poi_index.").append(latColumn).append(" <= ? AND poi_index.").append(lonColumn).append(" <= ? AND poi_index.")
                .append(latColumn).append(" >= ? AND poi_index.").append(lonColumn).append(" >= ?");
        // Arguments are added in placeholder order: max latitude, max longitude, min latitude, min
        // longitude.
        args.add(String.valueOf(box.maxLatitude));
        args.add(String.valueOf(box.maxLongitude));
        args.add(String.valueOf(box.minLatitude));
        args.add(String.valueOf(box.minLongitude));
        if (cats != null && !cats.isEmpty()) {
            sql.append(" AND ").append(category).append(" IN (");
            String sep = "";
            for (PoiCategory c : cats) {
                sql.append(sep).append('?');
                // Each category's getDepth() value is what is matched against the category column.
                args.add(String.valueOf(c.getDepth()));
                sep = ",";
            }
            sql.append(')');
        }
        if (patterns != null && !patterns.isEmpty()) {
            sql.append(" AND (");
            String sep = "";
            for (Object p : patterns) {
                sql.append(sep).append("poi_data.data LIKE ?");
                // Wrapped in % so the pattern matches anywhere in the data text.
                args.add("%" + p + "%");
                // Set after the first clause, so separators sit only between clauses; the
                // parentheses keep an OR list from escaping the other conditions.
                sep = allPatterns ? " AND " : " OR ";
            }
            sql.append(')');
        }
        if (orderBy != null) {
            // Squared difference in degrees with longitude unscaled, so rows are ranked by plain
            // coordinate distance; the four arguments fill the two latitude and two longitude
            // places.
            sql.append(" ORDER BY ((poi_index.").append(latColumn).append(" - ?) * (poi_index.").append(latColumn).append(" - ?) + (poi_index.")
                    .append(lonColumn).append(" - ?) * (poi_index.").append(lonColumn).append(" - ?))");
            args.add(String.valueOf(orderBy.latitude));
            args.add(String.valueOf(orderBy.latitude));
            args.add(String.valueOf(orderBy.longitude));
            args.add(String.valueOf(orderBy.longitude));
        }
        List<PoiItem> found = new ArrayList<>();
        PoiCategoryLoader categoryTable = getMetadata();
        try (Cursor c = db.rawQuery(sql.toString(), args.toArray(new String[0]))) {
            // A limit of 0 or less means no limit; rows dropped by the circle check do not count
            // toward it.
            while (c.moveToNext() && (limit <= 0 || found.size() < limit)) {
                double lat = c.getDouble(1), lon = c.getDouble(2);
                // Drops the corners of the box that lie farther than distance from center.
                if (center != null && GeoMath.haversineDistance(center.latitude, center.longitude, lat, lon) > distance) continue;
                // The category value in column 4 is looked up in the loaded category table.
                LinkedCategory cat = categoryTable.find(c.getInt(4));
                found.add(new PoiItem(c.getLong(0), lat, lon, c.getString(3), cat));
            }
        }
        return found;
    }
}
