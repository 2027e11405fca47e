package com.fenvirio.app.favorites;

/**
 * The ordered favorites that the edit list shows, removes and moves.
 */
public abstract class FavoriteData {

    public abstract int size();

    public abstract FavoriteEntry getItem(int position);

    public abstract void move(int fromPosition, int toPosition);

    public abstract void remove(int position);

    /**
     * One favorite as a row shows it.
     */
    public abstract static class FavoriteEntry {

        public abstract long getId();

        public abstract String getTitle();

        public abstract String getSubtitle();

        public abstract String getTaskName();

        public abstract int getDisplayOrder();
    }
}
