/*
 * Unchecked exception with only the four standard constructors and no extra fields, so its meaning
 * comes from its type alone.
 */
package com.fenvirio.api;

public class TransientException extends RuntimeException {

	public TransientException() {
		super();
	}

	public TransientException(String detailMessage) {
		super(detailMessage);
	}

	public TransientException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public TransientException(Throwable throwable) {
		super(throwable);
	}

}
