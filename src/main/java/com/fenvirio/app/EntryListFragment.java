/*
 * Shows one date's day entries (view type 0), or the expenses of the week holding that date (any
 * other type), in a list with pull-to-refresh, an empty-state flipper and a footer row. Each
 * reload reads the local database in LoadEntriesTask off the main thread. Its result first sets
 * the submit menu state, then goes to onLoadFinished, which fills the adapter, picks the empty
 * state, updates the total and manages timer notifications. Server syncs start from onResume, from
 * pull-to-refresh and from some broadcasts, and broadcasts about updated data trigger reloads.
 * Between onResume and onPause the fragment listens on the shared bus for sync status and timer
 * ticks.
 */
package com.fenvirio.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvirio.R;
import api.request.NetworkHelper;
import app.helper.AppPreferences;
import app.helper.EntryMenuHelper;
import app.helper.InputFormatter;
import app.helper.TimesheetApproval;
import app.helper.ViewUtils;
import app.helper.WeekDates;
import app.model.DateHolder;
import app.model.EmptyHolder;
import app.model.FlagHolder;
import com.fenvirio.app.notification.TimerNotificationService;
import app.format.DateFormats;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.Expense;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.PersistedEntity;
import com.fenvirio.models.Project;
import com.fenvirio.models.Quotations;
import com.fenvirio.models.SyncStubDayEntry;
import com.fenvirio.models.SyncStubExpense;
import com.j256.ormlite.dao.Dao;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.LocalDate;

public class EntryListFragment extends BroadcastFragment {

    /**
     * Settings for the submit menu item produced by a load; a fresh instance is hidden and
     * disabled, and titled for submitting for approval.
     */
    public static class MenuState {
        public boolean visible;
        public boolean enabled;
        public int titleRes = R.string.submit_for_approval;
    }

    /**
     * Everything one background load hands back to the main thread: a new adapter over the
     * entries, the entries themselves, the submit menu state, and whether a sync stub was found
     * for an empty result.
     */
    public static class LoadResult {
        public TimesheetAdapter adapter;
        public List<PersistedEntity> entries;
        public MenuState menuState;
        public boolean stubFound;
    }

    /**
     * Static so the task holds no fragment reference of its own; the anonymous subclass in reload
     * adds the callback that reaches the fragment.
     */
    private static class LoadEntriesTask extends AsyncTask<String, Void, LoadResult> {

        private Context context;
        private int viewType;

        public LoadEntriesTask(Context context, int viewType) {
            this.context = context;
            this.viewType = viewType;
        }

        /**
         * url[0] is the ISO date string passed to execute. stubFound stays true whenever rows were
         * found, so only an empty result can report false.
         */
        @Override
        protected LoadResult doInBackground(String... url) {
            List<PersistedEntity> entries;
            boolean stubFound = true;
            String date = url[0];
            // Day view reads the entries of that one date. Otherwise the date strings of the week
            // containing it are gathered and the expenses of all those dates are loaded.
            if (viewType == 0) {
                entries = new java.util.ArrayList<PersistedEntity>(HarvestApplication.getDatabaseHelper().getDayEntriesForDate(date));
                if (entries.isEmpty()) {
                    stubFound = SyncStubDayEntry.check(date);
                }
            } else {
                List<String> dates = WeekDates.getWeekDateStrings(WeekDates.parseIsoDate(date));
                entries = new java.util.ArrayList<PersistedEntity>(HarvestApplication.getDatabaseHelper().getExpensesForDates(dates));
                if (entries.isEmpty()) {
                    stubFound = SyncStubExpense.check(date);
                }
            }
            // The adapter is built here even when the fragment already has one; in that case
            // onLoadFinished uses only the entries.
            LoadResult res = new LoadResult();
            res.entries = entries;
            res.adapter = new TimesheetAdapter(context, entries);
            res.stubFound = stubFound;
            res.menuState = new TimesheetApproval(date).getStatus();
            return res;
        }
    }

    private static final String ARG_SPENT_AT_DATE = "ARG_SPENT_AT_DATE";
    private static final String ARG_VIEW_TYPE = "ARG_VIEW_TYPE";

    private TimesheetAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    SwipeRefreshLayout emptyRefreshLayout;
    ListView listView;
    TextView totalView;
    View totalFooter;
    TextView quotationView;
    ViewFlipper flipper;
    private String spentAtDate;
    private LocalDate date;
    private int viewType;
    private boolean hasLoaded;
    View footerView;
    private LoadEntriesTask loadTask;
    private MenuState menuState;
    MenuItem submitItem;

    /**
     * Sums the screen totals of the rows and casts each one to Expense, which only holds outside
     * day view. Each project is refreshed from the database once per call and cached by id. If a
     * refresh fails, the stale project is used and not cached, so the next expense of that project
     * tries again. The first project's currency is the reference, and any other currency ends the
     * sum with "-". The symbol of the last project is used, or "$" when there are no rows.
     * Example: expenses of 12 and 3.5 in one currency give the symbol plus formatDecimal(15.5).
     */
    private String computeTotal() {
        InputFormatter formatter = adapter.getFormatter();
        Dao<Project, Integer> projectDao = HarvestApplication.getDatabaseHelper().getProjectDao();
        SparseArray<Project> projectCache = new SparseArray<>();
        double total = 0;
        String currencyStr = null;
        String symbol = null;
        for (int i = 0, n = adapter.getCount(); i < n; i++) {
            Expense expense = (Expense) adapter.getItem(i);
            Project project = expense.getProject();
            if (projectCache.get(project.getId()) != null) {
                project = projectCache.get(project.getId());
            } else {
                try {
                    projectDao.refresh(project);
                    projectCache.put(project.getId(), project);
                } catch (SQLException e) {
                    HarvestLog.loge(e);
                }
            }
            if (currencyStr == null) {
                currencyStr = project.getCurrency();
            } else if (!currencyStr.equals(project.getCurrency())) {
                return "-";
            }
            symbol = project.getCurrencySymbol();
            total += expense.getScreenTotal(false);
        }
        if (symbol == null) {
            symbol = "$";
        }
        return symbol + formatter.formatDecimal(total);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onCommandServiceStatusChange(FlagHolder flag) {
        // The bus accepts posts from any thread, so stopping both refresh spinners is moved onto
        // the UI thread. Only a disabled flag stops them; an enabled one leaves them as they are.
        if (!flag.getEnabled()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                    emptyRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onTimesheetTick(EmptyHolder tick) {
        // A tick repaints the list and the total only in day view while some row has a running
        // timer. The isDayView check comes first because findActiveTimerIndex casts every row to
        // DayEntry, which would fail on expense rows.
        if (adapter != null && isDayView() && findActiveTimerIndex() >= 0) {
            adapter.notifyDataSetChanged();
            updateTotal();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The submit item opens approval submission for this fragment's date.
        if (item.getItemId() == R.id.submit) {
            SubmitForApprovalActivity.start(getActivity(), spentAtDate);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the adapter index of the first entry with a running timer, or -1. Every item is cast
     * to DayEntry, so callers must be in day view.
     */
    private int findActiveTimerIndex() {
        for (int i = 0; i < adapter.getCount(); i++) {
            DayEntry entry = (DayEntry) adapter.getItem(i);
            if (entry.isTimerActive()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so no bus events reach a paused fragment.
        super.onPause();
        Bus bus = BusHolder.bus();
        bus.unregister(this);
    }

    private void onEntryClicked(AdapterView<?> parent, int position) {
        // The list's adapter covers the footer too, and the footer's data is null, so position
        // maps straight to an item and a footer click lands on the null check.
        PersistedEntity entity = (PersistedEntity) parent.getAdapter().getItem(position);
        if (entity == null) {
            // the footer row carries no entry
            return;
        }
        // A locked entry only shows why it is locked. An unlocked one opens the editor for a day
        // entry or an expense by local id, and any other entity type does nothing.
        if (entity.isLocked()) {
            showLockedDialog(entity);
        } else {
            if (entity instanceof DayEntry) {
                DayEntry entry = (DayEntry) entity;
                EditTimesheetActivity.startForDayEntry(getActivity(), entry.getLocalId());
            } else if (entity instanceof Expense) {
                Expense expense = (Expense) entity;
                EditExpenseActivity.start(getActivity(), expense.getLocalId());
            }
        }
    }

    private boolean isDayView() {
        return viewType == 0;
    }

    /**
     * Day view compares its date string with today's. Other views count as today when today falls
     * in the week of the shown date.
     */
    private boolean isToday() {
        if (isDayView()) {
            return spentAtDate.equals(DateFormats.todayString());
        }
        return WeekDates.getWeekDateStrings(date).contains(DateFormats.todayString());
    }

    /**
     * Acts only when the shown date is today, and always returns false. The smooth path scrolls to
     * the end of the list after a 100 ms delay. The other path jumps straight to the running timer
     * row, if there is one.
     */
    private boolean scrollToTimer(boolean smooth) {
        if (isToday()) {
            if (smooth) {
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPosition(listView.getCount());
                    }
                }, 100);
            } else {
                int activeIndex = findActiveTimerIndex();
                if (activeIndex >= 0) {
                    listView.setSelection(activeIndex);
                }
            }
        }
        return false;
    }

    /**
     * View type 0 shows day entries, anything else shows expenses. spentAtDate is an ISO date
     * string. When it is null, onCreate falls back to today.
     */
    public static EntryListFragment newInstance(int viewType, String spentAtDate) {
        EntryListFragment fragment = new EntryListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_VIEW_TYPE, viewType);
        args.putString(ARG_SPENT_AT_DATE, spentAtDate);
        fragment.setArguments(args);
        return fragment;
    }

    private void onLoadFinished(LoadResult res) {
        // The adapter is created once per view and afterwards only refilled, so the list keeps its
        // position across reloads.
        if (adapter == null) {
            adapter = res.adapter;
            listView.setAdapter(adapter);
        } else {
            adapter.replaceEntries(res.entries);
        }
        // An empty result flips to child 1 only when the network is available and no sync stub
        // exists; offline, or with a stub, it goes to child 0. A non-empty list for today switches
        // to DISPLAY_ALL.
        if (adapter.getCount() == 0) {
            boolean isEmpty = NetworkHelper.isNetworkAvailable(getActivity()) && !res.stubFound;
            setEmptyState(isEmpty);
        } else if (isToday()) {
            adapter.setDisplayMode(TimesheetAdapter.DisplayMode.DISPLAY_ALL);
        }
        updateTotal();
        // Timer notifications and the first scroll to a running timer apply only to day view. The
        // scroll happens only on the first load after the view was created, so later reloads keep
        // the user's position.
        if (isDayView()) {
            if (AppPreferences.isTimerNotificationsEnabled(getActivity())) {
                startTimerNotifications(res.entries);
            }
            if (!hasLoaded) {
                scrollToTimer(false);
            }
        }
        hasLoaded = true;
    }

    private void reload() {
        // Before the first load of this view, the flipper shows the empty state while the load
        // runs.
        if (!hasLoaded) {
            setEmptyState(true);
        }
        // Cancelling the older task keeps its result from being applied, since AsyncTask skips
        // onPostExecute for a cancelled task, so only the newest load reaches onLoadFinished.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadEntriesTask(getActivity(), viewType) {
            @Override
            protected void onPostExecute(LoadResult res) {
                // Results are applied only while isAdded() holds. The menu state is stored before
                // onLoadFinished runs.
                if (EntryListFragment.this.isAdded()) {
                    menuState = res.menuState;
                    updateMenuItem();
                    onLoadFinished(res);
                }
            }
        };
        loadTask.execute(spentAtDate);
    }

    /**
     * Day view fetches the date's entries and passes showErrors on; the expense fetch takes no
     * error flag. force is true only from pull-to-refresh.
     */
    private void syncFromServer(boolean force, boolean showErrors) {
        if (isDayView()) {
            WeekDates.fetchDayEntries(getActivity(), spentAtDate, force, showErrors);
        } else {
            WeekDates.fetchExpenses(getActivity(), spentAtDate, force);
        }
    }

    private void setEmptyState(boolean isEmpty) {
        // Child 1 is used when empty and child 0 otherwise; the child is set only when it differs
        // from the one shown.
        final int state = isEmpty ? 1 : 0;
        if (flipper.getDisplayedChild() != state) {
            flipper.setDisplayedChild(state);
        }
    }

    private void setupRefresh(SwipeRefreshLayout refreshLayout) {
        ViewUtils.setRefreshColors(refreshLayout);
        // A pull forces a server sync and reloads local data at once. The spinner stops when
        // onCommandServiceStatusChange receives a disabled flag.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncFromServer(true, true);
                reload();
            }
        });
    }

    private void showLockedDialog(final PersistedEntity entity) {
        // The label defaults to expense and is replaced for a day entry. For an expense, a local
        // image wins over a remote receipt and is turned into a file URL. The view-receipt button
        // is added only when one of them exists.
        String entry = getString(R.string.expense);
        String reason;
        String receiptUrl = null;
        if (entity instanceof DayEntry) {
            DayEntry dayEntry = (DayEntry) entity;
            entry = getString(R.string.time_entry);
            reason = dayEntry.getLockedReason();
        } else {
            Expense expense = (Expense) entity;
            reason = expense.getLockedReason();
            if (expense.hasImage() || expense.hasReceipt()) {
                if (expense.hasImage()) {
                    receiptUrl = "file://" + expense.getImg();
                } else {
                    receiptUrl = expense.getReceiptUrl();
                }
            }
        }
        AlertDialog.Builder builder = ViewUtils.createDialogBuilder(getActivity());
        builder.setTitle(R.string.entry_locked);
        builder.setMessage(getString(R.string.entry_locked_msg, entry, reason));
        // The OK button has no action of its own and only dismisses the dialog.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        if (receiptUrl != null) {
            final String finalReceiptUrl = receiptUrl;
            builder.setNeutralButton(R.string.view_receipt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ViewReceiptActivity.launch(getActivity(), entity.getId(), finalReceiptUrl);
                }
            });
        }
        builder.show();
    }

    /**
     * Starts the notification service for each running timer, and only when the date is today.
     * When today has no running timer the service is stopped. On other dates it is neither started
     * nor stopped, so a timer running today keeps its notification.
     */
    private void startTimerNotifications(List<PersistedEntity> entries) {
        boolean activeTimerFound = false;
        for (PersistedEntity entity : entries) {
            if (entity instanceof DayEntry) {
                DayEntry entry = (DayEntry) entity;
                if (entry.isTimerActive() && isToday()) {
                    TimerNotificationService.start(getActivity(), entry);
                    activeTimerFound = true;
                }
            }
        }
        if (isToday() && !activeTimerFound) {
            TimerNotificationService.stop(getActivity());
        }
    }

    private void updateTotal() {
        // Day view posts its date on the bus instead of showing a footer total. The expense footer
        // is hidden when computeTotal returns "-" for mixed currencies.
        if (isDayView()) {
            BusHolder.bus().post(new DateHolder(date));
        } else {
            String total = computeTotal();
            totalView.setText(total);
            totalView.requestLayout();
            if (!TextUtils.isEmpty(total) && !total.equals("-")) {
                totalFooter.setVisibility(View.VISIBLE);
            } else {
                totalFooter.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void addActionNames(List<String> actionNames) {
        // Each action added here has a matching branch in handleAction.
        actionNames.add("ACTION_GET_DAILY_UPDATED");
        actionNames.add("ACTION_GET_DAILY_UPDATED_SERVER");
        actionNames.add("ACTION_ACCOUNT_UPDATED");
        actionNames.add("ACTION_NEW_RUNNING_TIMER");
        actionNames.add("ACTION_EXPENSES_UPDATED");
        actionNames.add("ACTION_EXPENSE_ENTRY_UPDATED");
    }

    @Override
    protected void handleAction(Intent intent, String action) {
        // Broadcasts that arrive while the fragment is detached are ignored, since reload and sync
        // need the activity.
        if (!isAdded()) {
            return;
        }
        if (action.equals("ACTION_GET_DAILY_UPDATED")) {
            // A missing date list means the update may cover any date, so the view reloads.
            // Otherwise it reloads only when its own date is listed.
            List<String> forDates = intent.getStringArrayListExtra("FOR_DATE_LIST");
            if (forDates == null || forDates.contains(spentAtDate)) {
                reload();
            }
        } else if (action.equals("ACTION_GET_DAILY_UPDATED_SERVER")) {
            // Requests for a server sync are acted on only by the fragment visible to the user.
            if (getUserVisibleHint()) {
                syncFromServer(false, false);
            }
        } else if (action.equals("ACTION_ACCOUNT_UPDATED")) {
            reload();
        } else if (action.equals("ACTION_NEW_RUNNING_TIMER")) {
            // A new timer scrolls smoothly to the end of the list, but only when the fragment is
            // showing today.
            scrollToTimer(true);
        } else if (action.equals("ACTION_EXPENSES_UPDATED")) {
            reload();
        } else if (action.equals("ACTION_EXPENSE_ENTRY_UPDATED")) {
            if (getUserVisibleHint()) {
                syncFromServer(false, false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Bus bus = BusHolder.bus();
        bus.register(this);
        reload();
        // Always reloads from the database. A server sync follows only when getUserVisibleHint()
        // holds, as on ACTION_GET_DAILY_UPDATED_SERVER. An IllegalStateException from the sync is
        // logged and does not end the resume.
        if (getUserVisibleHint()) {
            try {
                syncFromServer(false, false);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    protected void updateMenuItem() {
        // The menu item and the loaded state arrive in either order, from onCreateOptionsMenu and
        // from a finished load. Both call this method, and it does nothing until both exist.
        if (submitItem != null && menuState != null) {
            submitItem.setVisible(menuState.visible);
            submitItem.setEnabled(menuState.enabled);
            submitItem.setTitle(menuState.titleRes);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item callbacks can reach other fragments of the activity, so only the visible
        // one acts and the rest return false. Subtracting the header views turns the list position
        // into an adapter index.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            int index = menuInfo.position - listView.getHeaderViewsCount();
            PersistedEntity entity = adapter.getItem(index);
            if (EntryMenuHelper.handleContextItem(getActivity(), item, entity)) {
                return true;
            }
            return super.onContextItemSelected(item);
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (getUserVisibleHint()) {
            final AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) menuInfo;
            int index = info.position - listView.getHeaderViewsCount();
            PersistedEntity entity = adapter.getItem(index);
            // A null entity gets no context menu.
            if (entity != null) {
                MenuInflater menuInflater = getActivity().getMenuInflater();
                EntryMenuHelper.inflateContextMenu(menuInflater, menu, entity, true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        // The view type defaults to 0, the day view, and a null date defaults to today. date is
        // parsed once here and used later by isToday and updateTotal.
        viewType = args.getInt(ARG_VIEW_TYPE, 0);
        spentAtDate = args.getString(ARG_SPENT_AT_DATE);
        if (spentAtDate == null) {
            spentAtDate = WeekDates.formatIsoDate(new LocalDate());
        }
        date = WeekDates.parseIsoDate(spentAtDate);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.entity_list, menu);
        // The item is kept so a later load can update it, and any state already loaded is applied
        // now.
        submitItem = menu.findItem(R.id.submit);
        updateMenuItem();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_entity_list, container, false);
        // Day view gets an offset footer and the expense view gets a total footer. totalView and
        // totalFooter are used only by the expense branch of updateTotal.
        int footer = isDayView() ? R.layout.fab_offset_footer_row : R.layout.total_footer_row;
        footerView = inflater.inflate(footer, null, false);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh);
        emptyRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_empty);
        totalView = (TextView) footerView.findViewById(R.id.entryTotal);
        totalFooter = footerView.findViewById(R.id.footer_total);
        // The list and its empty view each have their own refresh layout, so a pull works in
        // either state.
        setupRefresh(emptyRefreshLayout);
        setupRefresh(refreshLayout);
        quotationView = (TextView) root.findViewById(R.id.quotation);
        flipper = (ViewFlipper) root.findViewById(R.id.empty_flipper);
        if (isDayView()) {
            Quotations quotes = Quotations.getInstance(getActivity());
            quotationView.setText(quotes.getRandomQuotation(spentAtDate));
        } else {
            quotationView.setText(R.string.no_expenses);
        }

        listView = (ListView) root.findViewById(R.id.list);
        listView.setEmptyView(emptyRefreshLayout);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EntryListFragment.this.onEntryClicked(parent, position);
            }
        });
        registerForContextMenu(listView);

        // The footer is added with null data, which is why clicks and context menus on it find no
        // entity.
        listView.addFooterView(footerView, null, true);

        // Resetting hasLoaded makes a recreated view show the empty state before loading and
        // scroll to the timer once.
        hasLoaded = false;
        ViewUtils.padViewToCenter(root, quotationView, flipper, 0);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the pending load keeps onPostExecute from touching the destroyed views.
        // Dropping the adapter makes the next load install a new one on the new list.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        adapter = null;
    }
}
