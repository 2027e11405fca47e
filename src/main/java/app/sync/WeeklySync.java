/*
 * Brings local time entries in line with the server for a 15-day window centred on a given day.
 * The constructor fixes the range and compares the account's stored company version with the
 * server's. sync then reruns DailySync when the versions differ, fetches the weekly summary for
 * the range and saves it in one transaction. saveWeeks replaces each returned week's entries and
 * records the dates it covered and the last active timer it found; sync then hands these to the
 * notification helper and to a local broadcast.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Account;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.SyncStubDayEntry;
import com.fenvirio.models.Task;
import com.fenvirio.models.v2.WeeklyResponse;

import app.format.DateFormats;
import app.helper.NotificationHelper;
import app.helper.WeekDates;
import app.error.BaseApiException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.LocalDate;

public class WeeklySync
{
	/**
	 * Set afresh by each saveWeeks call and read by broadcastUpdate, so it is null until a save
	 * has run.
	 */
	private ArrayList<String> fetchedDates;
	private Context context;
	private Account account;
	private boolean companyChanged;
	private String serverCompanyVersion;
	private int rangeStart;
	private int rangeEnd;

	public WeeklySync(Context context, Account account, Integer dayOfYear, String serverCompanyVersion)
	{
		this.context = context;
		this.account = account;
		this.serverCompanyVersion = serverCompanyVersion;
		// Decided once, at construction; the version update later in sync does not change it.
		companyChanged = isCompanyCacheStale();

		// calculate start and end date, a week either side of the given day
		String dateString = DateFormats.toDateString(dayOfYear);
		LocalDate dateCenter = WeekDates.parseIsoDate(dateString);
		// Seven days on each side plus the centre day gives 15 days. Both ends are converted to
		// the integer form that the weekly endpoint takes.
		LocalDate dateStart = dateCenter.minusDays(7);
		LocalDate dateEnd = dateCenter.plusDays(7);

		rangeStart = DateFormats.isoDateToInt(WeekDates.formatIsoDate(dateStart));
		rangeEnd = DateFormats.isoDateToInt(WeekDates.formatIsoDate(dateEnd));
	}

	private boolean isCompanyCacheStale()
	{
		String localVersion = account.getCompanyVersion();

		// A missing local version also counts as stale, so an account with no stored version
		// triggers DailySync.
		if (localVersion != null && localVersion.equals(serverCompanyVersion))
		{
			HarvestLog.logv("Company cache still valid, version = " + serverCompanyVersion);
			return false;
		}
		else
		{
			HarvestLog.logv("Company cache out of date, local version = " + localVersion
			                + ", server version = " + serverCompanyVersion);
			return true;
		}
	}

	private void broadcastUpdate(DayEntry activeTimer)
	{
		Intent broadcast = new Intent("ACTION_GET_DAILY_UPDATED");
		broadcast.putExtra("FOR_DATE_LIST", fetchedDates);
		broadcast.putExtra("ACTIVE_TIMER", activeTimer);

		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}

	private DayEntry saveWeeks(WeeklyResponse response) throws SQLException
	{
		HarvestDatabaseHelper db = HarvestApplication.getDatabaseHelper();
		// Taken once before any week is processed, so every deletion check measures against the
		// same moment.
		Date whenRemoved = new Date();
		DayEntry activeTimer = null;
		SparseArray<Task> cachedTasks = new SparseArray<>();
		fetchedDates = new ArrayList<>();

		for (WeeklyResponse.Week week : response.weeks)
		{
			List<String> isoDates = WeekDates.getWeekDateStrings(WeekDates.parseIsoDate(week.startDate));
			List<DayEntry> existing = db.getDayEntriesForDates(isoDates);
			SparseArray<DayEntry> toDelete = new SparseArray<>();

			for (DayEntry entry : existing)
			{
				// Entries where onlyOnServer is true are never deletion candidates. The rest are
				// keyed by local id.
				if (!entry.onlyOnServer())
					toDelete.put(entry.getId(), entry);
			}

			for (WeeklyResponse.DayEntry entry : week.entries)
			{
				DayEntry saved = DayEntry.saveDayEntry(entry, cachedTasks);
				// Each entry the server still returns is struck from the candidates, using the
				// saved row's local id.
				toDelete.remove(saved.getId());

				// save off reference to active timer if it exists
				if (saved.isTimerActive())
				{
					// If several returned entries are running, the last one seen is the one kept.
					activeTimer = saved;
				}
			}

			// anything here was removed on the server; delete it unless it was
			// updated within the last 30 seconds
			for (int i = 0; i < toDelete.size(); ++i)
			{
				DayEntry delete = toDelete.valueAt(i);
				// Math.abs also covers updatedAt times later than whenRemoved. For example, an
				// entry updated 10 seconds earlier gives 10000 and is kept, while one updated 45
				// seconds earlier gives 45000 and is deleted.
				long interval = Math.abs(delete.getUpdatedAt().getTime() - whenRemoved.getTime());
				if (interval > 30000L)
				{
					db.getDayEntryDao().delete(delete);
				}
			}

			// sync approval status
			week.toApproval().sync();

			// commit the synced dates
			for (String date : isoDates)
			{
				// Every date of the week is committed, including dates that have no entries.
				SyncStubDayEntry.commit(date);
			}

			fetchedDates.addAll(isoDates);
		}

		return activeTimer;
	}

	private DayEntry saveWeeksInTransaction(final WeeklyResponse response)
	{
		try
		{
			return HarvestApplication.getDatabaseHelper().createTransactionManager()
			                         .callInTransaction(new Callable<DayEntry>()
			                         {
				                         @Override
				                         public DayEntry call() throws Exception
				                         {
					                         return saveWeeks(response);
				                         }
			                         });
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	public void sync() throws BaseApiException
	{
		ApiClient.RestApi api = ApiClient.getInstance().createApi(context, account.getAccountId());

		// if company version is different, update local copy and fetch any new
		// projects/tasks
		if (companyChanged)
		{
			new DailySync(context, account).sync();
			// The version is saved only after DailySync returns. If DailySync throws, the stored
			// version stays old and the next run tries again.
			account.updateAccountCompanyVersion(serverCompanyVersion);
		}

		DayEntry activeTimer;
		WeeklyResponse r = ApiClient.execute(api.getWeeklySummary(rangeStart, rangeEnd));
		activeTimer = saveWeeksInTransaction(r);
		// activeTimer is null when no returned entry is running, and it is passed on as null.
		NotificationHelper.showTimerIfActive(context, activeTimer);
		broadcastUpdate(activeTimer);
	}
}
