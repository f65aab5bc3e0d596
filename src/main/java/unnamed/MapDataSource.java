/*
 * A map data store that exposes metadata and provider info, flush and close operations, and two
 * query forms. One query takes two points with a zoom range, the other a bounding box. Each takes
 * a filter, a type list, and parallel and flush flags.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

public interface MapDataSource {

   ElementProvider getMetadata();

   PoiFileInfo getProvider();

   void flush();

   void close();

   Collection queryTiles(
           LatLonPoint tileMin,
           int zoomMin,
           PoiCategoryFilter tileFilter,
           List tileTypes,
           LatLonPoint tileMax,
           int zoomMax,
           boolean parallel,
           boolean flush
   );

   Collection queryFeatures(
           GeoBoundingBox box,
           PoiCategoryFilter coordinateFilter,
           List coordinateTypes,
           LatLonPoint resolution,
           int simplification,
           boolean parallel,
           boolean flush
   );
}
