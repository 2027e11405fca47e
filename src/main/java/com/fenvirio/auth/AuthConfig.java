package com.fenvirio.auth;

/**
 * Where the token requests go and how they introduce themselves. HarvestApplication.configureDomain
 * keeps scheme and host in step with its own scheme and domain.
 */
public class AuthConfig {
    public static String scheme = "https";
    public static String host = "timesheets.example";
    public static String userAgent;
}
