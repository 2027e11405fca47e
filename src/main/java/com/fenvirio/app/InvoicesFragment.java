package com.fenvirio.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.h_2;
import androidx.fragment.app.k_2;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fenvirio.R;

import app.helper.AnalyticsTracker;
import app.helper.ViewUtils;

/**
 * Hosts the open and closed invoice lists as pager tabs, linked to the activity's TabLayout.
 */
public class InvoicesFragment extends Fragment {

    private class InvoicesPagerAdapter extends k_2 {

        public InvoicesPagerAdapter(h_2 fm) {
            super(fm);
        }

        @Override
        public int d() {
            // Non-admin accounts get only the open tab, so position 1 exists only for admins.
            return isAdminUser() ? 2 : 1;
        }

        private boolean isAdminUser() {
            return HarvestApplication.getCurrentAccount().isAdmin();
        }

        @Override
        public CharSequence f (int position) {
            // Titles follow the same position order as t(): 0 is open.
            return position == 0 ? T(R.string.open) : T(R.string.closed);
        }

        @Override
        public Object h(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.h(container, position);
            fragment.G1(true);
            return fragment;
        }

        @Override
        public Fragment t(int position) {
            // The status passed here decides isOpenTab in the list: 0 is open.
            Fragment fragment = position == 0 ?
                    InvoiceListFragment.newInstance(0) :
                    InvoiceListFragment.newInstance(1);
            return fragment;
        }

    }

    ViewPager viewPager;
    InvoicesPagerAdapter pagerAdapter;

    @Override
    public void K0() {
        super.K0();
        AnalyticsTracker.trackFragmentScreen(T(R.string.menu_invoices), this);
    }

    @Override
    public void j0(Bundle savedInstanceState) {
        super.j0(savedInstanceState);

        ViewUtils.showTabs(s());
        s().getWindow().setBackgroundDrawableResource(R.color.white);
    }
    @Override
    public View t0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_invoices, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        pagerAdapter = new InvoicesPagerAdapter(y());

        // The tab bar belongs to the activity, not this fragment's layout.
        TabLayout tabLayout = (TabLayout) s().findViewById(R.id.tabs);

        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
        }
        return view;
    }

    @Override
    public void x0() {
        super.x0();
        // Reverses the tab and background changes made in j0.
        ViewUtils.hideTabs(s());
        s().getWindow().setBackgroundDrawableResource(R.color.harvest_background);
    }
}
