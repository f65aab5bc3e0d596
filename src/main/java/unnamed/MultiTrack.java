/*
 * Combines several map sources into one multi-map whose sub-maps share a tile size. load resolves
 * each entry either by path, trying the exact path and then the file name, or by timestamp id. It
 * computes the common tile size and creates a sub-map for each match, carrying its opacity and
 * enabled flag. It then optionally trims all sub-maps to their common tile-id range, applies
 * per-track ranges and merges their tile lists into this map's tiles. Copies share the tracks list
 * and ranges array by reference.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MultiTrack extends OnlineMapSource implements MultiMapInfo {

	/**
	 * Sub-maps built by load, in the order of the ids passed in; every copy refers to this same
	 * list.
	 */
	public ArrayList tracks;
	/**
	 * One "low-high" tile-id range per track position, for example "3-10".
	 */
	public String[] ranges;
	
	public MultiTrack(){
		
	}
	
	@Override
	public void setAllTilesEnabled(boolean val){
		for(MapSource ms:(ArrayList<MapSource>) tracks) ms.setAllTilesEnabled(val);
	}
	
	@Override
	public boolean isLocked(){
		return this.locked;
	}
	
	/**
	 * Starts from the first track's tiles, assumed ascending by tileId, then appends tiles above
	 * the current maximum and prepends tiles below the current minimum, so gaps inside the range
	 * are never filled. Example: [5,6,7] and [3,4,8] give [5,6,7,8] after the forward pass, then
	 * [3,4,5,6,7,8] after the backward pass.
	 */
	public final void mergePoints(){
		if (tracks.isEmpty()) return;
		MapSource ms1 = (MapSource) tracks.get(0);
		ArrayList list = new ArrayList(Arrays.asList(ms1.tiles));
		for (int i = 1; i<tracks.size(); i++){
			ms1 = (MapSource) tracks.get(i);
			for (TileInfo ti : ms1.tiles){
				if (list.isEmpty() || ti.tileId > ((TileInfo) list.get(list.size()-1)).tileId) list.add(ti);
			}
			for (int j = ms1.tiles.length-1; j>= 0; j--){
				if (list.isEmpty() || ms1.tiles[j].tileId < ((TileInfo) list.get(0)).tileId) list.add(0,ms1.tiles[j]);
			}
		}
		this.tiles = new TileInfo[list.size()];
		list.toArray(this.tiles);
	}
	
	@Override
	public ArrayList getTracks(){
		return this.tracks;
	}
	
	/**
	 * Intersects each track's first and last tile ids, with the upper bound starting at 100, so
	 * ids above 100 are always cut; tracks [2..9] and [4..12] both become [4..9]. Any track left
	 * with no tiles is removed from the list.
	 */
	public final void trimToCommonRange() {
		if (tracks.isEmpty())
			return;
		int higher_id = 100;
		int lower_id = 0;
		for (MapSource s : (ArrayList<MapSource>) tracks) {
			if (s.tiles.length > 0) {
				lower_id = Math.max(lower_id, s.tiles[0].tileId);
				higher_id = Math.min(higher_id, s.tiles[s.tiles.length - 1].tileId);
			}
		}
		Iterator iterator = tracks.iterator();
		while (iterator.hasNext()) {
			MapSource s = (MapSource) iterator.next();
			if (s.tiles.length > 0 && (s.tiles[0].tileId < lower_id || s.tiles[s.tiles.length - 1].tileId > higher_id)) {
				ArrayList tiles= new ArrayList<>();
				for (TileInfo t : s.tiles)
					if (t.tileId >= lower_id && t.tileId <= higher_id)
						tiles.add(t);
				s.tiles = (TileInfo[]) tiles.toArray(new TileInfo[0]);
			}
			if (s.tiles.length == 0)
				iterator.remove();
		}
	}
	
	/**
	 * Each range is followed by a comma, so {"1-5","7-9"} becomes "1-5,7-9,"; returns null when no
	 * ranges are set.
	 */
	@Override
	public String joinRanges(){
		if (ranges!=null){
			StringBuilder sb = new StringBuilder();
			for (String r: ranges){
				sb.append(r);
				sb.append(",");
			}
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * Matches ranges to tracks by position as the list stands after any trimming; tracks beyond
	 * the ranges array are untouched. A range without a '-' or with a non-numeric part throws.
	 */
	public final void applyRanges(){
		if (tracks.isEmpty() || ranges == null)	
			return;
		tracks.size();
		for (int i = 0; i <  tracks.size(); i++) {
			if (ranges.length>i){
				MapSource s = (MapSource) tracks.get(i);
				String range[] = ranges[i].split("-");
				int low = Integer.parseInt(range[0]);
				int high = Integer.parseInt(range[1]);
				if (low > s.tiles[0].tileId || high < s.tiles[s.tiles.length - 1].tileId) {
					ArrayList tiles = new ArrayList();
					for (TileInfo t : s.tiles)
						if (t.tileId >= low && t.tileId <= high)
							tiles.add(t);
					s.tiles = (TileInfo[]) tiles.toArray(new TileInfo[0]);
				}
			}
		}
	}
	
	/**
	 * An exact path match wins; otherwise the first map with the same file name is returned, or
	 * null.
	 */
	public final MapSource findByPath(List maps, String path) {
		for (MapSource map : (List<MapSource>) maps)
			if (path.equals(map.getPath()))
				return map;
		String filename = new File(path).getName();
		for (MapSource map : (List<MapSource>) maps)
			if (filename.equals(new File(map.getPath()).getName()))
				return map;
		return null;
	}
	
	public final MapSource findById(List maps, long id) {
		for (MapSource map : (List<MapSource>) maps)
			if (map.getTimestamp() == id)
				return map;
		return null;
	}
	
	/**
	 * Runs in two passes: the first resolves the maps only to compute the tile size, and the
	 * second creates the sub-maps. If the tile size ends up 0, tracks is emptied and the method
	 * returns before setting code, path or tiles.
	 */
	public final void load(List maps, List mapsByPath, String code,  long ids[], String paths[],  float opacities[], boolean enabled[]) {
		mapType = MapSource.MapType.MULTI;
		tracks = new ArrayList();
		ArrayList itemsTemp = new ArrayList();
		for (int i = 0; i < ids.length; i++) {
			MapSource is = null;
			if (paths[i] != null) {
				is = findByPath(mapsByPath, paths[i]);
			} else {
				is = findById(maps, ids[i]);
			}
			if (is != null) {
				itemsTemp.add(is);
			}
		}
		int tileSize = 0;
		Iterator iteratorTemp = itemsTemp.iterator();
		while(true){
			if (!iteratorTemp.hasNext()) break;
			// Each call overwrites tileSize, so only the value computed for the last resolved map
			// is used.
			tileSize = MapSource.computeTileSizeWith(itemsTemp, (MapSource)iteratorTemp.next());
		}
		
		if (tileSize == 0){
			tracks.clear();
			return;
		}
		setTileSize(tileSize);
		int idx = 0;
		int j_idx = 0;

		while(true){
			if (idx >= ids.length) break;
			List act = null;
			if (paths[idx] != null) {
				act = mapsByPath;
			} else {
				act = maps;
			}
			Iterator iterator = act.iterator();
			
			while(true){			
				if (!iterator.hasNext()) break;
				MapSource newMap = (MapSource)iterator.next();
				
				// Every map in the list that matches is added, so two maps with the same timestamp
				// give two sub-maps for one id.
				if ((act==maps&&newMap.getTimestamp() == ids[idx]) || (act==mapsByPath&&(paths[idx].equals(newMap.getPath()) || newMap == findByPath(mapsByPath, paths[idx])))) {
					MapSource ns = newMap.createSubMap(tileSize);
					ns.setScale(opacities[j_idx]);
					ns.setEnabled(enabled[j_idx]);
					tracks.add(ns);
					ns.setMultiMapInfo(this);
					// The first sub-map seeds tiles and projection; mergePoints later replaces
					// tiles with the merged list.
					if (tiles == null) tiles = ns.tiles;
					if (getProjection() == null) setProjection(ns.getProjection());
					//Comprobar si el submapa es online
					if (ns instanceof OnlineMapSource) {
						if (!ns.isOnlineType()) this.setAllOnline(false);
						if (!((OnlineMapSource) ns).isLocked()) this.setAllLocked(false);
					}
					// Once raw is false it stays false; while it is true it takes each sub-map's
					// value, so the last sub-map decides.
					if (raw) this.raw = ns.raw;
				}
			}
			j_idx +=1;
			idx +=1 ;
		}
		
		setCode("MxM: " + code);
		// The current time in milliseconds makes the path differ from one multi-map to another
		// built from the same code.
		setPath("." + System.currentTimeMillis() + getCode());
		
		// Order matters: trimming and per-track ranges shrink the tile lists before mergePoints
		// combines them.
		if (Aplicacion.instance.settings.trimToCommonRange)
			trimToCommonRange();
		applyRanges();
		mergePoints();
	}
	

	/**
	 * Also true when tracks is empty.
	 */
	public boolean containsOnlyTracks() {
		Iterator iterator = tracks.iterator();
		while (true){
			if (!iterator.hasNext()) break;
			if (iterator.next() instanceof OnlineMapSource) return false;
		}
		return true;
	}
	
	/**
	 * Falls back to the first track when no merged tiles exist, and to 0 when there are no tracks.
	 */
	@Override
	public int getNearestTileIndex(int startTile) {
		int tiles = this.tiles != null ? this.tiles.length : 0;
		if (tiles > 0) {
			return super.getNearestTileIndex(startTile);
		} else{
			if (!tracks.isEmpty()){
				return ((MapSource)tracks.get(0)).getNearestTileIndex(startTile);
			}
		}
		return 0;
	}

	
	/**
	 * True if any sub-map is of the type, otherwise compares this map's own type, which load sets
	 * to MULTI.
	 */
	@Override
	public boolean isOfType(MapSource.MapType mapType) {
		Iterator iterator = this.tracks.iterator();
		while(true){
			if (!iterator.hasNext()) break;
			if (((MapSource)iterator.next()).isOfType(mapType)) return true;
		}
		return mapType.equals(this.mapType);
	}
	
	@Override
	public MapSource copy() {
		MultiTrack multiTrack1 = new MultiTrack();
		copyFieldsTo(multiTrack1);
		multiTrack1.tracks = tracks;
		multiTrack1.ranges=this.ranges;
		return multiTrack1;
	}
	
	@Override
	public void copyFieldsTo(MapSource mapSource) {
		super.copyFieldsTo(mapSource);
		if (mapSource instanceof MultiTrack) {
			MultiTrack multiTrack1 = (MultiTrack) mapSource;
			multiTrack1.tracks = this.tracks;
			multiTrack1.ranges=this.ranges;
		}
	}
	
	@Override
	public MapSource copyScaled(int i) {
		MultiTrack multiTrack = new MultiTrack();
		copyScaledTo(multiTrack, i);
		return multiTrack;
	}
	
	@Override
	public void copyScaledTo(MapSource mapSource, int i) {
		super.copyScaledTo(mapSource, i);
		// Throws ClassCastException if the target is not a MultiTrack.
		MultiTrack multiTrack = (MultiTrack) mapSource;
		multiTrack.tracks = this.tracks;
		multiTrack.ranges=this.ranges;
	}
	
	/**
	 * ranges must be set before load, because applyRanges reads them during loading.
	 */
	public MultiTrack(List maps, List mapsByPath, String code,  long ids[], String paths[],  float opacities[], boolean enabled[], String[] rangesTemp) {
		ranges=rangesTemp;
		load(maps, mapsByPath, code, ids, paths, opacities, enabled);
	}
}
