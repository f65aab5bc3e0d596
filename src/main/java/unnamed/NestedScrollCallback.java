package unnamed;

import android.view.View;

public interface NestedScrollCallback extends NestedScrollParent {
	/**
	 * nested scroll report with consumed and unconsumed distances, an input type and an output
	 * array
	 */
	void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed);
}
