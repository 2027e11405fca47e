/*
 * Creates or edits a single time entry. onCreate takes the DayEntry from saved state, loads it by
 * id from the database, or builds a new one, then wires the date, duration or start/end timestamp
 * fields, notes, action buttons, project and task pickers, and favorite checkbox around it. Every
 * edit writes directly into the shared dayEntry field and usually ends in updateButtons.
 * updateButtons decides which of start, stop, save and restart to show from three things: whether
 * the entry exists only on the device, whether its timer runs, and whether hours or the end time
 * changed. The account's timestampTimers flag switches between a typed hours field and start/end
 * timestamp editors. Save, stop and start all funnel into saveAndExitOrPrompt, while a cursor
 * loader keeps the favorite checkbox in step with the chosen project and task.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.fenvirio.R;
import com.fenvirio.app.favorites.FavoriteStore;
import com.fenvirio.app.selection.BasicMetadata;
import com.fenvirio.app.selection.MetadataSelectActivity;
import com.fenvirio.db.HarvestContentProvider;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.Project;
import com.fenvirio.models.Task;
import com.fenvirio.models.v2.Favorite;
import com.fenvirio.views.KeyboardAwareLinearLayout;
import com.fenvirio.views.TimestampEditView;
import com.j256.ormlite.dao.Dao;

import app.format.DateFormats;
import app.helper.AnalyticsTracker;
import app.helper.DatePickers;
import app.support.helper.DefaultSelections;
import app.helper.InputFormatter;
import app.support.helper.NoteSanitizer;
import app.core.helper.SimpleTextWatcher;
import app.helper.TimesheetApproval;
import app.helper.ViewUtils;
import app.xml.parse.DateUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

public class EditTimesheetActivity extends ToolbarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Both initLoader in setupFavorite and restartLoader after a new pick use this id, so a later
     * pick replaces the earlier favorite query instead of adding one.
     */
    private static final int FAVORITE_LOADER_ID = 0;
    /**
     * STATE, DIRTY_STATE and the two selection keys name instance-state entries written in
     * onSaveInstanceState; the remaining keys are Intent extras read when the screen first opens.
     */
    private static final String STATE = "STATE";
    private static final String DIRTY_STATE = "DIRTY_STATE";
    private static final String PROJECT_SELECTION_STATE = "PROJECT_SELECTION_ STATE";
    private static final String TASK_SELECTION_STATE = "TASK_SELECTION_STATE";
    private static final String DAY_ENTRY_ID = "DAY_ENTRY_ID";
    private static final String SPENT_AT = "SPENT_AT";
    private static final String DEFAULT_PROJECT_ID = "DEFAULT_PROJECT_ID";
    private static final String DEFAULT_TASK_ID = "DEFAULT_TASK_ID";
    private static final String FORCE_SELECTION = "FORCE_SELECTION";
    /**
     * Attached only between onResume and onPause, so the notes text set in setupNotes and any
     * restored view text are not treated as user edits.
     */
    private TextWatcher notesWatcher;
    /**
     * Detached while refreshDurationViews rewrites the field, so programmatic setText calls do not
     * feed back into updateHoursFromField.
     */
    private TextWatcher durationWatcher;
    private Button startButton;
    private Button stopButton;
    private Button saveButton;
    private Button restartButton;
    private Button deleteButton;
    private TextView notesView;
    /**
     * The entry under edit; listeners mutate it in place and it is serialized whole into the
     * instance state.
     */
    private DayEntry dayEntry;
    private EditText durationEdit;
    private Button projectButton;
    private Button taskButton;
    private TextView dateView;
    private TextView clientName;
    private KeyboardAwareLinearLayout outerContainer;
    /**
     * Last picker results, kept across recreation so that a project or task not yet in the
     * database can be rebuilt from its metadata.
     */
    private BasicMetadata projectSelection;
    private BasicMetadata taskSelection;
    /**
     * Set to true by every updateButtons call and restored after recreation, so bindButtons knows
     * to rerun the full button logic.
     */
    private boolean dirtyState;
    private InputFormatter formatter;
    /**
     * True when typed hours parse above zero or a timestamp editor fires; it selects save-only in
     * hours mode and gates start/end derivation in applyTimesToEntry.
     */
    private boolean hoursChanged;
    private CheckBox favoriteCheckBox;
    /**
     * Stored copy of the entry, loaded lazily once and then cached, used as the baseline for
     * detecting changed start and end times.
     */
    private DayEntry savedEntry;
    /**
     * Read once in onCreate from the current account; it fixes which duration UI the screen uses
     * for its whole life.
     */
    private boolean timestampTimers;
    private TimestampEditView startTimestamp;
    private TimestampEditView endTimestamp;

    /**
     * The watchers only touch dayEntry when text changes, by which point onCreate has assigned it.
     */
    public EditTimesheetActivity() {
        super();
        notesWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Notes are sanitized before being stored, so dayEntry may hold text that differs
                // from what the view shows.
                dayEntry.setNotes(NoteSanitizer.sanitize(editable.toString()));
                updateButtons();
            }
        };
        durationWatcher = new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Commits typed hours and refreshes buttons but not the duration views, so the
                // field is not rewritten under the cursor while the user types.
                updateHoursFromField(false, true);
            }
        };
    }

    /**
     * Start and restart share TimerClickListener, which checks the entry's date before calling
     * onTimerAction.
     */
    private View.OnClickListener timerClickListener(boolean restart) {
        return new TimerClickListener(this, restart);
    }

    private View.OnClickListener stopClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackEventWithDetails(EditTimesheetActivity.this, "time_entry_stopped", "ui_action", dayEntry, true, false);
                // On a running timer this toggle stops it; saveAndExitOrPrompt then persists the
                // change or shows the locked dialog.
                dayEntry.toggleTimer();
                saveAndExitOrPrompt();
            }
        };
    }

    /**
     * Request code 1 matches the project button's picker; a cancelled result there closes the
     * whole screen. Code 3 applies an OK result and ignores a cancel. Any other request code falls
     * through both cases and is ignored.
     */
    private void handleActivityResult(final int requestCode, final int resultCode,
                                      final Intent intent) {
        switch (requestCode) {
            case 1: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        applyPickedMetadata(intent);
                        break;
                    }
                    default:
                        // picker cancelled
                        finish();
                }
                break;
            }

            case 3: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        applyPickedMetadata(intent);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * The project must have a server id, but the task may be identified by either its server id or
     * its local id, which allows tasks that exist only on the device.
     */
    private boolean hasProjectAndTask() {
        return dayEntry.getProject() != null &&
                dayEntry.getProject().getId() != null &&
                dayEntry.getTask() != null &&
                (dayEntry.getTask().getId() != null || dayEntry.getTask().getLocalId() != null);
    }

    /**
     * This is a string comparison, so spentAt must use the same format as DateFormats.today() to
     * match.
     */
    final boolean isSpentToday() {
        return DateFormats.today()
                .equals(dayEntry.getSpentAt());
    }

    /**
     * restartLoader discards the previous query so that onCreateLoader runs again with the newly
     * chosen project and task.
     */
    private void initFavoriteLoader() {
        getSupportLoaderManager().restartLoader(FAVORITE_LOADER_ID, null, this);
    }

    private boolean isLocalOnly() {
        return dayEntry.onlyOnDevice();
    }

    /**
     * The project is applied before the task because a new task is built against
     * dayEntry.getProject(). The favorite query is reloaded afterwards so the checkbox reflects
     * the new pair.
     */
    private void applyPickedMetadata(Intent intent) {
        BasicMetadata project = intent.getParcelableExtra("return_project");
        BasicMetadata task = intent.getParcelableExtra("return_task");

        if (project != null) {
            applyProjectSelection(project, true);
            applyTaskSelection(task, true);
        } else {
            applyTaskSelection(task, true);
        }
        initFavoriteLoader();
    }

    /**
     * Runs only for device-only entries or when start/end differ from the stored copy, so an
     * unchanged synced entry keeps its stored hours. An unset editor stands for the current time.
     * The current time is formatted and re-parsed so that it carries the same precision as the
     * editor strings. Any parse failure is logged and leaves the hours untouched.
     */
    private void updateHoursFromTimestamps() {
        try {
            if (isLocalOnly() || hasTimestampChanges()) {
                Date now = DateUtils.parseDate(DateFormats.formatTimestamp(new Date(), formatter.isClock24h()));
                Date start = startTimestamp.isUnset() ? now : DateUtils.parseDate(startTimestamp.getValue());
                Date end = endTimestamp.isUnset() ? now : DateUtils.parseDate(endTimestamp.getValue());
                placeholderHook();
                dayEntry.setHours(DateUtils.hoursBetween(start, end));
            }
        } catch (Exception e) {
            HarvestLog.loge(e);
        }
    }

    /**
     * When the day's timesheet is approved, only a dialog is shown and the activity stays open
     * with the edits unsaved. Otherwise the entry is persisted and the screen closes.
     */
    private void saveAndExitOrPrompt() {
        if (TimesheetApproval.isApprovedFor(dayEntry.getSpentAt())) {
            TimesheetApproval.showLockedDialog(this);
        } else {
            persistEntry();
            finish();
        }
    }

    /**
     * In hours mode the text field is parsed again right before saving, so hours typed without a
     * focus change, Done or keyboard hide are still included.
     */
    private void persistEntry() {
        if (!timestampTimers) {
            updateHoursFromField(false, false);
        }
        TimesheetEntries.saveEntry(this, dayEntry);
    }

    private static void setButtonEnabled(Button b, boolean enabled) {
        b.setEnabled(enabled);
    }

    /**
     * Client and project names go through Html.fromHtml, so stored markup or entities are
     * rendered. A null project clears both labels.
     */
    private void setProject(Project project) {
        dayEntry.setProject(project);
        if (project != null) {
            clientName.setText(Html.fromHtml(project.getClient()));
            projectButton.setText(Html.fromHtml(project.getDisplayName()));
        } else {
            clientName.setText("");
            projectButton.setText("");
        }
    }

    /**
     * ORMLite's queryForId returns null for a missing row, which clears the project through
     * setProject(null). A SQLException is logged and leaves the current project in place.
     */
    private void loadProjectById(int projectId, boolean updateButtons) {
        Dao<Project, Integer> projectDao = HarvestApplication.getDatabaseHelper().getProjectDao();

        try {
            Project project = projectDao.queryForId(projectId);
            setProject(project);
            if (updateButtons) {
                updateButtons();
            }
        } catch (SQLException e) {
            HarvestLog.loge(e);
        }
    }

    /**
     * A project flagged as new is not in the database, so it is built in memory from the picker
     * metadata; an existing one is loaded by its entity id.
     */
    private void applyProjectSelection(BasicMetadata project, boolean updateButtons) {
        projectSelection = project;
        if (!project.isNew()) {
            loadProjectById(project.getEntityId(), updateButtons);
        } else {
            setProject(CreateProjectActivity.buildProject(project));
            if (updateButtons) {
                updateButtons();
            }
        }
    }

    /**
     * Mirrors loadProjectById for tasks: a missing row clears the task, and SQL errors are only
     * logged.
     */
    private void loadTaskById(int taskId, boolean updateButtons) {
        Dao<Task, Integer> taskDao = HarvestApplication.getDatabaseHelper().getTaskDao();
        try {
            Task task = taskDao.queryForId(taskId);
            setTask(task);
            if (updateButtons) {
                updateButtons();
            }
        } catch (SQLException e) {
            HarvestLog.loge(e);
        }
    }

    /**
     * A new task is built against dayEntry.getProject(), so the project selection must already be
     * applied when this runs.
     */
    private void applyTaskSelection(BasicMetadata task, boolean updateButtons) {
        taskSelection = task;
        if (!task.isNew()) {
            loadTaskById(task.getEntityId(), updateButtons);
        } else {
            setTask(CreateTaskActivity.buildTask(task, dayEntry.getProject()));
            if (updateButtons) {
                updateButtons();
            }

        }
    }

    private void setTask(Task task) {
        dayEntry.setTask(task);
        if (task != null) {
            taskButton.setText(Html.fromHtml(task.getName()));
        } else {
            taskButton.setText("");
        }
    }

    /**
     * Sets the initial buttons. A running timer shows stop, or save only when timestamp mode
     * detects a changed end time. A stopped timer shows start for device-only entries, enabled
     * once both project and task are set, and restart otherwise. Delete appears only for entries
     * that are not device-only.
     */
    private void bindButtons() {
        startButton = (Button) findViewById(R.id.entryStartButton);
        stopButton = (Button) findViewById(R.id.entryStopButton);
        restartButton = (Button) findViewById(R.id.entryRestartButton);
        saveButton = (Button) findViewById(R.id.entrySaveButton);
        deleteButton = (Button) findViewById(R.id.entryDeleteButton);

        stopButton.setOnClickListener(stopClickListener());
        startButton.setOnClickListener(timerClickListener(false));
        restartButton.setOnClickListener(timerClickListener(true));
        saveButton.setOnClickListener(createSaveClickListener());
        deleteButton.setOnClickListener(createDeleteClickListener());

        boolean enableSaved = dayEntry.getProject() != null && dayEntry.getTask() != null;

        if (dayEntry.isTimerActive()) {

            if (timestampTimers && hasEndChanged()) {
                showSaveOnly(true);
            } else {
                showStopOnly(true);
            }
        } else {
            if (isLocalOnly()) {
                showStartOnly(enableSaved);
            } else {
                showRestartOnly(true);
            }
        }

        // After recreation with pending edits, the full updateButtons logic replaces the initial
        // state chosen above.
        if (dirtyState && enableSaved) {
            updateButtons();
        }

        if (!dayEntry.onlyOnDevice()) {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After recreation the date picker fragment survives but its callback does not, so
     * dateSetListener is reattached to the fragment found by the same "date_picker" tag used when
     * showing it.
     */
    private void setupDateView(Bundle savedInstanceState) throws ParseException {
        dateView = (TextView) findViewById(R.id.entryDateView);
        dateView.setText(DateFormats.formatDisplayDate(dayEntry.getSpentAt()));
        dateView.setOnClickListener(createDateClickListener());

        if (savedInstanceState != null) {
            Fragment f = getSupportFragmentManager().findFragmentByTag("date_picker");
            if (f != null) {
                DatePickers.setDateListener(f, dateSetListener);
            }
        }
    }

    /**
     * Returns true only when a fresh DayEntry is built. A restored entry with a null or -1 id is
     * titled as a new entry. An intent id above -1 loads from the database, and that load may
     * yield null, which onCreate handles by finishing. A new entry gets spentAt from the extra or
     * today, zero hours, a creation time and a random local UUID.
     */
    private boolean restoreOrCreateEntry(Bundle savedInstanceState) {
        boolean newEntry = false;
        if (savedInstanceState != null) {
            dayEntry = (DayEntry) savedInstanceState.get(STATE);
            dirtyState = savedInstanceState.getBoolean(DIRTY_STATE, false);
            if (dayEntry.getId() != null && dayEntry.getId() != -1) {
                setTitle(R.string.edit_entry);
            } else {
                setTitle(R.string.add_entry);
            }
        } else {
            Intent incomingIntent = getIntent();
            int dayEntryId = incomingIntent.getIntExtra(DAY_ENTRY_ID, -1);
            if (dayEntryId > -1) {
                setTitle(R.string.edit_entry);
                dayEntry = HarvestApplication.getDatabaseHelper().getDayEntryById(dayEntryId);
            } else {
                newEntry = true;
                setTitle(R.string.add_entry);
                dayEntry = new DayEntry();
                String spentAt = incomingIntent.getStringExtra(SPENT_AT);
                if (spentAt == null) {
                    spentAt = DateFormats.formatDate(new Date());
                }
                dayEntry.setSpentAt(spentAt);
                dayEntry.setHours(0f);
                dayEntry.setCreatedAt(new Date());
                dayEntry.setLocalUUID(UUID.randomUUID().toString());
            }
        }
        return newEntry;
    }

    private void setupSelectionButtons(Bundle savedInstanceState, boolean newEntry) {
        if (savedInstanceState != null) {
            // These are restored before any button setup so that the existing-entry branch below
            // can reapply them.
            projectSelection = savedInstanceState.getParcelable(PROJECT_SELECTION_STATE);
            taskSelection = savedInstanceState.getParcelable(TASK_SELECTION_STATE);
        }

        clientName = (TextView) findViewById(R.id.client_name);

        projectButton = (Button) findViewById(R.id.project_btn);
        // Uses request code 1, which handleActivityResult handles; cancelling that picker finishes
        // this screen.
        projectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                MetadataSelectActivity.startMetadataSelectionDefaultProject(EditTimesheetActivity.this,
                        1, true);
            }
        });

        taskButton = (Button) findViewById(R.id.task_btn);
        taskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The task picker opens only once a project is set. The project id passed is 0
                // when the project has no server id or carries local updates.
                if (dayEntry.getProject() != null) {
                    long projectId = dayEntry.getProject()
                            .getId() != null && !dayEntry.getProject().isLocalUpdate() ? dayEntry.getProject()
                            .getId() : 0;
                    MetadataSelectActivity.startMetadataSelectionForProject(EditTimesheetActivity.this,
                            2, projectId);
                }
            }
        });

        // For a new entry, a default project id above 0 from the intent selects a project/task
        // pair. Otherwise the saved defaults are used unless selection is forced. With no pair,
        // the project picker opens immediately.
        if (newEntry) {
            Intent incomingIntent = getIntent();
            Pair<Project, Task> selections = null;
            int defaultProjectId = incomingIntent.getIntExtra(DEFAULT_PROJECT_ID, -1);
            int defaultTaskId = incomingIntent.getIntExtra(DEFAULT_TASK_ID, -1);
            boolean forcePicker = incomingIntent.getBooleanExtra(FORCE_SELECTION, false);
            if (defaultProjectId > 0) {
                selections = DefaultSelections.pairFor(defaultProjectId, defaultTaskId);
            } else if (!forcePicker) {
                selections = DefaultSelections.saved();
            }

            if (selections != null) {
                setProject(selections.first);
                setTask(selections.second);
                updateButtons();
            } else {
                MetadataSelectActivity.startProjectSelection(this);
            }
        } else {
            // For an existing entry, picker results from before recreation win over the stored
            // project and task. Passing false skips button refreshes because bindButtons has
            // already run.
            if (projectSelection != null) {
                applyProjectSelection(projectSelection, false);
            } else {
                if (dayEntry.getProject() != null && dayEntry.getProject()
                        .getId() != null) {
                    loadProjectById(dayEntry.getProject()
                            .getId(), false);
                }
            }

            if (taskSelection != null) {
                applyTaskSelection(taskSelection, false);
            } else {
                if (dayEntry.getTask() != null && dayEntry.getTask()
                        .getId() != null) {
                    loadTaskById(dayEntry.getTask()
                            .getId(), false);
                }
            }
        }
    }

    private void setupNotes() {
        notesView = (TextView) findViewById(R.id.edit_notes);
        notesView.setText(dayEntry.getNotes());
    }

    /**
     * initLoader reuses an existing loader with this id after recreation instead of querying
     * again.
     */
    private void setupFavorite() {
        favoriteCheckBox = (CheckBox) findViewById(R.id.favorite);
        favoriteCheckBox.setOnClickListener(favoriteClickListener);
        getSupportLoaderManager().initLoader(FAVORITE_LOADER_ID, null, this);
    }

    /**
     * In timestamp mode the hours row is hidden and the start/end editors are filled; a
     * device-only entry shows "Now" for an unset start. Both editors share one listener that
     * copies set values into the entry as UTC, marks hoursChanged, and recomputes duration and
     * buttons. In hours mode the timestamp rows are hidden. The duration field is wired in both
     * modes.
     */
    private void setupDurationFields(Bundle savedInstanceState) {
        if (timestampTimers) {
            findViewById(R.id.entry_duration).setVisibility(View.GONE);

            startTimestamp = (TimestampEditView) findViewById(R.id.timestamp_start_entry);
            endTimestamp = (TimestampEditView) findViewById(R.id.timestamp_end_entry);
            String start = formatter.formatDateTime(dayEntry.getStartedAt(), isLocalOnly() ? "Now" : "");
            String end = formatter.formatDateTime(dayEntry.getEndedAt(), "");
            startTimestamp.setValue(start);
            endTimestamp.setValue(end);

            TimestampEditView.OnTimeSetListener timeChangedListener = new TimestampEditView.OnTimeSetListener() {
                @Override
                public void onTimeSet(int id, int timeInMinutes) {
                    if (!startTimestamp.isUnset()) {
                        dayEntry.setStartedAt(formatter.convertToUtc(startTimestamp.getValue()));
                    }

                    if (!endTimestamp.isUnset()) {
                        dayEntry.setEndedAt(formatter.convertToUtc(endTimestamp.getValue()));
                    }

                    hoursChanged = true;
                    refreshDurationViews(false);
                    updateButtons();
                }
            };

            startTimestamp.setOnTimeSetListener(timeChangedListener);
            endTimestamp.setOnTimeSetListener(timeChangedListener);

            // Reconnects any time picker dialog that survived recreation to its editor.
            startTimestamp.reattachTimePicker(savedInstanceState);
            endTimestamp.reattachTimePicker(savedInstanceState);
        } else {
            findViewById(R.id.entry_timestamps).setVisibility(View.GONE);
            findViewById(R.id.total_timestamps).setVisibility(View.GONE);
        }

        durationEdit = (EditText) findViewById(R.id.durationEdit);
        formatter.applyInputType(durationEdit);

        // Losing focus commits the typed hours, rewrites the display in formatted form and
        // refreshes the buttons.
        durationEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    updateHoursFromField(true, true);
                }

            }
        });

        durationEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done commits the hours and display. Returning false leaves the action
                // unconsumed, so the IME's default handling still happens.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateHoursFromField(true, false);
                }
                return false;
            }
        });

        // A keyboard hide also commits the hours, which covers dismissing the keyboard without
        // Done or a focus change.
        outerContainer.addKeyboardListener(new KeyboardAwareLinearLayout.OnKeyboardVisibilityListener() {

            @Override
            public void onKeyboardShown() {
            }

            @Override
            public void onKeyboardHidden() {
                updateHoursFromField(true, false);
            }
        });
    }

    /**
     * Each show* helper makes exactly the named buttons visible and hides the rest. The enabled
     * flag applies only to the buttons it shows.
     */
    private void showStartOnly(boolean enableSaved) {
        setButtonEnabled(startButton, enableSaved);
        stopButton.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.GONE);
        restartButton.setVisibility(View.GONE);
    }

    private void showSaveAndRestart(boolean enableSaved) {
        setButtonEnabled(saveButton, enableSaved);
        setButtonEnabled(restartButton, enableSaved);
        stopButton.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        restartButton.setVisibility(View.VISIBLE);
    }

    private void showStopAndSave(boolean enableSaved) {
        setButtonEnabled(saveButton, enableSaved);
        setButtonEnabled(stopButton, enableSaved);
        stopButton.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        restartButton.setVisibility(View.GONE);
    }

    private void showSaveOnly(boolean enableSaved) {
        setButtonEnabled(saveButton, enableSaved);
        stopButton.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        restartButton.setVisibility(View.GONE);
    }

    private void showRestartOnly(boolean enableSaved) {
        setButtonEnabled(restartButton, enableSaved);
        stopButton.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        restartButton.setVisibility(View.VISIBLE);
    }

    private void showStopOnly(boolean enableSaved) {
        setButtonEnabled(stopButton, enableSaved);
        stopButton.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        restartButton.setVisibility(View.GONE);
    }

    /**
     * Restart in timestamp mode with a stopped timer hands off to
     * TimesheetEntries.startOrToggleTimer and closes without saving here; every other restart
     * toggles and saves. Start toggles the timer in timestamp mode, or in hours mode only when no
     * hours were typed. With 1.5 hours typed, start simply saves the entry.
     */
    final void onTimerAction(boolean restart) {
        if (restart) {
            AnalyticsTracker.trackEventWithDetails(this, "time_entry_restarted", "ui_action", dayEntry, true, false);
            if (timestampTimers && !dayEntry.isTimerActive()) {
                TimesheetEntries.startOrToggleTimer(this, dayEntry, true);
                finish();
            } else {
                dayEntry.toggleTimer();
                saveAndExitOrPrompt();
            }
        } else {
            AnalyticsTracker.trackEventWithDetails(this, "time_entry_started", "ui_action", dayEntry, true, false);
            if (timestampTimers || dayEntry.getHours() == 0f) {
                dayEntry.toggleTimer();
            }
            saveAndExitOrPrompt();
        }
    }

    // first = has started changed
    // second = has end changed
    private Pair<Boolean, Boolean> computeTimestampChanges() {
        // A device-only entry has no stored row to compare against, so neither start nor end
        // counts as changed. Otherwise both times are compared as strings with the cached stored
        // copy. A missing row or a SQL error also reports no change.
        if (isLocalOnly()) {
            return new Pair<Boolean, Boolean>(false, false);
        }

        try {
            if (savedEntry == null) {
                savedEntry = HarvestApplication.getDatabaseHelper()
                        .getDayEntryDao()
                        .queryForId(dayEntry.getLocalId());
            }

            if (savedEntry != null) {
                boolean hasStartChanged = !equalsNullSafe(savedEntry.getStartedAt(), dayEntry.getStartedAt());

                boolean hasEndChanged = !equalsNullSafe(savedEntry.getEndedAt(), dayEntry.getEndedAt());

                return new Pair<Boolean, Boolean>(hasStartChanged, hasEndChanged);
            }
        } catch (SQLException e) {
            HarvestLog.loge(e);
        }

        return new Pair<Boolean, Boolean>(false, false);
    }

    /**
     * Two nulls are equal; a null and a non-null are never equal.
     */
    private boolean equalsNullSafe(String lhs, String rhs) {
        if (lhs == null && rhs == null) {
            return true;
        }

        if (lhs != null) {
            return lhs.equals(rhs);
        }

        return false;
    }

    /**
     * The field text is parsed by the formatter and stored through setHoursTimerAware.
     * hoursChanged follows the parsed value, so clearing the field or typing 0 resets it to false.
     */
    private void updateHoursFromField(boolean updateCurrent, boolean updateButtons) {
        String value = durationEdit.getText()
                .toString();
        float hours = formatter.parseValue(value);
        dayEntry.setHoursTimerAware(hours);

        hoursChanged = hours > 0;

        if (updateCurrent) {
            refreshDurationViews(false);
        }

        if (updateButtons) {
            updateButtons();
        }
    }

    /**
     * The watcher is detached first so the setText calls below do not trigger
     * updateHoursFromField. It is reattached only when updateHours is false; onCreate passes true,
     * so the watcher is not attached by that first call. In timestamp mode hours are recomputed
     * from the editors first, and the total row is hidden while they are zero.
     */
    private void refreshDurationViews(boolean updateHours) {
        durationEdit.removeTextChangedListener(durationWatcher);
        if (timestampTimers) {
            updateHoursFromTimestamps();
            View totalTimestamps = findViewById(R.id.total_timestamps);
            if (dayEntry.getDisplayHours() == 0) {
                totalTimestamps.setVisibility(View.GONE);
            } else {
                totalTimestamps.setVisibility(View.VISIBLE);
            }
        }

        String durationDisplay = formatter.formatValue(dayEntry.getDisplayHours());

        TextView currentDuration = (TextView) findViewById(timestampTimers ? R.id.durationDisplayTotal : R.id.durationDisplay);

        // A stopped entry with zero hours shows blank fields rather than a formatted zero.
        if (!dayEntry.isTimerActive() && dayEntry.getDisplayHours() == 0) {
            currentDuration.setText("");
            durationEdit.setText("");
        } else {
            currentDuration.setText(durationDisplay);
            durationEdit.setText(durationDisplay);

            // In hours mode a running timer shows the read-only total in blue and hides the
            // editable field; a stopped timer shows the field instead.
            if (timestampTimers) {
                currentDuration.setTextColor(getResources().getColor(R.color.button_gray_text));
            } else {
                currentDuration.setTextColor(getResources().getColor(R.color.button_gray_value));
                if (dayEntry.isTimerActive()) {
                    currentDuration.setTextColor(getResources().getColor(R.color.timesheet_text_blue));
                    currentDuration.setVisibility(View.VISIBLE);
                    durationEdit.setVisibility(View.GONE);
                } else {
                    currentDuration.setVisibility(View.GONE);
                    durationEdit.setVisibility(View.VISIBLE);
                }
            }

        }

        // A running timer in hours mode gets the stop hint. An entry with no hours, no running
        // timer and no end time gets the leave-blank hint. Any other state hides the hint.
        TextView timerHelp = (TextView) findViewById(R.id.timer_help);
        if (dayEntry.isTimerActive() && !timestampTimers) {
            timerHelp.setText(getString(R.string.stop_timer_help));
            timerHelp.setVisibility(View.VISIBLE);
        } else if (dayEntry.getDisplayHours() == 0 && !dayEntry.isTimerActive() && dayEntry.getEndedAt() == null) {
            timerHelp.setText(getString(R.string.leave_blank_help));
            timerHelp.setVisibility(View.VISIBLE);
        } else {
            timerHelp.setVisibility(View.GONE);
        }

        if (!updateHours) {
            durationEdit.addTextChangedListener(durationWatcher);
        }
    }

    /**
     * The picker's month is zero-based, matching the -1 applied in createDateClickListener. A
     * ParseException while redisplaying the date is rethrown unchecked.
     */
    private DatePickers.DateSetCallback dateSetListener = new DatePickers.DateSetCallback() {
        @Override
        public void onDateSet(final View view, final int year, final int monthOfYear,
                               final int dayOfMonth) {
            dayEntry.setSpentAt(year, monthOfYear, dayOfMonth);
            try {
                dateView.setText(DateFormats.formatDisplayDate(dayEntry.getSpentAt()));
                updateButtons();
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Acts only when project and task are identified; otherwise the click changes nothing stored.
     * Checking shows the first-time dialog and stores a favorite keyed by project id, task id and
     * local task id. Unchecking removes the favorite with the same key.
     */
    private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            CheckBox checkBox = (CheckBox) v;
            boolean favorite = checkBox.isChecked();

            if (hasProjectAndTask()) {
                if (favorite) {
                    FavoriteStore.showFirstTimeDialog(EditTimesheetActivity.this);
                    FavoriteStore.createFavorite(dayEntry.getProject()
                            .getId(), dayEntry.getTask()
                            .getTaskId(), dayEntry.getTask()
                            .getLocalId());
                } else {
                    FavoriteStore.removeFavorite(dayEntry.getProject()
                            .getId(), dayEntry.getTask()
                            .getTaskId(), dayEntry.getTask()
                            .getLocalId());
                }
                AnalyticsTracker.trackEvent(EditTimesheetActivity.this, favorite ? "favorited_project_task" : "unfavorited_project_task", "ui_action");
            }
        }
    };

    /**
     * Opens an existing entry; restoreOrCreateEntry loads it by this id.
     */
    public static void startForDayEntry(Activity fromActivity, Integer dayEntryId) {
        Intent intent = new Intent(fromActivity, EditTimesheetActivity.class);
        intent.putExtra(DAY_ENTRY_ID, dayEntryId);
        fromActivity.startActivity(intent);
    }

    /**
     * Project or task ids of 0 or below skip the default pair, which falls back to saved defaults
     * or the picker in setupSelectionButtons.
     */
    public static void startForNewEntry(Activity fromActivity, String spentAt, int defaultProjectId, int defaultTaskId) {
        Intent intent = new Intent(fromActivity, EditTimesheetActivity.class);
        intent.putExtra(SPENT_AT, spentAt);
        intent.putExtra(DEFAULT_PROJECT_ID, defaultProjectId);
        intent.putExtra(DEFAULT_TASK_ID, defaultTaskId);
        fromActivity.startActivity(intent);
    }

    /**
     * With forceSelection true, saved defaults are skipped and a new entry opens the project
     * picker at once.
     */
    public static void startWithForcedSelection(Activity fromActivity, String spentAt, boolean forceSelection) {
        Intent intent = new Intent(fromActivity, EditTimesheetActivity.class);
        intent.putExtra(SPENT_AT, spentAt);
        intent.putExtra(FORCE_SELECTION, forceSelection);
        fromActivity.startActivity(intent);
    }

    /**
     * The buttons are enabled only when both project and task are set. In timestamp mode, a
     * device-only entry shows start while the end is unset and save otherwise. A running synced
     * entry shows stop plus save, replaced by save only when the end time changed. A stopped
     * synced entry shows save plus restart.
     */
    private void updateButtons() {
        Log.v("dayEntryUpdated", "hoursUpdate = " + hoursChanged + " newDayEntry = " + isLocalOnly() + " started = " + dayEntry.started());

        boolean enableStart = dayEntry.getProject() != null && dayEntry.getTask() != null;

        dirtyState = true;

        if (timestampTimers) {
            if (isLocalOnly()) {
                // without an end time the entry can be started, otherwise only saved
                if (endTimestamp.isUnset()) {
                    showStartOnly(enableStart);
                } else {
                    showSaveOnly(enableStart);
                }
            } else {
                if (dayEntry.isTimerActive()) {
                    showStopAndSave(enableStart);
                    if (hasEndChanged()) {
                        showSaveOnly(enableStart);
                    }
                } else {
                    showSaveAndRestart(enableStart);
                }
            }

        } else {
            // In hours mode, a device-only entry shows save only after hours were typed or a
            // started timer was stopped, stop while its timer runs, and start otherwise. Synced
            // entries use the same running and stopped pairs as timestamp mode.
            if (isLocalOnly()) {
                if (hoursChanged || (dayEntry.started() && !dayEntry.isTimerActive())) {
                    showSaveOnly(enableStart);
                } else {
                    if (dayEntry.started() && (dayEntry.isTimerActive())) {
                        showStopOnly(enableStart);
                    } else {
                        showStartOnly(enableStart);
                    }
                }
            } else if (dayEntry.isTimerActive()) {
                showStopAndSave(enableStart);
            } else {
                showSaveAndRestart(enableStart);
            }
        }
    }

    private void deleteEntry() {
        TimesheetEntries.deleteEntry(this, dayEntry);
    }

    /**
     * Each call runs computeTimestampChanges again; because savedEntry is cached, only the first
     * call reads the database.
     */
    private boolean hasTimestampChanges() {
        Pair<Boolean, Boolean> result = computeTimestampChanges();

        return result.first || result.second;
    }

    private boolean hasEndChanged() {
        Pair<Boolean, Boolean> result = computeTimestampChanges();

        return result.second;
    }

    private View.OnClickListener createDeleteClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                // Deletion happens only after confirmation. Yes tracks the event, deletes and
                // closes the screen; No just dismisses the dialog.
                AlertDialog.Builder builder = ViewUtils.createDialogBuilder(EditTimesheetActivity.this);
                builder.setMessage(R.string.delete_time_msg);

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface arg0, final int arg1) {
                        AnalyticsTracker.trackEntityEvent(EditTimesheetActivity.this, "time_entry_deleted", "ui_action", dayEntry);
                        deleteEntry();
                        EditTimesheetActivity.this.finish();
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                });
                builder.show();
            }
        };
    }

    private View.OnClickListener createDateClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // spentAt is split on dashes into year, month and day, with the month shifted to
                // the picker's zero-based range.
                String[] dateParts = dayEntry.getSpentAt()
                        .split("-");
                DatePickers.showDatePickerDialog(EditTimesheetActivity.this, dateSetListener,
                        Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]) - 1,
                        Integer.parseInt(dateParts[2]), "date_picker");
            }
        };
    }

    private View.OnClickListener createSaveClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The event is reported as a creation for device-only entries and as an edit
                // otherwise.
                AnalyticsTracker.trackEventWithDetails(EditTimesheetActivity.this, isLocalOnly() ? "time_entry_created" : "time_entry_edited", "ui_action", dayEntry, false, isLocalOnly());
                saveAndExitOrPrompt();
            }
        };
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Without both project and task, the favorite query uses 0, 0 and a null local id.
        if (hasProjectAndTask()) {
            return HarvestContentProvider.favoriteFor(this, dayEntry.getProject()
                    .getId(), dayEntry.getTask()
                    .getTaskId(), dayEntry.getTask()
                    .getLocalId());
        } else {
            return HarvestContentProvider.favoriteFor(this, 0, 0, null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Cupboard maps the cursor's first row to a Favorite, or null when there is none, so the
        // checkbox is checked exactly when a matching favorite row exists.
        Favorite favorite = nl.qbusict.cupboard.CupboardFactory.cupboard()
                .withCursor(cursor)
                .get(Favorite.class);
        favoriteCheckBox.setChecked(favorite != null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * In timestamp mode, each set editor value is copied into the given entry as UTC. When an end
     * is set, a running timer is stopped, otherwise hours are recomputed from the editors, and the
     * end is stored afterwards. In hours mode nothing happens unless hours changed. Then a missing
     * start is backdated from now by the hours, so 2 hours typed gives a start two hours earlier.
     * A running timer clears the end, and otherwise the end is derived from the hours.
     */
    public void applyTimesToEntry(DayEntry dayEntry) {
        if (timestampTimers) {
            placeholderHook();
            if (!startTimestamp.isUnset()) {
                dayEntry.setStartedAt(formatter.convertToUtc(startTimestamp.getValue()));
            }

            if (!endTimestamp.isUnset()) {
                if (dayEntry.isTimerActive()) {
                    dayEntry.stopTimer();
                } else {
                    updateHoursFromTimestamps();
                }
                dayEntry.setEndedAt(formatter.convertToUtc(endTimestamp.getValue()));
            }
        } else {
            if (hoursChanged) {
                if (TextUtils.isEmpty(dayEntry.getStartedAt())) {
                    dayEntry.setStartedAt(DateFormats.formatTimestamp(DateUtils.addHours(new Date(), -dayEntry.getHours()), false));
                }

                if (dayEntry.isTimerActive()) {
                    dayEntry.setEndedAt(null);
                } else {
                    dayEntry.updateEndedAtFromHours();
                }
            }
        }
    }

    private void placeholderHook() {
        // Intentionally left empty.
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super first lets fragments receive their results before this screen handles the
        // pickers.
        super.onActivityResult(requestCode, resultCode, data);
        handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * The order matters. The entry must exist first, and a null entry from a missing id closes the
     * screen. Duration fields are created before refreshDurationViews uses them. Buttons are bound
     * before setupSelectionButtons, because that can call updateButtons. Any checked exception is
     * rethrown as a RuntimeException.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_timesheet_entry);

        outerContainer = (KeyboardAwareLinearLayout) findViewById(R.id.outer_container);
        formatter = new InputFormatter();
        timestampTimers = HarvestApplication.getCurrentAccount().isTimestampTimers();

        try {
            boolean newEntry = restoreOrCreateEntry(savedInstanceState);

            if (dayEntry == null) {
                finish();
                return;
            }

            setupDateView(savedInstanceState);

            setupDurationFields(savedInstanceState);

            refreshDurationViews(true);

            setupNotes();

            bindButtons();

            setupSelectionButtons(savedInstanceState, newEntry);

            setupFavorite();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onPause() {
        // Removing the watcher here and re-adding it in onResume keeps text the framework restores
        // from being treated as a user edit.
        notesView.removeTextChangedListener(notesWatcher);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        notesView.addTextChangedListener(notesWatcher);
        AnalyticsTracker.trackActivityScreen(getString(R.string.edit_entry), this);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The entry is serialized whole together with the picker metadata and the dirty flag,
        // which restoreOrCreateEntry and setupSelectionButtons read back.
        outState.putSerializable(STATE, dayEntry);
        outState.putParcelable(PROJECT_SELECTION_STATE, projectSelection);
        outState.putParcelable(TASK_SELECTION_STATE, taskSelection);
        outState.putBoolean(DIRTY_STATE, dirtyState);
    }

}
