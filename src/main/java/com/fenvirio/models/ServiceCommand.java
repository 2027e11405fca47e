/*
 * Describes one queued sync or fetch command, stored through ORMLite. The command type is stored
 * as an enum ordinal, commandTargetId points at a day entry or expense row, and commandData may
 * hold JSON from Data. sortId comes from a static counter and is not persisted; it orders commands
 * by when the objects were built in this process. errorCount is also kept only in memory.
 */
package com.fenvirio.models;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.data.Commandable;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.sync.ApiClient;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

@DatabaseTable
public class ServiceCommand implements Serializable, Comparable<ServiceCommand> {
	/**
	 * Rows store ordinal(), so new constants must go at the end; reordering or removing constants
	 * changes the meaning of stored commands.
	 */
	public static enum Type {
		SyncTimesheetEntry,
		SyncExpenseEntry,
		FetchDayEntries,
		FetchExpenses,
		CheckForUpdates,
		// the older command service's own commands
		UploadExpensePic,
		GetDaily,
		ExpensesForDay
	}

	/**
	 * Command options are serialized with the shared Gson instance into the commandData string.
	 */
	public static class Data {
		public boolean forceUpdate;
		public boolean requestWeeks;

		public Data(boolean forceUpdate, boolean requestWeeks) {
			this.forceUpdate = forceUpdate;
			this.requestWeeks = requestWeeks;
		}

		public static Data fromJson(String data) {
			return ApiClient.getGson().fromJson(data, Data.class);
		}

		public String toJson() {
			return ApiClient.getGson().toJson(this);
		}
	}

	/**
	 * The counter is shared by all instances and starts at 0 again in each process, so sort order
	 * holds only within one run.
	 */
	private static final AtomicInteger idGenerator = new AtomicInteger();

	@DatabaseField
	private String commandData;
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private Long lastUpdate;
	@DatabaseField
	private Integer commandTargetId;
	@DatabaseField
	private int commandType;
	/**
	 * This field has no DatabaseField annotation, so a command read from the database gets a new
	 * sortId from the counter rather than its earlier one.
	 */
	private final int sortId;
	private int errorCount;

	private ServiceCommand() {
		this.sortId = idGenerator.getAndIncrement();
	}

	/**
	 * Used only by copy. It reuses the sortId without advancing the counter, so a copy sorts in
	 * the same place as its source.
	 */
	private ServiceCommand(int sortId) {
		this.sortId = sortId;
	}

	private ServiceCommand(Type type) {
		this();
		this.commandType = type.ordinal();
	}

	private ServiceCommand(Type type, Integer commandTargetId) {
		this(type);
		this.commandTargetId = commandTargetId;
	}

	public static ServiceCommand create(Type type) {
		return create(type, null);
	}

	public static ServiceCommand create(Type type, Integer commandTargetId) {
		ServiceCommand serviceCommand = new ServiceCommand(type, commandTargetId);
		// lastUpdate is set to the creation time in milliseconds; commandData stays null on this
		// path.
		serviceCommand.setLastUpdate(System.currentTimeMillis());
		return serviceCommand;
	}

	public static ServiceCommand create(Type type, Integer commandTargetId, String commandData) {
		ServiceCommand serviceCommand = new ServiceCommand(type, commandTargetId);
		serviceCommand.setCommandData(commandData);
		serviceCommand.setLastUpdate(System.currentTimeMillis());
		return serviceCommand;
	}

	/**
	 * Copies every field, including the database id and sortId, so the copy maps to the same row
	 * and has the same order.
	 */
	public ServiceCommand copy() {
		ServiceCommand copy = new ServiceCommand(sortId);
		copy.setLastUpdate(lastUpdate);
		copy.setErrorCount(errorCount);
		copy.setCommandTargetId(commandTargetId);
		copy.setCommandData(commandData);
		copy.setCommandType(commandType);
		copy.setId(id);
		return copy;
	}

	public String getCommandData() {
		return commandData;
	}

	/**
	 * Only SyncTimesheetEntry reads from the day-entry table; every other type queries the expense
	 * table with the same id. ORMLite's queryForId returns null when no row matches. A
	 * SQLException is logged and then rethrown unchecked.
	 */
	public PersistedEntity getCommandTarget() {
		HarvestDatabaseHelper db = HarvestApplication.getDatabaseHelper();
		try {
			if (getType() == Type.SyncTimesheetEntry) {
				return (PersistedEntity) db.getDayEntryDao().queryForId(commandTargetId);
			}
			else {
				return (PersistedEntity) db.getExpenseDao().queryForId(commandTargetId);
			}
		}
		catch (SQLException e) {
			HarvestLog.loge(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * The older command service's form of getCommandTarget, on the helper it holds.
	 */
	public Commandable loadFromDb(HarvestDatabaseHelper helper) {
		try {
			if (getType() == Type.SyncTimesheetEntry) {
				return helper.getDayEntryDao().queryForId(commandTargetId);
			}
			else {
				return helper.getExpenseDao().queryForId(commandTargetId);
			}
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public Integer getCommandTargetId() {
		return commandTargetId;
	}

	public int getCommandType() {
		return commandType;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public int getId() {
		return id;
	}

	public Long getLastUpdate() {
		return lastUpdate;
	}

	public Type getType() {
		// An ordinal that is out of range for Type throws ArrayIndexOutOfBoundsException.
		return Type.values()[commandType];
	}

	/**
	 * Compares only the type, target id and command data. It ignores id, sortId, lastUpdate and
	 * errorCount, so two queued commands with the same content count as the same. equals is not
	 * overridden, so collections still compare by identity.
	 */
	public boolean same(Object o) {
		if (this == o)
			return true;
		if (o == null || ServiceCommand.class != o.getClass())
			return false;

		ServiceCommand that = (ServiceCommand) o;

		if (commandType != that.commandType)
			return false;
		if (commandTargetId != null ? !commandTargetId.equals(that.commandTargetId) : that.commandTargetId != null)
			return false;
		if (commandData != null ? !commandData.equals(that.commandData) : that.commandData != null)
			return false;

		return true;
	}

	void setCommandData(String commandData) {
		this.commandData = commandData;
	}

	void setCommandTargetId(Integer commandTargetId) {
		this.commandTargetId = commandTargetId;
	}

	void setCommandType(int commandType) {
		this.commandType = commandType;
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	void setId(int id) {
		this.id = id;
	}

	public void setLastUpdate(Long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ServiceCommand{");
		sb.append("id=").append(id);
		sb.append(", type=").append(getType().name());
		sb.append(", getCommandTargetId=").append(getCommandTargetId());
		sb.append(", sortId=").append(sortId);
		sb.append(", lastUpdate=").append(lastUpdate);
		sb.append(", errorCount=").append(errorCount);
		sb.append(", commandData='").append(commandData).append('\'');
		sb.append('}');
		return sb.toString();
	}

	@Override
	public int compareTo(ServiceCommand commandContent) {
		// Orders commands by ascending sortId. For example, a command with sortId 3 comes before
		// one with sortId 7. This order ignores the content that same compares.
		return new Integer(this.sortId).compareTo(commandContent.sortId);
	}
}
