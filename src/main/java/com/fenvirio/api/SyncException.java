/*
 * Unchecked exceptions for sync failures that, besides the usual message and cause, can carry an
 * Intent for showing the failed item and the local id of the record that failed. The two nested
 * subclasses, for deleted and stale targets, only forward to the matching parent constructors. A
 * catch site can therefore tell the kinds apart by type while reading the same two extra fields
 * from either.
 */
package com.fenvirio.api;

import android.content.Intent;

public abstract class SyncException extends RuntimeException {

	public Intent getCallShowIntent() {
		return callShowIntent;
	}

	public void setCallShowIntent(Intent callShowIntent) {
		this.callShowIntent = callShowIntent;
	}

	public Integer getSyncTargetId() {
		return syncTargetId;
	}

	public void setSyncTargetId(Integer syncTargetId) {
		this.syncTargetId = syncTargetId;
	}

	/**
	 * Stays null unless set through its setter or the protected three-argument constructor; the
	 * four public constructors leave both fields unset.
	 */
	private Intent callShowIntent;
	private Integer syncTargetId;

	public static class SyncDeletedException extends SyncException {

		public SyncDeletedException() {
			super();
		}

		public SyncDeletedException(String detailMessage) {
			super(detailMessage);
		}

		public SyncDeletedException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public SyncDeletedException(Throwable throwable) {
			super(throwable);
		}
		
		public SyncDeletedException(String detailMessage, Intent callShowIntent, Integer syncTargetId) {
			super(detailMessage, callShowIntent, syncTargetId);
		}

	}

	public static class SyncStaleException extends SyncException {

		public SyncStaleException() {
			super();
		}

		public SyncStaleException(String detailMessage) {
			super(detailMessage);
		}

		public SyncStaleException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public SyncStaleException(Throwable throwable) {
			super(throwable);
		}
		
		public SyncStaleException(String detailMessage, Intent callShowIntent, Integer syncTargetId) {
			super(detailMessage, callShowIntent, syncTargetId);
		}

	}

	public SyncException() {
		super();
	}

	public SyncException(String detailMessage) {
		super(detailMessage);
	}

	public SyncException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public SyncException(Throwable throwable) {
		super(throwable);
	}
	
	/**
	 * Protected, so only subclasses can use it; it sets the message and both extra fields but no
	 * cause.
	 */
	protected SyncException(String detailMessage, Intent showSync, Integer syncTargetId) {
		super(detailMessage);
		this.callShowIntent = showSync;
		this.syncTargetId = syncTargetId;
	}

}
