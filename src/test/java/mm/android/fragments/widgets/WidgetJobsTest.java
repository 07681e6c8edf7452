/*
 * Exercises the widgets panel and the bridge between a widget's page and the app under
 * Robolectric, against the OnServer server, with WebView shadowed by WidgetPage so no script runs.
 * Widget assets are made on the server through an asset manager, and run or awaitPage opens a
 * widget and fires its page-finished callback. Tests then act as the page: post hands JSON to the
 * fragment's AndroidContainer interface, and the fragment's answers are read back from the
 * javascript: URLs the shadow recorded, which calls parses into argument arrays. The meeting tests
 * add Peer devices that record what they are shown and sent, and share the organizer, poll and
 * activity fields set by attendeeShownThePoll.
 */
package mm.android.fragments.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import mc.android.Consumer;
import mc.android.impl.Runtime;
import mc.android.assets.Asset;
import mc.android.assets.AssetManager;
import mc.android.cache.MeetingModel;
import mm.android.Await;
import mm.android.OnServer;
import mm.android.R;
import mm.android.SecondDevice;
import mm.android.Ui;
import mm.android.activities.MainActivity;
import stubs.host.Host;

/**
 * The widgets panel, a widget run with its page's requests answered, and a widget shown and
 * messaged across a meeting. The page runs no script here: the test posts to the bridge as the
 * page would and reads the javascript: calls the fragment hands back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetJobsTest.WidgetPage.class)
public class WidgetJobsTest {

    /** The host's part of a widget's page: every URL its WebView is given, the javascript: calls too. */
    @Implements(WebView.class)
    public static class WidgetPage extends ShadowWebView {
        /**
         * A synchronized list whose readers, such as calls, iterate while holding its lock, since
         * such a list does not lock iteration by itself.
         */
        final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded before the superclass sees it, so the page's URL and every later
            // javascript: call are kept in the order given.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * Holds the PNG written by uploadedImage; JUnit removes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final OnServer on = new OnServer();

    private void signUp() {
        Ui.signUp(on.service, "ann@example.com", "Ann", "Lee", "secret1");
    }

    private String widgetUrl(String name) {
        // For example "notes" gives the server URL followed by /widgets/notes.html; awaitPage
        // waits for this exact string.
        return on.server.getUrl() + "/widgets/" + name + ".html";
    }

    /** A widget document made on the server through that client's asset manager, as the user's other device would. */
    private static Asset createWidget(AssetManager assets, String title, String notes, String metaData) throws Exception {
        // The metaData string must be valid JSON; a malformed one makes the JSONObject constructor
        // throw here, before anything reaches the server.
        Asset widget = new Asset();
        widget.type = "Widget";
        widget.title = title;
        widget.notes = notes;
        widget.contentType = MeetingModel.WIDGET_CONTENT_TYPE;
        widget.metaData = new JSONObject(metaData);
        // The asset given back is the one the server reports as created, so its id can be used in
        // later requests.
        Await<Asset> made = new Await<>();
        assets.createAsset(widget, made.ok(), made.fail());
        return made.value();
    }

    private Asset createWidget(String title, String notes, String metaData) throws Exception {
        // Goes through the app's own session, so the widget belongs to the signed-up user.
        return createWidget(on.service.getAssetManager(), title, notes, metaData);
    }

    /** Signs up and makes two widgets, Clock then Notes; gives Notes. */
    private Asset twoWidgets() throws Exception {
        signUp();
        // Of these two, Clock is shown in row 0 and Notes in row 1, the positions the tests pass
        // to run; only Notes has settings, whose color blue configure must hand back.
        createWidget("Clock", "World time", "{\"widgetUrl\":\"" + widgetUrl("clock") + "\"}");
        return createWidget("Notes", "", "{\"widgetUrl\":\"" + widgetUrl("notes") + "\",\"settings\":{\"color\":\"blue\"}}");
    }

    /**
     * Both the adapter count and the laid-out child count must equal count, because rows are read
     * with getChildAt; the adapter can hold the rows before they are laid out.
     */
    private static ListView awaitWidgets(final MainActivity activity, final int count) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                ListView list = (ListView) activity.findViewById(android.R.id.list);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count
                        && list.getChildCount() == count;
            }
        });
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the widgets panel, runs the widget in that row of two, and tells the app its page loaded. */
    private static WidgetPage run(MainActivity activity, int position, String url) {
        // The run button opens the panel; clicking a row opens that widget, with the position also
        // used as the item id.
        Ui.click(activity, R.id.button_run);
        ListView list = awaitWidgets(activity, 2);
        list.performItemClick(list.getChildAt(position), position, position);
        return awaitPage(activity, url);
    }

    /** Waits for the content to load a widget's page at that URL, and tells the app the page has loaded. */
    private static WidgetPage awaitPage(final MainActivity activity, final String url) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                WebView web = (WebView) activity.findViewById(R.id.webview);
                return web != null && ((WidgetPage) Shadow.extract(web)).loaded.contains(url);
            }
        });
        WebView web = (WebView) activity.findViewById(R.id.webview);
        WidgetPage page = Shadow.extract(web);
        // The test calls page-finished itself on the client the fragment set on the WebView, as
        // the loaded page would, then idles so the fragment can act on it.
        page.getWebViewClient().onPageFinished(web, url);
        Host.idleFor(100);
        return page;
    }

    /** What the widget's page posts through the bridge the fragment gave it. */
    private static void post(WidgetPage page, String message) {
        ((WidgetViewFragment.WidgetInterface) page.getJavascriptInterface("AndroidContainer")).postMessage(message);
        // The idle lets the fragment's answer, a javascript: URL, reach the shadow before the
        // caller reads it.
        Host.idleFor(100);
    }

    /**
     * Every call handed to the page is HEAD + method + "(" + arguments + TAIL, with errors sent
     * back through AndroidContainer.onError; calls removes this wrapper.
     */
    private static final String HEAD = "javascript:try{mm.widget.";
    private static final String TAIL = ")}catch(error){AndroidContainer.onError(error.message);}";

    /** The arguments of every call of mm.widget.{method} handed to the page, in order. */
    private static List<JSONArray> calls(WidgetPage page, String method) {
        List<JSONArray> found = new ArrayList<JSONArray>();
        synchronized (page.loaded) {
            for (String url : page.loaded) {
                if (url.startsWith(HEAD + method + "(") && url.endsWith(TAIL)) {
                    try {
                        // For "javascript:try{mm.widget.operationSucceeded(\"r1\",{...})}catch..."
                        // the cut starts past the opening parenthesis and ends before TAIL, giving
                        // "r1",{...}, which the brackets turn into the array ["r1",{...}].
                        found.add(new JSONArray("[" + url.substring(HEAD.length() + method.length() + 1, url.length() - TAIL.length()) + "]"));
                    } catch (JSONException e) {
                        // An argument list that is not valid JSON fails the test, and the failure
                        // names the URL.
                        throw new AssertionError(url, e);
                    }
                }
            }
        }
        return found;
    }

    /** The arguments of the last call of mm.widget.{method} handed to the page. */
    private static JSONArray called(WidgetPage page, String method) {
        List<JSONArray> found = calls(page, method);
        assertFalse(method + " not called", found.isEmpty());
        // Only the last of several calls is given; assertFalse has already ruled out an empty
        // list.
        return found.get(found.size() - 1);
    }

    /** Waits for the page to be handed a call of that method with that first argument; gives its arguments. */
    private static JSONArray awaitCall(final WidgetPage page, final String method, final String first) {
        // A one-element array lets the anonymous Until hand its match back to this method.
        final JSONArray[] args = new JSONArray[1];
        Ui.await(new Ui.Until() {
            public boolean met() {
                // Each poll rescans every call, and a later call with the same first argument
                // replaces an earlier one, so the last match is given.
                for (JSONArray a : calls(page, method)) {
                    if (first.equals(a.optString(0))) {
                        args[0] = a;
                    }
                }
                return args[0] != null;
            }
        });
        return args[0];
    }

    /** A PNG on the server, as an uploaded file of the user; gives its content URL. */
    private String uploadedImage() throws Exception {
        final File file = folder.newFile("icon.png");
        // A blank 48 by 48 RGB image saved as PNG gives the server a real image to hand out as an
        // icon.
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", file);
        final Await<Asset> uploaded = new Await<>();
        Asset image = new Asset();
        image.type = "File";
        image.title = "Icon";
        image.contentType = "image/png";
        // Chained steps: create the File asset, upload the PNG to its id, then fetch the asset
        // again, whose contentUrl is the result; only the last step reports to the Await, and the
        // first two pass null for failure.
        on.service.getAssetManager().createAsset(image, new Consumer<Asset>() {
            public void accept(final Asset created) {
                on.service.getAssetManager().uploadAsset(created.id, file, new Consumer<Integer>() {
                    public void accept(Integer status) {
                        on.service.getAssetManager().getAsset(created.id, uploaded.ok(), uploaded.fail());
                    }
                }, null);
            }
        }, null);
        return uploaded.value().contentUrl;
    }

    @Test
    public void theRunButtonListsTheUsersWidgets() throws Exception {
        signUp();
        String icon = uploadedImage();
        // Notes is made before Clock, yet the asserts expect Clock in row 0.
        createWidget("Notes", "Shared notes", "{\"widgetUrl\":\"" + widgetUrl("notes") + "\",\"iconUrl\":\"" + icon + "\"}");
        createWidget("Clock", "World time", "{\"widgetUrl\":\"" + widgetUrl("clock") + "\"}");
        MainActivity activity = Ui.launch();
        Ui.click(activity, R.id.button_run);
        final ListView list = awaitWidgets(activity, 2);
        assertEquals("Clock", text(list.getChildAt(0), R.id.widget_title));
        assertEquals("World time", text(list.getChildAt(0), R.id.widget_notes));
        assertEquals("Notes", text(list.getChildAt(1), R.id.widget_title));
        // The icon is awaited rather than asserted at once, because it may still be missing when
        // the rows first show.
        Ui.await(new Ui.Until() {
            public boolean met() {
                return ((ImageView) list.getChildAt(1).findViewById(R.id.widget_icon)).getDrawable() != null;
            }
        });
    }

    @Test
    public void rowsScrolledToWidgetsWithoutAnIconShowNone() throws Exception {
        signUp();
        String icon = uploadedImage();
        // Twelve widgets, Icon i with the uploaded icon and Plain i without, for i from 0 to 5.
        for (int i = 0; i < 6; i++) {
            createWidget("Icon " + i, "", "{\"widgetUrl\":\"" + widgetUrl("i" + i) + "\",\"iconUrl\":\"" + icon + "\"}");
            createWidget("Plain " + i, "", "{\"widgetUrl\":\"" + widgetUrl("p" + i) + "\"}");
        }
        MainActivity activity = Ui.launch();
        Ui.click(activity, R.id.button_run);
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Met once all 12 are in the adapter, fewer than 6 rows are laid out so that scrolling
        // must reuse them, and every laid-out row shows an icon.
        Ui.await(new Ui.Until() {
            public boolean met() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (((ImageView) list.getChildAt(i).findViewById(R.id.widget_icon)).getDrawable() == null) {
                        return false;
                    }
                }
                return list.getCount() == 12 && list.getChildCount() < 6;
            }
        });
        // Twenty scrolls of 40 bring the end of the list into view, Plain 5 last, so rows that
        // showed icons now show widgets without one and must draw nothing.
        for (int i = 0; i < 20; i++) {
            list.scrollListBy(40);
        }
        Host.idleFor(300);
        assertEquals("Plain 5", text(list.getChildAt(list.getChildCount() - 1), R.id.widget_title));
        for (int i = 0; i < list.getChildCount(); i++) {
            assertNull(((ImageView) list.getChildAt(i).findViewById(R.id.widget_icon)).getDrawable());
        }
    }

    @Test
    public void aWidgetRunsWithItsSettingsAndTheUsersInfo() throws Exception {
        twoWidgets();
        MainActivity activity = Ui.launch();
        // Position 1 is the Notes widget.
        WidgetPage page = run(activity, 1, widgetUrl("notes"));
        assertEquals("Notes", ((TextView) activity.findViewById(R.id.document_title_view)).getText().toString());
        // nothing is handed to the page before it says it has loaded
        assertEquals(Collections.singletonList(widgetUrl("notes")), page.loaded);

        // widgetLoaded is what makes the fragment hand configure, userInfoUpdated and
        // meetingDisconnected to the page.
        post(page, "{\"method\":\"widgetLoaded\"}");
        assertEquals("blue", called(page, "configure").getJSONObject(0).getString("color"));
        JSONObject user = called(page, "userInfoUpdated").getJSONObject(0);
        assertEquals(on.service.getUserInfo().id, user.getString("userid"));
        assertEquals("Ann", user.getString("firstName"));
        assertEquals(on.service.getDevice().id, user.getString("deviceid"));
        // Outside a meeting meetingDisconnected is called with no arguments.
        assertEquals(0, called(page, "meetingDisconnected").length());
    }

    @Test
    public void aWidgetStoresListsGetsUpdatesAndDeletesItsObjects() throws Exception {
        twoWidgets();
        MainActivity activity = Ui.launch();
        WidgetPage page = run(activity, 1, widgetUrl("notes"));
        post(page, "{\"method\":\"widgetLoaded\"}");

        post(page, "{\"method\":\"createObject\",\"refid\":\"r1\",\"collection\":\"notes\",\"object\":{\"text\":\"hello\"}}");
        // Each request carries a refid, and its answer comes back as operationSucceeded with that
        // refid first and the result second.
        JSONObject created = awaitCall(page, "operationSucceeded", "r1").getJSONObject(1);
        assertEquals("hello", created.getString("text"));
        assertEquals("notes", created.getString("_collection"));
        // The server-given _id identifies the object in the update, lookup and deletion below.
        String id = created.getString("_id");

        post(page, "{\"method\":\"getObjects\",\"refid\":\"r2\",\"collection\":\"notes\",\"limit\":10}");
        JSONArray items = awaitCall(page, "operationSucceeded", "r2").getJSONObject(1).getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals(id, items.getJSONObject(0).getString("_id"));

        post(page, "{\"method\":\"updateObject\",\"refid\":\"r3\",\"object\":{\"_id\":\"" + id + "\",\"_collection\":\"notes\",\"text\":\"bye\"}}");
        assertEquals("bye", awaitCall(page, "operationSucceeded", "r3").getJSONObject(1).getString("text"));

        post(page, "{\"method\":\"getObjectById\",\"refid\":\"r4\",\"objid\":\"" + id + "\"}");
        JSONObject got = awaitCall(page, "operationSucceeded", "r4").getJSONObject(1);
        assertEquals("bye", got.getString("text"));
        assertEquals("notes", got.getString("_collection"));

        post(page, "{\"method\":\"deleteObject\",\"refid\":\"r5\",\"objid\":\"" + id + "\"}");
        awaitCall(page, "operationSucceeded", "r5");
        post(page, "{\"method\":\"getObjectById\",\"refid\":\"r6\",\"objid\":\"" + id + "\"}");
        // After the deletion the same lookup fails, with status 404 as its second argument.
        assertEquals("404", awaitCall(page, "operationFailed", "r6").getString(1));
    }

    @Test
    public void aWidgetReachesOnlyItsOwnObjects() throws Exception {
        twoWidgets();
        MainActivity activity = Ui.launch();
        WidgetPage notes = run(activity, 1, widgetUrl("notes"));
        post(notes, "{\"method\":\"widgetLoaded\"}");
        post(notes, "{\"method\":\"createObject\",\"refid\":\"r1\",\"collection\":\"notes\",\"object\":{\"text\":\"hello\"}}");
        String id = awaitCall(notes, "operationSucceeded", "r1").getJSONObject(1).getString("_id");

        // Running Clock from the panel gives a second page, which must not see Notes' objects.
        WidgetPage clock = run(activity, 0, widgetUrl("clock"));
        post(clock, "{\"method\":\"widgetLoaded\"}");
        post(clock, "{\"method\":\"getObjects\",\"refid\":\"r2\",\"collection\":\"notes\",\"limit\":10}");
        assertEquals(0, awaitCall(clock, "operationSucceeded", "r2").getJSONObject(1).getJSONArray("items").length());
        post(clock, "{\"method\":\"deleteObject\",\"refid\":\"r3\",\"objid\":\"" + id + "\"}");
        assertEquals("404", awaitCall(clock, "operationFailed", "r3").getString(1));
        // nor are the user's documents its objects
        String clockId = shownWidget(activity).getArguments().getString("assetid");
        post(clock, "{\"method\":\"updateObject\",\"refid\":\"r4\",\"object\":{\"_id\":\"" + clockId + "\",\"text\":\"x\"}}");
        // The r3 failure is already recorded, so a count of two means r4 has been answered before
        // awaitCall reads it.
        Ui.await(new Ui.Until() {
            public boolean met() {
                return calls(clock, "operationFailed").size() == 2;
            }
        });
        assertEquals("404", awaitCall(clock, "operationFailed", "r4").getString(1));

        // The Notes object is read straight from the server as an asset whose metaData holds its
        // fields, showing the refused delete and update left it as it was.
        Await<Asset> kept = new Await<>();
        on.service.getAssetManager().getAsset(id, kept.ok(), kept.fail());
        assertEquals("hello", kept.value().metaData.getString("text"));
    }

    @Test
    public void requestsItCannotServeAreRefusedWith400AndOnesWithoutAReferenceGoUnanswered() throws Exception {
        twoWidgets();
        MainActivity activity = Ui.launch();
        WidgetPage page = run(activity, 1, widgetUrl("notes"));
        post(page, "{\"method\":\"widgetLoaded\"}");
        // Three requests that must each fail with 400: createObject without a collection,
        // getObjects without a limit, and sendMessage outside a meeting.
        post(page, "{\"method\":\"createObject\",\"refid\":\"r1\",\"object\":{\"text\":\"hello\"}}");
        post(page, "{\"method\":\"getObjects\",\"refid\":\"r2\",\"collection\":\"notes\"}");
        post(page, "{\"method\":\"sendMessage\",\"refid\":\"r3\",\"data\":{\"n\":1}}");
        // Read without waiting, since each post has already idled the host.
        List<JSONArray> failed = calls(page, "operationFailed");
        assertEquals(3, failed.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("r" + (i + 1), failed.get(i).getString(0));
            assertEquals("400", failed.get(i).getString(1));
        }
        assertTrue(failed.get(0).getString(2).startsWith("collection name"));
        assertEquals("invalid parameters", failed.get(1).getString(2));
        assertEquals("cannot send messages outside of a meeting", failed.get(2).getString(2));

        // without a refid nothing is done: of these two creations only the second is stored
        post(page, "{\"method\":\"createObject\",\"collection\":\"notes\",\"object\":{\"text\":\"lost\"}}");
        post(page, "{\"method\":\"createObject\",\"refid\":\"r4\",\"collection\":\"notes\",\"object\":{\"text\":\"kept\"}}");
        awaitCall(page, "operationSucceeded", "r4");
        post(page, "{\"method\":\"getObjects\",\"refid\":\"r5\",\"collection\":\"notes\",\"limit\":10}");
        JSONArray items = awaitCall(page, "operationSucceeded", "r5").getJSONObject(1).getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("kept", items.getJSONObject(0).getString("text"));
        // Two successes in all, r4 and r5, since r1 failed and the creation without a refid drew
        // no answer.
        assertEquals(2, calls(page, "operationSucceeded").size());
    }

    // ---- in a meeting

    private static final Consumer<Integer> IGNORED = new Consumer<Integer>() {
        public void accept(Integer status) {
        }
    };

    /** A second device that keeps what it hears: shown resources and widget messages. */
    private static class Peer extends SecondDevice {
        /**
         * Synchronized because awaitHeard polls these lists through Ui.await.
         */
        final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
        final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

        Peer(Runtime runtime) {
            super(runtime);
        }

        @Override
        public void onDisplayResource(String uri) {
            shown.add(uri);
            // Records the resource, then reports to the meeting that it was displayed.
            meeting.resourceDisplayed();
        }

        @Override
        public void onWidgetMessage(String widgetId, JSONObject data) {
            // Kept as the widget id, a space, then the JSON, for example the poll id followed by
            // {"vote":"maybe"}, the form awaitHeard matches.
            messages.add(widgetId + " " + data);
        }
    }

    /**
     * Polls until that exact string has been recorded.
     */
    private static void awaitHeard(final List<String> heard, final String what) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                return heard.contains(what);
            }
        });
    }

    /** The widget in the app's content, or null. */
    private static WidgetViewFragment shownWidget(MainActivity activity) {
        // The fragment tagged "content" is null-checked by instanceof, so any other fragment or
        // none gives null.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("content");
        return f instanceof WidgetViewFragment ? (WidgetViewFragment) f : null;
    }

    /**
     * Set by attendeeShownThePoll and read by the tests that call it, so each test that uses them
     * calls it first.
     */
    private Peer organizer;
    private Asset poll;
    private MainActivity activity;

    /** The organizer's device starts a meeting, the app joins it as Gus Guest, and the organizer shows its Poll widget. */
    private WidgetPage attendeeShownThePoll() throws Exception {
        // The organizer's device runs on the same runtime as the app and starts the meeting, whose
        // room the app joins.
        organizer = new Peer(on.runtime());
        String room = organizer.start("olga@example.com", false);
        // Made through the organizer's own asset manager, so the Poll widget belongs to the
        // organizer, not to the app's user.
        poll = createWidget(organizer.session.getAssetManager(), "Poll", "", "{\"widgetUrl\":\"" + widgetUrl("poll") + "\"}");
        activity = Ui.launch();
        Ui.joinAsGuest(activity, room, "Gus Guest", "gus@example.com");
        // Both sides must see the join before the organizer shows the widget.
        Ui.await(new Ui.Until() {
            public boolean met() {
                return activity.findViewById(R.id.button_leave).isShown() && organizer.attendee("Gus Guest") != null;
            }
        });
        // A widget is shown as the resource "widget:" followed by its asset id, the form
        // thePresenterRunsAWidgetAndTheAttendeeIsShownIt listens for.
        organizer.meeting.displayResource("widget:" + poll.id, IGNORED, null);
        return awaitPage(activity, widgetUrl("poll"));
    }

    @Test
    public void thePresentersWidgetShowsOnTheAttendeesScreen() throws Exception {
        WidgetPage page = attendeeShownThePoll();
        // The app's user only attends, so the fragment's presenter argument is false.
        assertFalse(shownWidget(activity).getArguments().getBoolean("presenter"));
        assertEquals("Poll", ((TextView) activity.findViewById(R.id.document_title_view)).getText().toString());

        post(page, "{\"method\":\"widgetLoaded\"}");
        JSONObject state = called(page, "meetingConnected").getJSONObject(0);
        assertEquals(organizer.device.id, state.getString("presenterid"));
        JSONObject attendees = state.getJSONObject("attendees");
        // Two attendees, keyed by attendee id, each with its display name.
        assertEquals(2, attendees.length());
        assertEquals("Gus Guest", attendees.getJSONObject(organizer.attendee("Gus Guest").id).getString("displayName"));
        assertEquals("Olga Organizer", attendees.getJSONObject(organizer.attendee("Olga Organizer").id).getString("displayName"));
    }

    @Test
    public void thePresenterRunsAWidgetAndTheAttendeeIsShownIt() throws Exception {
        Asset notes = twoWidgets();
        activity = Ui.launch();
        Ui.click(activity, R.id.button_meetings);
        Ui.click(activity, R.id.button_start);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return activity.findViewById(R.id.button_leave).isShown() && on.service.isMeetingActive();
            }
        });
        Peer guest = new Peer(on.runtime());
        // The guest device joins using the app user's username as the room.
        guest.join(on.service.getUserInfo().username, "Gus", "Guest");

        run(activity, 1, widgetUrl("notes"));
        // Running a widget while presenting shows it to the guest as widget: and the Notes asset
        // id.
        awaitHeard(guest.shown, "widget:" + notes.id);
    }

    @Test
    public void widgetMessagesPassBetweenThePresenterAndTheAttendee() throws Exception {
        final WidgetPage page = attendeeShownThePoll();
        post(page, "{\"method\":\"widgetLoaded\"}");
        String gus = organizer.attendee("Gus Guest").id;
        // to the attendee: a message for another widget does not reach this one's page
        organizer.meeting.sendWidgetMessage("another-widget", gus, new JSONObject("{\"vote\":\"no\"}"), IGNORED, null);
        organizer.meeting.sendWidgetMessage(poll.id, gus, new JSONObject("{\"vote\":\"yes\"}"), IGNORED, null);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return !calls(page, "messageReceived").isEmpty();
            }
        });
        // The extra idle gives any second message time to arrive before the count is checked to be
        // one.
        Host.idleFor(300);
        List<JSONArray> received = calls(page, "messageReceived");
        assertEquals(1, received.size());
        assertEquals("yes", received.get(0).getJSONObject(0).getString("vote"));

        // to everyone: the attendee's widget answers
        post(page, "{\"method\":\"sendMessage\",\"refid\":\"m1\",\"data\":{\"vote\":\"maybe\"}}");
        awaitCall(page, "operationSucceeded", "m1");
        awaitHeard(organizer.messages, poll.id + " {\"vote\":\"maybe\"}");

        // a guest's widget may send messages, but not keep objects
        post(page, "{\"method\":\"createObject\",\"refid\":\"r1\",\"collection\":\"votes\",\"object\":{\"vote\":\"yes\"}}");
        assertEquals("403", awaitCall(page, "operationFailed", "r1").getString(1));
    }
}
