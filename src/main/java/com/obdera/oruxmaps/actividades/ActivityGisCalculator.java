/*
 * Hosts five coordinate and GIS calculator pages in a ViewPager2 with matching tabs. The last page
 * shown is saved in default preferences under "lt_cc_trf", restored at start, and mirrored in the
 * action bar title. CoordinatesFragment is a base for the pages with shared helpers. They copy a
 * field to the clipboard and confirm dialogs that finish the activity with a result. They can also
 * open a point in an external map app, or build a Track on a worker thread and hand it back as an
 * overlay. Results go to the caller either as "lat"/"lon" extras or as the "as_overlay" flag, with
 * the track stored in Aplicacion.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import unnamed.CalculatorFragment;
import unnamed.CoordinateCalculatorFragment;
import unnamed.CoordinateConverterFragment;
import unnamed.DialogWrapper;
import unnamed.GisCalculatorFragment;
import unnamed.RhumbLineFragment;
import unnamed.PagerTransformer;
import unnamed.ProfileUtils;
import unnamed.Track;

public class ActivityGisCalculator extends MiSherlockFragmentActivity {

    /**
     * Order must match the switch in createFragment: index i is both the tab title and page i. The
     * array length is the page count.
     */
    public static final int[] tabTitles = {
            R.string.epsg_trans,
            R.string.dist,
            R.string.destination,
            R.string.intersection,
            R.string.rhumb_lines
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses the toolbar theme from settings instead of the default theme.
        super.onCreate(savedInstanceState, aplicacion.settings.toolbarTheme);
        if (finishIfAppNotStarted()) return;

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_tc);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBar();

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.color_accent));
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.gray_r));
        tabLayout.setTabIconTintResource(R.color.selector_dark_m);
        tabLayout.setTabTextColors(getResources().getColor(R.color.base_d_m), getResources().getColor(R.color.base_t_l) );

        ViewPager2 viewPager = findViewById(R.id.viewpager);
        // Set up the ViewPager with the sections adapter.
        viewPager.setAdapter(new CalculatorPagerAdapter());
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        // The two true flags ask the mediator to refresh tabs when the adapter changes and to
        // scroll smoothly on a tab click. setTabTitle labels each tab.
        new TabLayoutMediator(tabLayout, viewPager, true, true, this::setTabTitle).attach();
        viewPager.setPageTransformer(new PagerTransformer(1));
        // Defaults to page 0 on first run. In this file the key is written only by onPageSelected,
        // with a position between 0 and 4.
        int indexPage = ProfileUtils.getDefaultPrefs().getInt("lt_cc_trf", 0);
        setActionBar(this.getString(tabTitles[indexPage]).toUpperCase());
        // Passing false jumps straight to the saved page without the slide animation.
        viewPager.setCurrentItem(indexPage, false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                setActionBar(getString(tabTitles[position]).toUpperCase());
                // apply() writes asynchronously, so switching pages does not block the UI thread.
                ProfileUtils.getDefaultEditor().putInt("lt_cc_trf", position).apply();
            }
        });
    }

    public final void setTabTitle(TabLayout.Tab tab, int index) {
        // Upper-cased with the default locale, the same as the action bar title.
        tab.setText(getString(tabTitles[index]).toUpperCase());
    }

    public class CalculatorPagerAdapter extends FragmentStateAdapter {

        public CalculatorPagerAdapter() {
            super(ActivityGisCalculator.this);

        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Position 0 is the EPSG coordinate converter, 1 distance, 2 destination, 3
            // intersection and 4 rhumb lines, as in tabTitles.
            switch (position) {
                case 0:
                    return new CoordinateConverterFragment();
                case 1:
                    return new CalculatorFragment();
                case 2:
                    return new GisCalculatorFragment();
                case 3:
                    return new CoordinateCalculatorFragment();
                case 4:
                    return new RhumbLineFragment();
            }

            // Reached only for a position outside 0 to 4.
            throw new IllegalStateException("Unexpected value: " + position);
        }

        @Override
        public int getItemCount() {
            return tabTitles.length;
        }
    }

    public static int[] getTabTitles() {
        // Returns the shared array itself, so writes by a caller change titles everywhere.
        return tabTitles;
    }

    /**
     * Supplies a Track built on a worker thread. A null result is reported as an error by
     * returnOverlay.
     */
    public interface PointBuilder {

        Track build();
    }

    public static class CoordinatesFragment extends Fragment {
        /**
         * The listener looks up the EditText inside the given root view each time it is clicked.
         */
        public void bindCopyButton(View view, int buttonId, int editId) {
            view.findViewById(buttonId).setOnClickListener((v) -> copyCoordinate(view, editId, v));
        }

        public final void copyCoordinate(View view, int idEdit, View view2) {
            // Trimmed, so a field holding only spaces counts as empty and shows the "nothing to
            // copy" toast.
            String coordStr = ((EditText) view.findViewById(idEdit)).getText().toString().trim();
            if (!coordStr.isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("coordinates", coordStr);
                clipboard.setPrimaryClip(clip);
            } else {
                Aplicacion.instance.showToastResourceOnMain(R.string.nothing_copy, 0, 5);
            }
        }

        public void showWaypointDialog(double latitude, double longitude) {
            // A coordinate equal to Double.MAX_VALUE is treated as invalid, and an error is shown
            // instead of the dialog.
            if (latitude == Double.MAX_VALUE || longitude == Double.MAX_VALUE) {
                Aplicacion.instance.postErrorMessage(this.getString(R.string.invalid_xy, ""), 0, 3);
                return;
            }
            // A null negative listener lets Cancel just close the dialog.
            new DialogWrapper.DialogBuilder(getActivity())
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, (dialog, which) -> returnCoordinates(latitude, longitude, dialog, which))
                    .setTitle(R.string.qa_wpt_create)
                    .setMessage(R.string.save_as_wpt)
                    .create()
                    .show();
        }

        /**
         * Ends the host activity with RESULT_OK and the point as double extras "lat" and "lon".
         * The dialog arguments only match the click-listener signature.
         */
        public final void returnCoordinates(double latitude, double longitude, DialogInterface dialogInterface, int i) {
            Intent intent = new Intent();
            intent.putExtra("lat", latitude);
            intent.putExtra("lon", longitude);

            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }

        /**
         * No coordinate check here; the PointBuilder runs only after OK is pressed.
         */
        public void showOverlayDialog(PointBuilder pointBuilder) {
            new DialogWrapper.DialogBuilder(getActivity())
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, (dialog, which) -> shareAsOverlay(pointBuilder, dialog, which))
                    .setTitle(R.string.qa_add_map)
                    .setMessage(R.string.share_overlay)
                    .create()
                    .show();
        }

        /**
         * Uses the same Double.MAX_VALUE check as showWaypointDialog.
         */
        public void showShareDialog(double latitude, double longitude) {
            if (latitude == Double.MAX_VALUE || longitude == Double.MAX_VALUE) {
                Aplicacion.instance.postErrorMessage(this.getString(R.string.invalid_xy, ""), 0, 3);
                return;
            }
            new DialogWrapper.DialogBuilder(getActivity())
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, (dialog, which) -> openInMapApp(latitude, longitude, dialog, which))
                    .setTitle(R.string.textos_botones29)
                    .setMessage(R.string.share_ext)
                    .create()
                    .show();
        }

        public final void openInMapApp(double latitude, double longitude, DialogInterface dialog, int which) {
            // For latitude 40.5 and longitude -3.7 the URI is "geo:40.5,-3.7?q=40.5,-3.7(WPT)",
            // which asks a map app to show a pin labelled WPT.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "(WPT)"));
            // If no app can handle the intent, the exception is swallowed and nothing happens.
            try {
                startActivity(intent);
            } catch (Exception ignored) {
            }
        }

        public final void shareAsOverlay(PointBuilder pointBuilder, DialogInterface dialogInterface, int i) {
            // Requires the host to be a MiSherlockFragmentActivity; this activity is one.
            final MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) getActivity();
            // The dialog stays up during the background build. Only the failure path in
            // returnOverlay dismisses it, because success finishes the activity.
            activity.displayProgressDialog(activity.getString(R.string.proceso_largo), null, false);
            Aplicacion.instance.getWorkerPool().execute(() -> buildInBackground(pointBuilder, activity));
        }

        public final void buildInBackground(PointBuilder pointBuilder, MiSherlockFragmentActivity activity) {
            // Runs on a pool thread, so build must not touch views.
            Track track = pointBuilder.build();
            // The result goes back to the UI thread because returnOverlay touches the activity and
            // its dialog.
            activity.runOnUiThread(() -> returnOverlay(track));
        }

        public final void returnOverlay(Track trk) {
            if (trk != null) {
                Intent intent = new Intent();
                intent.putExtra("as_overlay", true);
                // The Track is passed through the application object under "tk_as_overlay", not
                // the Intent. The Intent carries only the "as_overlay" flag telling the caller to
                // fetch it.
                Aplicacion.instance.putExtra("tk_as_overlay", trk);

                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else {
                // A null track from build() is treated as failure: the progress dialog is closed,
                // a toast is shown and the activity stays open.
                ((MiSherlockFragmentActivity) getActivity()).dismissProgressDialog();
                Aplicacion.instance.showToastResourceOnMain(R.string.error, 0, 3);
            }
        }
    }
}
