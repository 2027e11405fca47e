// Stand-in for advrecyclerview's DraggableItemWrapperAdapter: while an item is dragged it shows
// the list as if the item were already at the position under the finger, sets the drag state
// flags on draggable view holders before each bind, and on the drop calls onMoveItem.
package com.h6ah4i.android.widget.advrecyclerview.draggable;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.BaseWrapperAdapter;

@SuppressWarnings({"rawtypes", "unchecked"})
class DraggableItemWrapperAdapter extends BaseWrapperAdapter<RecyclerView.ViewHolder> {
    private static final int STATE_FLAG_DRAGGING = 1;
    private static final int STATE_FLAG_IS_ACTIVE = 1 << 1;
    private static final int STATE_FLAG_IS_IN_RANGE = 1 << 2;
    private static final int STATE_FLAG_IS_UPDATED = 1 << 31;

    private final RecyclerViewDragDropManager mDragDropManager;
    private DraggableItemAdapter mDraggableItemAdapter;
    private int mFromPosition = RecyclerView.NO_POSITION;
    private int mToPosition = RecyclerView.NO_POSITION;
    private ItemDraggableRange mRange;

    DraggableItemWrapperAdapter(RecyclerViewDragDropManager manager, RecyclerView.Adapter adapter) {
        super(adapter);
        if (!(adapter instanceof DraggableItemAdapter)) {
            throw new IllegalArgumentException("adapter does not implement DraggableItemAdapter");
        }
        mDragDropManager = manager;
        mDraggableItemAdapter = (DraggableItemAdapter) adapter;
    }

    boolean isDragging() {
        return mFromPosition != RecyclerView.NO_POSITION;
    }

    int getDraggingPosition() {
        return mToPosition;
    }

    boolean canStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        return mDraggableItemAdapter != null && mDraggableItemAdapter.onCheckCanStartDrag(holder, position, x, y);
    }

    void startDrag(RecyclerView.ViewHolder holder, int position) {
        ItemDraggableRange range = mDraggableItemAdapter.onGetItemDraggableRange(holder, position);
        // The adapter's range is used as given, even one that reaches past the list or leaves out
        // the dragged position; the library instead throws IllegalStateException for such a range.
        mRange = range != null ? range : new ItemDraggableRange(0, Math.max(0, getItemCount() - 1));
        mFromPosition = position;
        mToPosition = position;
        notifyDataSetChanged();
    }

    void moveTo(int position) {
        position = Math.max(mRange.getStart(), Math.min(mRange.getEnd(), position));
        if (position != mToPosition) {
            mToPosition = position;
            notifyDataSetChanged();
        }
    }

    void finishDrag(boolean result) {
        int from = mFromPosition;
        int to = mToPosition;
        mFromPosition = RecyclerView.NO_POSITION;
        mToPosition = RecyclerView.NO_POSITION;
        mRange = null;
        if (result && from != to) {
            mDraggableItemAdapter.onMoveItem(from, to);
        }
        notifyDataSetChanged();
    }

    private int toOriginalPosition(int position) {
        if (!isDragging()) {
            return position;
        }
        if (position == mToPosition) {
            return mFromPosition;
        }
        if (mFromPosition < mToPosition && position >= mFromPosition && position < mToPosition) {
            return position + 1;
        }
        if (mFromPosition > mToPosition && position > mToPosition && position <= mFromPosition) {
            return position - 1;
        }
        return position;
    }

    @Override
    protected void onHandleWrappedAdapterChanged() {
        if (isDragging()) {
            mDragDropManager.cancelDrag();
        } else {
            super.onHandleWrappedAdapterChanged();
        }
    }

    @Override
    protected void onRelease() {
        mDraggableItemAdapter = null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AbstractDraggableItemViewHolder) {
            int flags = 0;
            if (isDragging()) {
                flags = STATE_FLAG_DRAGGING;
                if (position == mToPosition) {
                    flags |= STATE_FLAG_IS_ACTIVE;
                }
                if (position >= mRange.getStart() && position <= mRange.getEnd()) {
                    flags |= STATE_FLAG_IS_IN_RANGE;
                }
            }
            AbstractDraggableItemViewHolder draggable = (AbstractDraggableItemViewHolder) holder;
            if (((draggable.getDragStateFlags() ^ flags) & ~STATE_FLAG_IS_UPDATED) != 0) {
                flags |= STATE_FLAG_IS_UPDATED;
            }
            draggable.setDragStateFlags(flags);
        }
        super.onBindViewHolder(holder, toOriginalPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(toOriginalPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(toOriginalPosition(position));
    }
}
