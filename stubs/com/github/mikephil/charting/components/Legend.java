// Small working replacement for MPAndroidChart v3 (not served): Legend, the colour key of the data sets.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    private float formSize = 8f;

    public float getFormSize() {
        return formSize;
    }

    public void setFormSize(float size) {
        formSize = size;
    }
}
