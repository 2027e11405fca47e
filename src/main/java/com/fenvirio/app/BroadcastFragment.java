package com.fenvirio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * BroadcastFragment is a utility class that orchestrates registering/deregistering
 * local BroadcastReceivers for the actions named by its subclasses. It also tracks
 * whether the fragment is in a created state.
 */
public abstract class BroadcastFragment extends Fragment {
	private boolean created;
	private Collection<BroadcastReceiver> receivers;

	/**
	 * Builds one receiver per action, and each receiver captures its own action name. The null
	 * check makes repeat calls do nothing until unregisterReceivers runs.
	 */
	private synchronized void registerReceivers() {
		List<String> actions = new ArrayList<String>();
		addActionNames(actions);

		if(receivers == null) {
			receivers = new ArrayList<BroadcastReceiver>(actions.size());

			for(final String action : actions) {
				BroadcastReceiver receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// This takes the same lock as register and unregister, so handleAction
						// never runs during either of them.
						synchronized (BroadcastFragment.this) {
							handleAction(intent, action);
						}
					}
				};

				IntentFilter filter = new IntentFilter(action);
				LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

				receivers.add(receiver);
			}
		}
	}

	private synchronized void unregisterReceivers() {
		if(receivers != null) {
			for(BroadcastReceiver receiver : receivers) {
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
			}
		}

		// Reset to null so that the next registerReceivers builds fresh receivers.
		receivers = null;
	}

	@Override
	public void onPause() {
		// created is cleared here and set only in onCreate.
		created = false;
		unregisterReceivers();
		super.onPause();
	}

	@Override
	public void onResume() {
		registerReceivers();
		super.onResume();
	}

	/**
	 * @return whether the hosting activity is a ToolbarActivity with an active session
	 * while the fragment is not flagged as created
	 */
	protected boolean isReadyForUpdates() {
		// True only when the host is a ToolbarActivity with an active session and created is
		// false.
		return
				getActivity() != null &&
						getActivity() instanceof ToolbarActivity &&
						!created &&
						((ToolbarActivity)getActivity()).isSessionActive()
		;
	}

	/**
	 * Utility method for validating whether the fragment is currently in a "created" state
	 * @return whether the fragment is flagged as created
	 */
	protected boolean isCreated() {
		return created;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		created = true;
		super.onCreate(savedInstanceState);
	}

	/**
	 * Implemented by each subclass so that inheriting fragments only deal with the specifics of
	 * managing Intent delivery.
	 * @param actionNames A reference to the actions this fragment should be interested in hearing about.
	 * It is expected that implementing subclasses simply add the relevant Strings to the collection passed in
	 */
	protected abstract void addActionNames(List<String> actionNames);

	/**
	 * Handles a broadcast intent delivered for one of the registered actions.
	 *
	 * @param intent Intent that was transmitted
	 * @param action String representation of the action that was just handled
	 */
	protected abstract void handleAction(Intent intent, String action);
}
