/*
 * Shows name, average speed, total ascent, total descent and highest and lowest elevation of a
 * Track taken from the application's extras under "track_seg_stats", in a box sized to 90% of the
 * visible window width. When that object is absent, not a Track, has no points or the app is not
 * started, the activity finishes before any layout is set. Its single menu item finishes with
 * result code 333; up finishes without setting a result.
 */
package com.obdera.oruxmaps.actividades;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.obdera.oruxmapsIGN.R;

import unnamed.FormatUtils;
import unnamed.IconUtil;
import unnamed.ScreenCapture;
import unnamed.Track;
import unnamed.TrackStatsPanel;
import unnamed.VibrationHelper;

public class ActivityTrackSegStats extends MiSherlockFragmentActivity {

    private Track miTrack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state is dropped before super.onCreate, so nothing is restored on recreation.
        savedInstanceState = null;
        super.onCreate(savedInstanceState);
        // The track comes from the application object, not from the intent.
        Object dato = aplicacion.removeExtra("track_seg_stats");
        if (dato instanceof Track) miTrack = (Track) dato;
        // For a missing, non-Track or pointless extra, the activity finishes and onCreate returns
        // before setContentView.
        if (miTrack == null || miTrack.getPoints().isEmpty() || finishIfAppNotStarted()) {
            finish();
            return;
        }
        setContentView(R.layout.main_rutadetall2);
        setActionBarNoBack(getString(R.string.seg_state));
        fillStats();
        ScreenCapture.setAutoOrientation(this);
    }

    private void fitStatsToScreen() {
        // get screen size
        Rect targetRec = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(targetRec);
        // 90% of the visible frame width; e.g. a 1080 px frame gives 972.
        int maxWidth = (int) (targetRec.width() * 0.9);
        View statsBox = findViewById(R.id.sd);
        // The layout params are edited in place, so requestLayout is needed for the new width to
        // apply.
        statsBox.getLayoutParams().width = maxWidth;
        statsBox.requestLayout();
    }

    private void fillStats() {
        TextView tv_name = findViewById(R.id.tv_name);
        TextView tv_desnivel_up = findViewById(R.id.tv_desnivel_up);
        TextView tv_dist = findViewById(R.id.tv_dist);
        TextView tv_desnivel_down = findViewById(R.id.tv_desnivel_down);
        TextView tv_maxAlt = findViewById(R.id.tv_maxalt);
        TextView tv_minAlt = findViewById(R.id.tv_minalt);
        tv_name.setText(miTrack.getName());
        // The view named tv_dist shows average speed here.
        tv_dist.setText(FormatUtils.formatSpeed(miTrack.avgSpeed));
        tv_desnivel_up.setText(TrackStatsPanel.altitude(miTrack.totalAscent, aplicacion.settings));
        tv_desnivel_down.setText(TrackStatsPanel.altitude(miTrack.totalDescent, aplicacion.settings));
        // -Double.MAX_VALUE for maxElevation, and Double.MAX_VALUE for minElevation, mean no
        // elevation is set, shown as empty text.
        tv_maxAlt.setText(miTrack.maxElevation > -Double.MAX_VALUE ? TrackStatsPanel.altitude(miTrack.maxElevation, aplicacion.settings) : "");
        tv_minAlt.setText(miTrack.minElevation < Double.MAX_VALUE ? TrackStatsPanel.altitude(miTrack.minElevation, aplicacion.settings) : "");
        fitStatsToScreen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(1, 1, 0, "").setIcon(IconUtil.getTintedIcon(R.drawable.botones_ok, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The tick fires for any item, before it is handled.
        if (aplicacion.settings.appVibra) VibrationHelper.vibrateTick();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case 1:
                // Result code 333 is set only by this item; up finishes without setting a result.
                this.setResult(333);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
