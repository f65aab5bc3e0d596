/*
 * A bottom-sheet panel in which the user marks points on the map and then opens the map downloader
 * for the boxes that pairs of points span. Every map update adds a point built from the camera
 * position to the DrawingOverlay held in item, which all handlers here share. The panel buttons
 * start the download, remove points, or show help; the download path also dismisses the panel and
 * hides the map panels.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatImageButton;

import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.ActivityMapDownloader;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;

public class MapCreatorController extends BottomSheetPanel.ListenerPanel{
    public final ActivityMap2 activity;
    public MapCreatorController(ActivityMap2 activity, BottomSheetPanel.Host context, MapOverlay overlay) {
        super(context, overlay);
        this.activity = activity;
    }

    @Override
    public void onMapUpdate(Waypoint currentWaypoint, double datax, double datay, float tgtZoom, int[] camera)
    {
        super.onMapUpdate(currentWaypoint, datax, datay, tgtZoom,  camera);
        // The first two camera entries become the pixel position; note datay is passed before
        // datax.
        PixelPoint pointpixel=new PixelPoint(camera[0], camera[1],datay,datax,tgtZoom);
        ((DrawingOverlay)item).addPoint(pointpixel);
    }

    @Override
    public void show(ViewGroup viewGroup, int width1, int height) {
        // The layout resource is passed to super.show, which must set view before the buttons
        // below can be looked up.
        super.show(viewGroup, R.layout.map_creator, height);
        ImageButton addPoint = view.findViewById(R.id.Bt_add);
        addPoint.setOnClickListener(this::startDownload);
        ImageButton delPoint= view.findViewById(R.id.Bt_del);
        delPoint.setOnClickListener(this::removeLastPoint);
        ImageButton clearpoints= view.findViewById(R.id.Bt_clear);
        clearpoints.setOnClickListener(this::clearPoints);
        AppCompatImageButton httpDownload = view.findViewById(R.id.ib_help);
        httpDownload.setOnClickListener(this::showHelp);
    }

    public final void startDownload(View view) {
        Intent intent = new Intent(activity, ActivityMapDownloader.class);
        ArrayList p = ((DrawingOverlay) item).getPoints();
        int size= p.size();
        // Fewer than two points cannot form a box, so only a toast is shown.
        if(size>=2) {
            // each pair of points gives min lat, min lon, max lat, max lon
            double[] x1x2y1y2 = new double[(size /2)*4];
            for(int i=1,j=0;i<size;i=i+2,j=j+4){
                PixelPoint p1 = (PixelPoint) p.get(i-1);
                PixelPoint p2 = (PixelPoint) p.get(i);
                // Corners are picked by comparing screen pixels, not the coordinates themselves;
                // with equal pixelY both latitude slots take p2's value.
                x1x2y1y2[j]=p1.pixelY<p2.pixelY?p1.latitude:p2.latitude;
                x1x2y1y2[j+1]=p1.pixelX<p2.pixelX?p1.longitude:p2.longitude;
                x1x2y1y2[j+2]=p1.pixelY>p2.pixelY?p1.latitude:p2.latitude;
                x1x2y1y2[j+3]=p1.pixelX>p2.pixelX?p1.longitude:p2.longitude;
            }
            intent.putExtra("latlon", x1x2y1y2);
            activity.startActivity(intent);
        } else {
            activity.safeToast(R.string.nada_que_bajar);
        }
        // The panel closes and map panels hide whether or not the downloader was started.
        dismiss();
        activity.hideMapPanels();
    }
    private void clearPoints(View view) {
        ((DrawingOverlay)item).removePoint();
        host.refresh();
    }
    private void showHelp(View view) {
        MessageDialogFragment md = MessageDialogFragment.newInstance(activity.getString(R.string.qa_orux_help),activity.getString(R.string.info_downloader1) +"\n"+ activity.getString(R.string.info_downloader2),false);
        md.showDialog(activity.getSupportFragmentManager(), "", true);
    }
    private void removeLastPoint(View view) {
        ((DrawingOverlay) item).removePoint();
        host.refresh();
    }
}
