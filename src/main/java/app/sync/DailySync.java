/*
 * Refreshes the local project and task tables from today's daily summary. sync builds the
 * account's API, and executeDailyRequest fetches the summary and then runs syncProjects inside one
 * database transaction. syncProjects first disables all projects and flags the non-local tasks,
 * then upserts each project and its tasks, clearing the flag on each task it receives, and finally
 * deletes the tasks that are still flagged; these steps only work in that order. When no project
 * is saved, admin accounts also get the server's active default tasks, and the project count is
 * posted on the event bus.
 */
package app.sync;

import android.content.Context;
import android.util.SparseArray;

import com.fenvirio.app.BusHolder;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.Account;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.Project;
import com.fenvirio.models.Task;
import com.fenvirio.models.v2.DailyResponse;
import com.fenvirio.models.v2.TasksResponse;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.UpdateBuilder;

import app.model.IntHolder;
import app.helper.AppPreferences;
import app.xml.parse.EntryXmlParser;
import com.fenvirio.db.HarvestDatabaseHelper;
import app.error.BaseApiException;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.concurrent.Callable;

public class DailySync
{
	private Account account;
	private Context context;

	public DailySync(Context context, Account account)
	{
		this.account = account;
		this.context = context;
	}

	private void clearDeletedTasks(Dao<Task, Integer> taskDao) throws SQLException
	{
		// remove any tasks not just synced
		DeleteBuilder<Task, Integer> queryBuilder = taskDao.deleteBuilder();
		// Runs after every project's tasks have been upserted, so the rows still flagged are
		// non-local tasks that were absent from the response.
		queryBuilder.where().eq("deleteMe", true);
		PreparedDelete<Task> prepared = queryBuilder.prepare();

		taskDao.delete(prepared);
	}

	/**
	 * Old projects and tasks are not deleted here. Instead all projects are
	 * disabled and every task that isn't a local update is flagged for
	 * deletion.
	 *
	 * @throws SQLException
	 */
	private void markTasksForDeletion(Dao<Project, Integer> projectDao,
	                                  Dao<Task, Integer> taskDao) throws SQLException
	{
		// disable editing on all projects - projects still in the response are re-enabled
		UpdateBuilder<Project, Integer> projectBuilder = projectDao.updateBuilder();
		// Projects missing from the response keep 0 and are not deleted. syncProjects sets 1 again
		// on each project it receives.
		projectBuilder.updateColumnValue("canCreateStuff", 0);
		PreparedUpdate<Project> preparedProject = projectBuilder.prepare();
		projectDao.update(preparedProject);

		// flag all tasks for deletion that aren't "localUpdate"
		UpdateBuilder<Task, Integer> taskBuilder = taskDao.updateBuilder();
		// Tasks with localUpdate set are left unflagged, so locally changed tasks survive the
		// later delete.
		taskBuilder.where().not().eq("localUpdate", Boolean.TRUE);
		taskBuilder.updateColumnValue("deleteMe", Boolean.TRUE);

		PreparedUpdate<Task> preparedTask = taskBuilder.prepare();
		taskDao.update(preparedTask);
	}

	private int syncProjects(final DailyResponse response) throws SQLException
	{
		HarvestLog.logi("GDR <<<<<< start projects parse >>>>>>>");
		HarvestDatabaseHelper dbHelper = HarvestApplication.getDatabaseHelper();
		Dao<Project, Integer> projectDao = dbHelper.getProjectDao();
		Dao<Task, Integer> taskDao = dbHelper.getTaskDao();
		markTasksForDeletion(projectDao, taskDao);
		int projectsParsed = 0;

		for (DailyResponse.Project project : response.projects)
		{
			// A project without an id cannot be keyed locally, so it is skipped and not counted.
			if (project.id == null)
				continue;

			Project existing = projectDao.queryForId(project.id);
			if (existing == null)
			{
				existing = new Project();
			}

			existing.setActive(true);
			existing.setClient(project.client);
			existing.setClientId(project.clientId);
			existing.setCurrency(EntryXmlParser.parseCurrency(project.clientCurrency));
			existing.setCurrencySymbol(project.clientCurrencySymbol);
			existing.setCode(project.code);
			existing.setName(project.name);
			existing.setBillable(project.billable);
			existing.setCanCreateStuff(1);
			existing.setCanManage(project.canManage);

			// A null id means the row was just created above, so the server id is assigned before
			// the insert. Rows that already exist are updated in place.
			if (existing.getId() == null)
			{
				existing.setId(project.id);
				projectDao.create(existing);
			}
			else
			{
				projectDao.update(existing);
			}

			// The saved local project is passed so that each task links to the local row.
			syncTasks(taskDao, project, existing);
			++projectsParsed;
		}

		// remove old tasks
		clearDeletedTasks(taskDao);
		AppPreferences.setProjectsLastUpdate(context, System.currentTimeMillis());

		HarvestLog.logi("GDR <<<<<< end projects parse >>>>>>>");
		return projectsParsed;
	}

	private void syncTasks(Dao<Task, Integer> taskDao, DailyResponse.Project project,
	                       Project existing) throws SQLException
	{
		// Existing tasks are matched by the response's task id; when there is no match, a new row
		// is created.
		SparseArray<Task> tasks = Task.getTasksForProjectId(taskDao, existing.getId());

		for (DailyResponse.Task dailyTask : project.tasks)
		{
			Task task = tasks.get(dailyTask.id);
			if (task == null)
			{
				task = new Task();
			}

			task.setName(dailyTask.name);
			task.setBillable(dailyTask.billable);
			task.setProject(existing);
			task.setTaskId(dailyTask.id);
			// Clearing the flag is what keeps this task out of clearDeletedTasks.
			task.setDeleteMe(false);

			if (task.getId() == null)
			{
				taskDao.create(task);
			}
			else
			{
				taskDao.update(task);
			}
		}
	}

	private void syncDefaultTasks(ApiClient.RestApi api) throws BaseApiException, SQLException
	{
		// Only admin accounts fetch default tasks; for other accounts nothing is stored.
		if (account.isAdmin())
		{
			Dao<Task, Integer> taskDao = HarvestApplication.getDatabaseHelper().getTaskDao();

			for (TasksResponse response : ApiClient.execute(api.getTasks()))
			{
				// only store active default tasks
				if (response.task.isDefault && !response.task.deactivated)
				{
					HarvestLog.logi("Syncing default task: " + response.task.name);
					// Each matching task is inserted as a new row built by toV1Task.
					taskDao.create(response.task.toV1Task());
				}
			}
		}
	}

	private void executeDailyRequest(ApiClient.RestApi api) throws BaseApiException
	{
		HarvestLog.logi("GDR <<<<<< executing JSON request >>>>>>>");

		int dayOfYear, year;
		Calendar calendar = Calendar.getInstance();
		// Today, by the device's default calendar and time zone, is sent as its day-of-year number
		// and its year.
		dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		year = calendar.get(Calendar.YEAR);

		// The request completes before the transaction opens, so no database transaction stays
		// open while waiting on the network.
		final DailyResponse response = ApiClient.execute(api.getDailySummary(dayOfYear, year));

		try
		{
			// All table changes, including any default-task inserts, run in one transaction, so a
			// failure part way rolls every change back.
			HarvestApplication.getDatabaseHelper().createTransactionManager().callInTransaction(new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					int projectCount = syncProjects(response);

					// if user has no projects, try to grab default tasks
					if (projectCount == 0)
					{
						syncDefaultTasks(api);
					}

					// notify listeners we have finished parsing
					BusHolder.bus().post(new IntHolder(projectCount));

					return null;
				}
			});
		}
		catch (SQLException e)
		{
			// Database failures surface as unchecked exceptions, because sync only declares
			// BaseApiException.
			throw new RuntimeException(e);
		}

		HarvestLog.logi("GDR <<<<<< finished JSON request >>>>>>>");
	}

	public void sync() throws BaseApiException
	{
		ApiClient.RestApi api = ApiClient.getInstance().createApi(context, account.getAccountId());
		executeDailyRequest(api);
	}
}
