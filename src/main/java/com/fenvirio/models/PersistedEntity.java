/*
 * PersistedEntity is the base for device-stored entities that sync with a server, holding merge
 * and project-reconciliation logic shared by its subclasses. saveDateBasedCommandable chooses
 * between a local and a server copy by update time, and otherwise saves the server copy under the
 * local key. invalidateLocalProject runs after a sync in which the server assigned a different
 * project id. It moves day entries, expenses and favorites from the local project id to the
 * server's and then deletes the local project. equivalentTo compares the shared fields and is what
 * sameish exposes to Commandable callers.
 */
package com.fenvirio.models;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.favorites.FavoriteStore;
import com.fenvirio.data.Commandable;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.j256.ormlite.dao.Dao;

import app.xml.parse.DateUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;

public abstract class PersistedEntity implements Commandable
{
  /**
   * Null-aware equality: two nulls match, and one null against a value does not.
   */
  private static boolean equivalent(Object first, Object second)
  {
    if (first != null)
      return first.equals(second);
    if (second == null)
      return true;
    return false;
  }

  /**
   * Example: a local copy with localUpdate true and updatedAt 10:05 against a server copy at 10:00
   * is returned unchanged and nothing is saved. At 09:55 the server copy takes the local key and
   * non-synced fields and is saved instead.
   */
  static PersistedEntity saveDateBasedCommandable(PersistedEntity localEntity, PersistedEntity remoteEntity)
  {
    // keep the local copy when it has newer unsynced changes
    if ((localEntity != null) && (localEntity.isLocalUpdate()) && (localEntity.getUpdatedAt().after(remoteEntity.getUpdatedAt())))
      return localEntity;
    if (localEntity != null)
    {
      // Reusing the local key makes the save overwrite the existing row; without a local copy, the
      // server copy is saved as is.
      remoteEntity.setLocalId(localEntity.getLocalId());
      localEntity.copyNonSyncedDataTo(remoteEntity);
    }
    HarvestApplication.getDatabaseHelper().saveEntity(remoteEntity);
    return remoteEntity;
  }

  /**
   * Points every day entry and expense on the local project id, other than this entity, at this
   * entity's current project id, and then moves favorites as well.
   */
  private void updateLocalProjectReferences(int localProjectId)
    throws SQLException
  {
    Dao<DayEntry, Integer> dayEntryDao = HarvestApplication.getDatabaseHelper().getDayEntryDao();
    Iterator<DayEntry> dayEntryIterator = DayEntry.getEntriesForProject(localProjectId, dayEntryDao).iterator();
    while (dayEntryIterator.hasNext())
    {
      DayEntry dayEntry = dayEntryIterator.next();
      if (!dayEntry.equals(this))
      {
        // A stub holding only the id is enough, because only the foreign id column is written.
        dayEntry.setProject(new Project(getProject().getId()));
        dayEntryDao.update(dayEntry);
      }
    }

    Dao<Expense, Integer> expenseDao = HarvestApplication.getDatabaseHelper().getExpenseDao();
    Iterator<Expense> expenseIterator = Expense.getExpensesForProject(localProjectId, expenseDao).iterator();
    while (expenseIterator.hasNext())
    {
      Expense expense = expenseIterator.next();
      if (!expense.equals(this))
      {
        expense.setProject(new Project(getProject().getId()));
        expenseDao.update(expense);
      }
    }

    FavoriteStore.updateProject(localProjectId, getProject().getId());
  }

  public abstract String getClient();

  public abstract Date getCreatedAt();

  public abstract Integer getId();

  public abstract Integer getLocalId();

  public abstract String getNotes();

  public abstract Project getProject();

  public abstract String getProjectName();

  public abstract String getSpentAt();

  public abstract String getSyncErrorString();

  public String getTaskName()
  {
    return null;
  }

  public abstract Date getUpdatedAt();

  protected abstract Integer getUserId();

  public abstract boolean isDeleted();

  public abstract boolean isLocalUpdate();

  public abstract boolean isLocked();

  public abstract void populateChildStubObjects();

  public abstract void setClient(String client);

  protected abstract void setCreatedAt(Date createdAt);

  public abstract void setId(Integer id);

  public abstract void setLocalId(Integer localId);

  public abstract void setNotes(String notes);

  public abstract void setProject(Project project);

  public abstract void setProjectName(String projectName);

  public abstract void setSpentAt(String spentAt);

  public abstract void setSyncErrorString(String syncErrorString);

  public void setTaskName(String taskName)
  {
  }

  protected abstract void setUpdatedAt(Date updatedAt);

  public abstract void setUserId(Integer userId);

  /**
   * Carries over the fields the server does not send back, so a sync does not blank them.
   */
  public void copyNonSyncedDataTo(PersistedEntity target)
  {
    target.setProjectName(getProjectName());
    target.setClient(getClient());
    target.setTaskName(getTaskName());
  }

  public boolean equivalentTo(Object other)
  {
    if (this == other)
      return true;
    // Subclasses such as Expense call this after their own checks, so the class test here repeats
    // theirs.
    if ((other == null) || (getClass() != other.getClass()))
      return false;
    PersistedEntity entity = (PersistedEntity)other;
    return (isLocalUpdate() == entity.isLocalUpdate())
      && equivalent(getCreatedAt(), entity.getCreatedAt())
      && equivalent(getId(), entity.getId())
      && equivalent(getLocalId(), entity.getLocalId())
      && equivalent(getNotes(), entity.getNotes())
      && equivalent(getProject(), entity.getProject())
      && equivalent(getSpentAt(), entity.getSpentAt())
      && equivalent(getUpdatedAt(), entity.getUpdatedAt())
      && equivalent(getUserId(), entity.getUserId());
  }

  /**
   * Returns true only when the project changed and a local project with the old id was found and
   * deleted. Example: local id 7 and server project 1234 moves all references from 7 to 1234 and
   * deletes project 7.
   */
  public boolean invalidateLocalProject(int localProjectId)
  {
    // Nothing happens when there is no project id or when it still equals the local one.
    if ((getProject() == null) || (getProject().getId() == null) || (getProject().getId().intValue() == localProjectId))
      return false;
    HarvestDatabaseHelper helper = HarvestApplication.getDatabaseHelper();
    try
    {
      // References are moved before the delete, so that no entry or favorite is still pointing at
      // the project when it is removed.
      updateLocalProjectReferences(localProjectId);
      Dao<Project, Integer> projectDao = helper.getProjectDao();
      Project localProject = projectDao.queryForId(localProjectId);
      if (localProject != null)
      {
        HarvestLog.logi("*** deleting local project: " + localProjectId);
        projectDao.delete(localProject);
        return true;
      }
    }
    catch (SQLException e)
    {
      // On SQL failure the error is logged and false is returned, even if some references were
      // already moved.
      HarvestLog.loge(e);
    }
    return false;
  }

  /**
   * True while there is no local row key.
   */
  public boolean onlyOnDevice()
  {
    return getLocalId() == null;
  }

  /**
   * The older callers' names: not stored on the device yet, and not created on the server yet.
   */
  public boolean isNew()
  {
    return onlyOnDevice();
  }

  public boolean isServerNew()
  {
    return onlyOnServer();
  }

  public boolean sameish(Commandable other)
  {
    return equivalentTo(other);
  }

  public String debugString()
  {
    return toString();
  }

  /**
   * True while there is no server id.
   */
  public boolean onlyOnServer()
  {
    return getId() == null;
  }

  /**
   * The string is parsed with DateUtils.parseUtcDate before it is stored.
   */
  public void setCreatedAtString(String createdAt)
  {
    setCreatedAt(DateUtils.parseUtcDate(createdAt));
  }

  public void setUpdatedAtString(String updatedAt)
  {
    setUpdatedAt(DateUtils.parseUtcDate(updatedAt));
  }
}
