/*
 * Builds the WMS map sources and the tree node that groups them. loadServices parses the services
 * wms_services.xml, then one such file per add-on directory listed in the preferences, then the
 * sources stored in MapDatabase, skipping any whose uid is in the deleted list. It publishes the
 * layer list and the root node together under the object lock, which getMaps and getRootNode also
 * take. The layer used for feature info is remembered by id in the default preferences.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.obrenix.proj4j.CRSFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WmsServiceLoader extends MapSourceList {

   /**
    * Null until loadServices first finishes, then replaced by a fresh list on every load.
    */
   public ArrayList layers;
   /**
    * Null until the first load; always published together with layers.
    */
   public MapTreeNode rootGroup;

   // Template URL; services still pointing to it are skipped
   public static final String[] DEFAULT_URLS = { "http://url_to_wms_service?" };

   /**
    * Matches on substrings, so a URL that merely contains a template entry also counts. An empty
    * array gives false.
    */
   public final boolean containsAny(String[] array, String target) {
      for (String item : array) {
         if (target.contains(item)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public synchronized ArrayList getMaps() {
      // Before the first load each call returns a new empty list, so nothing a caller adds to it
      // is kept.
      return layers == null ? new ArrayList() : layers;
   }

   @Override
   public synchronized MapTreeNode getRootNode() {
      return rootGroup;
   }

   @Override
   public void load() {
      loadServices();
   }

   /** The WMS layers that can tell what lies at a point (GetFeatureInfo). */
   public ArrayList getFeatureInfoMaps() {
      // Filters the current layers into a new list, leaving the published list untouched.
      final ArrayList result = new ArrayList();
      for (Object o : getMaps()) {
         if (o instanceof MapInfoDialog) result.add(o);
      }
      return result;
   }

   /** The layer asked for feature info, kept by its id in the default preferences; null for none. */
   public MapInfoDialog getSelected() {
      // The value -1 marks no selection, and any negative id skips the lookup entirely.
      final long id = ProfileUtils.getDefaultPrefs().getLong("sel_wms_id", -1L);
      final MapSource map = id < 0 ? null : findById(id);
      // A stored id whose source is missing or is not a MapInfoDialog also yields null.
      return map instanceof MapInfoDialog ? (MapInfoDialog) map : null;
   }

   public void setSelected(MapInfoDialog map) {
      // Stores the source's timestamp as the id that getSelected later looks up, or -1 for null.
      ProfileUtils.getDefaultPrefs().edit().putLong("sel_wms_id", map == null ? -1L : map.getTimestamp()).apply();
   }

   public ArrayList getLayers() {
      return layers;
   }

   public MapTreeNode getRootGroup() {
      return rootGroup;
   }

   public void loadServices() {
      // The service list is rebuilt from scratch here; until the final synchronized block, callers
      // keep seeing the previous result.
      String servicesDir = Aplicacion.instance.getStorageDir() + AppConstants.SERVICES_DIR;
      int maxZoom;
      ArrayList layerList = new ArrayList();

      String onlineDeleted = ProfileUtils.getDefaultPrefs().getString("__onlinedeleted", null);
      // The WMS-specific deleted list falls back to the general one when it is absent.
      String zoomIds = ProfileUtils.getDefaultPrefs().getString("wms__onlinedeleted", onlineDeleted);
      // Parse the ids of deleted services
      long[] deletedIds = new long[0];
      // The list is comma-separated. A non-numeric or empty entry makes parseLong throw out of
      // loadServices before any file is read.
      if (zoomIds != null && !zoomIds.isEmpty()) {
         String[] idStrings = zoomIds.split(",");
         deletedIds = new long[idStrings.length];
         for (int idx = 0; idx < idStrings.length; ++idx) {
            deletedIds[idx] = Long.parseLong(idStrings[idx]);
         }
      }

      // Add-on directory names from the preferences are resolved under map_addons in the app files
      // directory.
      String wmsPrefix = new File(Aplicacion.instance.getFilesDir(), "map_addons").getAbsolutePath() + File.separator;
      // Root of the WMS tree at level 0; every source added below becomes a level-1 child.
      MapTreeNode wmsRoot = new MapTreeNode(null, new ArrayList(), "WMS", null, null, File.separator + "wms");
      wmsRoot.setLevel(0);
      // Namespace-aware parsing, with external entities and external DTD loading switched off. A
      // parser that rejects these features leaves the exception caught and parses with its
      // defaults.
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      dbFactory.setNamespaceAware(true);
      try {
         dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (Exception unsupported) {
         // the parser does not support these features
      }
      // Load inner wms_services.xml, then the one of each add-on
      String addonDirs = ProfileUtils.getDefaultPrefs().getString("__wmsincorporados", "");
      // An empty preference still splits into one empty name. With no add-ons, the loop therefore
      // reads the services file and then map_addons/wms_services.xml, N+1 files for N names.
      String[] addonDirParts = addonDirs.split(";");
      String xmlPath = servicesDir + "wms_services.xml";
      int filesChecked = 0;
      // Each pass parses the file at xmlPath; the block at 526 then moves xmlPath on, and 530
      // leaves for the database step.
      while (true) {
         File xmlFile = new File(xmlPath);
         // A missing file is skipped without notice.
         if (xmlFile.exists()) {
            try {
               DocumentBuilder builder = dbFactory.newDocumentBuilder();
               org.w3c.dom.Document doc = builder.parse(xmlFile);
               Element root = doc.getDocumentElement();
               // Throwing here lands in the per-file catch, so the whole file is skipped.
               if (root == null) {
                  throw new Exception("No XML valid file!");
               }
               NodeList wmsList = root.getElementsByTagName("wms");
               int len = wmsList.getLength();
               // Each wms element is handled inside its own catch, so a bad number or element
               // drops only that service.
               for (int i = 0; i < len; ++i) {
                  MapSource source = null;
                  try {
                     // A service needs name, uid, format, coordinatesystem, url, minzoomlevel and
                     // maxzoomlevel; if any is absent or empty, it is silently dropped.
                     WmsLayerConfig layer = new WmsLayerConfig();
                     Element wms = (Element) wmsList.item(i);
                     NodeList nodeList = wms.getElementsByTagName("name");
                     Element target = (Element) nodeList.item(0);
                     if (target != null && target.hasChildNodes()) {
                        layer.title = "WMS:" + target.getFirstChild().getNodeValue().trim();
                        target = (Element) wms.getElementsByTagName("uid").item(0);
                        if (target != null && target.hasChildNodes()) {
                           // The uid goes into zoomMin, which is the value compared against the
                           // deleted ids and later removed from the database.
                           layer.zoomMin = Integer.parseInt(target.getFirstChild().getNodeValue().trim());
                           if (!containsId(deletedIds, layer.zoomMin)) {
                              target = (Element) wms.getElementsByTagName("format").item(0);
                              if (target != null && target.hasChildNodes()) {
                                 layer.format = target.getFirstChild().getNodeValue().trim();
                                 target = (Element) wms.getElementsByTagName("coordinatesystem").item(0);
                                 if (target != null && target.hasChildNodes()) {
                                    layer.srs = target.getFirstChild().getNodeValue().trim();
                                    target = (Element) wms.getElementsByTagName("credits").item(0);
                                    if (target != null && target.hasChildNodes()) {
                                       // credits fills mapName, but a website element later
                                       // overwrites it.
                                       layer.mapName = target.getFirstChild().getNodeValue().trim();
                                    }
                                    target = (Element) wms.getElementsByTagName("layers").item(0);
                                    if (target != null && target.hasChildNodes()) {
                                       layer.layers = target.getFirstChild().getNodeValue().trim();
                                    } else {
                                       layer.layers = "";
                                    }
                                    target = (Element) wms.getElementsByTagName("style").item(0);
                                    if (target != null && target.hasChildNodes()) {
                                       layer.styles = target.getFirstChild().getNodeValue().trim();
                                    } else {
                                       layer.styles = "";
                                    }
                                    if (!layer.styles.toLowerCase().contains("&styles=")) {
                                       // Adds an empty styles parameter when none is present,
                                       // checked without case, so style "default" becomes
                                       // "default&styles=".
                                       layer.styles += "&styles=";
                                    }
                                    target = (Element) wms.getElementsByTagName("url").item(0);
                                    if (target != null && target.hasChildNodes()) {
                                       String url = target.getFirstChild().getNodeValue().trim();
                                       // Services still set to the template URL are dropped.
                                       if (containsAny(DEFAULT_URLS, url)) {
                                          continue;
                                       }
                                       layer.baseUrl = UrlUtils.appendQuery(url, "");
                                       target = (Element) wms.getElementsByTagName("website").item(0);
                                       if (target != null && target.hasChildNodes()) {
                                          layer.mapName = target.getFirstChild().getNodeValue().trim();
                                       }
                                       // Each httpparam with a non-empty name attribute and
                                       // non-empty text becomes a header. DOM returns "" for a
                                       // missing attribute, so the null check alone would not
                                       // filter it out.
                                       nodeList = wms.getElementsByTagName("httpparam");
                                       if (nodeList != null && nodeList.getLength() > 0) {
                                          int size = nodeList.getLength();

                                          for (int j = 0; j < size; ++j) {
                                             Node node = nodeList.item(j);
                                             if (node instanceof Element && node.hasChildNodes()) {
                                                String value = node.getFirstChild().getNodeValue().trim();
                                                String name = ((Element) node).getAttribute("name");
                                                if (name != null && !name.isEmpty()) {
                                                   if (!value.isEmpty()) {
                                                      // The placeholder {om} is replaced by the value in
                                                      // the app settings before the header is added.
                                                      if (value.equals("{om}")) {
                                                         value = Aplicacion.instance.settings.omParamValue;
                                                      }
                                                      layer.headers.add(new HttpHeader(name.trim(), value.trim()));
                                                   }
                                                }
                                             }
                                          }
                                       }
                                       // TILESIZE
                                       target = (Element) wms.getElementsByTagName("tilesize").item(0);
                                       if (target != null && target.hasChildNodes()) {
                                          // Rounds down to a multiple of 256, with results of 0
                                          // raised to 256: 600 gives 512 and 100 gives 256.
                                          layer.tileSize = Integer.parseInt(target.getFirstChild().getNodeValue().trim()) / 256 * 256;
                                          if (layer.tileSize == 0) {
                                             layer.tileSize = 256;
                                          }
                                       }
                                       // MAXTHREADS
                                       target = (Element) wms.getElementsByTagName("maxthreads").item(0);
                                       if (target != null && target.hasChildNodes()) {
                                          // maxthreads is clamped to 1..4 before being passed on;
                                          // 10 gives 4 and 0 gives 1.
                                          maxZoom = Math.max(1, Integer.parseInt(target.getFirstChild().getNodeValue().trim()));
                                          layer.setImageQuality(Math.min(4, maxZoom));
                                       }

                                       // MINZOOMLEVEL
                                       target = (Element) wms.getElementsByTagName("minzoomlevel").item(0);
                                       if (target == null || !target.hasChildNodes()) {
                                          continue;
                                       }
                                       // The minzoomlevel value is stored in tileWidth.
                                       layer.tileWidth = Integer.parseInt(target.getFirstChild().getNodeValue().trim());
                                       // MAXZOOMLEVEL
                                       target = (Element) wms.getElementsByTagName("maxzoomlevel").item(0);
                                       if (target == null || !target.hasChildNodes()) {
                                          continue;
                                       }
                                       // The maxzoomlevel value is stored in tileHeight.
                                       layer.tileHeight = Integer.parseInt(target.getFirstChild().getNodeValue().trim());
                                       // BOUNDINGBOX
                                       target = (Element) wms.getElementsByTagName("boundingbox").item(0);
                                       if (target != null) {
                                          // Attribute order is minx, miny, maxx, maxy. A missing
                                          // attribute reads as "", parseDouble throws, and the
                                          // service is dropped.
                                          layer.bounds = new double[]{Double.parseDouble(target.getAttribute("minx")), Double.parseDouble(target.getAttribute("miny").trim()), Double.parseDouble(target.getAttribute("maxx").trim()), Double.parseDouble(target.getAttribute("maxy").trim())};
                                       } else if ("EPSG:4326".equals(layer.srs)) {
                                          // For geographic coordinates, without a bounding box,
                                          // the bounds span the full longitude range and ±85.0511
                                          // degrees of latitude.
                                          layer.bounds = new double[]{-180.0D, -85.05112877980659D, 180.0D, 85.05112877980659D};
                                       } else {
                                          // UTM zone: project the corners of the zone (widened by one zone each side)
                                          Object[] utmInfo = WmsLayerConfig.parseUtmZone(layer.srs);
                                          // A coordinate system that is neither EPSG:4326 nor a
                                          // recognized UTM zone gives no bounds, and the service
                                          // is dropped.
                                          if (utmInfo == null) {
                                             continue;
                                          }

                                          int zone = (Integer) utmInfo[1];
                                          Object hemis = utmInfo[0];
                                          boolean northernHemisphere = "N".equals(hemis);
                                          // Zone 30 natively covers -6..0 degrees; (30-1)*6-180-6
                                          // = -12 and lonMax = 6 widen it by one 6-degree zone on
                                          // each side.
                                          double lonMin = (zone - 1) * 6.0D - 180.0D - 6.0D;
                                          double lonMax = lonMin + 18.0D;
                                          // The northern zone covers latitudes 0..75 and the
                                          // southern zone -75..0.
                                          double latMin = northernHemisphere ? 0.0D : -75.0D;
                                          double latMax = northernHemisphere ? 75.0D : 0.0D;
                                          double[] minProj = new double[]{0.0D, 0.0D};
                                          double[] maxProj = new double[]{0.0D, 0.0D};
                                          CRSFactory factory = new CRSFactory();
                                          CrsProjector projector = new CrsProjector(factory.createFromName(layer.srs));
                                          // Projects the top-left corner (latMax, lonMin) and the
                                          // bottom-right corner (latMin, lonMax), passing latitude
                                          // first.
                                          projector.applyForward(latMax, lonMin, minProj);
                                          projector.applyForward(latMin, lonMax, maxProj);
                                          // Assembles minx and maxy from the top-left point, and
                                          // miny and maxx from the bottom-right point.
                                          layer.bounds = new double[]{minProj[0], maxProj[1], maxProj[0], minProj[1]};
                                       }
                                       // Build the map source
                                       source = layer.buildLayer();
                                       // A config that buildLayer cannot turn into a source is
                                       // dropped without touching the tree.
                                       if (source == null) {
                                          continue;
                                       }
                                       // Feature-info capable sources loaded from XML start
                                       // enabled.
                                       if (source instanceof MapInfoDialog) {
                                          ((MapInfoDialog) source).setEnabled(true);
                                       }

                                       // TRANSPARENCY
                                       target = (Element) wms.getElementsByTagName("transparency").item(0);
                                       if (target != null && target.hasChildNodes()) {
                                          try {
                                             float opacity = Float.parseFloat(target.getFirstChild().getNodeValue().trim());
                                             // Only values within 0..1 are applied; out-of-range
                                             // or unparseable values leave the source's default
                                             // but keep the service.
                                             if (opacity >= 0.0F && opacity <= 1.0F) {
                                                source.setScale(opacity);
                                             }
                                          } catch (Exception parseError) {
                                          }
                                       }

                                       layerList.add(source);
                                       // Leaf node with no children, keyed by the source's code
                                       // and label.
                                       MapTreeNode node2 = new MapTreeNode(wmsRoot, Collections.emptyList(), source.getCode(), source.getLabel(), source, "");
                                       wmsRoot.addChild(node2);
                                       node2.setLevel(1);
                                    }
                                 }
                              }
                           }
                        }
                     }
                  } catch (Exception elementError) {
                  }
               }
            } catch (Exception fileError) {
            }
         }
         // Advances to the next add-on file; after the last name, xmlPath stops changing and the
         // counter triggers the exit below.
         if (filesChecked < addonDirParts.length) {
            xmlPath = wmsPrefix + addonDirParts[filesChecked] + "/wms_services.xml";
         }
         ++filesChecked;
         if (filesChecked > addonDirParts.length) {
            // Runs after the file loop's last pass, so database sources come after every XML
            // source.
            MapDatabase db = MapDatabase.getInstance();

            try {
               // Opened before loadWmsSources and always paired with release in the finally block.
               db.getWritableDb();
               List<WmsLayerConfig> layerConfigs = new ArrayList<>();
               db.loadWmsSources(layerConfigs);

               for (WmsLayerConfig config : layerConfigs) {
                  // Stored sources also honour the deleted list, matched on their uid.
                  if (!containsId(deletedIds, config.zoomMin)) {
                     MapSource createdLayer = null;
                     try {
                        createdLayer = config.buildLayer();

                        if (createdLayer != null) {
                           layerList.add(createdLayer);
                           MapTreeNode node = new MapTreeNode(wmsRoot, Collections.emptyList(), createdLayer.getCode(), createdLayer.getLabel(), createdLayer, "");
                           wmsRoot.addChild(node);
                           node.setLevel(1);
                        }
                     } catch (Exception buildError) {
                     }

                     // Only a stored config that returned null or threw while building reaches
                     // deleteWms; successful ones continue to the next config.
                     if (createdLayer != null) {
                        continue;
                     }

                     // The stored service could not be built: remove it
                     db.deleteWms(config.zoomMin);
                  }
               }
            } catch (Exception e) {
            } finally {
               // An exception anywhere in the database step loses only the database sources; the
               // XML sources are still published below.
               db.release();
            }

            // Assigning both fields under the same lock as getMaps and getRootNode means readers
            // never pair a root from one load with layers from another.
            synchronized (this) {
               rootGroup = wmsRoot;
               layers = layerList;
            }
            return;
         }
      }
   }

   /**
    * Linear scan; an empty list gives false.
    */
   public final boolean containsId(long[] list, long id) {
      for (long item : list) {
         if (item == id) {
            return true;
         }
      }
      return false;
   }
}
