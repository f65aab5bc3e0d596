/*
 * Inflates the route_starter layout into a scroll view and exposes its checkbox and radio states
 * through getters. radioButtonOption1, 2 and 3 act as one exclusive choice handled by listeners.
 * Picking one unchecks the other two and enables only its own checkboxes: option 1 enables
 * checkboxes 1–3, option 2 enables checkbox 5, and option 3 enables none. The radioOption buttons
 * are only read. The constructors used for XML inflation pass true for both flags.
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

public class RouteNavigationOptionsScrollView extends ScrollView {
    public RadioButton radioOption0,radioOption1, radioButtonOption1,
            radioButtonOption2, radioButtonOption3,radioOption2
            ,radioOption3;

    public CheckBox checkBoxOption1, checkBoxOption2, checkBoxOption3, checkBoxOption5;


    /**
     * Constructor para inicializar la vista con las opciones de navegación.
     */
    public RouteNavigationOptionsScrollView(Context context, boolean isMapApp, boolean isRouteInProgress) {
        super(context);
        initViews(context, isMapApp, isRouteInProgress);
    }

    /**
     * Configura las vistas y establece los listeners para los controles.
     */
    public final void initViews(Context context, boolean isMapApp, boolean isRouteInProgress) {
        inflate(context, R.layout.route_starter, this);
        // Inicializar los view controles
        checkBoxOption1 = (CheckBox) this.findViewById(R.id.checkBox1);
        checkBoxOption2 = (CheckBox) this.findViewById(R.id.checkBox2);
        checkBoxOption3 = (CheckBox) this.findViewById(R.id.checkBox3);
        checkBoxOption5 = (CheckBox) this.findViewById(R.id.checkBox5);
        // Checkbox 5 stays disabled until radioButtonOption2 is checked.
        checkBoxOption5.setEnabled(false);

        SharedPreferences pref = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        checkBoxOption5.setChecked( pref.getBoolean("alarm_wptnav", true));

        checkBoxOption2.setChecked( pref.getBoolean("alarm_ruta", true));

        // Checkbox 3 starts from the same "alarm_wptnav" value as checkbox 5; both preferences
        // default to true.
        checkBoxOption3.setChecked(  checkBoxOption5.isChecked());

        radioOption2 = (RadioButton) this.findViewById(R.id.radio2);
        radioOption0 = (RadioButton) this.findViewById(R.id.radio0);
         radioOption3 = (RadioButton) this.findViewById(R.id.radio3);
        radioOption1 = (RadioButton) this.findViewById(R.id.radio1);
        radioButtonOption3 = (RadioButton) this.findViewById(R.id.radioButton3);
        radioButtonOption1 = (RadioButton) this.findViewById(R.id.radioButton1);
        radioButtonOption2 = (RadioButton) this.findViewById(R.id.radioButton2);

        // With no route in progress, route option 1 and its three checkboxes are hidden.
        if (!isRouteInProgress){
            radioButtonOption1.setVisibility(View.GONE);
            checkBoxOption1.setVisibility(View.GONE);
            checkBoxOption2.setVisibility(View.GONE);
            checkBoxOption3.setVisibility(View.GONE);
        }

        // Waypoint option 2 and its checkbox are hidden when waypoint navigation is disabled or
        // when this is not the map screen.
        if(Aplicacion.instance.settings.disableWaypointNavigation ||  !isMapApp){
        radioButtonOption2.setVisibility(View.GONE);
        checkBoxOption5.setVisibility(View.GONE);
        }

        // The listeners are attached after the initial values are set, so any button the layout
        // already checks does not run a handler.
        radioButtonOption1.setOnCheckedChangeListener(this::onRadioButtonOption1Changed);

        // Listener para radioButtonOption2
        radioButtonOption2.setOnCheckedChangeListener(this::onRadioButtonOption2Changed
                );

        radioButtonOption3.setOnCheckedChangeListener(this::onRadioButtonOption3Changed
        );


    }



    /**
     * The getters report the raw checked state, including hidden or disabled controls.
     */
    public boolean isCheckBoxOption1Checked() {
        return checkBoxOption1.isChecked();
    }

    public boolean isCheckBoxOption2Checked() {
        return checkBoxOption2.isChecked();
    }

    public boolean isCheckBoxOption3Checked() {
        return checkBoxOption3.isChecked();
    }

    public boolean isCheckBoxOption5Checked() {
        return checkBoxOption5.isChecked();
    }

    public boolean isRadioButtonOption1Checked() {
        return radioButtonOption1.isChecked();
    }

    public boolean isRadioOption1Checked() {
        return  radioOption1.isChecked();
    }

    public boolean isRadioButtonOption2Checked() {
        return radioButtonOption2.isChecked();
    }


    /**
     * Habilita los CheckBoxes de ruta al marcar el RadioButton1.
     */
    public final void onRadioButtonOption1Changed(CompoundButton buttonView, boolean isChecked) {
        // Each handler acts only on becoming checked. The unchecks it triggers reach the other
        // listeners with false and are ignored, which stops the handlers from looping.
        if (isChecked) {
            checkBoxOption1.setEnabled(true);
            checkBoxOption2.setEnabled(true);
            checkBoxOption3.setEnabled(true);
            checkBoxOption5.setEnabled(false);

            // Reinicia los demás RadioButtons
            radioButtonOption2.setChecked(false);
            // Checkbox 5 is cleared because its option is no longer chosen.
            checkBoxOption5.setChecked(false);
            radioButtonOption3.setChecked(false);
        }
    }

    /**
     * Deshabilita varios controles al cambiar el estado del RadioButton2.
     */
    public final void onRadioButtonOption2Changed(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            checkBoxOption1.setEnabled(false);
            checkBoxOption2.setEnabled(false);
            checkBoxOption3.setEnabled(false);
            checkBoxOption5.setEnabled(true);

            // Reinicia las opciones 1
            radioButtonOption1.setChecked(false);
            // The route checkboxes are cleared as well as disabled, so their getters report false
            // under this option.
            checkBoxOption1.setChecked(false);
            checkBoxOption2.setChecked(false);

            // Reinicia los demás RadioButtons
            checkBoxOption3.setChecked(false);
            radioButtonOption3.setChecked(false);
        }
    }

    /**
     * Option 3 disables and clears all four checkboxes.
     */
    public final void onRadioButtonOption3Changed(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            checkBoxOption1.setEnabled(false);
            checkBoxOption2.setEnabled(false);
            checkBoxOption3.setEnabled(false);

            // Reinicia las opciones 1
            radioButtonOption1.setChecked(false);
            checkBoxOption1.setChecked(false);
            checkBoxOption2.setChecked(false);
            checkBoxOption3.setChecked(false);


            checkBoxOption5.setEnabled(false);
            // Reinicia la opcion de llegada a waypoint
            radioButtonOption2.setChecked(false);
            checkBoxOption5.setChecked(false);
        }
    }
    public boolean isRadioOption0Checked(){
        return radioOption0.isChecked();
    }

    public boolean isRadioOption2Checked(){
        return radioOption2.isChecked();
    }


    // Constructores adicionales para compatibilidad con la API del ScrollView
    public RouteNavigationOptionsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context,true,true );
    }

    public RouteNavigationOptionsScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context,true, true);
    }
}
