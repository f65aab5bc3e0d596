/*
 * Searches a mapsforge map file for points of interest, lists the hits and returns the chosen ones
 * to the calling activity. onCreate reads and orders the bounding box, sets up the list and at
 * once opens ActivityMapsforgeTree to pick categories or text. onActivityResult turns that reply
 * into a background search from buildSearchTask, and its callbacks fill allResults and
 * filteredResults through showResults. PoiAdapter draws filteredResults, and the menu actions
 * change selection flags on those same objects. Chosen points go back through the application
 * object under "pois_data" or "poi_data", with flags in a RESULT_CANCELED intent.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;
import unnamed.CheckListDialogs;
import unnamed.CoordinateFormatter;
import unnamed.CachedOptions;
import unnamed.CompositeElevationProvider;
import unnamed.DeferredTask;
import unnamed.Disposable;
import unnamed.DialogWrapper;
import unnamed.AppSettings;
import unnamed.GeoBoundingBox;
import unnamed.FormatUtils;
import unnamed.GeoMath;
import unnamed.GeoPhoto;
import unnamed.HtmlInfoWriter;
import unnamed.KeyValuePair;
import unnamed.ListDialogBuilder;
import unnamed.MapIcons;
import unnamed.MapProjection;
import unnamed.MapSource;
import unnamed.ParserCache;
import unnamed.SvgRequestOptions;
import unnamed.Providers;
import unnamed.AndroidSchedulers;
import unnamed.StringUtils2;
import unnamed.TelLinkMovementMethod;
import unnamed.TrackRepository;

/**
 * Its bounds, result lists and selectedPoi are shared by the menu handlers, the search callbacks
 * and the adapter, all on the main thread.
 */
public class ActivitySearchMapsforge extends MiSherlockFragmentActivity {

    /**
     * Distance reference for each hit, passed to buildSearchTask as userLat/userLon; extras
     * missing from the intent default to 0.
     */
    public double startLat, startLon;
    /**
     * onCreate swaps the bounds so that min is never above max; they feed the picker's "bb" array
     * and the search box unless the picker asks to ignore them.
     */
    public double maxLat, maxLon;
    public double minLat, minLon;
    /**
     * Replaced by the file named in each picker reply before the search runs.
     */
    public String mapsforgeFile;
    /**
     * In single mode the checkboxes are hidden and a row tap offers one option only.
     */
    public boolean single;
    /**
     * Set once the new-search dialog has been shown; after that, backing out of the picker leaves
     * this list open instead of finishing.
     */
    public boolean newSearchAsked;

    /**
     * allResults keeps the whole last search and filteredResults is what the list shows and what
     * the selection actions touch. Both hold the same SearchResult objects, so a selection flag
     * set through one is seen through the other.
     */
    public List<SearchResult> allResults = new ArrayList<>();
    public List<SearchResult> filteredResults = new ArrayList<>();
    public PoiAdapter adapter;
    public String searchText;

    /**
     * Set by a row tap and read by onPoiActionSelected when the user picks an action.
     */
    public SearchResult selectedPoi;

    /**
     * Answering yes reopens the picker; its reply goes through onActivityResult like the first
     * search.
     */
    private void showNewSearchDialog() {
        newSearchAsked = true;
        new DialogWrapper.DialogBuilder(this)
                .setMessage(R.string.new_search)
                .setTheme(3)
                .setPositiveButton(R.string.yes, (dialog, which) -> openMapsforgeTree())
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }

    /**
     * Only selected items in filteredResults are exported, so selected items hidden by the
     * category filter are left out. When the counter reaches 10000 the toast is shown and the loop
     * stops with 10000 points kept.
     */
    private void exportResults(boolean routeMode) {
        Intent result = new Intent();

        Date arbitraryDate = new Date();
        List<GeoPhoto> gPs = new ArrayList<>();

        int counter = 0;
        for (SearchResult res : filteredResults) {
            if (!res.selected) continue;

            String desc = res.description;
            // Plain text gets an HTML break before each newline, so "a\nb" becomes "a<br/>\nb";
            // text that already holds "<br/>" is left as it is.
            if (desc != null && !desc.contains("<br/>")) {
                desc = desc.replace("\n", "<br/>\n");
            }

            GeoPhoto gp = new GeoPhoto(null, 0, 0, res.poi.getY(), res.poi.getX(),
                    res.elevation, arbitraryDate, 0, res.poi.getLabel(),desc);
            gp.imagePath = res.iconUrl;
            gp.pointY = 0.5f;
            gPs.add(gp);

            counter++;
            if (counter > 9999) {
                safeToast(R.string.limit_10000);
                break;
            }
        }

        // Only the "in_route" flag travels in the intent; the points themselves are stored on the
        // application object under "pois_data" for the caller to pick up.
        GeoPhoto[] arr = gPs.toArray(new GeoPhoto[0]);
        aplicacion.putExtra("pois_data", arr);
        result.putExtra("in_route", routeMode);
        setResult(RESULT_CANCELED, result);
        finish();
    }

    /**
     * Needs at least one selected item among the visible results; otherwise a toast is shown and
     * no dialog opens.
     */
    private void showSelectionOptions() {
        boolean any = false;
        for (SearchResult res : filteredResults) {
            if (res.selected) { any = true; break; }
        }
        if (!any) {
            safeToast(R.string.nothing_sel, 5);
            return;
        }
        new DialogWrapper.DialogBuilder(this)
                .setTitle(R.string.options)
                .setMessage(R.string.ask_overlay_route)
                .setNegativeButton(R.string.overlay, (dialog, which) -> exportResults(false))
                .setPositiveButton(R.string.to_route, (dialog, which) -> exportResults(true))
                .create()
                .show();
    }

    /**
     * Flips only the visible results; results hidden by the filter keep their flags. The notify
     * redraws every checkbox.
     */
    private void invertSelection() {
        for (SearchResult res : filteredResults) {
            res.selected = !res.selected;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Like invertSelection, this touches only filteredResults.
     */
    private void setAllSelected(boolean selected) {
        for (SearchResult res : filteredResults) {
            res.selected = selected;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The picker is started with request code 55 and gets the last search text, the box as
     * {minLat, maxLat, minLon, maxLon} and the caller's "bitmap" bytes.
     */
    public final void openMapsforgeTree() {
        Intent intent = new Intent(this, ActivityMapsforgeTree.class);
        intent.putExtra("mapsforge_file", mapsforgeFile);
        intent.putExtra("texto", searchText);
        intent.putExtra("bb", new double[]{minLat, maxLat, minLon, maxLon});
        intent.putExtra("bitmap", getIntent().getByteArrayExtra("bitmap"));
        startActivityForResult(intent, 55);
    }

    /**
     * Name pairs are sorted by key, so the description order is fixed and the icon comes from the
     * first pair, in key order, for which MapIcons returns a URL. A null item or null names clear
     * both fields.
     */
    public final void fillPoiDetails(ParserCache.ItemWrapper poi, SearchResult sr) {
        if (poi == null || poi.getNames() == null) {
            sr.iconUrl = null;
            sr.description = null;
            return;
        }
        StringBuilder sb = new StringBuilder();
        List<KeyValuePair> orderedValues = poi.getNames().stream()
                .sorted((o1, o2) -> o1.key.compareTo(o2.key))
                .collect(Collectors.toList());

        for (KeyValuePair item : orderedValues) {
            if (sr.iconUrl == null) {
                sr.iconUrl = MapIcons.iconUrl(item.key, item.value);
            }
            HtmlInfoWriter.appendContactLine(sb, item.key, item.value);
        }

        sr.description = sb.toString();
        // bindItem parses HTML only when a link is present, so without one the "<br/>" tags are
        // removed rather than shown as literal text.
        if (!sr.description.contains("<a href=\"")) {
            sr.description = sr.description.replace("<br/>", "");
        }
    }

    /**
     * Titles are deduplicated through a HashSet and then sorted, because set order is arbitrary.
     * The dialog opens with every box unchecked; its callback rebuilds filteredResults in
     * allResults order, and confirming with nothing checked empties the list.
     */
    public final void showCategoryFilter() {
        Set<String> uniqueCategories = new HashSet<>();
        for (SearchResult res : allResults) {
            uniqueCategories.add(res.poi.getItem().getTitle());
        }
        String[] categories = uniqueCategories.toArray(new String[0]);
        Arrays.sort(categories);

        CheckListDialogs.showCheckListDialog(this, getString(R.string.select_cat), categories,
                new boolean[categories.length], true, true, (titles, checked) -> {
                    List<SearchResult> filtered = new ArrayList<>();
                    Set<String> selectedCats = new HashSet<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) selectedCats.add(titles[i]);
                    }
                    for (SearchResult res : allResults) {
                        if (selectedCats.contains(res.poi.getItem().getTitle())) {
                            filtered.add(res);
                        }
                    }
                    filteredResults = filtered;
                    adapter.notifyDataSetChanged();
                });
    }

    /**
     * Runs only when subscribed, on the scheduler the caller picks. It opens a parser handle,
     * collects the category nodes that exist, queries the box with the normalized text around its
     * centre, converts each distinct hit and sorts the hits. A cancel before the query, or any
     * Throwable, ends in onError with a RuntimeException whose message is "err".
     */
    public final DeferredTask buildSearchTask(GeoBoundingBox bb, int[] cats, String mapFile,
                                      String text, int max, double userLat, double userLon,
                                      boolean matchAny) {
        return DeferredTask.create((rx) -> {
            ParserCache.ParserHandle handle = null;
            List<SearchResult> results = null;

            try {
                // The handle is opened once per search and closed in the finally block on every
                // path.
                handle = ParserCache.ParserSelector.get2(mapFile, true);
                ParserCache.ParserBackedTarget target = new ParserCache.ParserBackedTarget(handle);

                ParserCache.NodeReader reader = handle.newCursor();
                boolean hasAny = false;

                // Categories with no child node are skipped; when none exist, hasAny stays false
                // and the query gets null instead of the target.
                for (int cat : cats) {
                    if (reader.getChild(cat) != null) {
                        target.write(reader.getChild(cat));
                        hasAny = true;
                    }
                }

                // If cancelled here, results stays null and the task reports an error instead of
                // success.
                if (!rx.isCancelled()) {
                    Collection<ParserCache.ItemWrapper> found = handle.query(bb, hasAny ? target : null,
                            StringUtils2.normalize(text), bb.getCenterPoint(), max, true, matchAny);

                    results = new ArrayList<>(found.size());
                    CompositeElevationProvider elevProv = CompositeElevationProvider.getDefault();
                    String lang = Aplicacion.locale.getLanguage();

                    for (ParserCache.ItemWrapper wrapper : found) {
                        if (wrapper == null) continue;

                        // skip items equal to an earlier one
                        boolean isDuplicate = false;
                        // Each hit is compared only with hits before it, so the first of a group
                        // of equal items is kept. For [A, B, A2] with A2 equal to A, A and B stay
                        // and A2 is dropped. The work grows with the square of the hit count.
                        for (ParserCache.ItemWrapper other : found) {
                            if (other == wrapper) break;
                            if (other != null && wrapper.equals(other)) {
                                isDuplicate = true;
                                break;
                            }
                        }
                        if (isDuplicate) continue;

                        SearchResult sr = new SearchResult();

                        // A failed distance leaves the default 0, which sorts such hits first.
                        try {
                            sr.distance = GeoMath.haversineDistance(userLat, userLon, wrapper.getX(), wrapper.getY());
                        } catch (Exception e) {
                            // ignore
                        }

                        // A failed lookup leaves elevation at 0, which is above the -9999 cutoff,
                        // so the row shows 0.0.
                        try {
                            sr.elevation = elevProv.getElevation(wrapper.getX(), wrapper.getY());
                        } catch (Exception e) {
                            // ignore
                        }

                        sr.poi = wrapper;
                        // The name is taken for the device language, and a missing one becomes ""
                        // so the row never gets a null name.
                        sr.name = wrapper.getAttribute(lang);
                        if (sr.name == null) sr.name = "";

                        fillPoiDetails(wrapper, sr);
                        results.add(sr);
                    }

                    // A cancel at this point only skips the sort; the unsorted results are still
                    // delivered through onSuccess.
                    if (!rx.isCancelled()) {
                        // Results are ordered by distance, nearest first. Equal distances keep
                        // their query order.
                        Collections.sort(results, (a, b) -> Double.compare(a.distance, b.distance));
                    }
                }

                if (results != null) {
                    rx.onSuccess(results);
                } else {
                    rx.onError(new RuntimeException("err"));
                }
            } catch (Throwable t) {
                rx.onError(new RuntimeException("err"));
            } finally {
                if (handle != null) handle.close();
            }
        });
    }

    public final void onSearchSuccess(String text, List<SearchResult> results) {
        showResults(results, text);
    }

    /**
     * buildSearchTask always reports the message "err", so that is the text toasted. The null list
     * then makes showResults reopen the picker.
     */
    public final void onSearchError(String text, Throwable err) {
        if (err != null && err.getMessage() != null) {
            safeToast(err.getMessage(), 3);
        }
        showResults(null, text);
    }

    /**
     * Called when the progress dialog is cancelled; disposing stops the callbacks, and the
     * activity closes.
     */
    public final void cancelSearch(Disposable task, DialogInterface dg) {
        task.dispose();
        finish();
    }

    /**
     * The waypoint itself was stored under "poi_data" before this runs; the intent only carries
     * the "wpt_create" flag.
     */
    public final void finishWithWaypoint(Intent returnIntent) {
        returnIntent.putExtra("wpt_create", true);
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * Runs on a worker-pool thread so that saving does not block the UI; the finish is posted back
     * to the UI thread.
     */
    public final void finishWithPoiAsync(GeoPhoto gp, Intent returnIntent) {
        TrackRepository.save(gp);
        dismissProgressDialog();
        runOnUiThread(() -> finishWithWaypoint(returnIntent));
    }

    /**
     * Does nothing when no row is selected. The point is stored under "poi_data" before the
     * switch, so every action finds it there. Options 0, 1 and 2 map to create, show and
     * direct-to; in single mode the one "add to route" entry is sent down the show branch.
     */
    public final void onPoiActionSelected(DialogInterface dg, int which) {
        if (selectedPoi != null) {
            Intent result = new Intent();

            String desc = selectedPoi.description;
            if (desc != null && !desc.contains("<br/>")) {
                desc = desc.replace("\n", "<br/>\n");
            }

            GeoPhoto gp = new GeoPhoto(null,0,0,
                    selectedPoi.poi.getY(), selectedPoi.poi.getX(), selectedPoi.elevation,
                    new Date(), 1,
                    selectedPoi.poi.getLabel(), desc);

            gp.imagePath = selectedPoi.iconUrl;
            gp.pointY = 0.5f;
            aplicacion.putExtra("poi_data", gp);

            int action = which;

            if (single) {
                action = 1; // the only option in single mode uses the show action
            }

            switch (action) {
                case 0: // create waypoint
                    displayProgressDialog(getString(R.string.proceso_largo), null, false);
                    aplicacion.getWorkerPool().submit(() -> finishWithPoiAsync(gp, result));
                    break;
                case 1: // show on map
                    result.putExtra("wpt_show", true);
                    setResult(RESULT_CANCELED, result);
                    finish();
                    break;
                case 2: // direct to
                    result.putExtra("wpt_directto", true);
                    setResult(RESULT_CANCELED, result);
                    finish();
                    break;
            }
        }
    }

    public final void setSelectedPoi(SearchResult sr) {
        selectedPoi = sr;
        showPoiOptions();
    }

    /**
     * The option order must match the cases in onPoiActionSelected.
     */
    public final void showPoiOptions() {
        String[] opts;
        if (single) {
            opts = new String[]{getString(R.string.add_to_route)};
        } else {
            opts = new String[]{getString(R.string.qa_wpt_create), getString(R.string.showmap),
                getString(R.string.directto)};
        }

        ListDialogBuilder builder = new ListDialogBuilder();
        builder.show(this, (dg, which) -> onPoiActionSelected(dg, which), opts, getString(R.string.options));
    }

    /**
     * A null or empty result shows a toast and reopens the picker for another try. Otherwise both
     * lists are replaced, filteredResults being a copy so that filtering never changes allResults,
     * and the title shows the count. New results start unselected.
     */
    public final void showResults(List<SearchResult> results, String searchText) {
        dismissProgressDialog();
        this.searchText = searchText;
        if (results == null || results.isEmpty()) {
            Aplicacion.instance.showShortToastResource(R.string.om_no_data_found, 1);
            openMapsforgeTree();
            return;
        }

        allResults = results;
        filteredResults = new ArrayList<>(results);
        setActionBarNoBack(getString(R.string.found, results.size()));
        adapter.notifyDataSetChanged();
    }

    /**
     * The request code is not checked, so any returned result is treated as a picker reply.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        if (resultCode == RESULT_OK) {
            final int[] cats = returnedIntent.getIntArrayExtra("cats");
            final String cadena = returnedIntent.getStringExtra("cadena");

            // Null categories, or no categories and no text, close the activity; no categories
            // with text, such as cats=[] and cadena="cafe", still search by text alone.
            boolean cancel = (cats == null || (cats.length == 0 && cadena == null));

            if (cancel) {
                finish();
            } else {
                // Without "max" in the reply the search asks for up to 9999 hits.
                final int max = returnedIntent.getIntExtra("max", 9999);
                final boolean ignore = returnedIntent.getBooleanExtra("ignore", false);
                final boolean matchAny = returnedIntent.getBooleanExtra("or", false);

                mapsforgeFile = returnedIntent.getStringExtra("mapsforge_file");
                GeoBoundingBox bb;
                // With "ignore" set the whole world is searched instead of the stored box.
                if (ignore) {
                    bb = new GeoBoundingBox(-90, -180, 90, 180);
                } else {
                    bb = new GeoBoundingBox(minLat, minLon, maxLat, maxLon);
                }

                // The search runs off the main thread and its callbacks come back on the main
                // scheduler, where they can touch the views.
                final Disposable inst = buildSearchTask(bb, cats, mapsforgeFile,
                        cadena, max, startLat, startLon, matchAny)
                        .subscribeOn(Providers.getView())
                        .observeOn(AndroidSchedulers.getMainScheduler())
                        .subscribe(data -> onSearchSuccess(cadena, (List<SearchResult>) data),
                                (err) -> onSearchError(cadena, (Throwable) err));

                // The dialog is shown after subscribing, so its cancel callback always has the
                // subscription to dispose.
                displayProgressDialog(getString(R.string.proceso_largo), (dg) -> {
                    cancelSearch(inst, dg);
                }, false);
            }
        } else if (!newSearchAsked) {
            finish();
        }
    }

    /**
     * The picker is opened at the end, so the list stays empty until its reply comes back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppSettings settings = Aplicacion.instance.settings;
        super.onCreate(savedInstanceState, settings.themeStyle, settings.themeOption);

        final Intent intent = getIntent();

        // Latitude is clamped and longitude normalized through MapProjection before any use.
        startLat = MapProjection.clampLatitude(intent.getDoubleExtra("lat", 0));
        startLon = MapProjection.normalizeLongitude(intent.getDoubleExtra("lon", 0));

        mapsforgeFile = intent.getStringExtra("mapsforge_file");
        maxLat = MapProjection.clampLatitude(intent.getDoubleExtra("maxlat", 0));
        maxLon = MapProjection.normalizeLongitude(intent.getDoubleExtra("maxlon", 0));
        minLat = MapProjection.clampLatitude(intent.getDoubleExtra("minlat", 0));
        minLon = MapProjection.normalizeLongitude(intent.getDoubleExtra("minlon", 0));

        single = intent.getBooleanExtra("single", false);

        // A reversed pair such as minLat 40 and maxLat 38 becomes 38..40. Longitudes are swapped
        // the same way, so minLon 170 and maxLon -170 become -170..170.
        if (maxLat < minLat) {
            final double t = maxLat;
            maxLat = minLat;
            minLat = t;
        }
        if (maxLon < minLon) {
            final double t = maxLon;
            maxLon = minLon;
            minLon = t;
        }

        setContentView(R.layout.generic_list2);
        final RecyclerView lv = findViewById(android.R.id.list);
        new FastScrollerBuilder(lv).useMd2Style().build();
        lv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PoiAdapter();
        lv.setAdapter(adapter);

        openMapsforgeTree();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.selection_poi_mf, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Any id not listed, such as the home button, cancels and closes; super is called for every
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_search) {
            showNewSearchDialog();
        } else if (id == R.id.menu_filter) {
            showCategoryFilter();
        } else if (id == R.id.menu_ok) {
            showSelectionOptions();
        } else if (id == R.id.menu_invert) {
            invertSelection();
        } else if (id == R.id.menu_sel_all) {
            setAllSelected(true);
        } else if (id == R.id.menu_unsel_all) {
            setAllSelected(false);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * One list row. Distance is the haversine value from the search reference point, and selected
     * is set by the row checkbox and the menu actions.
     */
    public static class SearchResult {
        public String name;
        public double distance;
        public float elevation; // values at or below -9999 mean no elevation
        public ParserCache.ItemWrapper poi;
        public boolean selected;
        public String iconUrl;
        public String description; // may contain html
    }

    /**
     * Reads filteredResults directly, so whatever replaces or changes that list must notify the
     * adapter.
     */
    public class PoiAdapter extends RecyclerView.Adapter {
        public class PoiViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView, distView, bundView, latLonView;
            public CheckBox checkBox;
            public ImageView iconView;
            public PoiViewHolder(View v) {
                super(v);
                nameView = itemView.findViewById(R.id.Tv_nombre);
                distView = itemView.findViewById(R.id.Tv_dist);
                bundView = itemView.findViewById(R.id.Tv_bund);
                latLonView = itemView.findViewById(R.id.Tv_latlon);
                checkBox = itemView.findViewById(R.id.cb);
                iconView = itemView.findViewById(R.id.iv);
            }

        }

        @Override
        public int getItemCount() {
            return filteredResults.size();
        }

        /**
         * The position is read at click time, so the row maps to the right item even after the
         * list has changed since binding.
         */
        public final void onItemClick(PoiViewHolder holder, View view) {
            SearchResult item = filteredResults.get(holder.getBindingAdapterPosition());
            setSelectedPoi(item);
        }

        public void bindItem(PoiViewHolder holder, int position) {
            ((ViewGroup) holder.itemView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            final SearchResult item = filteredResults.get(position);

            holder.nameView.setText(item.name);
            holder.distView.setText(FormatUtils.formatDistancePrecise(item.distance));

            // Only descriptions with a link are parsed as HTML and given a link-aware movement
            // method. The other branches reset it to null because holders are reused.
            if (item.description != null) {
                if (item.description.contains("<a href=\"")) {
                    holder.bundView.setText(Html.fromHtml(item.description));
                    holder.bundView.setMovementMethod(TelLinkMovementMethod.getInstance());
                } else {
                    holder.bundView.setText(item.description);
                    holder.bundView.setMovementMethod(null);
                }
            } else {
                holder.bundView.setText("");
                holder.bundView.setMovementMethod(null);
            }

            // The old listener is cleared before setChecked, so a reused holder does not write
            // this item's state into the item it showed before.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.selected);
            holder.checkBox.setVisibility(single ? View.GONE : View.VISIBLE);
            holder.checkBox.setOnCheckedChangeListener((button, isChecked) -> item.selected = isChecked);

            // Icons are loaded through Glide as PictureDrawable with the SVG listener; without a
            // URL the image is cleared and hidden so a reused row shows no stale icon.
            if (item.iconUrl != null) {
                holder.iconView.setVisibility(View.VISIBLE);
                Glide.with(ActivitySearchMapsforge.this)
                        .as(PictureDrawable.class)
                        .listener(new SvgRequestOptions())
                        .load(Uri.parse(item.iconUrl))
                        .apply(new CachedOptions())
                        .into(holder.iconView);
            } else {
                holder.iconView.setImageResource(0);
                holder.iconView.setVisibility(View.GONE);
            }

            try {
                String unitDesc = "";
                // Elevations above -9999 are scaled into the user's unit with one decimal; with a
                // factor of 3.28084 and unit "ft", 100 becomes "100.0 * 3.28084", shown as "328.1
                // ft".
                if (item.elevation > -9999f) {
                    double converted = item.elevation * aplicacion.settings.altitudeFactor;
                    unitDesc = String.format(Aplicacion.fallbackLocale, "%.1f %s", converted, aplicacion.settings.altitudeUnit);
                }

                // Index 2 of the formatter's returned array is the text shown in the row.
                String badCoords = CoordinateFormatter.formatCoordinates(
                        item.poi.getX(), item.poi.getY(), Aplicacion.instance.settings.coordFormat,
                        MapSource.getCurrentConfig(), null
                )[2];

                holder.latLonView.setText(String.format(Aplicacion.fallbackLocale, "%s %s", badCoords, unitDesc));
            } catch (Exception e) {
                // ignore
            }

            // The listener reads the position when clicked, so one lambda per bind is enough.
            holder.itemView.setOnClickListener(v -> onItemClick(holder, v));
        }

        @Override
        public PoiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view is not attached to the parent here, because RecyclerView adds it itself.
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.addresslist2, parent, false);
            return new PoiViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            bindItem((PoiViewHolder) holder, pos);
        }
    }
}
