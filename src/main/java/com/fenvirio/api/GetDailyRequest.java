/*
 * Fetches one day's data and syncs projects, tasks and day entries from it in a single database
 * transaction. Projects go first: every stored project and task has canCreateStuff cleared, then
 * each project and nested task in the response is created or updated with the flag set to 1.
 * Afterwards the flag is 1 only on rows this response listed. Next, local day entries for spentAt
 * that the response omits are deleted unless updated within 30 seconds. Last,
 * ACTION_GET_DAILY_UPDATED is broadcast with the day.
 */
package com.fenvirio.api;

import android.content.Context;
import android.content.Intent;

import com.fenvirio.models.Account;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.Project;
import com.fenvirio.models.Task;
import com.fenvirio.util.HarvestUtils;
import app.xml.parse.XmlUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetDailyRequest extends AbstractHarvestRequest {
	public static final String ACTION_GET_DAILY_UPDATED = "ACTION_GET_DAILY_UPDATED";
	public static final String ACTION_GET_DAILY_UPDATED_SERVER = "ACTION_GET_DAILY_UPDATED_SERVER";
	public static final String FOR_DATE = "FOR_DATE";

	private String spentAt;

	public GetDailyRequest() {};

	public GetDailyRequest(final Account account, final HarvestDatabaseHelper databaseHelper, final Context context, final String spentAt) {
		super(account, databaseHelper, context);
		this.spentAt = spentAt;
		setDumpText(true);
	}

	public GetDailyRequest(final Account account, final HarvestDatabaseHelper databaseHelper, final Context context, final Integer spentAt) {
		this(account, databaseHelper, context, HarvestUtils.intToSpentAt(spentAt));
	}

	@Override
	protected boolean isGet() {
		return true;
	}

	@Override
	protected Object doYourThing(final Document doc, final HarvestDatabaseHelper databaseHelper) {
		try {
			databaseHelper.createTransactionManager().callInTransaction(
					new Callable<Object>() {
						@Override
						public Object call() throws Exception {
							final Element docElem = doc.getDocumentElement();
							{
								final Element projectsElem = XmlUtils.findElement(docElem, "projects");
								final NodeList projectsNodeList = projectsElem.getElementsByTagName("project");
								final Dao<Project, Integer> pdao = databaseHelper.getProjectDao();
								final Dao<Task, Integer> tdao = databaseHelper.getTaskDao();

								// Reset the flag; projects and tasks in the response set it again
								UpdateBuilder<Project, Integer> builder = pdao.updateBuilder();
								// Clears canCreateStuff on every row of both tables before the
								// loop, so a project or task missing from the response stays at 0.
								builder.updateColumnValue("canCreateStuff", 0);
								pdao.update(builder.prepare());
								UpdateBuilder<Task, Integer> builder2 = tdao.updateBuilder();
								builder2.updateColumnValue("canCreateStuff", 0);
								tdao.update(builder2.prepare());

								for (int i = 0; i < projectsNodeList.getLength(); i++) {
									final Element projectElem = (Element) projectsNodeList.item(i);

									Integer id = XmlUtils.getInteger(projectElem, "id");
									// Projects without an id are skipped along with their tasks.
									if (id != null) {
										Project project = pdao.queryForId(id);
										if (project == null) {
											project = new Project();
										}

										// Every project listed here is marked active, whatever its
										// earlier state.
										project.setActive(true);
										project.setClient(XmlUtils.getText(projectElem, "client"));
										project.setCode(XmlUtils.getText(projectElem, "code"));
										project.setName(XmlUtils.getText(projectElem, "name"));
										project.setCanCreateStuff(1);

										// A null id means no row was found, so the server id is
										// assigned and a new row is created; otherwise the found
										// row is updated in place.
										if (project.getId() == null) {
											project.setId(id);
											pdao.create(project);
										} else {
											pdao.update(project);
										}

										final NodeList taskNodeList = projectElem.getElementsByTagName("task");
										for (int j = 0; j < taskNodeList.getLength(); j++) {
											final Element taskElem = (Element) taskNodeList.item(j);
											final Integer taskId = XmlUtils.getInteger(taskElem, "id");
											// Tasks are looked up by the owning project's id
											// together with the server task id, and a miss creates
											// a new Task.
											Task task = HarvestUtils.getTaskForServerId(databaseHelper, project.getId(), taskId);
											if (task == null) {
												task = new Task();
											}
											task.setBillable(XmlUtils.getBooleanValue(taskElem, "billable"));
											task.setName(XmlUtils.getText(taskElem, "name"));
											task.setProject(project);
											task.setTaskId(taskId);
											task.setCanCreateStuff(1);
											// The server id is stored in taskId, not in the row id
											// checked here.
											if (task.getId() == null) {
												tdao.create(task);
											} else {
												tdao.update(task);
											}
										}
									}
								}
							}

							final List<DayEntry> entriesToday = HarvestUtils.getEntriesForDay(databaseHelper, spentAt);

							// Keys the day's local entries by id, leaving out server-new entries
							// so they survive. Entries still in the map after the response is
							// applied were not returned.
							Map<Integer, DayEntry> dayEntryMap = new HashMap<Integer, DayEntry>();
							for (DayEntry dayEntry : entriesToday) {
								if (!dayEntry.isServerNew())
									dayEntryMap.put(dayEntry.getId(), dayEntry);
							}

							final Element dayEntriesElem = XmlUtils.findElement(docElem, "day_entries");
							final NodeList dayEntryNodeList = dayEntriesElem.getElementsByTagName("day_entry");

							for (int i = 0; i < dayEntryNodeList.getLength(); i++) {
								final Element dayEntryElem = (Element) dayEntryNodeList.item(i);
								DayEntry dayEntry = HarvestUtils.saveDayEntry(databaseHelper, dayEntryElem);
								// Each entry in the response is taken off the deletion candidates.
								dayEntryMap.remove(dayEntry.getId());
							}

							// Local entries missing from the server response are removed unless updated within the last 30 seconds
							final Date now = new Date();
							for (DayEntry entry : dayEntryMap.values()) {
								// Example: updatedAt 20 s before now gives 20000, not over 30000,
								// so the entry is kept; at 31 s it is deleted. Because of the
								// absolute value, timestamps ahead of now get the same 30 s
								// window.
								if (Math.abs(entry.getUpdatedAt().getTime() - now.getTime()) > 30000) {
									databaseHelper.getDayEntryDao().delete(entry);
								}
							}

							final Intent notifyIntent = new Intent(ACTION_GET_DAILY_UPDATED);
							notifyIntent.putExtra(FOR_DATE, spentAt);
							// Issued inside the transaction callback, before callInTransaction
							// returns.
							GetDailyRequest.this.notify(notifyIntent);

							return null;
						}
					}
			);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return null;
	}

	public static void notifyMe(final Context c, String spentAt) {
		final Intent notifyIntent = new Intent(ACTION_GET_DAILY_UPDATED);
		notifyIntent.putExtra(FOR_DATE, spentAt);
		c.sendBroadcast(notifyIntent);
	}

	@Override
	protected String actionString() {
		final Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(HarvestUtils.parseTimesheetDate(spentAt));
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		// A spentAt on day 100 of its year yields /daily/100/ followed by the year.
		return "/daily/" + cal.get(Calendar.DAY_OF_YEAR) + "/" + cal.get(Calendar.YEAR);
	}

	public int getCommandId() {
		return HarvestUtils.spentAtToInt(spentAt);
	}
}
