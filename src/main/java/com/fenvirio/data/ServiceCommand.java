/*
 * Persists one queued unit of work: a type stored as its enum ordinal, an optional target row id,
 * optional text data and a timestamp. The create factories stamp lastUpdate with the current time.
 * loadFromDb fetches the target as a DayEntry for timesheet sync and as an Expense for any other
 * type. Each instance takes an unstored process-wide sequence number at construction, and
 * compareTo orders commands by it.
 */
package com.fenvirio.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

@DatabaseTable
public class ServiceCommand implements Serializable, Comparable<ServiceCommand> {

	/**
	 * Constants are stored by ordinal, so inserting or reordering them changes the meaning of rows
	 * already saved.
	 */
	public enum Type {
        SyncTimesheetEntry, //0
		SyncExpenseEntry, //1
		UploadExpensePic, //2
		GetDaily, //3
		ExpensesForDay, //4
	}

	/**
	 * Shared by all instances and restarted at zero on each launch; sortId is not a column, so
	 * commands loaded from the table get new values in the order they are built.
	 */
	private static AtomicInteger idGenerator = new AtomicInteger();

	@DatabaseField
	private String commandData;
	@DatabaseField
	private Integer commandTargetId;
	// creation order, used by compareTo
	private int sortId = idGenerator.getAndIncrement();
	@DatabaseField
	private int commandType;
	@DatabaseField
	private Long lastUpdate;
	@DatabaseField(generatedId = true)
	private int id;
	/**
	 * Not annotated, so it lives only in memory and in copy(); a command loaded from the table
	 * starts at zero.
	 */
	private int errorCount;

	/**
	 * Matches on type, target id and data only; id, lastUpdate, errorCount and sortId are ignored.
	 */
	public boolean same(Object o) {
		boolean result = true;
		if (this == o) {
			// same
		}
		else if (o == null || getClass() != o.getClass()) {
			result = false;
		}
		else {
			ServiceCommand that = (ServiceCommand) o;
			if (commandType != that.commandType) {
				result = false;
			}
			else if (commandTargetId != null ? !commandTargetId.equals(that.commandTargetId) : that.commandTargetId != null) {
				result = false;
			}
			else if (commandData != null ? !commandData.equals(that.commandData) : that.commandData != null) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Wraps any SQLException in an unchecked exception.
	 */
	public Commandable loadFromDb(DatabaseHelper helper) {
		try {
			if (getType() == Type.SyncTimesheetEntry) {
				return helper.getDayEntryDao().queryForId(commandTargetId);
			}
			else {
				return helper.getExpenseDao().queryForId(commandTargetId);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Copies every stored field, including id, and also errorCount, but the copy draws a fresh
	 * sortId and so sorts after the original.
	 */
	public ServiceCommand copy() {
		ServiceCommand n = new ServiceCommand();
		n.setLastUpdate(lastUpdate);
		n.setErrorCount(errorCount);
		n.setCommandTargetId(commandTargetId);
		n.setCommandData(commandData);
		n.setCommandType(commandType);
		n.setId(id);
		return n;
	}

	public static ServiceCommand create(ServiceCommand.Type type, Integer commandTargetId) {
		final ServiceCommand serviceCommand = new ServiceCommand(type, commandTargetId);
		serviceCommand.setLastUpdate(System.currentTimeMillis());
		return serviceCommand;
	}
	public static ServiceCommand create(ServiceCommand.Type type, Integer commandTargetId, String commandData) {
		final ServiceCommand serviceCommand = new ServiceCommand(type, commandTargetId);
		serviceCommand.setCommandData(commandData);
		serviceCommand.setLastUpdate(System.currentTimeMillis());
		return serviceCommand;
	}
	/**
	 * Leaves commandTargetId null.
	 */
	public static ServiceCommand create(ServiceCommand.Type type) {
		return create(type, null);
	}

	private ServiceCommand(Type type) {
		this();
		this.commandType = type.ordinal();
	}

	private ServiceCommand(Type type, Integer commandTargetId) {
		this(type);
		this.commandTargetId = commandTargetId;
	}

	private ServiceCommand() {
	}

	@Override
	public int compareTo(ServiceCommand o) {
		// Commands built earlier sort first.
		return new Integer(sortId).compareTo(o.sortId);
	}

	public ServiceCommand.Type getType() {
		// A commandType outside the enum's range throws ArrayIndexOutOfBoundsException, both here
		// and in toString.
		return Type.values()[commandType];
	}

	public Integer getCommandTargetId() {
		return commandTargetId;
	}

    public void setCommandTargetId(Integer commandTargetId) {
        this.commandTargetId = commandTargetId;
    }

	public String getCommandData() {
		return commandData;
	}

	public void setCommandData(String commandData) {
		this.commandData = commandData;
	}

	public Long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public int getCommandType() {
		return commandType;
	}

	public void setCommandType(int commandType) {
		this.commandType = commandType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ServiceCommand{");
		sb.append("commandTargetId=").append(commandTargetId);
		sb.append(", id=").append(id);
		sb.append(", sortId=").append(sortId);
		sb.append(", commandType=").append(commandType);
		sb.append(", type=").append(getType().name());
		sb.append(", lastUpdate=").append(lastUpdate);
		sb.append(", errorCount=").append(errorCount);
		sb.append('}');
		return sb.toString();
	}
}
