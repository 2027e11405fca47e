// Stand-in for Bugsnag's Severity: how bad a notified error is.
package com.bugsnag.android;

public enum Severity {
    ERROR,
    WARNING,
    INFO
}
