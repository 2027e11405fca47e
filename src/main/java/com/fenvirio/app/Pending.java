/*
 * Screen listing the commands still waiting in HarvestCommandService. It binds to the service in
 * onCreate and unbinds in onDestroy. Until the connection arrives, mBoundService is null, the list
 * is not filled and the sync banner stays hidden. The sync button starts the service and queues
 * today's GetDaily and ExpensesForDay commands. The static notifyMe methods send the broadcasts
 * that notifyEvent handles: ACTION_PENDING_UPDATED reloads the list, while SERVICE_PROCESSING and
 * SERVICE_DONE update the banner.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import co.touchlab.ir.UserActionLog;

import com.fenvirio.ActivityUtils;
import com.fenvirio.R;
import com.fenvirio.api.HarvestCommandService;
import com.fenvirio.data.Commandable;
import com.fenvirio.models.ServiceCommand;
import com.fenvirio.util.HarvestUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class Pending extends AbstractCommandActivity {

	private HarvestCommandService mBoundService;
	private boolean mIsBound = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before wireScreen, which looks up its views.
		setContentView(R.layout.pending);

		// wire up the menu icons/text
		wireScreen();

		doBindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		doUnbindService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.refreshData();
		setNetworkUpdateVisibility();
	}

	@Override
	protected void onPause() {
		super.onPause();
		setNetworkUpdateVisibility();
	}

	@Override
	protected String calcTotal() {
		// The pending list has no sum, so the total is empty.
		return "";
	}

	@Override
	protected void wireScreen() {
		super.wireScreen();

		View syncButton = findViewById(R.id.syncButton);
		syncButton.setOnClickListener(new UserActionLog.OnClickListener("syncButton") {
			@Override
			public void onClickLogged(View view) {
				// The service is started before the commands are queued. The banner is updated
				// once both are added.
				HarvestCommandService.startMe(Pending.this, null);
				addSyncCommands();
			}
		});
	}

	protected void addSyncCommands() {
		// add timesheet
		String today = HarvestUtils.formatTimesheetDate(new Date());
		ServiceCommand serviceCommand = ServiceCommand.create(ServiceCommand.Type.GetDaily, HarvestUtils.spentAtToInt(today));
		try {
			getHelper().addServiceCommand(serviceCommand, this);
		} catch (SQLException e) {
			ActivityUtils.loge(getClass(), e);
		}

		// add expenses
		ServiceCommand serviceCommandExpenses = ServiceCommand.create(ServiceCommand.Type.ExpensesForDay, HarvestUtils.spentAtToInt(today));
		try {
			getHelper().addServiceCommand(serviceCommandExpenses, this);
		} catch (SQLException e) {
			ActivityUtils.loge(getClass(), e);
		}

		setNetworkUpdateVisibility();

	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is local, so its IBinder can be cast to the
			// concrete binder to get the service object.
			mBoundService = ((HarvestCommandService.LocalBinder) service).getService();

			// The connection can complete after onResume, so the list is filled here once the
			// service exists.
			refreshData();
			setNetworkUpdateVisibility();
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
			setNetworkUpdateVisibility();
		}
	};

	void doBindService() {
		// Bind to the local service, creating it if it isn't running yet.
		bindService(new Intent(this, HarvestCommandService.class), mConnection, Context.BIND_AUTO_CREATE);
		// The flag lets doUnbindService unbind at most once per bind.
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	@Override
	protected void refreshData() {
		// Before the service is connected, this leaves the list unchanged.
		if (mBoundService != null) {
			final List<Commandable> commandables = mBoundService.getServiceCommandTargets();
			showList(commandables);
		}
	}

	@Override
	protected void notifyStrings(List<String> ns) {
		super.notifyStrings(ns);

		ns.add("ACTION_PENDING_UPDATED");
		ns.add(ConnectivityManager.CONNECTIVITY_ACTION);
		ns.add("NETWORK_STATUS_CHANGED");

		// SERVICE_PROCESSING and SERVICE_DONE let the sync banner follow the service's state.
		ns.add("SERVICE_PROCESSING");
		ns.add("SERVICE_DONE");
	}

	/**
	 * Other components call these methods to reach this screen. A broadcast arrives only while the
	 * screen's receivers are registered.
	 */
	public static void notifyMe(Context c) {
		Intent notifyIntent = new Intent("ACTION_PENDING_UPDATED");
		c.sendBroadcast(notifyIntent);
	}

	public static void notifyMeProcessing(Context c) {
		Intent notifyIntent = new Intent("SERVICE_PROCESSING");
		c.sendBroadcast(notifyIntent);
	}

	public static void notifyMeDone(Context c) {
		Intent notifyIntent = new Intent("SERVICE_DONE");
		c.sendBroadcast(notifyIntent);
	}

	@Override
	protected void notifyEvent(Intent intent, String action) {
		if (action.equals("ACTION_PENDING_UPDATED")) {
			ActivityUtils.logi(getClass(), "ACTION_PENDING_UPDATED, calling refreshData");
			refreshData();
		} else if (action.equals("SERVICE_PROCESSING")) {
			setNetworkUpdateVisibility();
		} else if (action.equals("SERVICE_DONE")) {
			setNetworkUpdateVisibility();

		} else {
			super.notifyEvent(intent, action);
		}
	}

	public void setNetworkUpdateVisibility() {
		// doesn't count if we're not attached
		if (mBoundService != null && mBoundService.isCommandServiceRunning()) {
			showNetwokStatusMessage("Syncing with Server...", false);
		} else {
			hideNetworkStatusMessage();
		}
	}

	/**
	 * The key for preferences where the last refresh is stored.
	 */
	@Override
	protected String getLastRefreshKey() {
		return "PENDING_LAST_REFRESH";
	}

	/**
	 * This doesn't do anything
	 */
	@Override
	protected void callRefreshFromServer() {
		// noop
	}

	@Override
	protected Integer selectedMenu() {
		return R.id.icoPending;
	}

	public static void callMe(Activity source) {
		Intent i = new Intent(source, Pending.class);
		source.startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pending, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.reportIssue: {
				HarvestUtils.reportIssue(this);
				break;
			}
			default: {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		// Sends the task to the background instead of finishing, as Expenses does.
		moveTaskToBack(true);
	}
}
