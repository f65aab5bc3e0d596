/*
 * Creates and pulls EdgeEffect objects and reads their distance, using the calls that exist on API
 * 31 and above. On older releases it falls back to the plain constructor and onPull. Each API 31
 * call is wrapped in a catch of Throwable, so a failing newer call degrades to the legacy
 * behaviour instead of throwing.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EdgeEffect;

public abstract class EdgeEffectCompat {

    public static EdgeEffect create(Context context, AttributeSet attrs) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectCompat.Api31EdgeEffectImpl.create(context, attrs);
        } else {
            // The attribute set is ignored below API 31.
            return new EdgeEffect(context);
        }
    }

    public static void onPull(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        EdgeEffectCompat.LegacyEdgeEffectImpl.pull(edgeEffect, deltaDistance, displacement);
    }

    public static float getDistance(EdgeEffect edgeEffect) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectCompat.Api31EdgeEffectImpl.getDistance(edgeEffect);
        }
        // Below API 31 the effect reports no stretch distance.
        return 0;
    }

    /**
     * Returns the distance the effect consumed.
     */
    public static float onPullDistance(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectCompat.Api31EdgeEffectImpl.onPullDistance(edgeEffect, deltaDistance, displacement);
        }

        // Below API 31 the pull is applied and the whole deltaDistance is returned, as if all of
        // it was consumed.
        EdgeEffectCompat.onPull(edgeEffect, deltaDistance, displacement);
        return deltaDistance;
    }

    public static abstract class LegacyEdgeEffectImpl {

        public static void pull(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
            edgeEffect.onPull(deltaDistance, displacement);
        }

    }

    public static abstract class Api31EdgeEffectImpl {

        public static EdgeEffect create(Context context, AttributeSet attrs) {
            try {
                return new EdgeEffect(context, attrs);
            } catch (Throwable e) {
                return new EdgeEffect(context);
            }
        }

        public static float getDistance(EdgeEffect edgeEffect) {
            try {
                return edgeEffect.getDistance();
            } catch (Throwable e) {
                return 0;
            }
        }

        public static float onPullDistance(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
            try {
                return edgeEffect.onPullDistance(deltaDistance, displacement);
            } catch (Throwable e) {
                // On failure the pull is still applied through onPull, but 0 is reported as
                // consumed.
                edgeEffect.onPull(deltaDistance, displacement);
                return 0;
            }
        }
    }
}
