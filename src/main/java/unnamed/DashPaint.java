package unnamed;

import android.graphics.Paint;

/**
 * Paint for lines and text outlines on the map: anti-aliased strokes with round caps and joins.
 * Dash patterns and corner effects are set by the overlays that use it.
 */
public class DashPaint extends Paint {
    public DashPaint() {
        super(Paint.ANTI_ALIAS_FLAG);
        setStyle(Paint.Style.STROKE);
        setStrokeCap(Paint.Cap.ROUND);
        setStrokeJoin(Paint.Join.ROUND);
    }
}
