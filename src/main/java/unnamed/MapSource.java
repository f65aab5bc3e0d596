/*
 * Describes one map and its zoom levels, and keeps app-wide map state. Each instance holds a
 * MapType, a projection string, a path or code, and a tiles array with one TileInfo per zoom
 * level. Tiles are looked up by tileId through a SparseArray that is built lazily. Derived sources
 * are made in three ways: copy shares the tile array, copyScaled rebuilds tiles at a new pixel
 * size, and createAlignedCopy or createSubMap rebuild the level layout. Static fields hold the
 * current datum, the shared UTM MapLayer and a MapProjection provider; initMapLayer reads
 * currentConfig, so the datum must be set before it runs. Static helpers pick a tile size shared
 * by several maps, detect a map type from a file name, and persist legends and the last viewed
 * position.
 */
package unnamed;

import android.content.SharedPreferences;
import android.location.Location;
import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class MapSource {
	/**
	 * Datum used for coordinate formatting and for building the MapLayer; it starts as wgs84 and
	 * is replaced by applyCurrentConfig or applyDatum.
	 */
	public static Datum currentConfig = DatumRegistry.wgs84;
	/**
	 * Shared by every MapSource; it is replaced as a whole by setMapLayer, initMapLayer and
	 * updateLayerBounds, never mutated here.
	 */
	public static MapLayer mapLayer = new MapLayer();

    public static void setMapLayer(MapLayer mapLayer) {
        MapSource.mapLayer = mapLayer;
    }

    /**
     * Each constant carries the string resource id for its label; getDisplayName resolves it on
     * first use.
     */
    public enum MapType {
		NO_MAP(R.string.no_map),
		BLANCO(R.string.empty_map),
		RELIEF(R.string.pref_reliefmap),
		OTRK(R.string.otrk),
		RMAP(R.string.rmap),
		MAPSFORGE(R.string.mapsforge),
		IMG(R.string.img),
		MBTILES(R.string.mbtiles),
		OZF2(R.string.ozf2),
		OMDB(R.string.omdb),
		OSM(R.string.osm_map),
		MAPSFORGE_ONLINE(R.string.mapsforge_online), 
		ONLINE(R.string.online),
		WMS(R.string.wms),
		WMTS(R.string.wmts),
		MULTI(R.string.comp_map),
		GEOPDF(R.string.geopdf), 
		SLOPE(R.string.pref_slopemap), 
		SHADOW(R.string.pref_shadowmap),		
		GEOTIFF(R.string.geotiff),
		ONLINE_SUSCRIPTION(R.string.feaured_map),
		MVT_MBTILES(R.string.mvt_mbtiles),
		MAPBOX_MBTILES(R.string.mapbox_mbtiles),
		ASPECT(R.string.pref_aspectmap);

		public final int resId;		
		public String label;
		
		private MapType(int resId)
		{
			this.resId = resId;
		}
		/**
		 * Needs Aplicacion.instance to be ready at the first call; the upper-cased text, in the
		 * default locale, is cached in label and reused afterwards.
		 */
		public String getDisplayName()		{
			if (label == null) 
				label = Aplicacion.instance.getString(resId).toUpperCase();
			return label;
		}

		/**
		 * Returns a new array on every call, in declaration order, so callers may modify it; a new
		 * constant needs a bigger array and its own slot here.
		 */
		public static MapType[] allValues() {
			MapType[] values = new MapType[24];
			values[ 0] = NO_MAP;
			values[ 1] = BLANCO;
			values[ 2] = RELIEF;
			values[ 3] = OTRK;
			values[ 4] = RMAP;
			values[ 5] = MAPSFORGE;
			values[ 6] = IMG;
			values[ 7] = MBTILES;
			values[ 8] = OZF2;
			values[ 9] = OMDB;
			values[10] = OSM;
			values[11] = MAPSFORGE_ONLINE;
			values[12] = ONLINE;
			values[13] = WMS;
			values[14] = WMTS;
			values[15] = MULTI;
			values[16] = GEOPDF;
			values[17] = SLOPE;
			values[18] = SHADOW;
			values[19] = GEOTIFF;
			values[20] = ONLINE_SUSCRIPTION;
			values[21] = MVT_MBTILES;
			values[22] = MAPBOX_MBTILES;
			values[23] = ASPECT;
			return values;
		}
	}
	
	public String layerName;
	public String projection;
	public String extraInfo = "";
	public String name;
	public String code;
	/**
	 * Reset to {0,0} by resetOffset.
	 */
	public double center[] = new double[]{0,0};
	public String path;
	public boolean enabled;
	/**
	 * One entry per zoom level. createAlignedCopy and createSubMap read the first and last entries
	 * as the lowest and highest tileId.
	 */
	public TileInfo tiles[];
	/**
	 * Null until buildTileIndex first runs; volatile so the lock-free null check in buildTileIndex
	 * sees a fully filled array.
	 */
	public volatile SparseArray<TileInfo> tileIndex;
	public String subtitle;
	public float scale = 1f;
	public MapType mapType = MapType.NO_MAP;
	/**
	 * When true, createAlignedCopy returns this object unchanged; every copy that method builds
	 * sets it true.
	 */
	public boolean raw = true;
	/**
	 * Pixel side used by supportsTileSize, isGridAligned and copyScaledTo; the last two divide by
	 * it, so it must be non-zero there.
	 */
	public int tileSize;
	public int sortOrder;
	public MultiMapInfo source;
	public long timestamp;
	public String legend;
	public String label;
	public boolean hidden; 
	/**
	 * The setter turns null into "", and getDisplayName falls back to code when it is empty.
	 */
	public String customName = "";
	/**
	 * Read once at class load to build provider; setDefaultConfig later does not rebuild provider.
	 */
	public static Datum defaultConfig = DatumRegistry.wgs84;
	
	/**
	 * Zone 1 and the northern-hemisphere flag are fixed here; updateLayerBounds replaces them with
	 * values derived from the map's corners.
	 */
	public static void initMapLayer(){
		setMapLayer(new MapLayer(MapSource.getCurrentConfig(), 1, true));
	}
	/**
	 * Works on a copy, so the caller's list is not changed by adding the candidate.
	 */
	public static int computeTileSizeWith(ArrayList<MapSource> mapasActuales, MapSource candidato){
		final ArrayList<MapSource> mapasActualesPlusCandidato = new ArrayList<>(mapasActuales);
		mapasActualesPlusCandidato.add(candidato);
		return chooseTileSize(mapasActualesPlusCandidato);
	}
	/**
	 * Tries each map's own tileSize in list order and returns the first one all other maps accept,
	 * so list order decides ties. Example: an MBTILES map at 256 followed by a MAPSFORGE map at
	 * 512 gives 256, because MAPSFORGE accepts any size. Two MBTILES maps at 256 and 512 reject
	 * each other, fail both fallbacks, and give 0.
	 */
	public static int chooseTileSize(final List<MapSource> maps) {
		final int size = maps.size();
		// If there's no maps, return default tile size
		if (size == 0) {
			return 512;
		}

		
		// Check if a tile size is supported by all maps.
		for (int i=0; i<size; i++) {
			final int mapTileSize = maps.get(i).getTileSize();
			
			// Check if this tilesize is supported by all maps
			boolean isSupportedByAll = true;
			for (int j=0; j<size; j++) {
				// A map is not asked about its own size, so the map at i counts as supporting its
				// own tileSize.
				if (i != j && !maps.get(j).supportsTileSize(mapTileSize)) {
					isSupportedByAll = false;
					break;
				}
			}
			
			// If supported by all, use this tile size
			if (isSupportedByAll && mapTileSize > 0) {
				return mapTileSize;
			}
		}
		
		// Fallback: try with 512, then with 256
		boolean isSupportedBy512 = true;
		for (MapSource map: maps) {
			if (!map.supportsTileSize(512)) {
				isSupportedBy512 = false;
				break;
			}
		}
		if (isSupportedBy512) {
			return 512;
		}
		
		boolean isSupportedBy256 = true;
		for (MapSource map: maps) {
			if (!map.supportsTileSize(256)) {
				isSupportedBy256 = false;
				break;
			}
		}
		if (isSupportedBy256) {
			return 256;
		}
		
		// No tile size is shared by all maps
		return 0;
	}
	public static MapLayer getMapLayer() {
		return mapLayer;
	}

    /**
     * index is a tileId, not an array position; the result is null when there are no tiles or no
     * level has that id.
     */
    public TileInfo getTileByIndex(int index)
	{
		if (tiles != null) {
		    buildTileIndex();
			return tileIndex.get(index);
		}
		else return null;
	}
	public void setScale(float scale) {
		this.scale = scale;
	}

	public MultiMapInfo getSource() {
		return source;
	}
	
	/**
	 * Averages the four corners of tiles[0]: the mean longitude picks the UTM zone and the sign of
	 * the mean latitude picks the hemisphere. Longitudes -4, -2, -2 and -4 pass -3 to utmZone.
	 * tiles must not be empty.
	 */
	public void updateLayerBounds(){
		double centerLon =tiles[0].getCorner(0).longitude;
		centerLon += tiles[0].getCorner(2).longitude; 
		centerLon += tiles[0].getCorner(3).longitude; 
		centerLon += tiles[0].getCorner(1).longitude;
		centerLon = centerLon/4;
		double centerLat =tiles[0].getCorner(0).latitude;
		centerLat += tiles[0].getCorner(3).latitude; 
		centerLat += tiles[0].getCorner(2).latitude; 
		centerLat += tiles[0].getCorner(1).latitude;
		centerLat = centerLat/4;
		setMapLayer(new MapLayer(MapSource.getCurrentConfig(), UtmZones.utmZone(centerLon), !UtmZones.isSouth(centerLat)));
	}

	public String getProjection() {
		return projection;
	}

	public String getName() {
		return name;
	}

	public void setCustomName(String customName) {
		if (customName==null) customName = "";
		this.customName = customName;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Types rendered on demand accept any size; they are the same types createSubMap can rebuild
	 * at a requested size. All other types need an exact match.
	 */
	public final boolean supportsTileSize(final int tileSize) {
		switch (this.mapType) {
		case RELIEF:
		case SLOPE:
		case ASPECT:
		case SHADOW:
		case MAPSFORGE:
		case IMG:
			return true;
		}
		
		return tileSize == this.tileSize;
	}

	/**
	 * Maps the type to a URL scheme. ONLINE_SUSCRIPTION uses path as is, and the MAPBOX_MBTILES
	 * path is appended to the host and port with no separator added.
	 */
	public String getMapUrl() {
		switch (this.mapType) {
		case MAPSFORGE:
			return "mvt_mapsforge://" + path;
		case ONLINE_SUSCRIPTION:
			return path;
		case MVT_MBTILES:
			return "mvt_mbtiles://" + path;
		case MAPBOX_MBTILES:
			return "mapbox_http://localhost:8998" + path;
		}
		
		return "mvt_generic://" + path;
	}

	public double[] getCenter() {
		return center;
	}

	public MapType getMapType() {
		return mapType;
	}

	/**
	 * tile is an array position into tiles, not a tileId.
	 */
	public String[] getPositionStrings(int positionFormat, Location positionProvider, int tile){
	    return CoordinateFormatter.formatLocation(positionProvider, positionFormat, getCurrentConfig(), tiles[tile].getProjection());
	}
	public float getScale() {
		return scale;
	}

	/**
	 * @return name to display
	 */
	public String getDisplayName() {
		return (this.customName!=null && !this.customName.isEmpty())?this.customName: this.code;
	}
	/**
	 * Calls rebuildProjection with mod on every level; tiles must not be null.
	 */
	public void setAllTilesEnabled(boolean mod) {
		for(TileInfo t1 : this.tiles){
			t1.rebuildProjection(mod);
		}
	}
	/**
	 * True for thirteen listed types, which include rendered and file types such as MAPSFORGE, IMG
	 * and GEOPDF as well as network ones.
	 */
	public boolean isOnlineType(){
		return (this.mapType == MapType.ONLINE || this.mapType == MapType.ONLINE_SUSCRIPTION ||
			this.mapType == MapType.MAPSFORGE ||  this.mapType == MapType.IMG || 
			this.mapType == MapType.RELIEF || this.mapType == MapType.SHADOW
			|| this.mapType == MapType.SLOPE ||
			this.mapType == MapType.ASPECT ||
			this.mapType == MapType.WMTS || this.mapType == MapType.MULTI || this.mapType == MapType.GEOPDF || this.mapType == MapType.MAPSFORGE_ONLINE || this.mapType == MapType.WMS);
	}
	public boolean isPremiumMap(){
		// Short-circuiting means isAligned, with its projection work over all tiles, runs only
		// when alignedMapsPremium is set.
		return (Aplicacion.instance.settings.alignedMapsPremium && this.isAligned()) || (Aplicacion.instance.settings.mapsforgePremium && this.mapType == MapType.MAPSFORGE) || this.mapType == MapType.MAPBOX_MBTILES || this.mapType == MapType.MVT_MBTILES || this.mapType == MapType.ONLINE_SUSCRIPTION;
		
	}
	
	public boolean isVectorMap() {
		return mapType == MapType.MAPBOX_MBTILES || mapType == MapType.MVT_MBTILES || mapType == MapType.ONLINE_SUSCRIPTION;
	}
	
	/**
	 * Case-sensitive prefix and substring tests; proj must not be null.
	 */
	public final boolean isMercatorName(String proj){		
		return proj.startsWith("MERCATORESFERICA")  				// MERCATORESFERICA and derivatives like MERCATORESFERICAx1024
				|| proj.startsWith("Mercator")
				|| proj.contains("proj=merc");
	}

	/**
	 * Only the first comma-separated token of the trimmed projection is matched; for "Proj4j" the
	 * whole string is searched instead. For example, "Proj4j,+proj=merc" returns true.
	 */
	public boolean usesKnownProjection(){
		
		String[] proyections = projection.trim().split(",");
		String defaultPRO = proyections[0];
		
		switch (defaultPRO){			
			case "Mercator":
			case "MERCATORESFERICAx1024":
			case "MERCATORESFERICAx512":
			case "MERCATORESFERICAx768":
			case "MERCATORESFERICA":
			case "Mercator Ellipsoidal":
			case "MERCATORELIPSOIDAL":
			case "Latitude/Longitude":
			case "LATLON":
			case "Equirectangular":
			case "GarminLatLon":
				return true;
			case "Proj4j":				
				return projection.contains("proj=merc") || projection.contains("proj=latlong") ||  projection.contains("proj=longlat")  ||  projection.contains("proj=omerc");
			
			
		}
		return false;
	}
	public boolean isCompatibleWith(MapSource candidate){
		// Three ways to match: identical strings, this map's first token equal to the candidate's
		// whole string, or both Mercator-named with the same BD09 and GCJ02 markers. The second
		// test is one-sided, so a.isCompatibleWith(b) can differ from b.isCompatibleWith(a).
		String[] proyections = projection.trim().split(","); 
		String defaultPRO = proyections[0];

		return candidate.projection.equals(projection) ||
			   defaultPRO.equals(candidate.projection) ||
		       isSameDatum(candidate.projection);
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Projects the top-left corner of tiles[0] into every other level's pixel space and requires
	 * it to land within 2 pixels of a tile edge on both axes. With tileSize 256, pixel 514 leaves
	 * remainder 2 and passes, 520 leaves 8 and fails, and -254 gives min(254, 2) = 2 and passes. A
	 * single level is always aligned.
	 */
	public final boolean isGridAligned() {
		final int[] phones = new int[]{0,0};
		for (int i=1; i<tiles.length; i++) {
			tiles[i].getProjection().latLonToPixel(tiles[0].getCorner(0).latitude, tiles[0].getCorner(0).longitude, phones);
			int dX = Math.abs(phones[0])%tileSize;
			dX = Math.min(dX, Math.abs(tileSize-Math.abs(dX)));
			int dY = Math.abs(phones[1])%tileSize;
			dY = Math.min(dY, Math.abs(tileSize-Math.abs(dY)));
			if (dX > 2 || dY > 2) return false;
		}
		return true;
	}
	public final boolean isAligned() {
	    return this.isGridAligned();
	}
	
	// Create an aligned copy of this source, or return the original one if it
	// is already aligned.
	public MapSource createAlignedCopy() {
		// Only non-raw sources are rebuilt; raw ones are returned as they are.
		if (raw) {
			return this;

		} else {
			MapSource newSet = null;
			// An OZF2 copy keeps only the last level and shares that TileInfo object with this
			// source.
			if (mapType == MapType.OZF2) {
				newSet = copy();
				newSet.raw = true;
				newSet.tiles = new TileInfo[1];
				newSet.tiles[0] = tiles[tiles.length-1]; 

			} else if (isGridAligned()) {

				// correct layout and size
				newSet = copy();
				newSet.raw = true;
				// Covers every tileId from the first to the last level inclusive. Ids 10 to 14
				// give 5 levels even if some are missing from the original.
				newSet.tiles = new TileInfo[tiles[tiles.length - 1].tileId - tiles[0].tileId + 1];

				double latRef = this.tiles[0].getCorner(0).latitude;
				double latRef2 = tiles[0].getCorner(2).latitude;
				double latRef3 = tiles[0].getCorner(3).latitude;
				double latRef4 = tiles[0].getCorner(1).latitude;
				double lonRef = tiles[0].getCorner(0).longitude;
				double lonRef2 = tiles[0].getCorner(2).longitude;
				double lonRef3 = tiles[0].getCorner(3).longitude;
				double lonRef4 = tiles[0].getCorner(1).longitude;
									
				// facy doubles on each level, so level i gets the height, width and tile counts of
				// tiles[0] times 2^i.
				int facy = 1; 
				for (int i = 0; i < newSet.tiles.length; i++) {
					newSet.tiles[i] = new TileInfo(newSet, 
										 tiles[0].tileHeight*facy, 
										 tiles[0].tileWidth*facy,
										 tiles[0].tileId + i, 
										 tiles[0].tileX*facy, 
										 tiles[0].tileY * facy);
					facy = facy*2;
									
					// Every level keeps the geographic corners of tiles[0]; only the pixel extent
					// changes. The arguments are corners 0 to 3 at top-left, bottom-right,
					// top-right and bottom-left.
					newSet.tiles[i].setCorners(
							new PixelPoint(0, 0, lonRef, latRef, 0f),
				        	new PixelPoint(newSet.tiles[i].tileWidth-1, newSet.tiles[i].tileHeight-1, lonRef4, latRef4, 0f),
				        	new PixelPoint(newSet.tiles[i].tileWidth-1, 0, lonRef2, latRef2, 0f), 
				        	new PixelPoint(0, newSet.tiles[i].tileHeight-1 , lonRef3, latRef3, 0f));
									
					newSet.tiles[i].setAxisAligned(this.tiles[0].isAxisAligned());
					newSet.tiles[i].setBounds(this.tiles[0].getBound(0), this.tiles[0].getBound(1), this.tiles[0].getBound(2), this.tiles[0].getBound(3));
					// Copy label and pixel origin from the matching original tile
					TileInfo table = getTileByIndex(newSet.tiles[i].tileId);
					if (table != null) {
						newSet.tiles[i].setLabel(table.getLabel());
						MapGeometry mPro = table.getProjection();
						int[] phones = new int[]{0,0};
						mPro.latLonToPixel(latRef, lonRef, phones);
						// Adds 50 toward the sign, then divides by tileSize, truncating toward
						// zero. Pixel 1000 with tileSize 256 gives 1050/256 = 4, and -1000 gives
						// -4.
						newSet.tiles[i].originX = (phones[0]+( phones[0]<0?-50:50))/tileSize;
						newSet.tiles[i].originY = (phones[1]+( phones[1]<0?-50:50))/tileSize;
					}					
					
				}
			} else {
				// Maps that are not grid aligned keep only their last level.
				newSet = copy();
				newSet.raw = true;
				newSet.tiles = new TileInfo[1];
				newSet.tiles[0] = tiles[tiles.length-1]; 

			}

			return newSet;
		}
	}

	/**
	 * Removes the stored shift for this path, moves every tile back by it, resets center and
	 * rebuilds the projections. Any exception skips the remaining steps, while release still runs
	 * in finally.
	 */
	public void resetOffset() {
		MapDatabase db = MapDatabase.getInstance();
		try {
			db.getWritableDb();
			double[] offset = db.removeShift(getPath());
			for (TileInfo tile : this.tiles) {
				tile.translate(-offset[0], -offset[1]);
			}
			setCenter(new double[]{0.0, 0.0});
			setAllTilesEnabled(true);
		} catch (Exception e) {
		} finally {
			db.release();
		}
	}

	/**
	 * Both strings must be Mercator names with the same BD09 and GCJ02 markers, so a plain
	 * Mercator map never matches a BD09 or GCJ02 one.
	 */
	public final boolean isSameDatum(String stringCandidato) {
		return isMercatorName(projection) && isMercatorName(stringCandidato)
				&& stringCandidato.contains("BD09") == projection.contains("BD09") 
				&& stringCandidato.contains("GCJ02") == projection.contains("GCJ02");
	}

	/**
	 * Reads the zoom, latitude and longitude stored by saveLastPosition under keys suffixed with
	 * code and writes the position into mLocation. Without saved values it uses half the level
	 * count as the zoom and the center of the last level. Coordinates are stored as int degrees
	 * times 1E7, so 40.4168 is kept as 404168000.
	 */
	public int loadLastPosition(Location mLocation) {		
		SharedPreferences sharedPrefs = Aplicacion.instance.getSharedPreferences("SP_MAPS", 0);

		// default: center source
		String prefKey = "ultimoMapa_zoom_"+code;
		int ultimoZoom;
		double defaultLat, defaultLon; 
		ultimoZoom= sharedPrefs.getInt(prefKey, tiles.length/2);
		double[] center = tiles[tiles.length-1].getCenter();
		
		prefKey = "ultimoMapa_lat_"+code;
		defaultLat= ((double)sharedPrefs.getInt(prefKey, (int)(1E7*center[0])))/1E7;
		mLocation.setLatitude(defaultLat);
		
		prefKey = "ultimoMapa_lon_"+code;
		defaultLon= ((double)sharedPrefs.getInt(prefKey, (int)(1E7*center[1])))/1E7;
		mLocation.setLongitude(defaultLon);
		
		return ultimoZoom;
	}
	
	/**
	 * File types delete the file or folder and report true whatever the helper did; a null path
	 * gives false. Database types delete by timestamp and export a backup. Other types give false.
	 */
	public boolean deleteMap() {
		switch (mapType) {
		case OTRK:
		case RMAP:
		case MAPSFORGE:
		case IMG:
		case MBTILES:
		case OZF2:
		case OMDB:
		case GEOPDF:
		case GEOTIFF:
			if (path == null) return false;
			File delFile = new File(path);
			if (delFile.isDirectory()) {
				SafFileHelper.deleteRecursive(Aplicacion.instance, delFile, true);
			} else {
				SafFileHelper.deleteFile(Aplicacion.instance, delFile);
			}
			return true;
			
		case WMS:
		case WMTS:
		case MULTI: {
			boolean res = false;
			MapDatabase db = MapDatabase.getInstance();
			try {
				db.getWritableDb();
				if (mapType == MapType.MULTI) {
					res = db.deleteMultiMap(this.getTimestamp());
				} else if (mapType == MapType.WMS) {
					res = db.deleteWms(this.getTimestamp());
					if (!res) {
						// A WMS entry that is not in the database is remembered by appending its
						// timestamp to a comma list, so "123" becomes "123,456".
						SharedPreferences prefs = ProfileUtils.getDefaultPrefs();
						String s = prefs.getString("wms__onlinedeleted", null);
						StringBuilder sb = new StringBuilder();
						if (s != null && !s.isEmpty()) {
							sb.append(s);
							sb.append(",");
						}
						sb.append(this.getTimestamp());
						prefs.edit().putString("wms__onlinedeleted", sb.toString()).apply();
					}
				} else if (mapType == MapType.WMTS) {
					res = db.deleteWmts(this.getTimestamp());
					
				}
				MapDbTools.exportBackup(Aplicacion.instance.getStorageDir() + AppConstants.DB_SUBPATH, ".");
				// Counts as deleted once the database step completes
				return true;
				
			} catch (Exception e) {
				return res;
				
			} finally {
				db.release();
			}
		}
		}
		return false;
	}
	
	/**
	 * Counterpart of loadLastPosition. The cast truncates toward zero, and apply writes
	 * asynchronously.
	 */
	public void saveLastPosition(Location mLocation, int selectedZZ) {
		SharedPreferences sharedPrefs = Aplicacion.instance.getSharedPreferences("SP_MAPS", 0);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

        String prefKey = "ultimoMapa_zoom_"+code	;
        prefsEditor.putInt(prefKey, selectedZZ);
        		
        prefKey = "ultimoMapa_lat_"+code;
        prefsEditor.putInt(prefKey, (int)(1E7*mLocation.getLatitude()));
		
        prefKey = "ultimoMapa_lon_"+code;
        prefsEditor.putInt(prefKey, (int)(1E7*mLocation.getLongitude()));
        
        prefsEditor.apply();
	}
	
	/**
	 * Returns the array position, not the tileId, of the closest level; ties go to the earlier
	 * entry and empty tiles give 0. Ids 10, 12 and 14 with zoom 13 give 1.
	 */
	public int getNearestTileIndex(int zoom1) {
		int ord = 0; int dist = Integer.MAX_VALUE; 
		for (int i=0; i<tiles.length; i++) {
			int dist2 = Math.abs(tiles[i].tileId-zoom1);
			if (dist2 < dist) {
				dist = dist2;
				ord = i;
			}
		}
		return ord;
	}

	/**
	 * Double-checked build under this object's lock. Once set it is never rebuilt, so tiles
	 * replaced later on the same object are not reflected; copies start with a null index and
	 * build their own.
	 */
	public final void buildTileIndex() {
		if (this.tileIndex != null) return;
		
		synchronized (this) {
		    if (this.tileIndex != null) return;
		    
		    final SparseArray<TileInfo> newIndex = new SparseArray<>();
		    for (TileInfo tile: this.tiles) {
		        newIndex.put(tile.tileId, tile);
		    }
		    this.tileIndex = newIndex;
		}
	}
	
	public void setTileSize(int ts) {
		this.tileSize = ts;
	}

	public boolean isOfType(MapType mapType2) {
		return mapType2.equals(mapType);
	}

	public void setLayerName(String extra){
		this.layerName = extra;
	}
	
	/**
	 * Shallow copy: the result shares the tiles and center arrays, and enabled, sortOrder, source,
	 * label and tileIndex keep their defaults.
	 */
	public MapSource copy() {
		final MapSource result = new MapSource();
		copyFieldsTo(result);
		return result;
	}

	/**
	 * Rendered types get a new source built at tileSize2; every other type must already use
	 * tileSize2 and gets a shallow copy.
	 */
	public MapSource createSubMap(int tileSize2) {
		switch (mapType){
			case MAPSFORGE: {
				MapSource mapSource = MapSourceFactory.createMapSource(code, 0, null, null, 0, tiles[tiles.length - 1].tileId, "MERCATORESFERICA", tileSize2, false, false);
				mapSource.setPath(path);
				mapSource.setMapType(MapType.MAPSFORGE);
				// Bounds are taken by array position, so this source needs at least as many levels
				// as the new one.
				for (int i=0; i<mapSource.tiles.length; i++) {
					TileInfo nuevoTile = mapSource.tiles[i];
					nuevoTile.setAxisAligned(true);
					double[] bounds = tiles[i].bounds;
					nuevoTile.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
				}
				return mapSource;			
			}
			case IMG:{
				TileInfo vecinoentradaimg = tiles[0];
				// The latitude limits are the Web Mercator bounds and longitude spans the full
				// globe; the zoom and two bounds come from the first level.
				return ImgMapLoader.buildMapSet(vecinoentradaimg.tileId, -1, tileSize2, true,
						-85.05112877980659, -180.0, 85.05112877980659, 180.0, 
						vecinoentradaimg.getBound(0), tiles[0].getBound(3), path, getCode());	
				}
			case RELIEF: {

				final MapSource mapSource = MapSourceFactory.createMapSource(Aplicacion.instance.getString(R.string.pref_reliefmap), 3334, null, null, 9, 16, "MERCATORESFERICA",
						tileSize2, false, false);
				mapSource.setMapType(MapType.RELIEF);
				mapSource.setPath(path);

				return mapSource;
			}
				case SLOPE: {
					final MapSource mapSource = MapSourceFactory.createMapSource(Aplicacion.instance.getString(R.string.pref_slopemap), 3335, null, null, 9, 16, "MERCATORESFERICA",
							tileSize2, false, false);
					mapSource.setMapType(MapType.SLOPE);
					mapSource.setPath(path);

					return mapSource;
				}
				case ASPECT: {
					final MapSource mapSource = MapSourceFactory.createMapSource(Aplicacion.instance.getString(R.string.pref_aspectmap), 3337, null, null, 9, 16, "MERCATORESFERICA",
							tileSize2, false, false);
					mapSource.setMapType(MapType.ASPECT);
					mapSource.setPath(path);

					return mapSource;
				}
			case SHADOW: {

				final MapSource mapSource = MapSourceFactory.createMapSource(Aplicacion.instance.getString(R.string.pref_shadowmap), 3336, null, null, 9, 16, "MERCATORESFERICA",
						tileSize2, false, false);
				mapSource.setMapType(MapType.SHADOW);
				mapSource.setPath(path);

				return mapSource;
			}
		}
		// Non-rendered maps cannot change their tile size.
		if (tileSize2 != tileSize) throw new RuntimeException("Tile size not allowed");
		return this.copy();
	}

	public void setExtraInfo(String name) {
		this.extraInfo = name;
	}
	
	/**
	 * Copies references, so later changes to the tiles or center arrays show up in both objects.
	 */
	public void copyFieldsTo(final MapSource copy) {
		copy.projection = this.projection;
		copy.name = this.name;
		copy.extraInfo = this.extraInfo;
		copy.timestamp = this.timestamp;
		copy.customName = this.customName;
		copy.tiles = this.tiles;
		copy.layerName = this.layerName;
		copy.code = this.code;
		copy.path = this.path;
		copy.center = this.center;
		copy.scale = this.scale;
		copy.subtitle = this.subtitle;
		copy.mapType = this.mapType;
		copy.raw = this.raw;
		copy.tileSize = this.tileSize;
		copy.legend = this.legend;
		copy.hidden = this.hidden;
	}
	
	public MapSource copyScaled(int tilePixelSize) {
		final MapSource result = new MapSource();
		copyScaledTo(result, tilePixelSize);
		return result;
	}
	
	/**
	 * Rebuilds every level at tilePixelSize while keeping each level's geographic corners, bounds,
	 * label and origin. hidden is not copied.
	 */
	public void copyScaledTo(final MapSource result, int tilePixelSize) {
		result.projection = this.projection;
		result.name = this.name;
		result.extraInfo = this.extraInfo;
		result.timestamp = this.timestamp;
		result.customName = this.customName;
		result.legend = this.legend;
		result.tiles = new TileInfo[this.tiles.length];
		for (int i=0; i<tiles.length; i++) {
			final TileInfo src = tiles[i];
			// The long product keeps large tile dimensions from overflowing before the division.
			final int tileHeight = (int)(((long)src.tileHeight*tilePixelSize)/this.tileSize);
			final int tileWidth = (int)(((long)src.tileWidth*tilePixelSize)/this.tileSize);
			// Ceiling division: width 1000 at tileSize 256 scaled to 512 becomes 2000, which is 3
			// full columns plus 464 pixels, so 4 columns.
			final int columns = (tileWidth / tilePixelSize) + ((tileWidth % tilePixelSize > 0) ? 1 : 0);
			final int rows = (tileHeight / tilePixelSize) + ((tileHeight % tilePixelSize > 0) ? 1 : 0);
			final TileInfo dst = new TileInfo(result, tileHeight, tileWidth, src.tileId, columns, rows);
			result.tiles[i] = dst;
			
			// snap is filled in the order 0, 2, 3, 1, and setCorners reads it back as 0, 3, 1, 2,
			// so each corner keeps its index.
			GeoPoint snap[] = new GeoPoint[4];
			snap[0] = tiles[i].getCorner(0);
			snap[1] = tiles[i].getCorner(2);
			snap[2] = tiles[i].getCorner(3);
			snap[3] = tiles[i].getCorner(1);
			
			result.tiles[i].setCorners(
					new PixelPoint(0, 0, snap[0].longitude, snap[0].latitude, 0f),
					new PixelPoint(result.tiles[i].tileWidth-1, result.tiles[i].tileHeight-1, snap[3].longitude, snap[3].latitude, 0f),  
					new PixelPoint(result.tiles[i].tileWidth-1, 0, snap[1].longitude, snap[1].latitude, 0f), 
					new PixelPoint(0, result.tiles[i].tileHeight-1 , snap[2].longitude, snap[2].latitude, 0f));
			
			result.tiles[i].setLabel(src.getLabel());
			result.tiles[i].setAxisAligned(src.isAxisAligned());			
			result.tiles[i].setBounds(tiles[i].getBound(0), tiles[i].getBound(1), tiles[i].getBound(2), tiles[i].getBound(3));
			
			dst.originX = src.originX;
			dst.originY = src.originY;
		}
		result.layerName = this.layerName;
		result.code = this.code;
		result.path = this.path;
		result.center = this.center;
		result.scale = this.scale;
		result.subtitle = this.subtitle;
		result.mapType = this.mapType;
		result.raw = this.raw;
		result.tileSize = tilePixelSize;
    }
	public MapSource() {
	
	}
	public String getLayerName(){
		return this.layerName;
	}
    public void setCode(String code){
	    this.code = code;
    }
	public String getCode() {
		return code;
	}
	public void setMultiMapInfo(MultiMapInfo source) {
		this.source = source;
	}
	
	/**
	 * Cached on first call; a later setMapType does not refresh it.
	 */
	public String getLabel() {
		if (label == null) {
			label = mapType.getDisplayName();
		}
		return label;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getExtraInfo() {
		return extraInfo;
	}
	public void setSortOrder(int sortOrder) {
		this.sortOrder=sortOrder;
		
	}
	public void setProjection(String projection){
		this.projection = projection;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long l) {
		this.timestamp = l;
	}
	public int getTileSize() {
		return this.tileSize;
	}
	/**
	 * A null path falls back to code, so set code first.
	 */
	public void setPath(String path) {
		this.path = path==null?this.code:path;
	}
	public void setMapType(MapType mapType) {
		this.mapType = mapType;
	}

	/**
	 * A blank legend becomes null, so saveLegends skips that map.
	 */
	public void setLegend(String legend) {
		if (legend != null && !legend.trim().isEmpty())
			this.legend = legend.trim();
		else this.legend = null;
	}
	
	public static boolean isMapboxSource(MapSource map) {
		return map.getMapType() == MapSource.MapType.MAPBOX_MBTILES;
	}

	public static boolean isMapboxSourceType(MapSource map) {
		return map.getMapType() == MapSource.MapType.MAPBOX_MBTILES;
	}

	public String getLegend() {
		return legend;
	}

	/**
	 * Reads path|legend lines from the maps folder and gives each legend to the first map, local
	 * or Mapbox online, whose path matches. Lines starting with "#" and lines without "|" are
	 * skipped, text after a second "|" is dropped, and any error ends the load silently.
	 */
	public static void loadLegends() {
		File f = new File(Aplicacion.instance.settings.mapsDir, "om_legends.txt");
		if (!f.exists()) return;
		
		List<MapSource> maps = new ArrayList<MapSource>(Aplicacion.instance.logger.getMaps());
		maps.addAll(Aplicacion.instance.logger.getOnlineMaps().stream().filter(s -> MapSource.isMapboxSource(s)).collect(Collectors.toList()));
		
		try (BufferedReader bis = new BufferedReader(new FileReader(f))) {
			String line;
			while ((line = bis.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("#")) continue;
				
				String[] parts = line.split("\\|");
				if (parts.length > 1) {
					for (MapSource map: maps) {
						if (parts[0].equals(map.getPath())) {
							map.setLegend(parts[1]);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Overwrites the file with one line for each map that has a legend, using the same map list as
	 * loadLegends; errors are ignored.
	 */
	public static void saveLegends() {
		File f = new File(Aplicacion.instance.settings.mapsDir, "om_legends.txt");
		List<MapSource> maps = new ArrayList<MapSource>(Aplicacion.instance.logger.getMaps());
		maps.addAll(Aplicacion.instance.logger.getOnlineMaps().stream().filter(s -> isMapboxSourceType(s)).collect(Collectors.toList()));
		
		try (BufferedWriter bof = new BufferedWriter(new FileWriter(f))) {
			for (MapSource map: maps) {
				if (map.getLegend() != null) {
					bof.write(map.getPath());
					bof.write('|');
					bof.write(map.getLegend());
					bof.newLine();
				}
			}
			bof.flush();
	    } catch (Exception e) {
	    	
	    }
	}
	
	/**
	 * Runs the load on the app worker pool instead of the calling thread.
	 */
	public static void loadLegendsAsync() {
		Aplicacion.instance.getWorkerPool().execute(() -> MapSource.loadLegends());	
	}
	
	public static void saveLegendsAsync() {
		Aplicacion.instance.getWorkerPool().execute(() -> MapSource.saveLegends());
	}

	public void setCenter(double[] center2) {
		this.center = center2;
		
	}

	/**
	 * Unlike applyDatum, this leaves mapLayer as it is. The dashboard text is cut to 9 characters
	 * plus "..", so "European 1950" shows as "European ..".
	 */
	public static void applyCurrentConfig(Datum datum){
		MapSource.currentConfig = datum;
		final InfoPanel.DashboardValue dashboardValue = new InfoPanel.DashboardValue(InfoPanel.DashboardField.DATUM);
		if (datum.name.length()>9){
			dashboardValue.value = getCurrentConfig().name.substring(0, 9)+"..";
		}else{
			dashboardValue.value = getCurrentConfig().name;
		}
		
		Aplicacion.instance.messenger.publish(dashboardValue);
	}
	/**
	 * Built at class load from defaultConfig, which is wgs84 at that point because it is
	 * initialized earlier in the class.
	 */
	public static MapProjection provider = new ScaleProjection(defaultConfig);

	public static void setDefaultConfig(Datum datum) {
		MapSource.defaultConfig = datum;
	}
	public static void setProvider(MapProjection projection) {
		MapSource.provider = projection;
	}

	public static Datum getCurrentConfig() {
		return MapSource.currentConfig;
	}
	public static Datum getDefaultConfig(){
		return MapSource.defaultConfig;
	}

	public static MapProjection getProvider() {
		return MapSource.provider;
	}


	/**
	 * The order of the suffix tests matters: ".v.mbtiles" is checked before ".mbtiles", and
	 * ".vm.mbtiles" is refused. A ".map" file with a sibling of the same lower-cased name ending
	 * ".ozf2" gives NO_MAP, so "area.map" next to "area.ozf2" is not MAPSFORGE. ".omdb" is
	 * accepted only when includeOmdb is set.
	 */
	public static MapType detectMapType(final File inputFile, final boolean includeOmdb) {
		if (inputFile.isDirectory()) {
			final File[] candidates = inputFile.listFiles(FileUtils.otrk2Filter);
			if(candidates!=null && candidates.length>0){
				return MapType.OTRK;
			}else{
				return MapType.NO_MAP;
			}
		}
		
		
		final String name = inputFile.getName().toLowerCase(Aplicacion.locale);
		if (name.endsWith(".rmap")) return MapType.RMAP;
		
		if (name.endsWith(".ozf2")) return MapType.OZF2;
		else if (name.endsWith(".img")) return MapType.IMG;
		else if (name.endsWith(".map.json")) return MapType.MAPBOX_MBTILES;
		else if (name.endsWith(".v.mbtiles")) return MapType.MVT_MBTILES;
		else if (name.endsWith(".mbtiles")) {
			if (name.endsWith(".vm.mbtiles")) return MapType.NO_MAP;
			return MapType.MBTILES;
		} else if (includeOmdb && name.endsWith(".omdb")) return MapType.OMDB;
		else if (name.endsWith(".map")) {
			final File ozf2File = new File(inputFile.getAbsoluteFile().getParentFile(), name.substring(0, name.length() - 3) + "ozf2");
			if (ozf2File.exists()) {
				return MapType.NO_MAP;
			}
			return MapType.MAPSFORGE;
		} else if (name.endsWith(".pdf")) {
			return MapType.GEOPDF;
		} else if (name.endsWith(".tiff") || name.endsWith(".tif")) {
			return MapType.GEOTIFF;
		} else {
			return MapType.NO_MAP;
		}
	}

	public static MapType detectMapTypeFromPath(final String mapPath, final boolean includeOmdb) {
		return (mapPath != null) ? detectMapType(new File(mapPath), includeOmdb) : MapType.NO_MAP;
	}

	/**
	 * Accepts fewer suffixes than detectMapType: ".tiff", ".ozf2" and ".omdb" return false. name
	 * must not be null.
	 */
	public static boolean isMapFileName(String name) {
		name = name.toLowerCase(Locale.US);
		return name.endsWith(".rmap") || name.endsWith(".mbtiles") || name.endsWith(".img")
				|| name.endsWith(".pdf") || name.endsWith(".map") || name.endsWith(".tif");
	}

	/**
	 * The datum coordinates are shown in; the UTM layer follows it.
	 */
	public static void applyDatum(Datum datum) {
		// Assigning first matters, because initMapLayer reads currentConfig and resets the layer
		// to zone 1 in the north.
		currentConfig = datum;
		initMapLayer();
	}
}
