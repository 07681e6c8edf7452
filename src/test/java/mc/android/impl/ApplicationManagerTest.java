/*
 * Takes an application through create, list and delete for a newly signed-up developer, reading
 * each result through an Await.
 */
package mc.android.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mc.android.apps.Application;
import mc.android.apps.ApplicationManager;
import mm.android.Await;
import mm.android.OnServer;
import mm.android.Ui;

/** A developer's applications against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerTest {

    @Rule
    public final OnServer on = new OnServer();

    @Test
    public void applicationsAreCreatedListedAndDeleted() {
        ApplicationManager apps = Ui.signUp(on.service, "ann@example.com", "Ann", "Test", "Ann-password").getApplicationManager();
        Await<Application> created = new Await<>();
        apps.createApplication("Kiosk", created.ok(), created.fail());
        Application app = created.value();
        assertEquals("Kiosk", app.name);
        // The server supplies the secret; the test checks only that one was issued.
        assertTrue(app.secret.length() > 0);

        Await<Collection<Application>> listed = new Await<>();
        apps.getApplications(listed.ok(), listed.fail());
        // The fresh account has only this application, so the first one listed must carry its key.
        assertEquals(app.key, listed.value().iterator().next().key);

        Await<Integer> deleted = new Await<>();
        apps.deleteApplication(app.key, deleted.ok(), deleted.fail());
        // Deletion reports an HTTP status as its result; 200 is expected, and the next listing
        // must then be empty.
        assertEquals(200, (int) deleted.value());
        Await<Collection<Application>> after = new Await<>();
        apps.getApplications(after.ok(), after.fail());
        assertTrue(after.value().isEmpty());
    }
}
