/*
 * Expense is the ORMLite-mapped expense row, with helpers that load, merge, sync and display it.
 * Server data arrives either as an XML element, parsed and merged by saveExpense, or as the result
 * of an ExpenseRequest in sync. Both paths keep the device's localId on the incoming copy, so the
 * save overwrites the same row instead of adding one. The row's total is shown either as units
 * times the category's unit price or as the stored total cost. Rows loaded from the database hold
 * project and category stubs that carry only ids, and populateChildStubObjects swaps these for
 * full rows.
 */
package com.fenvirio.models;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import api.request.ExpenseRequest;
import app.error.BaseApiException;
import app.xml.parse.EntryXmlParser;
import app.helper.InputFormatter;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Stored in its own ORMLite table, with localId as the generated device-side key. Every column
 * except localUpdate has useGetSet, so ORMLite reads and writes those columns through the
 * accessors further down rather than the fields.
 */
@DatabaseTable
public class Expense extends PersistedEntity implements Serializable {
	/* --------------- Start database fields --------------- */
	@DatabaseField(generatedId = true, useGetSet = true)
	protected Integer localId;

	/**
	 * Server-side id, null until the server has created the expense (see onlyOnServer); indexed
	 * because getExpenseForServerId looks rows up by this column.
	 */
	@DatabaseField(index = true, indexName = "expense_id_index", useGetSet = true)
	protected Integer id;

	@DatabaseField(index = true, indexName = "expense_spentat_index", useGetSet = true)
	protected String spentAt;

	@DatabaseField(useGetSet = true)
	protected String notes;

	/**
	 * DATE_LONG stores the date as epoch milliseconds; saveDateBasedCommandable compares updatedAt
	 * values to decide whether the local copy or the server copy is kept.
	 */
	@DatabaseField(dataType = DataType.DATE_LONG, useGetSet = true)
	protected Date createdAt;

	@DatabaseField(dataType = DataType.DATE_LONG, useGetSet = true)
	protected Date updatedAt;

	/**
	 * Foreign, non-null column holding the project's id under ORMLite's default name project_id,
	 * which getExpensesForProject filters on; a loaded row carries only that id until
	 * populateChildStubObjects fills it in.
	 */
	@DatabaseField(index = true, indexName = "expense_project_index", useGetSet = true, canBeNull = false, foreign = true)
	protected Project project;

	@DatabaseField(useGetSet = true)
	protected Integer userId;

	/**
	 * No useGetSet here, so ORMLite sets the field directly; while it is true and the local
	 * updatedAt is later, saveDateBasedCommandable keeps this copy over the server's.
	 */
	@DatabaseField
	protected boolean localUpdate;

	@DatabaseField(useGetSet = true)
	private boolean billable;

	@DatabaseField(useGetSet = true)
	private boolean billed;

	@DatabaseField(useGetSet = true)
	private String client;

	@DatabaseField(useGetSet = true)
	private boolean closed;

	@DatabaseField(useGetSet = true)
	private boolean deleted;

	/**
	 * Also a non-null foreign column; equivalentTo compares it by id only, so two stubs with the
	 * same id count as equal.
	 */
	@DatabaseField(useGetSet = true, canBeNull = false, foreign = true)
	private ExpenseCategory expenseCategory;

	@DatabaseField(useGetSet = true)
	private boolean hasReceipt;

	/**
	 * sync sets this to null on the server's copy before saving; hasImage tests it for null.
	 */
	@DatabaseField(useGetSet = true)
	private String img;

	@DatabaseField(useGetSet = true)
	private boolean locked;

	@DatabaseField(useGetSet = true)
	private String lockedReason;

	@DatabaseField(useGetSet = true)
	private String projectName;

	@DatabaseField(useGetSet = true)
	private String receiptUrl;

	@DatabaseField(useGetSet = true)
	private String syncErrorString;

	/**
	 * Zero doubles as the "no cost entered" marker that getScreenTotal(boolean) checks before it
	 * falls back to units.
	 */
	@DatabaseField(useGetSet = true)
	private double totalCost = 0;

	@DatabaseField(useGetSet = true)
	private double units = 1.0;

	@DatabaseField(useGetSet = true)
	private String localUUID;
	/* --------------- End database fields --------------- */

	public double getScreenTotal(boolean useUnits) {
		// The category is read again by id through the helper because the field may be a stub
		// carrying only the id, without the unit price.
		ExpenseCategory category = getExpenseCategory() == null ? null : HarvestApplication.getDatabaseHelper().getExpenseCategoryById(getExpenseCategory().getId());
		boolean isUnitBased = category != null && category.getUnitPrice() != null;
		// Parsed as useUnits || (units > 0 && totalCost == 0): units are used when the caller asks
		// for them, or when units are positive and no cost has been entered.
		boolean enterUnits = useUnits || units > 0 && getTotalCost() == 0;

		// Example: units 3, category unit price 0.5 and total cost 0 give 3 * 0.5 = 1.5; with
		// total cost 12 and useUnits false the result is 12 even though the category has a price.
		if (isUnitBased && enterUnits) {
			return units * category.getUnitPrice().doubleValue();
		} else {
			return getTotalCost();
		}
	}

	/**
	 * Builds the currency text, then the formatted total from getScreenTotal, then an optional "
	 * (units unitName)" suffix.
	 */
	public String getDisplayAmount(InputFormatter inputFormatter, String currency, ExpenseCategory ec, boolean enterUnits) {
		StringBuilder ret = new StringBuilder();
		ret.append(currency);
		ret.append(inputFormatter.formatDecimal(getScreenTotal(enterUnits)));
		// The suffix depends on the ec argument, while the total depends on the category read
		// again from the database, so a caller passing a different category changes only the
		// suffix.
		if (ec != null && ec.getUnitPrice() != null) {
			ret.append(" (");
			ret.append(inputFormatter.formatRounded(getUnits()));
			ret.append(" ");
			ret.append(ec.getUnitName());
			ret.append(")");
		}
		return ret.toString();
	}

	/**
	 * Looks an expense up by its server id on the id column and returns null when no row matches.
	 */
	public static Expense getExpenseForServerId(Integer serverId) throws SQLException {
		HarvestDatabaseHelper helper = HarvestApplication.getDatabaseHelper();
		Dao<Expense, Integer> expenseDao = helper.getExpenseDao();
		QueryBuilder<Expense, Integer> qb = expenseDao.queryBuilder();
		qb.where().eq("id", serverId);
		PreparedQuery<Expense> pq = qb.prepare();

		List<Expense> expenses = expenseDao.query(pq);
		// If several rows share the server id, only the first one returned by the query is used.
		return expenses.size() > 0 ? expenses.get(0) : null;
	}

	/**
	 * Returns every expense whose project_id column equals projectId, or an empty list when there
	 * are none; a caller that already holds the DAO can pass it in to avoid the helper lookup.
	 */
	public static List<Expense> getExpensesForProject(int projectId, Dao<Expense, Integer> expenseDao) throws SQLException {
		// if no DAO is given, get one from the database helper.
		if (expenseDao == null) {
			HarvestDatabaseHelper helper = HarvestApplication.getDatabaseHelper();
			expenseDao = helper.getExpenseDao();
		}

		QueryBuilder<Expense, Integer> qb = expenseDao.queryBuilder();
		qb.where().eq("project_id", Integer.valueOf(projectId));
		PreparedQuery<Expense> pq = qb.prepare();

		List<Expense> expenses = expenseDao.query(pq);
		return expenses;
	}

	/**
	 * Parses the server's XML element into an Expense and merges it with any local row that has
	 * the same server id; it returns null when parsing gives nothing.
	 */
	public static Expense saveExpense(Element response) throws SQLException {
		Expense e = EntryXmlParser.parseExpense(response);
		if (e == null) return null;
		Expense localExpense = getExpenseForServerId(e.getId());
		// Returns either the local copy, when it has newer unsynced changes, or the parsed copy
		// saved under the local row's localId.
		return (Expense) PersistedEntity.saveDateBasedCommandable(localExpense, e);
	}

	/**
	 * Sends the expense to the server through ExpenseRequest and writes the server's reply back
	 * over the same local row, then notifies in-process listeners.
	 */
	public static void sync(Account account, Context context, Expense expense) throws BaseApiException {
		HarvestDatabaseHelper helper = HarvestApplication.getDatabaseHelper();
		// The project id the expense has on the device is captured now, so that it can be compared
		// with the project in the server's reply afterwards.
		Integer localProjectId = expense.getProject().getId();

		ExpenseRequest request = new ExpenseRequest(account, context, expense);
		Expense response = (Expense) request.fetch();

		boolean deleted = expense.isDeleted();

		if (response != null) {
			// Giving the reply the local row's key makes saveEntity update that row instead of
			// inserting a second one.
			response.setLocalId(expense.getLocalId());
			response.setImg(null);

			// The server's receipt URL is taken as proof that a receipt exists; when the URL is
			// null, hasReceipt keeps whatever value the reply already carried.
			if (response.getReceiptUrl() != null) {
				response.setHasReceipt(true);
			}

			// Project name, client and task name are not part of the server data, so they are
			// copied over from the local expense before saving.
			expense.copyNonSyncedDataTo(response);
			helper.saveEntity(response, deleted);
			// If the server filed the expense under a project id different from the local one,
			// this moves every other reference over to the server's project and deletes the local
			// project row.
			response.invalidateLocalProject(localProjectId);
		} else if (deleted) {
			try {
				helper.getExpenseDao().delete(expense);
				return;
			} catch (Exception e) {
				HarvestLog.loge(e);
			}
		}

		// LocalBroadcastManager delivers the action only inside this app's process.
		Intent intent = new Intent("ACTION_EXPENSE_ENTRY_UPDATED");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Compares the expense-specific fields first and then the shared fields through
	 * PersistedEntity. Billable, deleted, locked, lockedReason, img, client, projectName,
	 * syncErrorString and localUUID are compared by neither.
	 */
	@Override
	public boolean equivalentTo(Object o) {
		if (!(o instanceof Expense))
			return false;

		if (this == o)
			return true;

		// An exact class match is required, so a subclass of Expense is never equivalent to an
		// Expense, even though it passes the instanceof test.
		if (Expense.class != o.getClass())
			return false;

		Expense expense = (Expense) o;

		if (billed != expense.billed)
			return false;

		if (closed != expense.closed)
			return false;

		if (hasReceipt != expense.hasReceipt)
			return false;

		if (expenseCategory != null ? ((expense.expenseCategory == null) || !expenseCategory.getId().equals(expense.expenseCategory.getId())) : expense.expenseCategory != null)
			return false;

		if (receiptUrl != null ? !receiptUrl.equals(expense.receiptUrl) : expense.receiptUrl != null)
			return false;

		// The doubles are compared exactly, so 0.1 + 0.2 and 0.3 count as different.
		if (totalCost != expense.totalCost)
			return false;

		if (units != expense.units)
			return false;

		return super.equivalentTo(o);
	}

	@Override
	public boolean isLocked() {
		return this.locked;
	}

	public boolean getLocked() {
		return this.locked;
	}

	@Override
	public Integer getLocalId() {
		return this.localId;
	}

	public boolean getClosed() {
		return this.closed;
	}

	public boolean getHasReceipt() {
		return this.hasReceipt;
	}

	@Override
	public Integer getId() {
		return this.id;
	}

	@Override
	public String getClient() {
		return this.client;
	}

	@Override
	public String getNotes() {
		return this.notes;
	}

	@Override
	public Project getProject() {
		return this.project;
	}

	@Override
	public Date getCreatedAt() {
		return this.createdAt;
	}

	@Override
	public Date getUpdatedAt() {
		return this.updatedAt;
	}

	@Override
	public Integer getUserId() {
		return this.userId;
	}

	public ExpenseCategory getExpenseCategory() {
		return this.expenseCategory;
	}

	public String getLockedReason() {
		return this.lockedReason;
	}

	@Override
	public String getProjectName() {
		return this.projectName;
	}

	@Override
	public String getSpentAt() {
		return this.spentAt;
	}

	@Override
	public String getSyncErrorString() {
		return this.syncErrorString;
	}

	public boolean getBilled() {
		return this.billed;
	}

	public boolean getBillable() {
		return this.billable;
	}

	public boolean getDeleted() {
		return this.deleted;
	}

	public String getImg() {
		return this.img;
	}

	public String getLocalUUID() {
		return this.localUUID;
	}

	public double getTotalCost() {
		return this.totalCost;
	}

	public double getUnits() {
		return this.units;
	}

	public boolean hasImage() {
		return this.img != null;
	}

	public boolean hasReceipt() {
		return this.hasReceipt;
	}

	public boolean isBillable() {
		return this.billable;
	}

	public boolean isBilled() {
		return this.billed;
	}

	public boolean isClosed() {
		return this.closed;
	}

	@Override
	public boolean isDeleted() {
		return this.deleted;
	}

	@Override
	public boolean isLocalUpdate() {
		return this.localUpdate;
	}

	@Override
	public void setLocalId(Integer localId) {
		this.localId = localId;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public void setHasReceipt(boolean hasReceipt) {
		this.hasReceipt = hasReceipt;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	@Override
	public void setClient(String client) {
		this.client = client;
	}

	@Override
	public void setNotes(String notes) {
		this.notes = notes;
	}

	@Override
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	@Override
	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	@Override
	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public void setExpenseCategory(ExpenseCategory expenseCategory) {
		this.expenseCategory = expenseCategory;
	}

	public void setLockedReason(String lockedReason) {
		this.lockedReason = lockedReason;
	}

	@Override
	public void setSpentAt(String spentAt) {
		this.spentAt = spentAt;
	}

	@Override
	public void setSyncErrorString(String syncErrorString) {
		this.syncErrorString = syncErrorString;
	}

	public void setBilled(boolean billed) {
		this.billed = billed;
	}

	public void setBillable(boolean billable) {
		this.billable = billable;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setImg(String img) {
		this.img = img;
	}

	@Override
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public void setReceiptUrl(String receiptUrl) {
		this.receiptUrl = receiptUrl;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setLocalUUID(String localUUID) {
		this.localUUID = localUUID;
	}

	/**
	 * Besides the reference, copies the project's display name and client into the denormalized
	 * columns, but only when the project has a non-null name or client; otherwise the previous
	 * values stay.
	 */
	@Override
	public void setProject(Project project) {
		this.project = project;
		if (project != null) {
			if (project.getName() != null) {
				setProjectName(project.getDisplayName());
			}
			if (project.getClient() != null) {
				setClient(project.getClient());
			}
		}
	}

	public String getReceiptUrl() {
		return this.receiptUrl;
	}

	/**
	 * Marks the row as changed on the device; saveDateBasedCommandable then lets it win over an
	 * older server copy.
	 */
	public void setLocalUpdate() {
		this.localUpdate = true;
	}

	/**
	 * The older screens set the flag either way.
	 */
	public void setLocalUpdate(boolean localUpdate) {
		this.localUpdate = localUpdate;
	}

	/**
	 * The older screens' total: units times the category's unit price, or the total cost when the
	 * category, read again through the helper, has no unit price.
	 */
	public double getScreenTotal(HarvestDatabaseHelper dbHelper) {
		// Unlike getScreenTotal(boolean), this uses units whenever the category has a unit price,
		// even when a total cost is stored: units 2, price 10 and total 5 give 20.
		ExpenseCategory cat = getExpenseCategory() == null ? null : dbHelper.getExpenseCategoryById(getExpenseCategory().getId());
		if (cat != null && cat.getUnitPrice() != null) {
			return units * cat.getUnitPrice().doubleValue();
		}
		return getTotalCost();
	}

	/**
	 * Lists only the key, sync and amount fields, not every column.
	 */
	@Override
	public String debugString() {
		return "Expense{localId=" + localId + ", id=" + id + ", spentAt='" + spentAt + "', project=" + project
				+ ", expenseCategory=" + expenseCategory + ", totalCost=" + totalCost + ", units=" + units
				+ ", localUpdate=" + localUpdate + ", deleted=" + deleted + ", img='" + img + "', syncErrorString='"
				+ syncErrorString + "'}";
	}

	public void setTotalCost(double totalCost) {
		this.totalCost = totalCost;
	}

	public void setUnits(double units) {
		this.units = units;
	}

	/**
	 * Replaces the project and category stubs, which hold only ids, with full rows read by id;
	 * when a lookup finds nothing, the stub is kept. Going through setProject also refreshes
	 * projectName and client.
	 */
	@Override
	public void populateChildStubObjects() {
		HarvestDatabaseHelper helper = HarvestApplication.getDatabaseHelper();
		try {
			if (getProject() != null) {
				Dao<Project, Integer> dao = helper.getProjectDao();
				Project project = dao.queryForId(this.getProject().getId());
				if (project != null) {
					this.setProject(project);
				}
			}

			if (getExpenseCategory() != null) {
				Dao<ExpenseCategory, Integer> dao = helper.getExpenseCategoryDao();
				ExpenseCategory expenseCategory = dao.queryForId(this.getExpenseCategory().getId());
				if (expenseCategory != null) {
					this.setExpenseCategory(expenseCategory);
				}
			}
		} catch (SQLException e) {
			// An SQL failure is logged and not rethrown, so some stubs may be left in place.
			HarvestLog.loge(e);
		}
	}
}
