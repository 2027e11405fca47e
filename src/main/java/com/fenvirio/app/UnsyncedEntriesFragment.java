/*
 * Lists the locally stored time entries and expenses that still need syncing, and lets the user
 * inspect, edit, delete or resync them. refreshList rebuilds the list on each resume and whenever
 * the daily-entries or expenses local broadcast arrives, through the receivers that
 * BroadcastFragment registers from addActionNames. Between onResume and onPause the fragment is
 * also registered on the event bus. There, command-service status toggles the progress menu item
 * and connectivity changes toggle a network banner. The sync menu item rechecks the network and
 * queues fetch commands for today.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvirio.R;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.Expense;
import com.fenvirio.models.PersistedEntity;
import com.fenvirio.models.ServiceCommand;

import app.format.DateFormats;
import app.helper.AnalyticsTracker;
import app.helper.AppPreferences;
import app.helper.EntryMenuHelper;
import app.helper.ViewUtils;
import app.model.FlagHolder;
import app.model.StatusFlag;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UnsyncedEntriesFragment extends BroadcastFragment {
	private TimesheetAdapter adapter;

	ListView listView;
	TextView emptyView;

	View networkStatusView;

	View headerView;

	MenuItem progressItem;
	
	/**
	 * Switches to the UI thread so the menu item is changed there, whichever thread posted the
	 * event.
	 */
	@Subscribe
	public void onCommandServiceStatusChange(FlagHolder flag) {
		final FlagHolder flagCopy = flag;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setProgressVisible(flagCopy.getEnabled());
			}
		});
	}

	@Subscribe
	public void onNetworkConnectivityChanged(StatusFlag connected) {
		setNetworkStatusVisible(connected.getActive());
	}

	/**
	 * Queues a network recheck, then fetches today's entries. It needs only a Context, not a
	 * fragment instance.
	 */
	public static void syncAll(Context c) {
		HarvestCommandService.startNetworkRecheck(c);
		fetchEntries(c);
	}

	private static void fetchEntries(Context c) {
		// Today's date is formatted and then turned into the integer key that both fetch commands
		// take.
		String spentDay = DateFormats.formatDate(new Date());

		int spentDayKey = DateFormats.toDateKey(spentDay);
		HarvestDatabaseHelper db = HarvestApplication.getDatabaseHelper();
		db.runCommand(ServiceCommand.create(ServiceCommand.Type.FetchDayEntries, spentDayKey), c);
		db.runCommand(ServiceCommand.create(ServiceCommand.Type.FetchExpenses, spentDayKey), c);
	}

	private void setProgressVisible(boolean visible) {
		if(progressItem != null)
			progressItem.setVisible(visible);
	}

	/**
	 * The banner is visible only while disconnected.
	 */
	private void setNetworkStatusVisible(boolean connected) {
		if (connected) {
			networkStatusView.setVisibility(View.GONE);
		} else {
			networkStatusView.setVisibility(View.VISIBLE);
		}
	}

	private void showEntryDialog(final PersistedEntity entry) {
		Activity c = getActivity();
		String entryType;

		// A deleted entry is described as a deletion whatever its type. Otherwise a DayEntry is a
		// time entry and any other entity is an expense.
		if (entry.isDeleted())
			entryType = getString(R.string.deletion);
		else
			entryType = getString(entry instanceof DayEntry ? R.string.time_entry : R.string.expense);

		String name = entry.getSpentAt();
		// A non-empty sync error string switches both the title and the message to the error
		// wording, and the message then includes the error text.
		boolean hasError = !TextUtils.isEmpty(entry.getSyncErrorString());

		String title = getString(hasError ? R.string.sync_error : R.string.pending_sync);
		String description;

		if(hasError) {
			description = getString(R.string.entry_sync_error_msg, entryType, name, entry.getSyncErrorString());
		} else {
			description = getString(R.string.entry_pending_msg, entryType, name);
		}
		androidx.appcompat.app.AlertDialog.Builder builder = ViewUtils.createDialogBuilder(c);

		builder.setTitle(title);

		builder.setMessage(description);

		builder.setPositiveButton(R.string.ok, null);

		// Locked or deleted entries can only be deleted from here. Other entries open their editor
		// by local id, and an entity that is neither a DayEntry nor an Expense gets an Edit button
		// that does nothing.
		if (entry.isLocked() || entry.isDeleted()) {
			builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EntryMenuHelper.confirmDelete(getActivity(), entry);
				}
			});
		} else {
			builder.setNeutralButton(R.string.edit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(entry instanceof DayEntry) {
						EditTimesheetActivity.startForDayEntry(getActivity(), entry.getLocalId());
					} else if(entry instanceof Expense) {
						EditExpenseActivity.start(getActivity(), entry.getLocalId());
					}
				}
			});
		}

		builder.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewInnerRoot = inflater.inflate(R.layout.fragment_unsynced_entries, container, false);

		listView = (ListView) viewInnerRoot.findViewById(R.id.commandableList);

		emptyView = (TextView) viewInnerRoot.findViewById(R.id.noEntries);
		emptyView.setText(R.string.unsynced_empty_msg);
		listView.setEmptyView(emptyView);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				PersistedEntity entry = (PersistedEntity) parent.getAdapter().getItem(position);
				
				showEntryDialog(entry);
				
			}
		});

		// The header is inflated without a parent and added as non-selectable. It goes in before
		// refreshList sets an adapter in onResume.
		headerView = inflater.inflate(R.layout.list_unsynced_header, null, false);
		listView.addHeaderView(headerView, null, false);
		
		registerForContextMenu(listView);
		
		networkStatusView = viewInnerRoot.findViewById(R.id.network_status);
		
		ViewUtils.padViewToCenter(viewInnerRoot, emptyView, emptyView, 0);
		
		return viewInnerRoot;
	}

	@Override
	public void onPause() {
		super.onPause();
		BusHolder.bus().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		BusHolder.bus().register(this);
		
		// The banner starts from a fresh check, since connectivity events sent while paused were
		// not received.
		ConnectionStatus.check(getContext());
		setNetworkStatusVisible(ConnectionStatus.connected);
		
		refreshList();
		
		AnalyticsTracker.trackFragmentScreen("Unsynced Entries", this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.unsynced, menu);
		progressItem = menu.findItem(R.id.progress);
		// Starts from the service's current running state; later changes come through
		// onCommandServiceStatusChange.
		setProgressVisible(HarvestCommandService.running.get());
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.sync) {
			syncAll(getActivity());
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void addActionNames(List<String> actionNames) {
		actionNames.add("ACTION_GET_DAILY_UPDATED");
		actionNames.add("ACTION_EXPENSES_UPDATED");
	}

	@Override
	protected void handleAction(Intent intent, String action) {
		// Broadcasts that arrive while the fragment is not attached are dropped.
		if (!isAdded())
			return;
		
		if (action.equals("ACTION_GET_DAILY_UPDATED")
				|| action.equals("ACTION_EXPENSES_UPDATED")) {
			refreshList();
		}
	}

	protected void refreshList() {

		boolean needsSync = true;

		HarvestDatabaseHelper db = HarvestApplication.getDatabaseHelper();
		List<PersistedEntity> updates = db.getLocalEntries(needsSync);

		// empty
		if (updates == null || updates.size() == 0) {
			// With nothing pending, a new empty adapter shows the empty view and the saved
			// fragment index is reset to 0. The header is removed and comes back only when
			// onCreateView runs again.
			adapter = new TimesheetAdapter(getActivity(), new ArrayList<PersistedEntity>());
			listView.removeHeaderView(headerView);
			listView.setAdapter(adapter);
			
			AppPreferences.setSelectedFragmentIndex(getActivity(), 0);
			return;
		}

		// Otherwise the existing adapter is reused and refilled; it is attached again only if the
		// list has none.
		if (adapter == null) {
			adapter = new TimesheetAdapter(getActivity(), updates);
			listView.setAdapter(adapter);
		} else {
			adapter.replaceEntries(updates);
			if (listView.getAdapter() == null)
				listView.setAdapter(adapter);
		}
		adapter.setDisplayMode(TimesheetAdapter.DisplayMode.DISPLAY_NONE);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// listView's adapter counts the header, so info.position is used as is. This differs from
		// onContextItemSelected, which reads the inner adapter.
		PersistedEntity entry = (PersistedEntity) listView.getAdapter().getItem(info.position);
		if (entry == null)
			return;

		MenuInflater mi = getActivity().getMenuInflater();
		EntryMenuHelper.inflateContextMenu(mi, menu, entry, false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Context menu positions include the list header
		int index = info.position - listView.getHeaderViewsCount();
		// Example: with one header, the first entry has info.position 1 and index 0. After
		// refreshList has removed the header, the count is 0 and the position is used unchanged.
		PersistedEntity entry = adapter.getItem(index);
		if(EntryMenuHelper.handleContextItem(getActivity(), item, entry)) {
			return true;
		}
		return super.onContextItemSelected(item);
	}
}
