/*
 * Trip-computer screen that adds a compass view showing heading, pitch and roll. Sensor
 * orientation arrives through orientationListener at most every 100 ms, and GPS bearing through
 * bearingListener at most every 450 ms. Both listeners are registered in onResume and removed in
 * onPause, so updates flow only while the fragment is resumed. A tap stores the current smoothed
 * pitch and roll as calibration offsets in appSettings, and a long press clears them. A checkable
 * menu item with id 10100 toggles GPS-oriented mode, which is saved under the "compass_gps"
 * preference and mirrored back to the item by syncGpsMenuItem.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.CompassView;
import com.obdera.oruxmapsIGN.R;

public class CompassFragment extends TripComputerFragment {

   /**
    * Static, so the roll/pitch hint toast in onCreateView appears once per process rather than
    * once per fragment.
    */
   public static boolean firstRun = true;

   /**
    * Exponentially smoothed sensor values; smoothedPitch holds the negated pitch, matching how the
    * view is fed.
    */
   public float smoothedBearing;
   public float smoothedPitch;
   public float smoothedRoll;
   public float rollOffset;
   public float pitchOffset;
   public CompassView compassView;
   public MenuItem gpsMenuItem;
   /**
    * Passes the GPS bearing to the view only when the fragment is resumed, the view exists and
    * more than 450 ms have passed since the last accepted event; skipped events do not move
    * lastUpdate.
    */
   public final Listener bearingListener = new Listener()
   {
      private long lastUpdate;

      @Override
      public void onEvent(LocationEvent locationevent)
      {
         long now = System.currentTimeMillis();

         if (isResumed() && compassView != null && now - lastUpdate > 450L)
         {
            lastUpdate = now;
            compassView.setBearing(locationevent.location.getBearing(), true);
         }
      }
   };

   public final CompassTracker.OrientationListener orientationListener = new CompassTracker.OrientationListener()
   {

      private long lastUpdate;

      @Override
      public void onOrientationChanged(float bearing, float pitch, float roll)
      {
         long now = System.currentTimeMillis();
         if (now - lastUpdate < 100L)
            return;

         lastUpdate = now;
         // Skips the update when every axis differs from its smoothed value by under one degree;
         // pitch is compared with a plus sign because smoothedPitch tracks -pitch.
         if (Math.abs(smoothedRoll - roll) < 1.0F && Math.abs(smoothedPitch + pitch) < 1.0F && Math.abs(smoothedBearing - bearing) < 1.0F)
            return;

         // Each smoothed value keeps 60% of the old value and takes 40% of the new one, e.g. old
         // 10 and new 20 give 14.
         smoothedRoll = smoothedRoll * 0.6F + roll * 0.4F;
         smoothedPitch = smoothedPitch * 0.6F - pitch * 0.4F;
         smoothedBearing = smoothedBearing * 0.6F + bearing * 0.4F;

         if (compassView != null)
         {
            // The view receives the raw bearing, the negated roll, and the negated pitch minus the
            // calibration offset; invalidate then forces a redraw.
            compassView.setBearing(bearing, false);
            compassView.setPitch(-pitch - pitchOffset);
            compassView.setRoll(-roll);
            compassView.invalidate();
         }
      }
   };

   @Override
   public void addExtraMenuItems(Menu menu, MenuInflater menuinflater)
   {
      gpsMenuItem = menu.add(0, 10100, 10100, Aplicacion.instance.getString(R.string.or_gps)).setCheckable(true);
      gpsMenuItem.setShowAsAction(0);
      addSortMenuItem(menu);
      syncGpsMenuItem();
   }

   @Override
   public int getTopOffset(ViewGroup viewgroup)
   {
      // In landscape the container gets the screen width left after widthPx; in portrait its
      // height becomes (int)(widthPx * clockCoef) minus 4 * scale, and that height is returned as
      // the top offset, while landscape returns 0.
      LinearLayout.LayoutParams layoutparam = (LinearLayout.LayoutParams)viewgroup.getLayoutParams();
      if (landscape)
         layoutparam.width = getContext().getResources().getDisplayMetrics().widthPixels - widthPx;
      else
         layoutparam.height = (int)((int)(widthPx * clockCoef) - scale * 4F);

      // Listeners and GPS mode are attached here, so compassView must already exist from
      // onCreateView.
      compassView.setOnClickListener(view -> onCompassClick(view));

      compassView.setOnLongClickListener(view -> onCompassLongClick(view));

      boolean useGps = ProfileUtils.getDefaultPrefs().getBoolean("compass_gps", false);
      compassView.setGpsOriented(useGps);
      syncGpsMenuItem();
      return !landscape ? layoutparam.height : 0;
   }

   @Override
   public boolean onSortItemSelected(MenuItem item)
   {
      // 10100 is the id given to the GPS item in addExtraMenuItems; other ids fall through to the
      // parent handler.
      if (item.getItemId() == 10100)
      {
         if (compassView != null)
         {
            compassView.setGpsOriented(!compassView.getGpsOriented());
            Aplicacion.instance.showToastResourceOnMain(compassView.getGpsOriented() ? R.string.gps : R.string.brujula, 1, 4);
         }

         ProfileUtils.getDefaultPrefs().edit().putBoolean("compass_gps", compassView.getGpsOriented()).apply();
         syncGpsMenuItem();
         return true;
      }
      return super.onSortItemSelected(item);
   }

   public final void onCompassClick(View v)
   {
      // Captures the current smoothed readings as the level reference: pitchOffset is subtracted
      // from each new pitch, rollOffset goes to the view, and both persist in appSettings.
      pitchOffset = smoothedPitch;
      rollOffset = smoothedRoll;

      compassView.setRollDef(rollOffset);
      appSettings.setPitchOffset(pitchOffset);
      appSettings.setRollOffset(rollOffset);
      Aplicacion.instance.postErrorMessage(getString(R.string.set_compass), 1, 4);
   }

   public final boolean onCompassLongClick(View v)
   {
      // Zeroes both offsets in memory, in appSettings and in the view; returning true consumes the
      // long press so no click follows.
      rollOffset = 0.0F;
      pitchOffset = 0.0F;

      appSettings.setPitchOffset(0.0F);
      appSettings.setRollOffset(rollOffset);
      compassView.setRollDef(rollOffset);
      Aplicacion.instance.postErrorMessage(getString(R.string.reset_compass), 1, 4);
      return true;
   }

   public final void syncGpsMenuItem()
   {
      // No-op until both the menu item and the view exist; it is called from both the menu path
      // and the view setup path, so the check state catches up whichever runs last.
      if (gpsMenuItem != null && compassView != null)
         gpsMenuItem.setChecked(compassView.getGpsOriented());
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup viewgroup, Bundle bundle)
   {
      if (firstRun && !showButtons)
      {
         firstRun = false;
         Aplicacion.instance.showToastResourceOnMain(R.string.roll_pich_info, 1, 4);
      }

      View view = super.onCreateView(inflater, viewgroup, bundle);
      // The compass view is added to the container built by the parent's onCreateView, so super
      // must run first.
      compassView = new CompassView(getActivity());
      mainContainer.addView(compassView);
      return view;
   }

   @Override
   public void onPause()
   {
      super.onPause();
      Aplicacion.instance.eventBus.unregister(LocationEvent.EVENT_TYPE, bearingListener);
      appSettings.removeListener(orientationListener);
   }

   @Override
   public void onResume()
   {
      super.onResume();

      Aplicacion.instance.eventBus.register(LocationEvent.EVENT_TYPE, bearingListener);
      appSettings.addListener(orientationListener);

   }
}
