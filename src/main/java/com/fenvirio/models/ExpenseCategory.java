/*
 * ExpenseCategory is an ORMLite-mapped expense category whose optional unit price makes expenses
 * in it unit-based. As a MetadataEntity it supplies its id, a display name marked when archived,
 * and a single fixed section named from the app's string resources. ResponseList holds one page of
 * categories together with neighbouring page numbers.
 */
package com.fenvirio.models;

import android.content.Context;

import com.fenvirio.R;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

@DatabaseTable
public class ExpenseCategory implements Serializable, MetadataEntity {
	/**
	 * The id is supplied rather than generated; it is the value Expense stores in its foreign
	 * column and looks categories up by.
	 */
	@DatabaseField(id = true, useGetSet = true)
	private Integer id;

	/**
	 * New instances start as false, so getEntityName shows them as archived until setIsActive or
	 * setDeactivated runs.
	 */
	@DatabaseField(useGetSet = true)
	private boolean isActive;

	@DatabaseField(useGetSet = true)
	private String name;

	@DatabaseField(useGetSet = true)
	private String unitName;

	/**
	 * Null means the category is not unit-based; Expense's totals and display suffix check for a
	 * non-null value here.
	 */
	@DatabaseField(useGetSet = true)
	private Double unitPrice;

	public ExpenseCategory(Integer id) {
		this.id = id;
	}

	public ExpenseCategory() {
	}

	public ExpenseCategory(String name) {
		this.name = name;
	}

	/*-----------------------------------------------------------------------------
	 * MetadataEntity public methods
	 *-----------------------------------------------------------------------------*/

	@Override
	public int getEntityId() {
		// Unboxing needs a non-null id, which the no-argument and name constructors and filler
		// rows do not set.
		return this.getId().intValue();
	}

	@Override
	public String getEntityName() {
		String name = this.name;

		// Example: an inactive category named Travel is shown as "Travel (archived)".
		if (!this.isActive)
			name = this.name + " (archived)";

		return name;
	}

	@Override
	public long getSectionId() {
		// Every category sits in section 0, under the name returned by getSectionName.
		return 0L;
	}

	@Override
	public String getSectionName(Context context) {
		return context.getString(R.string.categories);
	}

	/*-----------------------------------------------------------------------------
	 * Public getters / setters
	 *-----------------------------------------------------------------------------*/

	public Integer getId() {
		return id;
	}

	public boolean getIsActive() {
		return isActive;
	}

	public String getName() {
		return name;
	}

	public String getUnitName() {
		return unitName;
	}

	public Double getUnitPrice() {
		return unitPrice;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setIsActive(boolean pIsActive) {
		isActive = pIsActive;
	}

	public void setName(String pName) {
		name = pName;
	}

	public void setUnitName(String pUnitName) {
		unitName = pUnitName;
	}

	public void setUnitPrice(Double pUnitPrice) {
		unitPrice = pUnitPrice;
	}

	/**
	 * The older service sends deactivated, the inverse of isActive; null counts as active.
	 */
	public void setDeactivated(Boolean deactivated) {
		isActive = deactivated == null || !deactivated;
	}

	/**
	 * The prompt row of the older category spinner has no id.
	 */
	public boolean isFiller() {
		return id == null;
	}

	@Override
	public String toString() {
		return name;
	}

	public static class ResponseList {
		public List<ExpenseCategory> expenseCategories;
		public Integer nextPage;
		public Integer previousPage;
	}
}
