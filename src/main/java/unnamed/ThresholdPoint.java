/*
 * Track point that keeps sparse per-index float thresholds in a singly linked list, newest first.
 * getThreshold walks the list for the index and falls back to DEFAULT_THRESHOLDS when nothing
 * matches or no list exists. maxIndex tracks the largest index added.
 */
package unnamed;

public class ThresholdPoint extends TrackPoint2 implements Cloneable {

    public static class Threshold{
        public Threshold n;
        public final int i;
        public final float v;
        public Threshold(int i, float v){
            this.i = i;
            this.v = v;
        }
        public float valueFor(int index){
            // New nodes are prepended, so for a repeated index the most recently added value wins.
            if (this.i==index) return this.v;
            if (n==null) return DEFAULT_THRESHOLDS[index];
            return n.valueFor(index);
        }
    }

    public static final float[] DEFAULT_THRESHOLDS = new float[]{-1,-1,-273.16f,-1,-1,-1};

    public float getThreshold(int index){
        if (thresholds != null){
            return thresholds.valueFor(index);
        } else {
            return DEFAULT_THRESHOLDS[index];
        }
    }

    public boolean hasThresholds(){
        return thresholds != null;
    }

    public void addThreshold(int i, float v){
        Threshold nt = new Threshold(i, v);
        if (this.thresholds == null) this.thresholds = nt;
        else {
            nt.n = this.thresholds;
            this.thresholds = nt;
        }
        // maxIndex starts at 0, so adding index 0 never changes it.
        if (i > this.maxIndex) this.maxIndex = i;
    }

    public void addThresholds(float[] newTresholds){
        for(int i = 0; i< newTresholds.length; i++){
            // Only values above the default for their slot are stored. newTresholds may have at
            // most six entries, the length of DEFAULT_THRESHOLDS, because each index reads that
            // array.
            if (newTresholds[i]> DEFAULT_THRESHOLDS[i]) {
                addThreshold(i, newTresholds[i]);
            }
        }
    }

    public Threshold  thresholds;
    public int maxIndex;

    public ThresholdPoint(double lat, double lon, float alt, long time) {
        super(lat, lon, alt, time);
    }

    public ThresholdPoint(double lat, double lon, float alt, long time, TrackPoint2 source) {
        super(lat, lon, alt, time, source);
    }

    @Override
    public ThresholdPoint clone(){
        return (ThresholdPoint)super.clone();
    }

    public Threshold getThresholds() {
        return thresholds;
    }

    public int getMaxIndex() {
        return maxIndex;
    }
}
