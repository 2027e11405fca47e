/*
 * Shows an invoice's history and lets the user act on its entries: tapping a payment asks an admin
 * to confirm its deletion, tapping a message opens it in InvoiceViewMessageActivity. A confirmed
 * deletion queues InvoiceArchiveTask; a successful RecordResult for this invoice queues an
 * InvoiceDownloadTask, and the fetched invoice rebuilds the list and is stored as JSON in the
 * activity result for the caller. The flipper shows its loading child from confirmation until the
 * reload or a failure arrives. Bus events are received only between onResume and onPause.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fenvirio.R;
import com.fenvirio.models.Account;
import com.fenvirio.models.v2.Invoice;
import com.fenvirio.models.v2.InvoiceHistory;

import com.squareup.otto.Subscribe;

import app.model.InvoiceResult;
import app.model.RecordResult;
import app.sync.tasks.InvoiceArchiveTask;
import app.sync.tasks.InvoiceDownloadTask;
import app.helper.AnalyticsTracker;
import app.helper.InputFormatter;
import app.helper.ViewUtils;

public class InvoiceHistoryActivity extends ToolbarActivity {

	public static class InvoiceHistoryFragment extends SnackbarFragment {

		ViewFlipper flipper;
		ListView historyList;

		private Invoice invoice;
		private InvoiceHistoryAdapter historyAdapter;
		private InputFormatter formatter;
		/**
		 * Read in onCreate; a null or non-admin account cannot delete payments.
		 */
		private Account account;

		private void confirmDeletePayment(final InvoiceHistory history) {
			// For non-admins no dialog is shown, so tapping a payment does nothing.
			if (account == null || !account.isAdmin()) {
				return;
			}
			AlertDialog.Builder builder = ViewUtils.createDialogBuilder(getActivity());
			// The confirmation text names the payment's display date and its amount formatted for
			// this invoice.
			builder.setMessage(getString(R.string.remove_payment_confirm_fmt, history.getDisplayDate(), history.getDisplayAmount(invoice, formatter)));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AnalyticsTracker.trackEvent(getActivity(), "invoice_payment_deleted", "ui_action");
					showLoading(true);
					// history.data.id picks the payment record to archive; the outcome arrives as
					// a RecordResult in onPaymentDeleted.
					RequestQueueHolder.getRequestQueue().addJobInBackground(
							new InvoiceArchiveTask(invoice._id, history.data.id)
					);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		}

		private void openMessage(InvoiceHistory history) {
			// Entries without data or without an id ignore the tap.
			if (history.data != null && history.data.id != null) {
				InvoiceViewMessageActivity.start(getActivity(), invoice, history.data.id);
			}
		}

		private void handleHistoryItem(InvoiceHistory history) {
			// Types are compared as exact strings; entries of any other type ignore taps.
			if ("Payment".equals(history.type)) {
				confirmDeletePayment(history);
			} else if ("Message".equals(history.type)) {
				openMessage(history);
			}
		}

		public static InvoiceHistoryFragment newInstance(Invoice invoice) {
			InvoiceHistoryFragment fragment = new InvoiceHistoryFragment();
			Bundle bundle = new Bundle();
			invoice.toBundle("INVOICE", bundle);
			fragment.setArguments(bundle);
			return fragment;
		}

		private void setupList() {
			// Runs again after each reload, replacing the adapter so rows reflect the refreshed
			// invoice.
			historyAdapter = new InvoiceHistoryAdapter(getActivity(), invoice);
			historyList.setAdapter(historyAdapter);
			historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					handleHistoryItem(historyAdapter.getItem(position));
				}
			});
		}

		private void showLoading(boolean isLoading) {
			// Child 1 is the loading view, child 0 the list.
			flipper.setDisplayedChild(isLoading ? 1 : 0);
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
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(getString(R.string.invoice) + " " + invoice.number);
			setupList();
		}

		/**********
		 * Events *
		 **********/

		@Subscribe
		public void onInvoiceFetched(InvoiceResult result) {
			// Matching is by invoice id rather than request code, so any download of this invoice
			// received while resumed refreshes the list.
			if (isAdded() && invoice._id.longValue() == result.invoiceId) {
				showLoading(false);
				if (result.success) {
					invoice = result.invoice;
					setupList();
					Intent intent = new Intent();
					// Each successful reload replaces the result with the latest invoice as JSON
					// under "INVOICE", so the caller receives the newest state.
					intent.putExtra("INVOICE", result.invoice.toJson());
					getActivity().setResult(RESULT_OK, intent);
				} else {
					handleResult(result, false);
				}
			}
		}

		@Subscribe
		public void onPaymentDeleted(RecordResult result) {
			if (isAdded() && invoice._id.longValue() == result.invoiceId) {
				if (result.success) {
					// Reload invoice
					RequestQueueHolder.getRequestQueue().addJobInBackground(
							new InvoiceDownloadTask(invoice._id, 0)
					);
				} else {
					// The loading view is hidden after the failure is handed to handleResult.
					handleResult(result, false);
					showLoading(false);
				}
			}
		}


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			invoice = Invoice.fromBundle("INVOICE", getArguments());
			account = HarvestApplication.getCurrentAccount();
			// The formatter built from the account formats the payment amount shown in the delete
			// confirmation.
			formatter = new InputFormatter(account);
		}

		@Override
		public View onCreateView(LayoutInflater inflater,
								 ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_invoice_history, container, false);
			flipper = (ViewFlipper) rootView.findViewById(R.id.flipper);
			historyList = (ListView) rootView.findViewById(android.R.id.list);
			return rootView;
		}

	}

	public static void start(Activity activity, Invoice invoice, int requestCode) {
		Intent intent = new Intent(activity, InvoiceHistoryActivity.class);
		Bundle bundle = new Bundle();
		invoice.toBundle("INVOICE", bundle);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toolbar_fragment_container);

		Invoice invoice = Invoice.fromBundle("INVOICE",
				getIntent().getExtras());

		// Only the first creation adds the fragment; after recreation the fragment manager
		// restores it.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.container, InvoiceHistoryFragment.newInstance(invoice));
			ft.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen is tracked on every resume, not just the first.
		AnalyticsTracker.trackActivityScreen(getString(R.string.invoice_history), this);
	}

}
