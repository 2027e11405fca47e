package com.fenvirio.app;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Robolectric's test application (it takes Test + the manifest's application name): every test
 * builds a new application over a fresh data folder, so it must get a new database helper rather
 * than the one ORMLite's OpenHelperManager kept from the previous test.
 */
public class TestHarvestApplication extends HarvestApplication {
    @Override
    public void onCreate() {
        OpenHelperManager.setHelper(null);
        super.onCreate();
    }
}
