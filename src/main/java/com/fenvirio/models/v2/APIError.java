/*
 * Error payload pairing a message with flags and a link that say how to display it.
 */
package com.fenvirio.models.v2;

public class APIError {
	public static class Meta {
		public boolean dismissable, displayError;
		public String displayLink;
	}
	
	public String message;
	public Meta meta;
}
