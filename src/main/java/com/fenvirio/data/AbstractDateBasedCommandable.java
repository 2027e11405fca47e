/*
 * Base for dated records that sync with a server, such as DayEntry and Expense: subclasses supply
 * the stored fields through abstract accessors, and this class builds on those accessors. It works
 * out local and server newness from the two ids, parses timestamp strings through HarvestUtils,
 * compares records field by field in sameish, and formats a debug string.
 */
package com.fenvirio.data;

import com.fenvirio.util.HarvestUtils;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable
public abstract class AbstractDateBasedCommandable {
    /**
     * Pattern for parseLittleDate, applied with Locale.US so that parsing does not depend on the
     * device locale.
     */
    public static final String LITTLE_DATE_FORMAT = "yyyy-MM-dd";

    public AbstractDateBasedCommandable() {
    }

    /**
     * Server-side id; it is null until the server has assigned one, which is what isServerNew
     * checks.
     */
    public abstract Integer getId();

    public abstract void setId(Integer id);

    /**
     * Local database key; DatabaseHelper looks rows up by it and treats null as not yet stored.
     */
    public abstract Integer getLocalId();

    public abstract void setLocalId(Integer localId);

    public abstract String getSpentAt();

    public abstract void setSpentAt(String spentDateStr);

    public abstract Integer getUserId();

    public abstract void setUserId(Integer userId);

    public abstract Project getProject();

    public abstract void setProject(Project project);

    public abstract String getNotes();

    public abstract void setNotes(String notes);

    public abstract Date getCreatedAt();

    public abstract void setCreatedAt(Date createdAt);

    public abstract Date getUpdatedAt();

    public abstract void setUpdatedAt(Date updatedAt);

    public abstract String getSyncErrorString();

    public abstract void setSyncErrorString(String syncErrorString);

    public abstract boolean isLocalUpdate();

    /**
     * Marks a row as changed locally; DatabaseHelper selects rows that have this set and no
     * syncErrorString.
     */
    public abstract void setLocalUpdate(boolean localUpdate);

    /*=================================================*/

    public boolean isNew() {
        return getLocalId() == null;
    }

    public boolean isServerNew() {
        return getId() == null;
    }

    /**
     * A null string clears the timestamp instead of failing, because parseBigDate passes null
     * through.
     */
    public void setCreatedAtString(String created_at) {
        final Date date = parseBigDate(created_at);
        setCreatedAt(date);
    }

    public void setUpdatedAtString(String updated_at) {
        final Date date = parseBigDate(updated_at);
        setUpdatedAt(date);
    }

    protected Date parseBigDate(String datestring) {
        return datestring == null ? null : HarvestUtils.parseBigDate(datestring);
    }

    /**
     * Builds a new SimpleDateFormat on each call, since instances are not thread-safe. A malformed
     * string becomes an unchecked exception, and null gives null.
     */
    private Date parseLittleDate(String datestring) {
        Date ret;
        if (datestring == null) {
            ret = null;
        } else {
            DateFormat df = new SimpleDateFormat(LITTLE_DATE_FORMAT, Locale.US);
            try {
                ret = df.parse(datestring);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }

        return ret;
    }


    /**
     * Loose equality: requires the same runtime class and equal localUpdate, both ids, notes,
     * spentAt, userId and both timestamps; syncErrorString is not compared.
     */
    public boolean sameish(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        AbstractDateBasedCommandable that = (AbstractDateBasedCommandable) other;

        if (isLocalUpdate() != that.isLocalUpdate()) return false;
        if (getCreatedAt() != null ? !getCreatedAt().equals(that.getCreatedAt()) : that.getCreatedAt() != null)
            return false;
        if (getId() != null ? !getId().equals(that.getId()) : that.getId() != null) return false;
        if (getLocalId() != null ? !getLocalId().equals(that.getLocalId()) : that.getLocalId() != null) return false;
        if (getNotes() != null ? !getNotes().equals(that.getNotes()) : that.getNotes() != null) return false;
        // Projects must both be absent, or both be present with equal ids; the next line then also
        // requires them to be equal by equals.
        if (getProject() != null ? that.getProject() == null || !getProject().getId().equals(that.getProject().getId()) : that.getProject() != null)
            return false;
        if (getProject() != null ? !getProject().equals(that.getProject()) : that.getProject() != null) return false;
        if (getSpentAt() != null ? !getSpentAt().equals(that.getSpentAt()) : that.getSpentAt() != null) return false;
        if (getUpdatedAt() != null ? !getUpdatedAt().equals(that.getUpdatedAt()) : that.getUpdatedAt() != null)
            return false;
        return !(getUserId() != null ? !getUserId().equals(that.getUserId()) : that.getUserId() != null);

    }

    /**
     * Begins with a separator and has no class name, so it reads as a continuation of text that a
     * caller puts first; syncErrorString is left out.
     */
    public String debugString() {
        return ", localId=" + getLocalId() +
                ", id=" + getId() +
                ", spentAt='" + getSpentAt() + '\'' +
                ", userId=" + getUserId() +
                ", project=" + getProject() +
                ", notes='" + getNotes() + '\'' +
                ", createdAt=" + getCreatedAt() +
                ", updatedAt=" + getUpdatedAt() +
                ", localUpdate=" + isLocalUpdate();
    }
}
