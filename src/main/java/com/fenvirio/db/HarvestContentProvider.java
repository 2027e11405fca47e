/*
 * Exposes invoices, contacts and favorites stored in a local SQLite database as read-only content
 * URIs under the com.fenvirio.provider authority. A static UriMatcher maps each path to an integer
 * code, and query switches on that code, either handing the caller's projection, selection and
 * sort order to a Cupboard query or running a fixed join. The static CursorLoader factories build
 * the matching URIs and selections for callers. The favorite and favorites paths filter on the
 * current account's id, read at call time.
 */
package com.fenvirio.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.Account;
import com.fenvirio.models.v2.Contact;
import com.fenvirio.models.v2.Favorite;
import com.fenvirio.models.v2.Invoice;

import nl.qbusict.cupboard.CupboardFactory;

public class HarvestContentProvider extends ContentProvider {
    private HarvestDatabaseHelper dbHelper;
    /**
     * Codes 0 to 5 are registered in the static block below and are the case labels in query, so a
     * new path needs both an addURI call and a matching case.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database itself is opened on each query call through
        // getWritableDatabase.
        dbHelper = new HarvestDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            case 0: // invoice/{id}
                // The id comes from the last path segment, so invoice/42 reads row 42; any
                // projection, selection or sort order passed in is ignored on this path.
                return CupboardFactory.cupboard().withDatabase(db).query(Invoice.class).byId(ContentUris.parseId(uri)).getCursor();
            case 1: // invoice
                return CupboardFactory.cupboard()
                        .withDatabase(db)
                        .query(Invoice.class)
                        .withProjection(projection)
                        .withSelection(selection, selectionArgs)
                        .orderBy(sortOrder)
                        .getCursor();
            case 2: // contact/{id}
                return CupboardFactory.cupboard().withDatabase(db).query(Contact.class).byId(ContentUris.parseId(uri)).getCursor();
            case 3: // contact
                return CupboardFactory.cupboard()
                        .withDatabase(db)
                        .query(Contact.class)
                        .withProjection(projection)
                        .withSelection(selection, selectionArgs)
                        .orderBy(sortOrder)
                        .getCursor();
            case 4: // favorite
                return CupboardFactory.cupboard()
                        .withDatabase(db)
                        .query(Favorite.class)
                        .withProjection(projection)
                        .withSelection(selection, selectionArgs)
                        .orderBy(sortOrder)
                        .getCursor();
            case 5: // favorites
                // String.valueOf on a null Integer yields the text "null", so with no current
                // account the filter compares userId against that string.
                String userId = String.valueOf(currentUserId());
                String[] projectionsF = new String[] {
                        "f._id _id",
                        "f.serverId",
                        "p.client",
                        "f.projectId",
                        "p.name projectName",
                        "p.code projectCode",
                        "t.id taskId",
                        "t.name taskName",
                        "max(f.createdAt) createdAt"
                };

                // Joins each favorite to its project, and to its task by server taskId when
                // present, otherwise by localTaskId. Grouping plus max(createdAt) collapses
                // favorites that resolve to the same project and task into one row carrying the
                // newest timestamp. The caller's projection, selection and sort order are not used
                // here.
                return db.query(true, "Favorite f, project p, task t", projectionsF,
                        "f.userId = ? and f.projectId = p.id and f.projectId = t.project_id and " +
                                "(CASE WHEN f.taskId IS NULL THEN f.localTaskId = t.localId ELSE " +
                                "f.taskId = t.taskId END)",
                        new String[] { userId },
                        "f.serverId, p.client, f.projectId, p.name, p.code, t.id, t.name",
                        null, "displayOrder, createdAt", null);
        }

        // Paths with no registered pattern fall through to a null cursor rather than throwing.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Write methods and getType return null or zero, so this provider only serves reads.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    static {
        // This block runs after the sUriMatcher initializer because it appears later in the class;
        // "#" matches only a numeric segment, so invoice/abc matches neither invoice pattern.
        sUriMatcher.addURI("com.fenvirio.provider", "invoice/#", 0);
        sUriMatcher.addURI("com.fenvirio.provider", "invoice", 1);
        sUriMatcher.addURI("com.fenvirio.provider", "contact/#", 2);
        sUriMatcher.addURI("com.fenvirio.provider", "contact", 3);
        sUriMatcher.addURI("com.fenvirio.provider", "favorite", 4);
        sUriMatcher.addURI("com.fenvirio.provider", "favorites", 5);
    }

    /**
     * Targets the contact path, code 3, so the selection and its argument reach the Cupboard query
     * unchanged.
     */
    public static CursorLoader contactsForClient(Context context, long clientId) {
        CursorLoader loader = new CursorLoader(context);

        loader.setUri(Uri.parse("content://com.fenvirio.provider/contact"));
        loader.setSelection("clientId = ?");
        loader.setSelectionArgs(new String[] { String.valueOf(clientId) });

        return loader;
    }

    public static CursorLoader favoritesQuery(Context context) {
        CursorLoader loader = new CursorLoader(context);

        loader.setUri(Uri.parse("content://com.fenvirio.provider/favorites"));

        return loader;
    }

    public static CursorLoader invoiceById(Context context, long invoiceId) {
        CursorLoader loader = new CursorLoader(context);

        loader.setUri(Uri.parse("content://com.fenvirio.provider/invoice/" + invoiceId));

        return loader;
    }

    /**
     * With isOpen true, rows in state open, draft or partial come back newest issuedAt first, ties
     * broken by descending _id. Otherwise, rows in state paid or closed are sorted by paidAt, then
     * updatedAt.
     */
    public static CursorLoader invoicesByState(Context context, boolean isOpen) {
        CursorLoader loader = new CursorLoader(context);

        loader.setUri(Uri.parse("content://com.fenvirio.provider/invoice"));

        if (isOpen) {
            loader.setSelection("state = ? OR state = ? OR state = ?");
            loader.setSelectionArgs(new String[] { "open", "draft", "partial" });
            loader.setSortOrder("issuedAt DESC, _id DESC");
        } else {
            loader.setSelection("state = ? OR state = ?");
            loader.setSelectionArgs(new String[] { "paid", "closed" });
            loader.setSortOrder("paidAt DESC, updatedAt DESC");
        }

        return loader;
    }

    /**
     * When taskId is null the favorite is matched by localTaskId instead, mirroring the CASE in
     * the favorites join. A null projectId becomes the text "null".
     */
    public static CursorLoader favoriteFor(Context context, Integer projectId, Integer taskId,
                                String localTaskId) {
        CursorLoader loader = new CursorLoader(context);

        loader.setUri(Uri.parse("content://com.fenvirio.provider/favorite"));

        String userId = String.valueOf(currentUserId());

        if (taskId != null) {
            loader.setSelection("userId = ? AND projectId = ? AND taskId = ?");
            loader.setSelectionArgs(new String[] { userId, String.valueOf(projectId), String.valueOf(taskId) });
        } else {
            loader.setSelection("userId = ? AND projectId = ? AND localTaskId = ?");
            loader.setSelectionArgs(new String[] { userId, String.valueOf(projectId), localTaskId });
        }

        return loader;
    }

    /**
     * Returns null when the application has no current account.
     */
    private static Integer currentUserId() {
        Account account = HarvestApplication.getCurrentAccount();

        return account != null ? account.getId() : null;
    }
}
