/*
 * Holds fixed integer attribute identifiers, one for each named RecyclerView attribute. Because
 * they are static final ints, they are inlined into any class that references them at compile
 * time, so changing a value means recompiling those classes.
 */
package unnamed;

public abstract class RecyclerViewAttrs {
    public final static int fastScrollEnabled=2130969088;
    public final static int fastScrollHorizontalThumbDrawable=2130969089;
    public final static int fastScrollHorizontalTrackDrawable=2130969090;
    public final static int fastScrollVerticalThumbDrawable=2130969091;
    public final static int fastScrollVerticalTrackDrawable=2130969092;
    public final static int layoutManager=2130969262;
    public final static int recyclerViewStyle=2130969735;
    public final static int reverseLayout=2130969742;
    public final static int spanCount=2130969812;
    public final static int stackFromEnd=2130969827;
}
