// Stand-in for advrecyclerview's DraggableItemAdapter: the adapter side of drag and drop, asked
// whether a touch may start a drag, for the range an item may move in, and told of the move.
package com.h6ah4i.android.widget.advrecyclerview.draggable;

import androidx.recyclerview.widget.RecyclerView;

public interface DraggableItemAdapter<T extends RecyclerView.ViewHolder> {
    boolean onCheckCanStartDrag(T holder, int position, int x, int y);

    ItemDraggableRange onGetItemDraggableRange(T holder, int position);

    void onMoveItem(int fromPosition, int toPosition);
}
