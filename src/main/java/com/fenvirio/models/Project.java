/*
 * Stores one project as an ORMLite row whose primary key is the id field itself, not a generated
 * value. Equality and hashing use that id alone. The project also serves as a MetadataEntity: its
 * display name is the entity name, and its client id and client name are the section, so projects
 * group by client. generateSafeId supplies ids for projects created on the device by taking the
 * highest id not yet in the table.
 */
package com.fenvirio.models;

import android.content.Context;

import com.fenvirio.app.HarvestApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable
public class Project implements Serializable, MetadataEntity {
	private static final long serialVersionUID = -1357261948965042429L;

	/**
	 * 	- id (integer): ID of the project
	 * 	- name (string):  The project's name
	 * 	- code (string): The project's code
	 *  - clientId (int): The ID of the client this project pertains to
	 *  - client (string): The name of the client this project pertains to
	 * 	- active (boolean): Whether or not the project is active
	 */	
	
	@DatabaseField(id = true, useGetSet = true)
	private Integer id;
	/**
	 * Every persisted field uses useGetSet, so ORMLite reads and writes these columns through the
	 * getters and setters below, and those methods must keep their bean-style names.
	 */
	@DatabaseField(useGetSet = true)
	private String name;
	@DatabaseField(useGetSet = true)
	private String code;
	@DatabaseField(useGetSet = true)
	private String client;
	@DatabaseField(useGetSet = true)
	private Integer clientId;
	/**
	 * The "USD" and "$" defaults apply only to objects built in code; when a row is loaded,
	 * ORMLite sets these fields through their setters.
	 */
	@DatabaseField(useGetSet = true)
	private String currency = "USD";
	@DatabaseField(useGetSet = true)
	private String currencySymbol = "$";
	@DatabaseField(useGetSet = true)
	private boolean active;
	@DatabaseField(useGetSet = true)
	private Integer canCreateStuff;
	@DatabaseField(useGetSet = true)
	private boolean canManage;
	@DatabaseField(useGetSet = true)
	private boolean billable;
	@DatabaseField(useGetSet = true)
	private String localId;
	@DatabaseField(useGetSet = true)
	private String localClientId;
	/**
	 * Unlike the fields above, this flag has no useGetSet, so ORMLite reads and writes the field
	 * directly.
	 */
	@DatabaseField
	protected boolean localUpdate;

	public Project() {
	}

	/**
	 * Builds a project that carries only an id. Because equals and hashCode look only at the id,
	 * this instance equals any stored project with the same id.
	 */
	public Project(Integer projectId) {
		id = projectId;
	}

	/**
	 * The id stays null here, so isFiller is true and hashCode is 0 until setId is called.
	 */
	public Project(String name) {
		this.name = name;
	}

	/**
	 * Starts at Integer.MAX_VALUE and counts down one query at a time until an id is free. For
	 * example, if 2147483647 and 2147483646 are taken, it returns 2147483645. The id is not
	 * reserved, so the project must be stored before this is called again, or the same value comes
	 * back. Any SQLException is rethrown unchecked.
	 */
	public static int generateSafeId() {
		Dao<Project, Integer> projectDao = HarvestApplication.getDatabaseHelper().getProjectDao();
		int id = Integer.MAX_VALUE;
		try {
			// count down from the largest id until one is free
			while (projectDao.idExists(id)) {
				id--;
			}
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// The exact class is compared rather than instanceof, so a subclass instance never equals
		// a Project.
		if (o == null || Project.class != o.getClass())
			return false;

		Project project = (Project) o;
		// Two projects whose ids are both null count as equal.
		return (getId() == null) ? project.getId() == null : getId().equals(project.getId());
	}

	public boolean getActive() {
		return active;
	}

	public boolean getBillable() {
		return billable;
	}

	public Integer getCanCreateStuff() {
		return canCreateStuff;
	}

	public boolean getCanManage() {
		return canManage;
	}

	public String getClient() {
		return client;
	}

	public Integer getClientId() {
		return clientId;
	}

	public String getCode() {
		return code;
	}

	public String getCurrency() {
		return currency;
	}

	public String getCurrencySymbol() {
		return currencySymbol;
	}

	/**
	 * The code is shown in brackets only when StringUtils.isNotBlank(code) is true. For example,
	 * code "WEB" and name "Site" give "[WEB] Site"; otherwise the name is returned alone.
	 */
	public String getDisplayName() {
		if (StringUtils.isNotBlank(code)) {
			return "[" + code + "] " + name;
		}
		else {
			return name;
		}
	}

	@Override
	public int getEntityId() {
		// The Integer id is unboxed here, so the id must be set: a null id throws
		// NullPointerException.
		return id;
	}

	@Override
	public String getEntityName() {
		return getDisplayName();
	}

	public Integer getId() {
		return id;
	}

	public String getLocalClientId() {
		return localClientId;
	}

	public String getLocalId() {
		return localId;
	}

	public String getName() {
		return name;
	}

	@Override
	public long getSectionId() {
		// A missing client id maps to section 0, which puts all such projects in one group.
		return (clientId == null) ? 0 : clientId;
	}

	@Override
	public String getSectionName(Context context) {
		// The context is not used; the section title is the client name as stored, and it may be
		// null.
		return client;
	}

	@Override
	public int hashCode() {
		// Matches equals: the hash depends only on the id, and a null id hashes to 0.
		return (id == null) ? 0 : id.hashCode();
	}

	public boolean isActive() {
		return active;
	}

	public boolean isBillable() {
		return billable;
	}

	public boolean isLocalUpdate() {
		return localUpdate;
	}

	/**
	 * The prompt row of the older project spinners has no id.
	 */
	public boolean isFiller() {
		return id == null;
	}

	/**
	 * Builds debug text. Unlike toString, it names each field, but it leaves out canManage,
	 * billable, the local ids and localUpdate.
	 */
	public String log() {
		final StringBuilder sb = new StringBuilder("Project{");
		sb.append("id=").append(id);
		sb.append(", name='").append(name).append('\'');
		sb.append(", code='").append(code).append('\'');
		sb.append(", client='").append(client).append('\'');
		sb.append(", clientId=").append(clientId);
		sb.append(", currency='").append(currency).append('\'');
		sb.append(", currencySymbol='").append(currencySymbol).append('\'');
		sb.append(", active=").append(active);
		sb.append(", canCreateStuff=").append(canCreateStuff);
		sb.append('}');
		return sb.toString();
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setBillable(boolean billable) {
		this.billable = billable;
	}

	public void setCanCreateStuff(Integer canCreateStuff) {
		this.canCreateStuff = canCreateStuff;
	}

	public void setCanManage(boolean canManage) {
		this.canManage = canManage;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public void setClientId(Integer clientId) {
		this.clientId = clientId;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setLocalClientId(String localClientId) {
		this.localClientId = localClientId;
	}

	public void setLocalId(String localId) {
		this.localId = localId;
	}

	public void setLocalUpdate(boolean localUpdate) {
		this.localUpdate = localUpdate;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// A null client or code becomes an empty string, but a null name prints as "null". For
		// example, client null, code "WEB" and name "Site" give " WEB Site".
		return StringUtils.defaultString(client) + " " + StringUtils.defaultString(code) + " " + name;
	}
}
