/*
 * Bottom-sheet panel for drawing shapes with the PathDrawer held in item; every method casts item,
 * so any other item type fails with ClassCastException. show inflates the layout, loads stroke
 * width, stroke color and fill color from the default preferences into both the controls and the
 * drawer, and wires each button to a dialog or action. Map touch callbacks convert screen points
 * through host.transformPoint and forward them to the drawer. Saving runs off the UI thread:
 * onSaveClick shows a progress dialog and queues saveTrack on the worker pool, which stores the
 * track and posts onTrackSaved back to the UI thread.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.misviews.MyImageButtonView;
import com.obdera.oruxmapsIGN.R;

public class ShapeToolPanel extends BottomSheetPanel implements MapTouchListener, MapListener {
    public final ActivityMap2 activity;
    /**
     * Set in show and written by onLocationChanged, so location updates must not arrive before
     * show.
     */
    public TextView coordinates;
    /**
     * Waypoint type button; onPreviewChanged replaces its image with the chosen icon.
     */
    public ImageButton ib_tipo;
    /**
     * Loaded from "def_555" in show and used as the fill picker's starting color.
     */
    public int fillColor;

    public ShapeToolPanel(ActivityMap2 activityMap2, BottomSheetPanel.Host host, MapOverlay mapOverlay) {
        super(host, mapOverlay);
        this.activity = activityMap2;
    }

    /**
     * Passes a fresh two-int array to host.projectPoints, feeds the result to the drawer as a drag
     * point, then redraws the map.
     */
    private void onAddClick(View view) {
        int[] projectPoints = this.host.projectPoints(new int[2]);
        ((PathDrawer) this.item).onTouchDrag(projectPoints);
        this.activity.redrawMap();
    }

    /**
     * Runs on the UI thread after saveTrack. z reports whether anything was stored, but the progress
     * dialog is closed, and the toast, dismissal and overlay refresh happen, either way.
     */
    public final void onTrackSaved(boolean z, Track track) {
        this.activity.dismissProgressDialog();
        this.activity.activeTool = null;
        if (z) {
            // Only a stored track is added to the overlay layer, so an empty drawing adds nothing.
            OverlayLayer.getInstance().addTrack(track, true, true, true);
        }
        this.activity.safeToast(R.string.over_saved);
        this.activity.supportInvalidateOptionsMenu();
        dismiss();
        this.activity.refreshOverlays();
    }

    /**
     * Runs on a worker thread. A track with neither a first nor a last point is skipped entirely;
     * otherwise short segments are removed and the bounds cleared before the database save.
     */
    public final void saveTrack(final Track track) {
        boolean z = (track.getFirstPoint() == null && track.getLastPoint() == null) ? false : true;
        if (z) {
            track.removeShortSegments();
            track.setBounds(null);
            TrackDbOps.saveTrackAndGetId(track);
        }
        final boolean z2 = z;
        // Completion is posted to the UI thread because onTrackSaved touches views and dialogs.
        this.activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                ShapeToolPanel.this.onTrackSaved(z2, track);
            }
        });
    }

    public final void onSaveClick(View view) {
        // The track is taken from the drawer on the UI thread before the handoff. The progress
        // dialog shown here is closed by onTrackSaved.
        final Track track = ((PathDrawer) this.item).getTrack();
        ActivityMap2 activityMap2 = this.activity;
        activityMap2.displayProgressDialog(activityMap2.getString(R.string.proceso_largo), null, false);
        Aplicacion.instance.getWorkerPool().execute(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                ShapeToolPanel.this.saveTrack(track);
            }
        });
    }

    /**
     * Dismisses the panel without saving anything and refreshes the overlays.
     */
    public final void onCancelClick(View view) {
        dismiss();
        this.activity.refreshOverlays();
    }

    /**
     * Calls undo on the drawer, then has the host refresh so the change shows.
     */
    public final void onDeleteClick(View view) {
        ((PathDrawer) this.item).undo();
        this.host.refresh();
    }

    /**
     * Static bridge that forwards its arguments unchanged to showToolChooser.
     */
    public static void chooseTool(ShapeToolPanel shapeToolPanel, AppCompatImageButton appCompatImageButton, int[] iArr, ColorStateList colorStateList, TextView textView, String[] strArr, ImageButton imageButton, View view) {
        shapeToolPanel.showToolChooser(appCompatImageButton, iArr, colorStateList, textView, strArr, imageButton, view);
    }

    /**
     * Reads radius, sides and rotation from the dialog and adds a circle or regular polygon
     * centered on host.getLocation. An unparsable radius becomes 1.0 before being divided by
     * settings.distanceFactor; unparsable sides become 0 and an unparsable rotation becomes 0.
     * Sides 0 means a circle drawn with 360 sides and no rotation. Sides of 1, 2 or above 360 show
     * not_allowed, and a converted radius outside the open range 0 to 1000000 shows err_radius.
     * Example: sides 6 and rotation 450 give a hexagon rotated by 90.
     */
    public final void applyRadius(View view, DialogInterface dialogInterface, int i) {
        EditText editText = (EditText) view.findViewById(R.id.radio);
        EditText editText2 = (EditText) view.findViewById(R.id.sides_t);
        EditText editText3 = (EditText) view.findViewById(R.id.rotation_t);
        double parseDouble;
        int i2;
        try {
            double radius = 1.0d;
            try {
                radius = Double.parseDouble(editText.getText().toString());
            } catch (NumberFormatException unused) {
            }
            parseDouble = radius / Aplicacion.instance.settings.distanceFactor;
            i2 = 0;
            try {
                i2 = Integer.parseInt(editText2.getText().toString());
            } catch (NumberFormatException unused) {
            }
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_radius, 1, 3);
            return;
        }
        double d = 0.0d;
        try {
            try {
                d = Double.parseDouble(editText3.getText().toString());
                // Java's % keeps the sign of the dividend, so 450 gives 90 and -30 stays -30.
                d %= 360.0d;
            } catch (NumberFormatException unused) {
            }
            if (i2 == 1 || i2 == 2 || i2 > 360) {
                Aplicacion.instance.showToastResourceOnMain(R.string.not_allowed, 1, 3);
                return;
            } else if (parseDouble > 0.0d && parseDouble < 1000000.0d) {
                boolean isChecked = ((SwitchCompat) view.findViewById(R.id.fill)).isChecked();
                Location location = this.host.getLocation();
                if (i2 == 0) {
                    ((PathDrawer) this.item).addCircle(parseDouble, 360, 0.0d, location.getLatitude(), location.getLongitude(), isChecked);
                } else {
                    ((PathDrawer) this.item).addCircle(parseDouble, i2, d, location.getLatitude(), location.getLongitude(), isChecked);
                }
                this.item.loadItems(null, 0);
                return;
            } else {
                Aplicacion.instance.showToastResourceOnMain(R.string.err_radius, 1, 3);
                return;
            }
        } catch (Exception unused) {
        }
        // Any exception thrown while adding the shape ends here with the err_radius toast.
        Aplicacion.instance.showToastResourceOnMain(R.string.err_radius, 1, 3);
    }

    /**
     * The radius label gets the current distance unit appended. Only the confirm button acts, and
     * it passes the inflated view to applyRadius.
     */
    public final void showRadiusDialog(View view) {
        final View inflate = this.activity.getLayoutInflater().inflate(R.layout.radius, (ViewGroup) null);
        ((TextView) inflate.findViewById(R.id.radio_t)).setText(String.format("%s (%s)", this.activity.getString(R.string.radius2), Aplicacion.instance.settings.distanceUnit));
        new DialogFactory.Builder(this.activity).setCustomView(inflate).setTitleRes(R.string.create_shape).setConfirmButtonRes(R.string.aceptar, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int i) {
                ShapeToolPanel.this.applyRadius(inflate, dialogInterface, i);
            }
        }).setCancelButtonRes(R.string.cancel, null).create().show();
    }

    /**
     * Lets the tool label trigger the tool button's own click listener, so both open the same
     * chooser.
     */
    public static void performClick(AppCompatImageButton appCompatImageButton, View view) {
        appCompatImageButton.callOnClick();
    }

    /**
     * Index i selects the icon from iArr, the label from strArr and the drawer mode. The passed
     * imageButton is GONE for tools 0 to 2 and VISIBLE from 3 on. Example: i = 4 shows
     * botones_square and makes the button visible.
     */
    public final void onToolSelected(AppCompatImageButton appCompatImageButton, int[] iArr, ColorStateList colorStateList, TextView textView, String[] strArr, ImageButton imageButton, DialogInterface dialogInterface, int i) {
        appCompatImageButton.setImageResource(iArr[i]);
        ImageViewTintCompat.setTintList(appCompatImageButton, colorStateList);
        ((PathDrawer) this.item).setMode(i);
        textView.setText(strArr[i]);
        imageButton.setVisibility(i < 3 ? 8 : 0);
        this.activity.redrawMap();
    }

    public final void showToolChooser(final AppCompatImageButton appCompatImageButton, final int[] iArr, final ColorStateList colorStateList, final TextView textView, final String[] strArr, final ImageButton imageButton, View view) {
        // The list shows strArr, so a chosen index always has a label. iArr must have at least as
        // many entries as strArr.
        new ListDialogBuilder().showList(this.activity, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int i) {
                ShapeToolPanel.this.onToolSelected(appCompatImageButton, iArr, colorStateList, textView, strArr, imageButton, dialogInterface, i);
            }
        }, strArr, Aplicacion.instance.getString(R.string.sel_tool));
    }

    /**
     * strArr holds numeric width values that are scaled by display density for both the button
     * preview and the drawer; for example, 3 at density 2.0 gives 6.0. The index, not the value,
     * is saved under "def_323", matching how show reads it back.
     */
    public final void onStrokeWidthSelected(MyImageButtonView myImageButtonView, String[] strArr, DialogInterface dialogInterface, int i) {
        myImageButtonView.setStrokeW(Float.parseFloat(strArr[i]) * Aplicacion.instance.settings.density);
        ((PathDrawer) this.item).setLineWidth(Float.parseFloat(strArr[i]) * Aplicacion.instance.settings.density);
        ProfileUtils.getDefaultPrefs().edit().putInt("def_323", i).apply();
    }

    public final void showStrokeWidthDialog(final MyImageButtonView myImageButtonView, final String[] strArr, View view) {
        // Labels come from entries_list_grueso while widths come from the passed values array, so
        // both arrays must list entries in the same order.
        new ListDialogBuilder().showResourceList(this.activity, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int i) {
                ShapeToolPanel.this.onStrokeWidthSelected(myImageButtonView, strArr, dialogInterface, i);
            }
        }, R.array.entries_list_grueso, Aplicacion.instance.getString(R.string.path_w2));
    }

    public final void showStrokeColorPicker(MyImageButtonView myImageButtonView, View view) {
        // The picker starts at the stroke button's current color, which ShapeStrokeColorListener
        // keeps up to date.
        new com.att.preference.colorpicker.ColorPicker().show(this.activity, myImageButtonView.getColorW(), new ShapeStrokeColorListener(this, myImageButtonView), false);
    }

    public final void showFillColorPicker(AppCompatImageButton appCompatImageButton, View view) {
        // The picker starts at fillColor, which show sets from preferences.
        new com.att.preference.colorpicker.ColorPicker().show(this.activity, this.fillColor, new ShapeFillColorListener(this, appCompatImageButton), false);
    }

    public final void showWaypointPicker(View view) {
        WaypointTypeDialog.showTypeDialog(this.activity.getSupportFragmentManager(), "wpts", true);
    }

    public final void showHelp(View view) {
        MessageDialogFragment.newInstanceFromResources(R.string.qa_orux_help, R.string.pinta_tool2, false).showDialog(this.activity.getSupportFragmentManager(), "", true);
    }

    /**
     * One-finger drags are handled only when z is false and the drawer is idle (freehand). The screen
     * position goes through host.transformPoint first. Returns true when the drag is consumed.
     */
    @Override
    public boolean onDrag2(boolean z, float f, float f2, float f3, float f4) {
        if (!z && ((PathDrawer) this.item).isIdle()) {
            int[] transformPoint = this.host.transformPoint((int) f, (int) f2, null);
            ((PathDrawer) this.item).onTouchMove(transformPoint);
            return true;
        }
        return false;
    }

    /**
     * Pinch gestures are ignored by this panel.
     */
    @Override
    public void onScale(float f, float f2, float f3, float f4) {
    }

    public boolean supportsZoom() {
        return true;
    }

    @Override
    public boolean canFling() {
        return true;
    }

    @Override
    public int getPeekHeight() {
        // A 76-unit peek height scaled by density and truncated to an int; density 2.75 gives 209.
        return (int) (Aplicacion.instance.settings.density * 76.0f);
    }

    /**
     * The end of each gesture closes the drawer's current segment.
     */
    @Override
    public void finishGesture() {
        ((PathDrawer) this.item).finishSegment();
    }

    /**
     * Always inflates pinta_tool2 and ignores the layout id passed as i. Controls and drawer are
     * loaded from preferences before any listener is attached, so the first stroke already uses
     * the saved width and colors.
     */
    @Override
    public void show(ViewGroup viewGroup, int i, int i2) {
        super.show(viewGroup, R.layout.pinta_tool2, i2);
        this.coordinates = (TextView) this.view.findViewById(R.id.coordinates);
        final MyImageButtonView myImageButtonView = (MyImageButtonView) this.view.findViewById(R.id.iv_color);
        AppCompatImageButton appCompatImageButton = (AppCompatImageButton) this.view.findViewById(R.id.iv_stroke);
        final AppCompatImageButton appCompatImageButton2 = (AppCompatImageButton) this.view.findViewById(R.id.iv_fill);
        final AppCompatImageButton appCompatImageButton3 = (AppCompatImageButton) this.view.findViewById(R.id.iv_tool);
        this.ib_tipo = (ImageButton) this.view.findViewById(R.id.ib_tipo);
        AppCompatImageButton appCompatImageButton4 = (AppCompatImageButton) this.view.findViewById(R.id.Bt_circle);
        AppCompatImageButton appCompatImageButton5 = (AppCompatImageButton) this.view.findViewById(R.id.ib_help);
        TextView textView = (TextView) this.view.findViewById(R.id.tool);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                ShapeToolPanel.performClick(appCompatImageButton3, view);
            }
        });
        // Numeric width values. The index saved under "def_323" (default 4) selects one, so the
        // array needs at least five entries.
        final String[] stringArray = this.activity.getResources().getStringArray(R.array.entries_list_grueso_val);
        int i3 = ProfileUtils.getDefaultPrefs().getInt("def_323", 4);
        // Stroke color comes from "def_444" and fill color from "def_555", each defaulting to -1
        // when unset.
        final int i4 = ProfileUtils.getDefaultPrefs().getInt("def_444", -1);
        this.fillColor = ProfileUtils.getDefaultPrefs().getInt("def_555", -1);
        // The same density-scaled width goes to the stroke button here and to the drawer below.
        myImageButtonView.setStrokeW(Float.parseFloat(stringArray[i3]) * Aplicacion.instance.settings.density);
        myImageButtonView.setColorW(i4);
        int i5 = this.fillColor;
        ImageViewTintCompat.setTintList(appCompatImageButton2, ColorStateList.valueOf(i5));
        ((PathDrawer) this.item).setLineColor(i4);
        ((PathDrawer) this.item).setSegmentColor(this.fillColor);
        ((PathDrawer) this.item).setLineWidth(Float.parseFloat(stringArray[i3]) * Aplicacion.instance.settings.density);
        final ImageButton imageButton = (ImageButton) this.view.findViewById(R.id.Bt_add);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                ShapeToolPanel.this.onAddClick(view);
            }
        });
        // One icon per tool index, read by onToolSelected; the order must match entries_list_tool.
        final int[] iArr = {R.drawable.botones_cubic, R.drawable.botones_ellipse, R.drawable.botones_bar_wpt, R.drawable.botones_new_seg, R.drawable.botones_square, R.drawable.botones_new_segw, R.drawable.botones_squarew};
        final String[] stringArray2 = this.activity.getResources().getStringArray(R.array.entries_list_tool);
        // The label starts with the first tool's name.
        textView.setText(stringArray2[0]);
        final ColorStateList valueOf = ColorStateList.valueOf(Aplicacion.instance.settings.iconColor);
        // ButtonClickListener gets the tool button, icons, tint, label, names and the add button,
        // the same values chooseTool takes.
        appCompatImageButton3.setOnClickListener(new ButtonClickListener(this, appCompatImageButton3, iArr, valueOf, textView, stringArray2, imageButton));
        appCompatImageButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                ShapeToolPanel.this.showStrokeWidthDialog(myImageButtonView, stringArray, view);
            }
        });
        myImageButtonView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                ShapeToolPanel.this.showStrokeColorPicker(myImageButtonView, view);
            }
        });
        appCompatImageButton2.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                ShapeToolPanel.this.showFillColorPicker(appCompatImageButton2, view);
            }
        });
        this.ib_tipo.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                ShapeToolPanel.this.showWaypointPicker(view);
            }
        });
        appCompatImageButton5.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                ShapeToolPanel.this.showHelp(view);
            }
        });
        ((ImageButton) this.view.findViewById(R.id.Bt_ok)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                ShapeToolPanel.this.onSaveClick(view);
            }
        });
        ((ImageButton) this.view.findViewById(R.id.Bt_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                ShapeToolPanel.this.onCancelClick(view);
            }
        });
        ((ImageButton) this.view.findViewById(R.id.Bt_del)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                ShapeToolPanel.this.onDeleteClick(view);
            }
        });
        appCompatImageButton4.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                ShapeToolPanel.this.showRadiusDialog(view);
            }
        });
    }

    /**
     * Screen coordinates are truncated to int and converted through host.transformPoint before the
     * drawer sees them.
     */
    @Override
    public void onTouchDown(float f, float f2) {
        int[] transformPoint = this.host.transformPoint((int) f, (int) f2, null);
        ((PathDrawer) this.item).onTouchDown(transformPoint);
    }

    @Override
    public void onClear() {
    }

    @Override
    public boolean interceptsTouch() {
        return true;
    }

    /**
     * Only the point array is forwarded, as a drag point; the waypoint, the two doubles and the
     * float are ignored.
     */
    @Override
    public void onMapUpdate(Waypoint waypoint, double d, double d2, float f, int[] iArr) {
        ((PathDrawer) this.item).onTouchDrag(iArr);
    }

    /**
     * Editing counts as active whenever the drawer is not idle. While it is, the map does not
     * scroll.
     */
    @Override
    public boolean interceptsScroll() {
        return !((PathDrawer) this.item).isIdle();
    }

    @Override
    public void onSelected(Waypoint waypoint) {
        ((PathDrawer) this.item).editWaypoint(waypoint);
    }

    /**
     * Shows the third element of the formatted location array, using the configured coordinate
     * format and the current map config.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.coordinates.setText(CoordinateFormatter.formatLocation(location, Aplicacion.instance.settings.coordFormat, MapSource.getCurrentConfig(), null)[2]);
    }

    /**
     * The chosen icon's index becomes the drawer's symbol id, and its bitmap replaces the waypoint
     * type button's image.
     */
    public void onPreviewChanged(WaypointIcon waypointIcon) {
        ((PathDrawer) this.item).setSymbolId(waypointIcon.iconIndex);
        this.ib_tipo.setImageDrawable(new BitmapDrawable(this.activity.getResources(), waypointIcon.getBitmap()));
    }
}
