/*
 * Adds a selected day to the command list screen, held as a year-month-day string. It is restored
 * from saved state or the intent, or set to today, and the user can change it with a date picker.
 * The start and end keys of a request from buildDummyRequest drive a refresh banner and record the
 * refresh time that the base class throttles against. onCreate sets the layout, wires views, sets
 * up the date, and then shows any sync error passed in the intent.
 */
package com.fenvirio.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.fenvirio.R;
import com.fenvirio.api.AbstractHarvestRequest;
import com.fenvirio.data.SharedPropertiesHelper;
import com.fenvirio.util.HarvestUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public abstract class AbstractDateBasedCommandActivity extends AbstractCommandActivity
{
    public static final String KEY_TIMESHEET_DATE = "TIMESHEET_DATE";
    private String spentAt;
    private AbstractHarvestRequest dummyRequest;
    protected TextView timesheetDate;

    protected abstract String networkRefreshLabel();

    protected abstract void updateDataFromServer();

    protected abstract AbstractHarvestRequest buildDummyRequest();

    protected abstract int activityLayout();

    protected abstract View.OnClickListener createAddEntryHander();

    /**
     * The order matters: setContentView must come before wireScreen and initDateField, because
     * both look up views in that layout.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(activityLayout());
        wireScreen();
        initDateField(savedInstanceState);
        if (getIntent() != null)
        {
            String syncError = getIntent().getStringExtra("SYNC_ERROR_MESSAGE");
            if (syncError != null)
            {
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle("Harvest Synchronize error").setMessage(syncError).setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }

    /**
     * Saves the chosen day so that initDateField can restore it when the activity is recreated.
     */
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TIMESHEET_DATE, spentAt);
    }

    /**
     * Builds and keeps dummyRequest, whose keys are then listened for. notifyEvent reads
     * dummyRequest, so this must have run before any event arrives.
     */
    protected void notifyStrings(List<String> ns)
    {
        dummyRequest = buildDummyRequest();
        if (dummyRequest != null)
        {
            ns.add(dummyRequest.requestStartKey());
            ns.add(dummyRequest.requestEndKey());
        }
    }

    protected void notifyEvent(Intent intent, String action)
    {
        if (action.equals(dummyRequest.requestStartKey()))
        {
            showNetwokStatusMessage(networkRefreshLabel(), false);
        }
        else
        {
            if (action.equals(dummyRequest.requestEndKey()))
            {
                hideNetworkStatusMessage();
                // Recording the end time makes refreshFromServer skip unforced refreshes for the
                // next 7 seconds.
                SharedPropertiesHelper.setCommandLastUpdate(this, getLastRefreshKey(), System.currentTimeMillis());
            }
            else
            {
                // The connectivity and network-status actions the screens register go on to the
                // base class's handling.
                super.notifyEvent(intent, action);
            }
        }
    }

    protected void initDateField(Bundle savedInstanceState)
    {
        // Saved state wins over the intent extra, and today's date is the fallback when neither
        // holds a value.
        spentAt = savedInstanceState == null ? getIntent().getStringExtra(KEY_TIMESHEET_DATE) : savedInstanceState.getString(KEY_TIMESHEET_DATE);
        if (spentAt == null)
        {
            spentAt = HarvestUtils.formatTimesheetDate(new Date());
        }
        timesheetDate = (TextView) findViewById(R.id.headerDate);
        findViewById(R.id.addEntryLink).setOnClickListener(createAddEntryHander());
    }

    protected String getSpentAt()
    {
        return spentAt;
    }

    protected void setSpentAt(String spentAt)
    {
        this.spentAt = spentAt;
    }

    /**
     * Tries a throttled server refresh first, then redraws the header and local data.
     */
    protected void onResume()
    {
        super.onResume();
        refreshFromServer(false);
        refreshSheet();
    }

    protected void chooseTimesheetDate()
    {
        // The picker takes zero-based months, so the stored month "03" becomes 2, and onDateSet
        // adds 1 back before padding.
        String[] dateParts = (getSpentAt().split("-"));
        DatePickerDialog d = new DatePickerDialog(AbstractDateBasedCommandActivity.this, new DatePickerDialog.OnDateSetListener()
        {
            public void onDateSet(DatePicker picker, int year, int month, int day)
            {
                setSpentAt(year + "-" + HarvestUtils.zeroPad(Integer.toString(month + 1)) + "-" + HarvestUtils.zeroPad(Integer.toString(day)));
                refreshSheet();
                refreshFromServer(false); //Refresh if needed
            }
        }, Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[2]));
        d.show();
    }

    /**
     * The header is updated before the data is reloaded for the current day.
     */
    protected void refreshSheet()
    {
        displayHeader();
        refreshData();
    }

    /**
     * spentAt always comes from the formatter or the picker, so a parse failure is rethrown
     * unchecked rather than handled.
     */
    protected void displayHeader()
    {
        try
        {
            timesheetDate.setText(HarvestUtils.formatMediumTimesheetDateFromString(spentAt));
        }
        catch (ParseException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Routes the base class's refresh hook to the subclass's updateDataFromServer.
     */
    @Override
    protected void callRefreshFromServer()
    {
        updateDataFromServer();
    }
}
