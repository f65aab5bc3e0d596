/*
 * Holds the settings for drawing a dashed line: a name, a cap style, a width, a dash phase, the
 * DashPathEffect that sets the dash pattern, and a color, all stored as given.
 */
package unnamed;

import android.graphics.DashPathEffect;

public class DashedLineStyle {
    public String name;
    public LineStyles.Cap cap;
    public float width;
    public float dashPhase;
    public DashPathEffect dashEffect;
    public int color;

    public DashedLineStyle(String name, LineStyles.Cap cap, float width, float phase, DashPathEffect dashPathEffect, int color) {
        LineStyles.Cap defaultCap = LineStyles.Cap.NONE;
        this.name = name;
        this.cap = cap;
        this.width = width;
        this.dashPhase = phase;
        this.dashEffect = dashPathEffect;
        this.color = color;
    }


}
