/*
 * Uses the account content provider through the SessionService's ContentResolver. The tests insert
 * rows, then query, update and delete them with bound selections. Inserted rows are expected to
 * carry the current user's id, and the query compares that column with the service's id. One test
 * instead builds a provider instance directly with Robolectric and calls insert on it.
 */
package mc.android.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mc.android.services.SessionService;
import stubs.host.Host;

/** The content provider answering through a ContentResolver, scoped to the current user. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * Started anew before each test by Host.startSessionService.
     */
    private SessionService service;

    @Before
    public void setUp() {
        service = Host.startSessionService();
    }

    /**
     * Builds a row with the given type and label and a fixed access token; no user id is put.
     */
    private static ContentValues account(String type, String label) {
        ContentValues v = new ContentValues();
        v.put(Contract.Providers.TYPE, type);
        v.put(Contract.Providers.ACCESS_TOKEN, "token");
        v.put(Contract.Providers.LABEL, label);
        return v;
    }

    @Test
    public void insertsAndQueriesUnderTheCurrentUser() {
        ContentResolver resolver = service.getContentResolver();
        resolver.insert(Contract.Providers.CONTENT_URI, account("DROPBOX", "a@example.com"));
        resolver.insert(Contract.Providers.CONTENT_URI, account("BOX", "b@example.com"));

        // Selects by type through a bound argument, so of the two rows only the second matches.
        // The projection order makes column 0 the label and column 1 the user id.
        Cursor c = resolver.query(Contract.Providers.CONTENT_URI, new String[] { "label", "userid" },
                "type = ?", new String[] { "BOX" }, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("b@example.com", c.getString(0));
            // The userid column holds the service's current user id even though the inserted
            // values had none.
            assertEquals(service.getUserId_2(), c.getString(1));
        } finally {
            c.close();
        }
    }

    @Test
    public void anInsertBeforeTheServiceHasConnectedDoesNotThrow() {
        // This provider is not reached through the resolver; insert called on it directly must
        // return a non-null URI.
        Provider provider = Robolectric.buildContentProvider(Provider.class).create().get();
        assertNotNull(provider.insert(Contract.Providers.CONTENT_URI, account("BOX", "b@example.com")));
    }

    @Test
    public void updateAndDeleteReachTheRowsTheQueryFinds() {
        ContentResolver resolver = service.getContentResolver();
        resolver.insert(Contract.Providers.CONTENT_URI, account("BOX", "old"));
        ContentValues v = new ContentValues();
        v.put(Contract.Providers.LABEL, "new");
        // The update must report one row. The delete then selects the new label, so it only finds
        // the row if the update took effect, and a second delete finds nothing.
        assertEquals(1, resolver.update(Contract.Providers.CONTENT_URI, v, "type = ?", new String[] { "BOX" }));
        assertEquals(1, resolver.delete(Contract.Providers.CONTENT_URI, "label = ?", new String[] { "new" }));
        assertEquals(0, resolver.delete(Contract.Providers.CONTENT_URI, "label = ?", new String[] { "new" }));
    }
}
