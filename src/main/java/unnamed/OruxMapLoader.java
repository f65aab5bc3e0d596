/*
 * Reads map calibration XML with an OruxTracker root into a MapSource that holds one TileInfo per
 * layer. loadMap parses a file or a given XML string, checks the root and branches on the
 * versionCode attribute. Multi-layer versions read nested MapCalibration elements from the same
 * document, version 2.1 may read one layer file per subdirectory, and 2.0 reads a single layer.
 * Every path ends in parseLayer, which fills mapSource.tiles at a given index, and loadMap then
 * sorts the tiles by tileId. Malformed or missing elements surface as exceptions from XML parsing,
 * number parsing or null access.
 */
package unnamed;

import android.graphics.Rect;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class OruxMapLoader {

    public static MapSource loadMap(File mapFile, String xml) throws Exception {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder xmlBuilder = factory.newDocumentBuilder();
        Document document;

        // With no XML string the file itself is parsed. Otherwise the string is parsed and mapFile
        // only supplies the path set below.
        if (xml == null) {
            document = xmlBuilder.parse(mapFile);
        } else {
            document = xmlBuilder.parse(new InputSource(new StringReader(xml)));
        }
        Element docElement = document.getDocumentElement();

        if (docElement == null) {
            throw new Exception(Aplicacion.instance.getResources().getString(R.string.err_bad_om));
        }

        MapSource mapSource = new MapSource();

        // A root with any other local name is rejected with the same localized error. The local
        // name is available because the factory is namespace-aware.
        if (!docElement.getLocalName().equals("OruxTracker")) {
            throw new Exception(Aplicacion.instance.getResources().getString(R.string.err_bad_om));
        }

        // The versionCode attribute is stored as the layer name, and the switch below branches on
        // it.
        mapSource.setLayerName(docElement.getAttribute("versionCode"));
        // With an XML string the path is the file's absolute path; without one it is the parent
        // directory followed by File.separator.
        mapSource.setPath(xml != null ? mapFile.getAbsolutePath() : mapFile.getParent() + File.separator);
        mapSource.setMapType(MapSource.MapType.OTRK);

        // The first MapName element anywhere in the document must exist and have a text child,
        // whose value becomes the map code.
        Element mapNameTag = (Element) document.getElementsByTagName("MapName").item(0);
        String layerCode = mapNameTag.getFirstChild().getNodeValue();
        mapSource.setCode(layerCode);

        // Each branch must leave mapSource.tiles with no null entries, because the sort below
        // reads tileId from every entry it compares.
        switch (mapSource.getLayerName()) {
            case "3.0":
            case "3.0c":
            case "3.0d":
            case "4.1":
                parseMultiLayer(document, mapSource);
                break;
            case "2.1":
                // The directory holding the map file is the base for the per-layer subfolders.
                parseLayers(mapFile.getAbsoluteFile().getParentFile(), document.getDocumentElement(), mapSource, xmlBuilder);
                break;
            case "2.0":
                // Level -1 makes parseLayer compute the zoom from the calibration points.
                mapSource.tiles = new TileInfo[1];
                parseLayer(document.getDocumentElement(), mapSource, 0, -1);
                break;
            default:
                throw new Exception(Aplicacion.instance.getResources().getString(R.string.err_bad_om));
        }

        // Sorts ascending by tileId.
        Arrays.sort(mapSource.tiles, (first, second) -> compareByLevel(first, second));

        return mapSource;
    }

    /**
     * Fills mapSource.tiles[idLayer] from one layer element and returns it, so the array must
     * already have room for idLayer. It reads the first MapDimensions, MapChunks and MapBounds
     * elements and the first four CalibrationPoint elements under layerElement, plus the optional
     * MapBBOX list and margins.
     */
    public static TileInfo parseLayer(Element layerElement, MapSource mapSource, int idLayer, int level) {
        Element dimensionsElement = (Element) layerElement.getElementsByTagName("MapDimensions").item(0);
        int height = Integer.parseInt(dimensionsElement.getAttribute("height"));
        int width = Integer.parseInt(dimensionsElement.getAttribute("width"));

        Element chunksElement = (Element) layerElement.getElementsByTagName("MapChunks").item(0);
        int xMax = Integer.parseInt(chunksElement.getAttribute("xMax"));
        int yMax = Integer.parseInt(chunksElement.getAttribute("yMax"));
        int imgHeight = Integer.parseInt(chunksElement.getAttribute("img_height"));
        // Tile size is held once for the whole map, so each parsed layer overwrites it and the
        // last one parsed wins.
        mapSource.setTileSize(imgHeight);
        // Only layer 0 sets the projection and clears the name.
        if (idLayer == 0) {
            mapSource.setProjection(chunksElement.getAttribute("projection"));
            mapSource.setName("");
        }

        PixelPoint[] pixelPoints = new PixelPoint[4];

        NodeList calibrationList = layerElement.getElementsByTagName("CalibrationPoint");
        // At least four CalibrationPoint elements must exist; only the first four are read.
        for (int i = 0; i < 4; ++i) {
            String corner = ((Element) calibrationList.item(i)).getAttribute("corner");
            double lat = Double.parseDouble(((Element) calibrationList.item(i)).getAttribute("lat"));
            double lon = Double.parseDouble(((Element) calibrationList.item(i)).getAttribute("lon"));
            // Corners go to slots TL 0, BR 1, TR 2, and any other value to 3. Pixel coordinates
            // span the whole chunk grid; for example, xMax 4 with img_height 256 puts the right
            // edge at x 1023.
            switch (corner) {
                case "BR":
                    pixelPoints[1] = new PixelPoint(xMax * imgHeight - 1, yMax * imgHeight - 1, lon, lat, 0.0F);
                    break;
                case "TL":
                    pixelPoints[0] = new PixelPoint(0, 0, lon, lat, 0.0F);
                    break;
                case "TR":
                    pixelPoints[2] = new PixelPoint(xMax * imgHeight - 1, 0, lon, lat, 0.0F);
                    break;
                default:
                    pixelPoints[3] = new PixelPoint(0, yMax * imgHeight - 1, lon, lat, 0.0F);
                    break;
            }
        }

        // Level -1 means none was given, so the zoom is derived from the tile size, the layer
        // height and the coordinates in slots 0 and 3.
        if (level == -1)
            level = TrackLayer.zoomFor(imgHeight, height, pixelPoints[0].latitude, pixelPoints[0].longitude, pixelPoints[3].latitude, pixelPoints[3].longitude);
        mapSource.tiles[idLayer] = new TileInfo(mapSource, height, width, level, xMax, yMax);
        mapSource.tiles[idLayer].setCorners(pixelPoints[0], pixelPoints[1], pixelPoints[2], pixelPoints[3]);

        NodeList mapBBOXList = layerElement.getElementsByTagName("MapBBOX");
        if (mapBBOXList != null && mapBBOXList.getLength() > 0) {
            String[] coords;
            String csvBBOX = mapBBOXList.item(0).getFirstChild().getNodeValue();
            // With empty text the layer's rectangle list stays as TileInfo created it.
            if (csvBBOX != null && !csvBBOX.isEmpty()) {
                ArrayList<Rect> tiles = new ArrayList<>();
                coords = csvBBOX.split(";");
                Rect rActual;
                // Values come in groups of four in the order left, bottom, right, top. For
                // example, "10;40;30;20" gives left 10, bottom 40, right 30 and top 20. A trailing
                // group of fewer than four values is ignored.
                for (int i = 3; i < coords.length; i += 4) {
                    rActual = new Rect();
                    rActual.left = Integer.parseInt(coords[i - 3]);
                    rActual.right = Integer.parseInt(coords[i - 1]);
                    rActual.bottom = Integer.parseInt(coords[i - 2]);
                    rActual.top = Integer.parseInt(coords[i]);

                    tiles.add(rActual);
                }
                mapSource.tiles[idLayer].tiles = tiles;
            }
        }

        Element boundsElement = (Element) layerElement.getElementsByTagName("MapBounds").item(0);
        mapSource.tiles[idLayer].setBounds(Double.parseDouble(boundsElement.getAttribute("minLat")),
                Double.parseDouble(boundsElement.getAttribute("maxLat")),
                Double.parseDouble(boundsElement.getAttribute("minLon")),
                Double.parseDouble(boundsElement.getAttribute("maxLon")));

        int xmargin = 0;
        int ymargin = 0;
        // Margins are optional and default to 0.
        if (boundsElement.hasAttribute("xmargin"))
            xmargin = Integer.parseInt(boundsElement.getAttribute("xmargin"));
        if (boundsElement.hasAttribute("ymargin"))
            ymargin = Integer.parseInt(boundsElement.getAttribute("ymargin"));
        mapSource.tiles[idLayer].setPadding(xmargin, ymargin);

        return mapSource.tiles[idLayer];

    }

    /**
     * Handles version 2.1. When MapCalibration has layers set to true, each subdirectory of base
     * adds the first matching layer file it lists, at the parent layerLevel plus the file's own
     * level. Otherwise the document itself is the only layer, at its layerLevel.
     */
    public static void parseLayers(File base, Element docElement, MapSource map, DocumentBuilder builder) throws Exception {
        Element mcelem = (Element) docElement.getElementsByTagName("MapCalibration").item(0);
        if (mcelem.getAttribute("layers").equals("true")) {
            int levelPadre = Integer.parseInt(mcelem.getAttribute("layerLevel"));
            // explorar cada una de las carpetas a buscar el otrk
            File[] directorios = base.listFiles(File::isDirectory);
            if (directorios != null) {
                // Sized for one layer per subdirectory, then trimmed to n, so directories without
                // a layer file leave no null entries.
                map.tiles = new TileInfo[directorios.length];
                int n = 0;
                for (int i = 0; i < directorios.length; i++) {
                    File[] possibleFiles = directorios[i].listFiles(FileUtils.otrk2Filter);
                    if (possibleFiles != null && possibleFiles.length > 0) {
                        // listFiles has no defined order, so when there are several matches the
                        // chosen file is whichever one is listed first.
                        File tileFile = possibleFiles[0];
                        map.tiles[n] = parseLayerFile(tileFile, builder, map, n, levelPadre);
                        // Comprobar si ya se sabe que no es raw o si el anterior lo era
                        if (n > 0 && map.raw) {
                            map.raw = (map.tiles[n].tileHeight == 2 * map.tiles[n - 1].tileHeight && map.tiles[n].tileWidth == 2 * map.tiles[n - 1].tileWidth);
                        }
                        n++;
                    }
                }
                map.tiles = Arrays.copyOf(map.tiles, n);
            }
        } else {
            map.tiles = new TileInfo[1];
            parseLayer(docElement, map, 0, Integer.parseInt(mcelem.getAttribute("layerLevel")));
        }
    }

    /**
     * Parses one layer file with the shared builder, applies the same root check as loadMap, and
     * fills slot idLayer at its own layerLevel plus levelParent, for example 2 + 10 = 12.
     */
    public static TileInfo parseLayerFile(File otrkFile, DocumentBuilder builder, MapSource map, int idLayer, int levelParent) throws Exception {
        Document document = builder.parse(otrkFile);
        Element docElement = document.getDocumentElement();
        if (docElement == null)
            throw new Exception(Aplicacion.instance.getResources().getString(R.string.err_bad_om));
        if (!docElement.getLocalName().equals("OruxTracker"))
            throw new Exception(Aplicacion.instance.getResources().getString(R.string.err_bad_om));
        Element mcelem = (Element) document.getElementsByTagName("MapCalibration").item(0);
        int relativeLevel = Integer.parseInt(mcelem.getAttribute("layerLevel")) + levelParent;
        return parseLayer(docElement, map, idLayer, relativeLevel);
    }

    /**
     * Reads each MapCalibration nested inside the first one as a layer, in document order, at its
     * own layerLevel plus the outer element's.
     */
    public static void parseMultiLayer(Document document, MapSource map) {
        Element mapCalibrationTag = (Element) document.getElementsByTagName("MapCalibration").item(0);

        int levelPadre = Integer.parseInt(mapCalibrationTag.getAttribute("layerLevel"));

        NodeList mapCalibrationList = mapCalibrationTag.getElementsByTagName("MapCalibration");
        int nodeListLength = mapCalibrationList.getLength();
        // If the outer element appears first in its own result list, it is skipped so that only
        // nested calibrations become layers. For example, four matches whose first is the outer
        // tag give three layers.
        int offset = (nodeListLength > 0 && mapCalibrationList.item(0) == mapCalibrationTag) ? 1 : 0;

        map.tiles = new TileInfo[nodeListLength - offset];
        for (int i = 0; i < map.tiles.length; i++) {
            Element calibrationSource = (Element) mapCalibrationList.item(i + offset);
            parseLayer(calibrationSource, map, i, Integer.parseInt(calibrationSource.getAttribute("layerLevel")) + levelPadre);
            // Same doubling test for raw as in parseLayers.
            if (i > 0 && map.raw) {
                map.raw = (map.tiles[i].tileHeight == 2 * map.tiles[i - 1].tileHeight
                        && map.tiles[i].tileWidth == 2 * map.tiles[i - 1].tileWidth);
            }
        }
    }

    /**
     * Negative, zero or positive as a's tileId is below, equal to or above b's.
     */
    public static int compareByLevel(TileInfo a, TileInfo b) {
        return a.tileId - b.tileId;
    }

}
