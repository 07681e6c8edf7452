/*
 * Robolectric tests in which a second device runs a meeting on the rule's runtime and the app on
 * the emulated device takes part in it. setUp has the organizer start a room and launches the app,
 * and join() enters that room as a guest. In one direction, the organizer uploads and shows pages,
 * acts on their ink or shows a video, and the tests poll the app's fragments with Ui.await until
 * the shown page id and its count of remaining strokes match. In the other direction,
 * grantPresenterRights installs a listener that records, into the shared heard list, the actions
 * and display uris the organizer's client receives from the app. awaitStroke and the document test
 * read that list.
 */
package mm.android.fragments.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import mc.android.Consumer;
import mc.android.assets.Asset;
import mc.android.cache.Page;
import mc.android.canvas.PageAction;
import mc.android.canvas.PageActionType;
import mc.android.canvas.Path;
import mc.android.canvas.PathMode;
import mc.android.canvas.Point;
import mc.android.canvas.Segment;
import mc.android.meetings.Attendee;
import mc.android.meetings.MeetingSessionListener;
import mm.android.OnServer;
import mm.android.R;
import mm.android.SecondDevice;
import mm.android.Ui;
import mm.android.activities.MainActivity;
import stubs.host.Host;

/** Pages, ink and videos shown by the presenter and followed by the attendee, with the app on either side. */
@RunWith(RobolectricTestRunner.class)
public class MeetingShareJobsTest {

    /**
     * Gives each test fresh files, the page preview and the video, in a folder the rule removes
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Supplies the runtime the organizer's device is built on, the app's service that
     * grantPresenterRights checks, and the server whose url the video player must be given.
     */
    @Rule
    public final OnServer on = new OnServer();

    /**
     * These four fields are set afresh in setUp for each test. activity is reassigned when Ui.turn
     * rebuilds it for a rotation.
     */
    private SecondDevice organizer;
    private String room;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        organizer = new SecondDevice(on.runtime());
        // start gives the room id that join() passes to the app.
        room = organizer.start("olga@example.com", false);
        // The controller is kept so Ui.turn can later rotate the same activity.
        controller = Ui.start();
        activity = controller.get();
    }

    /** The app joins the organizer's meeting as a guest. */
    private void join() {
        Ui.joinAsGuest(activity, room, "Gus Guest", "gus@example.com");
        // Both sides must agree. The first check is the app's leave button, the second is the
        // organizer's attendee list, in which grantPresenterRights later looks the guest up by
        // this same name.
        Ui.await(new Ui.Until() {
            public boolean met() {
                return activity.findViewById(R.id.button_leave).isShown() && organizer.attendee("Gus Guest") != null;
            }
        });
    }

    /**
     * A blank 400×300 PNG, the size present() gives its pages, used as the page's preview file.
     */
    private File image() throws Exception {
        File file = folder.newFile();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * One pen path with a single two-point segment, from (10,10) to (50,60), wrapped as a page
     * action. The page id is set on both the path and the action.
     */
    private static PageAction stroke(String pageid, String pathid) {
        Path path = new Path();
        path.setPathid(pathid);
        path.setPageid(pageid);
        path.setMode(PathMode.PEN);
        path.setColor(0xFF3C5980);
        path.setWidth(4f);
        path.getSegments().add(new Segment(new ArrayList<Point>(Arrays.asList(new Point(10f, 10f), new Point(50f, 60f))), false));
        PageAction action = new PageAction(path);
        action.pageid = pageid;
        return action;
    }

    /**
     * Passed where a call's status is not checked.
     */
    private static final Consumer<Integer> IGNORED = new Consumer<Integer>() {
        public void accept(Integer status) {
        }
    };

    /** The organizer uploads a page with its log, and shows it; the server has taken it when this returns. */
    private void present(String pageid, int pageno, List<PageAction> log) throws Exception {
        // A one-element array, because the anonymous callbacks can only capture final locals but
        // must still flag completion.
        final boolean[] done = new boolean[1];
        Page page = new Page();
        page.pageid = pageid;
        page.pageno = pageno;
        page.title = "Plan";
        // The chained assignments make the page and its content the same size, 400×300.
        page.width = page.contentWidth = 400;
        page.height = page.contentHeight = 300;
        page.contentType = "image/png";
        page.previewPath = image().getPath();
        // Display is asked for only inside the upload's callback, so the page already exists when
        // the others are told to show it. The uri is "page:" followed by the page id.
        organizer.meeting.uploadPage(page, log, new Consumer<Page>() {
            public void accept(Page p) {
                organizer.meeting.displayResource("page:" + p.pageid, new Consumer<Integer>() {
                    public void accept(Integer status) {
                        done[0] = true;
                    }
                }, null);
            }
        }, null);
        // done is set only when displayResource answers, so present returns after both the upload
        // and the display have completed.
        Ui.await(new Ui.Until() {
            public boolean met() {
                return done[0];
            }
        });
    }

    /**
     * Gives null while the content fragment is anything other than the meeting pager, for example
     * before joining or while a video shows. Otherwise it gives the pager's child tagged
     * "pager_content".
     */
    private MeetingPageFragment shownPage() {
        Fragment content = activity.getSupportFragmentManager().findFragmentByTag("content");
        if (!(content instanceof MeetingPagerFragment)) {
            return null;
        }
        return (MeetingPageFragment) content.getChildFragmentManager().findFragmentByTag("pager_content");
    }

    /**
     * The page counts as shown only once its id matches, its canvas has a log, and that log leaves
     * exactly the expected number of strokes. A null log therefore means the page has not loaded
     * yet.
     */
    private void awaitPage(final String pageid, final int strokes) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                MeetingPageFragment f = shownPage();
                return f != null && pageid.equals(f.getPageId()) && f.getCanvasView().getLog() != null
                        && countStrokes(f.getCanvasView().getLog()) == strokes;
            }
        });
    }

    /** The strokes a log leaves on the page: those after its last clear. */
    private static int countStrokes(List<PageAction> log) {
        int n = 0;
        for (PageAction a : log) {
            // A clear resets the count and every other entry adds one. A log of PATH, PATH, CLEAR,
            // PATH goes 1, 2, 0, 1 and gives 1.
            n = a.type == PageActionType.CLEAR ? 0 : n + 1;
        }
        return n;
    }

    @Test
    public void theAttendeeFollowsThePresentersPagesAndInk() throws Exception {
        join();
        // The first page arrives with one stroke in its uploaded log, and the header takes the
        // page's title.
        present("p1", 1, Collections.singletonList(stroke("p1", "s1")));
        awaitPage("p1", 1);
        assertEquals("Plan", ((TextView) activity.findViewById(R.id.document_title_view)).getText().toString());

        // Each change made on the organizer's side must reach the app's canvas: an added stroke
        // gives 2, the undo gives 1, the clear gives 0.
        organizer.meeting.performAction(stroke("p1", "s2"), IGNORED, null);
        awaitPage("p1", 2);
        organizer.meeting.performAction(new PageAction(PageActionType.UNDO, "p1"), IGNORED, null);
        awaitPage("p1", 1);
        organizer.meeting.performAction(new PageAction(PageActionType.CLEAR, "p1"), IGNORED, null);
        awaitPage("p1", 0);

        // Showing a second page moves the app to it. Rotation rebuilds the activity, so the page
        // and the title are checked again on the new one.
        present("p2", 2, Collections.singletonList(stroke("p2", "s3")));
        awaitPage("p2", 1);
        activity = Ui.turn(controller, "land");
        awaitPage("p2", 1);
        assertEquals("Plan", ((TextView) activity.findViewById(R.id.document_title_view)).getText().toString());
    }

    @Test
    public void anAttendeeJoiningLateIsShownThePageThePresenterShows() throws Exception {
        // Here the page is shown before the guest joins, so it must come from the meeting's
        // current state rather than from a display event.
        present("p1", 1, Collections.singletonList(stroke("p1", "s1")));
        join();
        awaitPage("p1", 1);
        assertEquals("Plan", ((TextView) activity.findViewById(R.id.document_title_view)).getText().toString());
    }

    /** What the organizer's client hears from the app. */
    private final List<Object> heard = Collections.synchronizedList(new ArrayList<Object>());

    private void grantPresenterRights() {
        // The listener is installed before the right is granted, so anything the app sends once it
        // can share is captured.
        organizer.meeting.setListener(new MeetingSessionListener() {
            @Override
            public void onPerformAction(PageAction action) {
                heard.add(action);
            }

            @Override
            public void onDisplayResource(String uri) {
                heard.add(uri);
            }
        });
        Attendee gus = organizer.attendee("Gus Guest");
        // The right is set on the organizer's copy of the attendee and pushed with updateAttendee.
        // The answer is ignored; the await below is what confirms it.
        gus.canShare = true;
        organizer.meeting.updateAttendee(gus, new Consumer<Attendee>() {
            public void accept(Attendee a) {
            }
        }, null);
        Ui.await(new Ui.Until() {
            public boolean met() {
                // the service has the right at once; the toolbar takes it in on the UI thread after
                return on.service.getMeetingSession().canPresent() && activity.findViewById(R.id.button_add_document).isEnabled();
            }
        });
    }

    private PageAction awaitStroke() {
        Ui.await(new Ui.Until() {
            public boolean met() {
                // Only the newest entry is checked, so a display uri heard after a stroke hides
                // that stroke until another one arrives.
                return !heard.isEmpty() && heard.get(heard.size() - 1) instanceof PageAction;
            }
        });
        return (PageAction) heard.get(heard.size() - 1);
    }

    @Test
    public void anAttendeeGrantedPresenterRightsDrawsAndThePresenterSeesIt() throws Exception {
        join();
        // With a null log the page starts with no strokes, so awaitPage waits for zero.
        present("p1", 1, null);
        awaitPage("p1", 0);
        grantPresenterRights();
        // The pen becomes usable only after the new right reaches the toolbar.
        Ui.await(new Ui.Until() {
            public boolean met() {
                return activity.findViewById(R.id.button_pen).isEnabled();
            }
        });
        Ui.click(activity, R.id.button_pen);
        // The drag is drawn on the shown page's canvas, and the organizer must then hear it as a
        // path on the same page.
        drag(shownPage().getCanvasView());
        PageAction action = awaitStroke();
        assertEquals(PageActionType.PATH, action.type);
        assertEquals("p1", action.pageid);
    }

    @Test
    public void aPresenterOpensADocumentAndTheOthersFollowItsPageAndInk() throws Exception {
        join();
        grantPresenterRights();
        // Adding a document as presenter makes the app display it. The first thing heard is
        // expected to be that "page:" uri, and the cast relies on this.
        Ui.click(activity, R.id.button_add_document);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return !heard.isEmpty();
            }
        });
        // Cutting the "page:" prefix leaves the page id. For "page:abc" this gives "abc".
        final String pageid = ((String) heard.get(0)).substring("page:".length());
        final Page[] page = new Page[1];
        // the page the presenter shows was uploaded for the others to fetch
        Ui.await(new Ui.Until() {
            public boolean met() {
                // The page is asked for again on each poll, because the upload may not have landed
                // yet. idleFor gives the answer time to arrive, and errors are ignored so polling
                // continues.
                organizer.meeting.getPage(pageid, new Consumer<Page>() {
                    public void accept(Page p) {
                        page[0] = p;
                    }
                }, new Consumer<Throwable>() {
                    public void accept(Throwable ex) {
                    }
                });
                Host.idleFor(300);
                return page[0] != null;
            }
        });
        assertEquals(activity.getString(R.string.sketchbook_title), page[0].title);

        Ui.click(activity, R.id.button_pen);
        // Here the canvas is reached through the pager item tagged "pageview 0" inside the content
        // view.
        drag(activity.findViewById(R.id.content).findViewWithTag("pageview 0").findViewById(R.id.canvas_view));
        PageAction action = awaitStroke();
        assertEquals(PageActionType.PATH, action.type);
        assertEquals(pageid, action.pageid);
    }

    @Test
    public void rightsChangingAsThePresentersPageOpensLeaveItOpening() throws Exception {
        join();
        grantPresenterRights();
        present("p1", 1, null);
        // the pager is shown, connected, before its page is: there is no canvas yet
        Fragment content = null;
        // Runs the main looper one task at a time, at most 10000 steps, sleeping 1 ms whenever it
        // is idle. It stops as soon as the content is a pager with a session, so the rights change
        // below lands at exactly that moment.
        for (int i = 0; i < 10000 && !(content instanceof MeetingPagerFragment && ((MeetingPagerFragment) content).getSession() != null); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(1);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            content = activity.getSupportFragmentManager().findFragmentByTag("content");
        }
        // The rights change is delivered straight to the activity. The page must still finish
        // opening, with no strokes.
        activity.onCanShareChanged(true);
        awaitPage("p1", 0);
    }

    @Test
    public void theAttendeePlaysTheVideoThePresenterShows() throws Exception {
        join();
        // Same one-element pattern: set only once the upload has answered.
        final Asset[] video = new Asset[1];
        Asset asset = new Asset();
        asset.type = "File";
        asset.title = "Clip";
        asset.contentType = "video/mp4";
        asset.filename = "clip.mp4";
        // A small fixed byte header is written so the uploaded file has content.
        final File file = folder.newFile("clip.mp4");
        Files.write(file.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
        // The asset is created first, and its file is uploaded only in the callback, once the
        // server-side id exists.
        organizer.session.getAssetManager().createAsset(asset, new Consumer<Asset>() {
            public void accept(final Asset created) {
                organizer.session.getAssetManager().uploadAsset(created.id, file, new Consumer<Integer>() {
                    public void accept(Integer status) {
                        video[0] = created;
                    }
                }, null);
            }
        }, null);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return video[0] != null;
            }
        });
        // A "video:" uri carrying the asset id makes the app switch its content to the video
        // fragment.
        organizer.meeting.displayResource("video:" + video[0].id, IGNORED, null);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return activity.getSupportFragmentManager().findFragmentByTag("content") instanceof MeetingVideoFragment;
            }
        });
        Fragment player = activity.getSupportFragmentManager().findFragmentByTag("content");
        // The player's url must point at the test server.
        assertTrue(player.getArguments().getString("contentUrl").startsWith(on.server.getUrl()));
        assertEquals("Clip", ((TextView) activity.findViewById(R.id.document_title_view)).getText().toString());
        // After rotation the rebuilt activity must still show the video and its title.
        activity = Ui.turn(controller, "land");
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("content") instanceof MeetingVideoFragment);
        assertEquals("Clip", ((TextView) activity.findViewById(R.id.document_title_view)).getText().toString());
    }

    /**
     * One down at (20,20), five moves 10 ms apart each adding 15 px right and 10 px down to reach
     * (95,70), and an up there at 60 ms. It then idles 200 ms so the stroke's work can run before
     * the caller checks.
     */
    static void drag(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 20 + 15 * i, 20 + 10 * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 95, 70, 0));
        Host.idleFor(200);
    }
}
