/*
 * Hosts a two-level date navigator for either timesheets (day pages under a strip of week views)
 * or expenses (one page per week), chosen by the view-type argument. A date change enters through
 * showDate, a page swipe, the date picker or a bus event. It then updates the shared date fields
 * (spentAtDate, selectedDate, weekStartDate, currentPosition), and two flags keep the two pagers
 * from moving each other in a loop. Entry loading, the action bar title, the today button and
 * analytics all follow the selected date. Timers, bus registration and loader restarts are tied to
 * onResume and onPause, and event-bus handlers apply hours totals, sync state and connectivity to
 * the views.
 */
package com.fenvirio.app;

import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.helper.AnalyticsTracker;
import app.helper.AppPreferences;
import app.helper.DatePickers;
import app.helper.EmptyPageChangeListener;
import app.helper.ImpersonationHelper;
import app.helper.InputFormatter;
import app.helper.TimesheetApproval;
import app.helper.ViewUtils;
import app.helper.WeekDates;
import app.model.DateHolder;
import app.model.DateWrapper;
import app.model.DbRecordHolder;
import app.model.EmptyHolder;
import app.model.ErrorResult;
import app.model.FlagHolder;
import app.model.IntHolder;
import app.model.StatusFlag;
import app.model.TextHolder;
import app.sync.tasks.FavoritesSyncTask;
import app.format.DateFormats;

import com.google.android.material.appbar.AppBarLayout;
import com.fenvirio.R;
import com.fenvirio.app.favorites.FavoritesSheet;
import com.fenvirio.db.DaySummary;
import com.fenvirio.db.HarvestContentProvider;
import com.fenvirio.models.Account;
import com.fenvirio.views.WeekView;
import com.melnykov.fab.FloatingActionButton;

import com.squareup.otto.Subscribe;

import org.joda.time.LocalDate;
import org.joda.time.base.AbstractPartial;

/**
 * Takes its mode and start date from arguments built by newInstance, and also serves as the loader
 * callback for the favorites cursor that feeds the favorites sheet.
 */
public class DateNavigationFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String ARG_VIEW_TYPE = "ARG_VIEW_TYPE";
    private static final String ARG_SPENT_AT_DATE = "ARG_SPENT_AT_DATE";

    private static final int FAVORITES_LOADER_ID = 0;
    private static final String DATE_PICKER_TAG = "date_picker";

    private int viewType;// 0 = timesheet, 1 = expenses
    /**
     * Supplies the analytics event and screen names for the current mode; onCreate picks the
     * timesheet or expense set, so it is null before onCreate.
     */
    private WeekDates.TimesheetNames analyticsTracker;

    private String spentAtDate;//yyyy-MM-dd
    /**
     * Parsed form of spentAtDate; the two are always set together so that string-based calls and
     * date arithmetic see the same day.
     */
    private LocalDate selectedDate;

    private LocalDate weekStartDate;
    /**
     * Week index of the selected date in both modes; it stays 0 until the first showDate, which
     * showDate uses to tell the first placement from a real week change.
     */
    private int currentPosition;

    FragmentStatePagerAdapter dayAdapter;
    WeekViewAdapter weekViewAdapter;

    ViewPager.OnPageChangeListener dayPageListener;
    ViewPager.OnPageChangeListener weekPageListener;
    /**
     * Starts true so the first onWeekPageSelected, fired while the pagers are being set up, does
     * not move the day pager; each onWeekPageSelected resets it to false.
     */
    private boolean pageChangeSuppressed = true;
    /**
     * Set when the week pager has moved the day pager, so the next in-week day selection loads its
     * entries with the loading indicator shown.
     */
    private boolean weekScrollPending = false;

    ViewPager dayViewPager;
    ViewPager weekViewPager;
    FloatingActionButton addEntryButton;
    private MenuItem todayMenuItem;
    private FavoritesSheet favoritesSheet;
    private MenuItem weekTotalMenuItem;
    private String weekTotalText;
    ContentLoadingProgressBar syncProgressBar;
    View networkStatusView;
    View impersonationStatusView;
    /**
     * Created lazily by scheduleRefresh, so cancelRefresh must tolerate null when the fragment
     * pauses before any refresh was scheduled.
     */
    private Handler refreshHandler;
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            requestHoursRefresh();
        }
    };

    /**
     * Stops the pending periodic hours refresh; onPause calls it for timesheets so the repeating
     * post does not outlive the visible fragment.
     */
    private void cancelRefresh() {
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }

    /**
     * Checks run in priority order: no projects ever synced and none stored shows a toast; an
     * approved (locked) date shows the lock dialog; timesheets with no favorites open the entry
     * editor directly, otherwise the favorites sheet; expenses always open the expense editor.
     */
    private void openNewEntry() {
        if (AppPreferences.getProjectsLastUpdate(getActivity()) == null
            && HarvestApplication.getDatabaseHelper().countProjects() == 0) {

            Toast.makeText(getActivity(),
                getString(R.string.projects_pending_msg),
                Toast.LENGTH_SHORT)
                .show();

        } else if (TimesheetApproval.isApprovedFor(spentAtDate)) {
            TimesheetApproval.showLockedDialog(getActivity());

        } else if (viewType == 0) {
            if (favoritesSheet.getFavoriteCount() == 0) {
                EditTimesheetActivity.startWithForcedSelection(getActivity(), spentAtDate, false);
            } else {
                // Restarts the favorites query so the sheet shows the latest rows; onLoadFinished
                // passes the new cursor into the sheet.
                getLoaderManager().restartLoader(FAVORITES_LOADER_ID, null, this);
                favoritesSheet.showFavorites(spentAtDate);
            }
        } else {
            EditExpenseActivity.startForDate(getActivity(), spentAtDate);
        }
    }

    /**
     * Only the expense mode sets this on the day pager directly; in timesheet mode it is handed to
     * each WeekView in instantiateItem.
     */
    private class DayPageListener extends EmptyPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            if (isTimesheetView()) {
                onDayPageSelected(position);
            } else {
                onExpenseDayPageSelected(position);
            }
        }
    }

    private class WeekPageListener extends EmptyPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            if (isTimesheetView()) {
                onWeekPageSelected(position);
            } else {
                onExpenseWeekPageSelected(position);
            }
        }
    }

    private void showDatePicker() {
        AnalyticsTracker.trackEvent(getActivity(), analyticsTracker.getJumpToDateEvent(), "ui_action");
        // Relies on spentAtDate being yyyy-MM-dd, so index 0 is the year, 1 the month and 2 the
        // day; for example "2-3-4" would give year 2, month index 2 and day 4.
        String[] yearMonthDay = spentAtDate.split("-");

        DatePickers.showDatePickerDialog(getActivity(), datePickerListener,
            Integer.parseInt(yearMonthDay[0]),
            Integer.parseInt(yearMonthDay[1]) - 1,//Month indexed starting 0
            Integer.parseInt(yearMonthDay[2]),
            DATE_PICKER_TAG);
    }

    /**
     * Replaces any pending post before posting again, so repeated calls never stack runnables.
     * Together with requestHoursRefresh this forms a refresh every 15 seconds that repeats until
     * cancelRefresh.
     */
    private void scheduleRefresh() {
        if (refreshHandler == null) {
            refreshHandler = new Handler();
        }

        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.postDelayed(refreshRunnable, 15 * 1000);
    }

    private boolean isTimesheetView() {
        return viewType == 0;
    }

    /**
     * In timesheet mode this is true only when the selected day is today; in expense mode it is
     * true when today falls in the selected week. refreshTodayIcon hides the today button while it
     * is true.
     */
    private boolean isViewingOwnTimesheet() {
        if (isTimesheetView()) {
            return spentAtDate.equals(DateFormats.today());
        } else {
            return WeekDates.getWeekDateStrings(selectedDate).contains(DateFormats.today());
        }
    }

    public static DateNavigationFragment newExpenseInstance(String date) {
        return newInstance(1, date);
    }

    /**
     * Mode 0 is timesheet and 1 is expenses. A null date is allowed and becomes today in onCreate.
     */
    public static DateNavigationFragment newInstance(int viewType, String date) {
        DateNavigationFragment fragment = new DateNavigationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_VIEW_TYPE, viewType);
        args.putString(ARG_SPENT_AT_DATE, date);
        fragment.setArguments(args);
        return fragment;
    }

    public static DateNavigationFragment newTimesheetInstance(String date) {
        return newInstance(0, date);
    }

    /**
     * Each page is a whole week: the position is a week index, and the child list is created with
     * mode 1 and that week's start date.
     */
    private class ExpenseDayAdapter extends FragmentStatePagerAdapter {

        public ExpenseDayAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            LocalDate date = WeekDates.getWeekStart(position);
            return EntryListFragment.newInstance(1, WeekDates.formatIsoDate(date));
        }

        @Override
        public int getCount() {
            return WeekDates.totalWeeks;
        }
    }

    /**
     * Each page is a single day, indexed by day position, with the child list created in mode 0
     * for that date.
     */
    public class TimesheetDayAdapter extends FragmentStatePagerAdapter {

        public TimesheetDayAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            LocalDate date = WeekDates.dayAt(position);
            return EntryListFragment.newInstance(0, WeekDates.formatIsoDate(date));
        }

        @Override
        public int getCount() {
            return WeekDates.totalDays;
        }
    }

    /**
     * Keeps the same weekday when moving between weeks. For example, if the selected date was the
     * third day of its week, the new selection is the third day of the new week, so spentAtDate
     * stays a real day inside the page's week.
     */
    private void onExpenseDayPageSelected(int position) {
        AbstractPartial oldDate = selectedDate;
        currentPosition = position;
        weekStartDate = WeekDates.getWeekStart(position);
        int dayOfWeek = selectedDate.getDayOfWeek();
        selectedDate = WeekDates.getDateOnWeekday(weekStartDate, dayOfWeek);
        spentAtDate = WeekDates.formatIsoDate(selectedDate);

        // Only real moves are tracked: a later old date means the user went back a period,
        // otherwise forward.
        if (!selectedDate.isEqual(oldDate)) {
            AnalyticsTracker.trackEvent(getActivity(), oldDate.isAfter(selectedDate) ? analyticsTracker.getPrevPeriodEvent()
                    : analyticsTracker.getNextPeriodEvent(),
                "ui_action");
        }

        updateActionBarSubtitle(false);
        refreshTodayIcon();
        loadEntries(false, false);
    }

    private void onExpenseWeekPageSelected(int position) {
    }

    /**
     * While suppressed, this only records the new week; when the user swipes the week strip, it
     * moves the day pager to the same weekday of the new week without animation.
     */
    private void onWeekPageSelected(int position) {
        currentPosition = position;
        weekStartDate = WeekDates.getWeekStart(position);
        if (!pageChangeSuppressed) {
            weekScrollPending = true;
            int dayOfWeek = selectedDate.getDayOfWeek();
            LocalDate currentDate = WeekDates.getDateOnWeekday(weekStartDate, dayOfWeek);
            // That jump fires onDayPageSelected, which sees weekScrollPending and shows the
            // loading indicator for the new day.
            dayViewPager.setCurrentItem(WeekDates.getDayIndex(currentDate), false);
        }
        pageChangeSuppressed = false;
        // Binds the newly selected week view to the day pager; if that view is not created yet,
        // instantiateItem binds it later when its position equals currentPosition.
        bindWeekView(position);
    }

    /**
     * When a day swipe crosses a week edge, the week strip follows. The flag suppresses the week
     * handler's own day jump, because the day pager is already on the right page.
     */
    private void onDayPageSelected(int position) {
        AbstractPartial oldDate = selectedDate;

        selectedDate = WeekDates.dayAt(position);
        spentAtDate = WeekDates.formatIsoDate(selectedDate);

        boolean loadDayEntries;
        if (selectedDate.isBefore(weekStartDate)) {
            pageChangeSuppressed = true;
            // The day before weekStartDate always lies in the previous week, so its week index is
            // the page to show.
            int position1 = WeekDates.getWeekIndex(weekStartDate.minusDays(1));
            weekViewPager.setCurrentItem(position1);
            loadDayEntries = true;
        } else if (selectedDate.isAfter(weekStartDate.plusDays(6))) {
            pageChangeSuppressed = true;
            int position1 = WeekDates.getWeekIndex(weekStartDate.plusDays(7));
            weekViewPager.setCurrentItem(position1);
            loadDayEntries = true;
        } else {
            //Selected day is still within the current week
            loadDayEntries = weekScrollPending;
            weekScrollPending = false;
        }

        loadEntries(false, loadDayEntries);

        if (!selectedDate.isEqual(oldDate)) {
            AnalyticsTracker.trackEvent(getActivity(), oldDate.isAfter(selectedDate) ? analyticsTracker.getPrevPeriodEvent()
                    : analyticsTracker.getNextPeriodEvent(),
                "ui_action");
        }

        updateActionBarSubtitle(false);
        refreshTodayIcon();
    }

    private void updateHoursTotal(LocalDate date) {
        InputFormatter formatter = new InputFormatter();
        // Starts an asynchronous total query for the date; no result is returned here, and
        // onHoursTotalQueryResponse applies DbRecordHolder events to the matching week view.
        DaySummary daySummary = new DaySummary(date, formatter);
        daySummary.refreshAsync();
    }

    /**
     * The refresh flag is passed through in both modes, but the loading-indicator flag is used
     * only for timesheets.
     */
    private void loadEntries(boolean refresh, boolean shouldDisplayLoadingIndicator) {
        if (isTimesheetView()) {
            WeekDates.fetchDayEntries(getActivity(), spentAtDate, refresh, shouldDisplayLoadingIndicator);
        } else {
            WeekDates.fetchExpenses(getActivity(), spentAtDate, refresh);
        }
    }

    private void showDate(LocalDate date) {
        if (favoritesSheet != null) {
            favoritesSheet.dismissSheetDelayed(0);
        }
        // Formats and re-parses so selectedDate matches exactly what spentAtDate says.
        spentAtDate = WeekDates.formatIsoDate(date);
        selectedDate = WeekDates.parseIsoDate(spentAtDate);
        int nextPosition = WeekDates.getWeekIndex(selectedDate);
        // A week change is only counted after the first placement, where currentPosition is still
        // 0. In that case the day pager jumps without animation, because the week pager will
        // rebind it.
        weekScrollPending = currentPosition != 0 && nextPosition != currentPosition;
        currentPosition = nextPosition;
        weekStartDate = WeekDates.getWeekStart(currentPosition);

        if (isTimesheetView()) {
            dayViewPager.setCurrentItem(WeekDates.getDayIndex(selectedDate), !weekScrollPending);
            //Prevent onPageSelected() for week viewpager from moving the day viewpager
            pageChangeSuppressed = true;
            weekViewPager.setCurrentItem(currentPosition, false);
            pageChangeSuppressed = false;
        } else {
            // In expense mode the day pager is indexed by week, so the week position is the page.
            dayViewPager.setCurrentItem(currentPosition, false);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return HarvestContentProvider.favoritesQuery(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The sheet receives the cursor directly; onLoaderReset does not clear it.
        favoritesSheet.updateCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A date picker restored after a configuration change still points at the previous
        // fragment's callback, so it is given this instance's listener.
        if (savedInstanceState != null) {
            //Check if the DatePickerDialog is being held over a config change
            Fragment datePickerFragment = getFragmentManager().findFragmentByTag(DATE_PICKER_TAG);
            if (datePickerFragment != null) {
                DatePickers.setDateListener(datePickerFragment, datePickerListener);
            }
        }

        // Created here, after onCreateView has run, which is why showDate checks for null;
        // openNewEntry relies on it being set by the time the button can be pressed.
        favoritesSheet = new FavoritesSheet(getActivity());
        getLoaderManager().initLoader(FAVORITES_LOADER_ID, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        viewType = getArguments().getInt(ARG_VIEW_TYPE, 0);

        // Saved state overrides the argument so a rotation keeps the date the user navigated to
        // rather than the launch date.
        if (savedInstanceState != null) {
            spentAtDate = savedInstanceState.getString(ARG_SPENT_AT_DATE);
        } else {
            spentAtDate = getArguments().getString(ARG_SPENT_AT_DATE);
        }

        if (spentAtDate == null) spentAtDate = WeekDates.formatIsoDate(new LocalDate());

        // Needs viewType, so it must come after reading the arguments.
        analyticsTracker = isTimesheetView() ? new WeekDates.DefaultNames() : new WeekDates.ExpenseNames();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.date_navigation, menu);

        weekTotalMenuItem = menu.findItem(R.id.week_total);
        if (isTimesheetView()) {
            // Uses any total already received in weekTotalText, because the menu can be created
            // after the hours response arrives.
            updateWeekTotalTitle();
        } else {
            weekTotalMenuItem.setVisible(false);
        }

        //Toggle the progress bar visibility
        MenuItem progressMenuItem = menu.findItem(R.id.progress);
        View progressBarParent = progressMenuItem.getActionView();
        syncProgressBar = (ContentLoadingProgressBar) progressBarParent.findViewById(R.id.content_progress);
        // Starts from the service's running flag so the bar is right before the next status event
        // arrives.
        setSyncProgressVisible(HarvestCommandService.running.get());

        todayMenuItem = menu.findItem(R.id.action_today);
        refreshTodayIcon();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_date_navigation, container, false);

        dayViewPager = (ViewPager) rootView.findViewById(R.id.day_view_pager);
        // The adapter and its page count depend on the mode: days for timesheets, weeks for
        // expenses.
        dayAdapter = isTimesheetView() ?
            new TimesheetDayAdapter(getChildFragmentManager())
            : new ExpenseDayAdapter(getChildFragmentManager());
        dayPageListener = new DayPageListener();
        dayViewPager.setAdapter(dayAdapter);
        int margin = ViewUtils.dpToPx(getActivity(), 8);
        dayViewPager.setPageMargin(margin);
        dayViewPager.setPageMarginDrawable(R.color.white);

        weekViewPager = (ViewPager) rootView.findViewById(R.id.week_view_pager);
        if (isTimesheetView()) {
            weekViewAdapter = new WeekViewAdapter();
            weekPageListener = new WeekPageListener();

            // The listener is set before the adapter so the first page selection reaches
            // onWeekPageSelected, where pageChangeSuppressed is still true.
            weekViewPager.setOnPageChangeListener(weekPageListener);
            weekViewPager.setAdapter(weekViewAdapter);
        } else {
            weekViewPager.setVisibility(View.GONE);
            dayViewPager.setOnPageChangeListener(dayPageListener);
        }

        addEntryButton = (FloatingActionButton) rootView.findViewById(R.id.fab);
        addEntryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewEntry();
            }
        });

        networkStatusView = rootView.findViewById(R.id.network_status);
        impersonationStatusView = rootView.findViewById(R.id.impersonation_status);
        // Timesheet mode drops the app bar elevation to 0 while shown; onDestroyView restores it.
        setAppBarElevation(true, rootView);

        // Places both pagers on the start date; it runs after both adapters are attached because
        // it sets their current items.
        showDate(WeekDates.parseIsoDate(spentAtDate));

        // Loads with the loading indicator only on a fresh creation; after a restore no initial
        // load is made here.
        if (savedInstanceState == null) {
            loadEntries(false, true);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Puts back the standard app bar elevation and clears the title this fragment set.
        setAppBarElevation(false, getView());
        updateActionBarSubtitle(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.jump_to_date) {
            showDatePicker();
            return true;
        } else if (item.getItemId() == R.id.action_today) {
            AnalyticsTracker.trackEvent(getActivity(), analyticsTracker.getJumpToTodayEvent(), "ui_action");
            // Jumping to today goes through the same showDate path as the date picker and bus
            // jumps, so the pager sync rules apply.
            showDate(new LocalDate());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering on pause pairs with the register in onResume, so bus events only reach the
        // visible fragment.
        BusHolder.bus().unregister(this);
        if (isTimesheetView()) {
            cancelRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        BusHolder.bus().register(this);
        if (isTimesheetView()) {
            // Only timesheets get the periodic hours refresh.
            scheduleRefresh();
        }

        updateActionBarSubtitle(false);
        refreshTodayIcon();
        ConnectionStatus.refresh(getContext());
        setNetworkStatusVisible(ConnectionStatus.connected);
        updateImpersonationBanner();

        // Each resume queues a favorites sync and re-queries the local favorites so the sheet
        // shows stored data at once.
        RequestQueueHolder.getRequestQueue().addJobInBackground(new FavoritesSyncTask());
        getLoaderManager().restartLoader(FAVORITES_LOADER_ID, null, this);

        AnalyticsTracker.trackFragmentScreen(analyticsTracker.getScreenName(), this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key as the launch argument; onCreate reads it back with priority
        // over the argument.
        outState.putString(ARG_SPENT_AT_DATE, spentAtDate);
        super.onSaveInstanceState(outState);
    }

    /**
     * The argument is the connected state: the offline banner shows only when it is false.
     */
    private void setNetworkStatusVisible(boolean visible) {
        networkStatusView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void setSyncProgressVisible(boolean visible) {
        // Null until the options menu is created, so status events arriving earlier are ignored.
        if (syncProgressBar != null) {
            if (visible) {
                syncProgressBar.show();
            } else {
                syncProgressBar.hide();
            }
        }
    }

    /**
     * Posts an empty event on the bus, then schedules itself again, giving a repeating cycle that
     * cancelRefresh stops.
     */
    private void requestHoursRefresh() {
        BusHolder.bus().post(new EmptyHolder());
        scheduleRefresh();
    }

    private DatePickers.DateSetCallback datePickerListener = new DatePickers.DateSetCallback() {
        @Override
        public void onDateSet(View view, int year, int monthOfYear, int dayOfMonth) {
            // The picker reports months from 0, so 1 is added; for example, monthOfYear 0 becomes
            // month 1.
            LocalDate selectedDate = new LocalDate(year, monthOfYear + 1, dayOfMonth);//Month indexed starting 0
            showDate(selectedDate);
        }
    };

    private void updateActionBarSubtitle(boolean clear) {
        ToolbarActivity activity = (ToolbarActivity) getActivity();
        // Passing true clears the title (null). Otherwise timesheets show the selected day and
        // expenses show the label of the current week range.
        activity.setActionBarTitle(clear ? null : isTimesheetView() ? WeekDates.toLocalizedIsoDate(selectedDate) : WeekDates.getWeekRangeLabel(currentPosition));
    }

    /**
     * Builds week views on demand and keeps the live ones in a SparseArray by position, so other
     * methods can reach a week view by page index.
     */
    private class WeekViewAdapter extends PagerAdapter {

        private SparseArray<View> weekViews = new SparseArray<>();

        public WeekViewAdapter() {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            WeekView weekView = new WeekView(getActivity());
            int color = getResources().getColor(R.color.harvest_orange_new);
            weekView.setSelectedIndicatorColors(color);
            // The week's start date is the tag that onHoursTotalQueryResponse compares with each
            // record's date.
            weekView.setTag(WeekDates.getWeekStart(position));
            weekView.setDistributeEvenly(true);
            weekView.setOnPageChangeListener(dayPageListener);

            LocalDate weekStart = WeekDates.getWeekStart(position);
            // Seven days per week: if getWeekIndex returns position 3 for this week, the strip
            // starts at day index 21.
            weekView.setStartDayIndex(WeekDates.getWeekIndex(weekStart) * 7);

            container.addView(weekView, 0);
            weekViews.put(position, weekView);

            // Only the current week is bound to the day pager at creation; the others are bound
            // when selected.
            if (position == currentPosition) {
                bindWeekView(position);
            }

            // Every newly created week view asks for its total, so totals appear as weeks scroll
            // into range.
            updateHoursTotal(weekStart);
            return weekView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Removing the entry keeps weekViewAt from returning a view that is no longer in the
            // pager.
            weekViews.remove(position);
        }

        /**
         * Refreshes both neighbouring weeks if they exist; at the first or last page, or before
         * the pager has created a neighbour, weekViewAt returns null and that side is skipped.
         */
        public void refreshAdjacentViews(int position) {
            WeekView precedingWeekView = weekViewAt(position - 1);
            if (precedingWeekView != null) {
                precedingWeekView.refresh();
            }

            WeekView followingWeekView = weekViewAt(position + 1);
            if (followingWeekView != null) {
                followingWeekView.refresh();
            }
        }

        public WeekView weekViewAt(int position) {
            return (WeekView) weekViews.get(position);
        }

        @Override
        public int getCount() {
            return WeekDates.totalWeeks;
        }
    }

    private void bindWeekView(int position) {
        WeekView weekView = weekViewAdapter.weekViewAt(position);
        if (weekView != null) {
            weekView.setViewPager(dayViewPager);
            weekViewAdapter.refreshAdjacentViews(position);
        }
    }

    private void updateImpersonationBanner() {
        // Can be reached while the fragment is not attached, when getContext and getString would
        // not work, so it exits early.
        if (!isAdded()) return;

        if (ImpersonationHelper.isImpersonating(getContext())) {
            final TextView impersonatingTv = (TextView) impersonationStatusView.findViewById(R.id.impersonating_as);
            Button stopImpersonatingBtn = (Button) impersonationStatusView.findViewById(R.id.stop_impersonation);

            Account account = HarvestApplication.getCurrentAccount();
            if (account != null) {
                // With no current account the label keeps its previous text, but the banner is
                // still shown.
                impersonatingTv.setText(getString(R.string.impersonating_as_fmt, account.getFirstName() + " " + account.getLastName()));
            }

            stopImpersonatingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImpersonationHelper.stopImpersonation(getContext());
                }
            });

            impersonationStatusView.setVisibility(View.VISIBLE);
        } else {
            impersonationStatusView.setVisibility(View.GONE);
        }
    }

    private void refreshTodayIcon() {
        // Needs both a created menu and an attached fragment, since it reads the icon from the
        // menu and builds it with the activity.
        if (todayMenuItem != null && isAdded()) {
            LayerDrawable todayIcon = (LayerDrawable) todayMenuItem.getIcon();
            ViewUtils.setTodayIcon(todayIcon, getActivity());
            todayMenuItem.setVisible(!isViewingOwnTimesheet());
        }
    }

    private void setAppBarElevation(boolean initialLoad, View view) {
        if (getActivity() == null || !isTimesheetView()) {
            return;
        }

        // An initialLoad value of true means the fragment is showing, so the bar has no elevation;
        // false means it is leaving, so the standard elevation is restored.
        int targetElevation = initialLoad ?
                0
                : getResources().getDimensionPixelSize(R.dimen.action_bar_elevation);

        AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appbar);
        if (appBarLayout != null) {
            ViewCompat.setElevation(appBarLayout, targetElevation);
        }
    }

    private void updateWeekTotalTitle() {
        if (isAdded() && weekTotalMenuItem != null && weekTotalText != null) {
            weekTotalMenuItem.setTitle(getString(R.string.hours_total_fmt, weekTotalText));
        }
    }

    @Subscribe
    public void onAccountWeekStartDayChanged(TextHolder textHolder) {
        dayAdapter.notifyDataSetChanged();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, DateNavigationFragment.newInstance(viewType, spentAtDate), "current_fragment");
        transaction.commit();
    }

    @Subscribe
    public void onCommandServiceStatusChange(final FlagHolder flag) {
        // Moved onto the UI thread because the progress bar can only be changed there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSyncProgressVisible(flag.getEnabled());
            }
        });
    }

    @Subscribe
    public void onFavortiesUpdatedFromServer(ErrorResult event) {
        getLoaderManager().restartLoader(FAVORITES_LOADER_ID, null, this);
    }

    @Subscribe
    public void onHoursTotalQueryResponse(DbRecordHolder holder) {
        if (isTimesheetView()) {
            LocalDate date = holder.getDbRecord().getDate();
            for (int i = 0; i < weekViewPager.getChildCount(); i++) {
                WeekView view = (WeekView) weekViewPager.getChildAt(i);
                if (view.getTag().equals(date)) {
                    view.showHoursTotal(holder.getDbRecord());
                }
            }

            // The menu total follows only the selected week; the text is also kept so
            // updateWeekTotalTitle can apply it again after the menu is recreated.
            if (date.equals(weekStartDate) && weekTotalMenuItem != null) {
                weekTotalText = holder.getDbRecord().getFormattedTotal();
                updateWeekTotalTitle();
            }
        }
    }

    @Subscribe
    public void onInvalidateHoursTotalEvent(DateHolder wrapper) {
        // Re-queries the hours total for the date carried by the event; expense mode ignores these
        // events.
        if (isTimesheetView()) {
            updateHoursTotal(wrapper.getDate());
        }
    }

    @Subscribe
    public void onJumpToTimesheetDate(DateWrapper wrapper) {
        // A null date in the event means today.
        LocalDate date = wrapper.date != null ? wrapper.date : new LocalDate();
        showDate(date);
    }

    @Subscribe
    public void onNetworkConnectivityChanged(StatusFlag statusFlag) {
        setNetworkStatusVisible(statusFlag.getActive());
        // On reconnect, entries are loaded again with refresh set and no loading indicator.
        if (statusFlag.getActive()) {
            //Refresh entries once the connection is back
            try {
                loadEntries(true, false);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    @Subscribe
    public void onProjectsSynced(IntHolder intWrapper) {
        // Switches to the UI thread, then checks isAdded because the fragment may have been
        // detached by the time the runnable runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    getLoaderManager().restartLoader(FAVORITES_LOADER_ID, null, DateNavigationFragment.this);
                }
            }
        });
    }
}
