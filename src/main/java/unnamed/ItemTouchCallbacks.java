package unnamed;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 拖动状态回调
 *
 */
public interface ItemTouchCallbacks {

    /**
     * 当拖动状态的item 被选中
     *
     */
    void onSelected(View itemView);

    /**
     * 当松手后，回到了原来的位置
     *
     */
    void onClearView(View itemView);


    /**
     * 当激活拖拽时，后台的item被绘制的回调
     */
    void onChildDrawOver(Canvas c, RecyclerView recyclerView,
                         View viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive);

    /**
     * 被激活的拖动条目的绘制
     */
    void onChildDraw(Canvas c, RecyclerView recyclerView, View itemView,
                     float dX, float dY, int actionState, boolean isCurrentlyActive);
}
