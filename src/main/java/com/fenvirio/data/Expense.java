/*
 * Holds one expense as an ORMLite row, with project and category as foreign keys, cost and units,
 * billing flags, receipt and image references, and a sync error text. getScreenTotal finds the
 * amount to show by re-reading the category from the database: it prices by units when the
 * category has a unit price and falls back to the stored total otherwise. sameish compares the
 * expense-specific fields, matches the category by id, and leaves the rest to the superclass.
 */
package com.fenvirio.data;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable
public class Expense extends AbstractDateBasedCommandable implements Serializable, Commandable {
    /**
     * A shorter date pattern than DayEntry's, holding date, time and zone name.
     */
    public static final String BDF = "yyyy-MM-dd HH:mm:ss z";
    @DatabaseField(generatedId = true, useGetSet = true)
    protected Integer localId;

    @DatabaseField(useGetSet = true)
    protected Integer id;

    @DatabaseField(useGetSet = true)
    protected String spentAt;

    @DatabaseField(useGetSet = true)
    protected Integer userId;

    /**
     * canBeNull false declares the foreign key column not null, so a project, and likewise a
     * category, must be set before the expense is stored.
     */
    @DatabaseField(canBeNull = false, foreign = true, useGetSet = true)
    protected Project project;

    @DatabaseField(useGetSet = true)
    protected String notes;

    @DatabaseField(dataType = DataType.JAVA_DATE_LONG, useGetSet = true)
    protected Date createdAt;

    @DatabaseField(dataType = DataType.JAVA_DATE_LONG, useGetSet = true)
    protected Date updatedAt;

    @DatabaseField(useGetSet = true)
    protected boolean localUpdate;

    @DatabaseField(canBeNull = false, foreign = true, useGetSet = true)
    private com.fenvirio.data.ExpenseCategory expenseCategory;

    @DatabaseField(useGetSet = true)
    private boolean billed;

    @DatabaseField(useGetSet = true)
    private boolean closed;

    // cost/units

    @DatabaseField(useGetSet = true)
    private double totalCost = 0d;

    /**
     * Defaults to one and is multiplied by the category's unit price in getScreenTotal.
     */
    @DatabaseField(useGetSet = true)
    private double units = 1d;

    // receipt
	@DatabaseField(useGetSet = true)
	private boolean hasReceipt;
	@DatabaseField(useGetSet = true)
	private String receiptUrl;

    @DatabaseField(useGetSet = true)
    private boolean deleted;

    public boolean isDeleted() {
        return deleted;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

	/**
	 * hasImage tests only that this field is non-null.
	 */
	@DatabaseField(useGetSet = true)
	private String img;

	public void setImg(String img) {
		this.img = img;
	}

	public String getImg() {
		return img;
	}

    @DatabaseField(useGetSet = true)
    private String syncErrorString;

    @Override
    public String getSyncErrorString() {
        return syncErrorString;
    }

    @Override
    public void setSyncErrorString(String syncErrorString) {
        this.syncErrorString = syncErrorString;
    }
    public boolean hasImage() {
        return img != null;
    }
    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public Integer getLocalId() {
        return localId;
    }

    @Override
    public void setLocalId(Integer localId) {
        this.localId = localId;
    }

    @Override
    public boolean isLocalUpdate() {
        return localUpdate;
    }

    public boolean getLocalUpdate() {
        return localUpdate;
    }

    @Override
    public void setLocalUpdate(boolean localUpdate) {
        this.localUpdate = localUpdate;
    }

    @Override
    public String getNotes() {
        return notes;
    }

    @Override
    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public void setProject(Project project) {
        this.project = project;
    }

    @Override
    public String getSpentAt() {
        return spentAt;
    }

    @Override
    public void setSpentAt(String spentAt) {
        this.spentAt = spentAt;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public Integer getUserId() {
        return userId;
    }

    @Override
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public boolean isBilled() {
        return billed;
    }

    public boolean getBilled() {
        return billed;
    }

    public void setBilled(boolean billed) {
        this.billed = billed;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean getClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public ExpenseCategory getExpenseCategory() {
        return expenseCategory;
    }

    public void setExpenseCategory(ExpenseCategory expenseCategory) {
        this.expenseCategory = expenseCategory;
    }


	public boolean isHasReceipt() {
		return hasReceipt;
	}

	public boolean getHasReceipt() {
		return hasReceipt;
	}

	public void setHasReceipt(boolean hasReceipt) {
		this.hasReceipt = hasReceipt;
	}

	public String getReceiptUrl() {
		return receiptUrl;
	}

	public void setReceiptUrl(String receiptUrl) {
		this.receiptUrl = receiptUrl;
	}

    public double getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(double totalCost) {
        this.totalCost = totalCost;
    }

    public double getUnits() {
        return units;
    }

    public void setUnits(double units) {
        this.units = units;
    }

    /**
     * Looks the category up again by id through dbHelper instead of using the field's own values.
     * Example: units 3 with unit price 2.5 gives 7.5, and totalCost is ignored. With no category,
     * a null lookup result or a null unit price, the method returns totalCost.
     */
    public double getScreenTotal(DatabaseHelper dbHelper) {
		ExpenseCategory cat = getExpenseCategory() == null ? null : dbHelper.getExpenseCategory(getExpenseCategory().getId());
		if (cat != null && cat.getUnitPrice() != null) {
			return units * cat.getUnitPrice().doubleValue();
		}
		else {
			return getTotalCost();
		}
	}

    @Override
    public String debugString() {
        final StringBuilder sb = new StringBuilder("Expense{");
        sb.append("localId=").append(localId);
        sb.append(", id=").append(id);
        sb.append(", spentAt='").append(spentAt).append('\'');
        sb.append(", userId=").append(userId);
        sb.append(", project=").append(project);
        sb.append(", notes='").append(notes).append('\'');
        sb.append(", createdAt=").append(createdAt);
        sb.append(", updatedAt=").append(updatedAt);
        sb.append(", localUpdate=").append(localUpdate);
        sb.append(", expenseCategory=").append(expenseCategory);
        sb.append(", billed=").append(billed);
        sb.append(", closed=").append(closed);
        sb.append(", totalCost=").append(totalCost);
        sb.append(", units=").append(units);
        sb.append(", hasReceipt=").append(hasReceipt);
        sb.append(", receiptUrl='").append(receiptUrl).append('\'');
        sb.append(", deleted=").append(deleted);
        sb.append(", img='").append(img).append('\'');
        sb.append(", syncErrorString='").append(syncErrorString).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Null or another class gives false, and the same instance gives true. Otherwise billed,
     * closed, hasReceipt, receiptUrl, totalCost and units must match exactly, and the categories
     * must both be null or have equal ids. img, deleted and syncErrorString are not compared, and
     * the superclass decides only when all of these match.
     */
    @Override
    public boolean sameish(Commandable o2) {
        boolean result = false;
        if (o2 instanceof Expense) {
            if (this == o2) {
                result = true;
            }
            else if (o2 != null && getClass() == o2.getClass()) {
                Expense expense = (Expense) o2;
                if (!(billed == expense.billed && closed == expense.closed && hasReceipt == expense.hasReceipt
                        && (expenseCategory != null ?
                                (expense.expenseCategory == null ? false : expenseCategory.getId().equals(expense.expenseCategory.getId())) : expense.expenseCategory == null)
                        && (receiptUrl != null ? receiptUrl.equals(expense.receiptUrl) : expense.receiptUrl == null)
                        && totalCost == expense.totalCost && units == expense.units)) {
                    result = false;
                }
                else {
                    result = super.sameish(o2);
                }
            } 
        }
        return result;
    }
}
