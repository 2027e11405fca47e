/*
 * Parses API JSON with ApiClient's Gson and follows the results to where the app keeps them. In
 * the first test, contacts are committed to the helper's database, and then read back through the
 * app's content provider and turned into objects with cupboard. In the second, a parsed user and
 * company are merged into an Account by syncWithApi. The contact test closes its own helper before
 * running the provider query.
 */
package com.fenvirio.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.v2.Company;
import com.fenvirio.models.v2.Contact;
import com.fenvirio.models.v2.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.TimeZone;

import app.sync.ApiClient;
import nl.qbusict.cupboard.CupboardFactory;

/** API bodies as the app's Gson reads them, and where their fields end up. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    @Test
    public void aContactListIsCommittedAndReadBackPerClientThroughTheProvider() {
        // Three contacts: two for client 11 and one for client 12. Only the first carries a nested
        // client object, and the third has a null first name and an empty last name.
        Contact.ResponseList response = ApiClient.getGson().fromJson("{\"contacts\": ["
                + "{\"id\": 51, \"client_id\": 11, \"first_name\": \"Hank\", \"last_name\": \"Scorpio\", \"email\": \"hank@globex.test\", \"client\": {\"id\": 11}},"
                + "{\"id\": 52, \"client_id\": 12, \"first_name\": \"Bill\", \"last_name\": \"Lumbergh\", \"email\": \"bill@initech.test\"},"
                + "{\"id\": 53, \"client_id\": 11, \"first_name\": null, \"last_name\": \"\", \"email\": \"ap@globex.test\"}]}",
                Contact.ResponseList.class);
        Application app = RuntimeEnvironment.getApplication();
        HarvestDatabaseHelper helper = new HarvestDatabaseHelper(app); // the provider's database file
        SQLiteDatabase db = helper.getWritableDatabase();
        for (Contact contact : response.contacts) {
            contact.commit(db);
        }
        helper.close();

        try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.fenvirio.provider/contact"),
                null, "clientId = ?", new String[] {"11"}, "email")) {
            List<Contact> contacts = CupboardFactory.cupboard().withCursor(cursor).list(Contact.class);
            assertEquals(2, contacts.size());
            // Contact 53 has no usable name, so its full name is expected to fall back to its
            // email; contact 51 joins its first and last names instead.
            assertEquals("ap@globex.test", contacts.get(0).getFullName());
            assertEquals("Hank Scorpio", contacts.get(1).getFullName());
            // client_id 11 is expected to reach the clientId field, and the email to be stored as
            // given.
            assertEquals(11, contacts.get(1).clientId);
            assertEquals("hank@globex.test", contacts.get(1).email);
        }
    }

    @Test
    public void theUsersTimeZoneIdentifierReachesTheAccount() {
        // timezone and timezone_identifier are separate fields: a display description ("Tokyo")
        // and a zone identifier ("Asia/Tokyo").
        User user = ApiClient.getGson().fromJson("{\"id\": 7, \"first_name\": \"Jane\", \"email\": \"jane@acme.test\","
                + " \"timezone\": \"Tokyo\", \"timezone_identifier\": \"Asia/Tokyo\", \"is_admin\": true}", User.class);
        Company company = ApiClient.getGson().fromJson("{\"name\": \"Acme\", \"full_domain\": \"acme.tracker.test\","
                + " \"week_start_day\": \"sunday\", \"clock\": \"24h\"}", Company.class);
        Account account = new Account();
        account.syncWithApi(1001L, company, user);
        assertEquals("Asia/Tokyo", account.getTimezoneIdentifier());
        assertEquals("Tokyo", account.getTimezoneDesc());
        // The offset is in seconds. Tokyo is UTC+9 with no daylight saving, so 9 × 3600 = 32400
        // holds on any date.
        assertEquals(9 * 3600, account.getTimezoneUTCOffset());
        // TimeZone.getTimeZone gives GMT for an id it does not know, so comparing the ids checks
        // that the stored identifier is one Java recognizes.
        assertEquals(TimeZone.getTimeZone("Asia/Tokyo").getID(), TimeZone.getTimeZone(account.getTimezoneIdentifier()).getID());
        assertEquals(7, (int) account.getId());
        // The subdomain is expected to be the first label of full_domain: acme.tracker.test gives
        // acme.
        assertEquals("acme", account.getSubdomain());
        assertTrue(account.isAdmin());
    }
}
