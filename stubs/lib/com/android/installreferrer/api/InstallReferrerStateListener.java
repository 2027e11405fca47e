// Stand-in for the Play Install Referrer's InstallReferrerStateListener: hears how
// InstallReferrerClient.startConnection ended (0 is OK).
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
