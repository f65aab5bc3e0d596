/*
 * Shows the geocoding results for a query passed by Intent, sorted by distance, and returns the
 * chosen places to the caller. readIntentExtras runs on both creation and new intents. It picks a
 * geocoder provider, and geocodeAddress runs the lookup on a background pool behind a cancelable
 * progress dialog. The results list is replaced on the UI thread. Each row's check state lives in
 * its Address extras under "orux_ckd", shared by the adapter, select-all, invert and
 * confirmSelection. Results go back as Intent extras, plus objects put on the application under
 * "poi_data" or "pois_data"; every setResult here uses RESULT_CANCELED.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;
import unnamed.BuildFlags;
import unnamed.CachedOptions;
import unnamed.CoordinateFormatter;
import unnamed.DialogWrapper;
import unnamed.GeoPhoto;
import unnamed.AddressGeocoder;
import unnamed.GeocoderSearchDialog;
import unnamed.ListDialogBuilder;
import unnamed.LoadTask;
import unnamed.ProfileUtils;
import unnamed.SvgRequestOptions;
import unnamed.TelLinkMovementMethod;
import unnamed.TrackRepository;

public class ActivitySearch extends MiSherlockFragmentActivity {
    /**
     * Raw list of Address; onResult replaces it whole rather than adding to it.
     */
    public List results = new ArrayList<Address>();
    public AddressAdapter adapter;
    public AddressGeocoder geocoder;
    public Address selectedAddress;
    /**
     * singleSelect hides checkboxes and limits the row actions to one. hasNoQuery is true when the
     * query is missing or empty. showMode limits the row actions to showing on the map.
     */
    public boolean singleSelect, hasNoQuery, showMode;

    public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder> {

        @NonNull
        @Override
        public AddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.addresslist, parent, false);
            return new AddressViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AddressViewHolder holder, int position) {
            bindItem(holder, position);
        }

        public void bindItem(AddressViewHolder viewHolder, int pos) {

            ((ViewGroup) viewHolder.itemView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            Address address = (Address) results.get(pos);

            viewHolder.checkBox.setVisibility(singleSelect ? View.INVISIBLE : View.VISIBLE);
            // The listener is cleared before setChecked. Without this, a recycled holder's old
            // listener would write the new state into the previously bound address.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(address.getExtras().getBoolean("orux_ckd"));
            // The tag makes the listener update whichever address is bound now, not the one from
            // the first bind.
            viewHolder.checkBox.setTag(address);
            viewHolder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                ((Address) buttonView.getTag()).getExtras().putBoolean("orux_ckd", isChecked);
            });

            viewHolder.nameView.setText(address.getFeatureName());
            double dist = 0;
            // Any exception leaves the distance at 0.
            try {
                dist = address.getExtras().getDouble("orux_dist");
            } catch (Exception e) {
            }
            // The distance is scaled by the unit factor and formatted with the fallback locale.
            // For example, 2.0 with factor 0.621 and unit "mi" gives "1.24 mi".
            viewHolder.distanceView.setText(String.format(Aplicacion.fallbackLocale, "%.2f %s",
                    dist * aplicacion.settings.distanceFactor, aplicacion.settings.distanceUnit));

            String link = address.getUrl();
            if (link != null) {
                viewHolder.urlView.setText(link);
                viewHolder.urlLabelView.setVisibility(View.VISIBLE);
                viewHolder.urlView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.urlLabelView.setVisibility(View.GONE);
                viewHolder.urlView.setVisibility(View.GONE);
            }


            String phone = address.getPhone();
            if (phone != null) {
                viewHolder.phoneView.setText(phone);
                viewHolder.phoneLabelView.setVisibility(View.VISIBLE);
                viewHolder.phoneView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.phoneLabelView.setVisibility(View.GONE);
                viewHolder.phoneView.setVisibility(View.GONE);
            }


            final Bundle ext = address.getExtras();
            // "orux_links" defaults to true, so a description is shown as HTML with clickable
            // links unless the result says otherwise. The plain branch clears the movement method
            // so a recycled row does not keep it.
            final boolean hasMarkup = ext.getBoolean("orux_links", true);
            final String bundle = ext.getString("orux_desc", "");
            if (hasMarkup) {
                viewHolder.descriptionView.setText(Html.fromHtml(bundle));
                viewHolder.descriptionView.setMovementMethod(TelLinkMovementMethod.getInstance());
            } else {
                viewHolder.descriptionView.setText(bundle);
                viewHolder.descriptionView.setMovementMethod(null);
            }

            String icon = address.getExtras().getString("orux_icon");
            // The icon URI is loaded through Glide as an SVG PictureDrawable. When there is none,
            // the image is cleared so a recycled row does not show the previous icon.
            if (icon != null) {
                viewHolder.iconView.setVisibility(View.VISIBLE);
                Glide.with(ActivitySearch.this)
                        .as(PictureDrawable.class)
                        .listener(new SvgRequestOptions())
                        .load(Uri.parse(icon))
                        .apply(new com.bumptech.glide.request.RequestOptions())
                        .into(viewHolder.iconView);
            } else {
                viewHolder.iconView.setVisibility(View.GONE);
                viewHolder.iconView.setImageResource(0);
            }

            int dt = aplicacion.settings.coordFormat;
            // If formatting throws, the exception is swallowed and the view keeps whatever text it
            // had before.
            try {
                viewHolder.latLonView.setText(String.format("%s %s", CoordinateFormatter.formatLatitude(address.getLatitude(), dt, false), CoordinateFormatter.formatLongitude(address.getLongitude(), dt, false)));
            } catch (Exception ignored) {
            }

            viewHolder.itemView.setOnClickListener(view -> {
                // Reads the position at click time, not the bound pos, since rows can shift after
                // binding.
                selectedAddress = (Address) results.get(viewHolder.getBindingAdapterPosition());
                showOptions();
            });

        }

        @Override
        public int getItemCount() {
            return results.size();
        }

        public class AddressViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView, distanceView, descriptionView, latLonView, urlView, phoneView;
            public CheckBox checkBox;
            public ImageView iconView;
            public View urlLabelView, phoneLabelView;

            public AddressViewHolder(@NonNull View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.Tv_nombre);
                distanceView = itemView.findViewById(R.id.Tv_dist);
                descriptionView = itemView.findViewById(R.id.Tv_bund);
                latLonView = itemView.findViewById(R.id.Tv_latlon);
                urlView = itemView.findViewById(R.id.Tv_url);
                phoneView = itemView.findViewById(R.id.Tv_telef);
                urlLabelView = itemView.findViewById(R.id.Tv_url0);
                phoneLabelView = itemView.findViewById(R.id.Tv_telef0);
                checkBox = itemView.findViewById(R.id.cb);
                // Starting visibility only; bindItem sets the real one on each bind.
                checkBox.setVisibility(View.VISIBLE);
                iconView = itemView.findViewById(R.id.iv);
            }
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the layout inflates with it.
        setTheme(Aplicacion.instance.settings.themeRes);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list2);
        RecyclerView rec = findViewById(android.R.id.list);
        new FastScrollerBuilder(rec)
                .useMd2Style()
                .build();

        rec.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AddressAdapter();
        rec.setAdapter(adapter);

        setActionBarNoBack(getString(R.string.search_add));


        // onNewIntent repeats this for a reused activity, so each new intent runs a fresh lookup.
        readIntentExtras(getIntent());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.selection_poi_mf, menu);
        menu.findItem(R.id.menu_filter).setVisible(false);
        // With no query, searching, cancelling and all selection actions are hidden; the filter
        // item is always hidden.
        if (hasNoQuery) {
            menu.findItem(R.id.menu_search).setVisible(false);
            menu.findItem(R.id.menu_cancel).setVisible(false);
            menu.findItem(R.id.menu_sel_all).setVisible(false);
            menu.findItem(R.id.menu_unsel_all).setVisible(false);
            menu.findItem(R.id.menu_invert).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntentExtras(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_search) {
            showSearchDialog();
        } else if (id == R.id.menu_ok) {
            confirmSelection();
        } else if (id == R.id.menu_invert) {
            invertSelection();
        } else if (id == R.id.menu_sel_all) {
            setAllSelected(true);
        } else if (id == R.id.menu_unsel_all) {
            setAllSelected(false);
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public final void showSearchDialog() {
        Intent data = getIntent();
        // Missing coordinates default to 0, the same defaults readIntentExtras uses.
        double lat = data.getDoubleExtra("lat", 0);
        double lon = data.getDoubleExtra("lon", 0);
        GeocoderSearchDialog.showSearchDialog(this, data.getDoubleArrayExtra("bbox"),lat,lon, singleSelect);
    }

    public final void readIntentExtras(Intent data) {
        double lat = data.getDoubleExtra("lat", 0);
        double lon = data.getDoubleExtra("lon", 0);
        singleSelect = data.getBooleanExtra("single", false);
        showMode = data.getBooleanExtra("show", false);
        double[] bbox = data.getDoubleArrayExtra("bbox");
        boolean limitBbox=data.getBooleanExtra("limit_bbox", false);
        int geo_code = data.getIntExtra("geocoder", -1);
        String query = data.getStringExtra("cadena");
        // An empty query is treated as null, so hasNoQuery covers both cases.
        if (query != null && query.isEmpty()) query = null;
        hasNoQuery = (query == null);

        // Codes 0 to 3 pick a fixed provider. Any other value, including the missing-extra default
        // of -1, uses IGN on IGN builds. Otherwise it uses the profile's "geo_server" preference,
        // defaulting to "GOOGLE". valueOf throws on an unknown name.
        switch (geo_code) {
            case 0:
                geocoder = AddressGeocoder.createForProvider(AddressGeocoder.Provider2.GOOGLE);
                break;
            case 1:
                geocoder = AddressGeocoder.createForProvider(AddressGeocoder.Provider2.IGN);
                break;
            case 2:
                geocoder = AddressGeocoder.createForProvider(AddressGeocoder.Provider2.DAUM);
                break;
            case 3:
                geocoder = AddressGeocoder.createForProvider(AddressGeocoder.Provider2.NOMINATIM);
                break;
            default:
                if (BuildFlags.ignBuild)
                    geocoder = AddressGeocoder.createForProvider(AddressGeocoder.Provider2.IGN);
                else
                    geocoder = AddressGeocoder.createForProvider(AddressGeocoder.Provider2.valueOf(ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).getString("geo_server", "GOOGLE")));
                break;
        }

        // The lookup starts even when the query is null; position and bbox are passed through
        // unchanged.
        geocodeAddress(query, lat, lon, bbox, limitBbox);

    }

    public final void geocodeAddress(String query, double lat, double lon, double[] bbox, boolean limitBbox) {
        LoadTask loadAddress = new LoadTask() {
            @Override
            public void run() {
                List<Address> arrAddr=null;
                // If the task was cancelled, run returns early and skips both the dismissal and
                // onResult. If findLocations throws, arrAddr stays null, so onError's toast is
                // followed by the "no address" toast from onResult(null).
                try {
                    arrAddr = geocoder.findLocations(query, lat, lon, bbox, limitBbox);
                    if (cancelled) return;
                } catch (Exception e) {
                    runOnUiThread(this::onError);
                }
                dismissProgressDialog();
                List<Address> found = arrAddr;
                runOnUiThread(()->onResult(found));

            }

            private void onError() {
                aplicacion.showShortToastResource(R.string.error_geocoding, 1);
            }

            private void onResult(List<Address> arrAddr) {
                // Guards against touching the views after the activity is gone.
                if (destroyed || isFinishing()) return;
                if (arrAddr == null || arrAddr.isEmpty()) {
                    aplicacion.showShortToastResource(R.string.noaddress, 1);
                } else {
                    setActionBarNoBack(getString(R.string.found, arrAddr.size()));
                    // Sorts in ascending "orux_dist" order; an address without that extra counts
                    // as 0 and comes first.
                    Collections.sort(arrAddr, (Address a, Address b)->compareDistance(a,b));
                    results = arrAddr;
                    adapter.notifyDataSetChanged();
                }
            }

            private int compareDistance(Address a, Address b) {
                return Double.compare(a.getExtras().getDouble("orux_dist"), b.getExtras().getDouble("orux_dist"));
            }

        };
        // Cancelling the dialog only marks the task; the worker checks the flag after
        // findLocations returns.
        displayProgressDialog(getString(R.string.proceso_largo), di -> loadAddress.cancel(), false);
        aplicacion.getBackgroundPool().submit(loadAddress);
    }

    private void showOptions() {
        String[] options;
        // The order of these entries is the index that onOptionSelected switches on.
        if (singleSelect) {
            options = new String[]{getString(R.string.add_to_route)};
        } else if (showMode) {
            options = new String[]{getString(R.string.showmap)};
        } else {
            options = new String[]{getString(R.string.qa_wpt_create), getString(R.string.showmap), getString(R.string.directto)};
        }

        new ListDialogBuilder().show(this,this::onOptionSelected, options, getString(R.string.options));
    }

    private void onOptionSelected(DialogInterface dialog, int which) {
        // Nothing is returned for an address without both coordinates.
        if (selectedAddress == null || !selectedAddress.hasLatitude() || !selectedAddress.hasLongitude())
            return;
        Intent data = new Intent();
        data.putExtra("lon", selectedAddress.getLongitude());
        data.putExtra("lat", selectedAddress.getLatitude());
        int position = which;
        // The one-entry lists always map to case 1. For example, with singleSelect and which 0,
        // position becomes 1 and the caller gets "wpt_show".
        if (singleSelect || showMode) position = 1;

        String bund = selectedAddress.getExtras().getString("orux_desc", "");
        // Plain-text line breaks become "<br/>" unless the description already uses them.
        if (!bund.contains("<br/>")) bund = bund.replace("\n", "<br/>\n");
        GeoPhoto o = new GeoPhoto(null, 0, 0, selectedAddress.getLongitude(), selectedAddress.getLatitude(), 0, new Date(), 1, selectedAddress.getFeatureName(), bund);
        o.imagePath = selectedAddress.getExtras().getString("orux_icon");
        o.pointY = 0.5f;

        // The point is handed over through the application, not the Intent; the caller reads it
        // under "poi_data".
        aplicacion.putExtra("poi_data", o);

        switch (position) {
            case 0: // create wpt
                displayProgressDialog(getString(R.string.proceso_largo), null, false);
                GeoPhoto finalO = o;
                Intent finalData = data;
                // Saving runs on the worker pool; saveAndDirectTo returns the result on the UI
                // thread afterwards.
                aplicacion.getWorkerPool().submit(() -> {
                    saveAndDirectTo(finalO, finalData);
                });
                break;
            case 1:
                data.putExtra("wpt_show", true);
                setResult(Activity.RESULT_CANCELED, data);
                finish();
                break;
            case 2:
                data.putExtra("wpt_directto", true);
                setResult(Activity.RESULT_CANCELED, data);
                finish();
                break;
        }
    }

    /**
     * Runs on a worker thread. The progress dialog is dismissed only after the save returns.
     */
    public final void saveAndDirectTo(GeoPhoto geo, Intent data) {
        TrackRepository.save(geo);
        dismissProgressDialog();
        runOnUiThread(()->returnCreateResult(data));
    }

    public final void returnCreateResult(Intent data) {
        data.putExtra("wpt_create", true);
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    public final void confirmSelection() {
        boolean res = false;
        // One checked row is enough to open the overlay-or-route choice. With none checked, a
        // query-less screen just closes and otherwise a toast is shown.
        for (Address geo : (List<Address>) results) {
            if (geo.getExtras().getBoolean("orux_ckd")) {
                res = true;
                break;
            }

        }
        if (res) {
            new DialogWrapper.DialogBuilder(this)
                    .setTitle(R.string.options)
                    .setMessage(R.string.ask_overlay_route)
                    .setNegativeButton(R.string.overlay, this::onOverlayChosen)
                    .setPositiveButton(R.string.to_route, this::onRouteChosen)
                    .create().show();
        } else if (hasNoQuery)
            finish();
        else safeToast(R.string.nothing_sel, 5);

    }

    public final void onOverlayChosen(DialogInterface dialog, int pos) {
        returnSelectedPois(false);
    }

    public final void onRouteChosen(DialogInterface dialog, int pos) {
        returnSelectedPois(true);
    }

    public final void returnSelectedPois(boolean toRoute) {
        final List<GeoPhoto> phList = new ArrayList<>();

        int i = 0;
        // i counts only checked rows that have coordinates. Checked rows without coordinates are
        // skipped uncounted. The loop stops once 1000 points have been added, because i then
        // exceeds 999.
        for (Address geo : (List<Address>) results) {
            boolean ok = geo.getExtras().getBoolean("orux_ckd");
            if (!ok) continue;

            String bundle = geo.getExtras().getString("orux_desc", "");
            if (!bundle.contains("<br/>"))
                bundle = bundle.replace("\n", "<br/>\n");

            if (geo.hasLatitude() && geo.hasLongitude()) {
                GeoPhoto ph = new GeoPhoto(null, 0, 0, geo.getLongitude(), geo.getLatitude(), 0, new Date(), 1, geo.getFeatureName(), bundle);
                ph.imagePath = geo.getExtras().getString("orux_icon");
                ph.pointY = 0.5f;
                phList.add(ph);
                i++;
            }
            if (i > 999) {
                safeToast(R.string.limit_10000);
                break;
            }
        }
        // The points travel under "pois_data" on the application; "in_route" tells the caller
        // whether to use them as a route or as an overlay.
        GeoPhoto[] aWpts = phList.toArray(new GeoPhoto[0]);
        aplicacion.putExtra("pois_data", aWpts);
        Intent data = new Intent();
        data.putExtra("in_route", toRoute);
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    public final void invertSelection() {
        for (Address o : (List<Address>) results)
            o.getExtras().putBoolean("orux_ckd", !o.getExtras().getBoolean("orux_ckd"));
        // Rebinding all rows makes the checkboxes show the extras just changed.
        adapter.notifyDataSetChanged();
    }

    public final void setAllSelected(boolean selected) {
        for (Address o : (List<Address>) results)
            o.getExtras().putBoolean("orux_ckd", selected);
        adapter.notifyDataSetChanged();
    }

}
