/*
 * Shows one invoice and lets an admin act on it. The activity works out which invoice to show from
 * its extras or from a deep-link URI, hosts a detail fragment, and passes results from child
 * screens back to that fragment through InvoiceResultListener. The fragment gets its invoice from
 * its arguments, from saved state or from a cursor loader keyed by id. On resume it queues a
 * download job and listens on the event bus for fetch and action results, and each arrival rebinds
 * the views and recomputes which menu items are visible. Status actions go through sendAction,
 * which records a request code so that only the matching ActionResult is handled; a successful
 * action triggers another download that carries the same code.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.fenvirio.R;
import com.fenvirio.db.HarvestContentProvider;
import com.fenvirio.models.Account;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.v2.Invoice;
import com.fenvirio.models.v2.InvoiceAction;
import com.fenvirio.models.v2.InvoiceHistory;
import com.fenvirio.models.v2.InvoiceMessage;

import com.squareup.otto.Subscribe;

import app.model.ActionResult;
import app.model.InvoiceResult;
import api.request.NetworkHelper;
import app.sync.tasks.ContactSyncTask;
import app.sync.tasks.InvoiceActionTask;
import app.sync.tasks.InvoiceDownloadTask;
import app.helper.AccountSession;
import app.helper.AnalyticsTracker;
import app.helper.DeveloperMode;
import app.helper.InputFormatter;
import app.helper.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class InvoiceActivity extends ToolbarActivity {

    /**
     * Bus subscriptions are live only between onResume and onPause, so results posted while the
     * fragment is paused are not delivered to it.
     */
    public static class InvoiceDetailFragment extends SnackbarFragment
        implements InvoiceResultListener, LoaderManager.LoaderCallbacks<Cursor> {

        View progressView;
        View contentView;
        TextView dueView;
        TextView amountView;
        TextView statusView;
        WebView webView;
        View activityView;
        TextView headingView;
        TextView actionView;

        Menu menu;
        MenuItem sendItem;
        MenuItem recordPaymentItem;
        MenuItem markDraftItem;
        MenuItem markSentItem;
        MenuItem writeOffItem;
        MenuItem reopenItem;

        /**
         * Set in onCreate, either from the invoice object or from the INVOICE_ID argument. It keys
         * the loader, the download job and the filter in onInvoiceFetched.
         */
        private long invoiceId;

        private Invoice invoice;
        /**
         * Becomes true only after a successful InvoiceResult. Because it is saved in instance
         * state, a recreated fragment skips the download in onResume.
         */
        private boolean invoiceFetched;
        /**
         * Code of the most recent sendAction call. onInvoiceMessageSent drops any ActionResult
         * whose requestCode differs, and the value survives recreation through saved state.
         */
        private int requestId;

        private Account account;
        private InputFormatter moneyFormatter;

        private void markDraft() {
            AnalyticsTracker.trackEvent(getActivity(), "invoice_marked_draft", "ui_action");
            // The string is the action name handed to InvoiceAction; null means no notes go with
            // it.
            sendAction("draft", null);
        }

        private void markSent() {
            AnalyticsTracker.trackEvent(getActivity(), "invoice_marked_sent", "ui_action");
            sendAction("send", null);
        }

        private void recordPayment() {
            // Request code 1 is one of the codes InvoiceActivity.onActivityResult routes back to
            // onInvoiceResult.
            InvoiceRecordPaymentActivity.start(getActivity(), invoice, 1);
        }

        private void reopen() {
            AnalyticsTracker.trackEvent(getActivity(), "invoice_reopened", "ui_action");
            sendAction("re-open", null);
        }

        private void sendInvoice() {
            // Message kind depends on the invoice state: paid first, then late
            int messageType = InvoiceMessage.TYPE_NORMAL;
            if (invoice.isPaid()) {
                messageType = InvoiceMessage.TYPE_THANK_YOU;
            } else if (invoice.isLate()) {
                messageType = InvoiceMessage.TYPE_REMINDER;
            }
            // Request code 0 is also routed back through the activity's onActivityResult, so the
            // invoice refreshes after a message is composed.
            InvoiceComposeMessageActivity.start(getActivity(), invoice, messageType, 0);
        }

        private void showWriteOffDialog() {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View layout = inflater.inflate(R.layout.alert_dialog_edittext, null);
            final EditText editText = (EditText)layout.findViewById(R.id.name_edit);

            AlertDialog.Builder builder = ViewUtils.createDialogBuilder(getActivity());
            builder.setTitle(R.string.write_off);
            builder.setMessage(R.string.notes);
            builder.setView(layout);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    AnalyticsTracker.trackEvent(getActivity(), "invoice_written_off", "ui_action");

                    String message = editText.getText().toString();
                    // An empty field is passed on as null, just like the other actions that carry
                    // no notes, rather than as an empty string.
                    String notes = TextUtils.isEmpty(message) ? null : message;
                    sendAction("close", notes);
                }
            });

            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        }

        /**
         * Either the whole invoice is bundled, or only its id is. onCreate looks for the bundled
         * invoice first and falls back to loading the invoice by id.
         */
        public static InvoiceDetailFragment newInstance(Invoice invoice, long invoiceId) {
            InvoiceDetailFragment f = new InvoiceDetailFragment();
            Bundle args = new Bundle();

            if (invoice != null) {
                invoice.toBundle("INVOICE", args);
            } else {
                args.putLong("INVOICE_ID", invoiceId);
            }

            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);

            invoice = Invoice.fromBundle("INVOICE", getArguments());

            account = HarvestApplication.getCurrentAccount();
            moneyFormatter = new InputFormatter(account);

            // Saved state is read after the arguments, so it takes precedence. This restores the
            // most recently fetched invoice and the pending request code.
            if (savedInstanceState != null) {
                invoiceFetched = savedInstanceState.getBoolean("INVOICE_FETCHED");
                requestId = savedInstanceState.getInt("REQUEST_ID");

                invoice = Invoice.fromBundle("INVOICE", savedInstanceState);
            }

            if (invoice != null) {
                invoiceId = invoice._id;
            } else {
                // No invoice object is available, so loader 0 reads the local row for invoiceId,
                // and onLoadFinished fills in the invoice.
                invoiceId = getArguments().getLong("INVOICE_ID");
                getLoaderManager().initLoader(0, null, this);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_invoice, container, false);

            progressView = v.findViewById(R.id.progress);
            contentView = v.findViewById(R.id.content);
            dueView = (TextView) v.findViewById(R.id.due);
            amountView = (TextView) v.findViewById(R.id.amount);
            statusView = (TextView) v.findViewById(R.id.status);

            webView = (WebView) v.findViewById(R.id.web_view);

            // WebView debugging is switched on only when the application's customDomainEnabled
            // flag is set.
            if (HarvestApplication.customDomainEnabled) {
                DeveloperMode.enableWebDebugging(webView);
            }

            activityView = v.findViewById(R.id.activity);
            headingView = (TextView) v.findViewById(R.id.heading);
            actionView = (TextView) v.findViewById(R.id.action);

            return v;
        }

        @Override
        public void onResume() {
            super.onResume();
            BusHolder.bus().register(this);

            // Fetch a fresh copy unless one was already loaded
            if (!invoiceFetched) {
                // The job is queued with request code 0. Its InvoiceResult is matched by
                // invoiceId, not by request code.
                RequestQueueHolder.getRequestQueue().addJobInBackground(new InvoiceDownloadTask(invoiceId, 0));
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("INVOICE_FETCHED", invoiceFetched);
            outState.putInt("REQUEST_ID", requestId);

            if (invoice != null) {
                invoice.toBundle("INVOICE", outState);
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.invoice, menu);
            // Kept so that setLoading can disable the actions group while an action is pending.
            this.menu = menu;

            sendItem = menu.findItem(R.id.send);
            recordPaymentItem = menu.findItem(R.id.record_payment);
            markDraftItem = menu.findItem(R.id.mark_draft);
            markSentItem = menu.findItem(R.id.mark_sent);
            writeOffItem = menu.findItem(R.id.write_off);
            reopenItem = menu.findItem(R.id.reopen);
            menu.findItem(R.id.view_history);

            // Called both here and in onActivityCreated because either the menu or the invoice can
            // be ready first. updateMenuItems returns early until both exist.
            updateMenuItems();

            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.mark_draft:
                    markDraft();
                    return true;
                case R.id.mark_sent:
                    markSent();
                    return true;
                case R.id.record_payment:
                    recordPayment();
                    return true;
                case R.id.reopen:
                    reopen();
                    return true;
                case R.id.send:
                    sendInvoice();
                    return true;
                case R.id.view_history:
                    // Request code 2 matches the case in InvoiceActivity.onActivityResult that
                    // reports a changed invoice back to this fragment.
                    InvoiceHistoryActivity.start(getActivity(), invoice, 2);
                    return true;
                case R.id.write_off:
                    showWriteOffDialog();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Applies the bundled or restored invoice to the views straight away. If the invoice
            // is still loading, both calls return early.
            updateMenuItems();
            bindInvoice();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return HarvestContentProvider.invoiceById(getActivity(), invoiceId);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Maps the cursor row to an Invoice. If this yields null, updateMenuItems and
            // bindInvoice both return at their null checks.
            invoice = nl.qbusict.cupboard.CupboardFactory.cupboard().withCursor(cursor).get(Invoice.class);

            updateMenuItems();
            bindInvoice();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

        @Subscribe
        public void onInvoiceFetched(InvoiceResult result) {
            // Results for other invoices, or ones arriving after the fragment is detached, are
            // ignored.
            if (!isAdded() || invoiceId != result.invoiceId) {
                return;
            }

            // Also ends the loading state that sendAction started, because a successful action
            // leads to a download whose result arrives here.
            setLoading(false);

            if (result.success) {
                invoiceFetched = true;
                invoice = result.invoice;

                updateMenuItems();
                bindInvoice();

                // After a successful fetch, the invoice's client contact is synced in the
                // background.
                RequestQueueHolder.getRequestQueue().addJobInBackground(new ContactSyncTask(invoice.getClientId()));
            } else {
                handleResult(result, false);
            }
        }

        @Subscribe
        public void onInvoiceMessageSent(ActionResult actionResult) {
            // Only the result of the latest action counts; a result with any other code is
            // dropped.
            if (!isAdded() || actionResult.requestCode != requestId) {
                return;
            }

            if (actionResult.success) {
                // Reload the invoice so the new state is shown
                RequestQueueHolder.getRequestQueue().addJobInBackground(new InvoiceDownloadTask(invoice._id, requestId));
            } else {
                // On success, loading stays on until the follow-up download reaches
                // onInvoiceFetched.
                setLoading(false);
                handleResult(actionResult, false);
            }
        }

        /**
         * Called by InvoiceActivity.onActivityResult for request codes 0 to 2. A failure leaves
         * the current invoice in place and shows the stale-data message.
         */
        @Override
        public void onInvoiceResult(boolean success, Invoice invoice) {
            if (success) {
                this.invoice = invoice;

                updateMenuItems();
                bindInvoice();
            } else {
                showStaleDataMessage();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            BusHolder.bus().unregister(this);
        }

        /**
         * Example: for an admin with an open invoice that is not partially paid, send, record
         * payment, mark draft and write off are visible. For a paid invoice, only send is visible.
         * For a non-admin, every item listed here is hidden.
         */
        private void updateMenuItems() {
            if (invoice == null || sendItem == null) {
                return;
            }

            boolean sendVisible = false;
            boolean recordPaymentVisible = false;
            boolean showIfCreator = false;

            if (!account.isAdmin()) {
                sendVisible = false;
                recordPaymentVisible = false;
                showIfCreator = false;
            } else if (invoice.isWrittenOff()) {
                sendVisible = false;
                recordPaymentVisible = false;
                showIfCreator = true;
            } else if (invoice.isPaid()) {
                sendVisible = true;
                recordPaymentVisible = false;
                showIfCreator = false;
            } else {
                sendVisible = true;
                recordPaymentVisible = true;
                showIfCreator = true;
            }

            sendItem.setVisible(sendVisible);
            recordPaymentItem.setVisible(recordPaymentVisible);

            // The four status items are reset first, so a visibility left over from an earlier
            // invoice state never carries over.
            markDraftItem.setVisible(false);
            markSentItem.setVisible(false);
            writeOffItem.setVisible(false);
            reopenItem.setVisible(false);

            // Partially paid and open are tested before written off. A written-off invoice
            // therefore shows reopen only if neither of the earlier checks matches it.
            if (showIfCreator) {
                if (invoice.isPartiallyPaid()) {
                    writeOffItem.setVisible(true);
                } else if (invoice.isOpen()) {
                    markDraftItem.setVisible(true);
                    writeOffItem.setVisible(true);
                } else if (invoice.isWrittenOff()) {
                    reopenItem.setVisible(true);
                } else {
                    // Any remaining state, such as a draft, offers only mark sent.
                    markSentItem.setVisible(true);
                }
            }
        }

        private void bindInvoice() {
            // Needs a non-null invoice and an attached fragment, because the method reads the host
            // activity, its resources and the views inflated in onCreateView.
            if (invoice == null || !isAdded()) {
                return;
            }

            contentView.setVisibility(View.VISIBLE);

            // The cast assumes the host is an AppCompatActivity with a support action bar set.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setTitle(invoice.number);

            dueView.setText(invoice.getDisplayDueDate(getActivity()));
            dueView.setTextColor(invoice.getDisplayStatusColor(getResources(), false));

            // The formatter comes from the current account and formats only the number; the
            // invoice's currency symbol is put in front of it.
            amountView.setText(invoice.currencySymbol + moneyFormatter.formatDecimal(invoice.dueAmount));

            statusView.setText(invoice.getDisplayStatus());
            // The first element of the pair is a background drawable resource and the second is a
            // color resource id, which is resolved through getResources.
            Pair<Integer, Integer> resources = invoice.getStatusBadgeResource();
            statusView.setBackgroundResource(resources.first);
            statusView.setTextColor(getResources().getColor(resources.second));

            showLatestActivity();
            loadWebView();
        }

        private void showLatestActivity() {
            // Summary invoices, and invoices with an empty history, leave the activity section
            // untouched. Entry 0 is treated as the latest activity.
            if (invoice.isSummary() || invoice.history.size() == 0) {
                return;
            }

            InvoiceHistory history = invoice.history.get(0);

            final InvoiceHistoryAdapter.ViewHolder viewHolder = new InvoiceHistoryAdapter.ViewHolder();
            // The activity row reuses the history adapter's view holder and binding, so it looks
            // the same as a row on the history screen.
            viewHolder.initViews(activityView);

            InvoiceHistoryAdapter.bindView(getActivity(), moneyFormatter, viewHolder, invoice, history);

            headingView.setVisibility(View.VISIBLE);
            headingView.setText(getString(R.string.latest_activity));

            actionView.setVisibility(View.VISIBLE);
            actionView.setText(getString(R.string.view_history));
            activityView.setClickable(true);
            activityView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InvoiceHistoryActivity.start(getActivity(), invoice, 2);
                }
            });
        }

        private void loadWebView() {
            Map<String, String> headers = new HashMap<>();
            // This header goes with the page request, marking it as coming from the in-app
            // WebView.
            headers.put("X-Example-WebView-Client", "true");

            // With no network, or if the fragment is detached, nothing is loaded and the WebView
            // keeps whatever it already shows.
            if (isAdded() && NetworkHelper.isNetworkAvailable(getActivity())) {
                webView.loadUrl(invoice.getClientAccessUrl(account.getSubdomain()), headers);
            }
        }

        private void setLoading(boolean loading) {
            // INVISIBLE rather than GONE keeps the progress view's layout space, so the content
            // does not shift.
            progressView.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);

            if (menu != null) {
                // Disabling the whole actions group stops another action from being issued while
                // one is in flight.
                menu.setGroupEnabled(R.id.actions, !loading);
            }
        }

        private void sendAction(String action, String message) {
            // Each action gets a new code. Overwriting requestId means that the result of any
            // earlier action still pending is ignored.
            requestId = newRequestCode();
            setLoading(true);

            InvoiceAction invoiceAction = new InvoiceAction(action, message);

            RequestQueueHolder.getRequestQueue().addJobInBackground(
                new InvoiceActionTask(invoice._id, invoiceAction, requestId));
        }
    }

    /**
     * Lets the activity pass child-screen results to the fragment without depending on the
     * fragment's concrete type.
     */
    private interface InvoiceResultListener {
        public void onInvoiceResult(boolean success, Invoice invoice);
    }

    /**
     * Parses the last path segment of the data URI. A URI ending in /123 yields 123. A missing
     * URI, a missing segment or a non-numeric segment gives null, because Long.valueOf throws
     * NumberFormatException for both null and non-numeric input.
     */
    private Long parseInvoiceIdFromIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String idString = uri.getLastPathSegment();
            try {
                return Long.valueOf(idString);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Assigned at the end of onCreate to the fragment that was added or restored.
     */
    private InvoiceResultListener resultListener;

    /**
     * Carries only the id, so the fragment loads the invoice from the content provider.
     */
    public static Intent createIntent(Context context, long invoiceId) {
        Intent intent = new Intent(context, InvoiceActivity.class);
        Bundle args = new Bundle();
        args.putLong("INVOICE_ID", invoiceId);
        intent.putExtras(args);
        return intent;
    }

    /**
     * Carries the full invoice, so the fragment can bind without loading.
     */
    public static void start(Context context, Invoice invoice) {
        Intent intent = new Intent(context, InvoiceActivity.class);
        Bundle args = new Bundle();
        invoice.toBundle("INVOICE", args);
        intent.putExtras(args);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Codes 0, 1 and 2 are the ones the fragment uses for the compose, record-payment and
        // history screens.
        switch (requestCode) {
            case 0:
            case 1:
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK the intent is expected to carry the updated invoice as JSON
                    // under INVOICE.
                    Invoice invoice = Invoice.fromJson(intent.getStringExtra("INVOICE"));
                    resultListener.onInvoiceResult(true, invoice);
                } else {
                    // A result that is not OK and has no ERROR extra, such as a plain cancel, is
                    // silently ignored.
                    boolean error = intent != null && intent.getBooleanExtra("ERROR", false);
                    if (error) {
                        resultListener.onInvoiceResult(false, null);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_toolbar_fragment_container);
        setTitle(R.string.invoice);
        getWindow().setBackgroundDrawableResource(R.color.white);

        Bundle args = getIntent().getExtras() != null ? getIntent().getExtras() : Bundle.EMPTY; // a link has no extras
        Invoice invoice = Invoice.fromBundle("INVOICE", args);
        long invoiceId = args.getLong("INVOICE_ID");

        // Having neither an invoice nor an id means the activity was opened from a link. The user
        // must be signed in before the URI is parsed, and onCreate returns without adding the
        // fragment if ensureSignedIn reports false.
        if (invoice == null && invoiceId == 0) {
            if (!AccountSession.ensureSignedIn(this)) {
                return;
            }

            Long id = parseInvoiceIdFromIntent(getIntent());
            HarvestLog.logi("deeplink = " + id);
            if (id != null) {
                // The activity finishes if checkDeepLinkAccount returns false. If no id can be
                // parsed, invoiceId stays 0 and the fragment is still created with it.
                if (checkDeepLinkAccount(this)) {
                    invoiceId = id;
                } else {
                    finish();
                    return;
                }
            }
        }

        InvoiceDetailFragment fragment;
        // The fragment is added only on the first creation. After recreation the fragment manager
        // restores it, and it is found by the same INVOICE tag.
        if (savedInstanceState == null) {
            fragment = InvoiceDetailFragment.newInstance(invoice, invoiceId);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, fragment, "INVOICE");
            transaction.commit();
        } else {
            fragment = (InvoiceDetailFragment) getSupportFragmentManager().findFragmentByTag("INVOICE");
        }

        resultListener = fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation goes through launchWithFragment with this intent and the code 2,
                // not through the default handling.
                launchWithFragment(this, getIntent(), 2);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the screen view on every resume, not only when the activity is first created.
        AnalyticsTracker
            .trackActivityScreen(getString(R.string.invoice), this);
    }
}
