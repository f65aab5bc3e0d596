/*
 * Builds the tree of map folders and map files and keeps it in step with the map database. reload
 * reads the stored maps into an orphan list, then scans the maps directory and an optional extra
 * directory. Each map the scan finds is removed from the orphan list, and new files are loaded and
 * stored. Leftover orphans are then deleted from the database, and special maps driven by
 * preferences are added. The slow work runs outside the object's lock, and the new root, the
 * sorted maps list and mapsByPath are swapped in together under it; maps passed to addMap in the
 * meantime are kept in addedDuringReload and merged at that point.
 */
package unnamed;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class MapTreeLoader extends MapSourceList
{
	/**
	 * The list is replaced as a whole and never edited in place, so a list already returned by
	 * getMaps does not change under its holder.
	 */
	public ArrayList<MapSource> maps = new ArrayList<MapSource>();
	/**
	 * Keyed by map path; addMap uses it to skip duplicates, and the scan uses it to match files on
	 * disk to stored records.
	 */
	public HashMap<String, MapSource> mapsByPath = new HashMap<String, MapSource>();
	public MapTreeNode root;
	// Maps passed to addMap since the last reload started; guarded by this.
	private final ArrayList<MapSource> addedDuringReload = new ArrayList<MapSource>();
	
	/**
	 * True for folder names worth scanning. Names starting with '.' and the four resource folder
	 * names listed are excluded; for example, 'glyphs' gives false and 'Europe' gives true.
	 */
	public static boolean isMapFolderName(final String name) {
		return !name.startsWith(".")
				&& !"customonlinemaps".equals(name)
				&& !"glyphs".equals(name)
				&& !"font".equals(name)
				&& !"sprite".equals(name);
	}
	
	public static void scanDirectory(ArrayList<MapSource> orphans, HashMap<String, MapSource> mapsByPath,
			MapTreeNode parent, File file, int level, HashSet<String> inactiveMapPaths, MapDbResult.Errors e, boolean ecepgisok, boolean loadAll) {
		// A parent whose isSelected() is true is not listed on disk; only its existing children
		// are sorted.
		if (parent.isSelected()) {
			sortChildren(parent);
			return;
		}
		// listFiles returns null when the path is not a readable directory; in that case nothing
		// is added, but the children are still sorted.
		final File[] children = file.listFiles();
		if (children != null) {
			final String parentAbsolutePath = file.getAbsolutePath();
			final MapDatabase mapDb = MapDatabase.getInstance();
			for (File child : children) {
				MapSource.MapType mapType = MapSource.detectMapType(child, loadAll);
				
				// MBTILES files are skipped entirely unless BuildFlags.allowMapbox is set.
				if (BuildFlags.allowMapbox || MapSource.MapType.MAPBOX_MBTILES != mapType) {
					if (MapSource.MapType.NO_MAP == mapType) {
						if (child.isDirectory() && isMapFolderName(child.getName())) {
							final String path = child.getAbsolutePath();
							final ArrayList<MapTreeNode> children1 = new ArrayList<MapTreeNode>();
							final String label = child.getName().toUpperCase(Locale.getDefault());
							MapTreeNode cnode = new MapTreeNode(parent, children1, label, null, null, path);
							cnode.setLevel(level);
							parent.addChild(cnode);
							// A folder that is on the inactive list, or that sits under an
							// expanded parent, gets a node but is not scanned; it is marked
							// expanded instead.
							if (!inactiveMapPaths.contains(path) && !parent.isExpanded()) {
								scanDirectory(orphans, mapsByPath, cnode, child, level + 1, inactiveMapPaths, e, ecepgisok, loadAll);
							} else {
								cnode.setExpanded(true);
							}
						}
						continue;
					}
					
					final String childAbsolutePath = child.getAbsolutePath();
					// Directories are looked up with a trailing separator, so /sd/maps/city
					// becomes /sd/maps/city/ and a directory map can match its stored key.
					final String key = child.isDirectory() ? childAbsolutePath + File.separator : childAbsolutePath;
					MapSource mapInDb = mapsByPath.get(key);
					if (mapInDb != null) {
						// Removing the map from the orphan list keeps loadMapTree from deleting
						// its record; the stored record is reused without reading the file again.
						orphans.remove(mapInDb);
						MapTreeNode cnode = new MapTreeNode(parent, Collections.emptyList(), mapInDb.getCode(), mapInDb.getLabel(), mapInDb, mapInDb.getPath());
						cnode.setLevel(level);
						parent.addChild(cnode);
						mapInDb.setExtraInfo(parentAbsolutePath);
						continue;
					}

					// Files not in the database are skipped when the caller did not ask for new
					// maps and the skipBadMaps setting is on.
					if (!ecepgisok && Aplicacion.instance.settings.skipBadMaps) {
						continue;
					} else {
						try {
							// The event carries the file name and is posted before the load, which
							// may be slow.
							Aplicacion.instance.eventBus.dispatch(new KeyedEvent(child.getName()));
							MapSource ms = MapSourceLoader.loadMap(child, mapType);
							// Only a map with at least one tile entry is stored and shown.
							if (ms != null && ms.tiles != null && ms.tiles.length > 0) {
								try {
									mapDb.getWritableDb();	
									long datetime = mapDb.insertMap(ms);
									ms.setTimestamp(datetime);
								} catch (Exception e1) {
								} finally {
									// A failed insert is swallowed; release runs on every path and
									// pairs with the getWritableDb call.
									mapDb.release();
								}
								// The node and its mapsByPath entry are added only when the
								// timestamp is above -1.
								if (ms.getTimestamp() > -1L) {
									MapTreeNode fnode = new MapTreeNode(parent, Collections.emptyList(), ms.getCode(), ms.getLabel(), ms, ms.getPath());
									mapsByPath.put(ms.getPath(), ms);
									fnode.setLevel(level);
									parent.addChild(fnode);
									ms.setExtraInfo(parentAbsolutePath);
								}
							}
						} catch (Throwable err) {
							String msg = err.getMessage();
							// A message such as "datum:X" records X once in e.datums, so several
							// files with the same datum give one entry. Any other message is
							// stored with the file path, as path-->message.
							if (msg != null && msg.startsWith("datum")) {
								String datum = err.getMessage().split(":")[1];
								if (!e.datums.contains(datum)) e.datums.add(datum);
							} else if (msg != null) {
								e.messages.add(child.getAbsolutePath() + "-->" + msg);
							} else {
								e.messages.add(child.getAbsolutePath());
							}
						}
					}
				}
			}
		}
		sortChildren(parent);
	}
	
	public static int compareMapsByName(MapSource ms1, MapSource ms2) {
		// Case-insensitive order by map code, used for the published maps list.
		return ms1.getCode().compareToIgnoreCase(ms2.getCode());
	}
	
	public static int compareNodes(MapTreeNode tn1, MapTreeNode tn2) {
		// isSelected() decides which group a node belongs to; nodes where it is true must carry a
		// MapSource as their data, which is cast for the path comparison.
		boolean leaf1 = tn1.isSelected();
		boolean leaf2 = tn2.isSelected();
		// Folders first, then leaves.
		if (!leaf1 && !leaf2) {
			// toLowerCase uses the default locale, so the order can differ between locales.
			String label1 = tn1.getDescription().toLowerCase();
			String label2 = tn2.getDescription().toLowerCase();
			return label1.compareTo(label2);
		} else {
			if (!leaf1) return -1;
			if (!leaf2) return 1;
			String path1 = ((MapSource) tn1.getData()).getPath().toLowerCase();
			String path2 = ((MapSource) tn2.getData()).getPath().toLowerCase();
			return path1.compareTo(path2);
		}
	}
	
	public static void sortChildren(MapTreeNode parent) {
		List<MapTreeNode> children = parent.getChildren();
		if (children != null) {
			Collections.sort(children, (n1, n2) -> compareNodes(n1, n2));
		}
	}

	public final void addSpecialMaps(HashMap<String, MapSource> mapsByPath, MapTreeNode loadedRoot) {
		// Each special map is added only when its preference flag in the current profile is true;
		// every flag defaults to off.
		final SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
		// zoom range of the maps drawn from elevation data
		int w = Aplicacion.instance.settings.minDemZ;
		int h = Aplicacion.instance.settings.maxDemZ;
		
		MapSource ms = null;
		
		if (prefs.getBoolean("app_nomap", false)) {
			// The blank map uses zoom 0 to 21, while the other special maps use the elevation zoom
			// range w..h.
			ms = MapSourceFactory.create(
					Aplicacion.instance.getString(R.string.mapa_blanco_),
					3333,
					null, null, 0, 21, "MERCATORESFERICA", 512, false, false);
			// Registering the path in mapsByPath is what puts the map into the sorted maps list
			// that reload builds.
			ms.setPath(Aplicacion.instance.settings.mapsDir + ms.getCode() + "__");
			mapsByPath.put(ms.getPath(), ms);
			ms.setMapType(MapSource.MapType.BLANCO);
			MapTreeNode tn = new MapTreeNode(loadedRoot, Collections.emptyList(), ms.getCode(), ms.getLabel(), ms, ms.getPath());
			// Special maps sit directly under the root, one level below it.
			tn.setLevel(loadedRoot.getLevel() + 1);
			loadedRoot.addChild(tn);
		}
		if (prefs.getBoolean("relief_map", false)) {
			ms = MapSourceFactory.create(
					Aplicacion.instance.getString(R.string.pref_reliefmap),
					3334,
					null, null, w, h, "MERCATORESFERICA", 512, false, false);
			ms.setMapType(MapSource.MapType.RELIEF);
			ms.setPath(Aplicacion.instance.settings.mapsDir + ms.getCode() + "__");
			mapsByPath.put(ms.getPath(), ms);
			MapTreeNode tn = new MapTreeNode(loadedRoot, Collections.emptyList(), ms.getCode(), ms.getLabel(), ms, ms.getPath());
			tn.setLevel(loadedRoot.getLevel() + 1);
			loadedRoot.addChild(tn);
		}
		if (prefs.getBoolean("slope_map", false)) {
			ms = MapSourceFactory.create(
					Aplicacion.instance.getString(R.string.pref_slopemap),
					3335,
					null, null, w, h, "MERCATORESFERICA", 512, false, false);
			ms.setMapType(MapSource.MapType.SLOPE);
			ms.setPath(Aplicacion.instance.settings.mapsDir + ms.getCode() + "__");
			mapsByPath.put(ms.getPath(), ms);
			MapTreeNode tn = new MapTreeNode(loadedRoot, Collections.emptyList(), ms.getCode(), ms.getLabel(), ms, ms.getPath());
			tn.setLevel(loadedRoot.getLevel() + 1);
			loadedRoot.addChild(tn);
		}
		if (prefs.getBoolean("shadow_map", false)) {
			ms = MapSourceFactory.create(
					Aplicacion.instance.getString(R.string.pref_shadowmap),
					3336,
					null, null, w, h, "MERCATORESFERICA", 512, false, false);
			ms.setMapType(MapSource.MapType.SHADOW);
			ms.setPath(Aplicacion.instance.settings.mapsDir + ms.getCode() + "__");
			mapsByPath.put(ms.getPath(), ms);
			MapTreeNode tn = new MapTreeNode(loadedRoot, Collections.emptyList(), ms.getCode(), ms.getLabel(), ms, ms.getPath());
			tn.setLevel(loadedRoot.getLevel() + 1);
			loadedRoot.addChild(tn);
		}
		if (prefs.getBoolean("aspect_map", false)) {
			ms = MapSourceFactory.create(
					Aplicacion.instance.getString(R.string.pref_aspectmap),
					3337,
					null, null, w, h, "MERCATORESFERICA", 512, false, false);
			ms.setMapType(MapSource.MapType.ASPECT);
			ms.setPath(Aplicacion.instance.settings.mapsDir + ms.getCode() + "__");
			mapsByPath.put(ms.getPath(), ms);
			MapTreeNode tn = new MapTreeNode(loadedRoot, Collections.emptyList(), ms.getCode(), ms.getLabel(), ms, ms.getPath());
			tn.setLevel(loadedRoot.getLevel() + 1);
			loadedRoot.addChild(tn);
		}
	}

	public final MapTreeNode loadMapTree(MapDatabase mapDb, ArrayList<MapSource> orphans, HashMap<String, MapSource> mapsByPath,
			MapDbResult.Errors e, boolean ecepgisok, boolean loadAll) {
		final String rootPath = Aplicacion.instance.settings.mapsDir;
		final String extraRootPath = Aplicacion.instance.settings.extraMapsDir;

		MapTreeNode root = new MapTreeNode(null, new ArrayList<>(), "raiz", null, null, rootPath);
		// The set starts empty, so if the database cannot be read, every folder is scanned.
		HashSet<String> inactiveMapPaths = new HashSet<>(0);
		try {
			mapDb.getWritableDb();
			inactiveMapPaths = mapDb.getInactiveMaps();
		} catch (Exception e1) {
			// can't read DB
		} finally {
			mapDb.release();
		}
		// An Error thrown while scanning is caught below, and the partly built tree is returned.
		try {
			// Both directories are scanned into the same root at level 1, so their folders appear
			// side by side. The extra directory is skipped when it is empty or equal to the main
			// one, since scanning it again would add each node twice.
			scanDirectory(orphans, mapsByPath, root, new File(rootPath), 1, inactiveMapPaths, e, ecepgisok, loadAll);
			if (extraRootPath != null && !extraRootPath.isEmpty() && !extraRootPath.equals(rootPath)) {
				scanDirectory(orphans, mapsByPath, root, new File(extraRootPath), 1, inactiveMapPaths, e, ecepgisok, loadAll);
			}
			// Records still in orphans had no file in either scan, so they are deleted by
			// timestamp, which serves as the record key here.
			if (!orphans.isEmpty()) {
				try {
					mapDb.getWritableDb();
					for (MapSource ms : orphans) mapDb.deleteMap(ms.getTimestamp());
				} catch (Exception e1) {
					// db failed
				} finally {
					mapDb.release();
				}
			}
		} catch (Error err) {
		}

		return root;
	}
	
	public MapTreeLoader() {
		super();
	}
	@Override
	public synchronized ArrayList<MapSource> getMaps() {
		return maps;
	}
	@Override
	public synchronized MapTreeNode getRootNode() {
		return root;
	}
	@Override
	public void load() {
		reload(false, true, null);
	}
	/** Also stores the map in the map database, so the next scan finds it there. */
	@Override
	public synchronized void addMap(MapSource map) {
		// A map whose path is already known is ignored, so calling this twice adds it only once.
		if (mapsByPath.containsKey(map.getPath())) return;
		final MapDatabase mapDb = MapDatabase.getInstance();
		try {
			mapDb.getWritableDb();
			// A failed insert is ignored, and the map is still added to the lists and the tree.
			map.setTimestamp(mapDb.insertMap(map));
		} catch (Exception ignored) {
		} finally {
			mapDb.release();
		}
		// Copy, add, then swap, so lists already returned by getMaps are never modified.
		final ArrayList<MapSource> list = new ArrayList<>(maps);
		list.add(map);
		maps = list;
		mapsByPath.put(map.getPath(), map);
		// Recorded so that a reload already running carries this map into its new collections
		// instead of dropping it.
		addedDuringReload.add(map);
		final MapTreeNode node = new MapTreeNode(root, Collections.emptyList(), map.getCode(), map.getLabel(), map, map.getPath());
		// Until a reload publishes a root, only the lists receive the map.
		if (root != null) {
			node.setLevel(root.getLevel() + 1);
			root.appendChild(node);
		}
	}
	public void load(boolean onlybd, boolean ecepgisok, MapDbResult.Errors errors) {
		reload(onlybd, ecepgisok, errors);
	}
	/**
	 * Takes a folder out of the inactive list and scans the maps again; with loadNew, map files
	 * not yet in the database are read too.
	 */
	public void setFolderEnabled(MapTreeNode node, boolean rescan, boolean loadNew) {
		final MapDatabase mapDb = MapDatabase.getInstance();
		try {
			mapDb.getWritableDb();
			mapDb.getInactiveMaps();
			// There is no catch here: a database exception reaches the caller after release has
			// run.
			mapDb.activateMap(node.getDescription());
		} finally {
			mapDb.release();
		}
		// loadNew is passed to reload as ecepgisok, which decides whether files missing from the
		// database are loaded.
		if (rescan) reload(false, loadNew, null);
	}
	/** Puts a folder on the inactive list: its maps leave the database and are no longer scanned. */
	public void setFolderDisabled(MapTreeNode node, boolean rescan) {
		final MapDatabase mapDb = MapDatabase.getInstance();
		try {
			mapDb.getWritableDb();
			mapDb.deactivateMap(node.getDescription());
		} finally {
			mapDb.release();
		}
		// Rescans without loading new files, so files not in the database are skipped when
		// skipBadMaps is on.
		if (rescan) reload(false, false, null);
	}
	public HashMap<String, MapSource> getMapsByPath() {
		return mapsByPath;
	}
	public MapTreeNode getRoot() {
		return root;
	}
	public void reload(boolean onlybd, boolean ecepgisok, MapDbResult.Errors errors) {
		synchronized (this) {
			// Cleared first so that only addMap calls made during this run are merged at the end.
			addedDuringReload.clear();
		}
		MapDatabase mapDb = MapDatabase.getInstance();
		final ArrayList<MapSource> orphans = new ArrayList<MapSource>();
		HashMap<String, MapSource> mapsByPath = new HashMap<String, MapSource>();
		
		MapDbResult.Errors e = null;
		if (errors != null) e = errors;
		else e = new MapDbResult.Errors();
		
		MapTreeNode root = null;
		try {
			mapDb.getWritableDb();
			// With onlybd, stored maps are deleted rather than queried, so orphans stays empty and
			// every map must come from the scan.
			if (onlybd) {
				String typeToDelete = BuildFlags.allowMapbox ? null : MapSource.MapType.MAPBOX_MBTILES.toString();
				mapDb.deleteMaps(null, typeToDelete);
			} else {
				// When Mapbox is not allowed, the MBTILES type name is passed to the query.
				String typeToExclude = BuildFlags.allowMapbox ? null : MapSource.MapType.MAPBOX_MBTILES.toString();

				mapDb.queryMaps(orphans, null, typeToExclude);
			}
		} catch (Exception e1) {
			Log.e("oruxmaps-->", "error leyendo getMapasRaiz db.sqlite");
		} finally {
			mapDb.release();
		}
		
		// Every stored map starts out in both mapsByPath and orphans; the scan takes the maps it
		// finds off the orphan list.
		for (MapSource mapSource : orphans) mapsByPath.put(mapSource.getPath(), mapSource);
		
		// load tree
		root = loadMapTree(mapDb, orphans, mapsByPath, e, ecepgisok, false);
			
		// add special maps
		addSpecialMaps(mapsByPath, root);
		
		// The list holds every map in mapsByPath, sorted by code, whatever its position in the
		// tree.
		final ArrayList<MapSource> maps = new ArrayList<MapSource>();
		maps.addAll(mapsByPath.values());
		Collections.sort(maps, (s1, s2) -> compareMapsByName(s1, s2));
		
		// Publish the new tree and map collections together
		synchronized (this) {
			// Maps added while the scan ran are carried into the new collections.
			for (MapSource added : addedDuringReload) {
				// Maps the scan already found are skipped, so none appears twice.
				if (mapsByPath.containsKey(added.getPath())) continue;
				mapsByPath.put(added.getPath(), added);
				maps.add(added);
				final MapTreeNode node = new MapTreeNode(root, Collections.emptyList(), added.getCode(), added.getLabel(), added, added.getPath());
				// root is not null here, because loadMapTree always returns a node.
				node.setLevel(root.getLevel() + 1);
				root.appendChild(node);
			}
			// All three fields are assigned inside one lock, so readers never see a new root
			// alongside the old maps.
			this.root = root;
			this.maps = maps;
			this.mapsByPath = mapsByPath;
		}
		
		// Toasts are shown only when the caller passed no error collector; a caller that passes
		// its own collector receives the errors in it instead.
		if (errors == null)
			if (!e.datums.isEmpty() || !e.messages.isEmpty()) {
				Aplicacion.instance.showToastResourceOnMain(R.string.error_maps, Toast.LENGTH_LONG, 3);
				Aplicacion.instance.showToastResourceOnMain(R.string.error_maps2, Toast.LENGTH_LONG, 3);
			}
	}

}
