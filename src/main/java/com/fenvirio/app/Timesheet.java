/*
 * Timesheet screen for one day, identified by the spentAt string of the date-based base activity.
 * It lists that day's DayEntry rows from the local helper and refreshes on broadcasts that report
 * daily data updated for this date or from the server. It totals the hours of the listed rows.
 * Server sync queues a GetDaily ServiceCommand for the day instead of calling the API here. The
 * menu opens the date picker, sign-in, issue reporting or a new entry.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.touchlab.ir.UserActionLog;

import com.fenvirio.ActivityUtils;
import com.fenvirio.R;
import com.fenvirio.api.AbstractHarvestRequest;
import com.fenvirio.api.GetDailyRequest;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.ServiceCommand;
import com.fenvirio.util.HarvestUtils;

import java.sql.SQLException;
import java.util.List;

public class Timesheet extends AbstractDateBasedCommandActivity
{
    @Override
    protected String getLastRefreshKey()
    {
        // Appending spentAt gives each day its own last-refresh time.
        return "TIMESHEET_LAST_REFRESH-" + getSpentAt();
    }

    @Override
    protected void refreshData()
    {
        // Reads only the local database; server data arrives later through the update broadcasts
        // handled in notifyEvent.
        showList((List) getHelper().getDayEntriesForDate(getSpentAt()));
    }

    @Override
    protected void notifyStrings(List<String> ns)
    {
        // Keeps the base class's actions and adds the daily-update and connectivity ones;
        // notifyEvent handles the daily ones and forwards the rest.
        super.notifyStrings(ns);
        ns.add("ACTION_GET_DAILY_UPDATED");
        ns.add("ACTION_GET_DAILY_UPDATED_SERVER");
        ns.add(ConnectivityManager.CONNECTIVITY_ACTION);
        ns.add("NETWORK_STATUS_CHANGED");
    }

    @Override
    protected void notifyEvent(Intent intent, String action)
    {
        if (action.equals("ACTION_GET_DAILY_UPDATED"))
        {
            String notifySpentAt = intent.getStringExtra("FOR_DATE");
            // A missing FOR_DATE extra counts as a match for any day, so the sheet refreshes; an
            // update for another date is ignored.
            if(notifySpentAt == null || notifySpentAt.equals(getSpentAt()))
                refreshSheet();
        }
        else if (action.equals("ACTION_GET_DAILY_UPDATED_SERVER"))
            refreshSheet();
        else
            super.notifyEvent(intent, action);
    }

    @Override
    protected String calcTotal()
    {
        // Sums hours over every adapter row, each of which must be a DayEntry, by formatting each
        // row's hours and adding display strings. With three entries, the first is formatted and
        // the next two are added in turn. With no rows the total stays null rather than zero.
        AbstractCommandActivity.CommandRowAdapter adapter = (AbstractCommandActivity.CommandRowAdapter)getTimesheet().getAdapter();
        String totalHours = null;
        int entryCount = adapter.getCount();
        for(int i=0; i<entryCount; i++)
        {
            DayEntry de = (DayEntry)adapter.getItem(i);
            if(totalHours == null)
            {
                totalHours = HarvestUtils.formatHours(de.getDisplayHours()) ;
            }
            else
            {
                totalHours = HarvestUtils.addDisplayHours(totalHours, HarvestUtils.formatHours(de.getDisplayHours()));
            }
        }

        return totalHours;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.timesheet, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.calendar:
                chooseTimesheetDate();
                break;
            case R.id.signIn:
                SignIn.callMe(this);
                break;
            case R.id.reportIssue:
                HarvestUtils.reportIssue(this);
                break;
            case R.id.addEntry:
                EditTimesheetEntry.callMe(this, getSpentAt());
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public static void callMe(Activity source)
    {
        Intent i = new Intent(source, Timesheet.class);
        source.startActivity(i);
    }

    /**
     * Builds the Intent without starting it, storing spentAt under the TIMESHEET_DATE extra.
     */
    public static Intent createCallWithDate(Context source, String spentAt)
    {
        Intent intent = new Intent(source, Timesheet.class);
        intent.putExtra("TIMESHEET_DATE", spentAt);
        return intent;
    }

    @Override
    public void onBackPressed()
    {
        // Sends the whole task to the background instead of finishing, so Back leaves the app
        // running on this screen.
        moveTaskToBack(true);
    }

    @Override
    protected int activityLayout()
    {
        return R.layout.timesheet;
    }

    @Override
    protected View.OnClickListener createAddEntryHander()
    {
        return new UserActionLog.OnClickListener("Timesheet: createAddEntryHander")
        {
            @Override
            public void onClickLogged(View v)
            {
                EditTimesheetEntry.callMe(Timesheet.this, getSpentAt());
            }
        };
    }

    @Override
    protected String networkRefreshLabel()
    {
        return "Syncing with Server...";
    }

    @Override
    protected void updateDataFromServer()
    {
        // The day is sent as the integer form of spentAt. A database failure while queuing is only
        // logged, so no sync happens and the user sees no error.
        final ServiceCommand serviceCommand = ServiceCommand.create(ServiceCommand.Type.GetDaily, Integer.valueOf(HarvestUtils.spentAtToInt(getSpentAt())));

        try
        {
            getHelper().addServiceCommand(serviceCommand, Timesheet.this);
        }
        catch (SQLException e)
        {
            ActivityUtils.loge(getClass(), e);
        }

    }

    @Override
    protected AbstractHarvestRequest buildDummyRequest()
    {
        return new GetDailyRequest();
    }

    @Override
    protected Integer selectedMenu()
    {
        return R.id.icoTimesheet;
    }
}
