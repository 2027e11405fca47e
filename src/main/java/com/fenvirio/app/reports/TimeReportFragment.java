/*
 * Shows a server-rendered HTML time report in a WebView for one date range, with a spinner to
 * choose the interval length and previous and next buttons to step through ranges. Each change to
 * currentInterval or intervalType goes through loadContent(null), which queues a background
 * ReportTask and shows the progress bar. The HTML comes back on the event bus to
 * onWebContentLoaded, which keeps it in pageContent and loads it, and ReportWebViewClient swaps
 * the progress bar and WebView as the page starts and finishes. onCreate reads the arguments and
 * onCreateView binds the views. onActivityCreated then restores state, wires the controls and
 * loads, so arguments and views must exist before loadContent runs.
 */
package com.fenvirio.app.reports;

import android.graphics.Bitmap;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.fenvirio.R;
import com.fenvirio.app.BusHolder;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.RequestQueueHolder;
import com.fenvirio.models.Account;

import app.helper.AnalyticsTracker;
import app.helper.DeveloperMode;
import app.helper.StringUtils;
import app.helper.ViewUtils;
import app.model.TextResult;
import app.sync.tasks.ReportTask;
import com.squareup.otto.Subscribe;

import java.util.Arrays;

import org.joda.time.LocalDate;

public class TimeReportFragment extends Fragment {

	/**
	 * Bundle keys: the first three carry fragment arguments set by newInstance, and the last three
	 * save state across recreation.
	 */
	private static final String TYPE = "TYPE";
	private static final String USER_ID = "USER_ID";
	private static final String ENABLE_NESTED_SCROLL = "ENABLE_NESTED_SCROLL";
	private static final String INTERVAL_TYPE = "INTERVAL_TYPE";
	private static final String CURRENT_INTERVAL = "CURRENT_INTERVAL";
	private static final String PAGE_CONTENT = "PAGE_CONTENT";

	private Account account;
	private int reportType;
	private int userId;
	/**
	 * One of the values in R.array.report_interval_values; it selects the DateRange preset and,
	 * through intervalLabelKey, the analytics event name.
	 */
	private String intervalType;
	private DateRange currentInterval;
	private boolean nestedScrollEnabled;
	/**
	 * Last HTML received for this report type; null means nothing is loaded yet, so loadContent
	 * must fetch.
	 */
	private String pageContent;

	/**
	 * Starts on the "week" preset range until saved state or the spinner changes it.
	 */
	public TimeReportFragment() {
		intervalType = "week";
		currentInterval = DateRange.ofPreset(intervalType);
	}

	/**
	 * Maps the interval type to an analytics event name; any value other than week, month or
	 * quarter falls through to the year label.
	 */
	private String intervalLabelKey(String intervalType) {
		switch (intervalType) {
		case "week":
			return "time_report_select_week";
		case "month":
			return "time_report_select_month";
		case "quarter":
			return "time_report_select_quarter";
		default:
			return "time_report_select_year";
		}
	}

	Spinner intervalSpinner;
	ImageButton prevButton;
	ImageButton nextButton;

	String[] intervalValues;

	WebView webView;
	ProgressBar progressBar;

	/**
	 * Null until onCreateOptionsMenu runs, which can happen after loadContent first calls
	 * updateTodayVisibility, hence the null checks there and in updateMenuIcon.
	 */
	MenuItem todayItem;

	private void loadContent(String pageContent) {
		updateTodayVisibility();
		// Relative links and resources in the report HTML resolve against the API host built from
		// the application's scheme and domain.
		String baseUrl = HarvestApplication.scheme + "://api." + HarvestApplication.domain;

		// Null means fetch: the job's result arrives through onWebContentLoaded, and the progress
		// bar stays up until ReportWebViewClient sees the page finish.
		if (pageContent == null) {
			RequestQueueHolder.getRequestQueue().addJobInBackground(new ReportTask(account, reportType, currentInterval, intervalType, userId));
			webView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			webView.loadDataWithBaseURL(baseUrl, pageContent, null, "UTF-8", null);
		}
	}

	/**
	 * Arguments go into a Bundle rather than the constructor, so onCreate can read them back when
	 * the system recreates the fragment.
	 */
	public static TimeReportFragment newInstance(int type, int userId, boolean enableNestedScroll) {
		TimeReportFragment fragment = new TimeReportFragment();
		Bundle args = new Bundle();
		args.putInt(TYPE, type);
		args.putInt(USER_ID, userId);
		args.putBoolean(ENABLE_NESTED_SCROLL, enableNestedScroll);
		fragment.setArguments(args);
		return fragment;
	}

	private void updateTodayVisibility() {
		if (todayItem != null) {
			LocalDate today = new LocalDate();
			// The Today item shows only when today lies outside the range, strictly before its
			// start or strictly after its end. For a range of days 3 to 9 with today on day 5,
			// both parts are false and the item hides; after next moves the range to days 10 to
			// 16, today is before the start and the item shows.
			todayItem.setVisible((!today.isAfter(currentInterval.getStartDate()) && !today.isEqual(currentInterval.getStartDate())) || (!today.isBefore(currentInterval.getEndDate()) && !today.isEqual(currentInterval.getEndDate())));
		}
	}

	private void setupControls() {
		getResources().getStringArray(R.array.report_interval_labels);
		// Parallel to R.array.report_interval_labels: a spinner position indexes both arrays.
		intervalValues = getResources().getStringArray(R.array.report_interval_values);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.report_interval_labels, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		intervalSpinner.setAdapter(adapter);
		// Arrays.binarySearch needs intervalValues in ascending order to find the position of
		// intervalType.
		intervalSpinner.setSelection(Arrays.binarySearch(intervalValues, intervalType));
		intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				String newIntervalType = intervalValues[position];

				// A selection equal to the current type, such as the one set just above, neither
				// resets the range nor refetches.
				if (!newIntervalType.equals(intervalType)) {
					// Switching type jumps to that type's preset range rather than converting the
					// range being shown.
					currentInterval = DateRange.ofPreset(newIntervalType);
					intervalType = newIntervalType;
					loadContent(null);
					AnalyticsTracker.trackEvent(getActivity(), intervalLabelKey(intervalType), "ui_action");
				} else {
					intervalType = newIntervalType;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		// Only report type 0 offers a choice of interval; INVISIBLE keeps the spinner's space in
		// the layout.
		intervalSpinner.setVisibility(reportType == 0 ? View.VISIBLE : View.INVISIBLE);

		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// DateRange steps by one interval of the selected type, so the same buttons move
				// by whatever length the spinner shows.
				currentInterval = DateRange.previous(intervalType, currentInterval);
				loadContent(null);
				AnalyticsTracker.trackEvent(getActivity(), "time_report_nav_previous", "ui_action");
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				currentInterval = DateRange.next(intervalType, currentInterval);
				loadContent(null);
				AnalyticsTracker.trackEvent(getActivity(), "time_report_nav_next", "ui_action");
			}
		});
	}

	private void updateMenuIcon() {
		if (todayItem != null && isAdded()) {
			// The cast requires the menu resource to give this item a layer-list icon.
			LayerDrawable icon = (LayerDrawable) todayItem.getIcon();
			ViewUtils.setTodayIcon(icon, getActivity());
			updateTodayVisibility();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == R.id.action_today) {
			// Resets to the preset range for the current type, the same reset the spinner applies.
			currentInterval = DateRange.ofPreset(intervalType);
			loadContent(null);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroyView() {
		// Pairs with the register call in onCreateView, so bus events stop reaching a fragment
		// whose views are gone.
		BusHolder.bus().unregister(this);
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(INTERVAL_TYPE, intervalType);
		// DateRange must be Serializable for this call and for the cast on restore.
		outState.putSerializable(CURRENT_INTERVAL, currentInterval);

		// When the size check fails, PAGE_CONTENT is absent, restore reads null, and loadContent
		// fetches the report again.
		if (StringUtils.sizeOf(pageContent) <= 500000) { // larger content is too big to save
			outState.putString(PAGE_CONTENT, pageContent);
		}
		webView.saveState(outState);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		webView.setWebViewClient(new ReportWebViewClient());
		if (HarvestApplication.inDebugMode) {
			DeveloperMode.enableWebDebugging(webView);
		}

		// Restoring before setupControls lets the spinner select the restored interval type.
		if (savedInstanceState != null) {
			intervalType = savedInstanceState.getString(INTERVAL_TYPE);
			currentInterval = (DateRange)savedInstanceState.getSerializable(CURRENT_INTERVAL);
			pageContent = savedInstanceState.getString(PAGE_CONTENT);
			webView.setVisibility(View.VISIBLE);
			webView.restoreState(savedInstanceState);
		}

		setupControls();
		// Null on first creation or after an oversized page, which triggers a fetch; otherwise the
		// saved HTML is shown with no request.
		loadContent(pageContent);
	}

	@Subscribe
	public void onWebContentLoaded(TextResult result) {
		String baseUrl = HarvestApplication.scheme + "://api." + HarvestApplication.domain;

		// Otto delivers the event to every registered subscriber, so a failed result or one for
		// another report type is ignored here.
		if (result.success && result.reportType == TimeReportFragment.this.reportType) {
			pageContent = result.text;
			webView.loadDataWithBaseURL(baseUrl, pageContent, null, "UTF-8", null);
		}
	}

	private class ReportWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Skips view updates once the fragment is no longer attached.
			if (!isAdded()) return;

			super.onPageFinished(view, url);
			progressBar.setVisibility(View.INVISIBLE);
			webView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Hides the WebView while any page loads, including one reloaded by restoreState.
			webView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed for onCreateOptionsMenu to run and add the Today item.
		setHasOptionsMenu(true);
		account = HarvestApplication.getCurrentAccount();
		reportType = getArguments().getInt(TYPE);
		userId = getArguments().getInt(USER_ID);
		nestedScrollEnabled = getArguments().getBoolean(ENABLE_NESTED_SCROLL);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.web_report, menu);
		// The Today item must exist in R.menu.web_report; updateMenuIcon then draws its icon and
		// sets its visibility for the current range.
		todayItem = menu.findItem(R.id.action_today);
		updateMenuIcon();
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_web_report, container, false);
		intervalSpinner = (Spinner)layout.findViewById(R.id.interval);
		prevButton = (ImageButton)layout.findViewById(R.id.prev);
		nextButton = (ImageButton)layout.findViewById(R.id.next);
		webView = (WebView)layout.findViewById(R.id.web_view);
		progressBar = (ProgressBar)layout.findViewById(R.id.progress);

		// Turns off nested scrolling for the scroll container when the fragment was created with
		// enableNestedScroll false.
		if (!nestedScrollEnabled) {
			ViewCompat.setNestedScrollingEnabled((NestedScrollView)layout.findViewById(R.id.nested_scroll_view), false);
		}

		// Registers only after webView is bound, since onWebContentLoaded loads into it.
		BusHolder.bus().register(this);
		return layout;
	}
}
