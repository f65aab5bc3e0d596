/*
 * Keeps pooling-container state on Android views through view tags. One tag flags a view as a
 * pooling container, and another holds a per-view ItemList that getHolder creates on first access.
 * The release methods call discardLast on those holders, either for a whole view tree or only for
 * a group's direct children.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewGroupKt;
import androidx.core.view.ViewKt;
import androidx.customview.poolingcontainer.R;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

public abstract class PoolingContainerUtils {
    public static final int IS_POOLING_CONTAINER_TAG = R.id.is_pooling_container_tag;
    public static final int POOLING_LISTENER_HOLDER_TAG = R.id.pooling_container_listener_holder_tag;

    /**
     * Calls discardLast on the holder of every view that getAllViews yields. Views without a
     * holder get an empty one created first.
     */
    public static final void releaseViewTree(View view) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        Iterator<View> it = ViewKt.getAllViews(view).iterator();
        while (it.hasNext()) {
            getHolder(it.next()).discardLast();
        }
    }

    /**
     * Only the direct children are visited, not the group itself and not deeper descendants.
     */
    public static final void releaseChildren(ViewGroup viewGroup) {
        Intrinsics.checkNotNullParameter(viewGroup, "<this>");
        Iterator<View> it = ViewGroupKt.getChildren(viewGroup).iterator();
        while (it.hasNext()) {
            getHolder(it.next()).discardLast();
        }
    }

    /**
     * An empty ItemList is attached on first access, so later calls for the same view return that
     * same holder.
     */
    public static final ItemList getHolder(View view) {
        ItemList holder = (ItemList) view.getTag(POOLING_LISTENER_HOLDER_TAG);
        if (holder == null) {
            holder = new ItemList();
            view.setTag(POOLING_LISTENER_HOLDER_TAG, holder);
        }
        return holder;
    }

    public static final void setPoolingContainer(View view, boolean z) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(IS_POOLING_CONTAINER_TAG, Boolean.valueOf(z));
    }
}
