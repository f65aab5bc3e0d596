/*
 * Turns a WMS GetCapabilities response into a WmsLayerConfig holding a service title, preferred
 * image format, GetMap base URL, a tree of Region2 layers and per-CRS bounding boxes.
 * fetchCapabilities downloads the document, and parseCapabilities walks its Service and Capability
 * sections and hands the top Layer to parseLayer, which recurses into nested layers and copies
 * each parent's CRS entries into its children. computeBounds then fills missing CRS bounds by
 * projecting each layer's geographic box, drops CRS entries that still have none and merges the
 * rest into map.extras; applyRootFormat pushes the chosen format down the tree. The static
 * crsCache links parsing and bounds: a CRS must be cached during parsing for its bounds to be
 * derived.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.obrenix.proj4j.CoordinateReferenceSystem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import unnamed.WmsLayerConfig.BoundsCopy;
import unnamed.WmsLayerConfig.Region2;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.Request;

public abstract class WmsCapabilitiesParser {
    /**
     * Maps a CRS code string such as "EPSG:3857" to its CoordinateReferenceSystem. parseLayer's
     * srs/crs case fills it and computeLayerBounds reads it; being static, it is kept across
     * calls, so later parses skip recreating known codes.
     */
    public final static HashMap crsCache = new HashMap();

    /**
     * Depth-first walk that adds only leaf layers; a layer with sublayers contributes just its
     * children. A leaf counts only when it has a format, a CRS list and a name, and named picks
     * its title (layer) instead of its name (id).
     */
    public static void collectLayerNames(Region2 extent, ArrayList names, boolean named) {
        if (extent != null) {
            if (extent.sublayers != null) {
                Iterator iterator = extent.sublayers.iterator();

                while(iterator.hasNext()) {
                    Region2 child = (Region2)iterator.next();
                    collectLayerNames(child, names, named);
                }
            } else if (extent.style != null && extent.tags != null && extent.id != null) {
                names.add(named?extent.layer:extent.id);
            }
        }

    }

    /**
     * raw is passed through as the named flag, so true yields titles and false yields layer names;
     * a config with no layer tree gives an empty array.
     */
    public static String[] getLayerNames(WmsLayerConfig map, boolean raw) {
        String[] empty = new String[0];
        ArrayList names = new ArrayList();
        collectLayerNames(map.extent, names, raw);
        return (String[])names.toArray(empty);
    }

    /**
     * A non-null format overwrites this layer's style, while null keeps the layer's own. Children
     * then receive this layer's resulting style, so once a non-null value arrives every deeper
     * layer ends with it. For example, root "image/png" over a child with "image/jpeg" leaves both
     * as png.
     */
    public static void propagateFormat(Region2 layer, String format) {
        if (format != null) {
            layer.style = format;
        }

        if (layer.sublayers != null) {
            Iterator iterator = layer.sublayers.iterator();

            while(iterator.hasNext()) {
                Region2 child = (Region2)iterator.next();
                propagateFormat(child, layer.style);
            }
        }

    }

    /**
     * Fills region from one Layer element. proj is the capabilities version string and is used
     * only to choose bounding-box axis order.
     */
    public static void parseLayer(final Element root, final WmsLayerConfig manifest, final Region2 region, String proj) {
        // The CRS list starts from copy() of each parent entry, so a child inherits its parent's
        // CRS codes and bounds and may then override them.
        region.tags = new ArrayList();
        if (region.parent != null && region.parent.tags != null) {
            Iterator iterator = region.parent.tags.iterator();

            while(iterator.hasNext()) {
                BoundsCopy inherited = (BoundsCopy)iterator.next();
                region.tags.add(inherited.copy());
            }
        }

        // Children are read in document order, so a nested Layer that comes before this layer's
        // own SRS or BoundingBox elements inherits only what was parsed up to that point.
        NodeList children = root.getChildNodes();
        if (children != null) {
            int count = children.getLength();

            for(int index = 0; index < count; ++index) {
                Node child = children.item(index);
                if (child instanceof Element) {
                    Element childElement = (Element)child;
                    // Tag names are lowercased, which makes the switch case-insensitive;
                    // LatLonBoundingBox matches "latlonboundingbox".
                    String tagName = childElement.getTagName().toLowerCase();
                    switch(tagName) {
                        case "name":
                            if (child.hasChildNodes()) {
                                region.id = child.getFirstChild().getNodeValue();
                            }
                            break;
                        case "format":
                            // png is preferred: once the style holds png, later Format elements
                            // are skipped, while a jpeg value replaces any non-png style. For
                            // example, jpeg then png ends as png, and png then jpeg stays png;
                            // other formats are ignored.
                            if (!child.hasChildNodes() || region.style !=null && region.style.contains("png")) {
                                break;
                            }

                            String format = child.getFirstChild().getNodeValue();
                            if (format.contains("png")) {
                                region.style = format;
                            } else if (format.contains("jpeg")) {
                                region.style = format;
                            }
                            break;
                        case "latlonboundingbox":
                            // Stored as minx, miny, maxx, maxy. The array is allocated before
                            // parsing, so a failing attribute leaves that slot and the ones after
                            // it at 0.0.
                            region.bbox = new double[4];

                            try {
                                region.bbox[0] = Double.parseDouble(((Element)child).getAttribute("minx"));
                                region.bbox[1] = Double.parseDouble(((Element)child).getAttribute("miny"));
                                region.bbox[2] = Double.parseDouble(((Element)child).getAttribute("maxx"));
                                region.bbox[3] = Double.parseDouble(((Element)child).getAttribute("maxy"));
                            } catch (Exception e) {
                            }
                            break;
                        case "ex_geographicboundingbox":
                            // Uses the same slot order from the 1.3.0 element: west, south, east,
                            // north. A missing child element throws inside the try and leaves the
                            // remaining slots at 0.0.
                            region.bbox = new double[4];

                            try {
                                region.bbox[0] = Double.parseDouble(((Element)child).getElementsByTagName("westBoundLongitude").item(0).getFirstChild().getNodeValue());
                                region.bbox[1] = Double.parseDouble(((Element)child).getElementsByTagName("southBoundLatitude").item(0).getFirstChild().getNodeValue());
                                region.bbox[2] = Double.parseDouble(((Element)child).getElementsByTagName("eastBoundLongitude").item(0).getFirstChild().getNodeValue());
                                region.bbox[3] = Double.parseDouble(((Element)child).getElementsByTagName("northBoundLatitude").item(0).getFirstChild().getNodeValue());
                            } catch (Exception e) {
                            }
                            break;
                        case "boundingbox":
                            // DOM getAttribute returns an empty string for a missing attribute, so
                            // an absent SRS (WMS 1.1 style) falls back to the CRS attribute.
                            String crsName = childElement.getAttribute("SRS");
                            if (crsName == null || crsName.isEmpty()) {
                                crsName = childElement.getAttribute("CRS");
                            }

                            BoundsCopy bounds = null;
                            // An entry with the same CRS name, whether inherited or from an
                            // earlier srs/crs element, is reused, so its bounds are replaced
                            // rather than duplicated.
                            Iterator boundsIterator = region.tags.iterator();

                            while(boundsIterator.hasNext()) {
                                BoundsCopy candidate = (BoundsCopy)boundsIterator.next();
                                if (candidate.name.equals(crsName)) {
                                    bounds = candidate;
                                    break;
                                }
                            }

                            if (bounds == null) {
                                bounds = new BoundsCopy();
                                bounds.name = crsName;
                                region.tags.add(bounds);
                            }

                            // A fresh array is set before parsing, so an unparsable box still
                            // leaves a non-null array of zeros, which computeLayerBounds will not
                            // recompute.
                            bounds.values = new double[4];

                            try {
                                // Takes the number after the colon, so "EPSG:4326" gives 4326. A
                                // code without a colon is parsed whole, since indexOf gives -1 and
                                // substring starts at 0.
                                int code = Integer.parseInt(crsName.substring(crsName.indexOf(":") + 1));
                                // WMS 1.3.0 uses the axis order of the CRS, which may put y first
                                byte axis = 0;
                                if ("1.3.0".equals(proj) && AxisOrder.isSwapped(code)) {
                                    axis = 1;
                                }

                                // With axis 1 the slots swap pairwise: minx goes to 1, miny to 0,
                                // maxx to 3 and maxy to 2. Values therefore always end as x-min,
                                // y-min, x-max, y-max, even when a 1.3.0 file lists the y axis
                                // first.
                                bounds.values[axis] = Double.parseDouble(((Element)child).getAttribute("minx"));
                                bounds.values[axis==1?0:1] = Double.parseDouble(((Element)child).getAttribute("miny"));
                                bounds.values[axis==1?3:2] = Double.parseDouble(((Element)child).getAttribute("maxx"));
                                bounds.values[axis==1?2:3] = Double.parseDouble(((Element)child).getAttribute("maxy"));
                            } catch (Exception e) {
                            }
                            break;
                        case "srs":
                        case "crs":
                            if (!child.hasChildNodes()) {
                                break;
                            }

                            // The element text is a space-separated list. Each code not already
                            // present is added with null values, to be filled in
                            // computeLayerBounds, but only if a CoordinateReferenceSystem can be
                            // made for it; newly made ones are cached for later layers and parses.
                            for (String crsCode : child.getFirstChild().getNodeValue().split(" ")) {
                                if (findCrs(crsCode, region.tags) == null) {
                                    boolean known = crsCache.get(crsCode) != null;
                                    if (!known) {
                                        CoordinateReferenceSystem crs = WmsLayerConfig.createCrs(crsCode);
                                        known = WmsLayerConfig.createCrs(crsCode) != null;
                                        if (known) {
                                            crsCache.put(crsCode, crs);
                                        }
                                    }

                                    if (known) {
                                        BoundsCopy values = new BoundsCopy();
                                        values.name = crsCode;
                                        region.tags.add(values);
                                    }
                                }
                            }
                            break;
                        case "title":
                            if (!child.hasChildNodes()) {
                                break;
                            }

                            // The title is stored in layer, while the name element goes to id.
                            region.layer = child.getFirstChild().getNodeValue();
                            break;
                        case "layer":
                            if (!child.hasChildNodes()) {
                                break;
                            }
                            // The child gets its parent link before recursion, because the
                            // recursive call copies the parent's CRS entries through it.
                            if (region.sublayers == null) {
                                region.sublayers = new ArrayList();
                            }

                            Region2 layers = new Region2();
                            layers.parent = region;
                            region.sublayers.add(layers);
                            parseLayer(childElement, manifest, layers, proj);
                    }
                }
            }
        }

        // A layer without a title falls back to its name, so layer stays null or empty only when
        // both are missing.
        if (region.layer == null || region.layer.isEmpty()) {
            region.layer = region.id;
        }

    }

    /**
     * Turns off external general and parameter entities and external DTD loading, and skips any
     * feature the parser does not support. The entity resolver answers every external entity with
     * empty input, so nothing outside the document is read.
     */
    private static DocumentBuilder createBuilder(boolean namespaceAware) throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        String[] disabled = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"};
        for (String feature : disabled) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
            }
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return builder;
    }

    /**
     * Parses a complete XML string with the non-namespace-aware builder; malformed text throws
     * SAXException.
     */
    public static Document parseXml(String xml) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilder builder = createBuilder(false);
        InputSource source = new InputSource();
        source.setCharacterStream(new StringReader(xml));
        return builder.parse(source);
    }

    public static WmsLayerConfig parseCapabilities(Document root) throws Exception {
        WmsLayerConfig config = new WmsLayerConfig();
        Element rootElement = root.getDocumentElement();
        if (rootElement == null) {
            throw new Exception("No XML content found!");
        }

        // Any other root, such as a service exception report, is serialised back to text without
        // the XML declaration and line breaks, and that text becomes the exception message.
        if (!rootElement.getTagName().contains("Capabilities")) {
            try {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty("omit-xml-declaration", "yes");
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(rootElement), new StreamResult(writer));
                String message = writer.getBuffer().toString().replaceAll("[\n\r]", "");
                throw new Exception(message);
            } catch (TransformerFactoryConfigurationError e) {
                throw new Exception("Error reading XML file!");
            }
        } else {
            // The version attribute, such as "1.3.0", is passed to parseLayer for axis order; it
            // is an empty string when absent.
            String version = rootElement.getAttribute("version");

            Node nodeTitle;

            // The title is set only when a Service element exists. It becomes "---" when Service
            // has no Title text, and stays unset without Service.
            Element capability = WmsCapabilitiesParser.findChildElement(rootElement, "Service");
            if (capability != null) {
                nodeTitle = WmsCapabilitiesParser.findChildElement(capability, "Title");
                if (nodeTitle != null && nodeTitle.getFirstChild() != null) {
                    config.title = nodeTitle.getFirstChild().getNodeValue();
                } else {
                    config.title = "---";
                }
            }

            // A missing Capability or Request returns a config with at most a title: no format,
            // URL or layers.
            capability = WmsCapabilitiesParser.findChildElement(rootElement, "Capability");
            if (capability == null) {
                return config;
            }

            Element request = WmsCapabilitiesParser.findChildElement(capability, "Request");
            if (request == null) {
                return config;
            }

            Element getMap = WmsCapabilitiesParser.findChildElement(request, "GetMap");
            if (getMap == null) {
                throw new Exception("No URL found!");
            }

            // png wins and stops the scan, while jpeg holds only until a png appears. [image/jpeg,
            // image/png] gives image/png, and [image/gif] leaves format null, which throws below.
            NodeList formats = WmsCapabilitiesParser.getElementsByTagNameCI("Format", getMap);
            if (formats != null) {
                for(int index = 0; index < formats.getLength(); ++index) {
                    Element formatElement = (Element)formats.item(index);
                    String formatValue = formatElement.getFirstChild().getNodeValue();
                    if (formatValue.contains("png")) {
                        config.format = "image/png";
                        break;
                    }

                    if (formatValue.contains("jpeg")) {
                        config.format = "image/jpeg";
                    }
                }
            }

            if (config.format == null) {
                throw new Exception("Formats not supported (jpeg or png)");
            }

            // getElementsByTagName searches all descendants of GetMap, so the first Get and the
            // first OnlineResource in document order are used.
            Element getElement = (Element)getMap.getElementsByTagName("Get").item(0);
            if (getElement == null) {
                throw new Exception("No URL found!");
            }

            Element onlineResource = (Element)getElement.getElementsByTagName("OnlineResource").item(0);
            if (onlineResource == null) {
                throw new Exception("No URL found!");
            }
            // The href is read by the literal attribute name xlink:href, then passed to
            // UrlUtils.appendQuery with an empty query.
            config.baseUrl = UrlUtils.appendQuery(config.baseUrl = onlineResource.getAttribute("xlink:href"), "");

            // Only the first Layer directly under Capability becomes the root region; its nested
            // layers are reached through parseLayer.
            capability = WmsCapabilitiesParser.findChildElement(capability, "Layer");
            if (capability != null) {
                Region2 layer = new Region2();
                config.extent = layer;
                WmsCapabilitiesParser.parseLayer(capability, config, layer, version);
            }

            // Bounds are computed after the whole tree is parsed, because crsCache and each
            // layer's CRS list are filled during parsing.
            computeBounds(config);
            return config;
        }
    }

    /**
     * Returns the first entry whose name equals crsLabel, or null. crsLabel must be non-null
     * because equals is called on it.
     */
    public static BoundsCopy findCrs(String crsLabel, ArrayList list) {
        BoundsCopy result = null;
        Iterator iterator = list.iterator();

        while(iterator.hasNext()) {
            BoundsCopy crs = (BoundsCopy)iterator.next();
            if (crsLabel.equals(crs.name)) {
                result = crs;
                break;
            }
        }

        return result;
    }

    /**
     * Checks only direct children, matching the tag name ignoring case, and returns the first
     * match or null.
     */
    public static Element findChildElement(Element root, String label) {
        Element result = null;
        NodeList candidates = root.getChildNodes();
        if (candidates != null) {
            int count = candidates.getLength();

            for(int index = 0; index < count; ++index) {
                Node item = candidates.item(index);
                if (item instanceof Element) {
                    Element current = (Element)item;
                    if (current.getTagName().equalsIgnoreCase(label)) {
                        result = current;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Tries the exact name first, then its lowercase form, so "Format" then "format"; a name in
     * any other case is not found. A null node gives null.
     */
    public static NodeList getElementsByTagNameCI(String name, Element node) {
        NodeList elements = null;
        if (node != null) {
            elements = node.getElementsByTagName(name);
            if (elements == null || elements.getLength() == 0) {
                elements = node.getElementsByTagName(name.toLowerCase(Locale.US));
            }
        }

        return elements;
    }

    /**
     * Adds service, request and version=1.3.0 parameters to url, then sends a GET with the
     * configured User-Agent and optional credentials. With isXml true the whole body is read as a
     * string and parsed without namespaces; with false the bytes stream into a namespace-aware
     * builder.
     */
    public static WmsLayerConfig fetchCapabilities(String url, String user, String passwd, boolean isXml) throws Exception {
        String requestUrl = UrlUtils.appendQuery(url, "service=WMS");
        requestUrl = UrlUtils.appendQuery(requestUrl, "request=GetCapabilities");
        requestUrl = UrlUtils.appendQuery(requestUrl, "version=1.3.0");
        OkHttpClient client = HttpRequests.createClient(requestUrl, 12000L, 120000L, user, passwd);
        ArrayList headers = new ArrayList();
        headers.add(new HttpHeader("User-Agent", Aplicacion.instance.settings.userAgent));
        Response response = client.newCall(HttpRequests.buildGetRequest(requestUrl, headers, null)).execute();
        // error records a parsing failure, so that a failure while closing the response is
        // attached to it as a suppressed exception instead of replacing it.
        Throwable error = null;

        WmsLayerConfig result = null;
        try {
            // A non-2xx status or a missing body leaves result null, which becomes the connection
            // RuntimeException below.
            if (response.isSuccessful() && response.body() != null) {
                if (isXml) {
                    String output = response.body().string();
                    Document doc = parseXml(output);
                    result = parseCapabilities(doc);
                } else {
                    DocumentBuilder builder = createBuilder(true);
                    Document document = builder.parse(response.body().byteStream());
                    result = parseCapabilities(document);
                }
            }
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            if (response != null) {
                if (error != null) {
                    try {
                        response.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    response.close();
                }
            }

        }
        if (result == null) {
            throw new RuntimeException("error connecting with server!");
        } else {
            // The format is pushed down the layer tree only after a successful parse.
            applyRootFormat(result);
            return result;
        }
    }

    public static void computeBounds(WmsLayerConfig map) {
        if (map.extent != null) {
            computeLayerBounds(map, map.extent);
        }
    }

    /**
     * Makes three passes over the layer's CRS list, then recurses into sublayers. Pass one fills
     * entries without values from the layer's bbox using the cached CRS: a geographic CRS copies
     * the box, and any other projects the corners (minx, miny) and (maxx, maxy), passing the y
     * value first. An entry stays null when the layer has no bbox or its code is not cached.
     */
    public static void computeLayerBounds(WmsLayerConfig map, Region2 layer) {
        if (layer.tags != null) {
            Iterator iterator = layer.tags.iterator();

            BoundsCopy crs;
            while(iterator.hasNext()) {
                crs = (BoundsCopy)iterator.next();
                if (crs.values == null && layer.bbox != null) {
                    CoordinateReferenceSystem source = (CoordinateReferenceSystem)crsCache.get(crs.name);
                    if (source != null) {
                        CrsProjector projector = new CrsProjector(source);
                        double[] points = new double[]{0.0D, 0.0D};
                        crs.values = new double[4];
                        if (source.isGeographic()) {
                            crs.values[0] = layer.bbox[0];
                            crs.values[1] = layer.bbox[1];
                            crs.values[2] = layer.bbox[2];
                            crs.values[3] = layer.bbox[3];
                        } else {
                            projector.applyForward(layer.bbox[1], layer.bbox[0], points);
                            crs.values[0] = points[0];
                            crs.values[1] = points[1];
                            projector.applyForward(layer.bbox[3], layer.bbox[2], points);
                            crs.values[2] = points[0];
                            crs.values[3] = points[1];
                        }
                    }
                }
            }

            // Pass two drops entries that still have no values, so every remaining entry holds
            // four numbers.
            iterator = layer.tags.iterator();

            while(iterator.hasNext()) {
                crs = (BoundsCopy)iterator.next();
                if (crs.values == null) {
                    iterator.remove();
                }
            }

            if (map.extras == null) {
                map.extras = new ArrayList();
            }

            // Pass three merges into map.extras by CRS name: the first appearance is added as a
            // copy, and later ones widen the stored box through mergeBounds. The inner do-while
            // scans extras for a match, and the labelled continue moves on to the next entry
            // either way.
            iterator = layer.tags.iterator();

            nextBounds:
            while(iterator.hasNext()) {
                crs = (BoundsCopy)iterator.next();
                Iterator known = map.extras.iterator();

                BoundsCopy values;
                do {
                    if (!known.hasNext()) {
                        map.extras.add(crs.copy());
                        continue nextBounds;
                    }

                    values = (BoundsCopy)known.next();
                } while(!crs.name.equals(values.name));

                mergeBounds(crs.values, values.values);
                continue nextBounds;
            }
        }

        if (layer.sublayers != null) {
            Iterator iterator = layer.sublayers.iterator();

            while(iterator.hasNext()) {
                Region2 child = (Region2)iterator.next();
                computeLayerBounds(map, child);
            }
        }

    }

    /**
     * Widens target in place so it also covers source; both hold min x, min y, max x, max y.
     * Merging source [0, 0, 10, 10] into target [2, -1, 8, 12] gives [0, -1, 10, 12].
     */
    public static void mergeBounds(double[] source, double[] target) {
        if (source[0] < target[0]) {
            target[0] = source[0];
        }

        if (source[1] < target[1]) {
            target[1] = source[1];
        }

        if (source[2] > target[2]) {
            target[2] = source[2];
        }

        if (source[3] > target[3]) {
            target[3] = source[3];
        }

    }

    /**
     * The root's style becomes the service-wide format when one is set, and propagateFormat then
     * gives every descendant the root's style. So whenever map.format is non-null, all layers end
     * with it.
     */
    public static void applyRootFormat(WmsLayerConfig map) {
        if (map.extent != null) {
            if (map.format != null) {
                map.extent.style = map.format;
            }

            if (map.extent.sublayers != null) {
                Iterator iterator = map.extent.sublayers.iterator();

                while(iterator.hasNext()) {
                    Region2 child = (Region2)iterator.next();
                    propagateFormat(child, map.extent.style);
                }
            }
        }

    }
}
