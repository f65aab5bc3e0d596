/*
 * Holds back heart-rate callbacks: onNewHeartRateData stores every field except the value, and
 * forwardIfKeyMatches later sends those stored fields with a new value to target, only when its
 * key equals the stored one, so the two calls must come in that order.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.EnumSet;

public class ChangeFilter implements HeartRatePcc.HeartRateReceiver {
    public HeartRatePcc.HeartRateReceiver target;
    public int flags;
    public HeartRatePcc.DataState source;
    public EnumSet sets;
    public long key;
    public long lastKey;

    public ChangeFilter(HeartRatePcc.HeartRateReceiver target) {
        // Until any data arrives, only key -1 matches, and it forwards null sets and source.
        this.key = -1L;
        this.lastKey = -1L;
        this.target = target;
    }

    @Override
    public void onNewHeartRateData(long key, EnumSet sets, int flags, long lastKey, BigDecimal value, HeartRatePcc.DataState source) {
        this.key = key;
        this.sets = sets;
        this.flags = flags;
        this.lastKey = lastKey;
        this.source = source;
    }

    /**
     * The sets argument is not read; the stored sets are sent instead.
     */
    public void forwardIfKeyMatches(long key, EnumSet sets, BigDecimal value) {
        if (key == this.key) {
            this.target.onNewHeartRateData(this.key, this.sets, this.flags, this.lastKey, value, this.source);
        }

    }
}
