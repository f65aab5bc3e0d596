/*
 * Builds the catalogue of map sources and the folder tree that groups them, then publishes both
 * together. load creates a fresh list and root node, adds the fixed featured entries, then the
 * entries read from the catalogue XML files, then the vector MBTiles maps, and finally sorts the
 * tree. The XML path runs each onlinemapsource element through small readers that pull out text,
 * numbers and flags, then through apply methods that copy headers, URL parameters, transparency
 * and bounds onto the new source. Entries whose uid is in the saved deleted list are skipped
 * everywhere, and a uid already in the list blocks any later entry with the same uid.
 */
package unnamed;

import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Keeps the last published catalogue in sources and rootNode; load replaces both together under
 * the object lock, and getMaps and getRootNode read them under the same lock.
 */
public class OnlineMapCatalog extends MapSourceList {

	/**
	 * Empty, so getUrl's exclusion check never matches and any non-null url passes it.
	 */
	public final static String[] excludedUrlParts = {};

	/**
	 * Matched as plain substrings of the URL by isDownloadable, so a subdomain of any of these
	 * hosts also counts; a match forces the source to be not downloadable whatever the XML says.
	 */
	public final static String[] blockedHosts = {
			"openstreetmap.org",
			"opencyclemap.org",
			"opensnowmap.org",
			"thunderforest.com",
			"mapbox.com"
			};


	/** The usual OpenStreetMap tile server, the one the catalogue's default map names. */
	public static final String OSM_ROOT = "https://tile.openstreetmap.org/";

	/**
	 * Raw list of MapSource objects; it stays null until the first load, which is why getMaps
	 * returns an empty list in that case.
	 */
	public ArrayList sources;
	public MapTreeNode rootNode;

	/**
	 * Linear scan; an empty array, as load builds when no deletions are stored, always gives
	 * false.
	 */
	public final boolean containsId(long[] uids, long uid) {
		for (long item : uids) {
			if (item== uid) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Reads only the first boundingbox element; any missing or non-numeric attribute makes
	 * parseDouble throw, and the catch then leaves every tile without bounds rather than partly
	 * bounded.
	 */
	public final void applyBoundingBox(OnlineMapSource src, Element elemento) {
		NodeList nl;
		nl = elemento.getElementsByTagName("boundingbox");
		Element elemBb = (Element) nl.item(0);
		if (elemBb != null) {
			try {
				double minlat= Double.parseDouble( elemBb.getAttribute("minlat"));
				double minlon= Double.parseDouble( elemBb.getAttribute("minlon"));
				double maxlat= Double.parseDouble( elemBb.getAttribute("maxlat"));
				double maxlon= Double.parseDouble( elemBb.getAttribute("maxlon"));
				for (TileInfo tileInfo : src.tiles) {
					// Argument order is min lat, max lat, min lon, max lon, not the order the
					// attributes are read in.
					tileInfo.setBounds(minlat,maxlat,minlon,maxlon);
					tileInfo.setAxisAligned(true);
				}
			} catch (Exception ex) {

			}

		}
	}

	/**
	 * Collects every httpparam child as a name/value header, using only the first child node's
	 * text, and sets headers on the source only when at least one pair was valid.
	 */
	public final void applyHttpParams(OnlineMapSource src, Element elemento) {
		NodeList nl;
		nl = elemento.getElementsByTagName("httpparam");
		if (nl != null && nl.getLength() > 0) {
			int y = nl.getLength();
			ArrayList  headers = new ArrayList(y);
			for (int i = 0; i < y; i++) {
				Node nodo = nl.item(i);
				if (nodo instanceof Element) {
					if (nodo.hasChildNodes()) {
						String value = nodo.getFirstChild().getNodeValue().trim();
						String name = ((Element) nodo).getAttribute("name");
						// Pairs with an empty name or empty text are dropped; the text was already
						// trimmed, so whitespace-only values are dropped too.
						if (name != null && ! name.isEmpty() && ! value.isEmpty()) {
							// tratamos {om}
							if (value.equals("{om}")) {
								// The literal value {om} is swapped for the value held in settings
								// at load time, so changing that setting needs a reload to reach
								// the headers.
								value = Aplicacion.instance.settings.mapOmValue;
							}
							HttpHeader hp = new HttpHeader(name.trim(),value.trim());
							headers.add(hp);
						}
					}
				}

			}
			if (!headers.isEmpty()) {
				src.setHeaders(headers);
			}
		}
	}

	/**
	 * Reads the first transparency element as a float and passes it to setScale only when it lies
	 * in 0..1 inclusive; for example "0.5" is applied, while "1.5" or non-numeric text is ignored
	 * and the source keeps its default.
	 */
	public final void applyTransparency(OnlineMapSource src, Element elemento) {
		NodeList nl;
		nl = elemento.getElementsByTagName("transparency");
		Element mapNode = (Element) nl.item(0);
		if (mapNode != null) {
			if (mapNode.hasChildNodes()) {
				try {
					float trans = Float.parseFloat(mapNode.getFirstChild().getNodeValue().trim());
					if (trans >= 0 && trans <= 1) {
						src.setScale(trans);
					}
				} catch (Exception ex) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Same walk as applyHttpParams, but for urlparam elements, with no {om} substitution, and with
	 * the value only trimmed at the end.
	 */
	public final void applyUrlParams(OnlineMapSource src, Element elemento) {
		NodeList nl;
		nl = elemento.getElementsByTagName("urlparam");
		if (nl != null && nl.getLength() > 0) {
			int y = nl.getLength();
			ArrayList  params = new ArrayList(y);
			for (int i = 0; i < y; i++) {
				Node nodo = nl.item(i);
				if (nodo instanceof Element) {
					if (nodo.hasChildNodes()) {
						String value = nodo.getFirstChild().getNodeValue();
						String name = ((Element) nodo).getAttribute("name");
						if (name != null && ! name.isEmpty() && value != null && ! value.isEmpty()) {
							HttpHeader hp = new HttpHeader(name.trim(),value.trim());
							params.add(hp);
						}
					}
				}

			}
			if (!params.isEmpty()) {
				src.setUrlParams(params);
			}
		}
	}

	/**
	 * Sorts each child list in place with compareNodes and then recurses depth-first; nodes whose
	 * child list is null stop the recursion.
	 */
	public final void sortTree(MapTreeNode root) {
		if (root.getChildren()!=null) {
			Collections.sort(root.getChildren(),
					(me1, me2) -> compareNodes(me1, me2));
			for (MapTreeNode node: root.getChildren()) {
				sortTree(node);
			}
		}
	}

	// los nodos sin datos (carpetas) van primero; después por etiqueta
	public static int compareNodes(MapTreeNode me1, MapTreeNode me2) {
		// With both nodes holding data, or neither, the order falls back to String.compareTo on
		// the labels, which is case-sensitive.
		boolean one =!(me1.data==null);
		boolean two =!(me2.data==null);
		if (one!=two) {
			return (one)?1:-1;
		}
		return me1.label.compareTo(me2.label);
	}

	/**
	 * The dir argument is unused; the match is case-insensitive, so "Area.MAP.JSON" counts.
	 */
	public static boolean isMapJsonFile(File dir, String name) {
		String nameLC = name.toLowerCase(Locale.US);
		return nameLC.endsWith(".map.json");
	}

	public static boolean isXmlFile(File f) {
		return (f != null && f.getName().toLowerCase().endsWith(".xml"));
	}

	/**
	 * Recurses into every subfolder first, so folder nodes come before JSON entries at each level,
	 * and a folder node is attached to its parent only when its own subtree ended up with at least
	 * one map.
	 */
	public final void scanMbtilesDirectory(MapTreeNode rootNode, File mapsDir, ArrayList sources, MapDatabase db) {
		File[] files;
		// directorios
		files = mapsDir.listFiles(
				file -> file.isDirectory());
		if (files != null) {
			for (File file : files) {
				// Folder nodes keep the absolute path as their description, so findOrCreateFolder
				// can match them later.
				MapTreeNode node = new MapTreeNode(rootNode,new ArrayList(),file.getName().toUpperCase(Locale.getDefault()),null,null,file.getAbsolutePath());
				node.setLevel(rootNode.getLevel()+1);
				scanMbtilesDirectory(node,file,sources, db);
				if (!node.getChildren().isEmpty()) {
					rootNode.addChild(node);
				}
			}
		}
		// ficheros json
		files = mapsDir.listFiles(
				(dir1, name) -> isMapJsonFile(dir1, name)
		);
		if (files != null) {
			for (File file: files) {
				String fileName = file.getAbsolutePath();
				MapSource aMap = null;
				try {
					 // A load failure only posts a short error message and skips the file; the
					 // scan goes on with the next file.
					 aMap = MapSourceLoader.loadMap(file, MapSource.MapType.MAPBOX_MBTILES);
				} catch(Exception ex){
					String msg = ex.getMessage();
					Aplicacion.instance.postErrorMessage("Error mapbox json: " + (msg==null?"parsing file!":msg),Toast.LENGTH_SHORT,3);
				}
				// Only maps that loaded with at least one tile are written to the database, added
				// to the list and shown in the tree, so a file with no tiles leaves no trace.
				if (aMap!=null && aMap.tiles!=null && aMap.tiles.length>0) {
					db.insertMap(aMap);
					sources.add(aMap);
					MapTreeNode node = new MapTreeNode(rootNode,Collections.emptyList(),aMap.getCode(),aMap.getLabel(),aMap, fileName );
					node.setLevel(rootNode.getLevel()+1);
					rootNode.addChild(node);
				}

			}
		}
	}

	/**
	 * Plain String.contains on each entry in turn; returns on the first hit, and an empty array
	 * gives false.
	 */
	public final boolean containsAny(String[] substrings, String target) {
		for (String substring : substrings) {
			if (target.contains(substring)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a subscription-type online source with fixed zoom 4 to 20, tile size 512 and the
	 * spherical Mercator projection name, cacheable but not downloadable, unless its id is in the
	 * deleted list.
	 */
	public final void addOnlineSource(String mapName, String mapUrl, long timestamp, MapTreeNode rootNode, ArrayList sources, long[] deleted, String attribution) {
		if (!containsId(deleted, timestamp)) {
			// The long id is narrowed to int here; the fixed ids passed in by the featured and
			// extra methods are small negative values that fit.
			OnlineMapSource src = (OnlineMapSource) MapSourceFactory.createOnline( new OnlineMapSource(), mapName, (int) timestamp, mapUrl, attribution, 4, 20, "MERCATORESFERICA", 512, true);
			src.setMapType(MapSource.MapType.ONLINE_SUSCRIPTION);
			src.setCacheable(true);
			src.setDownloadable(false);
			src.setUrlSource(TileUrls.buildSource(src.getPath(), null, null, 20));
			sources.add(src);
			MapTreeNode node = new MapTreeNode(rootNode, Collections.emptyList(), src.getCode(), src.getLabel(), src, "");
			rootNode.addChild(node);
			node.setLevel(rootNode.getLevel() + 1);
		}
	}

	/**
	 * Places MBTiles rows read from the database under folder nodes that mirror their folders on
	 * disk; a row whose folder is outside both maps folders gets a null from findOrCreateFolder
	 * and is left out of both the tree and the list.
	 */
	public final void addMbtilesSources(ArrayList sources, ArrayList rows, MapTreeNode rootNode) {
		for (Object row: rows) {
			MapSource src = (MapSource) row;
			File mapFile = new File(src.getPath());
			File folder = mapFile.getParentFile();
			if (folder!=null) {
				// buscamos el nodo padre apropiado para esta carpeta.
				MapTreeNode nodeF = findOrCreateFolder(rootNode, folder);
				if (nodeF != null) {
					MapTreeNode node = new MapTreeNode(nodeF, Collections.emptyList(), src.getCode(), src.getLabel(), src, src.getPath());
					node.setLevel(nodeF.getLevel() + 1);
					nodeF.addChild(node);
					sources.add(src);
				}
			}
		}
	}

	/**
	 * Walks or builds the folder chain for a path below the primary or the secondary maps folder
	 * and returns the deepest node. For example, with maps folder /sd/maps/ and folder
	 * /sd/maps/a/b, the relative path is a/b/, the parts are a and b, and each part is matched
	 * against children by a description built from the current node's description plus that part,
	 * with a new uppercased folder node made when no child matches.
	 */
	public final MapTreeNode findOrCreateFolder(MapTreeNode rootNode, File folder) {
		String scapeMode = File.separator;
		MapTreeNode currentNode = rootNode;
		// obtenemos la ruta relativa al directorio de sistema
		String absoluteFolderPath = folder.getAbsolutePath()+File.separator;
		String dir;
		if (absoluteFolderPath.startsWith(Aplicacion.instance.settings.mapsDir)) {
			dir = Aplicacion.instance.settings.mapsDir;
		} else {
			String secDir = Aplicacion.instance.settings.secondaryMapsDir;
			if (secDir!=null && absoluteFolderPath.startsWith(secDir)) {
				dir = Aplicacion.instance.settings.secondaryMapsDir;
			} else {
				// Folders outside both known maps folders get no node; the caller must handle
				// null.
				return null;
			}
		}
		String relativePath = absoluteFolderPath;
		relativePath = relativePath.replace(dir,"");
		relativePath = relativePath.trim();
		// A folder equal to a maps folder itself leaves the relative path empty, so the returned
		// node is the root passed in.
		if (relativePath.isEmpty()) {
			// es de la carpeta base
		} else {
			// File.separator is used as a regular expression here; consecutive separators yield
			// empty parts, which the check below skips.
			String[] parts = relativePath.split(scapeMode);
			for (String part: parts) {
				if (!part.isEmpty()) {
					// buscamos
					String searchFolder = new File(currentNode.getDescription(),part).getAbsolutePath();
					boolean found = false;
					for (MapTreeNode childNode:currentNode.getChildren()) {
						if (searchFolder.equals(childNode.getDescription())) {
							currentNode=childNode;
							found=true;
							break;
						}
					}
					if (!found) {
						File fileSearchFolder = new File(searchFolder);
						MapTreeNode node = new MapTreeNode(currentNode, new ArrayList(),fileSearchFolder.getName().toUpperCase(Locale.getDefault()),null,null,searchFolder);
						node.setLevel(currentNode.getLevel()+1);
						currentNode.addChild(node);
						currentNode=node;
					}
				}
			}
		}
		return currentNode;
	}

	/**
	 * Returns -1 when the tag or its text is missing; non-numeric text makes parseInt throw, which
	 * in loadXmlSources skips that one entry.
	 */
	public final int getIntValue(Element elementoSource, String tag) {
		int retval = -1;
		Node nodo = (Element) elementoSource.getElementsByTagName(tag).item(0);
		if (nodo!=null) {
			if (nodo.hasChildNodes()) {
				String value = nodo.getFirstChild().getNodeValue().trim();
				retval = Integer.parseInt(value);
			}
		}
		return retval;
	}

	@Override
	public synchronized ArrayList getMaps() {
		// Hands back the live list rather than a copy; a later load swaps in a new list instead of
		// changing this one.
		return sources == null ? new ArrayList() : sources;
	}

	@Override
	public synchronized MapTreeNode getRootNode() {
		return rootNode;
	}

	/** Reads the catalogue from the maps folder (onlinemapsources.xml and customonlinemaps/). */
	@Override
	public void load() {
		load(Aplicacion.instance.settings.mapsDir, false);
	}

	public ArrayList getSources() {
		return sources;
	}

	public MapTreeNode getRoot() {
		return rootNode;
	}

	/**
	 * Clamps to 1..4 with a missing tag meaning 4; for example 3 stays 3, while 0, -1 and 9 all
	 * become 4.
	 */
	public final int parseMaxThreads(Element elementoSource) {
		int maxThreads = getIntValue(elementoSource,"maxthreads");
		if (maxThreads<1 || maxThreads >  4) {
			maxThreads=4;
		}
		return maxThreads;
	}

	/**
	 * A missing tag gives -1 from getIntValue, which becomes 0; any negative value also becomes 0.
	 */
	public final int parseMaxTilesPerDay(Element elementoSource) {
		int maxTilesPD = getIntValue(elementoSource,"maxtilesday");
		maxTilesPD = Math.max(0,maxTilesPD);
		return maxTilesPD;
	}

	/**
	 * Fills seven slots in fixed order from xop, yop, zop, qop, sop, uop and vop, leaving null
	 * where a tag is absent, and returns null instead of an all-null array when none of the seven
	 * is present.
	 */
	public final String[] getOpSubdomains(Element elementoSource) {
		String[] opSubdomains = new String[7];
		boolean encontrado = false;
		Node nodo = (Element) elementoSource.getElementsByTagName("xop").item(0);
		if (nodo!=null) {
			if (nodo.hasChildNodes()) {
				opSubdomains[0] = nodo.getFirstChild().getNodeValue().trim();
				encontrado=true;
			}
		}
		nodo = (Element) elementoSource.getElementsByTagName("yop").item(0);
		if (nodo!=null && nodo.hasChildNodes()) {
			opSubdomains[1] = nodo.getFirstChild().getNodeValue().trim();
			encontrado=true;
		}
		nodo = (Element) elementoSource.getElementsByTagName("zop").item(0);
		if (nodo!=null && nodo.hasChildNodes()) {
			opSubdomains[2] = nodo.getFirstChild().getNodeValue().trim();
			encontrado=true;
		}
		nodo = (Element) elementoSource.getElementsByTagName("qop").item(0);
		if (nodo!=null && nodo.hasChildNodes()) {
			opSubdomains[3] = nodo.getFirstChild().getNodeValue().trim();
			encontrado=true;
		}
		nodo = (Element) elementoSource.getElementsByTagName("sop").item(0);
		if (nodo!=null && nodo.hasChildNodes()) {
			opSubdomains[4] = nodo.getFirstChild().getNodeValue().trim();
			encontrado=true;
		}
		nodo = (Element) elementoSource.getElementsByTagName("uop").item(0);
		if (nodo!=null && nodo.hasChildNodes()) {
			opSubdomains[5] = nodo.getFirstChild().getNodeValue().trim();
			encontrado=true;
		}
		nodo = (Element) elementoSource.getElementsByTagName("vop").item(0);
		if (nodo!=null && nodo.hasChildNodes()) {
			opSubdomains[6] = nodo.getFirstChild().getNodeValue().trim();
			encontrado=true;
		}
		return encontrado?opSubdomains:null;
	}

	public final String getProjection(Element elementoSource) {
		String retval = null;
		Node mapNode = (Element) elementoSource.getElementsByTagName("projection").item(0);
		if (mapNode!=null) {
			if (mapNode.hasChildNodes()) {
				retval= mapNode.getFirstChild().getNodeValue().trim();
			}
		}
		return retval;
	}

	/**
	 * Reads the size after the first lowercase x for the three prefixed projection names; for
	 * example "MERCATORESFERICAx512" gives 512. Any other projection gives 256, and text after the
	 * x that is not a number makes parseInt throw.
	 */
	public final int parseTileSize(String projection) {
		if (projection.startsWith("MERCATORESFERICAx") || projection.startsWith("MERCATORESFERICA_BD09x") || projection.startsWith("MERCATORESFERICA_GCJ02x")) {
			String str_size = projection.substring(projection.indexOf("x")+1);
			return Integer.parseInt(str_size);
		} else {
			return 256;
		}
	}

	/**
	 * Uses only the first matching element anywhere below the entry and only its first child node,
	 * trimmed; a missing element or an empty one gives null.
	 */
	public final String getChildText(Element elementoSource, String tag) {
		String retval = null;
		Node nodo = (Element) elementoSource.getElementsByTagName(tag).item(0);
		if (nodo!=null) {
			if (nodo.hasChildNodes()) {
				retval = nodo.getFirstChild().getNodeValue().trim();
			}
		}
		return retval;
	}

	public final String getUrl(Element elementoSource) {
		String url = getChildText(elementoSource, "url");
		return url == null || containsAny(excludedUrlParts, url) ? null : url;
	}

	/**
	 * Builds everything in locals and publishes only at the end, so readers never see a half-built
	 * tree. The deleted ids come from a comma-separated preference string; for example "12,34"
	 * gives {12, 34}, and an entry that is not a decimal long makes parseLong throw out of load.
	 */
	public void load(String dirPath, boolean forceLoadMbtiles) {
		ArrayList sourcesL = new ArrayList();
		MapTreeNode rootNode = new MapTreeNode(null, new ArrayList(), "raiz",null,null,"");

		// buscando los borrados
		String strDeleted = ProfileUtils.getDefaultPrefs().getString("__onlinedeleted", null);
		long deleted[] = {};
		if (strDeleted != null && !"".equals(strDeleted)) {
			String[] deletedS = strDeleted.split(",");
			deleted = new long[deletedS.length];
			for (int i = 0; i < deletedS.length; i++) {
				deleted[i] = Long.parseLong(deletedS[i]);
			}
		}
		// agregamos los principales
		HashMap layerParents = new HashMap();
		// Featured entries go in first, so an XML entry with the same uid is skipped later as
		// already present.
		addFeaturedSources(rootNode, sourcesL, deleted);

		// agregamos las capas
		loadXmlSources(dirPath, sourcesL, rootNode, deleted, layerParents);
		addVectorSources(rootNode, sourcesL, forceLoadMbtiles);
		sortTree(rootNode);

		// Both fields are swapped in one locked step so getMaps and getRootNode always return a
		// list and tree from the same load.
		synchronized (this) {
			sources = sourcesL;
			this.rootNode = rootNode;
		}
	}

	/**
	 * Reads every catalogue XML file in turn and files each valid entry under a layer folder below
	 * one layers node. The file order sets which entry wins on a uid clash: the main file in
	 * dirPath first, then the XML files in customonlinemaps, then one file per name in the add-ons
	 * preference.
	 */
	public final void loadXmlSources(String dirPath, ArrayList sourcesL, MapTreeNode rootNode, long[] deleted, HashMap layerParents) {
		String[] incorporados;
		MapTreeNode layersParentNode = new MapTreeNode(rootNode,new ArrayList(),Aplicacion.instance.getString(R.string.layers).toUpperCase(Locale.getDefault()),null,null,rootNode.getDescription()+File.separator+"layers");
		rootNode.addChild(layersParentNode);
		layersParentNode.setLevel(1);

		Element elementoSmap;
		Element elementoSource;



		NodeList nl;
		int i;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Turning off external entities may be refused by some parsers; the empty catch lets
		// parsing go on with the defaults in that case.
		dbf.setNamespaceAware(true);
		// no se resuelven entidades externas
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ex) {
		}
		// Finds bracketed runs of capital letters in a source's code; the loop below keeps the
		// last one as the layer folder name.
		Pattern pattern = Pattern.compile("\\([A-Z]*\\)");

		File customFontsDir = Aplicacion.instance.getFilesDir();
		String customAddonMapDir =  new File(customFontsDir,"map_addons").getAbsolutePath()+File.separator;

		// primero buscamos el incorporados
		String strIncrustados = ProfileUtils.getDefaultPrefs().getString("__incorporados", "");
		// An empty preference gives one empty name, which still adds a path under map_addons; that
		// file's open then fails and the loop skips it.
		incorporados = strIncrustados.split(";");
		ArrayList sources = new ArrayList();
		String baseDir;
		if (BuildFlags.legacyBuild) {
			final String prefix = "dummy_older";
			sources.add(prefix+"onlinemapsources.xml");
			baseDir = prefix;
		} else {
			// dirPath is expected to end with a separator, since file names are appended to it
			// directly.
			sources.add(dirPath+"onlinemapsources.xml");
			// añadimos los del customonline maps
			String customDir = dirPath + "customonlinemaps";
			File directory = new File(customDir);
			File[] customOnilineXml = directory.listFiles(file -> isXmlFile(file));
			if (customOnilineXml != null) {
				for (File xmlF : customOnilineXml) {
					String path = xmlF.getAbsolutePath();
					String fileName = xmlF.getName();
					// se omiten los nombres de 36 caracteres con '_' en las posiciones 19, 22 y 25
					if (fileName.length()!=36 || fileName.charAt(19)!='_' || fileName.charAt(22)!='_' || fileName.charAt(25)!='_') {
						sources.add(path);
					}
				}
			}
			for (String aString:incorporados) {
				sources.add(customAddonMapDir+aString+File.separator+"onlinemapsources.xml");
			}
			baseDir = dirPath;
		}

		for (Object ofile:sources ) {
			String file = (String) ofile;
			InputStream stream = null;
			InputSource hi = null;
			FileInputStream fs = null;
			try {
				fs = new FileInputStream(file);
				hi = new InputSource(fs);
			} catch (Exception e) {
				try {
					// Only the main catalogue file falls back to the bundled asset when it cannot
					// be opened; any other file that fails to open is skipped.
					if (file.equals(baseDir + "onlinemapsources.xml")) {
						stream = Aplicacion.instance.getAssets().open("onlinemapsources.mp3");
						hi = new InputSource(stream);
					} else continue;
				} catch(Exception e1) {
					continue;
				}
			}
		
			int x;
			try {
				hi.setEncoding("utf-8");
				// A file that fails to parse is skipped as a whole; the parsed document stays in
				// memory, so closing the streams in the finally block does not affect the NodeList
				// read below.
				elementoSmap = dbf.newDocumentBuilder().parse(hi).getDocumentElement();
				if (elementoSmap==null) throw  new Exception("No valid XML file!");
				nl = elementoSmap.getElementsByTagName("onlinemapsource");
				x = nl.getLength();
			} catch (Exception e) {
				continue;
			} finally {
				IoUtils.closeQuietly(fs);
				IoUtils.closeQuietly(stream);
			}
			// Each entry has its own try block, so a bad number or a missing piece in one entry
			// skips only that entry.
			for (i = 0; i < x; i++) {
				try {
					elementoSource = (Element) nl.item(i);
					String nombreSource = getChildText(elementoSource, "name");
					if (nombreSource==null) continue;
					int timestamp = Integer.parseInt(elementoSource.getAttribute("uid").trim());
					boolean encontrado=false;
					// A uid already in the list, from the featured entries or an earlier file,
					// skips this entry, so the first definition of a uid wins.
					for (MapSource src:(ArrayList<MapSource>) sourcesL) {
						if (timestamp == src.getTimestamp()) {
							encontrado=true;
						}
					}
					if (encontrado) continue;
					// excluido
					if (containsId(deleted,timestamp)) continue;
					String url = getUrl(elementoSource);
					if (url==null) continue;
					String www = getChildText(elementoSource, "website");
					String projection = getProjection(elementoSource);
					// Entries without a name, url or projection, or with a missing or negative
					// minzoom or maxzoom, are skipped.
					if (projection==null) continue;
					String servers = getChildText(elementoSource, "servers");
					boolean cacheable= isCacheable(elementoSource);
					boolean downloadable = isDownloadable(elementoSource, url );
					String[] opSubdomains = getOpSubdomains(elementoSource);
					int minzoom = 0;
					int maxzoom = 0;
					int maxTilesPD = parseMaxTilesPerDay(elementoSource);
					int maxThreads = parseMaxThreads(elementoSource);
					minzoom = getIntValue(elementoSource,"minzoom");
					maxzoom = getIntValue(elementoSource,"maxzoom");
					if (minzoom<0 || maxzoom<0) continue;
					// creamos la fuente
					OnlineMapSource sourceLeido = (OnlineMapSource) MapSourceFactory.createSource(nombreSource, timestamp,url, www, minzoom, maxzoom, projection, parseTileSize(projection), true ,false);
					sourceLeido.hidden = true;
					sourceLeido.setLegend(getChildText(elementoSource, "legend"));
					sourceLeido.setMapType(url.startsWith("file://")?MapSource.MapType.OSM:MapSource.MapType.ONLINE);
					applyHttpParams(sourceLeido,elementoSource);
					applyUrlParams(sourceLeido,elementoSource);
					applyTransparency(sourceLeido,elementoSource);
					applyBoundingBox(sourceLeido,elementoSource);
					// tiles of the usual OpenStreetMap server come from where the system property "osm.root_url" says
					// (tests and local runs: this machine)
					sourceLeido.setUrlSource(TileUrls.buildSource(sourceLeido.getPath().replace(OSM_ROOT, System.getProperty("osm.root_url", OSM_ROOT)),opSubdomains,servers,maxzoom));
					sourceLeido.setCacheable(cacheable);
					sourceLeido.setDownloadable(downloadable);

					sourceLeido.setMaxTilesPerDay(maxTilesPD);
					sourceLeido.setMaxThreads(maxThreads);

					// buscamos layer
					Matcher matcher = pattern.matcher(sourceLeido.getCode());
					String layerCode = " WORLD";
					while (matcher.find()) {
						layerCode = matcher.group(0);
					}
					// In the legacy build every entry goes straight under the layers node;
					// otherwise one folder per layer code is made on first use and reused through
					// layerParents, and entries with no bracketed code go to " WORLD".
					MapTreeNode parent = BuildFlags.legacyBuild?layersParentNode:(MapTreeNode) layerParents.get(layerCode);
					if (parent==null) {
						parent = new MapTreeNode(layersParentNode,new ArrayList(),layerCode.toUpperCase(Locale.getDefault()),null,null, layersParentNode.getDescription()+ File.separator+layerCode);
						layersParentNode.addChild(parent);
						layerParents.put(layerCode,parent);
						parent.setLevel(2);
					}
					// agregamos el map al nodo padre
					MapTreeNode node = new MapTreeNode(parent, Collections.emptyList(), sourceLeido.getCode(), sourceLeido.getLabel(), sourceLeido,"");
					parent.addChild(node);
					node.setLevel(3);
					// mapa agregado
					sourcesL.add(sourceLeido);
				} catch (Exception e) {
				}
			}
		}
		// The " WORLD" folder is made here if no entry created it, so the extra entry from
		// addGoogleSources always has a parent.
		if (!BuildFlags.legacyBuild) {
			MapTreeNode parent = (MapTreeNode) layerParents.get(" WORLD");
			if (parent == null) {
				parent = new MapTreeNode(layersParentNode, new ArrayList(), " WORLD".toUpperCase(Locale.getDefault()), null, null, layersParentNode.getDescription() + File.separator + " WORLD");
				layersParentNode.addChild(parent);
				parent.setLevel(2);
				layerParents.put(" WORLD", parent);
			}
			addGoogleSources(parent, sourcesL, deleted);
		}
	}

	/**
	 * A missing or empty cacheable tag means cacheable; when the tag has text, only "1" means
	 * true.
	 */
	public final boolean isCacheable(Element elementoSource) {
		String cacheable = null;
		Node nodo = (Element) elementoSource.getElementsByTagName("cacheable").item(0);
		if (nodo!=null) {
			if (nodo.hasChildNodes()) {
				cacheable = nodo.getFirstChild().getNodeValue().trim();
			}
		}
		return cacheable==null?true:"1".equals(cacheable);
	}

	/**
	 * A missing or empty tag, or any text other than "1", gives false; "1" gives true unless the
	 * url contains one of blockedHosts.
	 */
	public final boolean isDownloadable(Element elementoSource, String url) {
		String downloadable = null;
		boolean result = false;
		Node nodo = (Element) elementoSource.getElementsByTagName("downloadable").item(0);
		if (nodo != null) {
			if (nodo.hasChildNodes()) {
				downloadable = nodo.getFirstChild().getNodeValue().trim();
				result = "1".equals(downloadable);
			}
		}
		return containsAny(blockedHosts, url) ? false : result;
	}


	/**
	 * The featured node is attached to the root only when vector maps are enabled and the build is
	 * not restricted; without that, no featured entries appear at all. Within it, one group is
	 * added under the IGN flag and a larger group only when showAll holds, each with a fixed
	 * negative id that the deleted list can hide.
	 */
	public final void addFeaturedSources(MapTreeNode rootNode, ArrayList sources, long[] deleted) {
		MapTreeNode layersParentNodeGold = new MapTreeNode(rootNode,new ArrayList(),Aplicacion.instance.getString(R.string.featured).toUpperCase(Locale.getDefault()),null,null,rootNode.getDescription()+File.separator+"featured");
		layersParentNodeGold.setLevel(1);
		boolean showAll = BuildFlags.vectorEnabled && (SubscriptionUtil.hasGoldSubscription() || BuildFlags.ignEnabled);
		if (BuildFlags.vectorEnabled && !BuildFlags.restricted) {
			rootNode.addChild(layersParentNodeGold);
			if (BuildFlags.ignEnabled ) {
				addOnlineSource("IGN (ESP) Vectorial", "mapbox_http://servicios.idee.es/tms/mapa-base/demo/11/style-full-geoserver.json",-99909, layersParentNodeGold, sources,deleted,"<a href=\"www.ign.es\">© Intituto Geográfico Nacional</a>");
				addOnlineSource("Test ICC", "mapbox_https://raw.githubusercontent.com/gencat/ICGC-pintamaps-omt/master/styles/icgc_7.json", -99931, layersParentNodeGold, sources,deleted,"");
				addOnlineSource("Test ICC4", "mapbox_https://raw.githubusercontent.com/gencat/ICGC-pintamaps-omt/master/styles/icgc_20180606.json", -99934, layersParentNodeGold, sources,deleted,"");
				addOnlineSource("Test IDEE", "mapbox_https://igo.idee.es/style/mapa-base-igo-v1.json", -99920, layersParentNodeGold, sources,deleted,"");
				addOnlineSource("ICC Topo", "mapbox_https://raw.githubusercontent.com/gencat/ICGC-pintamaps-omt/master/styles/mtc25mnotopomaputnik_7.json", -99933, layersParentNodeGold, sources,deleted,"");
				addOnlineSource("MVT mapsforge test", "mvt_mapsforge://"+Aplicacion.instance.settings.mapsDir+"mapsforge/spain.map",-99919, layersParentNodeGold, sources,deleted,"");
			}
			if (showAll) {
				addOnlineSource(Aplicacion.instance.getString(R.string.mapbox,Aplicacion.instance.getString(R.string.streets)),"mapbox://styles/mapbox/streets-v11",-99901,layersParentNodeGold,sources,deleted,"<a href=\"www.mapbox.com/tos\">© Mapbox Maps</a>");
				addOnlineSource(Aplicacion.instance.getString(R.string.mapbox,Aplicacion.instance.getString(R.string.light)),"mapbox://styles/mapbox/light-v10",-99902,layersParentNodeGold,sources,deleted,"<a href=\"www.mapbox.com/tos\">© Mapbox Maps</a>");
				addOnlineSource(Aplicacion.instance.getString(R.string.mapbox,Aplicacion.instance.getString(R.string.dark)),"mapbox://styles/mapbox/dark-v10",-99903,layersParentNodeGold,sources,deleted,"<a href=\"www.mapbox.com/tos\">© Mapbox Maps</a>");
				addOnlineSource(Aplicacion.instance.getString(R.string.mapbox,Aplicacion.instance.getString(R.string.outdoors)),"mapbox://styles/mapbox/outdoors-v11",-99904,layersParentNodeGold,sources,deleted,"<a href=\"www.mapbox.com/tos\">© Mapbox Maps</a>");

				addOnlineSource(Aplicacion.instance.getString(R.string.mapbox,Aplicacion.instance.getString(R.string.satellite)),"mapbox://styles/mapbox/satellite-v9",-99907,layersParentNodeGold,sources,deleted,"<a href=\"www.mapbox.com/tos\">© Mapbox Maps</a>");
				addOnlineSource(Aplicacion.instance.getString(R.string.mapbox,Aplicacion.instance.getString(R.string.streets_satellite)),"mapbox://styles/mapbox/satellite-streets-v11",-99908,layersParentNodeGold,sources,deleted,"<a href=\"www.mapbox.com/tos\">© Mapbox Maps</a>");
				addOnlineSource("ICC", "mapbox_https://raw.githubusercontent.com/gencat/ICGC-pintamaps-omt/master/styles/icgc.json", -99932, layersParentNodeGold, sources,deleted,"");
				addOnlineSource("OpenMapTiles Test","mvt_openmaptiles://",-99921,layersParentNodeGold,sources,deleted,"<a href=\"https://openmaptiles.org/\">© OpenMapTiles</a>");
				addOnlineSource(Aplicacion.instance.getString(R.string.google,Aplicacion.instance.getString(R.string.streets)),"google://",-99944,layersParentNodeGold,sources,deleted,"<a href=\"https://cloud.google.com/maps-platform/terms/\">© Google Maps</a>");
				addOnlineSource(Aplicacion.instance.getString(R.string.google,Aplicacion.instance.getString(R.string.streets_satellite)),"google://hybrid",-99945,layersParentNodeGold,sources,deleted,"<a href=\"https://cloud.google.com/maps-platform/terms/\">© Google Maps</a>");
				addOnlineSource(Aplicacion.instance.getString(R.string.google,Aplicacion.instance.getString(R.string.satellite)),"google://satellite",-99946,layersParentNodeGold,sources,deleted,"<a href=\"https://cloud.google.com/maps-platform/terms/\">© Google Maps</a>");
				addOnlineSource(Aplicacion.instance.getString(R.string.google,Aplicacion.instance.getString(R.string.outdoors)),"google://terrain",-99947,layersParentNodeGold,sources,deleted,"<a href=\"https://cloud.google.com/maps-platform/terms/\">© Google Maps</a>");
			}
		}
	}

	/**
	 * Shown only with vector maps enabled and either a gold subscription or the IGN flag. By
	 * default the MBTiles maps come from the database; when settings or the caller force a rescan,
	 * the MBTILES rows are deleted and both maps folders are scanned again, which refills the
	 * database through scanMbtilesDirectory.
	 */
	public final void addVectorSources(MapTreeNode rootNode, ArrayList sources, boolean forceLoadMbtiles) {
		if (BuildFlags.vectorEnabled && (SubscriptionUtil.hasGoldSubscription() || BuildFlags.ignEnabled)) {
			MapTreeNode layersParentNodeMbtiles = new MapTreeNode(rootNode, new ArrayList(), Aplicacion.instance.getString(R.string.vector_maps).toUpperCase(Locale.getDefault()),null, null, rootNode.getDescription()+File.separator+"vector_online");
			layersParentNodeMbtiles.setLevel(1);
			rootNode.addChild(layersParentNodeMbtiles);
			if (!Aplicacion.instance.settings.forceMbtilesScan && !forceLoadMbtiles) {
				// recuperamos de base datos
				MapDatabase db = MapDatabase.getInstance();
				try {
					// The database is opened before use and released in finally on both paths; any
					// error only leaves the vector node with fewer or no maps.
					db.getWritableDb();
					ArrayList rows = new ArrayList();
					db.queryMaps(rows, MapSource.MapType.MAPBOX_MBTILES.toString(),null);
					addMbtilesSources(sources, rows, layersParentNodeMbtiles);
				} catch (Exception ex) {
				} finally {
					db.release();
				}

			} else {
				// pasamos todo regenerando la base de datos despues de reescanear los directorios
				MapDatabase db = MapDatabase.getInstance();
				try {
					db.getWritableDb();
					db.deleteMaps(MapSource.MapType.MAPBOX_MBTILES.toString(),null);
					File mapsDir = new File(Aplicacion.instance.settings.mapsDir);
					if (mapsDir.isDirectory()) {
						scanMbtilesDirectory(layersParentNodeMbtiles, mapsDir, sources, db);
					}
					// escanemos por el directorio secundario
					if (Aplicacion.instance.settings.secondaryMapsDir != null) {
						mapsDir = new File(Aplicacion.instance.settings.secondaryMapsDir);
						if (mapsDir.isDirectory()) {
							scanMbtilesDirectory(layersParentNodeMbtiles, mapsDir, sources, db);
						}
					}

				} catch (Exception ex) {
				} finally {
					db.release();
				}

			}
		}
	}


	/**
	 * Adds one fixed entry when googleAlways is set or any of the build and platform conditions in
	 * show holds; the deleted list can still hide it.
	 */
	public final void addGoogleSources(MapTreeNode layersParentNodeGold, ArrayList sources, long[] deleted) {
		boolean show = BuildFlags.vectorEnabled || BuildFlags.ignEnabled || (BuildFlags.playServicesRequired && Aplicacion.instance.isPlayServicesAvailable());
		if (BuildFlags.googleAlways || show ) {
				addOnlineSource(Aplicacion.instance.getString(R.string.google,Aplicacion.instance.getString(R.string.streets)),"google://",-99901,layersParentNodeGold,sources,deleted,"<a href=\"https://cloud.google.com/maps-platform/terms/\">© Google Maps</a>");
			}
	}

	
}
