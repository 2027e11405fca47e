/*
 * Shows a list of time entries and expenses in a ListView through CommandRowAdapter, which keeps
 * one row per kind and local id in creation order and merges fresh lists into the existing rows.
 * Subclasses load data in refreshData, pass lists to showList, compute the footer total in
 * calcTotal, and run the server call in callRefreshFromServer. refreshFromServer throttles those
 * calls with a timestamp stored under getLastRefreshKey. From onResume until onPause, a handler
 * chain redraws rows and totals every 15 seconds. Network events show or hide a status banner.
 * wireScreen must run before showList or the banner methods, since it sets the views they use.
 */
package com.fenvirio.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvirio.ActivityUtils;
import com.fenvirio.R;
import com.fenvirio.commonsutil.StringUtils;
import com.fenvirio.models.PersistedEntity;
import com.fenvirio.data.Commandable;
import com.fenvirio.data.Currency;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.Expense;
import com.fenvirio.models.ExpenseCategory;
import com.fenvirio.models.Project;
import com.fenvirio.data.SharedPropertiesHelper;
import com.fenvirio.models.Task;
import com.fenvirio.util.HarvestUtils;
import com.fenvirio.util.NetworkUtils;
import com.j256.ormlite.dao.Dao;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractCommandActivity extends AbstractHarvestEventNotifyActivity
{
    /**
     * Keeps one row per kind and local id (entries and expenses number their local ids apart),
     * ordered by creation time. add() and reset() both keep that rule.
     */
    protected class CommandRowAdapter extends ArrayAdapter<Commandable>
    {
        /**
         * Each call scans the whole list for a matching key and then re-sorts. For example, with a
         * DayEntry of local id 5 present, adding a changed DayEntry 5 removes the old row, appends
         * the new one and sorts it back into place.
         */
        @Override
        public void add(Commandable object)
        {
            // An item of a kind and local id already present replaces the old row only if sameish() says
            // it changed. Otherwise the list stays as it is, so no duplicate appears.
            boolean duplicate = false;
            for (int i = 0; i < getCount(); i++)
            {
                Commandable checkEntry = getItem(i);
                if (kindAndLocalId(checkEntry).equals(kindAndLocalId(object)))
                {
                    duplicate = true;
                    if (!checkEntry.sameish(object))
                    {
                        remove(checkEntry);
                        super.add(object);
                    }
                    break;
                }
            }
            if (!duplicate)
            {
                super.add(object);
            }
            // This sort runs even when nothing was added, so the list ends up in creation order
            // after every call.
            sortMe();
        }

        /**
         * Sorts in ascending order of getCreatedAt, which puts the oldest item first.
         */
        public void sortMe()
        {
            sort(new Comparator<Commandable>()
            {

                public int compare(Commandable entry1, Commandable entry2)
                {
                    Date date1 = entry1.getCreatedAt();
                    Date date2 = entry2.getCreatedAt();
                    // Items with no creation date sort before dated ones, and two undated items
                    // count as equal.
                    if (date1 == null && date2 == null)
                    {
                        return 0;
                    }
                    if (date1 == null)
                    {
                        return -1;
                    }
                    if (date2 == null)
                    {
                        return 1;
                    }

                    int result = date1.compareTo(date2);
                    return result;

                }
            });
        }

        /**
         * The class name is part of the key, so a DayEntry and an Expense with the same local id,
         * say 7, get different keys and both keep their own row.
         */
        private String kindAndLocalId(Commandable item)
        {
            return item.getClass().getName() + ":" + item.getLocalId();
        }

        /**
         * Merges a fresh list in by kind and local id instead of swapping the adapter. Unchanged rows stay,
         * changed or new ones go through add(), and ids missing from newEntries are removed.
         */
        public void reset(List<Commandable> newEntries)
        {
            // Takes a snapshot of the current rows by key, so each item in newEntries can be
            // matched with its old row.
            Map<String, Commandable> entryMap = new HashMap<String, Commandable>();
            for (int i = 0; i < getCount(); i++)
            {
                Commandable checkEntry = getItem(i);
                entryMap.put(kindAndLocalId(checkEntry), checkEntry);
            }
            for (Commandable dayEntry : newEntries)
            {
                Commandable checkEntry = entryMap.get(kindAndLocalId(dayEntry));
                // New or changed items go through add(), which replaces the old row for that key
                // and re-sorts.
                if (checkEntry == null || !dayEntry.sameish(checkEntry))
                {
                    add(dayEntry);
                }
                // Each matched key leaves the map, so afterwards it holds only rows whose key is
                // absent from newEntries. For example, with rows A1 and B2 and new items A1
                // (unchanged) and C3, A1 stays, C3 is added and B2 is removed.
                if (checkEntry != null)
                {
                    entryMap.remove(kindAndLocalId(checkEntry));
                }
            }
            // Removes the rows that the new list no longer contains.
            for (Commandable cmd : entryMap.values())
            {
                remove(cmd);
            }
            notifyDataSetChanged();
        }

        /**
         * Sorts at once, so the first list shown is already in creation order.
         */
        public CommandRowAdapter(Context context, int textViewResourceId, List<Commandable> objects)
        {
            super(context, textViewResourceId, objects);
            sortMe();
        }

        /**
         * Inflates a new row on every call, using timesheet_row for a DayEntry and expense_row for
         * an Expense. Project and task names come from the database through the safe loaders, with
         * bracketed placeholders when a lookup yields nothing. The sync error line at the end
         * applies to both kinds.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = null;
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final Commandable com = getItem(position);
            if (com instanceof DayEntry)
            {
                v = vi.inflate(R.layout.timesheet_row, null);
                DayEntry de = (DayEntry) com;

                String projectNameString;
                String clientName;
                String taskName;
                HarvestDatabaseHelper h = getHelper();
                Dao<Project, Integer> dao = h.getProjectDao();
                // A null project means the lookup failed or found nothing, so placeholder names
                // are shown instead.
                Project dbProject = safeLoadProject(de, dao);
                if (dbProject == null)
                {
                    projectNameString = "[Unknown Project]";
                    clientName = "[Unknown Client]";
                }
                else
                {
                    projectNameString = dbProject.getDisplayName();
                    clientName = dbProject.getClient();
                }

                ActivityUtils.fillFieldText(v, R.id.projectName, projectNameString);
                ActivityUtils.fillFieldText(v, R.id.clientName, clientName);

                Dao<Task, Integer> tdao = h.getTaskDao();
                Task dbTask = safeLoadTask(de, tdao);
                if (dbTask == null)
                {
                    taskName = "[Unknown Task]";
                }
                else
                {
                    taskName = dbTask.getName();
                }
                ActivityUtils.fillFieldText(v, R.id.taskName, taskName);
                ActivityUtils.fillFieldText(v, R.id.hours, HarvestUtils.formatHours(de.getDisplayHours()));

                String notes = de.getNotes();
                // The notes line is hidden when the notes are blank, so the row does not show an
                // empty line.
                if (StringUtils.isBlank(notes))
                {
                    v.findViewById(R.id.taskNotes).setVisibility(View.GONE);
                }
                else
                {
                    v.findViewById(R.id.taskNotes).setVisibility(View.VISIBLE);
                }

                ActivityUtils.fillFieldText(v, R.id.taskNotes, notes);

                TextView projectName = (TextView) v.findViewById(R.id.projectName);
                TextView hours = (TextView) v.findViewById(R.id.hours);

                final ImageView timerIcon = (ImageView) v.findViewById(R.id.timerIcon);
                // A running timer shows blue text and an animated icon. The animation start is
                // posted on the activity handler 100 ms later rather than called directly.
                if (de.isTimerActive())
                {
                    int blue = getResources().getColor(R.color.timesheet_text_blue);
                    hours.setTextColor(blue);
                    projectName.setTextColor(blue);
                    timerIcon.setVisibility(View.VISIBLE);
                    timerIcon.setBackgroundResource(R.drawable.timer_animation);
                    final AnimationDrawable animationDrawable = (AnimationDrawable) timerIcon.getBackground();
                    handler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            animationDrawable.start();
                        }
                    }, 100);
                }
                else
                {
                    // An idle row hides the icon and stops any animation left on its background.
                    int gray = getResources().getColor(R.color.timesheet_text_black);
                    hours.setTextColor(gray);
                    projectName.setTextColor(gray);
                    timerIcon.setVisibility(View.GONE);
                    final AnimationDrawable animationDrawable = (AnimationDrawable) timerIcon.getBackground();
                    if (animationDrawable != null)
                    {
                        animationDrawable.stop();
                    }

                }

            }
            else
            {
                if (com instanceof Expense)
                {
                    v = vi.inflate(R.layout.expense_row, null);
                    Expense de = (Expense) com;
                    try
                    {
                        ActivityUtils.fillFieldText(v, R.id.spentAtDate, HarvestUtils.formatMediumTimesheetDateFromString(de.getSpentAt()));

                        String projectNameString = null;
                        String clientName = null;
                        String currencyStr = null;
                        HarvestDatabaseHelper h = getHelper();
                        Dao<Project, Integer> dao = h.getProjectDao();
                        Project dbProject = safeLoadProject(de, dao);
                        if (dbProject == null)
                        {
                            projectNameString = "[Unknown Project]";
                            clientName = "[Unknown Client]";
                            // Without a project there is no currency, so the code falls back to
                            // USD.
                            currencyStr = "USD";
                        }
                        else
                        {
                            projectNameString = dbProject.getDisplayName();
                            clientName = dbProject.getClient();
                            currencyStr = dbProject.getCurrency();
                        }

                        ActivityUtils.fillFieldText(v, R.id.projectName, projectNameString);
                        ActivityUtils.fillFieldText(v, R.id.clientName, clientName);

                        // Reloads the category by id from the helper so the row shows its stored
                        // name, or empty text when the name is null.
                        ExpenseCategory cat = h.getExpenseCategoryById(de.getExpenseCategory().getId());

                        ActivityUtils.fillFieldText(v, R.id.category, cat.getName() == null ? "" : cat.getName());

                        String notes = de.getNotes();
                        // The " - " prefix is added only to non-blank notes, so it never shows on
                        // its own.
                        if (StringUtils.isNotBlank(notes))
                        {
                            notes = " - " + notes;
                        }
                        ActivityUtils.fillFieldText(v, R.id.notes, notes);

                        // When no Currency comes back, "$" is used. df always formats with two
                        // decimals and US symbols, so 1234.5 shows as "1,234.50".
                        Currency currency = Currency.valueOf(currencyStr);
                        String currencySymbol = (currency == null ? "$" : currency.getDisplaySymbol());
                        ActivityUtils.fillFieldText(v, R.id.totalCost, currencySymbol + df.format(de.getScreenTotal(h)));
                    }
                    catch (ParseException e)
                    {
                        ActivityUtils.loge(getClass(), e);
                    }
                }
            }

            // The error line is shown only when a sync error string exists.
            boolean hasError = com.getSyncErrorString() != null;
            TextView errorText = (TextView) v.findViewById(R.id.syncError);
            errorText.setVisibility(hasError ? View.VISIBLE : View.GONE);
            errorText.setText(com.getSyncErrorString());

            return v;
        }

        private void fillText(View v, int id, String text)
        {
            TextView textView = (TextView) v.findViewById(id);
            textView.setText(text == null ? "" : text);
        }

    }

    /**
     * Each run redraws and then schedules a fresh runnable, but only while its source is still the
     * current invalidateHandler. Once onPause clears the field, or onResume makes a new handler,
     * the old chain stops at its next tick, so chains never stack.
     */
    private class TimerRunnable implements Runnable
    {
        Handler source;

        private TimerRunnable(Handler source)
        {
            this.source = source;
        }

        public void run()
        {
            if (source == invalidateHandler)
            {
                refreshHoursDisplay();
                invalidateHandler.postDelayed(new TimerRunnable(source), TIMER_REFRESH_DELAY);
            }
        }
    }

    /**
     * TIMER_REFRESH_DELAY is the 15-second gap between redraws. SERVER_REFRESH_TIMEOUT is the
     * minimum 7 seconds between server refreshes that refreshFromServer does not force.
     */
    public static final int TIMER_REFRESH_DELAY = 15000;
    public static final int SERVER_REFRESH_TIMEOUT = 7000;

    /**
     * US symbols keep '.' as the decimal sign and ',' as the grouping sign whatever the device
     * locale is.
     */
    DecimalFormat df = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(Locale.US));

    /**
     * The banner text is compared against this same constant to tell whether the offline message
     * is showing.
     */
    public static final String NETWORK_NOT_AVAILABLE = "Network Not Available";
    private Handler handler;
    private ListView timesheet;
    private TextView timesheetNetworkStatus;

    /**
     * Non-null only while a refresh chain started by startTimerRefresh is running.
     */
    private Handler invalidateHandler;

    /**
     * Refreshes when forced, when no time is stored, or when the stored time is more than 7 s old.
     * For example, with a stored time of 10,000 ms, a call at 15,000 skips (10,000 < 8,000 is
     * false) and a call at 18,000 refreshes (10,000 < 11,000). Offline, nothing happens and no
     * message is shown.
     */
    protected void refreshFromServer(boolean force)
    {
        Long lastUpdate = SharedPropertiesHelper.getCommandLastUpdate(this, getLastRefreshKey());
        ActivityUtils.logi(getClass(), "lastUpdate: " + lastUpdate);
        if (force || lastUpdate == null || lastUpdate < (System.currentTimeMillis() - SERVER_REFRESH_TIMEOUT))
        {
            boolean online = HarvestUtils.isOnline(this);
            if (online)
            {
                callRefreshFromServer();
            }
        }
    }

    /**
     * The trace number is only logged, so the log shows which caller reported the missing network.
     */
    private void showNoNetowrkMessage(int trace)
    {
        ActivityUtils.logi(getClass(), "trace: " + trace);
        showNetwokStatusMessage(NETWORK_NOT_AVAILABLE, true);
    }

    /**
     * notifyEvent uses this to hide the banner only when it holds the offline message, not a
     * refresh label.
     */
    private boolean isShowingNotAvailable()
    {
        return (timesheetNetworkStatus.getText().equals(NETWORK_NOT_AVAILABLE));
    }

    /**
     * A warning shows the static warning icon. Otherwise the server animation is set, and its
     * start is posted to the view's queue rather than called immediately.
     */
    void showNetwokStatusMessage(String message, boolean warning)
    {
        timesheetNetworkStatus.setText(message);
        if (warning)
        {
            timesheetNetworkStatus.setBackgroundResource(R.drawable.ico_warning);
        }
        else
        {
            timesheetNetworkStatus.setBackgroundResource(R.drawable.server_animation);
            final AnimationDrawable animationDrawable = (AnimationDrawable) timesheetNetworkStatus.getBackground();
            timesheetNetworkStatus.post(new Runnable()
            {
                public void run()
                {
                    animationDrawable.start();
                }
            });
        }
        timesheetNetworkStatus.setVisibility(View.VISIBLE);
    }

    void hideNetworkStatusMessage()
    {
        timesheetNetworkStatus.setVisibility(View.GONE);
    }

    /**
     * Subclasses perform the actual server request here. It is called only when refreshFromServer
     * finds the device online and the throttle allows it.
     */
    protected abstract void callRefreshFromServer();

    /**
     * Names the preference key that stores this screen's last refresh time, so each screen
     * throttles on its own.
     */
    protected abstract String getLastRefreshKey();

    /**
     * Finds the list and the banner. A tapped row opens its edit screen by local id, and any other
     * row type shows a toast.
     */
    protected void wireScreen()
    {
        super.wireScreen();
        timesheet = (ListView) findViewById(R.id.commandableList);
        timesheet.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Object row = parent.getAdapter().getItem(position);
                if (row instanceof DayEntry)
                {
                    DayEntry dayEntry = (DayEntry) row;
                    EditTimesheetEntry.callMe(AbstractCommandActivity.this, dayEntry.getLocalId());
                }
                else
                {
                    if (row instanceof Expense)
                    {
                        Expense expense = (Expense) row;
                        EditExpenseEntry.callMe(AbstractCommandActivity.this, expense.getLocalId());
                    }
                    else
                    {
                        Toast.makeText(AbstractCommandActivity.this, "What's this?", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        timesheetNetworkStatus = (TextView) findViewById(R.id.networkStatus);
    }

    protected abstract void refreshData();

    /**
     * A connectivity broadcast is passed to NetworkUtils. A network status change clears the
     * offline banner and tries a throttled refresh when online, or shows the offline banner
     * otherwise.
     */
    protected void notifyEvent(Intent intent, String action)
    {

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            NetworkUtils.handleNetworkReconnect(this, intent);
        }
        if (action.equals("NETWORK_STATUS_CHANGED"))
        {
            boolean online = HarvestUtils.isOnline(this);
            if (online)
            {
                if (isShowingNotAvailable())
                {
                    hideNetworkStatusMessage();
                }
                refreshFromServer(false);
            }
            else
            {
                showNoNetowrkMessage(1);
            }
        }
    }

    /**
     * The handler created here is the one getView uses to start timer animations.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        handler = new Handler();
        super.onCreate(savedInstanceState);
    }

    /**
     * When offline, the banner is shown on every resume, and the redraw chain is (re)started.
     */
    protected void onResume()
    {
        super.onResume();
        boolean online = HarvestUtils.isOnline(this);
        ActivityUtils.logi(getClass(), "online: " + online);
        if (!online)
        {
            showNoNetowrkMessage(2);
        }
        startTimerRefresh();
    }

    /**
     * Starts a chain only when none is running. onPause clears the field, so the next resume
     * starts exactly one new chain.
     */
    private void startTimerRefresh()
    {
        if (invalidateHandler == null)
        {
            invalidateHandler = new Handler();
            invalidateHandler.postDelayed(new TimerRunnable(invalidateHandler), TIMER_REFRESH_DELAY);
        }
    }

    /**
     * Notifying the adapter redraws the visible rows, so running timers show current hours, and
     * the total is recomputed.
     */
    private void refreshHoursDisplay()
    {
        // Mark the list as changed so it will refresh and force an update on the totals.
        ArrayAdapter adapter = (ArrayAdapter) timesheet.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
        fillTotalHours();
    }

    protected ListView getTimesheet()
    {
        return timesheet;
    }

    /**
     * Layouts without an entryTotal view skip the total.
     */
    private void fillTotalHours()
    {
        TextView timesheetTotal = (TextView) findViewById(R.id.entryTotal);
        if (timesheetTotal != null)
        {
            String total = calcTotal();
            timesheetTotal.setText(total);
        }
    }

    /**
     * Returns the footer text. It is recomputed after each showList call and on each redraw tick.
     */
    protected abstract String calcTotal();

    /**
     * Clearing the field ends the chain, because the pending TimerRunnable's source no longer
     * matches.
     */
    protected void onPause()
    {
        super.onPause();
        invalidateHandler = null;
    }

    /**
     * A null or empty list shows the noEntries view and replaces the adapter with an empty one.
     * Otherwise the first list creates the adapter and later lists are merged through reset, so
     * unchanged rows stay in place. The total is refreshed in both cases.
     */
    void showList(List<Commandable> commandables)
    {
        View noEntries = findViewById(R.id.noEntries);
        if (commandables == null || commandables.size() == 0)
        {
            if (noEntries != null)
            {
                noEntries.setVisibility(View.VISIBLE);
            }
            timesheet.setAdapter(new CommandRowAdapter(this, R.layout.timesheet_row, new ArrayList<Commandable>()));
        }
        else
        {
            if (noEntries != null)
            {
                noEntries.setVisibility(View.GONE);
            }
            CommandRowAdapter adapter = ((CommandRowAdapter) timesheet.getAdapter());
            if (adapter == null)
            {
                timesheet.setAdapter(new CommandRowAdapter(this, R.layout.timesheet_row, commandables));
            }
            else
            {
                adapter.reset(commandables);
            }
        }
        fillTotalHours();
    }

    /**
     * Any exception, including one from a missing project reference, yields null, which getView
     * turns into placeholder names.
     */
    private Project safeLoadProject(PersistedEntity de, Dao<Project, Integer> dao)
    {
        Project project = null;
        try
        {
            project = dao.queryForId(de.getProject().getId());
        }
        catch (Exception e)
        {
            //No project loaded, so nothing to see here. 
        }
        return project;
    }

    /**
     * As with projects, any failure yields null, and the row then shows "[Unknown Task]".
     */
    private Task safeLoadTask(DayEntry de, Dao<Task, Integer> tdao)
    {
        Task task = null;
        try
        {
            task = tdao.queryForId(de.getTask().getId());
        }
        catch (Exception e)
        {
            //No task loaded, so nothing to see here. 
        }
        return task;
    }
}
