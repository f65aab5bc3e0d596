/*
 * Receives a picked stroke color, paints the stroke preview and stores it in the holder that
 * saveSegment copies into the segment's line color.
 */
package com.obdera.oruxmaps.actividades;

public class StrokeColorListener implements com.att.preference.colorpicker.ColorPicker.OnColorPickedListener {

    public final ActivityTrackSegmentCreation creation;

    public StrokeColorListener(ActivityTrackSegmentCreation creation) {
        this.creation = creation;
    }

    @Override
    public void onColorPicked(int color) {
        ActivityTrackSegmentCreation.getStrokeView(creation).setBackgroundColor(color);
        ActivityTrackSegmentCreation.getStrokeColor(creation).color = color;
    }

    @Override
    public void onDefaultColorPicked() {

    }
}
