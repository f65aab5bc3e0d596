/*
 * Builds a WmtsSource from a WMTS GetCapabilities XML document. fetchCapabilities requests the
 * document over HTTP and passes the stream to parseCapabilities. That method reads the service
 * title, the KVP GetTile URL (parseOperations), the layers (parseLayers) and the tile matrix sets
 * (parseTileMatrixSets). It then drops unresolved matrix sets and any layer left without one.
 * parseLayers must run before parseTileMatrixSets, because the latter fills each layer's
 * matrixSets slots by matching the ids recorded by the former.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.obrenix.proj4j.CRSFactory;
import org.obrenix.proj4j.CoordinateReferenceSystem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public abstract class WmtsParser {
    /**
     * Created lazily on first use in toWebMercator and reused by every later call.
     */
    public static CoordinateReferenceSystem webMercator=null;


    /**
     * Index l of the result is the title of wmts.layers[l].
     */
    public static String [] getLayerTitles(WmtsSource wmts){
        int len=wmts.layers.length;
        String []titles=new String[len];
        for (int l=0;l<len;l++){
            titles[l]=wmts.layers[l].title;
        }
        return titles;
    }
    /**
     * Only sets labelled EPSG:4326 or EPSG:4258 are examined. If a corner of the first matrix has
     * a component above 180 in magnitude, the values cannot be degrees, so the whole set is
     * relabelled EPSG:32662.
     */
    public static void toWebMercator(WmtsSource.WmtsMatrixSet mtset){

        if (("EPSG:4326".equals(mtset.crs))||("EPSG:4258".equals(mtset.crs))) {
            double latlon[] = mtset.matrices[0].getCorner(1, true);
            if ((Math.abs(latlon[0]) > 180.d) || (Math.abs(latlon[1]) > 180.d)) {
                if (webMercator == null) webMercator = WmtsSource.createCrs("EPSG:32662");
                CoordinateReferenceSystem webMercator = WmtsParser.webMercator;
                CrsProjector crs = new CrsProjector(webMercator);
                double xy[] = new double[2];
                for (WmtsSource.WmtsZoomLevel matrix : mtset.matrices) {
                    mtset.crs = "EPSG:32662";
                    // Corners still within ±181 are projected forward, with Y passed first and X
                    // second. Larger ones are taken as already projected. Example: (-180, 90) is
                    // converted, while (-20037508, 10018754) is kept.
                    if ((Math.abs(matrix.topLeftX) < 181) && (Math.abs(matrix.topLeftY) < 181)) {
                        crs.applyForward(matrix.topLeftY, matrix.topLeftX, xy);
                        matrix.topLeftX = xy[0];
                        matrix.topLeftY = xy[1];
                    }
                }

            }
        }
    }
    public static WmtsSource parseCapabilities(InputStream input) throws Exception {
        WmtsSource wmts=new WmtsSource();
        // Namespace awareness is needed because every lookup uses getElementsByTagNameNS with "*"
        // and the root check uses getLocalName.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();factory.setNamespaceAware(true);
        // do not resolve external entities or DTDs, where the parser supports it
        for (String feature : new String[]{
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"}) {
            // Each feature is set on its own, so a parser that rejects one still gets the others.
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException ignore) {
            }
        }
        DocumentBuilder dBuilder = factory.newDocumentBuilder();
        // Parse the input file
        Document doc = dBuilder.parse(input);
        final Element docElement=doc.getDocumentElement();
        if (docElement==null) throw new Exception("Error parsing XML file!");
        String rootName= docElement.getLocalName();
        // The root local name only has to contain "Capabilities", so any prefix or namespace is
        // accepted.
        if (!rootName.contains("Capabilities")) throw new Exception("The XML file is not a valid WMTS Capabilities file");
        // get service info (title)
        Node n = doc.getElementsByTagNameNS("*","ServiceIdentification").item(0);
        Element e=(Element)n;
        // Only the first ServiceIdentification and its first Title are read. The title stays unset
        // if either is missing or the Title is empty.
        n=(e!=null)?e.getElementsByTagNameNS("*","Title").item(0):null;
        if ((n!=null)&&(n.getFirstChild()!=null)) wmts.title=n.getFirstChild().getNodeValue();
        n = doc.getElementsByTagNameNS("*","OperationsMetadata").item(0);
        e=(Element)n;
        if (e!=null){
            parseOperations(e,wmts);
        }
        n = doc.getElementsByTagNameNS("*", "Contents").item(0);
        e=(Element)n;
        if (e!=null) {
            // Layers first: parseTileMatrixSets links each set into the matrixSetIds arrays
            // created here.
            parseLayers(e, wmts);
            parseTileMatrixSets(e, wmts);
        }
        //check if there are layers and tileMatrixSets
        if ((wmts.layers==null)||(wmts.layers.length==0)) throw new Exception("No layers found!");
        // Only the first layer is checked for declared matrix sets here. The other layers are
        // filtered below.
        if ((wmts.layers[0].matrixSets==null)||(wmts.layers[0].matrixSets.length==0)) throw new Exception("No tileMatrixSet found!");

        boolean foundTMS=false;

        for (WmtsSource.WmtsLayer ly:wmts.layers){

            ArrayList<WmtsSource.WmtsMatrixSet> ar=new ArrayList<>();
            // Removes slots that parseTileMatrixSets left null (unmatched ids or unsupported CRS)
            // and compacts the array. foundTMS becomes true once any layer keeps at least one set.
            for (WmtsSource.WmtsMatrixSet mtset:ly.matrixSets){
                if ((mtset!=null)&&(mtset.identifier!=null)&&(mtset.crs!=null)) {
                    ar.add(mtset);
                    foundTMS=true;
                }
            }
            ly.matrixSets=ar.toArray(new WmtsSource.WmtsMatrixSet[0]);

        }
        if (!foundTMS) throw new Exception("No compatible tileMatrixSet found!");
        //delete unused layers
        ArrayList<WmtsSource.WmtsLayer> ar=new ArrayList<>();
        // Drops layers with no set left and keeps the order of the rest. Example: A=[s1,null] and
        // B=[null] become the single layer A=[s1].
        for (WmtsSource.WmtsLayer ly:wmts.layers){
            if (ly.matrixSets.length>0) ar.add(ly);
        }
        wmts.layers=ar.toArray(new WmtsSource.WmtsLayer[0]);
        return wmts;
    }
    public static void parseLayers(Element content,WmtsSource wmts) throws Exception{
        Node n;
        Element e;
        // Descendant search over Contents, so layers is sized to the number of Layer elements.
        // Title and Identifier are taken from the first match inside each Layer.
        NodeList ln = content.getElementsByTagNameNS("*","Layer");
        if (ln!=null){
            final int len=ln.getLength();
            wmts.layers=new WmtsSource.WmtsLayer[len];
            for (int i=0;i<len;i++){
                e=(Element)ln.item(i);
                if (e==null) continue;
                wmts.layers[i]=new WmtsSource.WmtsLayer();
                n=e.getElementsByTagNameNS("*","Title").item(0);
                wmts.layers[i].title=n.getFirstChild().getNodeValue();
                n=e.getElementsByTagNameNS("*","Identifier").item(0);
                wmts.layers[i].identifier=n.getFirstChild().getNodeValue();
                NodeList l=e.getElementsByTagNameNS("*","Format");
                int count= l.getLength();
                // PNG wins and stops the scan. JPEG is recorded but the scan goes on in case PNG
                // follows. Example: "image/jpeg" then "image/png" gives image/png. Other formats
                // leave format unset.
                for (int cn=0;cn<count;cn++){
                    String formt=((Element)l.item(cn)).getFirstChild().getNodeValue();
                    if (formt.contains("png")) {
                        wmts.layers[i].format="image/png";
                        break;
                    } else if (formt.contains("jpeg")){
                        wmts.layers[i].format="image/jpeg";
                    }
                }

                //Check if the layer has ResourceURL for tiles
                l=e.getElementsByTagNameNS("*","ResourceURL");
                // Only the first ResourceURL is looked at, and its template is kept only when
                // resourceType is "tile".
                if (l!=null && l.getLength()>0){
                    Element re=(Element)l.item(0);
                    String resT=re.getAttribute("resourceType");
                    if ("tile".equals(resT)){
                        String ti=re.getAttribute("template");
                        wmts.layers[i].urlTemplate=ti;
                    }
                }

                //bounding box
                l = e.getElementsByTagNameNS("*", "WGS84BoundingBox");
                // WGS84BoundingBox corners are "lon lat", so index 0 is longitude and index 1
                // latitude. Example: LowerCorner "-10.5 35.0" gives minLon -10.5 and minLat 35.0.
                if ((l != null) && (l.getLength() > 0)) {
                    Element box = (Element) l.item(0);
                    String high = box.getElementsByTagNameNS("*", "UpperCorner").item(0).getFirstChild().getNodeValue(), low = box.getElementsByTagNameNS("*", "LowerCorner").item(0).getFirstChild().getNodeValue();

                    high = high.trim();
                    low = low.trim();
                    String highA[] = high.split(" ");
                    String lowA[] = low.split(" ");
                    wmts.layers[i].maxLat = Double.parseDouble(highA[1]);
                    wmts.layers[i].minLat = Double.parseDouble(lowA[1]);
                    wmts.layers[i].minLon = Double.parseDouble(lowA[0]);
                    wmts.layers[i].maxLon = Double.parseDouble(highA[0]);
                } else try {
                    //check if there is other bounding box, there could be more than one, we are interested on the ones with valid defined crs
                    l = e.getElementsByTagNameNS("*", "BoundingBox");
                    if ((l != null) && (l.getLength() > 0)) {
                        for (int ln1 = 0; ln1 < l.getLength(); ln1++) {
                            Element box = (Element) l.item(ln1);
                            String high = box.getElementsByTagNameNS("*", "UpperCorner").item(0).getFirstChild().getNodeValue(), low = box.getElementsByTagNameNS("*", "LowerCorner").item(0).getFirstChild().getNodeValue();

                            high = high.trim();
                            low = low.trim();
                            String highA[] = high.split(" ");
                            String lowA[] = low.split(" ");
                            //check if crs is valid
                            String crs = box.getAttribute("crs");
                            if (crs != null) {
                                // pos must be above 0, so a value that begins with "EPSG:" is
                                // skipped. The text from the last "EPSG:" is kept and "::" is
                                // collapsed. Example: "urn:ogc:def:crs:EPSG::25830" becomes
                                // "EPSG:25830".
                                int pos = crs.lastIndexOf("EPSG:");
                                if (pos > 0) {
                                    try {
                                        CRSFactory fac = new CRSFactory();
                                        crs = crs.substring(pos).replace("::", ":");
                                        CoordinateReferenceSystem source = fac.createFromName(crs);
                                        MapProjection proj = new CrsProjector(source);
                                        double xy[] = new double[2];
                                        // Each corner is inverse-projected, with xy[0] stored as
                                        // latitude and xy[1] as longitude.
                                        proj.applyInverse(Double.parseDouble(lowA[0]), Double.parseDouble(lowA[1]), xy);
                                        wmts.layers[i].minLat = xy[0];
                                        wmts.layers[i].minLon = xy[1];
                                        proj.applyInverse(Double.parseDouble(highA[0]), Double.parseDouble(highA[1]), xy);
                                        wmts.layers[i].maxLat = xy[0];
                                        wmts.layers[i].maxLon = xy[1];
                                        break;
                                    } catch (Exception ignore) {
                                        // try the next bounding box
                                    }
                                }
                            }
                        }
                    }
                }catch (Exception ignore){
                }
                //tilematric sets
                NodeList lst=e.getElementsByTagNameNS("*","TileMatrixSet");
                // These are the TileMatrixSet ids inside the layer's links, in order. matrixSets
                // has the same length and stays all null until parseTileMatrixSets fills the slots
                // at the matching indexes.
                int listSize=lst.getLength();
                wmts.layers[i].matrixSets=new WmtsSource.WmtsMatrixSet[listSize];
                wmts.layers[i].matrixSetIds=new String[listSize];
                for (int li=0;li<listSize;li++){
                    wmts.layers[i].matrixSetIds[li]=lst.item(li).getFirstChild().getNodeValue();
                }
                //styles
                lst=e.getElementsByTagNameNS("*","Style");
                if (lst!=null){
                    int stylecount=lst.getLength();
                    wmts.layers[i].styles=new WmtsSource.Style2[stylecount];
                    for (int cntStyle=0;cntStyle<stylecount;cntStyle++){
                        wmts.layers[i].styles[cntStyle]=new WmtsSource.Style2();
                        NodeList s_identifier=((Element)lst.item(cntStyle)).getElementsByTagNameNS("*","Identifier");
                        if ((s_identifier!=null)&&(s_identifier.getLength()>0)&&(s_identifier.item(0).getFirstChild()!=null)) {
                            wmts.layers[i].styles[cntStyle].identifier = s_identifier.item(0).getFirstChild().getNodeValue();
                        }


                        // defaultStyle is read before the "NoID" fallback, so a default style with
                        // no Identifier leaves defaultStyle null.
                        String isdef = ((Element) lst.item(cntStyle)).getAttribute("isDefault");
                        if ("true".equals(isdef)) {
                            wmts.layers[i].defaultStyle = wmts.layers[i].styles[cntStyle].identifier;
                        }
                        if (wmts.layers[i].styles[cntStyle].identifier == null) {//posibly no ID in style, is not supposed to happen!
                            // Example: a third style with no Identifier gets "NoID2".
                            wmts.layers[i].styles[cntStyle].identifier ="NoID"+cntStyle;
                        }

                        s_identifier=((Element)lst.item(cntStyle)).getElementsByTagNameNS("*","Title");//we use this for title
                        if ((s_identifier!=null)&&(s_identifier.getLength()>0)&&(s_identifier.item(0).getFirstChild()!=null)) {
                            wmts.layers[i].styles[cntStyle].title = s_identifier.item(0).getFirstChild().getNodeValue();
                        } else{
                            // A style without a usable Title shows its identifier instead.
                            wmts.layers[i].styles[cntStyle].title=wmts.layers[i].styles[cntStyle].identifier;
                        }
                    }
                }
                //looking for dimensions
                NodeList dims=e.getElementsByTagNameNS("*","Dimension");
                // Dimensions are only handled when the layer has a tile template. A dimension with
                // no Default aborts the whole parse.
                if ((dims!=null)&&(wmts.layers[i].urlTemplate!=null)){
                    int lst2=dims.getLength();
                    wmts.layers[i].dimensions=new WmtsSource.Dimension[lst2];

                    for (int l3=0;l3<lst2;l3++){
                        wmts.layers[i].dimensions[l3]=new WmtsSource.Dimension();
                        wmts.layers[i].dimensions[l3].identifier=((Element)dims.item(l3)).getElementsByTagNameNS("*","Identifier").item(0).getFirstChild().getNodeValue();
                        NodeList defValue=((Element)dims.item(l3)).getElementsByTagNameNS("*","Default");
                        if ((defValue==null)||(defValue.getLength()<=0)) throw new Exception("WMTS with Dimensions, and no default value, still not supported!");
                        wmts.layers[i].dimensions[l3].defaultValue=defValue.item(0).getFirstChild().getNodeValue();
                        // The placeholder is matched case-insensitively. Example: identifier
                        // "Elevation" with default "0" turns "{ELEVATION}" or "{elevation}" in the
                        // template into "0".
                        String replace="\\{(?i)"+wmts.layers[i].dimensions[l3].identifier.toLowerCase(Locale.US)+"\\}";
                        wmts.layers[i].urlTemplate=wmts.layers[i].urlTemplate.replaceAll(replace,wmts.layers[i].dimensions[l3].defaultValue);
                    }
                }

            }//loop all layers
        }

    }
    /**
     * Only Operation elements named GetTile are used. For each Get, only the first Constraint is
     * checked, and it must be GetEncoding with a first Value of "KVP". A later matching Get
     * overwrites the URL taken from an earlier one.
     */
    public static void parseOperations(Element ope,WmtsSource wmts){
        Element   e;
        NodeList ln = ope.getElementsByTagNameNS("*","Operation");
        if (ln!=null){
            int len=ln.getLength();
            String cn;
            for (int i=0;i<len;i++){
                e=(Element)ln.item(i);
                cn=e.getAttribute("name");
                if ("GetTile".equals(cn)){
                    NodeList getTile=e.getElementsByTagNameNS("*","Get");
                    if (getTile!=null){
                        int len2=getTile.getLength();
                        Element aux;
                        NodeList auxL;
                        for (int j=0;j<len2;j++){
                            aux=(Element)getTile.item(j);
                            NodeList const1=aux.getElementsByTagNameNS("*","Constraint");
                            Element eConstraint=(Element)const1.item(0);
                            if (eConstraint!=null){
                                cn=eConstraint.getAttribute("name");
                                if ("GetEncoding".equals(cn)){
                                    auxL=eConstraint.getElementsByTagNameNS("*","Value");
                                    String encode=auxL.item(0).getFirstChild().getNodeValue();
                                    if ("KVP".equals(encode)) {
                                        // getAttribute matches the qualified name, so the href is
                                        // read only when it carries the "xlink" prefix.
                                        wmts.url=aux.getAttribute("xlink:href");
                                    }
                                }

                            }

                        }

                    }

                }

            }


        }

    }
    public static void parseTileMatrixSets(Element content,WmtsSource wmts) {
        Node n;
        Element e;
        // Only direct children of Contents are scanned. This picks up the TileMatrixSet
        // definitions and not the TileMatrixSet link ids nested inside each Layer.
        NodeList ln = content.getChildNodes();
        if (ln!=null){
            int len=ln.getLength();
            String tms;
            NodeList m;
            for (int i=0;i<len;i++){
                n=ln.item(i);
                //hay que comprobar que es un elemento y no un nodo
                if ((n instanceof Element)&&n.getLocalName().equals("TileMatrixSet")) {
                    e = (Element) n;
                        m = e.getElementsByTagNameNS("*", "Identifier");
                        tms = m.item(0).getFirstChild().getNodeValue();
                        WmtsSource.WmtsMatrixSet mtset=new WmtsSource.WmtsMatrixSet();
                        mtset.identifier=tms;
                        m = e.getElementsByTagNameNS("*", "SupportedCRS");

                        Element auxE=(Element)m.item(0);

                        boolean switchAxis=false;
                        mtset.crs=auxE.getFirstChild().getNodeValue();
                        // The CRS is reduced to "EPSG:" plus the last colon-separated part.
                        // Example: "urn:ogc:def:crs:EPSG:6.18:3:3857" becomes "EPSG:3857". CRS84
                        // maps to EPSG:4326 with the axes swapped. Any other CRS is skipped, so
                        // matching layer slots stay null and are removed later.
                        if (mtset.crs.contains("EPSG:")){
                            String pcrs[]=mtset.crs.trim().split(":");
                            mtset.crs="EPSG:"+pcrs[pcrs.length-1];
                        } else if (mtset.crs.contains("CRS84") || (mtset.crs.contains("OGC") && mtset.crs.contains("84"))){
                            mtset.crs="EPSG:4326";
                            switchAxis=true;
                        } else {
                            //other crs not supported, skip this tilematrixset
                            continue;
                        }
                        // Every layer slot whose id matches points at this same mtset object, so
                        // the matrices filled in below are shared among all of them.
                        for(WmtsSource.WmtsLayer layer : wmts.layers){
                            for (int i2=0;i2<layer.matrixSetIds.length;i2++){
                                if (tms.equals(layer.matrixSetIds[i2])){
                                    layer.matrixSets[i2]=mtset;
                                }
                            }
                        }
                        m=e.getElementsByTagNameNS("*","TileMatrix");
                        int len2=m.getLength();
                        mtset.matrices=new WmtsSource.WmtsZoomLevel[len2];
                        int currenTm=0;
                        for (;currenTm<len2;currenTm++){
                            Element matrix=(Element)m.item(currenTm);
                            mtset.matrices[currenTm]=new WmtsSource.WmtsZoomLevel();
                            mtset.matrices[currenTm].identifier=matrix.getElementsByTagNameNS("*","Identifier").item(0).getFirstChild().getNodeValue();
                            mtset.matrices[currenTm].scaleDenominator=Double.parseDouble(matrix.getElementsByTagNameNS("*","ScaleDenominator").item(0).getFirstChild().getNodeValue());
                            String topCorner=matrix.getElementsByTagNameNS("*","TopLeftCorner").item(0).getFirstChild().getNodeValue();
                            // The corner is split on single spaces. The first value becomes X and
                            // the second Y, and for CRS84 the two are then swapped.
                            String corners[]=topCorner.trim().split(" ");
                            mtset.matrices[currenTm].topLeftY=Double.parseDouble(corners[1]);
                            mtset.matrices[currenTm].topLeftX=Double.parseDouble(corners[0]);
                            if (switchAxis){
                                //switch axis if needed
                                double aux_a=mtset.matrices[currenTm].topLeftY;
                                mtset.matrices[currenTm].topLeftY=mtset.matrices[currenTm].topLeftX;
                                mtset.matrices[currenTm].topLeftX=aux_a;
                            }
                            mtset.matrices[currenTm].matrixWidth=Integer.parseInt(matrix.getElementsByTagNameNS("*","MatrixWidth").item(0).getFirstChild().getNodeValue());
                            mtset.matrices[currenTm].matrixHeight=Integer.parseInt(matrix.getElementsByTagNameNS("*","MatrixHeight").item(0).getFirstChild().getNodeValue());
                            mtset.matrices[currenTm].tileHeight=Integer.parseInt(matrix.getElementsByTagNameNS("*","TileHeight").item(0).getFirstChild().getNodeValue());
                            mtset.matrices[currenTm].tileWidth=Integer.parseInt(matrix.getElementsByTagNameNS("*","TileWidth").item(0).getFirstChild().getNodeValue());

                        }
                    // Sorting must come first, because toWebMercator tests matrices[0], which
                    // after sorting is the level with the smallest matrixHeight.
                    sortTileMatrices(mtset.matrices);

                    toWebMercator(mtset);
                }
            }


        }

    }
    public static WmtsSource fetchCapabilities(String url, String userName, String password, ArrayList customHeaders) throws Exception{
        // Appends the fixed WMTS 1.0.0 GetCapabilities query. The same URL is used for the request
        // and as the fallback tile URL.
        final String validate = UrlUtils.appendQuery(url,"service=WMTS&request=GetCapabilities&version=1.0.0");
        OkHttpClient client = HttpRequests.createClient(validate,20000L,120000L,userName,password);
        WmtsSource wmts = null;
        try (Response httpResponse = client.newCall(HttpRequests.buildGetRequest(validate,customHeaders,null)).execute()) {
            // A failed status or missing body returns null, not an exception. try-with-resources
            // closes the response in every case.
            if (httpResponse.isSuccessful()) {
                if (httpResponse.body() != null) {
                    wmts = parseCapabilities(httpResponse.body().byteStream());
                    // Without a KVP GetTile URL from parseOperations, url falls back to the
                    // capabilities URL.
                    if ((wmts.url == null)||(wmts.url.isEmpty())){
                        wmts.url=validate;
                    }
                }
            }
        }
        return wmts;
    }
    /**
     * Bubble sort, ascending by matrixHeight and in place. Elements swap only when strictly
     * greater, so equal heights keep their order. Null or single-element arrays are left alone.
     * Example: heights [4,1,2] become [1,2,4].
     */
    public static void sortTileMatrices(final WmtsSource.WmtsZoomLevel[] layerMatrices) {
        if ((layerMatrices == null) || (layerMatrices.length <= 1))
            return;
        final int len = layerMatrices.length;
        WmtsSource.WmtsZoomLevel aux;
        int cj;
        for (int i = 0; i < (len - 1); i++) {
            // last i elements are sorted already
            for (int j = 0; j < (len - 1 - i); j++) {
                if (layerMatrices[j].matrixHeight > layerMatrices[j + 1].matrixHeight) {// using height as criterial to sort
                    aux = layerMatrices[j];
                    cj = j + 1;
                    layerMatrices[j] = layerMatrices[cj];
                    layerMatrices[cj] = aux;
                }
            }
        }
    }

}
