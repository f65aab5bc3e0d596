/*
 * Copies five dimension resource IDs from R.dimen into public static final int fields of the same
 * names; the class is abstract and declares nothing else.
 */
package unnamed;

import com.obdera.oruxmapsIGN.R;

public abstract class MapboxDimensions {
    public static final int mapbox_defaultMultiTapMovementThreshold = R.dimen.mapbox_defaultMultiTapMovementThreshold;
    public static final int mapbox_defaultScaleSpanSinceStartThreshold = R.dimen.mapbox_defaultScaleSpanSinceStartThreshold;
    public static final int mapbox_defaultShovePixelThreshold = R.dimen.mapbox_defaultShovePixelThreshold;
    public static final int mapbox_internalMinSpan23 = R.dimen.mapbox_internalMinSpan23;

    public static final int mapbox_internalMinSpan24 = R.dimen.mapbox_internalMinSpan24;
}
