/*
 * Builds and handles the context menu for time entries and expenses. inflateContextMenu trims the
 * shared menu to the actions that fit the entity, and handleContextItem dispatches a chosen item
 * by entity type. Both delete paths end in confirmDelete, which asks the user before acting. An
 * analytics event is recorded before each action runs.
 */
package app.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.fenvirio.R;
import com.fenvirio.app.ExpenseActions;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.TimesheetEntries;
import com.fenvirio.models.Account;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.Expense;
import com.fenvirio.models.PersistedEntity;

import app.format.DateFormats;

public class EntryMenuHelper {

	/**
	 * Any entity that is not a DayEntry is treated as an Expense, so another PersistedEntity type
	 * fails the cast when the user confirms.
	 */
	public static void confirmDelete(final Context context, final PersistedEntity entity) {
		androidx.appcompat.app.AlertDialog.Builder builder = ViewUtils.createDialogBuilder(context);
		builder.setMessage(R.string.delete_time_msg);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (entity instanceof DayEntry) {
					AnalyticsTracker.trackEntityEvent(context, "time_entry_deleted", "context_action", entity);
					TimesheetEntries.deleteEntry(context, (DayEntry)entity);
				} else {
					AnalyticsTracker.trackEntityEvent(context, "expense_deleted", "context_action", entity);
					// Expenses are removed by toggling their deleted state rather than by a direct
					// delete.
					ExpenseActions.toggleDeleted(context, (Expense)entity);
				}
			}
		});
		// With a null listener, the no button just closes the dialog.
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	public static boolean handleContextItem(Context context, MenuItem menuItem, PersistedEntity apiEntity) {
		if (apiEntity instanceof DayEntry) {
			return handleDayEntryItem(context, menuItem, (DayEntry)apiEntity);
		} else {
			return handleExpenseItem(context, menuItem, (Expense)apiEntity);
		}
	}

	/**
	 * There are three outcomes for restart, stop and delete. A locked entity keeps none of them.
	 * An unlocked DayEntry with canStartAndStop keeps stop while its timer runs and restart
	 * otherwise. Anything else keeps only delete.
	 */
	public static void inflateContextMenu(MenuInflater menuInflater, ContextMenu menu, PersistedEntity apiEntity,
			boolean canStartAndStop) {
		menuInflater.inflate(R.menu.context, menu);
		if (apiEntity.isLocked()) {
			menu.removeItem(R.id.menu_restart);
			menu.removeItem(R.id.menu_stop);
			menu.removeItem(R.id.menu_delete);
		} else if (apiEntity instanceof DayEntry && canStartAndStop) {
			DayEntry entry = (DayEntry) apiEntity;
			if (entry.isTimerActive()) {
				menu.removeItem(R.id.menu_restart);
			} else {
				menu.removeItem(R.id.menu_stop);
			}
		} else {
			menu.removeItem(R.id.menu_restart);
			menu.removeItem(R.id.menu_stop);
		}
	}

	private static boolean handleDayEntryItem(final Context context, MenuItem item, final DayEntry entry) {
		switch (item.getItemId()) {
		case R.id.menu_restart:
			AnalyticsTracker.trackEventWithDetails(context, "time_entry_restarted", "context_action", entry, true, false);
			Account account = HarvestApplication.getCurrentAccount();
			// With no current account, the timer starts without timestamp mode.
			final boolean timestamp = account != null && account.isTimestampTimers();
			// Starting a timer on an entry from another day first needs the user's confirmation in
			// a dialog.
			if (DateFormats.today().equals(entry.getSpentAt())) {
				TimesheetEntries.startOrToggleTimer(context, entry, timestamp);
			} else {
				TimesheetEntries.showStartNotTodayDialog(context, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TimesheetEntries.startOrToggleTimer(context, entry, timestamp);
					}
				});
			}
			return true;
		case R.id.menu_stop:
			AnalyticsTracker.trackEventWithDetails(context, "time_entry_stopped", "context_action", entry, true, false);
			TimesheetEntries.toggleTimer(context, entry);
			return true;
		case R.id.menu_delete:
			confirmDelete(context, entry);
			return true;
		}
		// Returning false tells the caller the item was not handled here.
		return false;
	}

	private static boolean handleExpenseItem(Context context, MenuItem item, Expense expense) {
		// Expenses support only delete here; restart and stop return false.
		switch (item.getItemId()) {
		case R.id.menu_delete:
			confirmDelete(context, expense);
			return true;
		}
		return false;
	}

}
