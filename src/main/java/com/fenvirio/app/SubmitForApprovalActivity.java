/*
 * start passes the day as the "SPENT_AT" string; onCreate takes the title from that week's
 * TimesheetApproval status and the message from its week label. The submit button flips to the
 * progress child and runs SubmitTask with the first and last dates of the week; on success the
 * week is marked pending, RESULT_OK is set and the screen closes, and on failure it flips back and
 * shows the message.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fenvirio.R;

import api.request.ApprovalRequest;
import app.error.BaseApiException;
import app.error.NetworkFailureException;
import app.error.ServerException;
import app.helper.AnalyticsTracker;
import app.helper.TimesheetApproval;
import app.helper.ViewUtils;
import app.helper.WeekDates;

import java.util.List;

import org.joda.time.LocalDate;

/**
 * Asks to submit the timesheet of the week that holds spentAtDate for approval and submits it.
 * Once the server has it pending, the week is marked pending locally, which is what the day
 * list's submit item then shows.
 */
public class SubmitForApprovalActivity extends ToolbarActivity {
	private ViewFlipper contentFlipper;
	/**
	 * The ISO date string from the intent, read both when the screen is built and after the server
	 * accepts the submission.
	 */
	private String spentAtDate;
	private AsyncTask submitTask;

	/**
	 * Returns null on success and the message to show on failure.
	 */
	private class SubmitTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... period) {
			try {
				// period[0] and period[1] are the first and last date strings of the week, as
				// passed by submit.
				Object pending = new ApprovalRequest(HarvestApplication.getCurrentAccount(), SubmitForApprovalActivity.this,
						period[0], period[1]).fetch();
				// Only Boolean.TRUE counts as pending; null, FALSE or any other object is reported
				// with the general message.
				if (!Boolean.TRUE.equals(pending)) {
					return getString(R.string.general_error_msg);
				}
			} catch (NetworkFailureException e) {
				return getString(R.string.notConnected);
			} catch (ServerException e) {
				return e.getMessage();
			} catch (BaseApiException e) {
				return getString(R.string.general_error_msg);
			}
			// The local mark is set only after the server confirmed it, and still on the
			// background thread.
			new TimesheetApproval(spentAtDate).setPeriodPending(true);
			return null;
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			if (errorMessage == null) {
				AnalyticsTracker.trackEvent(SubmitForApprovalActivity.this, "timesheet_submitted", "ui_action");
				setResult(RESULT_OK);
				finish();
			} else {
				contentFlipper.setDisplayedChild(0);
				ViewUtils.showAlert(SubmitForApprovalActivity.this, errorMessage);
			}
		}
	}

	public static void start(Activity activity, String spentAtDate) {
		Intent intent = new Intent(activity, SubmitForApprovalActivity.class);
		intent.putExtra("SPENT_AT", spentAtDate);
		activity.startActivity(intent);
	}

	private void submit() {
		// The first and last entries of the week list bound the period; a seven-day list sends
		// elements 0 and 6.
		List<String> weekDates = WeekDates.getWeekDateStrings(WeekDates.parseIsoDate(spentAtDate));
		// The progress child is shown before the task starts and stays until onPostExecute flips
		// back or finishes.
		contentFlipper.setDisplayedChild(1);
		submitTask = new SubmitTask().execute(weekDates.get(0), weekDates.get(weekDates.size() - 1));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit_for_approval);

		spentAtDate = getIntent().getStringExtra("SPENT_AT");
		LocalDate date = WeekDates.parseIsoDate(spentAtDate);
		// Submit or resubmit, as the day list's menu item said.
		setTitle(new TimesheetApproval(spentAtDate).getStatus().titleRes);

		contentFlipper = (ViewFlipper) findViewById(R.id.content_flipper);
		TextView messageView = (TextView) findViewById(R.id.message);
		// The week is labelled by its index, derived from the parsed date.
		messageView.setText(getString(R.string.submit_week_fmt, WeekDates.getWeekRangeLabel(WeekDates.getWeekIndex(date))));

		Button cancelButton = (Button) findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button submitButton = (Button) findViewById(R.id.submit_btn);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (submitTask != null) {
			// After cancel, AsyncTask does not call onPostExecute, so a closed screen is neither
			// finished again nor sent an alert.
			submitTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.trackActivityScreen("Submit For Approval", this);
	}
}
