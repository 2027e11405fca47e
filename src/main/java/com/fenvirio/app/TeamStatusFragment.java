/*
 * Shows the current team's live status in a list and refreshes it from the network on demand. A
 * refresh runs StatusRefreshTask, which has TeamStatusRequest fetch members off the main thread
 * and then sends a local broadcast. The receiver registered in onCreate answers that broadcast by
 * reading the fetched members and binding them through TeamStatusAdapter. The `loaded` flag, the
 * swipe-to-refresh gesture and bus connectivity events together decide when a load starts and
 * whether the progress bar appears. The receiver stays registered from onCreate to onDestroy, and
 * the bus subscription runs only from onResume to onPause.
 */
package com.fenvirio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvirio.R;
import com.fenvirio.app.reports.UserTimeReportActivity;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.TeamMemberStatus;
import com.fenvirio.views.DividerItemDecoration;

import api.request.NetworkHelper;
import api.request.TeamStatusRequest;
import app.error.BaseApiException;
import app.model.StatusFlag;
import com.shared.util.AppHelper;
import app.helper.InputFormatter;
import app.helper.RoundedTransformation;
import app.helper.ViewUtils;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

public class TeamStatusFragment extends Fragment {
    private ProgressBar progressBar;
    private TextView emptyView;
    private TextView networkStatusView;
    private RecyclerView listView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set once the receiver has bound a non-null member list. After that, view recreation and
     * connectivity events no longer start a load automatically, and later refreshes rely on the
     * swipe spinner instead of the progress bar.
     */
    private boolean loaded;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it outlives each view created in
     * between.
     */
    private BroadcastReceiver statusReceiver;
    /**
     * Created in registerStatusReceiver; the receiver reads members from whichever instance this
     * field holds when the broadcast arrives.
     */
    private TeamStatusRequest statusManager;

    /**
     * Replaces statusManager with a new TeamStatusRequest only when AppHelper.isReady(null)
     * returns true. It runs on the background thread just before each fetch.
     */
    private void initStatusManager() {
        if (AppHelper.isReady(null)) {
            AppHelper.initialize(getActivity());
            statusManager = new TeamStatusRequest(getActivity());
        }
    }

    private void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts a fetch only when the network is available, and shows the progress bar only before
     * the first successful load. When offline, it stops both spinners and shows the network-status
     * banner instead.
     */
    private void loadTeamStatus() {
        if (NetworkHelper.isNetworkAvailable(getActivity())) {
            setNetworkStatusVisible(true);
            if (!loaded) {
                showProgress();
            }
            new StatusRefreshTask().execute();
        } else {
            hideProgress();
            refreshLayout.setRefreshing(false);
            setNetworkStatusVisible(false);
        }
    }

    /**
     * The parameter means "connected", so true hides the banner (GONE) and false shows it
     * (VISIBLE).
     */
    private void setNetworkStatusVisible(boolean connected) {
        int val = connected ? View.GONE : View.VISIBLE;
        networkStatusView.setVisibility(val);
    }

    /**
     * Builds the receiver that turns a finished fetch into list contents, and registers it for the
     * action of the TeamStatusRequest created here.
     */
    private void registerStatusReceiver() {
        statusManager = new TeamStatusRequest(getActivity());
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                HarvestLog.logi("Received intent from TeamStatusRequest: " + intent.toString());
                // Reads the members from whatever statusManager holds now, which StatusRefreshTask
                // may have replaced before fetching.
                ArrayList<TeamMemberStatus> team = statusManager.getTeamMembers();
                // The broadcast can arrive after the fragment is detached, so the views are
                // touched only while it is still added.
                if (isAdded()) {
                    hideProgress();
                    // A null list leaves the adapter and the swipe spinner unchanged; only the
                    // progress bar has been hidden.
                    if (team != null) {
                        TeamStatusAdapter adapter = new TeamStatusAdapter(team);
                        listView.setLayoutManager(new LinearLayoutManager(listView.getContext()));
                        listView.setAdapter(adapter);
                        refreshLayout.setRefreshing(false);
                        loaded = true;
                        // Show empty view if the team is empty.
                        emptyView.setVisibility(team.size() == 0 ? View.VISIBLE : View.GONE);
                    }
                }
            }
        };

        // Uses the same action string that StatusRefreshTask puts on its intent, so only this
        // fragment's fetch results reach the receiver.
        IntentFilter filter = new IntentFilter(statusManager.getAction());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver,
                filter);
    }

    /**
     * Runs the network fetch off the main thread and reports completion only by broadcast, never
     * through onPostExecute.
     */
    private class StatusRefreshTask extends AsyncTask<Void, Void, Void> {
        /**
         * Captured when the task is built on the main thread, so the broadcast at the end does not
         * need the fragment to still have an activity.
         */
        private final Context appContext = getActivity().getApplicationContext();

        @Override
        protected Void doInBackground(Void... voids) {
            // The intent's action is taken before initStatusManager can replace statusManager.
            Intent intent = new Intent(statusManager.getAction());
            initStatusManager();
            try {
                statusManager.fetch();
            } catch (BaseApiException e) {
                HarvestLog.loge(e);
            }
            // Sent even when fetch threw BaseApiException, so the receiver still runs and hides
            // the progress bar.
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            return null;
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so connectivity events are delivered only while
        // the fragment is resumed.
        BusHolder.bus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusHolder.bus().register(this);
        // Refreshes the connection state before the banner reads ConnectionStatus.connected on the
        // next line.
        ConnectionStatus.checkConnection(getContext());
        setNetworkStatusVisible(ConnectionStatus.connected);
    }

    /**
     * Bus callback. A reconnect triggers a load only if no data has been shown yet; later loads
     * come from swiping.
     */
    @Subscribe
    public void onNetworkConnectivityChanged(StatusFlag flag) {
        setNetworkStatusVisible(flag.getActive());
        if (flag.getActive() && !loaded) {
            loadTeamStatus();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here rather than in onCreateView keeps a single receiver for the whole
        // fragment lifetime, across view re-inflation.
        registerStatusReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_team_status, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.teamStatusProgressBar);
        emptyView = (TextView) view.findViewById(R.id.empty);
        networkStatusView = (TextView) view.findViewById(R.id.network_status);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);

        listView = (RecyclerView) view.findViewById(android.R.id.list);
        listView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL, false));

        // A pull-to-refresh always starts a fetch; loadTeamStatus turns the spinner off itself
        // when offline.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Load team status
                loadTeamStatus();
            }
        });

        ViewUtils.setRefreshColors(refreshLayout);

        setHasOptionsMenu(true);

        // After a view is recreated with data already loaded, no fetch starts here, and the list
        // waits for the next broadcast or swipe.
        if (!loaded) {
            loadTeamStatus();
        }

        ViewUtils.padViewToCenter(view, emptyView, emptyView, -48);

        // Stops the RecyclerView from taking part in nested scrolling with its parents.
        androidx.core.view.ViewCompat.setNestedScrollingEnabled(listView, false);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; without it the receiver would stay registered with
        // LocalBroadcastManager after the fragment is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
    }

    /**
     * Binds one row per team member plus one trailing blank footer row. The list is used as given
     * and is not copied.
     */
    private class TeamStatusAdapter extends RecyclerView.Adapter<TeamStatusAdapter.ViewHolder> {
        private final ArrayList<TeamMemberStatus> teamMembers;
        /**
         * Built from the current account at adapter construction and used for both the summary
         * hours and each member's time string.
         */
        private InputFormatter hoursFormatter;

        public TeamStatusAdapter(ArrayList<TeamMemberStatus> teamMembers) {
            this.teamMembers = teamMembers;
            this.hoursFormatter = new InputFormatter(HarvestApplication.getCurrentAccount());
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            public final TextView nameView;
            public final TextView projectNameView;
            public final TextView notesView;
            public final TextView timeView;
            public final ImageView avatarView;
            public final TextView todayHoursView;
            public final TextView weekHoursView;
            public final View chevronView;
            public final View summarySectionView;

            public ViewHolder(View view) {
                super(view);
                rootView = view;
                nameView = (TextView) view.findViewById(R.id.teamStatusName);
                projectNameView = (TextView) view.findViewById(R.id.teamStatusProjectName);
                notesView = (TextView) view.findViewById(R.id.teamStatusNotes);
                timeView = (TextView) view.findViewById(R.id.teamStatusTime);
                avatarView = (ImageView) view.findViewById(R.id.teamStatusAvatar);
                todayHoursView = (TextView) view.findViewById(R.id.hours_today);
                weekHoursView = (TextView) view.findViewById(R.id.hours_this_week);
                chevronView = view.findViewById(R.id.chevron);
                summarySectionView = view.findViewById(R.id.summary_section);
            }

        }

        /**
         * The footer sits at the index just past the last member. With 3 members, positions 0 to 2
         * are members and position 3 is the footer.
         */
        private boolean isFooterPosition(int position) {
            int len = teamMembers.size();
            return position == len;
        }

        /**
         * Loads the avatar through the shared Picasso instance. It shows the ghost placeholder
         * until the image arrives, fits the image to the view and rounds it with
         * RoundedTransformation.
         */
        private void loadAvatar(String updatedAvatarUrl, ImageView view) {
            RequestCreator request = NetworkHelper.getPicasso(getContext()).load(updatedAvatarUrl);
            request.placeholder(R.drawable.ghost_avatar);
            request.fit();
            request.transform(new RoundedTransformation(getContext(), 4, 0));
            request.into(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            // If we're at the last position, do not set the data.  We're on a footer.
            if (!isFooterPosition(i)) {
                final TeamMemberStatus member = teamMembers.get(i);
                String updatedAvatarUrl = member.getAvatarUrl();
                //avatarView
                loadAvatar(updatedAvatarUrl, viewHolder.avatarView);
                //nameView
                viewHolder.nameView.setText(member.getName());

                // Today's and this week's totals come from the member's summary and are formatted
                // the same way before being put into the two format strings.
                String todayHours = hoursFormatter.formatValue(member.getSummary().getToday());
                String week = hoursFormatter.formatValue(member.getSummary().getThisWeek());
                // todayHoursView
                viewHolder.todayHoursView.setText(getString(R.string.today_hours_fmt, todayHours));
                viewHolder.weekHoursView.setText(getString(R.string.this_week_hours_fmt, week));
                // Views are recycled, so both branches reset the background, alpha, typeface, time
                // text and notes visibility. Otherwise a row could keep the styling of a member
                // bound earlier. With activity today, an active timer gives a blue background and
                // no timer gives white.
                if (member.hasActivityToday()) {
                    if (member.hasActiveTimer()) {
                        viewHolder.rootView.setBackgroundColor(getResources().getColor(R.color.background_blue));
                    } else {
                        viewHolder.rootView.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                    viewHolder.nameView.setAlpha(1f);
                    viewHolder.projectNameView.setAlpha(1f);
                    viewHolder.projectNameView.setTypeface(null, Typeface.NORMAL);
                    viewHolder.timeView.setText(member.getTimeString(hoursFormatter));
                    viewHolder.projectNameView.setText(member.getProjectName());
                    if (TextUtils.isEmpty(member.getNotes())) {
                        viewHolder.notesView.setVisibility(View.GONE);
                    } else {
                        viewHolder.notesView.setText(member.getNotes());
                        viewHolder.notesView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With no activity today, the row is transparent, name and project are dimmed
                    // to 0.75 alpha, the project line shows the no-activity text in italics, and
                    // the time and notes are cleared.
                    viewHolder.rootView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    viewHolder.nameView.setAlpha(0.75f);
                    viewHolder.projectNameView.setAlpha(0.75f);
                    viewHolder.projectNameView.setTypeface(null, Typeface.ITALIC);
                    viewHolder.timeView.setText("");
                    viewHolder.projectNameView.setText(getContext().getString(R.string.no_activity_today));
                    viewHolder.notesView.setVisibility(View.GONE);
                }
                // Tapping a row opens UserTimeReportActivity for that member, passing the user id
                // and name under the USER_ID and USER_NAME extra keys.
                viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Context context = view.getContext();
                        Intent intent = new Intent(context, UserTimeReportActivity.class);
                        intent.putExtra("USER_ID", member.getUserId());
                        intent.putExtra("USER_NAME", member.getName());
                        context.startActivity(intent);
                    }
                });
                // Every member row hides the chevron and the summary section, whatever its
                // activity state.
                viewHolder.chevronView.setVisibility(View.INVISIBLE);
                viewHolder.summarySectionView.setVisibility(View.GONE);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 1, returned by getItemViewType for the footer position, inflates the blank
            // footer layout. Any other type inflates a member row.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(viewType == 1 ? R.layout.list_item_blank_footer : R.layout.team_status_row, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Always add an additional footer row.
            return teamMembers.size() + 1;
        }

        /**
         * Yields 1 only at position teamMembers.size(); every member row is 0. With an empty team
         * there is one item, which is the footer.
         */
        @Override
        public int getItemViewType(int position) {
            if (isFooterPosition(position)) {
                return 1;
            }
            return 0;
        }
    }
}
