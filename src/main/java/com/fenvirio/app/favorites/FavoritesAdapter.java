/*
 * Binds FavoriteData entries to list rows with a drag handle and a delete button, and implements
 * the drag-drop adapter interface. A drag that starts on the handle ends in onMoveItem, which
 * reorders the data through FavoriteData.move, and the delete button removes through
 * FavoriteData.remove. Both change the data before notifying the list, and setData swaps in fresh
 * data from the loader.
 */
package com.fenvirio.app.favorites;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;

import com.fenvirio.R;
import app.helper.AnalyticsTracker;
import app.helper.ViewUtils;

import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;

class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder>
        implements com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter<FavoritesAdapter.FavoriteViewHolder> {

    private Context context;
    private FavoriteData favorites;

    public static class FavoriteViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder {
        public FrameLayout container;
        public View dragHandle;
        public View deleteButton;
        public TextView titleView;
        public TextView subtitleView;

        public FavoriteViewHolder(View itemView) {
            super(itemView);
            container = (FrameLayout) itemView.findViewById(R.id.container);
            dragHandle = itemView.findViewById(R.id.drag_handle);
            deleteButton = itemView.findViewById(R.id.delete);
            titleView = (TextView) itemView.findViewById(android.R.id.text1);
            subtitleView = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }

    public FavoritesAdapter(Context context, FavoriteData favorites) {
        this.context = context;
        this.favorites = favorites;

        // Row ids come from getItemId, the favorite's database id, so a row keeps its id as it
        // moves.
        setHasStableIds(true);
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_favorite_task_edit, parent, false);
        return new FavoriteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FavoriteViewHolder holder, final int position) {
        final FavoriteData.FavoriteEntry item = favorites.getItem(position);
        holder.titleView.setText(item.getTitle());
        // The task name is passed as the prefix, so only the part of the subtitle after it, such
        // as " (Acme)", gets the light style.
        SpannableString str = FavoriteList.createSubtitle(holder.subtitleView.getContext(), item.getTaskName(), item.getSubtitle());
        holder.subtitleView.setText(str, TextView.BufferType.SPANNABLE);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, because
                // earlier moves or deletions may have shifted the row; NO_POSITION means the row
                // no longer has a place in the adapter.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                favorites.remove(pos);
                notifyItemRemoved(pos);
                notifyDataSetChanged();
                AnalyticsTracker.trackEvent(context, "removed_some_favorites", "ui_action");
            }
        });

        final int flags = holder.getDragStateFlags();
        // The background changes only when the top bit of the drag state flags is set; bit value 2
        // takes precedence over bit value 1, and with neither set the normal background is used.
        if ((flags & 0x80000000) != 0) {
            int bgResId;

            if ((flags & 2) != 0) {
                bgResId = R.drawable.bg_item_dragging_active_state;

                // clear the drawable state of the dragged item's foreground
                ViewUtils.resetDrawableState(holder.container.getForeground());
            } else if ((flags & 1) != 0) {
                bgResId = R.drawable.bg_item_dragging_state;
            } else {
                bgResId = R.drawable.bg_item_normal_state;
            }

            holder.container.setBackgroundResource(bgResId);
        }
    }

    @Override
    public long getItemId(int position) {
        return favorites.getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Entries built by FavoriteList.itemFromCursor all have display order 0, so those rows
        // share one view type.
        return favorites.getItem(position).getDisplayOrder();
    }

    @Override
    public int getItemCount() {
        return favorites.size();
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Equal positions skip both the data write and the notification.
        if (fromPosition == toPosition) {
            return;
        }

        // The data is reordered before notifyItemMoved() is called, so the list sees the new order.
        favorites.move(fromPosition, toPosition);

        notifyItemMoved(fromPosition, toPosition);
        AnalyticsTracker.trackEvent(context, "reordered_favorite", "ui_action");
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(FavoriteViewHolder holder, int position) {
        // Returning null sets no range, so an item may be dropped anywhere in the list.
        return null;
    }

    @Override
    public boolean onCheckCanStartDrag(FavoriteViewHolder holder, int position, int x, int y) {
        final View containerView = holder.container;
        final View dragHandleView = holder.dragHandle;

        // Converts the touch point to coordinates relative to the container. The translation from
        // ViewCompat is rounded by adding 0.5 and truncating. For example, left 10 and 3.6 give an
        // offset of 14, so a touch at x 50 becomes 36.
        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        // Only touches inside the drag handle start a drag; touches elsewhere on the row do not.
        return ViewUtils.isPointInView(dragHandleView, x - offsetX, y - offsetY);
    }

    /**
     * Replaces the data wholesale and then calls notifyDataSetChanged().
     */
    public void setData(FavoriteData data) {
        // The adapter reads only through favorites, so the new data takes effect on the rebind
        // that follows.
        favorites = data;
        notifyDataSetChanged();
    }

}
