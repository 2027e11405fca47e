// Stand-in for Bugsnag's Client: keeps the user and the metadata tabs that reports would carry.
// Nothing is sent anywhere; notify writes the error, user and metadata to the log (tag Bugsnag).
package com.bugsnag.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Client {
    private final Map<String, Map<String, Object>> metaData = new LinkedHashMap<>();
    private String user;

    public Client(Context context) {
    }

    public void setUser(String id, String email, String name) {
        user = id + " " + email + " " + name;
    }

    public synchronized void addToTab(String tab, String key, Object value) {
        Map<String, Object> values = metaData.get(tab);
        if (values == null) {
            values = new LinkedHashMap<>();
            metaData.put(tab, values);
        }
        values.put(key, value);
    }

    public synchronized void notify(Throwable exception, Severity severity) {
        Log.println(severity == Severity.INFO ? Log.INFO : severity == Severity.WARNING ? Log.WARN : Log.ERROR,
                "Bugsnag", severity + " user=" + user + " metaData=" + metaData + "\n" + Log.getStackTraceString(exception));
    }
}
