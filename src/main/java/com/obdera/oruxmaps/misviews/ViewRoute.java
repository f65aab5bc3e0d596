/*
 * Scrolling form, inflated from route_starter, for choosing how a route is followed and which
 * alarms to use. The wpt-nav and route alarm boxes start from the current profile's preferences.
 * The none, geofence and waypoint radio buttons, when checked, each enable, disable or clear the
 * dependent check boxes and uncheck the other two radio buttons. allowRoute and allowWpNav hide
 * the controls for a mode, and the getters report the state of the controls to the caller.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import unnamed.ProfileUtils;

public class ViewRoute extends ScrollView {

    public ViewRoute(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Instances inflated from a layout allow both modes.
        initViews(context, true, true);
    }

    public ViewRoute(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, true, true);
    }

    public ViewRoute(Context context, boolean allowWpNav, boolean allowRoute) {
        super(context);
        initViews(context, allowWpNav, allowRoute);
    }

    public CheckBox checkStart, checkRouteAlarm, checkGeofence;
    public CheckBox checkWptNavAlarm;

    public RadioButton radioFast, radioDefault, radioRoute, radioWaypoint, radioNone, radioGeofence;

    /**
     * Bound to radioNone: once it is checked, the start, route alarm and geofence boxes become
     * usable while the wpt-nav alarm is disabled and cleared; unchecking does nothing.
     */
    private void onWaypointToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            checkStart.setEnabled(true);
            checkRouteAlarm.setEnabled(true);
            checkGeofence.setEnabled(true);
            checkWptNavAlarm.setEnabled(false);
            radioGeofence.setChecked(false);
            checkWptNavAlarm.setChecked(false);
            radioWaypoint.setChecked(false);
        }
    }

    /**
     * Bound to radioGeofence: the reverse, which disables and clears the three route boxes and
     * enables the wpt-nav alarm.
     */
    private void onGeofenceToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            checkStart.setEnabled(false);
            checkRouteAlarm.setEnabled(false);
            checkGeofence.setEnabled(false);
            checkWptNavAlarm.setEnabled(true);
            radioNone.setChecked(false);
            checkStart.setChecked(false);
            checkRouteAlarm.setChecked(false);
            checkGeofence.setChecked(false);
            radioWaypoint.setChecked(false);
        }
    }

    /**
     * Bound to radioWaypoint: disables and clears all four boxes and unchecks radioNone and
     * radioGeofence.
     */
    private void onRouteToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            checkStart.setEnabled(false);
            checkRouteAlarm.setEnabled(false);
            checkGeofence.setEnabled(false);
            radioNone.setChecked(false);
            checkStart.setChecked(false);
            checkRouteAlarm.setChecked(false);
            checkGeofence.setChecked(false);
            checkWptNavAlarm.setEnabled(false);
            radioGeofence.setChecked(false);
            checkWptNavAlarm.setChecked(false);
        }
    }

    public final void initViews(Context context, boolean allowWpNav, boolean allowRoute) {
        inflate(context, R.layout.route_starter, this);

        checkStart = (CheckBox) findViewById(R.id.checkBox1);
        checkRouteAlarm = (CheckBox) findViewById(R.id.checkBox2);
        checkGeofence = (CheckBox) findViewById(R.id.checkBox3);

        checkWptNavAlarm = (CheckBox) findViewById(R.id.checkBox5);
        // Stays disabled until the geofence radio is checked.
        checkWptNavAlarm.setEnabled(false);
        final SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        // Both alarms default to on when the profile has no stored value.
        checkWptNavAlarm.setChecked(prefs.getBoolean("alarm_wptnav", true));
        checkRouteAlarm.setChecked(prefs.getBoolean("alarm_ruta", true));
        // The geofence box takes the wpt-nav alarm preference rather than a key of its own.
        checkGeofence.setChecked(checkWptNavAlarm.isChecked());

        radioFast = (RadioButton) findViewById(R.id.radio2);
        radioDefault = (RadioButton) findViewById(R.id.radio0);
        final RadioButton radioOther = (RadioButton) findViewById(R.id.radio3);
        radioRoute = (RadioButton) findViewById(R.id.radio1);
        radioWaypoint = (RadioButton) findViewById(R.id.radioButton3);
        radioNone = (RadioButton) findViewById(R.id.radioButton1);
        radioGeofence = (RadioButton) findViewById(R.id.radioButton2);
        // Hidden controls keep their checked state, so the getters can still report true for them.
        if (!allowRoute) {
            radioNone.setVisibility(View.GONE);
            checkStart.setVisibility(View.GONE);
            checkRouteAlarm.setVisibility(View.GONE);
            checkGeofence.setVisibility(View.GONE);
        }
        if (!allowWpNav) {
            radioGeofence.setVisibility(View.GONE);
            checkWptNavAlarm.setVisibility(View.GONE);
        }

        // The listeners are attached after the initial values are set, so those setChecked calls
        // trigger none of them.
        radioNone.setOnCheckedChangeListener((buttonView, isChecked) -> onWaypointToggled(buttonView, isChecked));
        radioGeofence.setOnCheckedChangeListener((buttonView, isChecked) -> onGeofenceToggled(buttonView, isChecked));
        radioWaypoint.setOnCheckedChangeListener((buttonView, isChecked) -> onRouteToggled(buttonView, isChecked));
    }

    public boolean isRouteAlarmChecked() {
        return checkRouteAlarm.isChecked();
    }

    public boolean isGeofenceChecked() {
        return checkGeofence.isChecked();
    }

    public boolean isWptNavAlarmChecked() {
        return checkWptNavAlarm.isChecked();
    }

    public boolean isRouteRadioChecked() {
        return radioRoute.isChecked();
    }

    public boolean isStartChecked() {
        return checkStart.isChecked();
    }

    public boolean isFastChecked() {
        return radioFast.isChecked();
    }

    public boolean isGeofenceRadioChecked() {
        return radioGeofence.isChecked();
    }

    public boolean isNoneRadioChecked() {
        return radioNone.isChecked();
    }

    public boolean isDefaultRadioChecked() {
        return radioDefault.isChecked();
    }
}
