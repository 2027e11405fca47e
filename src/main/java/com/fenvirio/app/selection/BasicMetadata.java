/*
 * Holds a parcelable snapshot of a picked entity: id, name, section name and id, and an entity
 * type, plus optional fields set afterwards such as flag, active, position, parent name, code,
 * client and billable. The public constructor fills only the first five, and the rest keep Java
 * defaults (0, null, false) until a setter runs. writeToParcel and the Parcel constructor let the
 * snapshot travel in Intent extras and saved instance state.
 */
package com.fenvirio.app.selection;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvirio.models.MetadataEntity;

public class BasicMetadata implements MetadataEntity, Parcelable {
	private int entityId;
	private String entityName;
	private String sectionName;
	private long sectionId;
	/**
	 * Set by the constructor and carried through parcels; no getter here exposes it.
	 */
	private int entityType;
	private boolean flagged;
	private boolean active;

	private int position;
	private String parentName;
	private String code;
	private boolean newEntity;
	private int clientId;
	private String clientName;
	private boolean billable;

	/**
	 * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<BasicMetadata> CREATOR = new Parcelable.Creator<BasicMetadata>() {
		@Override
		public BasicMetadata createFromParcel(Parcel source) {
			return new BasicMetadata(source);
		}

		@Override
		public BasicMetadata[] newArray(int size) {
			return new BasicMetadata[size];
		}
	};

	public BasicMetadata(int entityId, String entityName, String sectionName, long sectionId, int entityType) {
		this.entityId = entityId;
		this.entityName = entityName;
		this.sectionName = sectionName;
		this.sectionId = sectionId;
		this.entityType = entityType;
	}

	public int getPosition() {
		return position;
	}

	public String getParentName() {
		return parentName;
	}

	public String getCode() {
		return code;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public boolean isActive() {
		return active;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public int getEntityId() {
		return entityId;
	}

	@Override
	public String getEntityName() {
		return entityName;
	}

	@Override
	public long getSectionId() {
		return sectionId;
	}

	/**
	 * The context is unused; this returns the section name captured when the snapshot was made.
	 */
	@Override
	public String getSectionName(Context context) {
		return sectionName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * True for a project or task made on the device and not yet stored; the editors build it from
	 * this snapshot instead of loading it by id.
	 */
	public boolean isNew() {
		return newEntity;
	}

	public void setNewEntity(boolean newEntity) {
		this.newEntity = newEntity;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public boolean isBillable() {
		return billable;
	}

	public void setBillable(boolean billable) {
		this.billable = billable;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.entityId);
		dest.writeString(this.entityName);
		dest.writeString(this.sectionName);
		dest.writeLong(this.sectionId);
		dest.writeInt(this.entityType);
		// Each boolean is written as one byte, 1 for true and 0 for false.
		dest.writeByte(this.flagged ? (byte) 1 : (byte) 0);
		dest.writeByte(this.active ? (byte) 1 : (byte) 0);
		dest.writeInt(this.position);
		dest.writeString(this.parentName);
		dest.writeString(this.code);
		dest.writeByte(this.newEntity ? (byte) 1 : (byte) 0);
		dest.writeInt(this.clientId);
		dest.writeString(this.clientName);
		dest.writeByte(this.billable ? (byte) 1 : (byte) 0);
	}

	/**
	 * Reads fields in the order writeToParcel wrote them; any nonzero byte reads as true.
	 */
	protected BasicMetadata(Parcel in) {
		this.entityId = in.readInt();
		this.entityName = in.readString();
		this.sectionName = in.readString();
		this.sectionId = in.readLong();
		this.entityType = in.readInt();
		this.flagged = in.readByte() != 0;
		this.active = in.readByte() != 0;
		this.position = in.readInt();
		this.parentName = in.readString();
		this.code = in.readString();
		this.newEntity = in.readByte() != 0;
		this.clientId = in.readInt();
		this.clientName = in.readString();
		this.billable = in.readByte() != 0;
	}
}
