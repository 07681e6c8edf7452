/*
 * Tests the Files panel's cloud accounts against a CloudServer stub that serves one temporary
 * folder as the drive of each service. setUp writes three PDFs in two folders plus a text file,
 * starts the stub, points the server's URL mapping at it and installs it in the application;
 * tearDown stops it. Each test signs up or signs in, opens the accounts list, and drives it with
 * tap, swipe, back and redirect. These helpers find the current list or sign-in page through
 * content, which walks down nested FloatingPanelFragments to the innermost one. A sign-in is
 * finished by asking the stub to authorize the URL the WebView last loaded and handing its
 * redirect to the WebView's client.
 */
package mm.android.fragments.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import mc.android.Consumer;
import mc.android.cloud.CloudProviderSession;
import mc.android.cloud.Item;
import mc.android.cloud.ItemList;
import mc.android.cloud.ItemRequest;
import mc.android.providers.Contract;
import mm.android.Await;
import mm.android.OnServer;
import mm.android.R;
import mm.android.Ui;
import mm.android.activities.MainActivity;
import mm.android.fragments.FloatingPanelFragment;
import mm.android.fragments.cloud.CloudAuthFragment;
import mm.android.fragments.pager.DocumentPagerFragment;
import stubs.cloud.CloudServer;
import stubs.host.Host;

/** Cloud accounts from the Files panel: connect, list, remove, browse, search, import; sign in with Google or Microsoft. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    /** The services as the providers list names them, and the accounts list's label of each, in its order (by type). */
    private static final List<String> SERVICES = Arrays.asList("Box", "DropBox", "Google Drive", "OneDrive");
    /**
     * Kept parallel to SERVICES: index 1's account is labelled with the profile name, every other
     * one with the email.
     */
    private static final List<String> LABELS = Arrays.asList("ann@example.com", "Ann Lee", "ann@example.com", "ann@example.com");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final OnServer on = new OnServer();

    private CloudServer cloud;
    /**
     * Redirect of the last signInWith, kept so a test can replay a code already used.
     */
    private String usedRedirect;

    @Before
    public void setUp() throws IOException {
        // Drive layout: Year Summary.pdf and notes.txt at the root, Budget.pdf and Q1 Plan.pdf in
        // Team Reports. The listings awaited below leave notes.txt out.
        File drive = folder.newFolder("drive");
        new File(drive, "Team Reports").mkdir();
        pdf(new File(drive, "Year Summary.pdf"));
        pdf(new File(drive, "Team Reports/Budget.pdf"));
        pdf(new File(drive, "Team Reports/Q1 Plan.pdf"));
        Files.write(new File(drive, "notes.txt").toPath(), "not a document".getBytes(StandardCharsets.UTF_8));
        // The stub is given the folder and the first name, last name and email of the profile it
        // reports.
        cloud = new CloudServer(drive, "Ann", "Lee", "ann@example.com");
        cloud.start();
        // The server's URLs are mapped through the stub, so the app's calls to the services reach
        // it.
        on.server.setUrlMapper(cloud);
        cloud.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * One blank page, enough for a file the app can import and open as a document.
     */
    private static void pdf(File file) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(file);
        }
    }

    /** Signed up (and so signed in) through the app's service, then the app launched. */
    private MainActivity signedIn() {
        Ui.signUp(on.service, "bo@example.com", "Bo", "Berg", "secret1");
        // The launch waits until the service reports signed in, so the activity starts with that
        // session.
        awaitSignedIn(true);
        return Ui.launch();
    }

    private void awaitSignedIn(final boolean signedIn) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                return on.service.isAuthenticated() == signedIn;
            }
        });
        // An extra 300 ms after the flag changes, so the app can react to the new state before the
        // test goes on.
        Host.idleFor(300);
    }

    /** What the open panel shows in its content. */
    private static Fragment content(MainActivity activity) {
        // A panel can host another FloatingPanelFragment as its panel_content child, so this
        // descends until the fragment is not one. With no panel open it gives null.
        Fragment panel = Ui.panel(activity);
        while (panel instanceof FloatingPanelFragment) {
            panel = panel.getChildFragmentManager().findFragmentByTag("panel_content");
        }
        return panel;
    }

    private static ListView list(MainActivity activity) {
        return ((ListFragment) content(activity)).getListView();
    }

    /** The labels of the rows of the list the panel shows. */
    private static List<String> rows(MainActivity activity) {
        ListView list = list(activity);
        List<String> labels = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter gives an empty list instead of failing, so awaitRows can poll before the
        // list has data.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            labels.add(((TextView) row.findViewById(R.id.item_label)).getText().toString());
        }
        return labels;
    }

    private static void awaitRows(final MainActivity activity, final List<String> labels) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                // The ListFragment check comes first, since while loading the content may be some
                // other fragment and list() would fail on its cast.
                return content(activity) instanceof ListFragment && labels.equals(rows(activity));
            }
        });
    }

    /** Taps the row that shows this label. */
    private static void tap(MainActivity activity, String label) {
        // Fails with the label as the message when no row shows it.
        int position = rows(activity).indexOf(label);
        assertTrue(label, position >= 0);
        tap(activity, position);
    }

    private static void tap(MainActivity activity, int position) {
        ListView list = list(activity);
        // getChildAt counts from the first visible row, so the adapter position is offset:
        // position 5 with row 3 first visible is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
        Host.idleFor(300);
    }

    /** Files panel, add file: the accounts. */
    private static void openAccounts(MainActivity activity) {
        Ui.click(activity, R.id.button_files);
        Ui.click(activity, R.id.button_add_file);
    }

    /**
     * The sign-in page that CloudAuthFragment opened, done by the user: its WebView is sent the
     * redirect that the service gives, as a WebView is.
     */
    private String signInOnThePage(MainActivity activity) {
        // The stub builds the redirect from the authorize URL, its state parameter included.
        String redirect = cloud.authorize(authorizeUrl(activity));
        redirect(activity, redirect);
        return redirect;
    }

    private static String authorizeUrl(MainActivity activity) {
        CloudAuthFragment auth = (CloudAuthFragment) content(activity);
        // The URL that CloudAuthFragment last loaded in its WebView, read from the Robolectric
        // shadow.
        return shadowOf((WebView) auth.getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** The state that the sign-in page was opened with. */
    private static String state(MainActivity activity) {
        return Uri.parse(authorizeUrl(activity)).getQueryParameter("state");
    }

    private static void redirect(MainActivity activity, String url) {
        WebView webView = (WebView) content(activity).getView().findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // As a WebView does, the client is first offered the URL; only when it does not take it
        // over does the page start, which the client sees through onPageStarted.
        if (!client.shouldOverrideUrlLoading(webView, url)) {
            client.onPageStarted(webView, url, null);
        }
        Host.idleFor(300);
    }

    /** From the accounts list: add account, the service, its sign-in page; back on the list with one row more. */
    private void connect(MainActivity activity, String service) {
        // Row count before the add, so the final wait knows when the new account is there.
        int before = rows(activity).size();
        Ui.click(activity, R.id.button_add_account);
        // The services list must be showing in full before one is tapped.
        awaitRows(activity, SERVICES);
        tap(activity, service);
        signInOnThePage(activity);
        // The wait checks for AccountListFragment itself, so the services list with a matching
        // count cannot satisfy it.
        awaitRowCount(activity, before + 1);
    }

    private static void awaitRowCount(final MainActivity activity, final int count) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                return content(activity) instanceof AccountListFragment && rows(activity).size() == count;
            }
        });
    }

    @Test
    public void connectsAnAccountOfEachKindAndListsThem() {
        MainActivity activity = signedIn();
        openAccounts(activity);
        // A user just signed up has no accounts.
        assertEquals(0, rows(activity).size());
        for (String name : SERVICES) {
            connect(activity, name);
        }
        assertEquals(LABELS, rows(activity));
    }

    @Test
    public void aOneDriveProfileWithNoPreferredEmailIsLabelledWithItsName() throws IOException {
        cloud.stop();
        // The same drive folder, but a profile with a null email, so the account's label falls
        // back to first and last name.
        cloud = new CloudServer(new File(folder.getRoot(), "drive"), "Ann", "Lee", null);
        cloud.start();
        on.server.setUrlMapper(cloud);
        cloud.install(RuntimeEnvironment.getApplication());
        MainActivity activity = signedIn();
        openAccounts(activity);
        connect(activity, "OneDrive");
        assertEquals(Arrays.asList("Ann Lee"), rows(activity));
    }

    @Test
    public void removesAnAccountBySwipingItsRow() {
        MainActivity activity = signedIn();
        openAccounts(activity);
        connect(activity, "Box");
        connect(activity, "DropBox");
        // Row 0 is the first account by type; deleting it leaves only the other one, labelled with
        // the name.
        View buttons = swipe(activity, 0);
        assertTrue(buttons.isShown());
        assertTrue(buttons.findViewById(R.id.button_item_delete).performClick());
        awaitRows(activity, Arrays.asList("Ann Lee"));
    }

    /** Swipes the row at this position sideways, as a finger does; gives the row's buttons. */
    private static View swipe(MainActivity activity, int position) {
        ListView list = list(activity);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The touch runs along the row's vertical middle, starting 10 px in from the list's right
        // edge.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves, 20 ms apart, each i*x/6 further left: with x = 600 they fall at 500, 400,
        // 300, 200 and 100, and the up at x/6 = 100 ends the leftward swipe.
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x - i * x / 6, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x / 6, y, 0));
        Host.idleFor(200);
        // The row's buttons, which the caller checks are shown after the swipe.
        return row.findViewById(R.id.item_buttons);
    }

    private static void back(MainActivity activity) {
        // Back goes through the content's own back button, not the activity's back.
        assertTrue(content(activity).getView().findViewById(R.id.panel_back_button).performClick());
        Host.idleFor(300);
    }

    private void connectAll(MainActivity activity) {
        openAccounts(activity);
        for (String name : SERVICES) {
            connect(activity, name);
        }
    }

    @Test
    public void browsesTheFoldersOfEachKind() {
        MainActivity activity = signedIn();
        connectAll(activity);
        for (int account = 0; account < SERVICES.size(); account++) {
            // The accounts list follows SERVICES order, so the account at index i is that
            // service's.
            tap(activity, account);
            // files of the types the app takes, and folders
            awaitRows(activity, Arrays.asList("Team Reports", "Year Summary.pdf"));
            tap(activity, "Team Reports");
            awaitRows(activity, Arrays.asList("Budget.pdf", "Q1 Plan.pdf"));
            // The first back leaves the folder for the drive's root, the second leaves the root
            // for the accounts list.
            back(activity);
            awaitRows(activity, Arrays.asList("Team Reports", "Year Summary.pdf"));
            back(activity);
            awaitRows(activity, LABELS);
        }
    }

    @Test
    public void aDropboxListingHasItsDatesOnADeviceInAnotherLanguage() {
        // The default locale is switched for this test and restored in finally, so later tests
        // keep theirs even if this one fails.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            MainActivity activity = signedIn();
            openAccounts(activity);
            connect(activity, "DropBox");
            tap(activity, 0);
            awaitRows(activity, Arrays.asList("Team Reports", "Year Summary.pdf"));
            for (int i = 0; i < 2; i++) {
                // Both items of the listing must come with a dateModified under this locale.
                assertNotNull(((Item) list(activity).getAdapter().getItem(i)).dateModified);
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aGoogleDriveListingGivesItsNextPage() {
        MainActivity activity = signedIn();
        openAccounts(activity);
        connect(activity, "Google Drive");
        // Goes past the UI to the provider session of the first account, so the paging can be
        // driven by hand.
        Await<CloudProviderSession> session = new Await<>();
        on.service.getCloudProviderManager().connectToProvider(providerId(activity, 0), session.ok(), session.fail());
        ItemRequest request = new ItemRequest();
        // One item per page: the first page holds the folder, and its nextPageToken fetches a
        // second holding the PDF.
        request.maxResults = 1;
        Await<ItemList> first = new Await<>();
        session.value().getItems(request, first.ok(), first.fail());
        assertEquals("Team Reports", first.value().get(0).title);
        request.pageToken = first.value().nextPageToken;
        Await<ItemList> second = new Await<>();
        session.value().getItems(request, second.ok(), second.fail());
        assertEquals("Year Summary.pdf", second.value().get(0).title);
    }

    @Test
    public void searchesAnAccount() {
        MainActivity activity = signedIn();
        openAccounts(activity);
        // Box's listing takes no query
        for (String name : Arrays.asList("DropBox", "Google Drive", "OneDrive")) {
            connect(activity, name);
            tap(activity, rows(activity).size() - 1);   // listed by type: the one just added is last
            awaitRows(activity, Arrays.asList("Team Reports", "Year Summary.pdf"));
            tap(activity, "Team Reports");
            awaitRows(activity, Arrays.asList("Budget.pdf", "Q1 Plan.pdf"));
            Ui.type(activity, R.id.field_search, "plan");
            ((EditText) activity.findViewById(R.id.field_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            awaitRows(activity, Arrays.asList("Q1 Plan.pdf"));
            back(activity);
            // The two backs return to the accounts list, where the next connect starts.
            back(activity);
        }
    }

    @Test
    public void aFoldersListingAskedBeforeASearchCantPassForItsResults() {
        MainActivity activity = signedIn();
        openAccounts(activity);
        connect(activity, "DropBox");
        tap(activity, 0);
        awaitRows(activity, Arrays.asList("Team Reports", "Year Summary.pdf"));
        // Opens the folder row without the usual idle, then runs the pending transactions so the
        // listing's progress fragment exists before it can finish.
        list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
        Ui.panel(activity).getChildFragmentManager().executePendingTransactions();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Kept so its arguments can be checked once the search has run.
        Fragment listing = activity.getSupportFragmentManager().findFragmentByTag("GetProviderItemsProgressFragment");
        // A single idle of the main looper lets the folder's listing move along before the search
        // is issued on top of it.
        shadowOf(Looper.getMainLooper()).idle();
        Ui.type(activity, R.id.field_search, "plan");
        ((EditText) activity.findViewById(R.id.field_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitRows(activity, Arrays.asList("Q1 Plan.pdf"));
        // the folder's listing answers what it was asked, so it can't pass for the search's results
        assertEquals(null, listing.getArguments().getString("query"));
    }

    @Test
    public void importsAFileOfEachKindWhichOpens() {
        MainActivity activity = signedIn();
        connectAll(activity);
        final List<String> opened = new ArrayList<>();
        for (int account = 0; account < SERVICES.size(); account++) {
            // From the second account on, the accounts are opened again and all four rows awaited
            // before the tap.
            if (account > 0) {
                openAccounts(activity);
                awaitRowCount(activity, SERVICES.size());
            }
            tap(activity, account);
            awaitRows(activity, Arrays.asList("Team Reports", "Year Summary.pdf"));
            tap(activity, "Year Summary.pdf");
            // a new document, its pages downloaded, is shown
            Fragment document = awaitDocument(activity, opened);
            assertEquals("Year Summary.pdf", ((TextView) activity.findViewById(R.id.document_title_view)).getText().toString());
            // Asset ids of documents already shown, so the next wait holds only for a new
            // document.
            opened.add(document.getArguments().getString("assetid"));
        }
    }

    /** The document the content shows once it is none of these. */
    private static Fragment awaitDocument(final MainActivity activity, final List<String> not) {
        // Met when the content is a DocumentPagerFragment whose assetid is not in the list; with
        // an empty list, any document counts.
        Ui.await(new Ui.Until() {
            public boolean met() {
                Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.content);
                return f instanceof DocumentPagerFragment && !not.contains(f.getArguments().getString("assetid"));
            }
        });
        // Idles once more after the document appears, so the title read by the caller is set.
        Host.idleFor(300);
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The accounts list's type of each row. */
    private static List<String> types(MainActivity activity) {
        // Column 1 of the accounts cursor holds the type; column 0, read by providerId, holds the
        // provider id.
        Cursor c = ((SimpleCursorAdapter) list(activity).getAdapter()).getCursor();
        List<String> types = new ArrayList<>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            types.add(c.getString(1));
        }
        return types;
    }

    /** A guest: Files panel, add file: sign in first, with this service's button and its sign-in page. */
    private MainActivity signInWith(int button) {
        // Launched as a guest, with no sign-up: the sign-in button in the add-file view is what
        // signs the user in.
        MainActivity activity = Ui.launch();
        openAccounts(activity);
        Ui.click(activity, button);
        // Kept so a later step can replay this redirect.
        usedRedirect = signInOnThePage(activity);
        awaitSignedIn(true);
        return activity;
    }

    /** The drive the sign-in added, in the accounts list. */
    private void assertDrive(MainActivity activity, String type) {
        // With a panel open, Files is clicked first, so openAccounts does not start from a panel
        // already showing.
        if (Ui.panel(activity) != null) {
            Ui.click(activity, R.id.button_files);
        }
        openAccounts(activity);
        awaitRows(activity, Arrays.asList("ann@example.com"));
        // Exactly one account, of the given type.
        assertEquals(Arrays.asList(type), types(activity));
    }

    /** The name Settings shows: first and last. */
    private static String nameInSettings(MainActivity activity) {
        Ui.click(activity, R.id.button_settings);
        return ((TextView) activity.findViewById(R.id.value_firstname)).getText() + " "
                + ((TextView) activity.findViewById(R.id.value_lastname)).getText();
    }

    @Test
    public void signsInWithGoogleWhichAddsItsDrive() {
        MainActivity activity = signInWith(R.id.button_google_signin);
        assertEquals("ann@example.com", on.service.getUserInfo().email);
        // Signed in, the invite button is enabled, unlike for a guest.
        assertTrue(activity.findViewById(R.id.button_invite).isEnabled());
        assertDrive(activity, "GDRIVE");
        assertEquals("Ann Lee", nameInSettings(activity));
    }

    @Test
    public void signsInWithMicrosoftWhichAddsItsDrive() {
        MainActivity activity = signInWith(R.id.button_microsoft_signin);
        assertEquals("ann@example.com", on.service.getUserInfo().email);
        assertTrue(activity.findViewById(R.id.button_invite).isEnabled());
        assertDrive(activity, "ONEDRIVE");
        assertEquals("Ann Lee", nameInSettings(activity));
    }

    /** Waits for the alert with this title and message, and closes it. */
    private static void alerted(final MainActivity activity, final int titleId, final int messageId) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                Fragment alert = activity.getSupportFragmentManager().findFragmentByTag("alert");
                return alert != null && alert.getArguments().getInt("titleid") == titleId
                        && alert.getArguments().getInt("messageid") == messageId;
            }
        });
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert")).dismiss();
        // The idle after the dismiss lets the alert go before the next wait, so an alert of the
        // same title and message later is a new one.
        Host.idleFor(200);
    }

    @Test
    public void aDeclinedForgedOrUsedSignInAddsNoAccount() {
        MainActivity activity = signedIn();
        openAccounts(activity);
        Ui.click(activity, R.id.button_add_account);
        tap(activity, "Box");
        // State of the page just opened, reused below to build the refused redirects.
        String state = state(activity);
        // A denied sign-in carrying the right state gives the operation error alert and adds no
        // account.
        redirect(activity, "https://dev.example?error=access_denied&state=" + state);
        alerted(activity, R.string.operation_error_title, R.string.operation_error_message);
        // a sign-in that this page did not start
        redirect(activity, cloud.authorize(authorizeUrl(activity).replace("state=" + state, "state=other1")));
        alerted(activity, R.string.operation_error_title, R.string.operation_error_message);

        // A real sign-in adds one account; its redirect is then replayed with the new page's
        // state, so only the code is stale.
        String used = signInOnThePage(activity);
        awaitRowCount(activity, 1);
        Ui.click(activity, R.id.button_add_account);
        tap(activity, "Box");
        redirect(activity, used.replace("state=" + state, "state=" + state(activity)));
        alerted(activity, R.string.operation_error_title, R.string.operation_error_message);
        back(activity);     // the services
        back(activity);
        // After the three attempts the list still holds only the one account.
        awaitRows(activity, Arrays.asList("ann@example.com"));
    }

    @Test
    public void signingInAgainAddsNoSecondDriveAndAUsedCodeIsRefused() {
        MainActivity activity = signInWith(R.id.button_google_signin);
        String used = usedRedirect;
        // The sign-out callback does nothing; the test waits on isAuthenticated instead.
        on.service.signout(new Consumer<Integer>() {
            public void accept(Integer status) {
            }
        }, null);
        awaitSignedIn(false);
        if (Ui.panel(activity) != null) {
            Ui.click(activity, R.id.button_files);
        }
        openAccounts(activity);
        Ui.click(activity, R.id.button_google_signin);
        // Every state parameter in the old redirect is swapped for the new page's, the pattern
        // stopping at the next &, so only the used code can make it fail.
        redirect(activity, used.replaceAll("state=[^&]*", "state=" + state(activity)));
        // A used code gives the sign-in error alert and leaves the user signed out.
        alerted(activity, R.string.signin_error_title, R.string.signin_error_message);
        assertFalse(on.service.isAuthenticated());

        // A fresh sign-in still works, and the accounts list then holds a single GDRIVE drive, not
        // a second.
        signInOnThePage(activity);
        awaitSignedIn(true);
        assertDrive(activity, "GDRIVE");
        assertEquals("Ann Lee", nameInSettings(activity));
    }

    /**
     * Column 0 of the accounts cursor at that position: the id used for the provider's content
     * URI.
     */
    private String providerId(MainActivity activity, int position) {
        Cursor c = ((SimpleCursorAdapter) list(activity).getAdapter()).getCursor();
        c.moveToPosition(position);
        return c.getString(0);
    }

    /**
     * Read straight from the provider's content URI, outside the UI, so a token renewed by the app
     * shows here.
     */
    private String accessToken(String providerId) {
        try (Cursor c = on.service.getContentResolver().query(Contract.Providers.buildProviderUri(providerId),
                new String[] { "accessToken" }, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void anExpiredTokenIsRenewedBeforeEachListing() {
        MainActivity activity = signedIn();
        openAccounts(activity);
        // Dropbox's tokens do not expire
        for (String name : Arrays.asList("Box", "Google Drive", "OneDrive")) {
            connect(activity, name);
        }
        // Three accounts, each expired twice, so a token renewed once must be renewed again.
        for (int account = 0; account < 3; account++) {
            String id = providerId(activity, account);
            for (int time = 0; time < 2; time++) {
                String expired = accessToken(id);
                ContentValues values = new ContentValues();
                // expiresAt 1 is long past on any clock, so the next listing must renew the token
                // first.
                values.put("expiresAt", 1L);
                on.service.getContentResolver().update(Contract.Providers.buildProviderUri(id), values, null, null);
                tap(activity, account);
                awaitRows(activity, Arrays.asList("Team Reports", "Year Summary.pdf"));
                // A listing that succeeded with a different token shows the renewal happened
                // before it.
                assertNotEquals(expired, accessToken(id));
                back(activity);
                // Back in the accounts list with its three rows before the next pass.
                awaitRowCount(activity, 3);
            }
        }
    }

    @Test
    public void aFolderOrFileGoneFromTheDriveEndsInAnAlert() throws IOException {
        MainActivity activity = signedIn();
        openAccounts(activity);
        connect(activity, "DropBox");
        tap(activity, 0);
        awaitRows(activity, Arrays.asList("Team Reports", "Year Summary.pdf"));
        File drive = new File(folder.getRoot(), "drive");
        // The folder is emptied first, since Files.delete removes only an empty directory.
        for (File f : new File(drive, "Team Reports").listFiles()) {
            Files.delete(f.toPath());
        }
        Files.delete(new File(drive, "Team Reports").toPath());
        // The listing still shows the folder, so this tap asks for a folder now gone and must end
        // in the alert.
        tap(activity, "Team Reports");
        alerted(activity, R.string.operation_error_title, R.string.operation_error_message);
        back(activity);
        // After back, the root listing awaited shows only the PDF.
        awaitRows(activity, Arrays.asList("Year Summary.pdf"));

        Files.delete(new File(drive, "Year Summary.pdf").toPath());
        tap(activity, "Year Summary.pdf");
        // A missing file gives a different message, the conversion error, and no document opens in
        // the content.
        alerted(activity, R.string.operation_error_title, R.string.conversion_error_message);
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof DocumentPagerFragment);
    }
}
