/*
 * Activity screen for creating or editing one timesheet day entry, held in the mutable `state`
 * field and loaded in onCreate either from the database by id, from saved instance state, or as a
 * fresh entry for a given or current date. Date, hours, project, task and notes widgets write
 * straight into `state`, and infoUpdated refreshes the label and enabled state of the combined
 * start/stop/save button after each edit. The save, delete and revert actions first update the
 * entity, then run their database and sync work in an AsyncTask, and finish the screen without
 * waiting for it. Each save or delete queues a SyncTimesheetEntry service command and notifies
 * GetDailyRequest for the entry's date. Spinner listeners are attached only between onResume and
 * onPause.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import co.touchlab.ir.UserActionLog;

import com.fenvirio.ActivityUtils;
import com.fenvirio.R;
import com.fenvirio.api.GetDailyRequest;
import com.fenvirio.api.SyncTimesheetEntry;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.Project;
import com.fenvirio.models.ServiceCommand;
import com.fenvirio.models.Task;
import com.fenvirio.util.HarvestUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class EditTimesheetEntry extends AbstractHarvestActivity {
    public static final String DAY_ENTRY_ID = "DAY_ENTRY_ID";
    public static final String KEY_STATE = "STATE";
    private static final String KEY_HOURS_UPDATED = "HOURS_UPDATED";
    private static final String KEY_SAVE_LABEL = "SAVE_LABEL";
    public static final String SPENT_AT = "SPENT_AT";
    public static final int SPINNER_RESOURCE = android.R.layout.simple_spinner_dropdown_item;
    /**
     * The colour literals carry no alpha byte, so valueOf alone would give a fully transparent
     * colour; withAlpha(255) makes them opaque for the running (orange) and stopped (white) clock
     * digits.
     */
    public static final ColorStateList ORANGE = ColorStateList.valueOf(0xFF811A).withAlpha(255);
    public static final ColorStateList WHITE = ColorStateList.valueOf(0xFFFFFF).withAlpha(255);

    private TextView entryDateView;
    private View entryTimeView;
    private Spinner entryProjectSpinner;
    private Spinner entryTaskSpinner;
    private Button entryRevertButton;
    private Button toggleSaveButton;
    private Button entryDelete;
    /**
     * Working copy of the entry being edited; every UI handler mutates it, and it is serialized
     * across configuration changes under KEY_STATE.
     */
    private DayEntry state;
    /**
     * Set once the user picks a time in the hours dialog; saveUpdateDayEntry then rebuilds the
     * started and ended timestamps from the hours value.
     */
    private boolean hoursUpdated;

    /**
     * Existing entries always show "Save" once something changes. A new entry shows "Save" only
     * when hours were entered (a value such as 1.5 gives "Save", 0 gives "Start"), and the button
     * stays disabled until both a project and a task are chosen.
     */
    private void infoUpdated() {
        if(!isNew()){
            toggleSaveButton.setText("Save");
        }else{
            toggleSaveButton.setText(state.getHours() > 0 ? "Save" : "Start");
            setTottleSaveButtonEnabled(state.getProject() != null && state.getTask() != null);
        }
    }

    /**
     * Runs off the UI thread. For an existing entry it reloads the stored row by local id and
     * either toggles its timer, when the running state differs from `state`, or copies the edited
     * fields onto it; note that a timer toggle skips the field copy. A new entry is saved as
     * `state` itself. SQLExceptions are only logged, so a failed save leaves no trace on screen,
     * which has already been finished by the caller.
     */
    private void saveUpdateDayEntry() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object ... objects) {
                final DayEntry localDayEntry;
                try {
                    if (!isNew()) {
                        DayEntry existing = getHelper().getDayEntryDao().queryForId(state.getLocalId());

                        existing.setLocalUpdate(true);
                        existing.setUpdatedAt(new Date());

                        if (state.isTimerActive() != existing.isTimerActive()) {
                            existing.toggleTimer();
                        } else {
                            existing.setSpentAt(state.getSpentAt());
                            existing.setHours(state.getHours());
                            existing.setProject(state.getProject());
                            existing.setTask(state.getTask());
                            existing.setNotes(state.getNotes());
                            existing.setLastTimerUpdateInternal(state.getLastTimerUpdateInternal());
                        }

                        localDayEntry = existing;
                    } else {
                        localDayEntry = state;
                        state.setLocalUpdate(true);
                        state.setUpdatedAt(new Date());
                        // New entries are stamped with the active account so they belong to the
                        // signed-in user.
                        state.setUserId(getActiveAccountId());

                        // A new entry whose timer was started gets its start time set to now.
                        if (localDayEntry.isTimerActive())
                            localDayEntry.setStartedAt(HarvestUtils.formatStartedEndedAt(new Date(), false));
                    }

                    // When the hours were edited by hand, a missing start time is back-filled by
                    // passing now and the negated hours to addHours, so 1.5 hours produces a start
                    // 1.5 hours before now. A running timer keeps no end time; otherwise the end
                    // is derived from the hours.
                    if (hoursUpdated) {
                        if (StringUtils.isEmpty(localDayEntry.getStartedAt())) {
                            localDayEntry.setStartedAt(HarvestUtils.formatStartedEndedAt(HarvestUtils.addHours(new Date(), -localDayEntry.getHours()), false));
                        }
                        if (localDayEntry.isTimerActive())
                            localDayEntry.setEndedAt(null);
                        else
                            localDayEntry.updateEndedAtFromHours();
                    }

                    // All steps run in one transaction so the stopped timers, the saved entry and
                    // the queued sync commands are stored together or not at all.
                    getHelper().createTransactionManager().callInTransaction(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            killOtherRunningTimers(localDayEntry);
                            // Clearing the sync error means the revert button is hidden the next
                            // time this entry is opened.
                            localDayEntry.setSyncErrorString(null);
                            getHelper().saveEntity(localDayEntry);
                            GetDailyRequest.notifyMe(EditTimesheetEntry.this, state.getSpentAt());
                            addServiceCommand(localDayEntry);
                            return null;
                        }
                    });

                } catch (SQLException e) {
                    ActivityUtils.loge(getClass(), e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Enforces a single running timer per day: when `source` is running, every other running entry
     * with the same spentAt is stopped, stamped as a local update, saved and queued for sync.
     * While the screen holds a new entry, all running entries of that day match, since the id
     * comparison is skipped.
     */
    private void killOtherRunningTimers(DayEntry source) throws SQLException {
        if (source.isTimerActive()) {
            List<DayEntry> list = getHelper().getDayEntriesForDate(source.getSpentAt());
            for (DayEntry d : list) {
                if ((isNew() || !source.getLocalId().equals(d.getLocalId())) && d.isTimerActive()) {
                    ActivityUtils.logi(getClass(), "Found active timer.  Shutting down");
                    d.stopTimer();
                    d.setLocalUpdate(true);
                    d.setUpdatedAt(new Date());
                    getHelper().saveEntity(d);
                    addServiceCommand(d);
                }
            }
        }
    }

    /**
     * Soft delete: the entry is flagged deleted and saved on the calling thread rather than
     * removed, so the queued sync command can still find it by local id and push the deletion.
     */
    private void deleteEntry() {
        state.setDeleted(true);
        state.setLocalUpdate(true);
        state.setUpdatedAt(new Date());
        getHelper().saveEntity(state);

        // The daily refresh notice and the sync command are sent in the background; an
        // SQLException here is logged and the deletion flag stays set locally.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object ... objects) {
                try {
                    GetDailyRequest.notifyMe(EditTimesheetEntry.this, state.getSpentAt());

                    ServiceCommand command = ServiceCommand.create(ServiceCommand.Type.SyncTimesheetEntry, state.getLocalId());
                    getHelper().addServiceCommand(command, EditTimesheetEntry.this);
                } catch (SQLException e) {
                    ActivityUtils.loge(getClass(), e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Queues a sync command keyed by the entry's local id; callers must have saved the entity
     * first so that id is assigned.
     */
    private void addServiceCommand(DayEntry localDayEntry) throws SQLException {
        ServiceCommand command = ServiceCommand.create(ServiceCommand.Type.SyncTimesheetEntry, localDayEntry.getLocalId());
        getHelper().addServiceCommand(command, EditTimesheetEntry.this);
    }

    public boolean isNew() {
        return state.isNew();
    }

    /**
     * Besides the entry and the hoursUpdated flag, records whether the button read "Save", because
     * onCreate otherwise resets the label to Start or Stop from the timer state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_STATE, state);
        outState.putBoolean(KEY_HOURS_UPDATED, hoursUpdated);
        outState.putBoolean(KEY_SAVE_LABEL, toggleSaveButton != null && "Save".equals(toggleSaveButton.getText().toString()));
    }

    /**
     * Loads the clock typeface from the app assets on each call and applies it to one digit view.
     */
    private void setClockFonts(int resource) {
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/LTe50261.ttf");
        TextView tv = (TextView) findViewById(resource);
        tv.setTypeface(tf);
    }

    /**
     * Chooses where `state` comes from in order: saved instance state first, then a DAY_ENTRY_ID
     * extra (defaulting to -1 when absent), and otherwise a new zero-hour entry dated by the
     * SPENT_AT extra or today. Any exception during setup is rethrown as a RuntimeException,
     * crashing the screen instead of showing a half-built form.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_timesheet_entry);

        setClockFonts(R.id.entryTimeBigHour);
        setClockFonts(R.id.entryTimeLittleHour);
        setClockFonts(R.id.entryTimeBigMinute);
        setClockFonts(R.id.entryTimeLittleMinute);

        try {
            final HarvestDatabaseHelper helper = getHelper();
            if (savedInstanceState != null) {
                state = (DayEntry) savedInstanceState.get(KEY_STATE);
                hoursUpdated = savedInstanceState.getBoolean(KEY_HOURS_UPDATED);
            } else {
                int id = getIntent().getIntExtra(DAY_ENTRY_ID, -1);
                // Only ids of 0 or more count as an edit; the header text is changed just in this
                // branch.
                if (id > -1) {
                    ((TextView) findViewById(R.id.timeHeader)).setText("Edit Entry");
                    state = helper.getDayEntryById(id);
                } else {
                    state = new DayEntry();
                    String spentAt = getIntent().getStringExtra(SPENT_AT);

                    if (spentAt == null) {
                        spentAt = HarvestUtils.formatTimesheetDate(new Date());
                    }

                    state.setSpentAt(spentAt);
                    state.setHours(0.0F);
                    state.setCreatedAt(new Date());
                }
            }

            entryDateView = (TextView) findViewById(R.id.entryDateView);

            entryDateView.setText(HarvestUtils.formatMediumTimesheetDateFromString(state.getSpentAt()));
            entryDateView.setOnClickListener(new UserActionLog.OnClickListener("entryDateView") {

                @Override
                public void onClickLogged(View view) {
                    // spentAt is split on "-" into year, month and day; DatePickerDialog counts
                    // months from zero, so the stored month is reduced by one here and increased
                    // by one on the way back (a stored month of 3 opens the picker at 2).
                    final String parts[] = state.getSpentAt().split("-");
                    DatePickerDialog d = new DatePickerDialog(EditTimesheetEntry.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            // Rebuilds the date string with zero-padded month and day so it
                            // matches the format split above.
                            state.setSpentAt(year + "-" + HarvestUtils.zeroPad(Integer.toString(month + 1)) + "-" + HarvestUtils.zeroPad(Integer.toString(day)));

                            try {
                                entryDateView.setText(HarvestUtils.formatMediumTimesheetDateFromString(state.getSpentAt()));
                                infoUpdated();
                            } catch (ParseException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
                    d.show();
                }
            });

            entryTimeView = findViewById(R.id.entryTimeView);
            updateTimesheetTime();


            entryTimeView.setOnClickListener(new UserActionLog.OnClickListener("entryTimeView") {

                @Override
                public void onClickLogged(View view) {

                    // The current displayed hours are split into whole hours and minutes, which
                    // seed a 24-hour picker.
                    final int[] parts = HarvestUtils.hoursParts(state.getDisplayHours());
                    TimePickerDialog t = new TimePickerDialog(EditTimesheetEntry.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            // The chosen hour and minute are converted back to decimal hours and
                            // written through setHoursTimerAware before the clock digits and
                            // button are refreshed.
                            double dHours = HarvestUtils.partsHours(hour, minute);
                            state.setHoursTimerAware((float) dHours);
                            updateTimesheetTime();
                            infoUpdated();
                            hoursUpdated = true;
                        }
                    }, parts[0], parts[1], true) {
                        // Overridden with an empty body so scrolling the picker does not run the
                        // framework's own change handling; only the confirmed value matters.
                        @Override
                        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                            // intentionally empty
                        }
                    };
                    t.setTitle("Hours");
                    t.show();
                }
            });

            Dao<Project, Integer> pdao = helper.getProjectDao();
            QueryBuilder<Project, Integer> pb = pdao.queryBuilder();
            pb.orderBy("name", true);

            entryProjectSpinner = (Spinner) findViewById(R.id.entryProjectSpinner);
            entryTaskSpinner = (Spinner) findViewById(R.id.entryTaskSpinner);

            // The project adapter comes from HarvestUtils; findSelectedProjectIndex maps the
            // entry's current project to its position.
            ProjectSpinnerAdapter projectAdapter = HarvestUtils.createActionableProjectAdapter(this, android.R.layout.simple_spinner_dropdown_item, helper);

            entryProjectSpinner.setAdapter(projectAdapter);

            if(state.getProject() != null) {
                int index = projectAdapter.findSelectedProjectIndex(                        state.getProject());

                entryProjectSpinner.setSelection(index);
            }

            // Loads tasks for whichever project the spinner now shows and installs them in the
            // task spinner; the loop below then selects the entry's task by comparing ids, leaving
            // the default selection when no id matches.
            List<Task> tasks = fillTasks(entryProjectSpinner);

            if (state.getTask() != null) {
                int count = 0;
                for (Task task : tasks) {
                    if (task.getId() != null && state.getTask() != null && task.getId().equals(state.getTask().getId())) {
                        entryTaskSpinner.setSelection(count);
                        break;
                    }

                    count++;
                }
            }

            findViewById(R.id.entryAddNotes).setOnClickListener(new UserActionLog.OnClickListener("entryAddNotes") {
                @Override
                public void onClickLogged(View view) {
                    promptForNotes();
                }
            });

            fillNotesDisplay();

            entryRevertButton = (Button) findViewById(R.id.entryRevert);
            // The revert button is shown only for entries that carry a sync error string.
            entryRevertButton.setVisibility(state.getSyncErrorString() == null ? View.GONE : View.VISIBLE);
            entryRevertButton.setOnClickListener(new UserActionLog.OnClickListener("entryRevertButton") {
                @Override
                public void onClickLogged(View view) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(EditTimesheetEntry.this);
                    alert.setTitle("Revert Time Entry?");
                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Voiding runs in the background while the screen finishes right away,
                            // so the user gets no result from the call.
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object... params) {

                                    SyncTimesheetEntry.voidEntry(getActiveAccount(), helper, EditTimesheetEntry.this, state);
                                    return null;
                                }
                            }.execute();

                            finish();
                        }
                    });

                    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            //Nothing
                        }
                    });
                    alert.show();
                }
            });

            // Default label reflects the timer (Stop when running, Start otherwise) and is then
            // overridden by the saved "Save" label after a rotation; a new entry starts disabled
            // until infoUpdated sees a project and task.
            toggleSaveButton = (Button) findViewById(R.id.toggleTimesheet);
            toggleSaveButton.setText(state.isTimerActive() ? "Stop" : "Start");
            if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_SAVE_LABEL)) {
                toggleSaveButton.setText("Save");
            }
            if (state.isNew()) {
                setTottleSaveButtonEnabled(false);
            }

            toggleSaveButton.setOnClickListener(new UserActionLog.OnClickListener("toggleSaveButton") {
                @Override
                public void onClickLogged(View v) {
                    // Decides whether to save and close. New entry: with zero hours the click
                    // toggles the timer, otherwise it just saves the entered hours. Existing entry
                    // with a Start or Stop label: toggles the timer, except that a stopped timer
                    // on a timestamp-timers account asks for confirmation to start a copy instead.
                    // A "Save" label saves without touching the timer.
                    boolean finishScreen = true;
                    if (isNew()) {
                        if (state.getHours() == 0) {
                            toggleTimer(false);
                        }
                    } else {
                        if (!toggleSaveButton.getText().equals("Save")) {
                            if (getActiveAccount().isTimestampTimers() && !state.isTimerActive()) {
                                new AlertDialog.Builder(EditTimesheetEntry.this)
                                        .setTitle("Start new entry")
                                        .setMessage("Because your account is using timestamp timers, this will cause a new entry to be created using the same Project, Task, and Notes. Would you like to proceed?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                toggleTimer(true);
                                                saveUpdateDayEntry();
                                                finish();
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).show();
                                // The dialog's Yes handler saves and finishes on its own, so the
                                // shared save below must be skipped; answering No leaves the
                                // screen open and unchanged.
                                finishScreen = false;
                            } else {
                                toggleTimer(false);
                            }
                        }
                    }

                    if (finishScreen) {
                        saveUpdateDayEntry();
                        finish();
                    }
                }
            });
            entryDelete = (Button) findViewById(R.id.entryDelete);
            // Delete is hidden for entries not yet stored.
            entryDelete.setVisibility(state.isNew() ? View.GONE : View.VISIBLE);
            entryDelete.setOnClickListener(new UserActionLog.OnClickListener("entryDelete") {
                @Override
                public void onClickLogged(View view) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(EditTimesheetEntry.this);
                    alert.setTitle("Delete Time Entry?");
                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {

                            deleteEntry();
                            finish();
                        }
                    });

                    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            //Nothing
                        }
                    });
                    alert.show();
                }
            });

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shows the notes as stored; null notes display as empty text.
     */
    private void fillNotesDisplay() {
        final TextView tv = (TextView) findViewById(R.id.notesDisplay);
        tv.setText(state.getNotes());
    }

    /**
     * Renders hours as four clock digits. Each zero-padded part is cut into its first and second
     * character, so parts of 7 and 5 show as 0 7 : 0 5; this relies on each padded string having
     * at least two characters. Digits and the colon image turn orange while the timer runs and
     * white otherwise.
     */
    private void updateTimesheetTime() {
        final int[] parts = HarvestUtils.hoursParts(state.getDisplayHours());

        final String hours = HarvestUtils.zeroPad(Integer.toString(parts[0]));
        final String minutes = HarvestUtils.zeroPad(Integer.toString(parts[1]));

        setClockLetter(R.id.entryTimeBigHour, Integer.parseInt(hours.substring(0, 1)), state.isTimerActive());
        setClockLetter(R.id.entryTimeLittleHour, Integer.parseInt(hours.substring(1, 2)), state.isTimerActive());
        setClockLetter(R.id.entryTimeBigMinute, Integer.parseInt(minutes.substring(0, 1)), state.isTimerActive());
        setClockLetter(R.id.entryTimeLittleMinute, Integer.parseInt(minutes.substring(1, 2)), state.isTimerActive());

        ((ImageView) findViewById(R.id.clock_dots)).setImageResource(state.isTimerActive() ? R.drawable.clock_dots_orange : R.drawable.clock_dots_white);
    }

    private void setClockLetter(int resource, int num, boolean timerRunning) {
        TextView txt = ((TextView) findViewById(resource));
        txt.setText(Integer.toString(num));
        txt.setTextColor(timerRunning ? ORANGE : WHITE);
    }

    /**
     * Maps a digit 0 to 9 to a drawable from the orange set when the timer runs or the white set
     * otherwise; any other number falls through both switches and throws.
     */
    private int findClockResource(int num, boolean timerRunning) {
        if (timerRunning) {
            switch (num) {
                case 0:
                    return R.drawable.co0;
                case 1:
                    return R.drawable.co1;
                case 2:
                    return R.drawable.co2;
                case 3:
                    return R.drawable.co3;
                case 4:
                    return R.drawable.co4;
                case 5:
                    return R.drawable.co5;
                case 6:
                    return R.drawable.co6;
                case 7:
                    return R.drawable.co7;
                case 8:
                    return R.drawable.co8;
                case 9:
                    return R.drawable.co9;
            }
        } else {
            switch (num) {
                case 0:
                    return R.drawable.cw0;
                case 1:
                    return R.drawable.cw1;
                case 2:
                    return R.drawable.cw2;
                case 3:
                    return R.drawable.cw3;
                case 4:
                    return R.drawable.cw4;
                case 5:
                    return R.drawable.cw5;
                case 6:
                    return R.drawable.cw6;
                case 7:
                    return R.drawable.cw7;
                case 8:
                    return R.drawable.cw8;
                case 9:
                    return R.drawable.cw9;
            }
        }

        throw new RuntimeException("Number not found");
    }

    /**
     * Swaps the background along with the enabled flag so a disabled button also looks inactive.
     */
    private void setTottleSaveButtonEnabled(boolean enabled) {
        toggleSaveButton.setEnabled(enabled);
        toggleSaveButton.setBackgroundResource(enabled ? R.drawable.green_button_selector : R.drawable.disabled_button_background);
    }

    /**
     * Spinner listeners are attached here and removed in onPause, so selection callbacks only
     * reach `state` while the activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        entryProjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Object o = adapterView.getAdapter().getItem(i);
                Project p = null;
                if (o instanceof Project) {
                    p = (Project) o;
                }
                if (p != null){

                    // Reacts only when the project id actually changes. A filler project is stored
                    // as null. The task list is rebuilt for the new project, and whatever task the
                    // rebuilt spinner has selected becomes the entry's task, or null when the list
                    // is empty.
                    if(state.getProject() == null || !state.getProject().getId().equals(p.getId())) {
                        state.setProject(p.isFiller() ? null : p);
                        fillTasks(entryProjectSpinner);

                        Task o2 = (Task) entryTaskSpinner.getSelectedItem();
                        if (o2 != null) {
                            if(state.getTask() == null || !o2.getId().equals(state.getTask().getId())){
                                state.setTask(o2);
                                infoUpdated();
                            }
                        } else {
                            state.setTask(null);
                            infoUpdated();
                        }
                    }
                } else {
                    state.setProject(null);
                    fillTasks(null);
                    state.setTask(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                state.setProject(null);
                state.setTask(null);
                fillTasks(null);
            }
        });

        entryTaskSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Task task = (Task) adapterView.getAdapter().getItem(i);
                // Re-selecting the same task id is ignored; a filler task is stored as null, which
                // keeps the save button disabled for a new entry.
                if(state.getTask() == null ||  !task.getId().equals(state.getTask().getId())){
                    state.setTask(task.isFiller() ? null : task);
                    infoUpdated();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                state.setTask(null);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        entryProjectSpinner.setOnItemSelectedListener(null);
        entryTaskSpinner.setOnItemSelectedListener(null);
    }

    /**
     * With copyNew and a stopped timer, `state` is replaced by a fresh zero-hour entry that copies
     * notes, client, project, date, task and user and starts its own timer, leaving the old entry
     * untouched. In every other case the current entry's timer is toggled in place.
     */
    private void toggleTimer(boolean copyNew) {
        if (!state.isTimerActive() && copyNew) {
            DayEntry d = new DayEntry();
            d.setNotes(state.getNotes());
            d.setClient(state.getClient());
            d.setLocalUpdate(true);
            d.setProject(state.getProject());
            d.setSpentAt(state.getSpentAt());
            d.setTask(state.getTask());
            d.setUserId(state.getUserId());
            d.setHours(0.0F);
            d.setCreatedAt(new Date());
            d.toggleTimer();
            state = d;
        } else state.toggleTimer();
    }

    /**
     * Returns null when given no spinner. With no selected project, or a project without an id,
     * the task spinner is hidden but keeps its layout space, gets an empty adapter, and an empty
     * list is returned. Otherwise the project's actionable tasks are loaded and shown, and a
     * database error is rethrown as a RuntimeException.
     */
    private List<Task> fillTasks(Spinner entryProjectSpinner) {
        List<Task> tasks;
        if (entryProjectSpinner == null) {
            tasks = null;
        } else {
            Object o = entryProjectSpinner.getSelectedItem();
            Project p = null;
            if (o instanceof Project) {
                p = (Project) o;
            }

            if (p != null && p.getId() != null) {

                try {
                    HarvestDatabaseHelper helper = getHelper();

                    tasks = HarvestUtils.findActionableTasks(helper, p.getId());

                    entryTaskSpinner.setAdapter(new OtherSpinnerAdapter(EditTimesheetEntry.this, android.R.layout.simple_spinner_item, (List) tasks));
                    entryTaskSpinner.setVisibility(View.VISIBLE);

                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }else {
                entryTaskSpinner.setVisibility(View.INVISIBLE);
                entryTaskSpinner.setAdapter(new OtherSpinnerAdapter(EditTimesheetEntry.this, android.R.layout.simple_spinner_item, (List) new ArrayList<Task>()));
                tasks = new ArrayList<Task>();
            }
        }
        return tasks;
    }

    private void promptForNotes() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Notes");
        alert.setMessage("Add Notes To Task");

// Set an EditText view to get user input
        final EditText input = new EditText(this);
        // The field starts with trimmed notes, and on OK the text is trimmed again with blank
        // input stored as null, so notes are never saved as whitespace only.
        input.setText(com.fenvirio.commonsutil.StringUtils.trimToEmpty(state.getNotes()));
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                state.setNotes(com.fenvirio.commonsutil.StringUtils.trimToNull(value));
                fillNotesDisplay();
                infoUpdated();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();

        // Focus and the soft keyboard are requested 300 ms later, after the dialog has been shown,
        // so the EditText can take focus.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                input.requestFocus();
                ActivityUtils.showKeys(EditTimesheetEntry.this, input);
            }
        }, 300);
    }

    /**
     * Opens the editor for a stored entry; onCreate reads this extra as an int id.
     */
    public static void callMe(Activity source, Integer dayEntryId) {
        Intent intent = new Intent(source, EditTimesheetEntry.class);
        intent.putExtra(DAY_ENTRY_ID, dayEntryId);
        source.startActivity(intent);
    }

    /**
     * Opens the editor for a new entry on the given date string, which must use the year-month-day
     * form that the date click handler splits on "-".
     */
    public static void callMe(Activity source, String spentAt) {
        Intent intent = new Intent(source, EditTimesheetEntry.class);
        intent.putExtra(SPENT_AT, spentAt);
        source.startActivity(intent);
    }

    /**
     * Reports the timesheet menu item id through the base class's selectedMenu hook.
     */
    @Override
    protected Integer selectedMenu() {
        return R.id.icoTimesheet;
    }
}
