package com.fenvirio.app.favorites;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import c.f.m.s;

import com.fenvirio.R;
import app.helper.AnalyticsTracker;
import com.common.helper.Toaster;

import d.d.a.a.a.c.i_2;

/**
 * Binds FavoriteData rows to editable rows. Deletions and moves go straight to the data object,
 * which stores them.
 */
class FavoritesAdapter extends RecyclerView.g_2<FavoritesAdapter.FavoriteViewHolder>
        implements d.d.a.a.a.c.d_2<FavoritesAdapter.FavoriteViewHolder> {

    private Context context;
    private FavoriteData favorites;

    public static class FavoriteViewHolder extends d.d.a.a.a.e.a {
        public FrameLayout u;
        public View v;
        public View w;
        public TextView x;
        public TextView y;

        public FavoriteViewHolder(View itemView) {
            super(itemView);
            u = (FrameLayout) itemView.findViewById(R.id.container);
            v = itemView.findViewById(R.id.drag_handle);
            w = itemView.findViewById(R.id.delete);
            x = (TextView) itemView.findViewById(android.R.id.text1);
            y = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }

    public FavoritesAdapter(Context context, FavoriteData favorites) {
        this.context = context;
        this.favorites = favorites;

        y(true);
    }

    @Override
    public FavoriteViewHolder r(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_favorite_task_edit, parent, false);
        return new FavoriteViewHolder(view);
    }

    @Override
    public void p(FavoriteViewHolder holder, final int position) {
        final FavoriteData.FavoriteEntry item = favorites.getItem(position);
        holder.x.setText(item.getTitle());
        SpannableString str = FavoriteList.createSubtitle(holder.y.getContext(), item.getTaskName(), item.getSubtitle());
        holder.y.setText(str, TextView.BufferType.SPANNABLE);
        holder.w.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is removed from the data first, and the list is then told about the same
                // position.
                favorites.remove(position);
                n(position);
                k();
                AnalyticsTracker.trackEvent(context, "removed_some_favorites", "ui_action");
            }
        });

        final int flags = holder.a();
        // The background is changed only when bit 0x80000000 is set. Bit 2 takes precedence over
        // bit 1, and with neither set the normal background is used.
        if ((flags & 0x80000000) != 0) {
            int bgResId;

            if ((flags & 2) != 0) {
                bgResId = R.drawable.bg_item_dragging_active_state;

                // clear the drawable state of the dragged item's foreground
                Toaster.clearDrawableState(holder.u.getForeground());
            } else if ((flags & 1) != 0) {
                bgResId = R.drawable.bg_item_dragging_state;
            } else {
                bgResId = R.drawable.bg_item_normal_state;
            }

            holder.u.setBackgroundResource(bgResId);
        }
    }

    @Override
    public long g(int position) {
        return favorites.getItem(position).getId();
    }

    @Override
    public int h(int position) {
        return favorites.getItem(position).getDisplayOrder();
    }

    @Override
    public int f() {
        return favorites.size();
    }

    @Override
    public void a(int fromPosition, int toPosition) {
        // A same-position move returns early, so no order rewrite or analytics event happens.
        if (fromPosition == toPosition) {
            return;
        }

        // The data is reordered before l() is called, so the list sees the new order.
        favorites.move(fromPosition, toPosition);

        l(fromPosition, toPosition);
        AnalyticsTracker.trackEvent(context, "reordered_favorite", "ui_action");
    }

    @Override
    public i_2 b(FavoriteViewHolder holder, int position) {
        return null;
    }

    @Override
    public boolean c(FavoriteViewHolder holder, int position, int x, int y) {
        final View containerView = holder.u;
        final View dragHandleView = holder.v;

        // Converts the touch point to coordinates relative to the container. The value from s.G or
        // s.H is rounded by adding 0.5 and truncating. For example, left 10 and 3.6 give an offset
        // of 14, so a touch at x 50 becomes 36.
        final int offsetX = containerView.getLeft() + (int) (s.G(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (s.H(containerView) + 0.5f);

        return Toaster.hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    /**
     * Replaces the data wholesale and then calls k().
     */
    public void G(FavoriteData data) {
        favorites = data;
        k();
    }

}
