/*
 * Shows one user's time report in a toolbar activity, using the user id and name passed in the
 * "USER_ID" and "USER_NAME" intent extras.
 */
package com.fenvirio.app.reports;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.fenvirio.R;
import com.fenvirio.app.ToolbarActivity;
import app.helper.AnalyticsTracker;

public class UserTimeReportActivity extends ToolbarActivity {

  @Override
  protected void onResume() {
    super.onResume();
    AnalyticsTracker.trackActivityScreen("User Time Report", this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_toolbar_fragment_container);

    String userName = getIntent().getStringExtra("USER_NAME");
    // Without a name the default titles are kept.
    if (userName != null) {
      setTitle(userName);
      setActionBarTitle(getString(R.string.time_report));
    }

    // After recreation the fragment manager restores the fragment itself, so it is added only on
    // first creation to avoid a duplicate.
    if (savedInstanceState == null) {
      // A missing USER_ID extra falls back to 0.
      TimeReportFragment timeReportFragment = TimeReportFragment.newInstance(0, getIntent().getIntExtra("USER_ID", 0), true);
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.add(R.id.container, timeReportFragment);
      transaction.commit();
    }
  }
}
