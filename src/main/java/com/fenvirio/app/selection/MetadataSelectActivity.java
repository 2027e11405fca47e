/*
 * Runs a picker flow that walks the user through choosing a project, a task or an expense
 * category, then returns the choices to the caller. The static starters put an action in the
 * Intent (1 from startProjectSelection, 2 from startTaskSelection, 3 from the metadata starters),
 * along with a first step and a project id. onCreate shows that step as a MetadataSelectFragment,
 * and each pick comes back through onEntityPicked. onEntityPicked dispatches on action to a
 * handler that stores a BasicMetadata snapshot and either shows the next step or calls
 * returnSelections. Entities made in the create screens arrive through onActivityResult into the
 * same fields, which survive recreation via onSaveInstanceState.
 */
package com.fenvirio.app.selection;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.fenvirio.R;
import com.fenvirio.app.CreateProjectActivity;
import com.fenvirio.app.CreateTaskActivity;
import com.fenvirio.app.ToolbarActivity;
import com.fenvirio.models.MetadataEntity;
import com.fenvirio.models.Project;
import com.fenvirio.models.Task;

public class MetadataSelectActivity extends ToolbarActivity implements MetadataSelectFragment.Callbacks {
	/**
	 * Read from the Intent; defaults to 3 when absent.
	 */
	private int action;
	private int metadataType;
	/**
	 * Starts as the launch value; handlers replace it with the picked project's id, and
	 * popBackStackIfPossible restores the launch value.
	 */
	private long projectId;

	/**
	 * Snapshots collected so far; each stays null until its step is picked and is returned in the
	 * result either way.
	 */
	private BasicMetadata project;
	private BasicMetadata task;
	private BasicMetadata expenseCategory;

	public static void startMetadataSelection(Activity activity, int metadataType) {
		startMetadataSelectionForProject(activity, metadataType, null);
	}

	public static void startMetadataSelectionForProject(Activity activity, int metadataType, Long projectId) {
		Intent intent = new Intent(activity, MetadataSelectActivity.class);

		intent.putExtra("action", 3);
		intent.putExtra("metadata_type", metadataType);
		// A null projectId stores a null extra, which getLongExtra reads back as 0.
		intent.putExtra("project_id", projectId);

		activity.startActivityForResult(intent, 3);
	}

	public static void startMetadataSelectionDefaultProject(Activity activity, int metadataType, boolean defaultProject) {
		// true passes 1, which serves only as a positive marker. With action 3,
		// handleExpenseSelection then continues to the task step after a project is picked.
		startMetadataSelectionForProject(activity, metadataType, defaultProject ? 1L : null);
	}

	private boolean popBackStackIfPossible() {
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
			// Handlers overwrite projectId while moving forward, so popping re-reads the launch
			// values from the Intent.
			readIntentExtras();
			return true;
		}

		return false;
	}

	private void handleExpenseSelection(MetadataEntity selection, int selectionType) {
		if (selectionType == 1) {
			project = toBasicMetadata(selection);

			// With a positive launch projectId, picking a project opens its task list, pushed on
			// the back stack and always offering create. Without it, the project pick ends the
			// flow.
			if (this.projectId > 0) {
				projectId = selection.getEntityId();
				showFragment(2, projectId, true, true);
			} else {
				returnSelections();
			}
		} else if (selectionType == 2) {
			task = toBasicMetadata(selection);
			returnSelections();
		} else {
			expenseCategory = toBasicMetadata(selection);
			returnSelections();
		}
	}

	private void handleTaskSelection(MetadataEntity selection, int selectionType, boolean canPopStack) {
		if (selectionType == 1) {
			project = toBasicMetadata(selection);
			projectId = selection.getEntityId();
			showStep(3, projectId, !canPopStack);
		} else {
			expenseCategory = toBasicMetadata(selection);
			returnSelections();
		}
	}

	private void handleProjectSelection(MetadataEntity selection, int selectionType, boolean canPopStack) {
		if (selectionType == 1) {
			project = toBasicMetadata(selection);
			projectId = selection.getEntityId();
			showStep(2, projectId, !canPopStack);
		} else {
			task = toBasicMetadata(selection);
			returnSelections();
		}
	}

	private void showStep(int step, long projectId, boolean addToBackStack) {
		showFragment(step, projectId, addToBackStack, false);
	}

	/**
	 * Step 1 lists projects, step 2 lists tasks, and any other step lists expense categories; only
	 * the first two get an intent for a create screen.
	 */
	private void showFragment(int step, long projectId, boolean addToBackStack, boolean alwaysShowAdd) {
		int resource;
		Intent createIntent;
		FragmentTransaction transaction = getFragmentManager().beginTransaction();

		switch (step) {
			case 1:
				resource = R.string.choose_project;
				createIntent = CreateProjectActivity.createIntent(this);
				break;
			case 2:
				resource = R.string.choose_task;
				createIntent = CreateTaskActivity.createIntent(this, projectId);
				break;
			default:
				resource = R.string.choose_category;
				createIntent = null;
				break;
		}

		// Actions 1 and 2, or alwaysShowAdd, force the create option on.
		boolean alwaysCreate = (action == 1 || action == 2 || alwaysShowAdd);
		transaction.replace(R.id.container, MetadataSelectFragment.newInstance(step, projectId, resource, createIntent, alwaysCreate));

		if (addToBackStack) {
			transaction.addToBackStack(null);
		}

		try {
			transaction.commit();
		} catch (IllegalStateException e) {
			// Just swallow it and don't look at it.
		}
	}

	public static void startTaskSelection(Activity activity) {
		Intent intent = new Intent(activity, MetadataSelectActivity.class);
		intent.putExtra("action", 2);

		activity.startActivityForResult(intent, 2);
	}

	public static void startProjectSelection(Activity activity) {
		Intent intent = new Intent(activity, MetadataSelectActivity.class);
		intent.putExtra("action", 1);

		activity.startActivityForResult(intent, 1);
	}

	private void readIntentExtras() {
		// Defaults are action 3, first step 1, and project id 0.
		action = getIntent().getIntExtra("action", 3);
		metadataType = getIntent().getIntExtra("metadata_type", 1);
		projectId = getIntent().getLongExtra("project_id", 0L);
	}

	private void restoreSelections(Bundle savedInstanceState) {
		project = savedInstanceState.getParcelable("return_project");
		task = savedInstanceState.getParcelable("return_task");
		expenseCategory = savedInstanceState.getParcelable("return_expense_category");
	}

	private void returnSelections() {
		Intent result = new Intent();
		// All three extras are written whether null or not, so the caller can read every key.
		result.putExtra("return_project", project);
		result.putExtra("return_task", task);
		result.putExtra("return_expense_category", expenseCategory);

		setResult(RESULT_OK, result);
		finish();
	}

	private BasicMetadata extractMetadata(Intent data, int action) {
		if (action == 2) {
			return CreateTaskActivity.getMetadataFromResult(data);
		} else if (action == 1) {
			return CreateProjectActivity.getMetadataFromResult(data);
		}

		return null;
	}

	private BasicMetadata toBasicMetadata(MetadataEntity entity) {
		int type;

		if (entity instanceof Project) {
			type = 1;
		} else if (entity instanceof Task) {
			type = 2;
		} else {
			type = 3;
		}

		// The snapshot's type is 1 for a Project, 2 for a Task, and 3 for anything else.
		BasicMetadata metadata = new BasicMetadata(entity.getEntityId(), entity.getEntityName(), entity.getSectionName(this), entity.getSectionId(), type);

		// An entity id of 0 sets the flag on the snapshot.
		if (entity.getEntityId() == 0) {
			metadata.setFlagged(true);
		}

		return metadata;
	}

	@Override
	public void onEntityPicked(MetadataEntity entity, int entityType, boolean canPopStack) {
		switch (action) {
			case 1:
				handleProjectSelection(entity, entityType, canPopStack);
				break;
			case 2:
				handleTaskSelection(entity, entityType, canPopStack);
				break;
			case 3:
				handleExpenseSelection(entity, entityType);
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 brings back a created project and 2 a created task; extractMetadata reads
		// each with the helper of the matching create screen.
		if (requestCode == 1) {
			if (resultCode != RESULT_OK) {
				return;
			}

			project = extractMetadata(data, 1);

			switch (action) {
				case 1:
					projectId = 0;
					showStep(2, 0, true);
					break;
				case 2:
					showStep(3, projectId, true);
					break;
				case 3:
					if (projectId > 0) {
						projectId = 0;
						showStep(2, 0, true);
					} else {
						returnSelections();
						showStep(3, projectId, true);
					}
					break;
			}
		} else if (requestCode == 2) {
			if (resultCode != RESULT_OK) {
				return;
			}

			task = extractMetadata(data, 2);
			returnSelections();
		}
	}

	@Override
	public void onBackPressed() {
		if (!popBackStackIfPossible()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toolbar_fragment_container);

		readIntentExtras();

		// On recreation the fragment manager restores the step on screen, so only the snapshots
		// are read back here.
		if (savedInstanceState == null) {
			showStep(metadataType, projectId, false);
		} else {
			restoreSelections(savedInstanceState);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up navigation first goes back one step inside the flow and leaves the activity only
			// when the back stack is empty.
			if (popBackStackIfPossible()) {
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so a recreated activity can still return the picks from earlier steps.
		outState.putParcelable("return_project", project);
		outState.putParcelable("return_task", task);
		outState.putParcelable("return_expense_category", expenseCategory);

		super.onSaveInstanceState(outState);
	}
}
