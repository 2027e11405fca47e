/*
 * Drives the invoice screens end to end under Robolectric against the fake server. Each test signs
 * in, edits the server's JSON state where the scenario needs it, and acts on real views: the
 * drawer, the pager lists, the options menu, dialogs and forms. It then checks both the text on
 * screen and the server's stored invoice. Server state is read through `invoice`, which copies the
 * matching object while holding the server's monitor. Some tests hold that same monitor around
 * steps that must finish before the server answers. Screens started for a result hand it back to
 * their caller through `returnResult`.
 */
package com.fenvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenvirio.app.DrawerAdapter;
import com.fenvirio.app.Harvest;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.InvoiceActivity;
import com.fenvirio.app.InvoiceComposeMessageActivity;
import com.fenvirio.app.InvoiceHistoryActivity;
import com.fenvirio.app.InvoiceRecordPaymentActivity;
import com.fenvirio.app.InvoiceViewMessageActivity;
import com.fenvirio.app.WelcomeActivity;
import com.fenvirio.views.ContactsCompletionView;

import app.sync.tasks.InvoiceDownloadTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Invoices of the current version, through the real screens against the server replacement. */
public class InvoicesTest extends AppTestCase {
    @Test
    public void theInvoiceListShowsOpenInvoicesWithTheOutstandingTotal() {
        // signIn gives back the main screen, and openInvoices taps the drawer's invoices entry to
        // reach the tabbed pager.
        Harvest main = signIn("jane@acme.test", "timesheet1");
        ViewPager pager = openInvoices(main);
        assertEquals(2, pager.getAdapter().getCount()); // jane is an admin: open and closed tabs
        RecyclerView open = list(pager, 0);
        // Rows are read by position below, so both open invoices must be bound before any row is
        // indexed.
        waitFor(() -> open.getChildCount() == 2);
        View header = pager.getChildAt(0).findViewById(R.id.header);
        TextView total = header.findViewById(R.id.header_total);
        // The header total fills in after the list loads. Waiting for non-empty text avoids
        // comparing against the blank first state.
        waitFor(() -> total.getText().length() > 0);
        assertEquals("$1,200.00", total.getText().toString()); // drafts are not outstanding
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("1002", text(open, 0, R.id.number)); // newest issued first
        assertEquals("Initech", text(open, 0, R.id.client_name));
        assertEquals("Not sent yet", text(open, 0, R.id.due));
        assertEquals("$1,200.00", text(open, 1, R.id.amount));
        // The exact number of days late depends on today's date, so only the suffix is checked.
        assertTrue(text(open, 1, R.id.due).endsWith(" days late"));
        // list() moves the pager to the second page first, so the closed tab's view exists before
        // it is searched.
        RecyclerView closed = list(pager, 1);
        assertEquals("Paid on Wed, 20 Dec 2023", text(closed, 0, R.id.due));
        assertEquals("$500.00", text(closed, 0, R.id.amount)); // the whole amount once closed
    }

    @Test
    public void aRowOpensTheInvoiceWithItsDetailAndClientContacts() {
        Harvest main = signIn("jane@acme.test", "timesheet1");
        RecyclerView open = list(openInvoices(main), 0);
        waitFor(() -> open.getChildCount() == 2);
        // Rows are newest issued first, so child 1 is the older open invoice, number 1001.
        open.getChildAt(1).performClick();
        InvoiceActivity invoice = waitForStart(InvoiceActivity.class);
        // Waiting until client 11's contact is stored locally means the invoice's follow-up fetch
        // has finished before the views are read.
        waitFor(() -> count("select count(*) from Contact where clientId = 11") == 1);
        assertEquals("1001", invoice.getActionBar().getTitle());
        assertEquals("$1,200.00", text(invoice, R.id.amount));
        assertEquals("Late", text(invoice, R.id.status)); // due in 2024, still open
        assertEquals(View.VISIBLE, invoice.findViewById(R.id.content).getVisibility());
        // The web view loads the client-facing page for this invoice, on the account's subdomain
        // and the fake server's port.
        assertEquals("http://acme.tracker.test:" + server.port() + "/client/invoices/k61globex",
                Shadows.shadowOf((WebView) invoice.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void stateActionsChangeTheInvoiceOnTheServerAndRefreshTheScreen() {
        // openInvoice waits for the status text, so the options menu already reflects the loaded
        // draft.
        InvoiceActivity screen = openInvoice(62); // a draft
        // select asserts that the item is visible and enabled before firing it, so an action
        // hidden in the current state fails here.
        select(screen, R.id.mark_sent);
        waitFor(() -> "Sent".equals(text(screen, R.id.status)));
        // The server's copy is checked as well as the screen, proving that the request was sent
        // and not only shown.
        assertEquals("sent", invoice(62).get("status").getAsString());

        select(screen, R.id.write_off);
        // The text typed into the write-off dialog's field is the reason that is expected in the
        // server's history below.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.name_edit)).setText("Client went bust");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Written-off".equals(text(screen, R.id.status)));
        assertEquals("closed", invoice(62).get("state").getAsString());
        assertTrue(invoice(62).get("history").toString().contains("Client went bust"));

        // The order reopen, then mark_draft, walks the invoice from closed to sent to draft.
        // select fails if either item is hidden in the state just reached.
        select(screen, R.id.reopen);
        waitFor(() -> "Sent".equals(text(screen, R.id.status)));
        select(screen, R.id.mark_draft);
        waitFor(() -> "Draft".equals(text(screen, R.id.status)));
        assertEquals("draft", invoice(62).get("state").getAsString());
        assertEquals("Invoice marked draft by Jane Roe", text(screen, R.id.description)); // the latest activity
    }

    @Test
    public void aRecordedPaymentLowersTheAmountDueOnTheServerAndTheInvoiceScreen() {
        // Invoice 61 is open with 1,200.00 due, the starting value checked in the payment form.
        InvoiceActivity screen = openInvoice(61);
        select(screen, R.id.record_payment);
        InvoiceRecordPaymentActivity payment = waitForStart(InvoiceRecordPaymentActivity.class);
        assertEquals("Record payment", payment.getTitle().toString());
        assertTrue(shows(payment, "Amount") && shows(payment, "Payment date") && shows(payment, "Notes")); // the labels
        // Only the end of the text is compared, so any currency prefix in front of the amount is
        // allowed.
        assertTrue(text(payment, R.id.amount).endsWith("1,200.00")); // starts at the amount due
        type(payment, R.id.amount, "200");
        type(payment, R.id.notes, "Cheque 118");
        click(payment, R.id.save_btn);
        // The form finishes itself once the server accepts the payment, so isFinishing marks that
        // the request has completed.
        waitFor(payment::isFinishing);
        // 1,200.00 due minus the 200 typed leaves 1,000.00. The delta absorbs floating-point
        // rounding.
        assertEquals(1000.0, invoice(61).get("due_amount").getAsDouble(), 0.001);
        JsonObject paid = invoice(61).getAsJsonArray("payments").get(0).getAsJsonObject();
        assertEquals("Cheque 118", paid.get("notes").getAsString());
        // No date was typed, so the payment date is expected to be today by the device clock.
        assertEquals(LocalDate.now().toString(), paid.get("paid_date").getAsString());
        // The invoice screen refreshes from the form's result only once returnResult delivers that
        // result to it.
        returnResult(payment, screen);
        assertEquals("$1,000.00", text(screen, R.id.amount));
        assertEquals("Latest activity", text(screen, R.id.heading));
        assertEquals("$200.00 payment recorded by Jane Roe", text(screen, R.id.description));
    }

    @Test
    public void aMessageToTheClientContactIsSentAndHeldByTheServer() {
        InvoiceActivity screen = openInvoice(61); // late, so a reminder
        // The client's contact is stored locally first, so the compose screen can offer it as a
        // recipient.
        waitFor(() -> count("select count(*) from Contact where clientId = 11") == 1);
        InvoiceComposeMessageActivity compose;
        synchronized (server) { // holds the template back until the client's contacts are loaded
            select(screen, R.id.send);
            compose = waitForStart(InvoiceComposeMessageActivity.class);
            ContactsCompletionView to = compose.findViewById(R.id.to);
            // One entry in the recipient adapter shows that the single contact is offered before
            // the monitor is released and the template arrives.
            waitFor(() -> to.getAdapter() != null && to.getAdapter().getCount() == 1);
        }
        waitFor(() -> text(compose, R.id.body).startsWith("This is a reminder"));
        // The reminder template ends with the amount due, which is 1,200.00 for this invoice.
        assertTrue(text(compose, R.id.body).endsWith(" Amount due: $1,200.00"));
        // The typed text replaces the template. The stored message body below is exactly what was
        // typed.
        type(compose, R.id.body, "Please pay soon.");
        click(compose, R.id.send_btn);
        waitFor(compose::isFinishing);
        JsonObject message = invoice(61).getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("Reminder: invoice #1001 is due", message.get("subject").getAsString());
        assertEquals("Please pay soon.", message.get("body").getAsString());
        // Recipients are stored as name and address pairs. The sole contact was filled in without
        // any typing.
        assertEquals("[[\"Hank Scorpio\",\"hank@globex.test\"]]", message.get("recipients").toString());
        assertTrue(message.get("reminder").getAsBoolean());
        returnResult(compose, screen);
        assertEquals("Message sent by Jane Roe", text(screen, R.id.description));
    }

    @Test
    public void theHistoryOpensAMessageAndRemovesAPayment() {
        // Index 2 of the server's invoice list is invoice 63, and its history entry 1 is the
        // message that is opened below.
        JsonArray history63 = server.state().getAsJsonArray("invoices").get(2).getAsJsonObject().getAsJsonArray("history");
        JsonObject bare = history63.get(1).getAsJsonObject().deepCopy();
        // Appending the copy gives three history rows, one of them a message whose data field is
        // absent.
        bare.remove("data"); // an older message listed without its data
        history63.add(bare);
        InvoiceActivity screen = openInvoice(63); // paid, with a payment and a message
        select(screen, R.id.view_history);
        InvoiceHistoryActivity history = waitForStart(InvoiceHistoryActivity.class);
        assertEquals("Invoice history", history.getTitle().toString());
        ListView rows = history.findViewById(android.R.id.list);
        // The three rows are the payment, the message, and the appended message copy.
        waitFor(() -> rows.getChildCount() == 3);

        // Position 1 is the message row. Its data supplies the subject, the recipients and the
        // body shown on the message screen.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        InvoiceViewMessageActivity message = waitForStart(InvoiceViewMessageActivity.class);
        assertEquals("Invoice #1000 from Acme", text(message, R.id.subject));
        assertEquals("To: hank@globex.test", text(message, R.id.recipients));
        assertEquals("Please find invoice #1000 attached.", text(message, R.id.body));

        // Position 0 is the payment. Tapping it asks for confirmation, and the positive button
        // removes the payment on the server.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals(0, invoice(63).getAsJsonArray("payments").size());
        // Back finishes the history screen with its result. The refreshed invoice then shows the
        // full 500.00 with the payment gone.
        history.onBackPressed();
        returnResult(history, screen);
        assertEquals("$500.00", text(screen, R.id.amount));
    }

    @Test
    public void scrollingToTheEndOfTheListFetchesTheNextPage() {
        JsonArray invoices = server.state().getAsJsonArray("invoices");
        // Ids 100 through 157 add 58 copies of the first invoice. With the two open invoices
        // already on the server, that makes 60 open.
        for (int id = 100; id < 158; id++) { // 60 open invoices in all
            JsonObject copy = invoices.get(0).getAsJsonObject().deepCopy();
            copy.addProperty("id", id);
            copy.addProperty("number", String.valueOf(id));
            // The shared older issue date sorts every copy below the existing invoices, which are
            // newest first.
            copy.addProperty("issued_at", "2023-01-01");
            invoices.add(copy);
        }
        RecyclerView open = list(openInvoices(signIn("jane@acme.test", "timesheet1")), 0);
        waitFor(() -> open.getChildCount() > 0);
        // Only 50 non-paid invoices are stored after the first load, so the first page holds 50.
        assertEquals(50, count("select count(*) from Invoice where state <> 'paid'"));
        // A scroll far past the end of the list reaches the last row, which asks for the next
        // page.
        open.scrollBy(0, 100000);
        waitFor(() -> count("select count(*) from Invoice where state <> 'paid'") == 60);
        // Each poll scrolls again, because the second page's rows are appended below those already
        // shown. The wait ends when the last row is number 100.
        waitFor(() -> {
            open.scrollBy(0, 100000);
            View last = open.getChildAt(open.getChildCount() - 1);
            return last != null && "100".equals(((TextView) last.findViewById(R.id.number)).getText().toString());
        }); // the oldest invoice is the last row
    }

    @Test
    public void pullingToRefreshShowsTheServersChangesWithATotalPerCurrency() {
        ViewPager pager = openInvoices(signIn("jane@acme.test", "timesheet1"));
        RecyclerView open = list(pager, 0);
        TextView total = pager.getChildAt(0).findViewById(R.id.header_total);
        waitFor(() -> open.getChildCount() == 2 && total.getText().length() > 0);
        // The draft is edited while the server's monitor is held, so no answer is built from a
        // half-changed object.
        synchronized (server) { // the draft is sent from the web
            // Index 1 on the server is the draft, the row that showed "Not sent yet" in the list.
            JsonObject draft = server.state().getAsJsonArray("invoices").get(1).getAsJsonObject();
            draft.addProperty("state", "open");
            draft.addProperty("status", "sent");
        }
        // pull sends a downward drag to the refresh view, which reloads the list from the server.
        pull(pager.getChildAt(0).findViewById(R.id.refresh));
        waitFor(() -> "Sent".equals(text(open, 0, R.id.status)));
        // Once the euro draft is outstanding, the header gives one total per currency, one per
        // line: 1,200.00 USD and 800.00 EUR.
        waitFor(() -> total.getText().toString().equals("$1,200.00 USD\n€800.00 EUR"));
    }

    @Test
    public void aListTheServerFailsToSendShowsAnErrorAndTheEmptyState() {
        // The first request for open invoices is made to fail with status 500, so the list's first
        // load fails.
        server.failNext("/api/v2/invoices/open", 500, null, null);
        Harvest main = signIn("jane@acme.test", "timesheet1");
        View page = openInvoices(main).getChildAt(0);
        // The page falls back to its empty state, while the error text appears elsewhere on the
        // main screen.
        waitFor(() -> page.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals("No invoices", ((TextView) page.findViewById(R.id.empty_title)).getText().toString());
        assertTrue(shows(main, "Something went wrong. Please try again."));
    }

    @Test
    public void anInvoiceLinkOpensThatInvoiceOnlyInItsOwnAccount() {
        signIn("jane@acme.test", "timesheet1");
        // The link names the signed-in account's subdomain, so the invoice opens and loads.
        InvoiceActivity screen = launch(link("acme", 62));
        waitFor(() -> "Draft".equals(text(screen, R.id.status)));
        assertEquals("1002", screen.getActionBar().getTitle());
        // A link for another subdomain finishes the screen at once and explains why in a toast.
        assertTrue(launch(link("beta", 62)).isFinishing());
        assertEquals("This link belongs to another account. Switch to that account to open it.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProjectManagerSeesOnlyOpenInvoicesAndCanChangeNone() {
        // Membership 0 is the signed-in user. Its roles are changed before sign-in, so the app
        // receives project-manager rights only.
        JsonObject jane = server.state().getAsJsonArray("memberships").get(0).getAsJsonObject();
        jane.addProperty("is_admin", false);
        jane.addProperty("is_project_manager", true); // who can create invoices
        ViewPager pager = openInvoices(signIn("jane@acme.test", "timesheet1"));
        // The pager has a single page, the open tab, instead of the admin's two.
        assertEquals(1, pager.getAdapter().getCount());
        // Invoice 63 is opened directly by id, bypassing the list, to inspect the menu of a paid
        // invoice.
        InvoiceActivity screen = launch(InvoiceActivity.createIntent(app, 63));
        waitFor(() -> text(screen, R.id.status).length() > 0);
        // Every item that sends or changes the invoice must be hidden for this role.
        for (int id : new int[]{R.id.send, R.id.record_payment, R.id.mark_draft, R.id.mark_sent, R.id.write_off, R.id.reopen}) {
            assertFalse(Shadows.shadowOf(screen).getOptionsMenu().findItem(id).isVisible());
        }
        select(screen, R.id.view_history);
        ListView rows = waitForStart(InvoiceHistoryActivity.class).findViewById(android.R.id.list);
        // The two history rows are the payment and the message.
        waitFor(() -> rows.getChildCount() == 2);
        rows.performItemClick(rows.getChildAt(0), 0, 0); // the payment
        // Tapping the payment shows no confirmation for this role, so no dialog has been shown
        // during this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aPaymentOfNothingIsNotSentAndOneTheServerRefusesKeepsTheForm() {
        select(openInvoice(61), R.id.record_payment);
        InvoiceRecordPaymentActivity payment = waitForStart(InvoiceRecordPaymentActivity.class);
        // A zero amount is refused on the device with an alert, before any request is made.
        type(payment, R.id.amount, "0");
        click(payment, R.id.save_btn);
        assertEquals("Enter a payment amount greater than zero.", alertMessage());
        // 5000 exceeds the 1,200.00 due, so the server refuses it and its message is shown in an
        // alert.
        type(payment, R.id.amount, "5000");
        click(payment, R.id.save_btn);
        waitFor(() -> "The amount must be more than zero and no more than the amount due.".equals(alertMessage()));
        // The body flipper returns to its first child, and the form stays open with nothing
        // recorded on the server.
        waitFor(() -> ((ViewFlipper) payment.findViewById(R.id.body_flipper)).getDisplayedChild() == 0);
        assertTrue(shows(payment, "Something went wrong. Please try again."));
        assertFalse(payment.isFinishing());
        assertEquals(0, invoice(61).getAsJsonArray("payments").size());
    }

    @Test
    public void aPaidInvoiceSendsAThankYouThatNeedsValidRecipients() {
        // Removing the server's only contact leaves the recipient field empty when the compose
        // screen opens.
        server.state().getAsJsonArray("contacts").remove(0); // Globex has no contact left
        InvoiceActivity screen = openInvoice(63);
        // Recording a payment is hidden once the invoice is paid.
        assertFalse(Shadows.shadowOf(screen).getOptionsMenu().findItem(R.id.record_payment).isVisible());
        select(screen, R.id.send);
        InvoiceComposeMessageActivity compose = waitForStart(InvoiceComposeMessageActivity.class);
        // For a paid invoice the template is a thank-you rather than a reminder.
        waitFor(() -> text(compose, R.id.body).startsWith("Thank you for paying invoice #1000"));
        click(compose, R.id.send_btn);
        assertEquals("Add at least one recipient.", alertMessage());
        ContactsCompletionView to = compose.findViewById(R.id.to);
        // The comma turns the typed text into a recipient token, which is then checked as an email
        // address.
        to.append("hank");
        to.append(",");
        click(compose, R.id.send_btn);
        assertEquals("hank is not a valid email address.", alertMessage());
        // The invoice still has only the message it started with, so neither refused send reached
        // the server.
        assertEquals(1, invoice(63).getAsJsonArray("messages").size());
    }

    @Test
    public void anInvoiceArrivingAfterSignOutLeavesTheDatabaseUsableForTheNextSignIn() {
        signIn("jane@acme.test", "timesheet1");
        InvoiceActivity screen;
        // calling() with a package prefix matches every task in that package that is waiting in
        // ApiClient.execute. An empty set means the sign-in's requests have been answered.
        waitFor(() -> calling("app.sync.tasks.").isEmpty()); // the sign-in's own requests answered
        // This snapshot of threads already waiting lets the new invoice download be told apart
        // from them.
        Set<Thread> earlier = calling(InvoiceDownloadTask.class.getName()); // a previous test's, still running
        synchronized (server) { // the invoice arrives only after the sign-out
            screen = launch(InvoiceActivity.createIntent(app, 61));
            // A download thread outside the snapshot means this screen's request is waiting on the
            // server, which cannot answer while the monitor is held.
            waitFor(() -> !earlier.containsAll(calling(InvoiceDownloadTask.class.getName()))); // its request made
            // The broadcast signs the user out and brings up the welcome screen while the invoice
            // request is still unanswered.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("FORCE_TO_LOGIN"));
            waitForStart(WelcomeActivity.class);
        }
        // After the monitor is released, the late answer is handled in the signed-out app. Signing
        // in again must still work against the same database.
        waitFor(() -> text(screen, R.id.status).length() > 0); // its client's contacts are then asked for
        signIn("jane@acme.test", "timesheet1");
        assertEquals("jane@acme.test", HarvestApplication.getCurrentAccount().getEmail());
    }

    /** Signs in and opens an invoice by id, as the payment notification does; waits for the server's copy. */
    private InvoiceActivity openInvoice(long id) {
        signIn("jane@acme.test", "timesheet1");
        // The screen is started from the invoice id alone, without going through the list.
        InvoiceActivity screen = launch(InvoiceActivity.createIntent(app, id));
        // A non-empty status shows that the server's copy of the invoice has loaded.
        waitFor(() -> text(screen, R.id.status).length() > 0);
        return screen;
    }

    /** Whether a job of this type is waiting for its answer from the server. */
    /** The threads of the jobs named so (or in a package named so) that wait for the server. */
    private static Set<Thread> calling(String job) {
        // Each live thread's stack is turned into text and kept if it mentions both the job name
        // and ApiClient.execute. The name is matched as a substring, so a package prefix selects
        // every job in that package.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(t -> Arrays.toString(t.getValue()).contains(job)
                        && Arrays.toString(t.getValue()).contains("ApiClient.execute"))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    private static String alertMessage() {
        // Returns null when no dialog has been shown, so it can be polled in waits before the
        // alert appears.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : Shadows.shadowOf(dialog).getMessage().toString();
    }

    /** Whether the screen shows a text view with this text (a snackbar, for instance). */
    private static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // The search covers the whole window, so text shown outside the activity's content view,
        // such as a snackbar, is also found.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Hands the result a finished screen set to the screen that started it. */
    private static void returnResult(Activity finished, Activity caller) {
        // The finished screen's own intent stands as the request, together with the result code
        // and data that screen set.
        Shadows.shadowOf(caller).receiveResult(finished.getIntent(),
                Shadows.shadowOf(finished).getResultCode(), Shadows.shadowOf(finished).getResultIntent());
    }

    /** Picks a visible item of the options menu. */
    private static void select(Activity activity, int id) {
        // The shadow's options menu is the one the activity built, so its item visibility reflects
        // the current state.
        MenuItem item = Shadows.shadowOf(activity).getOptionsMenu().findItem(id);
        assertTrue(item.isVisible() && item.isEnabled());
        // The item is handed to the activity's own menu handling, the same path a tap takes.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    private JsonObject invoice(int id) {
        // The read happens under the server's monitor and returns a deep copy, so later server
        // writes cannot change what the test inspects.
        synchronized (server) {
            for (JsonElement invoice : server.state().getAsJsonArray("invoices")) {
                if (invoice.getAsJsonObject().get("id").getAsInt() == id) {
                    return invoice.getAsJsonObject().deepCopy();
                }
            }
        }
        // An unknown id fails the test instead of returning null.
        throw new AssertionError("no invoice " + id);
    }

    private ViewPager openInvoices(Harvest main) {
        // The invoices entry is found by its item type rather than by position in the drawer.
        ListView drawer = main.findViewById(R.id.navigation_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            Object item = drawer.getItemAtPosition(i);
            if (item instanceof DrawerAdapter.DrawerItem
                    && ((DrawerAdapter.DrawerItem) item).getType() == DrawerAdapter.DrawerItemType.INVOICES) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
            }
        }
        // The tap swaps in the invoice pager, which appears asynchronously, so its view id is
        // awaited.
        waitFor(() -> main.findViewById(R.id.view_pager) != null);
        return main.findViewById(R.id.view_pager);
    }

    private RecyclerView list(ViewPager pager, int page) {
        // Selecting the page makes the pager build its view. The pager child at that index is then
        // searched for the list.
        pager.setCurrentItem(page);
        waitFor(() -> pager.getChildCount() > page);
        return pager.getChildAt(page).findViewById(android.R.id.list);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static long count(String sql) {
        // Runs a query returning a single number, such as a count, on the app's local database.
        return HarvestApplication.getDatabaseHelper().getReadableDatabase().compileStatement(sql).simpleQueryForLong();
    }

    private Intent link(String subdomain, long invoiceId) {
        // The host is the account subdomain under tracker.test, on the fake server's port. The
        // path names the invoice id.
        Uri uri = Uri.parse("http://" + subdomain + ".tracker.test:" + server.port() + "/invoices/" + invoiceId);
        return new Intent(Intent.ACTION_VIEW, uri, app, InvoiceActivity.class);
    }

    /** Drags down from the top of the view and lets go. */
    private static void pull(View view) {
        // All events share one timestamp. At x = 100 the touch goes down at y 10, moves to 300 and
        // then 600, and lifts at 600: a 590-pixel drag downward.
        long now = SystemClock.uptimeMillis();
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 300},
                {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 100, step[1], 0));
        }
    }

    private String text(RecyclerView list, int row, int id) {
        // Waits for the row to be bound before reading it.
        waitFor(() -> list.getChildCount() > row);
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
