/*
 * Shows a satellite sky view: a compass plot of satellites, a sortable satellite table, position,
 * altitude, DOP and fix labels, and optional NMEA logging to a file. onResume registers three
 * callbacks (the location event listener, the compass orientation listener and the GpsTracker
 * callback), and onPause removes them all and stops logging. Satellite and location updates are
 * throttled to about one per 900 ms; satellites are copied into the shared list, sorted by the
 * chosen column and direction, then pushed to the adapter and compass. The menu toggles GPS or
 * compass orientation, starts or stops NMEA logging after a confirmation dialog, and can send
 * assisted-GPS commands to the location provider.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.petr_s.nmea.MyLocation;
import com.github.petr_s.nmea.c;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.CompassViewSky;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SkyViewFragment extends Fragment {

    /**
     * Supplies azimuth updates to orientationListener while the fragment is resumed.
     */
    public final CompassTracker compassTracker = CompassTracker.getInstance();
    public RecyclerView recyclerView;
    /**
     * Fragment-owned copy of the latest satellites; onSatellites replaces its contents,
     * sortAndNotify sorts it in place, and the adapter reads it directly by position.
     */
    public final List<Satellite> satellites = new ArrayList<>();
    /**
     * Index into columnIds: 0 id, 1 constellation, 2 azimuth, 3 elevation, 4 SNR; starting at 1
     * orders the first list by constellation and then id.
     */
    public int sortColumn = 1;
    /**
     * When true, compareSatellites swaps its arguments, flipping the current column's order.
     */
    public boolean reversed;
    public CompassViewSky compassView;
    /**
     * Smoothed azimuth used only to decide whether a new orientation reading is large enough to
     * redraw.
     */
    public float bearing;
    /**
     * Set only when a location passes the e() check, so showAltitudeInfo does nothing before the
     * first such fix.
     */
    public MyLocation lastLocation;
    public final AltitudeCorrector altitudeCorrector = new AltitudeCorrector();
    public MenuItem gpsMenuItem;
    public TextView hdopLabel;
    public TextView vdopLabel;
    public TextView pdopLabel;
    public TextView typeLabel;
    public TextView latLabel;
    public TextView lonLabel;
    public TextView altLabel;
    public TextView geoidLabel;
    public TextView fixLabel;
    /**
     * Header view ids in column-index order, so columnIds[sortColumn] finds the header whose arrow
     * must be cleared.
     */
    public final int[] columnIds = new int[]{R.id.s_id, R.id.s_sat, R.id.s_az, R.id.s_ele, R.id.s_snr};
    public int width;
    public boolean landscape;
    /**
     * Eight flags indexed by Constellation.index, all visible at start; handed to the compass view
     * on every applied satellite update.
     */
    public final boolean[] constellationFilter = new boolean[]{true, true, true, true, true, true, true, true};
    public boolean logging;
    public LogFileWriter logWriter;
    /**
     * Forwards location events from the app event bus; registered in onResume and unregistered in
     * onPause.
     */
    public final Listener locationListener = y -> onLocationEvent(y);

    private void onLocationEvent(LocationEvent y) {
        // Events that arrive after the view is gone or while paused are ignored.
        if (isResumed() && compassView != null) {
            compassView.setBearing(y.location.getBearing(), true);
        }
    }

    /**
     * Fills the ell_alt string with five altitudes in the user's units: the fix altitude, the
     * value of c(), the negated geoid correction, altitude minus c(), and altitude plus the
     * correction (the same MSL figure shown in altLabel).
     */
    private void showAltitudeInfo(View v) {
       if(lastLocation!=null) {
           double geoidHeight = altitudeCorrector.getCorrection(lastLocation.getLatitude(), lastLocation.getLongitude());
           final String msg = getString(R.string.ell_alt, TrackStatsPanel.altitude(lastLocation.getAltitude(), Aplicacion.instance.settings),
                   TrackStatsPanel.altitude(lastLocation.c(), Aplicacion.instance.settings),
                   TrackStatsPanel.altitude(-geoidHeight, Aplicacion.instance.settings),
                   TrackStatsPanel.altitude(lastLocation.getAltitude() - lastLocation.c(), Aplicacion.instance.settings),
                   TrackStatsPanel.altitude(lastLocation.getAltitude() + geoidHeight, Aplicacion.instance.settings)
                   );
           final MessageDialogFragment fragment = MessageDialogFragment.newInstance(getString(R.string.info), msg, false);
           fragment.showDialog(getActivity().getSupportFragmentManager(), "cr", true);
       }
    }

    /**
     * Toggles one constellation's visibility; a view id that matches none of the buttons toggles
     * index 0.
     */
    private void onConstellationClick(View v) {
        int constIndex = 0;
        int id = v.getId();
        if (id == R.id.navstar) {
            constIndex = Constellation.NAVSTAR.index;
        } else if (id == R.id.glonass) {
            constIndex = Constellation.GLONASS.index;
        } else if (id == R.id.galileo) {
            constIndex = Constellation.GALILEO.index;
        } else if (id == R.id.qzss) {
            constIndex = Constellation.QZSS.index;
        } else if (id == R.id.irnss) {
            constIndex = Constellation.IRNSS.index;
        } else if (id == R.id.beidou) {
            constIndex = Constellation.BEIDOU.index;
        } else if (id == R.id.sbas) {
            constIndex = Constellation.SBAS.index;
        }
        boolean enabled = this.constellationFilter[constIndex];
        this.constellationFilter[constIndex] = !enabled;
        // A constellation that was enabled is now hidden and gets a translucent grey background,
        // and re-enabling clears it; the plot itself changes only on the next applied satellite
        // update, because nothing is redrawn here.
        v.setBackgroundColor(enabled ? 0xAA808080 : 0x00000000);
    }

    private void addMenuItems(Menu menu, MenuInflater inflater) {
        // Item ids 10100, 11022 and 10022 are the ids handleMenuItem matches; order 10100 places
        // this checkable item after the two with order 10000.
        gpsMenuItem = menu.add(Menu.NONE, 10100, 10100, getString(R.string.or_gps)).setCheckable(true);
        gpsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // Syncs the check mark with the compass view's current orientation mode.
        updateGpsMenuItem();

        menu.add(Menu.NONE, 11022, 10000, getString(R.string.down_agps)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, 10022, 10000, getString(R.string.q_save_nmea)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    private boolean handleMenuItem(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == 10100) {
            if (compassView != null) {
                compassView.setGpsOriented(!compassView.getGpsOriented());
                Aplicacion.instance.showToastResourceOnMain(
                        compassView.getGpsOriented() ? R.string.gps : R.string.brujula,
                        1,
                        4);
            }
            // Persists the new mode under compass_gps, which onCreateView reads back when the view
            // is created again.
            ProfileUtils.getDefaultPrefs().edit()
                    .putBoolean("compass_gps", compassView.getGpsOriented())
                    .apply();
            updateGpsMenuItem();
            return true;
        }

        if (id == 10022) {
            if (logging) {
                Aplicacion.instance.showToastResourceOnMain(R.string.stop_log_nmea, 1, 4);
                stopLogging();
            } else {
                // A millisecond timestamp keeps each log file name distinct; logging starts only
                // if the user accepts the dialog.
                final String fn = "NMEA_LOG_" + System.currentTimeMillis() + ".txt";
                MessageDialogFragment dialog = MessageDialogFragment
                        .newInstance(getString(R.string.info), getString(R.string.save_nmea, fn, Aplicacion.instance.settings.logDir), true);
                dialog.setAcceptListener(() -> startNmeaLog(fn));
                dialog.showDialog(getActivity().getSupportFragmentManager(), "cr", true);
            }
            return true;
        }

        if (id == 11022) {
            showAgpsDialog();
            return true;
        }
        // Returning false leaves unknown ids to other menu providers.
        return false;
    }

    private void updateGpsMenuItem() {
        // Either field can still be null, for example before the menu is created, in which case
        // this does nothing.
        if (gpsMenuItem != null && compassView != null) {
            gpsMenuItem.setChecked(compassView.getGpsOriented());
        }
    }

    public final void showAgpsDialog() {
        // With A-GPS disabled in settings, the menu item does nothing.
        if (!Aplicacion.instance.settings.agpsEnabled) {
            return;
        }

        final MessageDialogFragment dialog = MessageDialogFragment
                .newInstanceFromResources(R.string.options, R.string.save_agps, true);

        dialog.setAcceptListener(() -> sendAgpsCommands());
        dialog.showDialog(getActivity().getSupportFragmentManager(), "cra", true);
    }

    /**
     * Smooths compass azimuth and redraws only when the reading differs from the smoothed bearing
     * by at least one degree.
     */
    public final CompassTracker.OrientationListener orientationListener = new CompassTracker.OrientationListener() {
        @Override
        public void onOrientationChanged(float azm, float dip, float mag) {
            if (compassView == null) {
                return;
            }
            if (Math.abs(bearing - azm) < 1f) {
                return;
            }
            // Keeps 40% of the new reading and 60% of the old bearing, while the compass receives
            // the raw azimuth; for example, bearing 10 and azm 20 give bearing 14, and a following
            // azm of 14.5 differs by only 0.5 and is skipped.
            bearing = azm * 0.4f + bearing * 0.6f;
            compassView.setBearing(azm, false);
            compassView.invalidate();
        }
    };

    /**
     * Clicking the current sort column flips direction; clicking another column clears the old
     * header's arrow and starts ascending. For example, with sortColumn 1, tapping s_snr clears
     * s_sat's arrow, sets column 4 with an up arrow, and a second tap shows a down arrow with
     * reversed true.
     */
    public final void onSortColumnClick(View root, View v) {
        int id = v.getId();
        int column = 0;
        if (id == R.id.s_id) {
            column = 0;
        } else if (id == R.id.s_sat) {
            column = 1;
        } else if (id == R.id.s_az) {
            column = 2;
        } else if (id == R.id.s_ele) {
            column = 3;
        } else if (id == R.id.s_snr) {
            column = 4;
        }
        if (column == sortColumn) {
            reversed = !reversed;
        } else {
            // This must run before sortColumn is reassigned below, because it uses the old column
            // to find the previous header.
            TextView textView = root.findViewById(columnIds[sortColumn]);
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            reversed = false;
        }
        TextView textView = (TextView) v;
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(reversed ? R.drawable.down : R.drawable.up, 0, 0, 0);
        sortColumn = column;
        sortAndNotify();
    }

    public final void startNmeaLog(String fileName) {
        startLogging(fileName);
    }

    public final void startLogging(String fn) {
        // The flag is set before the writer opens; onNmea writes only when logging is true and
        // logWriter is non-null.
        logging = true;
        logWriter = new LogFileWriter();
        logWriter.open(fn, Aplicacion.instance.settings.logDir);
    }

    /**
     * Works even when no log is open, which matters because onPause calls it every time.
     */
    public final void stopLogging() {
        logging = false;
        if (logWriter != null) {
            logWriter.flush();
            logWriter.close();
        }
        logWriter = null;
    }

    public final GpsTracker.GpsListener satelliteListener = new GpsTracker.GpsListener() {
        // Each timestamp starts at 0, so the first satellite and location callbacks always pass
        // the throttle.
        public long lastSatelliteUpdate;
        public long lastLocationUpdate;

        @Override
        public void onSatellites(final List<Satellite> satellites, float hdop, float vdop, float pdop, c.c_2 type, int inUse) {
            long now = System.currentTimeMillis();
            if (compassView == null) {
                return;
            }
            // Applies at most one update per 900 ms; skipped calls leave the timestamp unchanged,
            // so calls at 1000, 1500 and 1950 ms apply the first and third.
            if (now - lastSatelliteUpdate > 900) {
                lastSatelliteUpdate = now;
                // The list is copied so sorting and the adapter work on the fragment's own list,
                // while the compass gets the incoming list together with the filter.
                SkyViewFragment.this.satellites.clear();
                SkyViewFragment.this.satellites.addAll(satellites);
                sortAndNotify();
                compassView.setSkyObjects(satellites, constellationFilter);
                compassView.invalidate();
                // Negative DOP values are shown as 0.0; the fallback locale fixes the decimal
                // separator.
                hdopLabel.setText(String.format(Aplicacion.fallbackLocale, "hdop: %.1f", hdop > 0 ? hdop : 0));
                vdopLabel.setText(String.format(Aplicacion.fallbackLocale, "vdop: %.1f", vdop > 0 ? vdop : 0));
                pdopLabel.setText(String.format(Aplicacion.fallbackLocale, "pdop: %.1f", pdop > 0 ? pdop : 0));
                // The count shows satellites in use over satellites reported, e.g. (7/12).
                typeLabel.setText(String.format(Aplicacion.fallbackLocale, "%s: %s (%d/%d)", getString(R.string.om_tipo), type.b, inUse, satellites.size()));
            }
        }

        @Override
        public void onLocation(MyLocation location) {
            long now = System.currentTimeMillis();
            // This throttle lets a call exactly 900 ms later through, while onSatellites requires
            // more than 900 ms.
            if (now - lastLocationUpdate < 900) {
                return;
            }
            lastLocationUpdate = now;
            // Only locations passing e() update lastLocation and the coordinate labels; otherwise
            // every label shows "--".
            if (location.e()) {
                lastLocation = location;
                double geoidHeight = altitudeCorrector.getCorrection(location.getLatitude(), location.getLongitude());
                latLabel.setText(String.format("LAT: %s", CoordinateFormatter.formatLatitude(location.getLatitude(), Aplicacion.instance.settings.coordFormat, false)));
                lonLabel.setText(String.format("LON: %s", CoordinateFormatter.formatLongitude(location.getLongitude(), Aplicacion.instance.settings.coordFormat, false)));
                altLabel.setText(String.format("%s: %s", getString(R.string.alt_msl), TrackStatsPanel.altitude(location.getAltitude() + geoidHeight, Aplicacion.instance.settings)));
                // The geoid label shows the negated correction scaled by altitudeFactor, with the
                // configured unit appended.
                geoidLabel.setText(String.format(Aplicacion.fallbackLocale, "%s: %.2f %s", getString(R.string.geoid), geoidHeight * -Aplicacion.instance.settings.altitudeFactor, Aplicacion.instance.settings.altitudeUnit));
            } else {
                latLabel.setText("LAT: --");
                lonLabel.setText("LON: --");
                altLabel.setText(String.format("%s: --", getString(R.string.alt_msl)));
                geoidLabel.setText(String.format("%s: --", getString(R.string.geoid)));
            }
            // The fix-quality label is updated in both branches, so it also changes when there is
            // no usable position.
            fixLabel.setText(String.format("%s: %s", getString(R.string.fix_quality), location.a()));
        }

        @Override
        public void onNmea(String s) {
            // Each sentence is flushed right after it is written.
            if (logWriter != null && logging) {
                logWriter.writeLine(s);
                logWriter.flush();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle b = getArguments();
        if (b != null) {
            // Width defaults to the screen width when the "ancho" argument is absent; without any
            // arguments, width and landscape keep their field defaults.
            width = b.getInt("ancho", getResources().getDisplayMetrics().widthPixels);
            landscape = b.getBoolean("apaisado", false);
        }
        View v = inflater.inflate(landscape ? R.layout.sky_view_land : R.layout.sky_view, null);
        latLabel = v.findViewById(R.id.tv1);
        lonLabel = v.findViewById(R.id.tv2);
        altLabel = v.findViewById(R.id.tv3);
        // Tapping the altitude label opens the detailed altitude dialog.
        altLabel.setOnClickListener((View vv)->showAltitudeInfo(vv));
        geoidLabel = v.findViewById(R.id.tv4);
        hdopLabel = v.findViewById(R.id.tv7);
        vdopLabel = v.findViewById(R.id.tv8);
        pdopLabel = v.findViewById(R.id.tv9);

        fixLabel = v.findViewById(R.id.tv5);
        typeLabel = v.findViewById(R.id.tv6);

        final View.OnClickListener constellationClickListener = (View vv) -> onConstellationClick(vv);
        v.findViewById(R.id.navstar).setOnClickListener(constellationClickListener);
        v.findViewById(R.id.glonass).setOnClickListener(constellationClickListener);
        v.findViewById(R.id.galileo).setOnClickListener(constellationClickListener);
        v.findViewById(R.id.beidou).setOnClickListener(constellationClickListener);
        v.findViewById(R.id.sbas).setOnClickListener(constellationClickListener);
        v.findViewById(R.id.qzss).setOnClickListener(constellationClickListener);
        v.findViewById(R.id.irnss).setOnClickListener(constellationClickListener);

        // The listener captures the root view so onSortColumnClick can find the previously sorted
        // header.
        final View.OnClickListener listener = (View vv) -> onSortColumnClick(v, vv);
        v.findViewById(R.id.s_id).setOnClickListener(listener);
        v.findViewById(R.id.s_az).setOnClickListener(listener);
        v.findViewById(R.id.s_ele).setOnClickListener(listener);
        v.findViewById(R.id.s_sat).setOnClickListener(listener);
        v.findViewById(R.id.s_snr).setOnClickListener(listener);

        recyclerView = v.findViewById(R.id.lv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new SatelliteAdapter());

        compassView = v.findViewById(R.id.compass);
        if (!landscape) {
            ViewGroup.LayoutParams layoutParams = compassView.getLayoutParams();
            // In portrait the compass is a square of the given width minus 120 dp; for example,
            // width 1080 at density 3 gives 1080 - 360 = 720 px per side.
            layoutParams.height = layoutParams.width = (int) (width - 120f * Aplicacion.instance.settings.density);
            compassView.setLayoutParams(layoutParams);
        }
        // Restores the saved orientation mode before the menu is built, so the check mark starts
        // in sync.
        boolean c = ProfileUtils.getDefaultPrefs().getBoolean("compass_gps", false);
        compassView.setGpsOriented(c);
        // The menu provider is tied to the view lifecycle and shown only while it is at least
        // RESUMED, so its items disappear when the view is paused or destroyed.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return handleMenuItem(menuItem);
            }

            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                addMenuItems(menu, menuInflater);
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        updateGpsMenuItem();

        return v;
    }

    @Override
    public void onPause() {
        // Stopping the log here means that leaving the screen ends any NMEA recording in progress.
        super.onPause();
        stopLogging();
        Aplicacion.instance.eventBus.unregister(LocationEvent.TYPE, locationListener);
        compassTracker.removeListener(orientationListener);
        // Passing null clears the GPS callback set in onResume, so no satellite or NMEA data
        // reaches a paused fragment.
        GpsTracker.getInstance().setCallback(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration mirrors onPause exactly, so each resume re-attaches all three listeners.
        Aplicacion.instance.eventBus.register(LocationEvent.TYPE, locationListener);
        compassTracker.addListener(orientationListener);
        GpsTracker.getInstance().setCallback(satelliteListener);
    }

    public final void sortAndNotify() {
        Collections.sort(satellites, (m, n) -> compareSatellites(m,n));
        // Sorting reorders every row, so the whole data set is refreshed instead of individual
        // items.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public final int compareSatellites(Satellite m, Satellite n) {
        return reversed ?
                compareByColumn(n, m, sortColumn) :
                compareByColumn(m, n, sortColumn);
    }

    /**
     * Columns 2 to 4 return the sign of n minus m, so in the unreversed order the largest azimuth,
     * elevation or SNR comes first: SNR 30 against 40 gives 1 and puts 40 ahead. Columns 0 and 1
     * ascend, and any other column orders by id.
     */
    public final int compareByColumn(Satellite m, Satellite n, int column) {
        switch (column) {
            case 2:
                return n.getAzimuth() - m.getAzimuth() > 0 ? 1 : n.getAzimuth() - m.getAzimuth() < 0 ? -1 : 0;
            case 3:
                return n.getElevation() - m.getElevation() > 0 ? 1 : n.getElevation() - m.getElevation() < 0 ? -1 : 0;
            case 4:
                return n.getSnr() - m.getSnr() > 0 ? 1 : n.getSnr() - m.getSnr() < 0 ? -1 : 0;
            case 0:
                // Equal ids, possible across constellations, fall back to the constellation
                // ordering of column 1.
                if (m.id - n.id == 0) {
                    return compareByColumn(m, n, 1);
                }
                // different ids are ordered by id
                return m.id - n.id;
            case 1:
                final int dc = m.constellation.index - n.constellation.index;
                // Constellation index first, then id; for example, two satellites of one
                // constellation with ids 5 and 12 give -7.
                return dc != 0 ? dc : m.id - n.id;
        }
        return m.id - n.id;
    }

    public class SatelliteAdapter extends RecyclerView.Adapter {

        /**
         * The color is resolved once when the adapter is created in onCreateView.
         */
        public int highlightColor = SkyViewFragment.this.getResources().getColor(R.color.gray_r);

        @NonNull
        @Override
        public SatelliteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.sat_list, parent, false);
            return new SatelliteViewHolder(root);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            SatelliteViewHolder svh = (SatelliteViewHolder) holder;
            bindSatellite(svh, position);
        }

        public void bindSatellite(SatelliteViewHolder holder, int position) {
            // Positions past the list end leave the holder unchanged.
            if (position < satellites.size()) {
                Satellite satellite = satellites.get(position);
                holder.idView.setText(String.valueOf(satellite.id));
                holder.aziView.setText(String.format(Aplicacion.fallbackLocale, "%d", (int) satellite.getAzimuth()));
                holder.eleView.setText(String.format(Aplicacion.fallbackLocale, "%d", (int) satellite.getElevation()));
                // A satellite with a second signal shows "(2)" after its constellation label and
                // both SNRs as "first/second".
                if (satellite.hasSecondSignal()) {
                    holder.constView.setText(String.format("%s (2)", satellite.constellation.label));
                    holder.snrView.setText(String.format(Aplicacion.fallbackLocale, "%d/%d", (int) satellite.getSnr(), (int) satellite.getSecondSnr()));
                } else {
                    holder.constView.setText(satellite.constellation.label);
                    holder.snrView.setText(String.format(Aplicacion.fallbackLocale, "%d", (int) satellite.getSnr()));
                }
                holder.constView.setCompoundDrawablesRelativeWithIntrinsicBounds(satellite.constellation.iconRes, 0, 0, 0);
                // Both branches set typeface and colors, because recycled holders would otherwise
                // keep the bold highlight of a row bound earlier.
                if (satellite.isUsedInFix()) {
                    holder.idView.setTypeface(null, Typeface.BOLD);
                    holder.constView.setTypeface(null, Typeface.BOLD);
                    holder.idView.setBackgroundColor(highlightColor);
                    holder.idView.setTextColor(Aplicacion.instance.settings.highlightTextColor);
                } else {
                    holder.idView.setTypeface(null, Typeface.NORMAL);
                    holder.constView.setTypeface(null, Typeface.NORMAL);
                    holder.idView.setBackgroundColor(Color.TRANSPARENT);
                    holder.idView.setTextColor(Aplicacion.instance.settings.textColor);
                }
            }
        }

        @Override
        public int getItemCount() {
            return satellites.size();
        }

        public class SatelliteViewHolder extends RecyclerView.ViewHolder {

            public TextView idView;
            public TextView constView;
            public TextView aziView;
            public TextView eleView;
            public TextView snrView;
            public ViewGroup root;

            public SatelliteViewHolder(@NonNull ViewGroup v) {
                super(v);
                idView = v.findViewById(R.id.tvId);
                constView = v.findViewById(R.id.tvConst);
                aziView = v.findViewById(R.id.tvAzi);
                eleView = v.findViewById(R.id.tvEle);
                snrView = v.findViewById(R.id.tvSrn);
                this.root = v;
            }

        }
    }

    /**
     * Sends three extra commands to the GPS provider: the assisting data is deleted first, then
     * XTRA and time injection are forced, using one shared empty Bundle.
     */
    public static void sendAgpsCommands() {
        LocationManager lm = (LocationManager) Aplicacion.instance.getSystemService(Context.LOCATION_SERVICE);
        lm.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);

        Bundle extras = new Bundle();
        lm.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", extras);
        lm.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", extras);

    }

}
