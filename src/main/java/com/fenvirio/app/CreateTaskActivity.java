/*
 * Collects a task name and a billable flag for a task to add to a project and returns them to the
 * caller as result extras. The project id comes from the launching intent. Suggestions are the
 * distinct stored tasks not already in that project; picking one stores its id in taskId, and any
 * edit resets it. updateHelpText tells whether the name matches a task already in the project, an
 * existing task to assign or a new task, and enables save accordingly. getMetadataFromResult and
 * buildTask turn the result into a local Task.
 */
package com.fenvirio.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenvirio.R;
import com.fenvirio.app.selection.BasicMetadata;
import com.fenvirio.models.Project;
import com.fenvirio.models.Task;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import app.helper.AnalyticsTracker;
import app.core.helper.SimpleTextWatcher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CreateTaskActivity extends ToolbarActivity {

  TextView helpText;
  CheckBox billableCheckBox;
  AutoCompleteTextView taskNameInput;
  Button cancelButton;
  Button saveButton;
  private List<Task> tasks;
  private List<String> taskNames;
  /**
   * Lowercased names of the project's current tasks, used for a case-insensitive duplicate check.
   */
  private List<String> existingTaskNames;
  private long projectId;
  /**
   * 0 means a new task, and a positive id means an existing task was picked from the suggestions.
   */
  private int taskId = 0;
  /**
   * Resetting before each change means a picked name that is then edited counts as a new task. The
   * watcher is attached only between onResume and onPause, so restored text does not clear a
   * restored taskId.
   */
  private TextWatcher taskNameWatcher = new SimpleTextWatcher() {
    @Override
    public void afterTextChanged(Editable s) {
      updateHelpText();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      taskId = 0;
      updateHelpText();
    }
  };

  /**
   * Maps the filtered dropdown position back to the taskNames index by value: the first equal name
   * wins, and -1 means no match.
   */
  private int findTaskIndex(AdapterView<?> parent, int position) {
    String val = (String) parent.getItemAtPosition(position);
    int index = -1;

    for (int i = 0; i < taskNames.size(); i++) {
      if (taskNames.get(i).equals(val)) {
        index = i;
        break;
      }
    }
    return index;
  }

  /**
   * A missing id gives 0, meaning a new task, and billable defaults to false when absent.
   */
  public static BasicMetadata getMetadataFromResult(Intent data) {
    String taskName = data.getStringExtra("return_task_name");
    int taskId = data.getIntExtra("return_task_id", 0);
    boolean billable = data.getBooleanExtra("return_task_billable", false);
    BasicMetadata m = new BasicMetadata(taskId, taskName, null, 0, 2);
    m.setNewEntity(true);
    m.setBillable(billable);
    return m;
  }

  public static Intent createIntent(Context context, long projectId) {
    Intent intent = new Intent(context, CreateTaskActivity.class);
    intent.putExtra("project_id", projectId);
    return intent;
  }

  private void restoreState(Bundle savedInstanceState) {
    taskId = savedInstanceState.getInt("task_id", 0);
  }

  private void loadTasks() {
    try {
      Dao<Task, Integer> dao = HarvestApplication.getDatabaseHelper().getTaskDao();


      // Load existing task names to prevent dupes
      existingTaskNames = new ArrayList<String>();
      List<Integer> existingTaskIds = new ArrayList<Integer>();
      // With no project id (0), nothing is loaded here, so every stored task is suggested and no
      // name counts as a duplicate.
      if (projectId > 0) {
        QueryBuilder<Task, Integer> nameBuilder = dao.queryBuilder();
        Where<Task, Integer> nameWhere = nameBuilder.where();
        nameWhere.eq("project_id", projectId);
        PreparedQuery<Task> nameQuery = nameBuilder.prepare();
        List<Task> existingTasks = dao.query(nameQuery);
        for (Task task : existingTasks) {
          existingTaskNames.add(task.getName().toLowerCase());
          existingTaskIds.add(task.getTaskId());
        }
      }


      // Make sure to not include tasks already assigned to project
      QueryBuilder<Task, Integer> builder = dao.queryBuilder();
      // Only name and taskId are selected, with DISTINCT, so the returned Task objects carry just
      // those two fields and each name and id pair appears once.
      builder.selectColumns("name", "taskId");
      builder.distinct();
      PreparedQuery<Task> query = builder.prepare();
      List<Task> uniqueTasks = dao.query(query);

      tasks = new ArrayList<Task>();
      taskNames = new ArrayList<String>();

      int index = 0;
      for (Task task : uniqueTasks) {

        // Skip tasks already assigned to the project
        if (existingTaskIds.contains(task.getTaskId())) {
          // Example: if the project already has task ids 4 and 7, every row with id 4 or 7 is
          // dropped.
          continue;
        }

        tasks.add(index, task);
        // Names are HTML-unescaped for display, and findTaskIndex matches against these strings.
        taskNames.add(index, org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(task.getName()));
        index++;
      }
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  private void initViews() {
    billableCheckBox = (CheckBox) findViewById(R.id.billable);
    helpText = (TextView) findViewById(R.id.help);
    taskNameInput = (AutoCompleteTextView) findViewById(R.id.task_name);
    cancelButton = (Button) findViewById(R.id.cancel_btn);
    saveButton = (Button) findViewById(R.id.save_btn);

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, taskNames);
    taskNameInput.setAdapter(adapter);
    taskNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Update id after item selected
        int index = findTaskIndex(parent, position);
        Task t = tasks.get(index);
        taskId = t.getTaskId();
        updateHelpText();
      }
    });

    // Setup listeners
    billableCheckBox.setChecked(true);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("return_task_name", taskNameInput.getText().toString());
        returnIntent.putExtra("return_task_id", taskId);
        returnIntent.putExtra("return_task_billable", billableCheckBox.isChecked());
        setResult(RESULT_OK, returnIntent);
        finish();
      }
    });

  }

  /**
   * Empty text disables save. Otherwise save is enabled, unless the name matches one already in
   * the project, compared in lowercase; that match disables save even if an id was picked.
   * Otherwise the help says the task will be assigned (taskId > 0) or created. Example: if the
   * project has "Design", typing " design " trims and lowercases to a match, so save is disabled.
   */
  private void updateHelpText() {
    String text = taskNameInput.getText().toString().trim();
    if (!TextUtils.isEmpty(text)) {

      // Maybe disable the save button
      saveButton.setEnabled(true);

      // Show some contextual help
      if (existingTaskNames.contains(text.toLowerCase())) {
        helpText.setText(R.string.task_help_exists);
        saveButton.setEnabled(false);
      } else if (taskId > 0) {
        // Reached only for a non-duplicate name picked from the suggestions, since any later edit
        // resets taskId to 0.
        helpText.setText(R.string.task_help_assigned);
      } else {
        helpText.setText(R.string.task_help_created);
      }
    } else {
      helpText.setText("");
      saveButton.setEnabled(false);
    }
  }

  public static Task buildTask(BasicMetadata meta, Project project) {
    Task task = new Task();
    task.setName(meta.getEntityName());
    task.setProject(project);
    task.setBillable(meta.isBillable());

    // Dummy up sync
    task.setLocalId(UUID.randomUUID().toString());
    // The task is built for the given project with the metadata's name and billable flag, and it
    // also gets a random local id and the local-update flag.
    task.setLocalUpdate(true);
    return task;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_task);

    Intent intent = getIntent();
    projectId = intent.getLongExtra("project_id", 0);
    if (savedInstanceState != null) {
      restoreState(savedInstanceState);
    }

    // projectId must be read before loadTasks, which filters by it, and tasks must be loaded
    // before initViews, whose adapter wraps taskNames.
    loadTasks();
    initViews();
  }

  @Override
  protected void onPause() {
    super.onPause();
    taskNameInput.removeTextChangedListener(taskNameWatcher);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Calling updateHelpText right after attaching the watcher sets the help text and the save
    // button from any restored text.
    taskNameInput.addTextChangedListener(taskNameWatcher);

    // Update save button initial status
    updateHelpText();

    AnalyticsTracker.trackActivityScreen("Create Task", this);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putInt("task_id", taskId);
    super.onSaveInstanceState(outState);
  }
}
