/*
 * Collects a client name, a project name and an optional code for a new project and returns them
 * to the caller as result extras. Client suggestions come from the distinct clients of locally
 * stored projects. Picking one stores its id in clientId, while any edit to the client text resets
 * clientId to 0, so a typed name counts as a new client. The caller turns the result into
 * BasicMetadata with getMetadataFromResult and then into a local Project with buildProject.
 * buildProject looks up the client's currency or gives a new client a random local id.
 */
package com.fenvirio.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.fenvirio.R;
import com.fenvirio.app.selection.BasicMetadata;
import com.fenvirio.models.Client;
import com.fenvirio.models.Project;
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

public class CreateProjectActivity extends ToolbarActivity {

  EditText projectNameInput;
  EditText projectCodeInput;
  AutoCompleteTextView clientNameInput;
  Button cancelButton;
  Button saveButton;
  private List<Client> clients;
  private List<String> clientNames;
  /**
   * 0 means no existing client was chosen. The value is saved and restored across recreation.
   */
  private int clientId = 0;
  /**
   * The watchers are attached only between onResume and onPause. The framework restores the
   * fields' text before onResume, so that restore does not reset the restored clientId.
   */
  private TextWatcher clientNameWatcher = new SimpleTextWatcher() {
    @Override
    public void afterTextChanged(Editable s) {
      updateSaveButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      clientId = 0;
    }
  };
  private TextWatcher projectNameWatcher = new SimpleTextWatcher() {
    @Override
    public void afterTextChanged(Editable s) {
      updateSaveButton();
    }
  };

  /**
   * The dropdown is filtered, so its positions do not match the clientNames indexes. The picked
   * string is matched back by value: the first equal name wins, and -1 means no match. Example:
   * after typing "Ac", position 0 may hold the name stored at index 3.
   */
  private int findClientIndex(AdapterView<?> parent, int position) {
    String val = (String) parent.getItemAtPosition(position);
    int index = -1;

    for (int i = 0; i < clientNames.size(); i++) {
      if (clientNames.get(i).equals(val)) {
        index = i;
        break;
      }
    }
    return index;
  }

  /**
   * Reads the extras written by the save button. A missing client id gives 0, and a blank code was
   * never written, so getCode is null then. The project gets a fresh id from
   * Project.generateSafeId on each call.
   */
  public static BasicMetadata getMetadataFromResult(Intent data) {
    String projectName = data.getStringExtra("return_project_name");
    int clientId = data.getIntExtra("return_client_id", 0);
    String clientName = data.getStringExtra("return_client_name");
    String projectCode = data.getStringExtra("return_project_code");
    int projectId = Project.generateSafeId();
    BasicMetadata m = new BasicMetadata(projectId, projectName, null, 0, 1);
    m.setNewEntity(true);
    m.setClientId(clientId);
    m.setClientName(clientName);
    m.setCode(projectCode);
    return m;

  }

  public static Intent createIntent(Context context) {
    Intent intent = new Intent(context, CreateProjectActivity.class);
    return intent;
  }

  /**
   * Takes the currency and its symbol from the first stored project of that client, or returns
   * null when the client has no stored project. SQL errors are rethrown unchecked.
   */
  private static Pair<String, String> findCurrencyForClient(int clientId) {
    try {
      Dao<Project, Integer> dao = HarvestApplication.getDatabaseHelper().getProjectDao();
      QueryBuilder<Project, Integer> builder = dao.queryBuilder();
      Where<Project, Integer> where = builder.where();
      where.eq("clientId", clientId);
      PreparedQuery<Project> query = builder.prepare();
      List<Project> projects = dao.query(query);
      if (projects.size() > 0) {
        Project project = projects.get(0);
        return new Pair<String, String>(project.getCurrency(), project.getCurrencySymbol());
      }
      return null;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  private void restoreState(Bundle savedInstanceState) {
    clientId = savedInstanceState.getInt("client_id", 0);
  }

  /**
   * Builds two lists kept index-aligned: clients and their display names. index always equals the
   * current list size, so each add appends.
   */
  private void loadClients() {
    try {
      Dao<Project, Integer> dao = HarvestApplication.getDatabaseHelper().getProjectDao();
      QueryBuilder<Project, Integer> builder = dao.queryBuilder();
      List<Project> projects = dao.query(builder.prepare());
      clients = new ArrayList<Client>();
      clientNames = new ArrayList<String>();

      // Collect distinct clients that have a name
      int index = 0;
      for (Project project : projects) {
        Client c = new Client(project.getClientId(), project.getClient(), project.getCurrency(), project.getCurrencySymbol());
        // Repeats are skipped by Client equality. Clients without a name are left out, since
        // nothing could be shown for them as a suggestion.
        if (clients.contains(c)) {
          continue;
        }

        if (c.getName() == null) {
          continue;
        }
        clients.add(index, c);
        // Names are HTML-unescaped for display, and findClientIndex compares against these
        // unescaped strings.
        clientNames.add(index, org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(c.getName()));
        index++;
      }
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  private void initViews() {
    clientNameInput = (AutoCompleteTextView) findViewById(R.id.client_name);
    projectNameInput = (EditText) findViewById(R.id.project_name);
    projectCodeInput = (EditText) findViewById(R.id.project_code);
    cancelButton = (Button) findViewById(R.id.cancel_btn);
    saveButton = (Button) findViewById(R.id.save_btn);

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, clientNames);
    clientNameInput.setAdapter(adapter);
    clientNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Update id after item selected
        int index = findClientIndex(parent, position);
        // A pick restores the id. A client whose id is null falls back to 0, the same as a new
        // client.
        Client c = clients.get(index);
        if (c != null && c.getId() != null) {
          clientId = c.getId();
        } else {
          clientId = 0;
        }
      }
    });

    // Setup listeners
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The client name is sent as typed even when clientId is set, and the code extra is only
        // added when non-empty.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("return_client_id", clientId);
        returnIntent.putExtra("return_client_name", clientNameInput.getText().toString());
        returnIntent.putExtra("return_project_name", projectNameInput.getText().toString());
        if (!TextUtils.isEmpty(projectCodeInput.getText().toString())) {
          returnIntent.putExtra("return_project_code", projectCodeInput.getText().toString());
        }
        setResult(RESULT_OK, returnIntent);
        finish();
      }
    });

  }

  /**
   * Save is enabled only when both the client name and the project name are non-empty after
   * trimming.
   */
  private void updateSaveButton() {
    // Maybe disable the save button
    String name = clientNameInput.getText().toString().trim();
    String project = projectNameInput.getText().toString().trim();
    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(project)) {
      saveButton.setEnabled(true);
    } else {
      saveButton.setEnabled(false);
    }
  }

  public static Project buildProject(BasicMetadata meta) {

    // Build a local project
    Project project = new Project();
    // The metadata's entity id, which came from generateSafeId, becomes the local project's id.
    project.setId(meta.getEntityId());
    project.setName(meta.getEntityName());
    project.setClient(meta.getClientName());
    project.setCode(meta.getCode());

    // Set client
    if (meta.getClientId() > 0) {

      // Match client id and currency
      project.setClientId(meta.getClientId());

      // Try to match currency
      Pair<String, String> currencyPair = findCurrencyForClient(meta.getClientId());
      // When no stored project has this client, the currency fields stay unset.
      if (currencyPair != null) {
        project.setCurrency(currencyPair.first);
        project.setCurrencySymbol(currencyPair.second);
      }
    } else {

      // New client: local client id until sync
      project.setClientId(null);
      // Each call draws a new random UUID, so two projects typed with the same new client name get
      // different local client ids.
      project.setLocalClientId(UUID.randomUUID().toString());
    }

    // Give permission
    project.setCanCreateStuff(1);

    // Dummy up sync
    project.setLocalId(UUID.randomUUID().toString());
    // The project also gets its own random local id and is flagged as a local update.
    project.setLocalUpdate(true);

    return project;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_project);

    // Restore client id
    if (savedInstanceState != null) {
      restoreState(savedInstanceState);
    }

    // Clients must be loaded before initViews, because the adapter is built over clientNames.
    loadClients();
    initViews();
  }

  @Override
  protected void onPause() {
    super.onPause();
    clientNameInput.removeTextChangedListener(clientNameWatcher);
    projectNameInput.removeTextChangedListener(projectNameWatcher);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Attaching the watchers here and then calling updateSaveButton sets the button from any
    // restored text.
    clientNameInput.addTextChangedListener(clientNameWatcher);
    projectNameInput.addTextChangedListener(projectNameWatcher);

    // Update save button initial status
    updateSaveButton();

    AnalyticsTracker.trackActivityScreen("Create Project", this);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Only the id needs saving, because the edit fields restore their own text.
    outState.putInt("client_id", clientId);
    super.onSaveInstanceState(outState);
  }
}
