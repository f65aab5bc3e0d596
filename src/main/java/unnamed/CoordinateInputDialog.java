/*
 * Shows a dialog for entering or editing one point in a chosen coordinate format, with optional
 * altitude and X/Y values. The text fields hold the point in the selected format, and the latitude
 * and longitude fields hold it as parsed numbers, with Double.MAX_VALUE marking an unset point.
 * Switching formats first parses the fields in the old format and then rewrites them in the new
 * one, so every conversion passes through those two numbers. The chosen format and the plus-code
 * length index are saved to default preferences and restored the next time the dialog opens.
 * Confirm parses once more and passes the results to the listener.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.openlocationcode.OpenLocationCode;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.Locale;

public class CoordinateInputDialog {

    public final Activity activity;
    public final OnCoordinatesSetListener listener;

    /**
     * showAltitude controls whether the altitude row and the elevation button appear. showXy shows
     * the X/Y row, and confirm then requires both values to be numbers.
     */
    public final boolean showAltitude;
    public final boolean showXy;

    /**
     * The three groups act as one choice: after a successful switch, onCoordinateTypeChecked
     * clears the two groups that did not fire.
     */
    public RadioGroup coordTypeGroup;
    public RadioGroup coordTypeGroup2;
    public RadioGroup coordTypeGroup3;

    public EditText latField;
    public EditText lonField;
    public EditText altitudeField;

    public TextView lonLabel;

    /**
     * This row is visible only in UTM format, and its zone value is read only by the UTM branch of
     * parseCoordinates.
     */
    public View utmZoneLayout;
    public EditText utmZoneField;
    public TextView latLabel;
    /**
     * Position 0 is passed as true to convertToGrid, and it is selected whenever latitude is at
     * least 0.
     */
    public Spinner hemisphereSpinner;

    public View plusLayout;
    /**
     * The text of the selected item is parsed as an int and used as the OpenLocationCode length,
     * for both encoding and re-encoding.
     */
    public Spinner hemisphereSpinner2;

    public EditText xField;
    public EditText yField;

    /**
     * Radio id of the format the text fields hold right now. It starts as degrees because the
     * constructor first writes the point as degrees.
     */
    public int coordFormat = R.id.Rb_coord_degrees;
    /**
     * Spinner index for the plus-code length, read from and written to "def_pl_co", with a default
     * of 3.
     */
    public int defaultFormat = 3;

    /**
     * Most parse branches produce these through MapSource.getCurrentConfig().fromWgs84, and
     * display converts them back with toWgs84 before formatting. Double.MAX_VALUE means unset.
     */
    public double latitude;
    public double longitude;
    /**
     * Kept in stored units. The field shows altitude multiplied by altitudeFactor, and parsing
     * divides by that factor.
     */
    public double altitude;
    /**
     * A NaN value leaves its field blank when the view is built.
     */
    public double x;
    public double y;

    public CoordinateInputDialog(
            Activity activity, double latitude, double longitude, double altitude,
            double x, double y, boolean showAltitude, boolean showXy,
            OnCoordinatesSetListener listener, int messageResId) {

        this.listener = listener;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.x = x;
        this.y = y;
        this.showAltitude = showAltitude;
        this.showXy = showXy;
        this.activity = activity;

        // A saved grid mode falls back to degrees unless mapType is 6, which is the same rule
        // inflateView applies to the radio button.
        int lastMode = loadPreferences();
        if (Aplicacion.instance.settings.mapType != 6 && lastMode == R.id.Rb_coord_grid) {
            lastMode = R.id.Rb_coord_degrees;
        }
        // inflateView assigns every widget field, so it must run before anything reads the fields
        // or writes text to them.
        View view = inflateView(lastMode);

        // Only a set point is written. It goes in as degrees (format 0) so that the text matches
        // the initial coordFormat.
        if (latitude < Double.MAX_VALUE && longitude < Double.MAX_VALUE) {
            showCoordinates(0);
        }
        // Converts the degrees text into the saved format. When the saved mode is degrees, the
        // method returns at once because coordFormat already matches.
        setCoordinateFormat(lastMode);

        DialogFactory dialog = new DialogFactory.Builder(activity)
                .setTitleRes(messageResId)
                .setCustomView(view)
                .setCancelButtonRes(R.string.cancel,
                        (dialog1, which) -> onCancelClicked(activity, dialog1, which))
                .setConfirmButtonRes(R.string.aceptar,
                        (dialog1, which) -> onOkClicked(dialog1, which))
                .setCancelable(true)
                .create();
        // Outside taps do not dismiss the dialog, so typed text is lost only through cancel or
        // back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Reads the fields according to coordFormat. The altitude is handled first and on its own, so
     * a bad coordinate does not undo a valid altitude.
     */
    public final void parseCoordinates() {
        if (altitudeField.getText().length() > 0) {
            try {
                double altFactor = Aplicacion.instance.settings.altitudeFactor;
                // Converts from display units to stored units. For example, with a factor of 2 the
                // text "300" gives 150.
                altitude = Double.parseDouble(altitudeField.getText().toString()) / altFactor;
            } catch (NumberFormatException e) {
                // Unparseable altitude text is cleared and the altitude is marked unset.
                altitudeField.setText("");
                altitude = Double.MAX_VALUE;
            }
        }

        // An empty first field means there is no point, including in the single-field formats,
        // which use only latField.
        if (latField.getText().length() == 0) {
            longitude = Double.MAX_VALUE;
            latitude = Double.MAX_VALUE;
            latField.setText("");
            lonField.setText("");
            return;
        }

        try {
            if (coordFormat == R.id.Rb_coord_utm) {
                // latField holds the easting and lonField the northing, matching the labels set in
                // updateFieldVisibility. Non-numeric text throws NumberFormatException, which the
                // catch below handles.
                double[] utm = CoordinateFormatter.convertToGrid(
                        Integer.parseInt(utmZoneField.getText().toString()),
                        Double.parseDouble(latField.getText().toString()),
                        Double.parseDouble(lonField.getText().toString()),
                        hemisphereSpinner.getSelectedItemPosition() == 0);
                double[] result = new double[2];
                MapSource.getCurrentConfig().fromWgs84(utm[0], utm[1], result);
                latitude = result[0];
                longitude = result[1];
            } else if (coordFormat == R.id.Rb_coord_swg) {
                double[] result = new double[]{0.0, 0.0};
                // The result of SwissGridConverter is stored directly, without the fromWgs84 step
                // that the UTM and degrees branches apply.
                SwissGridConverter.gridToWgsChecked(
                        Double.parseDouble(latField.getText().toString()),
                        Double.parseDouble(lonField.getText().toString()),
                        result);
                latitude = result[0];
                longitude = result[1];
            } else if (coordFormat == R.id.Rb_coord_utmk) {
                double[] latlon = new double[]{0.0, 0.0};
                // The whole grid string is read from latField, because lonField is hidden in this
                // format.
                KoreanGridConverter.parseGridToCoords(latField.getText().toString(), latlon);
                latitude = latlon[0];
                longitude = latlon[1];
            } else if (coordFormat == R.id.Rb_coord_mgrs) {
                // Both parts are trimmed and joined with no separator. A non-zero status from
                // parse throws, so the catch treats it like any other bad input.
                String mgrsStr = latField.getText().toString().trim()
                        + lonField.getText().toString().trim();
                MgrsConverter mgrs = new MgrsConverter();
                if (0 != mgrs.parse(mgrsStr)) throw new Exception();
                double[] result = new double[2];
                MapSource.getCurrentConfig().fromWgs84(mgrs.getLatitude(), mgrs.getLongitude(), result);
                latitude = result[0];
                longitude = result[1];
            } else if (coordFormat == R.id.Rb_coord_openCode) {
                // The point becomes the centre of the decoded code area.
                OpenLocationCode.CodeArea place = OpenLocationCode.decode(latField.getText().toString());
                latitude = place.getCenterLatitude();
                longitude = place.getCenterLongitude();
            } else if (coordFormat == R.id.Rb_coord_grid) {
                double[] projected = new double[]{0.0, 0.0};
                MapProjection proj = MapSource.getProvider();
                Datum datum = MapSource.getDefaultConfig();
                // This branch uses the provider's inverse projection and
                // MapSource.getDefaultConfig(), not the current config used by the other branches.
                proj.applyInverse(
                        Double.parseDouble(latField.getText().toString()),
                        Double.parseDouble(lonField.getText().toString()),
                        projected);
                datum.fromWgs84(projected[0], projected[1], projected);
                latitude = projected[0];
                longitude = projected[1];
            } else {
                double[] result = new double[2];
                MapSource.getCurrentConfig().fromWgs84(
                        CoordinateFormatter.parseCoordinate(latField.getText().toString()),
                        CoordinateFormatter.parseCoordinate(lonField.getText().toString()),
                        result);
                latitude = result[0];
                longitude = result[1];
            }
            // Applied after every branch that succeeds, so an out-of-range input is brought into
            // range instead of being rejected.
            latitude = GeoMath.clampLatitude(latitude);
            longitude = GeoMath.normalizeLongitude(longitude);
        } catch (Exception e) {
            // Fields are cleared only when a coordinate is already unset. Otherwise the previous
            // point is kept and the bad text stays for editing.
            if (latitude == Double.MAX_VALUE || longitude == Double.MAX_VALUE) {
                longitude = Double.MAX_VALUE;
                latitude = Double.MAX_VALUE;
                lonField.setText("");
                latField.setText("");
            }
            Aplicacion.instance.showToastResourceOnMain(R.string.wrong_coord, 1, 3);
        }
    }

    /**
     * Returns the saved format id, with degrees as the default, and sets defaultFormat as a side
     * effect. It must run before inflateView, which selects defaultFormat in the length spinner.
     */
    public final int loadPreferences() {
        SharedPreferences prefs = ProfileUtils.getDefaultPrefs();
        int creationMode = prefs.getInt("wpt_creation_mode", R.id.Rb_coord_degrees);
        defaultFormat = prefs.getInt("def_pl_co", 3);
        return creationMode;
    }

    public final void saveCreationMode(int mode) {
        ProfileUtils.getDefaultEditor().putInt("wpt_creation_mode", mode).apply();
    }

    public final void fetchElevation() {
        // Parsing first makes the lookup use the current text. Nothing happens if the point is
        // unset.
        parseCoordinates();
        if (latitude < Double.MAX_VALUE && longitude < Double.MAX_VALUE) {
            float elev = CompositeElevationProvider.getDefault().getElevation(latitude, longitude);
            // Any value at or below -9999 shows the no_dem toast and leaves the altitude
            // unchanged.
            if (elev > -9999.0f) {
                altitude = elev;
                // Locale.US keeps a dot as the decimal separator, which Double.parseDouble can
                // read back.
                altitudeField.setText(String.format(Locale.US, "%.2f", elev));
            } else {
                Aplicacion.instance.showToastResourceOnMain(R.string.no_dem, 1, 3);
            }
        }
    }

    /**
     * Returns false when the point cannot be shown in the target format. In that case the dialog
     * falls back to degrees and coordFormat is not committed.
     */
    public final boolean setCoordinateFormat(int format) {
        // Asking for the current format is a no-op that also skips updateFieldVisibility.
        if (coordFormat == format) return true;
        // Parsing must happen while coordFormat still names the old format, or the text would be
        // read as the new one.
        parseCoordinates();

        // With no point set, no text is written, but the format and field layout still switch.
        if (longitude < Double.MAX_VALUE && latitude < Double.MAX_VALUE) {
            if (format == R.id.Rb_coord_minutes) {
                showCoordinates(1);
            } else if (format == R.id.Rb_coord_seconds) {
                showCoordinates(2);
            } else if (format == R.id.Rb_coord_utm) {
                double[] utm = new double[3];
                // projectToUtm overwrites the array in place with zone, easting and northing. The
                // int casts drop fractions, so 431234.87 shows as "431234".
                MapSource.getCurrentConfig().toWgs84(latitude, longitude, utm);
                CoordinateFormatter.projectToUtm(utm[0], utm[1], utm);
                lonField.setText(String.valueOf((int) utm[2]));
                latField.setText(String.valueOf((int) utm[1]));
                utmZoneField.setText(String.valueOf((int) utm[0]));
                // The hemisphere comes from the sign of latitude, and 0 counts as north.
                hemisphereSpinner.setSelection(latitude >= 0.0 ? 0 : 1);
            } else if (format == R.id.Rb_coord_swg) {
                double[] swiss = new double[2];
                try {
                    SwissGridConverter.wgsToGridChecked(latitude, longitude, swiss);
                } catch (Exception e) {
                    // The false return stops onCoordinateTypeChecked from saving or clearing
                    // groups for the failed choice.
                    resetToDegrees();
                    return false;
                }
                lonField.setText(String.valueOf((int) swiss[1]));
                latField.setText(String.valueOf((int) swiss[0]));
            } else if (format == R.id.Rb_coord_utmk) {
                String grid;
                try {
                    grid = KoreanGridConverter.toGridString(latitude, longitude);
                } catch (Exception e) {
                    resetToDegrees();
                    return false;
                }
                latField.setText(grid);
            } else if (format == R.id.Rb_coord_openCode) {
                String code;
                try {
                    // A non-numeric spinner item and a failed encode are both handled by falling
                    // back to degrees.
                    int len = Integer.parseInt(hemisphereSpinner2.getSelectedItem().toString());
                    code = OpenLocationCode.encode(latitude, longitude, len);
                } catch (Exception e) {
                    resetToDegrees();
                    return false;
                }
                latField.setText(code);
            } else if (format == R.id.Rb_coord_mgrs) {
                double[] ll = new double[2];
                MapSource.getCurrentConfig().toWgs84(latitude, longitude, ll);
                MgrsConverter mgrs = new MgrsConverter();
                if (0 != mgrs.encode(
                        ll[0] * 0.017453292519943295d, ll[1] * 0.017453292519943295d, 5)) {
                    resetToDegrees();
                    return false;
                }
                String mgrsStr = mgrs.toMgrsString();
                if (mgrsStr.isEmpty()) {
                    resetToDegrees();
                    return false;
                }
                // The string is split at its first space. For "A B C", latField gets "A" and
                // lonField gets "B C".
                int space = mgrsStr.indexOf(' ');
                if (space <= -1) {
                    resetToDegrees();
                    return false;
                }
                lonField.setText(mgrsStr.substring(space + 1));
                latField.setText(mgrsStr.substring(0, space));
            } else if (format == R.id.Rb_coord_grid) {
                double[] xy = new double[2];
                MapProjection proj = MapSource.getProvider();
                Datum datum = MapSource.getDefaultConfig();
                // This reverses the grid branch of parseCoordinates: default config to WGS84, then
                // the forward projection. Fractions are dropped as in UTM.
                datum.toWgs84(latitude, longitude, xy);
                proj.applyForward(xy[0], xy[1], xy);
                lonField.setText(String.valueOf((int) xy[1]));
                latField.setText(String.valueOf((int) xy[0]));
            } else {
                // Degrees, and any id not matched above, are shown as decimal degrees, and the
                // format is normalised to the degrees id.
                showCoordinates(0);
                format = R.id.Rb_coord_degrees;
            }
        }

        // Committed only after a successful rewrite, so a later parse reads the text in the right
        // format.
        coordFormat = format;
        updateFieldVisibility(coordFormat);
        return true;
    }

    /**
     * formatType 0, 1 and 2 are used for degrees, minutes and seconds, as called from
     * setCoordinateFormat.
     */
    public final void showCoordinates(int formatType) {
        double[] ll = new double[2];
        MapSource.getCurrentConfig().toWgs84(latitude, longitude, ll);
        latField.setText(CoordinateFormatter.formatLatitude(ll[0], formatType, false));
        lonField.setText(CoordinateFormatter.formatLongitude(ll[1], formatType, false));
    }

    public final void updateFieldVisibility(int format) {
        int visibility = format == R.id.Rb_coord_utm ? View.VISIBLE : View.GONE;
        utmZoneLayout.setVisibility(visibility);

        // Plus codes and the utmk grid fit in latField alone, so the longitude row is hidden for
        // them.
        boolean singleField = format == R.id.Rb_coord_utmk || format == R.id.Rb_coord_openCode;
        int fieldVisibility = singleField ? View.GONE : View.VISIBLE;

        lonLabel.setVisibility(fieldVisibility);
        lonField.setVisibility(fieldVisibility);

        plusLayout.setVisibility(format == R.id.Rb_coord_openCode ? View.VISIBLE : View.GONE);

        if (format == R.id.Rb_coord_utm
                || format == R.id.Rb_coord_swg
                || format == R.id.Rb_coord_grid) {
            // In projected formats the first field holds the easting and the second the northing,
            // each with a numeric decimal keyboard.
            lonLabel.setText(R.string.ynort);
            latLabel.setText(R.string.xeast);
            lonField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            latField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (format == R.id.Rb_coord_utmk || format == R.id.Rb_coord_openCode) {
            // lonLabel is left unchanged because it is hidden in these formats.
            latLabel.setText(R.string.coordinates);
            latField.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (format == R.id.Rb_coord_mgrs) {
            latLabel.setText(R.string.grid_square);
            lonLabel.setText(R.string.num_loc);
            latField.setInputType(InputType.TYPE_CLASS_TEXT);
            lonField.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            latLabel.setText(R.string.lat);
            lonLabel.setText(R.string.lon);
            lonField.setInputType(InputType.TYPE_CLASS_TEXT);
            latField.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    public final void onFocusChanged(boolean hasFocus) {
        // Only losing focus passes the current format back through setCoordinateFormat.
        if (hasFocus) return;
        setCoordinateFormat(coordFormat);
    }

    public final void submitCoordinates() {
        parseCoordinates();
        // A bad X or Y shows an error and returns before the listener is called, leaving the
        // keyboard open.
        if (showXy) {
            try {
                x = Double.parseDouble(xField.getText().toString());
            } catch (NumberFormatException e) {
                Aplicacion.instance.showErrorMessage(
                        activity.getString(R.string.invalid_xy, "X"), 3);
                return;
            }
            try {
                y = Double.parseDouble(yField.getText().toString());
            } catch (NumberFormatException e) {
                Aplicacion.instance.showErrorMessage(
                        activity.getString(R.string.invalid_xy, "Y"), 3);
                return;
            }
        }

        // The element order must match the layout documented on OnCoordinatesSetListener.
        double[] result = new double[]{latitude, longitude, altitude, x, y};

        // With X/Y shown, the listener is called even when the point is unset, and it then
        // receives Double.MAX_VALUE coordinates.
        if (showXy || (latitude < Double.MAX_VALUE && longitude < Double.MAX_VALUE)) {
            listener.onCoordinatesSet(result, this);
        } else {
            Aplicacion.instance.showToastResourceOnMain(R.string.error_parsing_coord, 0, 3);
        }

        KeyboardUtils.hideKeyboard(activity, latField.getWindowToken());
    }

    // On conversion error, fall back to degrees format
    public final void resetToDegrees() {
        // The other groups are cleared first. When degrees is not already checked, check fires the
        // group listener, which runs onCoordinateTypeChecked and rewrites the fields as degrees.
        coordTypeGroup2.clearCheck();
        coordTypeGroup3.clearCheck();
        coordTypeGroup.check(R.id.Rb_coord_degrees);
        // Saves degrees so the next dialog also opens in degrees.
        saveCreationMode(R.id.Rb_coord_degrees);
    }

    /**
     * Binds every widget field and wires all listeners. The saved mode is restored before the
     * radio listeners are attached, so restoring runs no conversion and saves nothing.
     */
    public final View inflateView(int mode) {
        View view = View.inflate(activity, R.layout.gotopointgrad3, null);

        altitudeField = view.findViewById(R.id.Et_alt);
        coordTypeGroup = view.findViewById(R.id.RadioGroup__01);
        coordTypeGroup2 = view.findViewById(R.id.RadioGroup__02);
        coordTypeGroup3 = view.findViewById(R.id.RadioGroup__03);

        plusLayout = view.findViewById(R.id.Ll_plus);
        utmZoneField = view.findViewById(R.id.Et_utmZone);
        utmZoneLayout = view.findViewById(R.id.Ll_utmZone);
        latLabel = view.findViewById(R.id.Tv_lat);
        lonLabel = view.findViewById(R.id.Tv_lon);
        latField = view.findViewById(R.id.Et_lat);
        lonField = view.findViewById(R.id.Et_lon);
        hemisphereSpinner = view.findViewById(R.id.Sp_ns);
        hemisphereSpinner2 = view.findViewById(R.id.Sp_ns2);

        // The grid option is enabled only when mapType is 6. In any other case a saved grid mode
        // is replaced by degrees.
        if (Aplicacion.instance.settings.mapType != 6) {
            view.findViewById(R.id.Rb_coord_grid).setEnabled(false);
            if (mode == R.id.Rb_coord_grid) mode = R.id.Rb_coord_degrees;
        }

        Button demButton = view.findViewById(R.id.Bt_dem);
        TextView altLabel = view.findViewById(R.id.Tv_alt);

        // The utmk option is enabled only when either AppFlags flag is set.
        view.findViewById(R.id.Rb_coord_utmk).setEnabled(AppFlags.utmkEnabled || AppFlags.utmkBeta);
        altLabel.setText(String.format("%s (%s)",
                activity.getString(R.string.alt),
                Aplicacion.instance.settings.altitudeUnit));

        // Shows the stored altitude in display units, the inverse of the division in
        // parseCoordinates.
        if (altitude < Double.MAX_VALUE) {
            altitudeField.setText(String.format(Locale.US, "%.2f",
                    altitude * Aplicacion.instance.settings.altitudeFactor));
        }
        if (!showAltitude) {
            altLabel.setVisibility(View.GONE);
            altitudeField.setVisibility(View.GONE);
        }

        if (showXy) {
            view.findViewById(R.id.Ll_xy).setVisibility(View.VISIBLE);
            xField = view.findViewById(R.id.Et_x);
            yField = view.findViewById(R.id.Et_y);
            if (!Double.isNaN(x)) xField.setText(String.format(Locale.US, "%.1f", x));
            if (!Double.isNaN(y)) yField.setText(String.format(Locale.US, "%.1f", y));
            xField.setOnFocusChangeListener((v, hasFocus) -> onXFocusChanged(v, hasFocus));
            yField.setOnFocusChangeListener((v, hasFocus) -> onYFocusChanged(v, hasFocus));
        }

        latField.setOnFocusChangeListener((v, hasFocus) -> onLatFocusChanged(v, hasFocus));
        lonField.setOnFocusChangeListener((v, hasFocus) -> onLonFocusChanged(v, hasFocus));
        altitudeField.setOnFocusChangeListener((v, hasFocus) -> onAltFocusChanged(v, hasFocus));
        utmZoneField.setOnFocusChangeListener((v, hasFocus) -> onZoneFocusChanged(v, hasFocus));

        // DecimalRangeFilter is given the bounds "1" and "60" for the zone field.
        utmZoneField.setFilters(new InputFilter[]{new DecimalRangeFilter("1", "60")});

        ArrayAdapter<String> hemisphereAdapter = new ArrayAdapter<>(activity,
                R.layout.myspinnertextview,
                activity.getResources().getStringArray(R.array.entries_ns));
        hemisphereAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hemisphereSpinner.setAdapter(hemisphereAdapter);

        if (!showAltitude) demButton.setVisibility(View.GONE);
        demButton.setOnClickListener(v -> onElevationButtonClick(v));

        // The saved length index is selected before the listener is attached to the spinner.
        hemisphereSpinner2.setSelection(defaultFormat);
        hemisphereSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View v, int pos, long id) {
                CoordinateInputDialog.onFormatSelected(CoordinateInputDialog.this, pos);
            }

            @Override
            public void onNothingSelected(AdapterView parent) { }
        });

        // Restore last-used coordinate format radio button
        if (coordTypeGroup.findViewById(mode) != null) {
            coordTypeGroup.check(mode);
        } else if (coordTypeGroup2.findViewById(mode) != null) {
            coordTypeGroup2.check(mode);
        } else if (coordTypeGroup3.findViewById(mode) != null) {
            coordTypeGroup3.check(mode);
        } else {
            ((RadioButton) view.findViewById(R.id.Rb_coord_degrees)).setChecked(true);
        }

        // All three groups share one handler, which keeps only one button checked across them.
        coordTypeGroup.setOnCheckedChangeListener((g, id) -> onCoordinateTypeChecked(g, id));
        coordTypeGroup2.setOnCheckedChangeListener((g, id) -> onCoordinateTypeChecked(g, id));
        coordTypeGroup3.setOnCheckedChangeListener((g, id) -> onCoordinateTypeChecked(g, id));

        return view;
    }

    public final void onXFocusChanged(View v, boolean hasFocus) { onFocusChanged(hasFocus); }
    public final void onYFocusChanged(View v, boolean hasFocus) { onFocusChanged(hasFocus); }
    public final void onLatFocusChanged(View v, boolean hasFocus) { onFocusChanged(hasFocus); }
    public final void onLonFocusChanged(View v, boolean hasFocus) { onFocusChanged(hasFocus); }
    public final void onAltFocusChanged(View v, boolean hasFocus) { onFocusChanged(hasFocus); }
    public final void onZoneFocusChanged(View v, boolean hasFocus) { onFocusChanged(hasFocus); }
    public final void onElevationButtonClick(View v) { fetchElevation(); }
    public final void onCancelClicked(Activity activity, DialogInterface dialog, int which) {
        KeyboardUtils.hideKeyboard(activity, latField.getWindowToken());
    }
    public final void onOkClicked(DialogInterface dialog, int which) {
        submitCoordinates();
    }
    public static void onFormatSelected(CoordinateInputDialog dlg, int position) {
        dlg.saveDefaultFormat(position);
    }

    /**
     * Saves the new length and then rewrites a plus code shown in latField at that length.
     * Failures are swallowed and leave the text unchanged.
     */
    public final void saveDefaultFormat(int position) {
        defaultFormat = position;
        ProfileUtils.getDefaultEditor().putInt("def_pl_co", defaultFormat).apply();

        // When the point is known, the code is built from the stored point rather than the text.
        if (coordFormat == R.id.Rb_coord_openCode
                && latitude < Double.MAX_VALUE && longitude < Double.MAX_VALUE) {
            try {
                String code = OpenLocationCode.encode(latitude, longitude,
                        Integer.parseInt(hemisphereSpinner2.getSelectedItem().toString()));
                latField.setText(code);
            } catch (Exception e) { }
        } else if (latField.getText().length() > 0) {
            try {
                OpenLocationCode.CodeArea place = OpenLocationCode.decode(latField.getText().toString());
                latField.setText(OpenLocationCode.encode(place.getCenterLatitude(), place.getCenterLongitude(),
                        Integer.parseInt(hemisphereSpinner2.getSelectedItem().toString())));
            } catch (Exception e) { }
        }
    }

    public final void onCoordinateTypeChecked(RadioGroup group, int checkedId) {
        RadioButton radioButton = null;
        // Unchecks and clearCheck report id -1, which finds no RadioButton, so those events do
        // nothing.
        if (group.findViewById(checkedId) instanceof RadioButton) {
            radioButton = group.findViewById(checkedId);
        }
        // The choice is saved only after the conversion succeeds.
        if (radioButton != null && radioButton.isChecked() &&
                setCoordinateFormat(checkedId)) {
            saveCreationMode(checkedId);
            // Clearing the other groups fires their listeners with -1, which the check above
            // ignores.
            if (group != coordTypeGroup) coordTypeGroup.clearCheck();
            if (group != coordTypeGroup2) coordTypeGroup2.clearCheck();
            if (group != coordTypeGroup3) coordTypeGroup3.clearCheck();
        }
    }

    /**
     * Called only from submitCoordinates, with this dialog as the source.
     */
    public interface OnCoordinatesSetListener {
        // coordinateArray: [latitude, longitude, altitude, x, y]
        void onCoordinatesSet(double[] coordinateArray, CoordinateInputDialog source);
    }
}
