/*
 * Replaces the locally stored contacts of one client with the list the server returns, inside one
 * SQLite transaction, and posts a SimpleResult on the main thread. onRun checks the session,
 * builds the request, then deletes and re-inserts rows. A failure either posts a failed result and
 * cancels the job or retries it, depending on the exception type.
 */
package app.sync.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.v2.Contact;

import app.sync.ApiClient;
import app.error.BaseApiException;
import app.model.SimpleResult;
import com.birbit.android.jobqueue.RetryConstraint;

/**
 * Retrieves and stores contact information
 */
public class ContactSyncTask extends BaseSyncTask {
    private long clientId;
    /**
     * One result object per task; the success path and the failure path both fill and post it.
     */
    private final SimpleResult contactResult;

    public ContactSyncTask(long id) {
        super(new com.birbit.android.jobqueue.Params(500));
        clientId = id;
        contactResult = new SimpleResult();
    }

    private void deleteContacts(SQLiteDatabase db, long id) {
        nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).delete(Contact.class, "clientId = ?", String.valueOf(id));
    }

    @Override
    public void onRun() throws Throwable {
        if (failWithoutSession(contactResult)) {
            return;
        }
        SQLiteDatabase db = HarvestApplication.getDatabaseHelper().getWritableDatabase();
        retrofit2.Call<Contact.ResponseList> call = createRequest().getContacts(clientId);
        // The request executes before the delete, so a failed request throws before any row is
        // touched, and the finally block ends the transaction without committing.
        db.beginTransaction();
        try {
            Contact.ResponseList response = ApiClient.execute(call);
            // Deleting first means contacts missing from the response disappear locally; for
            // example, 3 stored and 2 returned leaves 2.
            deleteContacts(db, clientId);
            for (Contact c : response.contacts) {
                c.commit(db);
            }
            db.setTransactionSuccessful();
            contactResult.success = true;
            postToMain(contactResult);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable error, int runs, int retries) {
        // API errors post a failed result; other throwables return RETRY silently.
        if (error instanceof BaseApiException) {
            markFailed(contactResult, error);
            return RetryConstraint.CANCEL;
        }
        return RetryConstraint.RETRY;
    }

    @Override
    public void onAdded() {}

    @Override
    protected void onCancel(int runs, Throwable error) {}
}
