package com.fenvirio.views;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView scroll listener that automatically loads more
 * items when the user scrolls to the bottom of the list. When the user
 * scrolls to the bottom an abstract method {@link #onLoadMore(int, int)} is
 * called and you should request a new page of data from your data source.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Default is 0
     */
    private int visibleThreshold = 0;

    /**
     * Page that was loaded last
     */
    private int currentPage = 0;

    /**
     * Page to go back to when the list is reset
     */
    private int startingPageIndex = 0;

    /**
     * The value of totalItemCount when the last load was judged finished.
     */
    private int previousTotal = 0;
    /**
     * Starts true, so no load fires until that value first rises above previousTotal.
     */
    private boolean loading = true;
    private LinearLayoutManager layoutManager;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        // Defaults: threshold 0, start page 0.
        this(layoutManager, 0, 0);
    }

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, int visibleThreshold, int startPage) {
        this.layoutManager = layoutManager;
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startPage;
        this.currentPage = startPage;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        int lastVisibleItemIndex = layoutManager.findLastVisibleItemPosition();
        int visibleItemCount = view.getChildCount();
        int totalItemCount = layoutManager.getItemCount();

        // Fewer items than before, reset
        if (totalItemCount < previousTotal) {
            // A drop below the last recorded value sends paging back to the starting page.
            this.currentPage = this.startingPageIndex;
            this.previousTotal = totalItemCount;

            // List emptied, wait for the first load
            if (totalItemCount == 0) {
                // At zero, the next rise is treated as the first load finishing.
                this.loading = true;
            }
        }

        // Finished loading?
        if (loading && (totalItemCount > previousTotal)) {
            // A rise past the last value ends loading and moves to the next page. Example: start
            // page 0 and a value of 20 give page 1, previousTotal 20.
            loading = false;
            previousTotal = totalItemCount;
            currentPage++;
        }

        // Threshold reached, load more
        if (!loading && (totalItemCount - visibleItemCount) <= (lastVisibleItemIndex + visibleThreshold)) {
            onLoadMore(currentPage + 1, totalItemCount);
            // Set after the call, so onLoadMore runs once until the value rises again.
            loading = true;
        }
    }

    /**
     * page is one past the current page; totalItemsCount receives totalItemCount.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);
}
