/*
 * Receives a picked fill color, paints the fill preview, stores the color in the activity's holder
 * and switches fill on, so saveSegment writes it to the segment.
 */
package com.obdera.oruxmaps.actividades;

public class FillColorListener implements com.att.preference.colorpicker.ColorPicker.OnColorPickedListener {
    public final ActivityTrackSegmentCreation creation;

    public FillColorListener(ActivityTrackSegmentCreation creation) {
        this.creation = creation;
    }

    @Override
    public void onColorPicked(int color) {
        ActivityTrackSegmentCreation.getFillView(creation).setBackgroundColor(color);
        ActivityTrackSegmentCreation.getFillColor(creation).color = color;
        ActivityTrackSegmentCreation.getFillEnabled(creation).enabled = true;
        // Checking the switch makes saveSegment, which reads the switch, keep fill on.
        ActivityTrackSegmentCreation.getFillSwitch(creation).setChecked(true);
    }

    @Override
    public void onDefaultColorPicked() {

    }
}
