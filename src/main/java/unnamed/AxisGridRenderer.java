/*
 * Builds grid lines of a map projection around a pixel point. Corners of a square area go to
 * latitude/longitude and then through the transformer, a round spacing is picked from the
 * projected extent, and each grid value is mapped back through the inverse projection into pixel
 * paths. A zoned transformer is first set to the zone and hemisphere in view. Results land in
 * inherited fields such as gridLines and bounds.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AxisGridRenderer extends ChartRenderer {
    public final MapProjection transformer;
    public final Datum gridStyle;

    public AxisGridRenderer(MapProjection mapLayer, Datum style) {
        transformer = mapLayer;
        this.gridStyle = style;
    }

    /**
     * Builds the grid lines of the projection in a square of 4000 pixels around the given point.
     */
    @Override
    public void drawGrid(MapGeometry mM, int layerW, int layerH, int hLeft) {
        // A null geometry leaves every result field as it was, bounds included.
        if (mM == null)
            return;
        // area to render [x1,y1,x2,y2]
        int x1 = layerW - 4000;
        int x2 = layerW + 4000;
        int y1 = layerH - 4000;
        int y2 = layerH + 4000;

        // get the top left and top right corners
        mM.pixelToLatLon(x1, y1, topLeft);
        mM.pixelToLatLon(x2, y1, topRight);
        // Index 1 holds longitude; when the top edge spans over 11 degrees, bounds become
        // unlimited and gridLines keep whatever an earlier call built.
        if ((topRight[1] - topLeft[1]) > 11.0) { // stop rendering coordinates
            bounds.set(-Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
            return; //exit
        }

        // get the bottom corners of the area
        mM.pixelToLatLon(x1, y2, bottomLeft);
        mM.pixelToLatLon(x2, y2, bottomRight);

        // keep the zone of a zoned projection in step with the setting or with the visible area
        if (transformer instanceof MapLayer) {
            // A zone setting of zero or below means automatic, taken from the mean longitude of
            // the bottom edge.
            int z = Aplicacion.instance.settings.gridZone;
            if (z <= 0) {
                z = UtmZones.utmZone((bottomLeft[1] + bottomRight[1]) / 2);
            }
            // The hemisphere follows the sign of the bottom-left latitude; the layer is
            // reconfigured only when zone or hemisphere differs.
            if (((MapLayer) transformer).getZone() != z || ((MapLayer) transformer).isNorth() != (bottomLeft[0] >= 0)) {
                ((MapLayer) transformer).configure(bottomLeft[0] >= 0, z);
            }
        }
        // apply calculation
        transformer.projectWithFallback(bottomLeft[0], bottomLeft[1], bottomLeft);
        transformer.projectWithFallback(topLeft[0], topLeft[1], topLeft);
        transformer.projectWithFallback(topRight[0], topRight[1], topRight);
        transformer.projectWithFallback(bottomRight[0], bottomRight[1], bottomRight);

        // bounds in projected coordinates
        double wX1 = Math.max(Math.max(Math.max(topLeft[0], topRight[0]), bottomLeft[0]), bottomRight[0]);
        double wX0 = Math.min(Math.min(Math.min(topLeft[0], topRight[0]), bottomLeft[0]), bottomRight[0]);
        double wY2 = Math.max(Math.max(Math.max(topLeft[1], topRight[1]), bottomLeft[1]), bottomRight[1]);
        double wY0 = Math.min(Math.min(Math.min(topLeft[1], topRight[1]), bottomLeft[1]), bottomRight[1]);
        // The shorter side sets the spacing; at 100 units or less no lines are rebuilt, though
        // bounds still update.
        double size2 = Math.min(wY2 - wY0, wX1 - wX0);
        // pick a grid spacing giving at most 40 lines across the area
        if (size2 > 100) {
            double div = 100;
            // Spacing grows 100, 500, 1000, 5000, 10000 and so on; e.g. size2 30000 gives 300,
            // then 60, then 30 lines, stopping at 1000.
            while (((int) (size2 / div)) > 40) {
                div = div * 5;
                if (((int) (size2 / div)) > 40) {
                    div = div * 2;
                }
            }
            gridSpacing = (int) div;
            int digits = (int) Math.log10(div);
            // begin left,low
            double left = Math.floor(wX0 / gridSpacing) * gridSpacing;
            double top = (int) (wY2 / gridSpacing) * gridSpacing + gridSpacing;
            double widthX= (int) (wX1 / gridSpacing) * gridSpacing + gridSpacing;
            double bottom = Math.floor(wY0 / gridSpacing) * gridSpacing;
            double widthY = top - bottom;
            int nX = (int) ((widthX - left) / gridSpacing);
            int nY = (int) ((widthY) / gridSpacing);
            double[] latlon = new double[]{0, 0};
            int xC;
            int yC;
            int[] xy0 = new int[]{0, 0};
            int[] xy = new int[]{0, 0};
            // Each line is traced as this many segments so projection curvature shows in pixels;
            // spacings over 1000 use 20.
            int REZ_POINTSLINES = 5;
            if (gridSpacing > 1000) {
                REZ_POINTSLINES = 20;
            }
            List<GridLine> l2 = new ArrayList<>();
            int i;
            for(i = 0; i <=nY; i++) {

                GridLine gridLine = new GridLine();
                l2.add(gridLine);
                double yi = bottom + (i * gridSpacing);
                // get horizontal coordinates of the grid line
                transformer.inverseProject(left, yi, latlon);
                mM.latLonToPixel(latlon[0], latlon[1], xy);
                // The first horizontal line's start becomes the origin, and path points are stored
                // relative to it.
                if (i == 0) {
                    originX = xy[0];
                    originY = xy[1];
                }
                xC = gridLine.startX = xy[0];
                yC = gridLine.startY = xy[1];
                gridLine.path.moveTo(xC - originX, yC - originY);

                double xgStep = widthX - left;
                xgStep = xgStep / REZ_POINTSLINES;
                // Only interior points are added here; the end at widthX is added below so each
                // line reaches the right edge.
                for (double xi = left + xgStep; xi < widthX; xi += xgStep) {
                    transformer.inverseProject(xi, yi, latlon);
                    mM.latLonToPixel(latlon[0], latlon[1], xy0);
                    gridLine.path.lineTo(xy0[0] - originX, xy0[1] - originY);
                }

                transformer.inverseProject(widthX, yi, latlon);
                mM.latLonToPixel(latlon[0], latlon[1], xy);
                xC= gridLine.endX = xy[0];
                yC=gridLine.endY = xy[1];
                gridLine.path.lineTo(xC - originX, yC - originY);

                int div2 = 1;
                if(digits>=3){
                    div2 = 1000;
                }
                // From spacing 1000 up (digits 3 or more) labels are in thousands: yi 4567000
                // gives 4567, grouped by the default locale.
                gridLine.label = String.format(Locale.getDefault(), "%,d", (int)Math.floor(yi/div2));
            }
            for(i = 0; i <=nX; i++) {

                GridLine gridLine = new GridLine();
                l2.add(gridLine);
                gridLine.vertical = true;
                double xi = left + (i * gridSpacing);
                // get vertical coordinates of the grid line
                transformer.inverseProject(xi, top, latlon);
                mM.latLonToPixel(latlon[0], latlon[1], xy);
                xC = gridLine.startX = xy[0];
                yC = gridLine.startY = xy[1];
                gridLine.path.moveTo(xC - originX, yC - originY);

                double ygStep = top - bottom;
                ygStep = ygStep / REZ_POINTSLINES;
                for (double yi = top - ygStep; yi > bottom; yi -= ygStep) {
                    transformer.inverseProject(xi, yi, latlon);
                    mM.latLonToPixel(latlon[0], latlon[1], xy0);
                    gridLine.path.lineTo(xy0[0] - originX, xy0[1] - originY);
                }

                int div2 = 1;

                transformer.inverseProject(xi, bottom, latlon);
                mM.latLonToPixel(latlon[0], latlon[1], xy);
                if(i==0){
                    originX = xy[0];
                    originY = xy[1];
                }
                xC= gridLine.endX = xy[0];
                yC=gridLine.endY = xy[1];

                gridLine.path.lineTo(xC - originX, yC - originY);
                if(digits<3)
                    div2 = 1;
                else
                    div2 = 1000;

                gridLine.label = String.format(Locale.getDefault(), "%,d", (int)Math.floor(xi/div2));

            }
            // Horizontal lines come first, then vertical ones, in one array.
            gridLines = l2.toArray(new GridLine[0]);
        }
        bounds.set(x1, y1, x2, y2);
    }
}
