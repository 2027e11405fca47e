/*
 * Records a payment against an invoice. The amount starts at the invoice's due amount shown with
 * the currency symbol; focusing the field shows the bare number for editing, losing focus parses
 * it back, and hiding the keyboard clears focus so that parse runs. The paid date starts as today
 * and changes through a date picker whose callback is attached again after recreation. Saving
 * parses the field, rejects zero and queues an InvoicePaymentTask; a matching PaymentResult queues
 * an invoice download, and the fetched InvoiceResult ends the screen through finishWithInvoice.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenvirio.R;
import com.fenvirio.models.Account;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.v2.Invoice;
import com.fenvirio.models.v2.InvoicePayment;
import com.fenvirio.views.KeyboardAwareLinearLayout;

import com.squareup.otto.Subscribe;

import app.model.InvoiceResult;
import app.model.PaymentResult;
import app.sync.tasks.InvoiceDownloadTask;
import app.sync.tasks.InvoicePaymentTask;
import app.format.DateFormats;
import app.helper.AnalyticsTracker;
import app.helper.DatePickers;
import app.helper.InputFormatter;
import app.core.helper.TimeStringPadder;
import app.helper.ViewUtils;

import java.text.ParseException;
import java.util.Date;

public class InvoiceRecordPaymentActivity extends ToolbarActivity {

	public static class RecordPaymentFragment extends SnackbarFragment {

		ViewFlipper bodyFlipper;
		KeyboardAwareLinearLayout keyboardLayout;
		EditText amountEditText;
		TextView dateView;
		TextView notesView;
		Button saveButton;

		private Invoice invoice;
		/**
		 * Held as hyphenated year-month-day text; the date view's click handler splits it on '-'
		 * into three numbers, and the picker callback rebuilds it in the same form.
		 */
		private String paidDate;
		/**
		 * Starts as invoice.dueAmount and changes only when a parse in setAmount succeeds.
		 */
		private Float amount;
		private InputFormatter formatter;
		private Account account;
		/**
		 * Tags the payment request so onInvoicePaymentCreated ignores results it did not queue.
		 */
		private int requestId = newRequestCode();

		/**
		 * Writes the amount without the currency symbol and selects it all, so typing replaces the
		 * whole value.
		 */
		private void updateAmountFromField() {
			String displayAmount = formatter.formatDecimal(amount);
			amountEditText.setText(displayAmount);
			amountEditText.selectAll();
		}

		public static RecordPaymentFragment newInstance(Invoice invoice) {
			RecordPaymentFragment fragment = new RecordPaymentFragment();
			Bundle bundle = new Bundle();
			invoice.toBundle("INVOICE", bundle);
			fragment.setArguments(bundle);
			return fragment;
		}

		private void updateAmountDisplay() {
			// The currency symbol is prefixed to the formatted number; this is the form shown
			// while the field is not being edited.
			String displayAmount = invoice.currencySymbol + formatter.formatDecimal(amount);
			amountEditText.setText(displayAmount);
		}

		private void recordPayment() {
			// Parsing first picks up an amount still being edited when save is tapped.
			parseAmountField();
			if (validateAmount()) {
				AnalyticsTracker.trackEvent(getActivity(), "invoice_payment_recorded", "ui_action");
				InvoicePayment invoicePayment = new InvoicePayment();
				invoicePayment.amount = amount;
				invoicePayment.paidDate = paidDate;
				// Notes are sent only when non-empty; otherwise the payment's notes are left
				// unset.
				if(!TextUtils.isEmpty(notesView.getText().toString())) {
					invoicePayment.notes = notesView.getText().toString();
				}
				showLoading(true);
				RequestQueueHolder.getRequestQueue().addJobInBackground(
						new InvoicePaymentTask(invoice._id, invoicePayment, requestId)
				);
				ViewUtils.hideKeyboard(amountEditText);
			}
		}

		private void updateTitle() {
			((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(getString(R.string.invoice) + " " + invoice.number);
		}

		private void setupAmountField() {
			// Starting from the due amount means a full payment needs no typing.
			amount = invoice.dueAmount;
			formatter.setNumericInput(amountEditText);
			amountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Gaining focus shows the bare selected number; losing focus parses the text
					// and redisplays it with the symbol.
					if (hasFocus) {
						updateAmountFromField();
					} else {
						parseAmountField();
					}
				}
			});

			keyboardLayout.addKeyboardListener(new KeyboardAwareLinearLayout.OnKeyboardVisibilityListener() {

				@Override
				public void onKeyboardShown() {
				}

				@Override
				public void onKeyboardHidden() {
					// Clear focus when the keyboard is dismissed
					if (amountEditText.hasFocus()) {
						amountEditText.clearFocus();
					}
				}

			});

			updateAmountDisplay();
		}

		private void setupDatePicker(Bundle savedInstanceState) {
			try {
				// Defaults to today's date; a ParseException is only logged.
				paidDate = DateFormats.formatIsoDate(new Date());
				dateView.setText(DateFormats.toDisplayDate(paidDate));
			} catch (ParseException e) {
				HarvestLog.loge(e);
			}
			dateView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) { // Show the date picker dialog
					// For a value such as Y-03-07 the parts are Y, 3 and 7, and 1 is subtracted
					// from the month because the picker counts months from zero.
					String[] parts = paidDate.split("-");
					DatePickers.showDatePickerDialog(getActivity(),
							dateSetListener,
							Integer.parseInt(parts[0]),
							Integer.parseInt(parts[1]) - 1,
							Integer.parseInt(parts[2]),
							"date_picker"
					);
				}
			});
			// After recreation a picker still open under the tag "date_picker" is handed
			// dateSetListener again, so choosing a date still updates paidDate.
			if (savedInstanceState != null) {
				// Get the reference to the date picker
				Fragment fragment = getFragmentManager().findFragmentByTag("date_picker");
				if (fragment != null) {
					DatePickers.setDateListener(fragment, dateSetListener);
				}
			}
		}

		private void showLoading(final boolean isLoading) {
			bodyFlipper.setDisplayedChild(isLoading ? 1 : 0);
		}

		private void parseAmountField() {
			String amountString = amountEditText.getText().toString().trim();
			if (TextUtils.isEmpty(amountString)) {
				// An empty field counts as zero, which validateAmount then rejects.
				amountString = "0";
			}
			setAmount(amountString);
		}

		private void setAmount(String number) {
			Double newValue = formatter.parseNumber(number);
			// A failed parse keeps the previous amount, but the field is redisplayed from the
			// amount either way.
			if (newValue != null) {
				amount = newValue.floatValue();
			}
			updateAmountDisplay();
		}

		private boolean validateAmount() {
			// Only exactly zero is rejected; any other value, negative ones included, passes.
			if (amount == 0) {
				ViewUtils.showAlert(getActivity(), getString(R.string.invalid_payment_amount));
				return false;
			}
			return true;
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
			updateTitle();
			setupAmountField();
			setupDatePicker(savedInstanceState);
			// The form child is shown once the fields are set up.
			showLoading(false);
		}

		/**********
		 * Events *
		 **********/

		@Subscribe
		public void onInvoiceFetched(InvoiceResult result) {
			// Matching is by invoice id, so any InvoiceResult for this invoice received while
			// resumed ends the screen.
			if (isAdded() && invoice._id.longValue() == result.invoiceId) {
				if (result.success) {
					finishWithInvoice(true, result.invoice);
				} else {
					finishWithInvoice(false, null);
				}
			}
		}

		@Subscribe
		public void onInvoicePaymentCreated(PaymentResult result) {
			if (isAdded() && result.requestCode == requestId) {
				if (result.success) {
					// Reload invoice
					RequestQueueHolder.getRequestQueue().addJobInBackground(
							new InvoiceDownloadTask(invoice._id, requestId)
					);
				} else {
					handleResult(result, false);
					showLoading(false);
				}
			}
		}

		/**************
		 * Callbacks  *
		 **************/
		private DatePickers.DateSetCallback dateSetListener = new DatePickers.DateSetCallback() {
			@Override
			public void onDateSet(View view, int year, int month, int day) {

				month = month + 1; // month arrives zero-based

				// Rebuilds paidDate as year-month-day with zero-padded month and day, the same
				// hyphenated form the click handler splits.
				paidDate = year + "-" + TimeStringPadder.zeroPad(Integer.toString(month)) + "-" + TimeStringPadder.zeroPad(Integer.toString(day));
				try {
					dateView.setText(DateFormats.toDisplayDate(paidDate));
				} catch (ParseException e) {
					// A display-date failure here is rethrown unchecked, whereas setupDatePicker
					// only logs the same exception.
					throw new RuntimeException(e);
				}
			}

		};

		/**************
		 * Life Cycle *
		 **************/

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retaining the instance keeps paidDate, amount and the invoice across configuration
			// changes.
			setRetainInstance(true);
			this.invoice = Invoice.fromBundle("INVOICE", getArguments());
			account = HarvestApplication.getCurrentAccount();
			formatter = new InputFormatter(account);
		}

		@Override
		public View onCreateView(LayoutInflater inflater,
								 ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_invoice_record_payment, container, false);
			bodyFlipper = (ViewFlipper) rootView.findViewById(R.id.body_flipper);
			keyboardLayout = (KeyboardAwareLinearLayout) rootView.findViewById(R.id.outer_container);
			amountEditText = (EditText) rootView.findViewById(R.id.amount);
			dateView = (TextView) rootView.findViewById(R.id.entryDateView);
			notesView = (TextView) rootView.findViewById(R.id.notes);
			saveButton = (Button) rootView.findViewById(R.id.save_btn);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					recordPayment();
				}
			});
			return rootView;
		}

	}

	public static void start(Activity activity, Invoice invoice, int requestCode) {
		Intent intent = new Intent(activity, InvoiceRecordPaymentActivity.class);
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
			ft.add(R.id.container, RecordPaymentFragment.newInstance(invoice));
			ft.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tracked on every resume of the activity.
		AnalyticsTracker.trackActivityScreen(getString(R.string.record_payment), this);
	}

}
