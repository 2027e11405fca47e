/*
 * Hosts the invoice tabs: a ViewPager whose pages are InvoiceListFragment instances, linked to a
 * TabLayout that belongs to the activity. Admin accounts get an open and a closed tab; other
 * accounts get only the open one. The fragment shows the activity's tabs and sets a white window
 * background in onActivityCreated, and restores both in onDetach.
 */
package com.fenvirio.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fenvirio.R;

import app.helper.AnalyticsTracker;
import app.helper.ViewUtils;

public class InvoicesFragment extends Fragment {

    private class InvoicesPagerAdapter extends FragmentStatePagerAdapter {

        public InvoicesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Read from the current account on every call, so the page count follows that
            // account's admin flag.
            return isAdminUser() ? 2 : 1;
        }

        private boolean isAdminUser() {
            return HarvestApplication.getCurrentAccount().isAdmin();
        }

        @Override
        public CharSequence getPageTitle (int position) {
            // Titles follow the same position order as getItem(): 0 is open.
            return position == 0 ? getString(R.string.open) : getString(R.string.closed);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Each page the pager creates or reattaches is marked visible to the user, including
            // one that is off screen.
            fragment.setUserVisibleHint(true);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 maps to status 0 (open) and position 1 to status 1 (closed);
            // InvoiceListFragment reads the status back from its arguments.
            Fragment fragment = position == 0 ?
                    InvoiceListFragment.newInstance(0) :
                    InvoiceListFragment.newInstance(1);
            return fragment;
        }

    }

    ViewPager viewPager;
    InvoicesPagerAdapter pagerAdapter;

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackFragmentScreen(getString(R.string.menu_invoices), this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ViewUtils.showTabs(getActivity());
        getActivity().getWindow().setBackgroundDrawableResource(R.color.white);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_invoices, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // The child fragment manager ties the page fragments' lifecycles to this fragment.
        pagerAdapter = new InvoicesPagerAdapter(getChildFragmentManager());

        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);

        // Tabs are wired only when the layout contains the pager; tabLayout is looked up in the
        // activity and must exist there.
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reverses the tab and background changes made in onActivityCreated.
        ViewUtils.hideTabs(getActivity());
        getActivity().getWindow().setBackgroundDrawableResource(R.color.harvest_background);
    }
}
