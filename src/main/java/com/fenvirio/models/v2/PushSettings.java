/*
 * A push notification setting, giving a type and a platform; the accepted action, platform and
 * type strings are defined here as constants.
 */
package com.fenvirio.models.v2;

public class PushSettings {

	/* The supported actions */
	public static final String ACTION_DISABLE = "disable";
	public static final String ACTION_ENABLE = "enable";

	/* The supported platforms */
	public static final String PLATFORM_ANDROID = "android";

	/* The supported push notification types */
	public static final String TYPE_ALL = "all";
	public static final String TYPE_PAYMENT_RECIEVED = "payment_received";
	public static final String TYPE_SUBMIT_REMINDER = "submit_reminder";
	public static final String TYPE_DATA_UPDATE = "data_update";

	public String type;
    public String platform;
}
