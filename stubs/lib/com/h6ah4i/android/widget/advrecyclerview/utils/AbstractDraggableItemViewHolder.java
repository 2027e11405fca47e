// Stand-in for advrecyclerview's AbstractDraggableItemViewHolder: a view holder that carries the
// drag state flags the drag-and-drop wrapper sets before each bind.
package com.h6ah4i.android.widget.advrecyclerview.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractDraggableItemViewHolder extends RecyclerView.ViewHolder {
    private int mDragStateFlags;

    public AbstractDraggableItemViewHolder(View itemView) {
        super(itemView);
    }

    public void setDragStateFlags(int flags) {
        mDragStateFlags = flags;
    }

    public int getDragStateFlags() {
        return mDragStateFlags;
    }
}
