/*
 * Pairs a device token with a platform that the constructor always sets to "android".
 */
package com.fenvirio.models.v2;

public class DeviceToken {
	private final static String PLATFORM_ANDROID = "android";
	
	public String token;
	public String platform;

	public DeviceToken(String token) {
		this.token = token;
		this.platform = PLATFORM_ANDROID;
	}
}
