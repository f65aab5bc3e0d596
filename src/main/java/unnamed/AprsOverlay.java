package unnamed;

import android.graphics.Canvas;

import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The APRS stations AprsService keeps, drawn over the map with their symbol icons (stations
 * without a symbol icon get the plain marker). Each station is projected on the current layer when
 * the layer changes and by the service when its report arrives.
 */
public class AprsOverlay extends MarkerOverlay {
    public static final int PRIORITY = 520;

    public ArrayList<Waypoint> stations() {
        return new ArrayList<Waypoint>(AprsService.getInstance().getStationMap().values());
    }

    @Override
    public void loadItems(MapSource map, int zoomIndex) {
        super.loadItems(map, zoomIndex);
        if (mapGeometry == null) {
            return;
        }
        int[] xy = new int[2];
        for (Waypoint station : stations()) {
            station.projectInto(mapGeometry, xy);
        }
    }

    /**
     * Pass 2 draws the stations.
     */
    @Override
    public void draw(Canvas canvas, int pass, int left, int top, int width, int height, float rotation, float scale) {
        if (!drawing || pass != 2 || mapGeometry == null) {
            return;
        }
        ArrayList<Waypoint> list = stations();
        for (Waypoint station : list) {
            if (station.bitmap == null) {
                station.setBitmap(markerIcon, false);
            }
        }
        drawMarkers(list, canvas, left, top, rotation, zoomLevel);
    }

    @Override
    public void collectItems(List toCollect, MapOverlay.ViewParams params) {
        if (!drawing) return;
        for (Waypoint station : stations()) {
            if (station.isVisibleIn(params)) toCollect.add(station);
        }
    }

    @Override
    public int getMarkerIconResId() {
        return R.drawable.bola_36;
    }

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    @Override
    public int compareTo(Object other) {
        return PRIORITY - ((MapOverlay) other).getPriority();
    }
}
