/*
 * Shows one tab of invoices from a loader-backed cursor, open when invoiceStatus is 0 and closed
 * otherwise, while background jobs fill the local store page by page. Each finished load swaps the
 * cursor into InvoiceAdapter, recomputes syncLimit as the number of 50-row pages already held, and
 * picks the empty, waiting or populated layout; the first load also requests page 1. Results
 * arrive on the Otto bus, which the fragment listens to only between onResume and onPause. A
 * successful page restarts the loader and chains requests up to syncLimit, and scrolling to the
 * end asks for the page after syncLimit. The open tab also shows a header of outstanding totals
 * per currency.
 */
package com.fenvirio.app;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.fenvirio.R;
import com.fenvirio.db.HarvestContentProvider;
import com.fenvirio.models.Account;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.v2.InvoicesStub;
import com.fenvirio.views.DividerItemDecoration;
import com.fenvirio.views.EndlessRecyclerViewScrollListener;

import app.helper.AppPreferences;
import app.helper.InputFormatter;
import app.helper.ViewUtils;
import app.model.BaseResult;
import app.common.model.FetchInvoicesRequest;
import app.model.InvoicePageResult;
import app.model.InvoiceSummaryResult;
import app.sync.tasks.InvoicesPageTask;
import app.sync.tasks.InvoiceSummaryTask;

import com.squareup.otto.Subscribe;

public class InvoiceListFragment extends SnackbarFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    RecyclerView recyclerView;
    InvoiceAdapter adapter;
    View headerView;
    TextView headerTotal;
    View emptyView;
    TextView emptyTitle;
    TextView emptyMessage;
    ContentLoadingProgressBar progressBar;
    View moreProgress;

    SwipeRefreshLayout swipeRefresh;

    private InputFormatter currencyFormatter;

    private int invoiceStatus;
    private boolean isOpenTab;

    /**
     * MAX_VALUE lets scrolling request more pages until a page result reports the real count.
     */
    private int totalPages = Integer.MAX_VALUE;
    /**
     * Number of 50-row pages the last loaded cursor covers, rounded up; onLoadFinished sets it,
     * and both page chaining and scroll paging read it.
     */
    private int syncLimit = 1;
    /**
     * Saved across recreation, so the page-1 request in onLoadFinished is made only once per
     * fragment state.
     */
    private boolean syncStarted = false;
    private boolean summaryFetched = false;

    EndlessRecyclerViewScrollListener scrollListener;

    private enum ViewState {
        INITIALIZING, EMPTY, POPULATED
    }

    private void requestPage(int pageNum) {
        // Results arrive later through the bus, so a detached fragment queues nothing. The page
        // size of 50 must stay equal to the divisor used for syncLimit in onLoadFinished.
        if (isAdded()) {
            HarvestLog.logi("requesting invoices page " + pageNum);
            RequestQueueHolder.getRequestQueue().addJobInBackground(
                    new InvoicesPageTask(invoiceStatus == 0, pageNum, 50));
        }
    }

    private void handleScrollEnd(int scrollPage, int totalCount) {
        int count = totalCount;

        HarvestLog.logi("SCROLL END >> scrollPage=" + scrollPage + " total=" + totalCount + " totalPages=" + totalPages + " pageSyncLimit=" + syncLimit);
        // A count of 0 or 1 row requests nothing. Example: with 120 cached rows syncLimit is 3, so
        // the next page is 4, and it is requested only while 4 ≤ totalPages.
        if (count > 1) {
            // the next page follows the pages already loaded into the cursor
            int nextPage = syncLimit + 1;
            if (nextPage <= totalPages) {
                moreProgress.setVisibility(View.VISIBLE);
                requestPage(nextPage);
            }
        }
    }

    private void fetchSummary(boolean forceRefresh) {
        // A cached summary is drawn straight away so the header is not blank while the job runs.
        InvoicesStub cachedSummary = AppPreferences.getOutstandingInvoicesSummary(getActivity());
        if (cachedSummary != null) {
            showSummary(cachedSummary);
        }
        if (!summaryFetched || forceRefresh) {
            RequestQueueHolder.getRequestQueue().addJobInBackground(
                    new InvoiceSummaryTask());
        }
    }

    @Subscribe
    public void onFetchInvoicesRequest(FetchInvoicesRequest action) {
        // start fresh
        if (isOpenTab) {
            fetchSummary(true);
        }
        requestPage(1);
    }

    @Subscribe
    public void onInvoiceSummaryFetched(InvoiceSummaryResult result) {
        if (isOpenTab) {
            if (result.success) {
                summaryFetched = true;
                showSummary(result.summary);
            } else {
                handleFetchError(result);
            }
        }
    }

    /**
     * Restarting the loader after reporting the error makes onLoadFinished run again, which clears
     * the refresh spinner and settles the view state from whatever rows are stored.
     */
    private void handleFetchError(BaseResult result) {
        handleResult(result, false);
        getLoaderManager().restartLoader(0, null, this);
    }

    @Subscribe
    public void onInvoicesFetched(InvoicePageResult result) {
        // we only care that our invoice state is matched
        if (result.stateFilter == invoiceStatus) {
            if (result.success) {
                totalPages = result.page.totalPages;
                getLoaderManager().restartLoader(0, null, this);

                if (result.page.nextPage != null && result.page.nextPage <= syncLimit) {
                    requestPage(result.page.nextPage);
                }
            } else {
                handleFetchError(result);
            }
        }
    }

    public static InvoiceListFragment newInstance(int invoiceStatus) {
        InvoiceListFragment fragment = new InvoiceListFragment();
        Bundle bundle = new Bundle();
        // Key must match the one read in onCreate.
        bundle.putInt("INVOICE_STATUS", invoiceStatus);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Keys must match those written in onSaveInstanceState. A null bundle keeps the field defaults.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            syncStarted = savedInstanceState.getBoolean("SYNC_STARTED");
            summaryFetched = savedInstanceState.getBoolean("SUMMARY_FETCHED");
            totalPages = savedInstanceState.getInt("TOTAL_PAGES");
        }
    }

    /**
     * INITIALIZING hides the list and the empty view behind the spinner, EMPTY shows the empty
     * message, and POPULATED shows the list plus, on the open tab only, the totals header.
     */
    private void updateViewState(ViewState viewState) {
        switch (viewState) {
            case INITIALIZING:
                progressBar.show();
                moreProgress.setVisibility(View.GONE);
                emptyView.setVisibility(View.INVISIBLE);
                headerView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.INVISIBLE);
                break;
            case EMPTY:
                emptyView.setVisibility(View.VISIBLE);
                progressBar.hide();
                moreProgress.setVisibility(View.GONE);
                headerView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                break;
            case POPULATED:
                emptyView.setVisibility(View.INVISIBLE);
                progressBar.hide();
                moreProgress.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                if (isOpenTab) {
                    headerView.setVisibility(View.VISIBLE);
                }
        }
    }

    private void showSummary(InvoicesStub summary) {
        // Whether the header shows depends on the invoices list, while the text comes from totals.
        if (summary.invoices.size() == 0) {
            headerView.setVisibility(View.GONE);
        } else {
            // construct total string. "{symbol}{balance} {code}\n{symbol}{balance} {code}\n..."
            StringBuilder totalBuilder = new StringBuilder();
            // index counts totals from 1 so a newline goes between lines but not after the last.
            // Example: with two currencies the text has two lines, each with symbol, amount, a
            // space and the currency code; with one currency it is just symbol and amount.
            int index = 1;
            for (InvoicesStub.Total total : summary.totals) {
                totalBuilder.append(total.currencySymbol);
                totalBuilder.append(currencyFormatter.formatDecimal(total.dueAmount));
                // omit the currency code if there is only one type of currency in the totals
                if (summary.totals.size() > 1) {
                    totalBuilder.append(" ");
                    totalBuilder.append(total.currencyCode);
                }
                if (index < summary.totals.size()) {
                    totalBuilder.append("\n");
                }
                index++;
            }
            headerTotal.setText(totalBuilder.toString());
            headerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so bus events are handled only while the
        // fragment is resumed.
        BusHolder.bus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the loader restart lets this fragment receive the page results that
        // the resulting onLoadFinished may request.
        BusHolder.bus().register(this);
        getLoaderManager().restartLoader(0, null, this); // fire a load
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("SYNC_STARTED", syncStarted);
        outState.putBoolean("SUMMARY_FETCHED", summaryFetched);
        outState.putInt("TOTAL_PAGES", totalPages);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restored before anything reads syncStarted or totalPages.
        restoreState(savedInstanceState);

        Account currentAccount = HarvestApplication.getCurrentAccount();

        emptyTitle.setText(getString(R.string.no_invoices_fmt, (invoiceStatus == 0 ? "open" : "closed")));
        emptyMessage.setText(
                getString(R.string.invoices_empty_fmt, currentAccount.getSubdomain() + "." + HarvestApplication.domain));

        // When the preferences report no invoices at all, a general message replaces the
        // open/closed title and the extra message is shown.
        if (!AppPreferences.hasInvoices(getActivity())) {
            emptyTitle.setText(R.string.invoices_empty);
            emptyMessage.setVisibility(View.VISIBLE);
        }

        currencyFormatter = new InputFormatter();

        adapter = new InvoiceAdapter(getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), 1));
        recyclerView.setAdapter(adapter);
        // scrollListener is built in onCreateView, which therefore has to run first.
        recyclerView.addOnScrollListener(scrollListener);
        if (isOpenTab) {
            fetchSummary(false);
        } else {
            headerView.setVisibility(View.GONE);
        }

        updateViewState(ViewState.INITIALIZING);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        adapter.swapCursor(cursor);
        // Example: 120 rows give 120 / 50 = 2, plus 1 for the 20-row remainder, so syncLimit is 3;
        // 100 rows give exactly 2, and 0 rows give 0.
        int i = cursor.getCount();
        this.syncLimit = (i / 50) + ((i % 50) > 0 ? 1 : 0);
        HarvestLog.logi("count = " + i + " sync limit = " + syncLimit);
        swipeRefresh.setRefreshing(false);
        // Zero rows show the spinner until page 1 has been requested once, and the empty message
        // after that.
        updateViewState(i == 0 && this.syncStarted ? ViewState.EMPTY
                : (i == 0) ? ViewState.INITIALIZING : ViewState.POPULATED);

        // syncStarted is set after the request and saved in onSaveInstanceState, so this page-1
        // request is not repeated on later loads or after recreation.
        if (!this.syncStarted) {
            requestPage(1);
            this.syncStarted = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onResume restarts this same loader id 0, so both calls manage one cursor.
        getLoaderManager().initLoader(0, null, this); // init
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return HarvestContentProvider.invoicesByState(getActivity(), invoiceStatus == 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        invoiceStatus = getArguments().getInt("INVOICE_STATUS");
        // used for the summary header and refresh handling
        isOpenTab = invoiceStatus == 0;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Clears the adapter so it stops reading the cursor the loader is discarding.
        adapter.swapCursor(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invoice_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        headerView = view.findViewById(R.id.header);
        headerTotal = (TextView) view.findViewById(R.id.header_total);
        emptyView = view.findViewById(R.id.empty);
        emptyTitle = (TextView) view.findViewById(R.id.empty_title);
        emptyMessage = (TextView) view.findViewById(R.id.empty_msg);
        progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progress);
        moreProgress = view.findViewById(R.id.progress_more);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                BusHolder.bus().post(new FetchInvoicesRequest());
            }
        });
        ViewUtils.setRefreshColors(swipeRefresh);

        ViewUtils.padViewToCenter(view, emptyView, emptyView, -48);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // Paging relies on syncLimit in handleScrollEnd, not on the page number this listener
        // tracks.
        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                handleScrollEnd(page, totalItemsCount);
            }
        };

        return view;
    }
}
