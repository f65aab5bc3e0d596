package unnamed;

import android.graphics.Paint;

/**
 * Paint for lines drawn on the map (tracks, routes, circles): anti-aliased stroke with round
 * joins and caps. Path effects (dashes, corners) are set on it by the overlays.
 */
public class DashPaint extends Paint {
    public DashPaint() {
        super(Paint.ANTI_ALIAS_FLAG);
        setStyle(Paint.Style.STROKE);
        setStrokeJoin(Paint.Join.ROUND);
        setStrokeCap(Paint.Cap.ROUND);
    }
}
