package com.fenvirio.app;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.util.Pair;
import android.view.MenuItem;

import com.fenvirio.R;
import com.fenvirio.models.Account;

import app.helper.AccountSession;
import app.helper.AnalyticsTracker;
import app.helper.AppPreferences;
import app.helper.DelegatingPreferenceActivity;
import app.helper.DeveloperMode;
import app.helper.WorkScheduler;

/**
 * The notification switches (stored where AppPreferences reads them), push updates (sent to the
 * server through WorkScheduler), the account switch, the version entry whose taps toggle developer
 * mode, and the developer category shown while that mode is on.
 */
public class SettingsActivity extends DelegatingPreferenceActivity {
	private static final int REQUEST_SWITCH_ACCOUNT = 1;

	private PreferenceCategory developerCategory;

	private void setupPushPreference() {
		TwoStatePreference pushPreference = (TwoStatePreference) findPreference("push_updates_enabled");
		pushPreference.setChecked(WorkScheduler.isPushEnabled(this));
		pushPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The stored setting changes once the server has accepted it.
				WorkScheduler.PushState.getInstance(SettingsActivity.this)
						.applyPushSetting(SettingsActivity.this, HarvestApplication.getCurrentAccount(), (Boolean) newValue);
				return true;
			}
		});
	}

	private void setupDeveloperCategory() {
		developerCategory = (PreferenceCategory) findPreference("developer");
		Pair<String, String> devServer = AppPreferences.getDevServerAddress(this);
		findPreference("dev_server").setSummary(devServer.first + "://" + devServer.second);
		// With developer mode already on, its category stays; otherwise the tap countdown starts
		// over.
		if (!AppPreferences.isDevPrefShow(this)) {
			DeveloperMode.resetDeveloperMode(this, developerCategory);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!AccountSession.ensureSignedIn(this)) {
			return;
		}
		addPreferencesFromResource(R.xml.preferences);
		setTitle(R.string.settings);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		Account account = HarvestApplication.getCurrentAccount();
		findPreference("switch_account").setSummary(account.getCompanyName());
		findPreference("version").setSummary(HarvestApplication.getAppVersionName(this));
		setupPushPreference();
		setupDeveloperCategory();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if ("switch_account".equals(preference.getKey())) {
			AccountListActivity.start(this, null, HarvestApplication.getCurrentAccount().getAccountId(), REQUEST_SWITCH_ACCOUNT);
			return true;
		}
		DeveloperMode.handleVersionClick(this, preference, developerCategory);
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Another account picked in the list becomes the current one: local data is cleared, the
	 * account is fetched again under its id, and the main screen starts over.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SWITCH_ACCOUNT) {
			Account account = HarvestApplication.getCurrentAccount();
			long accountId = resultCode == RESULT_OK ? data.getLongExtra("ACCOUNT_ID", 0) : 0;
			if (accountId != 0 && account != null && accountId != account.getAccountId()) {
				AccountSession.createAccount(this, account, accountId);
				Harvest.start(this, false);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.trackActivityScreen(getString(R.string.settings), this);
	}
}
