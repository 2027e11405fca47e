/*
 * Hosts a fragment that composes and sends an invoice message (normal, reminder or thank-you) to
 * contacts of the invoice's client. On first creation the fragment queues an InvoiceMessageTask
 * for a draft and shows the flipper's progress child until a MessageResult carrying its requestId
 * arrives; the draft's body then fills the editor. Recipients are picked as tokens from an adapter
 * that a loader rebuilds from the client's contacts. Sending validates the recipients, copies the
 * form into the draft and queues an InvoiceActionTask; on success the invoice is downloaded again
 * and handed to finishWithInvoice. Bus results reach the fragment only between onResume and
 * onPause, where it registers and unregisters.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.fenvirio.R;
import com.fenvirio.db.HarvestContentProvider;
import com.fenvirio.models.v2.Contact;
import com.fenvirio.models.v2.Invoice;
import com.fenvirio.models.v2.InvoiceMessage;
import com.fenvirio.views.ContactsCompletionView;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import com.squareup.otto.Subscribe;

import app.model.ActionResult;
import app.model.InvoiceResult;
import app.model.MessageResult;
import app.sync.tasks.InvoiceActionTask;
import app.sync.tasks.InvoiceDownloadTask;
import app.sync.tasks.InvoiceMessageTask;
import app.helper.AnalyticsTracker;
import app.helper.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class InvoiceComposeMessageActivity extends ToolbarActivity {

	public static class ComposeMessageFragment extends SnackbarFragment
			implements TokenCompleteTextView.TokenListener,
			LoaderManager.LoaderCallbacks<Cursor> {

		/**
		 * onCreateView binds these view fields again each time the view is recreated; the private
		 * fields below survive recreation because onCreate calls setRetainInstance(true).
		 */
		ContactsCompletionView contactsView;
		EditText bodyEditText;
		CheckBox attachPdfCheckBox;
		Button sendButton;
		ViewFlipper bodyFlipper;

		private Invoice invoice;
		/**
		 * Null until the draft requested in onActivityCreated arrives; sendMessage does nothing
		 * while it is null, and a non-null value on view recreation skips the refetch.
		 */
		private InvoiceMessage invoiceMessage;
		/**
		 * onTokenAdded and onTokenRemoved keep this in step with the token view; its order is the
		 * order tokens were added, which becomes the order of the sent recipients.
		 */
		private List<Contact> recipients = new ArrayList<>();
		private int messageType;
		/**
		 * Results arrive on a shared bus, so this code tags each queued request. Handlers ignore
		 * any result whose requestCode differs. The same code is reused for the reload that follows
		 * a send.
		 */
		private int requestId = newRequestCode();
		/**
		 * The latest loader-built adapter, or null before the first load; read when the draft
		 * arrives to preselect a lone contact.
		 */
		private ArrayAdapter<Contact> contactAdapter;

		/**
		 * Reminder and thank-you each get their own title; any other value, the normal type
		 * included, falls to send_invoice.
		 */
		private int getSendTitleRes() {
			switch (messageType) {
				case InvoiceMessage.TYPE_REMINDER:
					return R.string.send_reminder;
				case InvoiceMessage.TYPE_THANK_YOU:
					return R.string.send_thank_you;
				default:
					return R.string.send_invoice;
			}
		}

		/**
		 * Invoice and type go into the arguments so onCreate can rebuild them whenever the system
		 * recreates the fragment; the keys must match those read there.
		 */
		public static ComposeMessageFragment newInstance(Invoice invoice, int messageType) {
			ComposeMessageFragment fragment = new ComposeMessageFragment();
			Bundle bundle = new Bundle();
			invoice.toBundle("INVOICE", bundle);
			bundle.putInt("MESSAGE_TYPE", messageType);
			fragment.setArguments(bundle);
			return fragment;
		}

		/**
		 * Each load or reset builds a new adapter and replaces the old one, so suggestions always
		 * come from the current contact list.
		 */
		private void updateContactAdapter(ArrayList<Contact> contacts) {
			ContactTokenAdapter adapter = new ContactTokenAdapter(getActivity(), contacts);
			contactAdapter = adapter;
			contactsView.setAdapter(adapter);
		}

		private void logSendEvent() {
			String event;
			// TYPE_NORMAL and TYPE_REMINDER map to their own events; every other type is logged as
			// a thank-you.
			switch (messageType) {
				case InvoiceMessage.TYPE_NORMAL:
					event = "invoice_sent";
					break;
				case InvoiceMessage.TYPE_REMINDER:
					event = "invoice_reminder_sent";
					break;
				default:
					event = "invoice_thank_you_sent";
					break;
			}
			AnalyticsTracker.trackEvent(getActivity(), event, "ui_action");
		}

		private void sendMessage() {
			// This runs before validation, so the keyboard closes even when the send is rejected.
			bodyEditText.requestFocus();
			ViewUtils.hideKeyboard(bodyEditText);
			// A tap before the draft arrives is ignored without feedback; invalid recipients show
			// an alert and nothing is queued.
			if (invoiceMessage != null && validateRecipients()) {
				logSendEvent();
				invoiceMessage.body = bodyEditText.getText().toString();
				invoiceMessage.attachPdf = attachPdfCheckBox.isChecked();
				invoiceMessage.sendMeACopy = false;

				invoiceMessage.recipients = new ArrayList<>();
				for (Contact contact : recipients) {
					List<String> recipient = new ArrayList<>();
					recipient.add(contact.getFullName());
					recipient.add(contact.email);
					invoiceMessage.recipients.add(recipient);
				}

				invoiceMessage.setType(messageType);
				// Progress stays shown until onInvoiceMessageSent reports a failure or the reload
				// after success ends the screen.
				showSendProgress(true);
				RequestQueueHolder.getRequestQueue().addJobInBackground(
						new InvoiceActionTask(
								invoice._id,
								invoiceMessage,
								requestId
						)
				);
			}
		}

		private void updateTitle() {
			getActivity().setTitle(getSendTitleRes());
			((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(getString(R.string.invoice) + " " + invoice.number);
		}

		private void setupRecipientInput() {
			contactsView.setTokenListener(this);
			// TokenAutoComplete refuses a second token for the same object, which keeps duplicates
			// out of recipients.
			contactsView.allowDuplicates(false);
			contactsView.allowCollapse(false);
			// Typing a comma or a space completes the current token.
			contactsView.setSplitChar(new char[]{',', ' '});
			// Suggestions appear after a single typed character.
			contactsView.setThreshold(1);
			contactsView.setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.PartialCompletion);
		}

		private void showSendProgress(boolean progressVisible) {
			// Child 1 is shown while progress is visible, child 0 otherwise.
			bodyFlipper.setDisplayedChild(progressVisible ? 1 : 0);
		}

		private boolean validateRecipients() {
			// An empty list alerts and stops; otherwise the first address failing
			// Patterns.EMAIL_ADDRESS is shown in the alert, so at most one alert appears per tap.
			if (recipients.size() == 0) {
				ViewUtils.showAlert(getActivity(), getString(R.string.message_no_recipient));
				return false;
			}
			for (Contact contact : recipients) {
				if (!Patterns.EMAIL_ADDRESS.matcher(contact.email).matches()) {
					ViewUtils.showAlert(getActivity(), contact.email + getString(R.string.message_invalid_email));
					return false;
				}
			}
			return true;
		}

		@Override
		public void onPause() {
			super.onPause();
			// Once unregistered, results posted while the fragment is paused are not delivered to
			// it.
			BusHolder.bus().unregister(this);
		}

		@Override
		public void onResume() {
			super.onResume();
			BusHolder.bus().register(this);
			// restartLoader, not initLoader, so the client's contacts are queried again on every
			// resume and the adapter replaced.
			getLoaderManager().restartLoader(0, null, this);
			AnalyticsTracker.trackFragmentScreen(getString(getSendTitleRes()), this);
		}

		// Delete contact token
		@Override
		public void onTokenRemoved(Object object) {
			Contact contact = (Contact) object;
			// List.remove uses Contact.equals and drops only the first equal entry.
			recipients.remove(contact);
		}

		// Add contact token
		@Override
		public void onTokenAdded(Object object) {
			Contact contact = (Contact) object;
			recipients.add(contact);
		}

		/**********
		 * Loaders *
		 ***********/

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Loader id 0 is the only loader here; its cursor holds the contacts of the invoice's
			// client.
			return HarvestContentProvider.contactsForClient(
					getActivity(), invoice.getClientId()
			);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			Log.d("JG", "onLoadFinished data size = "+data.getCount());
			ArrayList<Contact> contacts = new ArrayList<>();
			// Cupboard maps each cursor row to a Contact, keeping cursor order.
			for (Contact contact : nl.qbusict.cupboard.CupboardFactory.cupboard()
					.withCursor(data)
					.iterate(Contact.class)) {
				contacts.add(contact);
				Log.d("JG", "contact = "+contact.email);
			}
			updateContactAdapter(contacts);

		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			updateContactAdapter(new ArrayList<>());
		}

		/**********
		 * Events *
		 **********/

		@Subscribe
		public void onNewInvoiceMessageRequested(MessageResult result) {
			// isAdded drops results that land after detach, and the request-code check discards
			// results of requests queued elsewhere.
			if (isAdded() && result.requestCode == requestId) {
				if (result.success) {
					invoiceMessage = result.message;
					if (invoiceMessage.body != null) {
						// Carriage returns are stripped so CRLF line breaks show as single
						// newlines in the editor.
						bodyEditText.setText(invoiceMessage.body.replaceAll("\r", ""));
					}
					showSendProgress(false);
					// Set only once the draft is loaded: focusing the recipient field while no
					// token is chosen opens the suggestion list.
					contactsView.setOnFocusChangeListener((view, hasFocus) -> {
						if (hasFocus && recipients.size() == 0) {
							contactsView.showDropDown();
						}
					});
					// If there's only one contact, select it as a convenience
					if (contactAdapter != null && contactAdapter.getCount() == 1) {
						contactsView.addObject(contactAdapter.getItem(0));
					}
				} else {
					handleResult(result, false);
				}
			}
		}

		@Subscribe
		public void onInvoiceMessageSent(ActionResult result) {
			if (isAdded() && result.requestCode == requestId) {
				if (result.success) {
					// Reload invoice
					RequestQueueHolder.getRequestQueue().addJobInBackground(
							new InvoiceDownloadTask(invoice._id, requestId)
					);
				} else {
					showSendProgress(false);
					handleResult(result, false);

				}
			}
		}

		@Subscribe
		public void onInvoiceFetched(InvoiceResult result) {
			// Matching is by invoice id, not request code, so any InvoiceResult for this invoice
			// received while resumed ends the screen.
			if (isAdded() && invoice._id.longValue() == result.invoiceId) {
				if (result.success) {
					finishWithInvoice(true, result.invoice);
				} else {
					finishWithInvoice(false, null);
				}
			}
		}


		/**************
		 * Life Cycle *
		 **************/

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retaining the instance keeps invoiceMessage and recipients across configuration
			// changes, so onActivityCreated does not fetch the draft again.
			setRetainInstance(true);
			invoice = Invoice.fromBundle("INVOICE", getArguments());
			messageType = getArguments().getInt("MESSAGE_TYPE");
			HarvestApplication.getCurrentAccount();
		}

		@Override
		public View onCreateView(LayoutInflater inflater,
								 ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_invoice_compose_message, container, false);
			contactsView = (ContactsCompletionView) rootView.findViewById(R.id.to);
			bodyFlipper = (ViewFlipper) rootView.findViewById(R.id.body_flipper);
			bodyEditText = (EditText) rootView.findViewById(R.id.body);
			attachPdfCheckBox = (CheckBox) rootView.findViewById(R.id.attach_pdf);
			// The PDF attachment starts checked.
			attachPdfCheckBox.setChecked(true);
			sendButton = (Button) rootView.findViewById(R.id.send_btn);
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendMessage();
				}
			});
			setupRecipientInput();
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			updateTitle();
			// A fragment with no draft yet fetches one; a retained fragment whose draft is already
			// loaded just shows the form.
			if (invoiceMessage == null) {
				showSendProgress(true);
				RequestQueueHolder.getRequestQueue().addJobInBackground(
						new InvoiceMessageTask(this.invoice._id, messageType, requestId)
				);
			} else {
				showSendProgress(false);
			}
		}

	}

	/**********
	 * Adapters*
	 **********/

	private static class ContactTokenAdapter extends FilteredArrayAdapter<Contact> {

		LayoutInflater inflater;

		public ContactTokenAdapter(Context context, ArrayList<Contact> contacts) {
			// Resource id 0 is passed because getView inflates its own two-line row layout.
			super(context, 0, contacts);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		protected boolean keepObject(Contact object, String constraint) {
			String filterString = constraint.toLowerCase();
			if (object.email == null) {
				return false;
			}
			return (object.getFullName().toLowerCase().startsWith(filterString)
					|| object.email.toLowerCase().startsWith(filterString));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled; a layout is inflated only when no view is passed in.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.simple_dropdown_item_2line, parent, false);
			}

			Contact contact = getItem(position);

			((TextView) convertView.findViewById(android.R.id.text1)).setText(contact.getFullName());
			((TextView) convertView.findViewById(android.R.id.text2)).setText(contact.email);

			return convertView;
		}
	}

	/**
	 * Launched for a result so the caller gets the outcome back under requestCode.
	 */
	public static void start(Activity activity, Invoice invoice, int messageType, int requestCode) {
		Intent intent = new Intent(activity, InvoiceComposeMessageActivity.class);
		Bundle bundle = new Bundle();
		invoice.toBundle("INVOICE", bundle);
		bundle.putInt("MESSAGE_TYPE", messageType);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toolbar_fragment_container);

		Bundle bundle = getIntent().getExtras();
		Invoice invoice = Invoice.fromBundle("INVOICE", bundle);
		int messageType = bundle.getInt("MESSAGE_TYPE");

		// Only the first creation adds the fragment; after recreation the fragment manager
		// restores the existing one.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.container, ComposeMessageFragment.newInstance(invoice, messageType));
			ft.commit();
		}
	}
}
