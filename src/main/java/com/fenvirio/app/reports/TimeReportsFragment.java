/*
 * Shows time reports in a ViewPager. Every user gets a personal report tab, and admin accounts
 * also get a team tab bound to the activity's TabLayout. onCreate reads the current account for
 * admin status and the user id, and onCreateView then builds the tabs from them, so that order
 * must hold. onActivityCreated sets either the toolbar title or the visible tabs and creates the
 * feedback snackbar. onDetach dismisses the snackbar and resets the title and orientation. Page
 * changes and resumes report screen names to analytics.
 */
package com.fenvirio.app.reports;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.fenvirio.R;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.ToolbarActivity;
import app.helper.AnalyticsTracker;
import app.helper.BetaMessage;
import app.helper.EmptyPageChangeListener;
import app.helper.ViewUtils;
import com.fenvirio.models.Account;

import java.util.ArrayList;
import java.util.List;

public class TimeReportsFragment extends Fragment {

  private Snackbar snackbar;
  /**
   * True for non-admin accounts; when no account is available it stays false and userId stays 0.
   */
  private boolean myTimeOnly;
  private int userId;

  private void setupTabs(ViewPager viewPager, TabLayout tabLayout) {

    viewPager.addOnPageChangeListener(new EmptyPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        String screenId = null;
        // Positions match the tab order built below; any other position reports a null screen id.
        switch (position) {
          case 0:
            screenId = "My Time Report";
            break;
          case 1:
            screenId = "Team Report";
            break;
        }
        AnalyticsTracker.trackFragmentScreen(screenId, TimeReportsFragment.this);
      }
    });

    TimeReportsPagerAdapter adapter = new TimeReportsPagerAdapter(getChildFragmentManager());
    // The personal tab is always at position 0; its third argument is the inverse of myTimeOnly.
    adapter.addTab(TimeReportFragment.newInstance(0, userId, !myTimeOnly), getString(R.string.tab_my_time));
    // The TabLayout is attached only when a second tab exists, so non-admins see no tab strip.
    if (!myTimeOnly) {
      adapter.addTab(TimeReportFragment.newInstance(1, userId, true), getString(R.string.tab_team));
      viewPager.setAdapter(adapter);
      tabLayout.setupWithViewPager(viewPager);
    } else {
      viewPager.setAdapter(adapter);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reports the first page on each resume, since the page listener reports only page selections.
    AnalyticsTracker.trackFragmentScreen("My Time Report", this);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Activity view exists
    if (myTimeOnly) {
      ((ToolbarActivity) getActivity()).setActionBarTitle(getString(R.string.tab_my_time));
    } else {
      ViewUtils.showTabs(getActivity());
    }
    // The snackbar is kept so onDetach can dismiss it if it is still shown.
    snackbar = BetaMessage.makeFeedbackSnackbar(getView());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Account account = HarvestApplication.getCurrentAccount();
    if (account != null) {
      // Admin status alone decides whether the team tab is offered.
      myTimeOnly = !account.isAdmin();
      userId = account.getId();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_reports, container, false);
    ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
    // The TabLayout belongs to the host activity rather than this fragment's layout, so it is
    // looked up there.
    TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
    // If the layout has no viewpager, no tabs are built.
    if (viewPager != null) {
      setupTabs(viewPager, tabLayout);
    }
    return view;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    ((ToolbarActivity) getActivity()).setActionBarTitle(null);
    // Leaving the screen clears the title set in onActivityCreated and releases the orientation.
    ViewUtils.unlockOrientation(getActivity());
    if (snackbar.isShown()) {
      snackbar.dismiss();
    }
  }

  static class TimeReportsPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * fragments and titles are parallel lists indexed by page position; addTab appends to both, so
     * they stay the same length.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TimeReportsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return titles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
      // Returns the instances created in setupTabs rather than building new ones.
      return fragments.get(position);
    }

    public void addTab(Fragment fragment, String title) {
      fragments.add(fragment);
      titles.add(title);
    }
  }
}
