/*
 * Hosts the main screen: a navigation drawer whose items depend on the current account's modules
 * and role, and a content frame showing the fragment for the selected item. onCreate registers on
 * the event bus and, only when the user is signed in, calls initialize, which builds the views and
 * menu, registers local broadcasts and handles the launch intent. The selected item is stored in
 * AppPreferences as an index into the menu list; ListView positions are that index plus one
 * because a header view sits at position 0. Broadcasts and bus events rebuild the menu, refresh
 * the header, show API errors or schedule an unsynced-entries badge check.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bugsnag.android.Bugsnag;
import com.fenvirio.R;
import com.fenvirio.app.DrawerAdapter.DrawerItem;
import com.fenvirio.app.DrawerAdapter.DrawerItemType;
import com.fenvirio.app.reports.TimeReportsFragment;
import com.fenvirio.models.Account;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.PersistedEntity;
import com.fenvirio.models.v2.APIError;

import app.error.ApiRuntimeException;
import app.helper.AccountSession;
import app.helper.AnalyticsTracker;
import app.helper.AppPreferences;
import app.core.helper.AppRater;
import app.helper.BetaMessage;
import app.helper.RoundedTransformation;
import app.helper.ViewUtils;
import app.model.TimeStamp;
import app.model.ToggleValue;
import app.core.model.UnsyncedCountEvent;
import api.request.NetworkHelper;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class Harvest extends ToolbarActivity {
	/**
	 * Keeps error dialogs from stacking: it is set on the UI thread when a dialog is shown and
	 * cleared by that dialog's dismiss listener.
	 */
	private boolean displayingError;
	private DrawerLayout drawerLayout;
	private ListView navigationList;
	private DrawerAdapter menuAdapter;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Created in onCreate; used to debounce the unsynced badge check and cleared in onDestroy.
	 */
	private Handler handler;

	private View leftDrawer;
	private View newUserOverlay;
	private View toolbarBadge;
	private View drawerHeader;
	/**
	 * Registered in onResume and unregistered in onPause, so it only gets connectivity changes
	 * while the screen is in the foreground.
	 */
	private BroadcastReceiver connectivityReceiver = new ConnectionStatus();
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Sign-out and Google re-sign-in both finish this activity after starting the next
			// screen.
			if (action.equals("FORCE_TO_LOGIN")) {
				AccountSession.signOutAndWelcome(Harvest.this);
				finish();
			} else if (action.equals("GOOGLE_SIGN_IN_REQUIRED")) {
				AccountSession.startGoogleSignIn(
						Harvest.this,
						intent.getLongExtra("TARGET_ACCOUNT_ID", 0),
						intent.getStringExtra("EMAIL_ADDRESS"));
				finish();
			} else if (action.equals("ACTION_ACCOUNT_UPDATED")) {
				updateHeader();
			} else {
				// Every other action, including ACTION_GET_DAILY_UPDATED and
				// ACTION_EXPENSES_UPDATED, rebuilds the menu.
				setupMenu();
			}
		}
	};

	private void setBugsnagUser() {
		Account account = HarvestApplication.getCurrentAccount();

		// Reports the current account as the crash-reporting user; the display name is the first
		// and last name joined by a space.
		Bugsnag.setUser(
				account.getId().toString(),
				account.getEmail(),
				account.getFirstName() + " " + account.getLastName());

		// Add account details to the user metadata
		Bugsnag.getClient().addToTab("user", "subdomain", account.getSubdomain());
		Bugsnag.getClient().addToTab("user", "company_id", account.getAccountId());
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			// Subtracts one because the non-selectable header takes list position 0; the raw
			// position is passed on so the list can check that row.
			selectMenuItem(menuAdapter.getItem(position - 1), position, null);
		}
	}

	private void setupViews() {
		drawerLayout = (DrawerLayout)findViewById(R.id.menu);
		leftDrawer = findViewById(R.id.left_drawer);
		navigationList = (ListView)findViewById(R.id.navigation_list);
		toolbarBadge = findViewById(R.id.toolbar_badge);

		LayoutInflater inflater = (LayoutInflater)
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and filled by updateHeader before it is attached to the list.
		drawerHeader = inflater.inflate(R.layout.drawer_list_header, null, false);
		updateHeader();

		//noinspection deprecation
		drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.harvest_orange_dark));

		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		// Added before setupMenu sets the adapter; the false argument makes the header
		// non-selectable.
		navigationList.addHeaderView(drawerHeader, null, false);
		navigationList.setOnItemClickListener(new DrawerItemClickListener());
		setupMenu();
		// Created after the menu exists; onPostCreate, onConfigurationChanged and
		// onOptionsItemSelected forward to it.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);

		BetaMessage.showBetaMessage(this);
	}

	private String getInitialDateFromIntent(Intent intent) {
		Uri data = intent.getData();
		if (data != null) {
			List<String> parts = data.getPathSegments();
			// Needs at least five path segments; segments 2, 3 and 4 are joined with dashes, so
			// segments a/b/c/d/e give "c-d-e".
			if (parts.size() >= 5) {
				return parts.get(2) + "-" + parts.get(3) + "-" + parts.get(4);
			}
		}
		return null;
	}

	private void initialize(Bundle savedInstance) {
		setupViews();
		int fragmentIndex = AppPreferences.getSelectedFragmentIndex(this);
		// A stored index can point past the menu when the account loses a module or role. It is
		// then reset to 0, the timesheet, and saved; for example, index 4 with a four-item menu
		// becomes 0.
		if (fragmentIndex >= menuAdapter.getCount()) {
			fragmentIndex = 0;
			AppPreferences.setSelectedFragmentIndex(this, fragmentIndex);
		}
		DrawerAdapter.DrawerItem menuItem = menuAdapter.getItem(fragmentIndex);
		getSupportActionBar().setTitle(menuItem.getTitle());

		registerActionReceiver();
		handleIntent(getIntent(), savedInstance);
		AppRater.init(getApplicationContext());
		setBugsnagUser();
	}

	/**
	 * Rebuilds the whole menu from the current account on each call, and the order of this list
	 * decides which item a stored index refers to. Timesheet is always index 0, and reports,
	 * unsynced and settings are always present, so the same index can mean a different item after
	 * the account changes.
	 */
	private void setupMenu() {
		ArrayList<DrawerItem> items = new ArrayList<>();

		Account account = HarvestApplication.getCurrentAccount();
		items.add(new DrawerItem(
				DrawerItemType.TIMESHEET,
				getString(R.string.menu_timesheet),
				true));
		if (account != null && account.getModuleExpenses()) {
			items.add(new DrawerItem(
					DrawerItemType.EXPENSES,
					getString(R.string.menu_expenses),
					true));
		}

		boolean canEditInvoice = account != null &&
				(account.isAdmin() || account.getIsProjectManager());
		// Because && binds tighter than ||, invoices appear for admins, or for admins and project
		// managers who can create invoices, and only while the invoices module is on.
		if (account != null && account.getModuleInvoices() && (
			account.isAdmin() || canEditInvoice && account.getCanCreateInvoices())) {
			items.add(new DrawerItem(
					DrawerItemType.INVOICES,
					getString(R.string.menu_invoices),
					true));
		}

		items.add(new DrawerItem(
				DrawerItemType.REPORTS,
				getString(R.string.menu_reports),
				true));

		if (account != null && account.isAdmin()) {
			items.add(new DrawerItem(
					DrawerItemType.TEAM_STATUS,
					getString(R.string.menu_team),
					true));
		}

		items.add(new DrawerItem(DrawerItemType.UNSYNCED, getString(R.string.menu_unsynced), false));
		items.add(new DrawerItem(DrawerItemType.SETTINGS, getString(R.string.settings), false));
		menuAdapter = new DrawerAdapter(this, items, toolbarBadge);
		if (navigationList != null) {
			navigationList.setAdapter(menuAdapter);
			// The checked row is the stored index plus one for the header; a result at or past the
			// adapter count falls back to row 1, the first item.
			int adapterIndex = AppPreferences.getSelectedFragmentIndex(this) + 1;
			if(adapterIndex >= menuAdapter.getCount()) {
				adapterIndex = 1;
			}
			navigationList.setItemChecked(adapterIndex, true);
		}
	}

	private void handleIntent(Intent intent, Bundle savedInstance) {
		// -1 means no index was requested; a non-negative value is stored before anything reads
		// the preference.
		int fragmentIndex = intent.getIntExtra("fragment_index", -1);
		if (fragmentIndex >= 0) {
			AppPreferences.setSelectedFragmentIndex(this, fragmentIndex);
		}
		boolean isNewAccount = intent.getBooleanExtra("new_user", false);

		// Fragment selection runs only without saved state; when the activity is recreated, the
		// fragment manager brings back the previous fragment instead.
		if (savedInstance == null) {
			String initialDate = getInitialDateFromIntent(intent);
			if (initialDate != null) {
				// A deep-linked date always opens the timesheet. When checkDeepLinkAccount returns
				// false, the activity finishes and the rest of this method is skipped, including
				// notification tracking.
				if (checkDeepLinkAccount(this)) {
					fragmentIndex = 0;
					AppPreferences.setSelectedFragmentIndex(this, fragmentIndex);
				} else {
					finish();
					return;
				}
			} else {
				initialDate = intent.getStringExtra("initial_date");
				if (initialDate != null) {
					// Removed so that a later pass over the same intent does not reopen that date.
					intent.removeExtra("initial_date");
				}
			}

			fragmentIndex = AppPreferences.getSelectedFragmentIndex(this);
			// The index is read again so that a fragment_index extra or the deep-link reset takes
			// effect; the list position is the index plus one.
			selectMenuItem(menuAdapter.getItem(fragmentIndex), fragmentIndex + 1, initialDate);
			if (isNewAccount) {
				showNewUserOverlay();
			}
		}

		if (intent.getBooleanExtra("launched_via_notification", false)) {
			AnalyticsTracker.trackEvent(
					this,
					"timesheet_opened_via_notification",
					"notification_action");
		}
	}

	private void selectMenuItem(DrawerItem item, int position, String initialDate) {
		showMenuFragment(item, position, initialDate, true);
	}

	/**
	 * SETTINGS opens a separate activity and returns early: the stored index is left alone and the
	 * current item is checked again, so the highlight does not move to Settings. Every other item
	 * replaces the content fragment.
	 */
	private void showMenuFragment(DrawerItem item, int position, String initialDate, boolean closeMenu) {
		Fragment fragment;
		switch (item.getType()) {
			case TIMESHEET:
				fragment = DateNavigationFragment.newTimesheetInstance(initialDate);
				break;
			case EXPENSES:
				fragment = DateNavigationFragment.newExpenseInstance(initialDate);
				break;
			case INVOICES:
				fragment = new InvoicesFragment();
				break;
			case TEAM_STATUS:
				fragment = new TeamStatusFragment();
				break;
			case REPORTS:
				fragment = new TimeReportsFragment();
				break;
			case UNSYNCED:
				fragment = new UnsyncedEntriesFragment();
				break;
			case SETTINGS:
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				int fragmentIndex = AppPreferences.getSelectedFragmentIndex(this);
				navigationList.setItemChecked(fragmentIndex + 1, true);
				return;
			default:
				throw new ApiRuntimeException("Invalid menu item selected.");
		}

		// Stored before the transaction, so the index is saved even if the commit then throws.
		AppPreferences.setSelectedFragmentIndex(this, position - 1);
		try {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.content_frame, fragment, "current_fragment");
			// Allows a commit after state is saved; an IllegalStateException is logged, and the
			// title, check mark and drawer stay as they were.
			transaction.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
			HarvestLog.loge(e);
			return;
		}

		getSupportActionBar().setTitle(item.getTitle());
		navigationList.setItemChecked(position, true);
		if (closeMenu) {
			drawerLayout.closeDrawer(leftDrawer);
		}
	}

	private void registerActionReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_ACCOUNT_UPDATED");
		filter.addAction("ACTION_GET_DAILY_UPDATED");
		filter.addAction("ACTION_EXPENSES_UPDATED");
		filter.addAction("FORCE_TO_LOGIN");
		filter.addAction("GOOGLE_SIGN_IN_REQUIRED");
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);
	}

	private void showNewUserOverlay() {
		Account account = HarvestApplication.getCurrentAccount();
		if (account != null) {
			newUserOverlay = findViewById(R.id.new_user_overlay);
			newUserOverlay.setVisibility(View.VISIBLE);
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(getString(R.string.welcome_fmt, account.getFirstName()));

			// Built from the current scheme, the account subdomain and the domain, so it follows
			// configureDomain.
			TextView link = (TextView) findViewById(R.id.link);
			link.setText(HarvestApplication.scheme + "://" +
					account.getSubdomain() + "." + HarvestApplication.domain);

			View dismissButton = findViewById(R.id.dismiss);
			dismissButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					newUserOverlay.setVisibility(View.GONE);
				}
			});
		}
	}

	private void updateHeader() {
		ImageView picture = (ImageView)drawerHeader.findViewById(R.id.picture);
		TextView welcome = (TextView)drawerHeader.findViewById(R.id.welcome);
		TextView company = (TextView)drawerHeader.findViewById(R.id.company);
		Account account = HarvestApplication.getCurrentAccount();
		// Avatar, welcome text and company name are shown only when the account has an avatar URL;
		// otherwise all three are cleared, even if an account exists.
		if (account != null && account.getAvatarUrl() != null) {
			com.squareup.picasso.RequestCreator request = NetworkHelper.getPicasso(this).load(account.getAvatarUrl());
			request.fit();
			request.transform(new RoundedTransformation(this, 4, 0));
			request.into(picture);
			welcome.setText(getString(R.string.welcome_fmt, account.getFirstName()));
			company.setText(account.getCompanyName());
		} else {
			picture.setImageDrawable(null);
			welcome.setText("");
			company.setText("");
		}
	}

	private void updateUnsyncedBadge() {
		// Debounces the badge: each call drops everything pending on handler and schedules one
		// check ten seconds later, so a burst of events causes a single database query.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(toolbarBadge != null) {
					List<PersistedEntity> list = HarvestApplication.getDatabaseHelper().getLocalEntries(true);
					// An empty list of local entries hides the badge; any entry shows it.
					toolbarBadge.setVisibility(list.size() == 0 ? View.GONE : View.VISIBLE);
				}
			}
		}, 10000);
	}

	@Subscribe
	public void onARaterEventRegisterRequest(AppRater.RegisterRequestEvent event) {
		AppRater.register(this);
	}

	@Subscribe
	public void onAccountSwitched(TimeStamp switchedEvent) {
		// Shows the first item, the timesheet, at list position 1 and leaves the drawer as it is.
		showMenuFragment(menuAdapter.getItem(0), 1, null, false);
	}

	/**
	 * drawerLayout is null when onCreate skipped initialize for a signed-out user, and back then
	 * works as usual.
	 */
	@Override
	public void onBackPressed() {
		// close menu on back press
		if (drawerLayout != null && drawerLayout.isDrawerOpen(leftDrawer)) {
			drawerLayout.closeDrawer(leftDrawer);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		drawerToggle.onConfigurationChanged(configuration);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_harvest);
		handler = new Handler();
		//noinspection deprecation
		getWindow().setStatusBarColor(
				getResources().getColor(android.R.color.transparent));

		BusHolder.bus().register(this);

		// initialize runs only when ensureSignedIn returns true, so otherwise the drawer fields
		// stay null. The bus registration above happens either way and is undone in onDestroy.
		if (AccountSession.ensureSignedIn(this)) {
			initialize(savedInstanceState);
		}
	}

	@Override
	protected void onDestroy() {
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
		BusHolder.bus().unregister(this);
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Subscribe
	public void onDisplayError(APIError error) {
		final AlertDialog.Builder dialogBuilder = ViewUtils.createDialogBuilder(this);
		dialogBuilder.setMessage(error.message);
		// Whether the back key can dismiss the dialog follows the error's metadata.
		dialogBuilder.setCancelable(error.meta.dismissable);
		dialogBuilder.setOnDismissListener(dialog -> displayingError = false);

		// A Learn more button that opens the link is added only when the link is not blank.
		if(org.apache.commons.lang3.StringUtils.isNotBlank(error.meta.displayLink)) {
			dialogBuilder.setNeutralButton(R.string.learn_more, (dialog, which) ->
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(error.meta.displayLink))));
		}

		// The check and the flag update run on the UI thread, so this handler can be called from
		// any thread. While a dialog is up, later errors are dropped, not queued.
		runOnUiThread(() -> {
			if(!displayingError) { // Don't show the dialog if another one is displaying.
				displayingError = true;
				dialogBuilder.create().show();
			}
		});
	}

	@Subscribe
	public void onImpersonationChange(ToggleValue obj) {
		updateToolbarColor(false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents with ACTION_MAIN are ignored; others are handled with null state, so they always
		// select a fragment again.
		if(!Intent.ACTION_MAIN.equals(intent.getAction())) {
			handleIntent(intent, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering throws IllegalArgumentException when onResume never registered the
		// receiver.
		try {
			unregisterReceiver(connectivityReceiver);
		} catch (IllegalArgumentException e) {
			// Ignored: thrown when the receiver was never registered.
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// drawerToggle is null when the user was not signed in at creation.
		if (drawerToggle != null) {
			drawerToggle.syncState();
			drawerToggle.onDrawerClosed(leftDrawer);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(connectivityReceiver,
				new android.content.IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Subscribe
	public void onUnsyncedCountInvalidated(UnsyncedCountEvent event) {
		updateUnsyncedBadge();
	}

	/**
	 * Clears the task so this screen starts a new back stack. newAccount becomes the new_user
	 * extra, which shows the welcome overlay when a fragment is first selected.
	 */
	public static void start(Activity activity, boolean newAccount) {
		Intent intent = new Intent(activity, Harvest.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("new_user", newAccount);
		activity.startActivity(intent);
	}
}
