/*
 * Binds waypoint-like items (plain points, POI records, track records, ground overlays, polygons)
 * into a shared row layout, and shows lists of them in a dialog. showWaypointList builds a
 * RecyclerView whose WaypointAdapter maps each item's markerType to an integer mode and calls
 * bindWaypoint. That call reaches fillWaypointView, which first runs bindButtons to inflate the
 * button set for the mode, then fills name, description, icon, coordinates, date, distance lines
 * and the bearing arrow. Every button reports to one shared View.OnClickListener, with the item
 * stored as the button's tag. The dialog subscribes to the application event bus to refresh the
 * list and unsubscribes when dismissed.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.List;

public abstract class WaypointInfoBinder {
    /**
     * Caches the row's child views once per inflated row. All lookups start from R.id.main, so the
     * item view must contain that id as a LinearLayout; otherwise the cast fails, or root is null
     * and the next lookup throws.
     */
    public static class WaypointViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final TextView descriptionView;
        public final TextView distanceView;
        public final TextView timeView;
        public final TextView dateView;
        public final TextView coordsView;
        public final LinearLayout extensionsLayout;
        public final LinearLayout buttonsLayout;
        public final ImageView arrowView;
        public final ImageView iconView;
        public final ViewGroup detailsLayout;
        public final TextView moreView;
        public final TextView wgDistView;
        public final LinearLayout root;

        public WaypointViewHolder(View itemView) {
            super(itemView);
            root = (LinearLayout) itemView.findViewById(R.id.main);
            nameView = root.findViewById(R.id.widget0_1);
            descriptionView = root.findViewById(R.id.widget0_2);
            distanceView = root.findViewById(R.id.widget0_3);
            timeView = root.findViewById(R.id.widget0_3b);
            dateView = root.findViewById(R.id.widget0_4);
            coordsView = root.findViewById(R.id.widget0_5);
            extensionsLayout = root.findViewById(R.id.Ll_extensions);
            buttonsLayout = root.findViewById(R.id.Ll_botonera);
            arrowView = root.findViewById(R.id.arrow);
            // The icon id comes from the Mapbox maps R class rather than the app's R, so the row
            // layout must use that same id for its icon.
            iconView = root.findViewById(com.mapbox.maps.R.id.icon);
            detailsLayout = root.findViewById(R.id.main_l);
            moreView = root.findViewById(R.id.more);
            wgDistView = root.findViewById(R.id.wg_dist_c);
        }
    }

    /**
     * Entry point used by WaypointAdapter. It passes every argument through unchanged, and
     * editable becomes the button mode read by bindButtons.
     */
    public static void bindWaypoint(WaypointViewHolder holder, Activity activity, Waypoint item, int editable, String surfaceMeasures, double bearing, View.OnClickListener onClick, boolean isExpanded, boolean showDistance, boolean showEdit) {
        fillWaypointView(holder, activity, item, editable, surfaceMeasures, bearing, onClick, isExpanded, showDistance, showEdit);
    }

    /**
     * Walks the view tree depth-first and recurses into nested ViewGroups. Only Button and
     * ImageButton leaves get the listener and the tag; both checks are needed because ImageButton
     * is not a Button subclass. The tag carries the item, so one listener can serve every row by
     * reading getTag(). Other leaves, such as TextView or SeekBar, are left as they are.
     */
    public static void setClickListeners(ViewGroup container, View.OnClickListener onClick, Object tag) {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);
            if (child instanceof ViewGroup) {
                setClickListeners((ViewGroup) child, onClick, tag);
            } else if (child instanceof Button || child instanceof ImageButton) {
                child.setOnClickListener(onClick);
                child.setTag(tag);
            }
        }
    }

    public static Spanned fixUrlSpans(Spanned txt) {
        int len = txt.length();
        // getSpans returns an array, so removing and re-adding spans inside the loop does not
        // disturb the iteration.
        for (Object obj : txt.getSpans(0, len, Object.class)) {
            int start = txt.getSpanStart(obj);
            int end = txt.getSpanEnd(obj);
            int flags = txt.getSpanFlags(obj);
            if (obj instanceof URLSpan) {
                URLSpan urlSpan = (URLSpan) obj;
                if (!urlSpan.getURL().startsWith("http")) {
                    // url
                    if (Patterns.WEB_URL.matcher(urlSpan.getURL()).matches()) {
                        urlSpan = new URLSpan("http://" + urlSpan.getURL());
                    } else if (Uri.parse(urlSpan.getURL()).getScheme() == null) {
                        // file
                        urlSpan = new URLSpan("file:///" + urlSpan.getURL());
                    }
                }
                // Whenever a URLSpan is present, txt must be a mutable Spannable, or this cast
                // throws ClassCastException. Each URLSpan is removed and set again at its old
                // start, end and flags, even when its URL is unchanged, so link ranges stay where
                // they were.
                Spannable sb = (Spannable) txt;
                sb.removeSpan(obj);
                sb.setSpan(urlSpan, start, end, flags);
            }
        }
        return txt;
    }

    /**
     * Inflates a standalone row outside any RecyclerView. With a null onClick the mode is forced
     * to 0, so no buttons appear. The row is never expanded, so the bearing arrow stays invisible,
     * and the distance and edit flags are off.
     */
    public static View createWaypointView(Activity activity, Waypoint item, int editable, String surfaceMeasures, double bearing, View.OnClickListener onClick) {
        LinearLayout aux = (LinearLayout) View.inflate(activity, R.layout.informe_wpt_track, null);
        WaypointViewHolder holder = new WaypointViewHolder(aux);
        fillWaypointView(holder, activity, item, onClick == null ? 0 : editable, surfaceMeasures, bearing, onClick, false, false, false);
        return aux;
    }

    /**
     * Fills every field of the row for one item. mode selects the button set (see bindButtons).
     * surfaceMeasures is an optional preformatted distance line. bearing sets the arrow rotation,
     * or hides the arrow when it is NaN. isExpanded affects only the arrow here, while
     * showDistance and showEdit are only handed on to bindButtons.
     */
    public static void fillWaypointView(WaypointViewHolder holder, Activity activity, Waypoint item, int mode, String surfaceMeasures, double bearing, View.OnClickListener onClick, boolean isExpanded, boolean showDistance, boolean showEdit) {

        Aplicacion app = Aplicacion.instance;

        // Runs before the fields below, so name and description set by the button code for mode
        // -1 are then replaced here; overlays (mode 6) are filled there alone and show no details.
        bindButtons(activity, mode, holder, item, onClick, showDistance, showEdit);
        if (mode == 6) return;


        // The attachment list is hidden when the item has none, so a recycled row does not keep
        // the previous item's attachments.
        if (!item.getOverlays().isEmpty()) {
            showExtensions(activity, holder.extensionsLayout, item);
        } else {
            holder.extensionsLayout.setVisibility(View.GONE);
        }

        // The description is assembled as HTML and parsed by Html.fromHtml below, which is why an
        // anchor tag can be appended for POI records.
        StringBuilder builder = new StringBuilder();

        builder.append(item.getDescription());
        builder.append("\n");

        // Three cases choose the title. A TrackRecord always shows the fixed osm_node string and
        // adds describe() to the body. A PoiRecord shows its name, plus an "id=" line when altName
        // is set. Any other item shows "name\n(type)", or only the type name when the name is
        // empty.
        if (item instanceof TrackRecord) {
            // OSM node
            holder.nameView.setText(Aplicacion.instance.getString(R.string.osm_node));
            TrackRecord p = (TrackRecord) item;
            builder.append(p.describe());
        } else if (item instanceof PoiRecord) {
            //geocache
            PoiRecord p = (PoiRecord) item;
            holder.nameView.setText(String.format("%s%s", item.getName(), (p.getAltName() != null ? String.format("\nid=%s", p.getAltName()) : "")));
            if (p.getPhone() != null) {
                builder.append(p.getPhone());
                builder.append(":\n");
            }
            // An email value that starts with "http" is rendered as a link labelled
            // Geocaching.com. Other email values are not shown at all.
            if (p.getEmail() != null && p.getEmail().startsWith("http")) {
                builder.append("<a href=\"");
                builder.append(p.getEmail());
                builder.append("\">Geocaching.com</a>");
            }

        } else {
            holder.nameView.setText(!item.getName().isEmpty() ? String.format("%s\n(%s)", item.getName(), item.getTypeName()) : item.getTypeName());
        }

        // The icon bitmap is created lazily on first bind and then kept on the item. If it is
        // still null after creation, the icon is made INVISIBLE rather than GONE, so it keeps its
        // space.
        if (item.bitmap == null) item.createIcon(true);
        if (item.bitmap != null) {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setImageDrawable(new BitmapDrawable(activity.getResources(), item.bitmap));
        } else {
            holder.iconView.setVisibility(View.INVISIBLE);
        }

        // TelLinkMovementMethod makes the links rewritten by fixUrlSpans respond to taps.
        holder.descriptionView.setText(fixUrlSpans(Html.fromHtml(builder.toString())));
        holder.descriptionView.setMovementMethod(TelLinkMovementMethod.getInstance());

        // distanceView receives the third string returned by formatCoordinates for the item's
        // latitude and longitude in the configured coordinate format.
        String[] coords = CoordinateFormatter.formatCoordinates(item.latitude, item.longitude, app.settings.coordFormat, MapSource.getCurrentConfig(), null);
        holder.distanceView.setText(coords[2]);

        // timeView shows position.zoom formatted as a distance, the same value that appears as the
        // to_end line below. When the item has no position, it shows 0.
        holder.timeView.setText(FormatUtils.formatDistance(item.position != null ? item.position.zoom : 0));
        // The whole widget0_4BB block is hidden when there is no date, so the label disappears
        // together with the value.
        if (item.date != null) {
            holder.root.findViewById(R.id.widget0_4BB).setVisibility(View.VISIBLE);
            holder.dateView.setText(DateFormat.getDateTimeInstance().format(item.date));
        } else {
            holder.root.findViewById(R.id.widget0_4BB).setVisibility(View.GONE);
        }

        // A second builder collects the distance lines for coordsView in a fixed order: the map
        // reference line, then GPS, then the three route distances.
        builder = new StringBuilder();


        // A null or empty surfaceMeasures hides wgDistView and adds no from_map_cur line.
        if (surfaceMeasures == null || surfaceMeasures.isEmpty()) {
            holder.wgDistView.setVisibility(View.GONE);
        } else {
            builder.append(Aplicacion.instance.getString(R.string.from_map_cur));
            builder.append(" ");
            builder.append(surfaceMeasures);
            builder.append("\n");
        }

        // Add gps position
        if (app.settings.gpsActive) {
            // Added only while GPS is active and a current fix exists. The line gives the
            // haversine distance from that fix to the item.
            Location currentLocation = TrackLogger.getInstance().getCurrentLocation();
            if (currentLocation != null) {
                double dd = GeoMath.haversineDistance(
                        item.latitude,
                        item.longitude,
                        currentLocation.getLatitude(),
                        currentLocation.getLongitude());
                builder.append(Aplicacion.instance.getString(R.string.from_gps));
                builder.append(" ");
                builder.append(FormatUtils.formatDistancePrecise(dd));
                builder.append("\n");
            }
        }

        // The position fields are displayed as distances: centerX as from_init, scale as to_next
        // and zoom as to_end. The last line has no trailing newline.
        if (item.position != null) {
            builder.append(Aplicacion.instance.getString(R.string.from_init));
            builder.append(" ");
            builder.append(FormatUtils.formatDistancePrecise(item.position.centerX));
            builder.append("\n");
            builder.append(Aplicacion.instance.getString(R.string.to_next));
            builder.append(" ");
            builder.append(FormatUtils.formatDistancePrecise(item.position.scale));
            builder.append("\n");
            builder.append(Aplicacion.instance.getString(R.string.to_end));
            builder.append(" ");
            builder.append(FormatUtils.formatDistancePrecise(item.position.zoom));
        }
        holder.coordsView.setText(builder.toString());


        // Only expanded rows with a numeric bearing show the arrow. Collapsed rows, or a NaN
        // bearing, hide it with INVISIBLE so the row width stays the same.
        if (isExpanded && !Double.isNaN(bearing)) {
            holder.arrowView.setVisibility(View.VISIBLE);
            // Pivot scales with text size, e.g. txtMult ("txt_mult") 1.5 gives 18 px. setRotation takes
            // degrees.
            int size = (int) (12.0f * Aplicacion.instance.settings.txtMult);
            holder.arrowView.setPivotX(size);
            holder.arrowView.setPivotY(size);
            holder.arrowView.setRotation((float) bearing);
        } else {
            holder.arrowView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Chooses and inflates the button set for mode. The modes are: -1 polygon, 0 no buttons, 1
     * editable point, 2 and 5 cache-style point, 3 route start, 44 track segment, 6 ground
     * overlay, 7 and 9 OSM node, 8 track point. Any other value only makes the container and
     * timeView visible and keeps whatever buttons the container already held.
     */
    public static void bindButtons(Activity activity, int mode, WaypointViewHolder holder, Waypoint item, View.OnClickListener onClick, boolean showDistance, boolean showEdit) {
        View btm;
        // Shown again for recycled rows; widget0_3bb comes fresh with each inflated button layout.
        holder.buttonsLayout.setVisibility(View.VISIBLE);
        holder.timeView.setVisibility(View.VISIBLE);
        switch (mode) {
            case -1: // polygon
                // View.inflate with buttonsLayout as root attaches the new layout and returns
                // buttonsLayout itself. So btm.findViewById and setClickListeners cover the whole
                // container, which is why it is emptied first.
                holder.buttonsLayout.removeAllViews();
                // With showEdit the container is emptied and no buttons are added. Otherwise three
                // layouts are possible: the track currently being recorded gets botones_segm3, a
                // track followed as a route gets botones_segm, and any other track gets
                // botones_segm2. The first two show ButtonWpts only when the track has waypoints.
                if (!showEdit) {
                    if (TrackLogger.getInstance().getCurrentTrack() == item.track) {
                        btm = View.inflate(activity, R.layout.botones_segm3, holder.buttonsLayout);
                        if (!item.track.getWaypoints().isEmpty()) {
                            btm.findViewById(R.id.ButtonWpts).setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (RouteTracker.getInstance().containsRoute(item.track)) {
                            btm = View.inflate(activity, R.layout.botones_segm, holder.buttonsLayout);
                            if (!item.track.getWaypoints().isEmpty()) {
                                btm.findViewById(R.id.ButtonWpts).setVisibility(View.VISIBLE);
                            }
                        } else {
                            btm = View.inflate(activity, R.layout.botones_segm2, holder.buttonsLayout);
                        }
                    }
                    btm.findViewById(R.id.ButtonMapCreator).setVisibility(View.VISIBLE);
                    setClickListeners((ViewGroup) btm, onClick, item);
                }
                // Polygon rows show only the title, the description and any attachments. The
                // details section and the arrow are hidden.
                holder.detailsLayout.setVisibility(View.GONE);
                holder.nameView.setText(item.getName());
                holder.descriptionView.setText(fixUrlSpans(Html.fromHtml(item.getDescription())));
                holder.descriptionView.setMovementMethod(TelLinkMovementMethod.getInstance());
                holder.arrowView.setVisibility(View.INVISIBLE);
                if (!item.getOverlays().isEmpty()) {
                    showExtensions(activity, holder.extensionsLayout, item);
                } else {
                    holder.extensionsLayout.setVisibility(View.GONE);
                }
                break;
            case 0: //no_editable
                // Mode 0 hides the container instead of emptying it. The old buttons stay inside
                // until a later mode clears them.
                holder.buttonsLayout.setVisibility(View.GONE);
                break;
            case 1: //editable
                holder.buttonsLayout.removeAllViews();
                btm = View.inflate(activity, R.layout.botones_wpt, holder.buttonsLayout);
                // In edit display the navigate and geocache buttons are hidden. The hideGeocache
                // setting hides the geocache button in every case.
                if (showEdit) {
                    btm.findViewById(R.id.ButtonNavto).setVisibility(View.GONE);
                    btm.findViewById(R.id.ButtonGeocache).setVisibility(View.GONE);
                }
                if (Aplicacion.instance.settings.hideGeocache)
                    btm.findViewById(R.id.ButtonGeocache).setVisibility(View.GONE);
                ImageButton bth = btm.findViewById(R.id.ButtonHidde);
                // The visibility toggle's icon reflects whether the item is currently visible.
                bth.setImageResource(item.isVisible() ? R.drawable.botones_visible : R.drawable.botones_invisible2);
                setClickListeners((ViewGroup) btm, onClick, item);
                break;
            case 2:
            case 5:
                holder.buttonsLayout.removeAllViews();
                btm = View.inflate(activity, R.layout.botones_cache, holder.buttonsLayout);
                setClickListeners((ViewGroup) btm, onClick, item);

                // ButtonDist becomes visible only when three things hold: track distance is
                // enabled, a location fix exists, and this exact item object is among the
                // waypoints of the route being followed. Waypoints are compared by identity, not
                // by equals.
                if (Aplicacion.instance.settings.trackDistanceEnabled && TrackLogger.getInstance().getCurrentLocation() != null) {
                    Track trk = RouteTracker.getInstance().getCurrentRoute();
                    if (trk != null) {
                        for (Waypoint wpt : trk.getWaypoints()) {
                            if (item == wpt) {
                                btm.findViewById(R.id.ButtonDist).setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
                }
                // Items with a negative id get no Edit button.
                if (item.id < 0) btm.findViewById(R.id.ButtonEdit).setVisibility(View.GONE);
                if (Aplicacion.instance.settings.hideGeocache)
                    btm.findViewById(R.id.ButtonGeocache).setVisibility(View.GONE);
                ImageButton bt = btm.findViewById(R.id.ButtonHidde);
                // Three branches follow. showEdit hides the visibility toggle and the navigate,
                // geocache, add-to-map and distance buttons, so ButtonDist stays hidden even if it
                // was made visible above. Mode 5 hides the toggle, Edit and Delete, and shows
                // add-to-map. Mode 2 hides add-to-map and shows the toggle with the item's
                // visibility icon.
                if (showEdit) {
                    bt.setVisibility(View.GONE);
                    btm.findViewById(R.id.ButtonNavto).setVisibility(View.GONE);
                    btm.findViewById(R.id.ButtonGeocache).setVisibility(View.GONE);
                    btm.findViewById(R.id.ButtonAddMap).setVisibility(View.GONE);
                    btm.findViewById(R.id.ButtonDist).setVisibility(View.GONE);
                } else if (mode == 5 /*NORMAL*/) {
                    bt.setVisibility(View.GONE);
                    btm.findViewById(R.id.ButtonEdit).setVisibility(View.GONE);
                    btm.findViewById(R.id.ButtonDelete).setVisibility(View.GONE);
                    btm.findViewById(R.id.ButtonAddMap).setVisibility(View.VISIBLE);
                } else {
                    btm.findViewById(R.id.ButtonAddMap).setVisibility(View.GONE);
                    bt.setVisibility(View.VISIBLE);
                    bt.setImageResource(item.isVisible() ? R.drawable.botones_visible : R.drawable.botones_invisible2);
                }
                break;
            case 3: //ini_ruta
                holder.buttonsLayout.removeAllViews();
                // Returning here leaves the container visible but empty, and leaves timeView
                // visible.
                if (showEdit) {
                    return;
                }
                btm = View.inflate(activity, R.layout.botones_ini_ruta, holder.buttonsLayout);
                setClickListeners((ViewGroup) btm, onClick, item);
                // Route-start rows hide both widget0_3bb and timeView. The next bind of this row
                // makes timeView visible again at the top of this method.
                holder.root.findViewById(R.id.widget0_3bb).setVisibility(View.GONE);
                btm.findViewById(R.id.ButtonMapCreator).setVisibility(View.VISIBLE);
                holder.timeView.setVisibility(View.GONE);
                break;
            case 44: // track segment
                holder.buttonsLayout.removeAllViews();
                // Track segments get the botones_seg_tk set without any per-item changes.
                btm = View.inflate(activity, R.layout.botones_seg_tk, holder.buttonsLayout);
                setClickListeners((ViewGroup) btm, onClick, item);
                break;
            case 6:
                holder.buttonsLayout.removeAllViews();
                btm = View.inflate(activity, R.layout.botones_overlay, holder.buttonsLayout);
                // Both the track and the thumb are tinted with gray_r. The slider is freshly
                // inflated on every bind, so setProgress below fires no listener left from an
                // earlier item.
                SeekBar slider = btm.findViewById(R.id.slider);
                int disabled_color = activity.getResources().getColor(R.color.gray_r);
                slider.getProgressDrawable().setColorFilter(disabled_color, PorterDuff.Mode.SRC_IN);
                slider.getThumb().setColorFilter(disabled_color, PorterDuff.Mode.SRC_IN);

                TextView tv = btm.findViewById(R.id.tv);
                // Alpha is mapped from 0–255 to 0–100 with integer division. For example, alpha
                // 128 gives 12800/255 = 50, and dragging back to 50 stores 50*255/100 = 127, so a
                // round trip can lose one unit.
                int progress = ((GroundOverlay) item).getAlpha() * 100 / 255;
                slider.setProgress(progress);
                tv.setText(String.format(Aplicacion.fallbackLocale, "%d/100", progress));
                slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Alpha is written on every progress change. fromUser is not checked, so
                        // programmatic changes write it too.
                        tv.setText(String.format(Aplicacion.fallbackLocale, "%d/100", progress));
                        ((GroundOverlay) item).setAlpha(progress * 255 / 100);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setClickListeners((ViewGroup) btm, onClick, item);
                holder.detailsLayout.setVisibility(View.GONE);
                holder.extensionsLayout.setVisibility(View.GONE);
                String titulo = item.getName();
                // An empty name falls back to the ground_overlay string.
                if (titulo.isEmpty()) titulo = activity.getString(R.string.ground_overlay);
                holder.nameView.setText(titulo);
                holder.descriptionView.setText(fixUrlSpans(Html.fromHtml(item.getDescription())));
                holder.descriptionView.setMovementMethod(TelLinkMovementMethod.getInstance());
                holder.arrowView.setVisibility(View.INVISIBLE);

                // Returns, and fillWaypointView stops after it, since overlays show no details.
                return;
            case 7:
            case 9:
                holder.buttonsLayout.removeAllViews();
                btm = View.inflate(activity, R.layout.botones_wpt_osm, holder.buttonsLayout);
                // Mode 9 differs from mode 7 only in showing ButtonShowMap.
                if (mode == 9) {
                    btm.findViewById(R.id.ButtonShowMap).setVisibility(View.VISIBLE);
                }
                setClickListeners((ViewGroup) btm, onClick, item);
                break;
            case 8:
                //trk
                holder.buttonsLayout.removeAllViews();
                // With showEdit the container is left empty. Otherwise track points get
                // botones_wpt_tk with ButtonMapCreator shown.
                if (showEdit) {
                    return;
                }
                btm = View.inflate(activity, R.layout.botones_wpt_tk, holder.buttonsLayout);
                btm.findViewById(R.id.ButtonMapCreator).setVisibility(View.VISIBLE);
                setClickListeners((ViewGroup) btm, onClick, item);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the attachment list with one tappable TextView per MediaOpener. Each TextView is
     * tagged with its opener, so openExtension can find it. Names are URL-decoded as UTF-8 for
     * display; for example, "a%20b+c.jpg" shows as "a b c.jpg". If decoding throws, for instance
     * on a malformed escape, the raw name is shown.
     */
    public static void showExtensions(Context context, ViewGroup contenedor, final Waypoint item) {
        contenedor.removeAllViews();
        contenedor.setVisibility(View.VISIBLE);

        TextView aux;
        for (MediaOpener mediaOpener : item.getOverlays()) {
            aux = (TextView) View.inflate(context, R.layout.lista_wpt_ext, null);
            aux.setClickable(true);
            aux.setOnClickListener(v -> openExtension(item, context, v));
            aux.setTag(mediaOpener);
            try {
                String texto = URLDecoder.decode(mediaOpener.getFileName(), "UTF-8");
                aux.setText(texto);
            } catch (Exception e) {
                aux.setText(mediaOpener.getFileName());
            }

            // A file-type icon is placed at the start edge, which follows layout direction. Media
            // types not listed here get no icon.
            switch (mediaOpener.mediaType) {
                case IMAGEN:
                    aux.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_file, 0, 0, 0);
                    break;
                case AUDIO:
                    aux.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.audio_file, 0, 0, 0);
                    break;
                case VIDEO:
                    aux.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.video_file, 0, 0, 0);
                    break;
                case FORM:
                    aux.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.text_form, 0, 0, 0);
                    break;
                case KEY_VALUE:
                    aux.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.botones_key_val, 0, 0, 0);
                    break;
                case TEXTO:
                    aux.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.text_file, 0, 0, 0);
                    break;
                default:
                    break;
            }
            contenedor.addView(aux);
        }
    }

    /**
     * Reads the opener from the tag set in showExtensions, so the tag must be a MediaOpener. It
     * then opens the opener asynchronously with the waypoint and context.
     */
    public static void openExtension(Waypoint waypoint, Context context, View aux) {
        MediaOpener mediaOpener = (MediaOpener) aux.getTag();
        mediaOpener.openAsync(waypoint, context);
    }

    /**
     * location must be non-null, because every bind measures distance and bearing from it.
     */
    public static class WaypointAdapter extends RecyclerView.Adapter {
        public final Activity activity;
        public final List waypoints;
        public final Location location;
        public final View.OnClickListener listener;
        public final boolean[] expanded;
        public final boolean showButtons;
        public final boolean showExtended;
        public final boolean showDistance;
        public final boolean showEdit;

        /**
         * expanded is sized from waypoints.size() at construction, so the list must not grow while
         * this adapter is in use, or later positions overflow the array. It is filled with
         * expandItems, and a true value means the details are collapsed (see bindItem).
         */
        public WaypointAdapter(Activity activity, List waypoints, Location location, View.OnClickListener listener, boolean showExtended, boolean expandItems, boolean showButtons, boolean showDistance, boolean showEdit) {
            this.activity = activity;
            this.waypoints = waypoints;
            this.location = location;
            this.listener = listener;
            this.expanded = new boolean[waypoints.size()];
            this.showExtended = showExtended;
            this.showButtons = showButtons;
            this.showDistance = showDistance;
            this.showEdit = showEdit;
            Arrays.fill(expanded, expandItems);
        }

        @Override
        public int getItemCount() {
            return waypoints.size();
        }

        @Override
        public WaypointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            View resultView = inflater.inflate(R.layout.informe_wpt_track, parent, false);
            return new WaypointViewHolder(resultView);
        }

        /**
         * Flips the details section and records the new state so a recycled or rebound row
         * restores it. Showing the details stores false and hiding them stores true, which matches
         * bindItem's reading.
         */
        public final void toggleDetails(WaypointViewHolder holder, int position, View view) {
            // Toggle the visibility of the details layout
            if (holder.detailsLayout.getVisibility() == View.GONE) {
                holder.detailsLayout.setVisibility(View.VISIBLE);
                holder.moreView.setText(R.string.less);
                expanded[position] = false;
            } else {
                holder.detailsLayout.setVisibility(View.GONE);
                holder.moreView.setText(R.string.more);
                expanded[position] = true;
            }
        }

        /**
         * Computes the haversine distance and the bearing from the adapter's location to the item.
         * The formatted distance is passed as surfaceMeasures, so it appears as the from_map_cur
         * line.
         */
        public void bindItem(WaypointViewHolder holder, int position) {
            Waypoint item = (Waypoint) waypoints.get(position);

            double distance = GeoMath.haversineDistance(
                    item.latitude,
                    item.longitude,
                    location.getLatitude(),
                    location.getLongitude());
            double radians = GeoMath.bearing(location.getLatitude(),
                    location.getLongitude(),
                    item.latitude,
                    item.longitude);

            // Without a listener every item is bound in mode 0 and collapsed. Otherwise the marker
            // type picks the mode: NONE 0, EDITABLE 1, TRACK 3, TRACK2 8, NORMAL 5 or 2 by
            // showButtons, OVERLAY 6, OSM_NODE 7, OSM_NODE_SEARCH 9, POLYGON -1. Only EDITABLE,
            // TRACK, TRACK2, NORMAL and OVERLAY pass showExtended as isExpanded. Other marker
            // types bind nothing.
            if (listener == null) {
                WaypointInfoBinder.bindWaypoint(holder, activity, item, 0, FormatUtils.formatDistancePrecise(distance), radians, null, false, false, showEdit);
            } else {
                switch (item.markerType) {
                    case NONE:
                        WaypointInfoBinder.bindWaypoint(holder, activity, item, 0, FormatUtils.formatDistancePrecise(distance), radians, listener, false, showDistance, showEdit);
                        break;
                    case EDITABLE:
                        WaypointInfoBinder.bindWaypoint(holder, activity, item, 1, FormatUtils.formatDistancePrecise(distance), radians, listener, showExtended, showDistance, showEdit);
                        break;
                    case TRACK:
                        WaypointInfoBinder.bindWaypoint(holder, activity, item, 3, FormatUtils.formatDistancePrecise(distance), radians, listener, showExtended, showDistance, showEdit);
                        break;
                    case TRACK2:
                        WaypointInfoBinder.bindWaypoint(holder, activity, item, 8, FormatUtils.formatDistancePrecise(distance), radians, listener, showExtended, showDistance, showEdit);
                        break;
                    case NORMAL:
                        WaypointInfoBinder.bindWaypoint(holder, activity, item, showButtons ? 5 : 2, FormatUtils.formatDistancePrecise(distance), radians, listener, showExtended, showDistance, showEdit);
                        break;
                    case OVERLAY:
                        WaypointInfoBinder.bindWaypoint(holder, activity, item, 6, FormatUtils.formatDistancePrecise(distance), radians, listener, showExtended, showDistance, showEdit);
                        break;
                    case OSM_NODE:
                        WaypointInfoBinder.bindWaypoint(holder, activity, item, 7, FormatUtils.formatDistancePrecise(distance), radians, listener, false, showDistance, showEdit);
                        break;
                    case OSM_NODE_SEARCH:
                        WaypointInfoBinder.bindWaypoint(holder, activity, item, 9, FormatUtils.formatDistancePrecise(distance), radians, listener, false, showDistance, showEdit);
                        break;
                    case POLYGON:
                        WaypointInfoBinder.bindWaypoint(holder, activity, item, -1, FormatUtils.formatDistancePrecise(distance), radians, listener, false, showDistance, showEdit);
                        break;
                    default:
                        break;
                }
            }
            // Polygons and overlays have no details section, so both the section and the more/less
            // toggle are hidden. All other rows get the toggle and restore their state from
            // expanded[position]. The lambda captures position at bind time.
            switch (item.markerType) {
                case POLYGON:
                case OVERLAY:
                    holder.detailsLayout.setVisibility(View.GONE);
                    holder.moreView.setVisibility(View.GONE);
                    break;
                default:
                    holder.moreView.setVisibility(View.VISIBLE);
                    // Set a click listener on the "more" view to toggle the details
                    holder.moreView.setOnClickListener(view -> toggleDetails(holder, position, view));
                    if (expanded[position]) {
                        holder.detailsLayout.setVisibility(View.GONE);
                        holder.moreView.setText(R.string.more);
                    } else {
                        holder.detailsLayout.setVisibility(View.VISIBLE);
                        holder.moreView.setText(R.string.less);
                    }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((WaypointViewHolder) holder, position);
        }
    }

    /**
     * Refreshes the whole list for every event it receives.
     */
    public static void notifyAdapter(RecyclerView.Adapter adapter, EventType eventType) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Unsubscribes the dialog's observer from the KEY event type, then posts an EventType(0) on
     * the bus.
     */
    public static void removeListener(ResultListener resultListener, DialogInterface dialogInterface) {
        Aplicacion.instance.eventBus.unsubscribe(EventType.KEY, resultListener);
        Aplicacion.instance.eventBus.post(new EventType(0));
    }

    /**
     * Dismissing fires the dialog's on-dismiss listener, which unsubscribes the list's observer.
     */
    public static void dismissDialog(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();
    }

    /**
     * Runs on each layout change of the dialog content. When the content is taller than 92% of the
     * display height, the window height is capped at that value; for example, a 2000 px display
     * caps it at 1840 px. Shorter content leaves the window attributes unchanged.
     */
    public static void limitDialogHeight(AlertDialog alertDialog, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = v.getDisplay();
        display.getMetrics(metrics);
        if (v.getHeight() > metrics.heightPixels * 0.92f) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(alertDialog.getWindow().getAttributes());
            lp.height = (int) (metrics.heightPixels * 0.92f);
            alertDialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Returns null and shows nothing when the list is empty. Otherwise it builds the list dialog
     * inside a container themed by the lightTheme setting, shows it and returns it. autoGroup
     * becomes the adapter's initial expanded value.
     */
    public static Dialog showWaypointList(Activity activity, List waypoints, Location location, View.OnClickListener handleButtons, boolean showExtended, boolean autoGroup, boolean showButtons, boolean showDistance, boolean showEdit) {
        if (waypoints.isEmpty()) {
            return null;
        }
        Dialog resultDialog;
        View resultView = View.inflate(activity, R.layout.lista_wpt_rv, null);
        RecyclerView listView = resultView.findViewById(R.id.LinearLayout_lista_wpt_track);
        RecyclerView.Adapter adapter = new WaypointAdapter(activity, waypoints, location, handleButtons, showExtended, autoGroup, showButtons, showDistance, showEdit);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(activity));
        ViewGroup theView = (ViewGroup) View.inflate(activity, R.layout.dialog_container4, null);
        theView.setBackgroundResource(Aplicacion.instance.settings.lightTheme ? R.drawable.shape_dialoglight : R.drawable.shape_dialogdark);
        ViewGroup subContainer = theView.findViewById(R.id.container);
        subContainer.addView(resultView);
        AlertDialog alertDialog = new AlertDialog.Builder(activity, Aplicacion.instance.settings.lightTheme ? R.style.alert_dialog_light : R.style.alert_dialog_dark)
                .setView(theView).create();
        resultDialog = alertDialog;

        // The observer stays subscribed while the dialog exists. Because removal happens in the
        // on-dismiss listener, it runs whether the dialog closes through the confirm button or any
        // other way.
        ResultListener obs = ignoredEvent -> notifyAdapter(adapter, ignoredEvent);
        Aplicacion.instance.eventBus.subscribe(EventType.KEY, obs);
        alertDialog.setOnDismissListener(dialogInterface -> removeListener(obs, dialogInterface));

        View btmAceptar = theView.findViewById(R.id.confirm_button);
        btmAceptar.setOnClickListener(v -> dismissDialog(alertDialog, v));
        theView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> limitDialogHeight(alertDialog, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        resultDialog.show();
        return resultDialog;
    }
}
