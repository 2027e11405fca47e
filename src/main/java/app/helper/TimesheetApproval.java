/*
 * Answers approval questions for the timesheet week that contains a given ISO date, and drives the
 * submit-for-approval menu entry. The constructor captures the period date and whether the account
 * has the approval module. The query methods look up the Approval store by that date.
 * setPeriodPending marks the whole week, from its first to its last day, as pending or not.
 * Database errors are logged and read as a false answer.
 */
package app.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;

import com.fenvirio.R;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.EntryListFragment.MenuState;
import com.fenvirio.models.Account;
import com.fenvirio.models.Approval;
import com.fenvirio.models.HarvestLog;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.LocalDate;

public class TimesheetApproval {

    private String periodStart;
    private boolean approvalEnabled;

    public TimesheetApproval(String dateOfPeriod) {
        // Reads the current account at construction, so a later account switch does not affect
        // this instance.
        this(HarvestApplication.getCurrentAccount(), dateOfPeriod);
    }

    /**
     * Parses the stored date and takes the first and last of the seven ISO strings of its week. A
     * date not in yyyy-MM-dd form throws IllegalArgumentException, which setPeriodPending does not
     * catch.
     */
    private Pair<String, String> getPeriodBounds() {
        LocalDate date = WeekDates.parseIsoDate(periodStart);
        List<String> weekDates = WeekDates.getWeekDateStrings(date);
        return new Pair<>(weekDates.get(0), weekDates.get(weekDates.size() - 1));
    }

    public static boolean isApprovedFor(String dateOfPeriod) {
        return new TimesheetApproval(dateOfPeriod).isPeriodApproved();
    }

    public static void showLockedDialog(Context context) {
        androidx.appcompat.app.AlertDialog.Builder builder = ViewUtils.createDialogBuilder(context);
        builder.setTitle(R.string.timesheet_locked);
        builder.setMessage(R.string.timesheet_locked_msg);
        // The empty listener only gives the dialog an OK button, which dismisses it.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Without the approval module, the entry is hidden. An approved week shows a disabled submit
     * item, a pending week an enabled resubmit item, and any other week an enabled submit item.
     */
    public MenuState getStatus() {
        MenuState status = new MenuState();
        if (approvalEnabled) {
            status.visible = true;
            if (this.isPeriodApproved()) {
                status.enabled = false;
                status.titleRes = R.string.submit_for_approval;
            } else {
                status.enabled = true;
                if (this.isPeriodPending()) {
                    status.titleRes = R.string.resubmit_for_approval;
                } else {
                    status.titleRes = R.string.submit_for_approval;
                }
            }
        } else {
            status.visible = false;
        }
        return status;
    }

    public boolean isPeriodApproved() {
        try {
            // Queries use the period date exactly as given, while setPeriodPending writes the
            // computed week bounds.
            if (Approval.isPeriodApproved(this.periodStart)) {
                return true;
            }
        } catch (SQLException e) {
            HarvestLog.loge(e);
        }
        return false;
    }

    public boolean isPeriodPending() {
        try {
            if (Approval.isPeriodPending(this.periodStart)) {
                return true;
            }
        } catch (SQLException e) {
            HarvestLog.loge(e);
        }
        return false;
    }

    public void setPeriodPending(boolean isPeriodPending) {
        try {
            Pair<String, String> bounds = this.getPeriodBounds();
            if (bounds != null) {
                Approval.setPeriodPending(bounds.first, bounds.second, isPeriodPending);
            }
        } catch (SQLException e) {
            HarvestLog.loge(e);
        }
    }

    public TimesheetApproval(Account account, String periodStart) {
        this.periodStart = periodStart;
        // A missing account means approval is off.
        this.approvalEnabled = account != null ? account.getModuleApproval() : false;
    }
}
