/*
 * Keeps one broadcast receiver per action string while the activity is in the foreground:
 * receivers are registered on resume and unregistered on pause. Each broadcast goes to notifyEvent
 * with the action that registered the receiver. Subclasses add actions by overriding notifyStrings
 * and calling super first.
 */
package com.fenvirio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * If receiving the sync message needs to call update ui
 * 
 */
public abstract class AbstractHarvestEventNotifyActivity extends
		AbstractHarvestActivity {

	Collection<BroadcastReceiver> notifyReceivers;

	@Override
	protected void onResume() {
		registerNotify();

		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterNotify();
		super.onPause();
	}

	protected abstract void notifyEvent(Intent intent, String action);

	protected String notifyString() {
		return null;
	}

	protected void notifyStrings(List<String> ns) {
		if (notifyString() != null)
			ns.add(notifyString());
	}

	/**
	 * Does nothing while notifyReceivers is non-null, so a second resume without a pause never
	 * registers twice. An action listed twice gets two receivers.
	 */
	synchronized void registerNotify() {
		final List<String> notifys = new ArrayList<String>();
		notifyStrings(notifys);

		if (notifyReceivers == null) {
			notifyReceivers = new ArrayList<BroadcastReceiver>(notifys.size());

			for (final String notify : notifys) {
				BroadcastReceiver rec = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// Holds the same lock as registration, so notifyEvent never overlaps a
						// register or unregister pass.
						synchronized (AbstractHarvestEventNotifyActivity.this) {
							notifyEvent(intent, notify);
						}
					}
				};
				IntentFilter filter = new IntentFilter(notify);

				registerReceiver(rec, filter);
				notifyReceivers.add(rec);
			}
		}
	}

	synchronized void unregisterNotify() {
		if (notifyReceivers != null) {
			for (BroadcastReceiver receiver : notifyReceivers)
				unregisterReceiver(receiver);
		}
		// Reset to null so the next registerNotify rebuilds the receivers.
		notifyReceivers = null;
	}
}
