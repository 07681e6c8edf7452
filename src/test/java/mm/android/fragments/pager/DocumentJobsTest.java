/*
 * Robolectric tests of documents in the app's pager. They cover creating sketchbooks, paging by
 * arrow, swipe and chooser, pen, eraser, undo and clear, the palette, renaming, importing images,
 * PDF and invitation sharing, support mail and the upgrade overlay. Each test starts a session
 * service and launches the main activity, through start or signUp. It then acts through helpers
 * that tap buttons and menu rows, dispatch motion events to a canvas or the window, and answer
 * started intents by hand. Results are mostly checked in the service's asset cache and canvas
 * settings, polled with Ui.await because storage catches up after the UI. The service field is
 * shared by the helpers and replaced when a test restarts it to check what persists.
 */
package mm.android.fragments.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import mc.android.Consumer;
import mc.android.assets.Asset;
import mc.android.cache.Page;
import mc.android.canvas.CanvasInfo;
import mc.android.canvas.PageAction;
import mc.android.canvas.PageActionType;
import mc.android.canvas.PathMode;
import mc.android.services.SessionService;
import mm.android.Await;
import mm.android.R;
import mm.android.Ui;
import mm.android.activities.MainActivity;
import mm.android.billing.IabHelper;
import mm.android.fragments.settings.SettingsPanelFragment;
import stubs.host.Host;
import stubs.server.Server;

/** A document's pages, drawing on them, the header, the menu's items, a cached video and the upgrade overlay. */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {

    /**
     * Set by start or signUp and replaced when a test restarts the service. stored, asset and
     * image always read through the current one.
     */
    private SessionService service;
    /**
     * Null unless signUp ran, which is why tearDown checks it before stopping it.
     */
    private Server server;

    @After
    public void tearDown() {
        // Stopping the server after each test keeps one test's server out of the next.
        if (server != null) {
            server.stop();
        }
    }

    private MainActivity start() {
        // No server is started and nobody signs up, so these tests run without an account.
        service = Host.startSessionService();
        return Ui.launch();
    }

    // ---- what the user does

    static void menu(MainActivity activity, int item) {
        Ui.click(activity, R.id.button_file_menu);
        ListView list = (ListView) Ui.panel(activity).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.item_label)).getText().toString().equals(activity.getString(item))) {
                list.performItemClick(row, i, i);
                // Gives the click's work time to run before the caller checks.
                Host.idleFor(300);
                return;
            }
        }
        throw new AssertionError("not in the menu: " + activity.getString(item));
    }

    /** Starts the server and the service and signs a new user up through the service; gives the room id. */
    private String signUp() {
        // The server must be up before the service, and the user signs up through that service.
        // The username returned is what the invitation text must contain.
        server = Host.startServer();
        service = Host.startSessionService();
        Ui.signUp(service, "ann@example.com", "Ann", "Lee", "secret1");
        return service.getUserInfo().username;
    }

    /** Creates a sketchbook from the menu and waits for its first page. */
    public static DocumentPagerFragment createSketchbook(MainActivity activity) {
        // A new sketchbook has three pages and opens at the first, hence "1 of 3".
        menu(activity, R.string.menu_create_sketchbook);
        awaitCounter(activity, "1 of 3");
        return pager(activity);
    }

    /** Creates a sketchbook from the menu and draws a stroke with the pen on its first page; gives the page's canvas. */
    public static CanvasView sketchbookWithAStroke(MainActivity activity) {
        createSketchbook(activity);
        Ui.click(activity, R.id.button_pen);
        CanvasView canvas = canvas(activity);
        stroke(canvas, 20, 30, 120, 30);
        return canvas;
    }

    private static DocumentPagerFragment pager(MainActivity activity) {
        // The pager is the content fragment. The cast fails if something else is shown, and null
        // comes back if nothing is.
        return (DocumentPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("content");
    }

    private static String counter(MainActivity activity) {
        TextView counter = (TextView) activity.findViewById(R.id.page_counter);
        // Gives "" while the counter is hidden, so waiting for a text also waits for the counter
        // to appear.
        return counter.isShown() ? counter.getText().toString() : "";
    }

    private static void awaitCounter(final MainActivity activity, final String text) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                return text.equals(counter(activity));
            }
        });
        // The extra idle lets the newly shown page settle after the counter changes.
        Host.idleFor(200);
    }

    /** The canvas of the page shown, once its strokes are loaded. */
    public static CanvasView canvas(MainActivity activity) {
        final DocumentPagerFragment pager = pager(activity);
        Ui.await(new Ui.Until() {
            public boolean met() {
                // A canvas counts as ready once it has a session and a laid-out width. The pager
                // is looked up only once, before polling.
                CanvasView c = pager.getCurrentCanvasView();
                return c != null && c.getSession() != null && c.getWidth() > 0;
            }
        });
        return pager.getCurrentCanvasView();
    }

    private static void touch(View view, int action, float x, float y, long downTime, long time) {
        MotionEvent e = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(e);
        // Each event is recycled once dispatched.
        e.recycle();
    }

    /** A finger drawn across the view, from (x0, y0) to (x1, y1) in ten steps. */
    private static void stroke(View view, float x0, float y0, float x1, float y1) {
        // All events share one down time, with moves 10 ms apart and the up at 120 ms. From
        // (20,30) to (120,30) the moves land at x = 30, 40, …, 120, so the down and ten moves
        // match the 11 points drawsWithThePen expects.
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x0, y0, down, down);
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, down, down + i * 10);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1, down, down + 120);
        Host.idleFor(100);
    }

    /** A swipe across the activity's window, as a finger flings. */
    private static void swipe(MainActivity activity, float fromX, float toX) {
        // Events go to the whole window at the pager's vertical middle, taken from its window
        // location plus half its height, so the pager can treat them as a page turn. Five moves 10
        // ms apart and then a 500 ms idle let the turn finish.
        View pagerView = pager(activity).getView();
        int[] xy = new int[2];
        pagerView.getLocationInWindow(xy);
        float y = xy[1] + pagerView.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0);
        activity.dispatchTouchEvent(e);
        for (int i = 1; i <= 5; i++) {
            e = MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0);
            activity.dispatchTouchEvent(e);
        }
        e = MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, toX, y, 0);
        activity.dispatchTouchEvent(e);
        Host.idleFor(500);
    }

    private List<PageAction> stored(final String pageid, final int count) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                // Polls until the page has exactly count stored actions, then reads the list again
                // to return it. A count never reached makes Ui.await decide the failure.
                return service.getAssetCache().getPageActionsSync(pageid).size() == count;
            }
        });
        return service.getAssetCache().getPageActionsSync(pageid);
    }

    private static boolean enabled(MainActivity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    /**
     * Reads the answer right after the call, so null comes back if the callback has not run by
     * then.
     */
    private Asset asset(String assetid) {
        final Asset[] found = new Asset[1];
        service.getAssetCache().getAsset(assetid, new Consumer<Asset>() {
            public void accept(Asset a) {
                found[0] = a;
            }
        }, null);
        return found[0];
    }

    /** Opens the document from the Files panel, by its title. */
    private static void openFromFiles(MainActivity activity, String title) {
        // The Files list fills asynchronously, so the scan waits for rows. The click passes the
        // adapter's own item id.
        Ui.click(activity, R.id.button_files);
        final ListView list = (ListView) Ui.panel(activity).getView().findViewById(android.R.id.list);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.file_title)).getText().toString())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                Host.idleFor(500);
                return;
            }
        }
        throw new AssertionError("not in Files: " + title);
    }

    /** Opens the palette; gives its content. */
    private static View palette(MainActivity activity) {
        Ui.click(activity, R.id.button_palette);
        // The palette is the latest popup Robolectric recorded, and it must be showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** Taps the page's thumbnail in the page chooser; gives the chooser's grid. */
    private static GridView choosePage(MainActivity activity, int pageno) {
        // Page numbers count from 1 and grid positions from 0, so page 3 is tapped at position 2.
        Ui.click(activity, R.id.button_pages);
        assertEquals(PageChooserFragment.class, Ui.panel(activity).getClass());
        GridView grid = (GridView) Ui.panel(activity).getView().findViewById(R.id.page_thumbs);
        grid.performItemClick(grid.getAdapter().getView(pageno - 1, null, grid), pageno - 1, 0);
        Host.idleFor(300);
        return grid;
    }

    private static Intent chooserTarget(Activity activity) {
        // Sharing always goes through a chooser, and its wrapped intent is what callers check.
        // Each call consumes one started activity.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static File writeImage(int width, int height, int color) throws Exception {
        // Fills a bitmap of one colour and writes it as PNG under a fixed name in the app's cache
        // directory, so each call overwrites the last file.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** A sketchbook of seven pages, open at its first. */
    private void sevenPages(MainActivity activity) {
        // The sketchbook brings three pages. Pages 4 to 7 are added straight to the asset cache at
        // 320×480, making seven, and the idle lets the pager notice them.
        Asset book = asset(createSketchbook(activity).getArguments().getString("assetid"));
        for (int pageno = 4; pageno <= 7; pageno++) {
            service.getAssetCache().createEmptyPage(book, pageno, 320, 480);
        }
        Host.idleFor(300);
    }

    /** The upgrade overlay of the page shown. */
    private static View upgrade(MainActivity activity) {
        // The overlay is found from the page item two parents above the canvas.
        View item = (View) canvas(activity).getParent().getParent();
        return item.findViewById(R.id.please_upgrade);
    }

    /** Imports an image from the menu, the picker answering with a file. */
    private static void pickImage(MainActivity activity) throws Exception {
        menu(activity, R.string.menu_import_image);
        // The picker intent the menu started is answered with RESULT_OK and a file uri for a red
        // 80×60 image.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        Intent picked = new Intent().setData(Uri.fromFile(writeImage(80, 60, Color.RED)));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        Host.idleFor(500);
    }

    /** Shares the document as PDF and renders the PDF's first page. */
    private static BufferedImage renderSharedPdf(final MainActivity activity) throws Exception {
        // Waits for the chooser to start, checks that its SEND intent carries a PDF stream, and
        // opens the file. Three pages are expected, one per sketchbook page. The first page is
        // rendered before try-with-resources closes the document.
        menu(activity, R.string.share_as_pdf);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent send = chooserTarget(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        File pdf = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals(3, doc.getNumberOfPages());
            return new PDFRenderer(doc).renderImage(0);
        }
    }

    // ---- the jobs

    @Test
    public void pagesThroughWithArrowsSwipesAndTheCounter() {
        MainActivity activity = start();
        createSketchbook(activity);
        // On the first page only the right arrow is usable, and on the last only the left one.
        assertFalse(enabled(activity, R.id.button_left_arrow));
        assertTrue(enabled(activity, R.id.button_right_arrow));

        Ui.click(activity, R.id.button_right_arrow);
        awaitCounter(activity, "2 of 3");
        Ui.click(activity, R.id.button_right_arrow);
        awaitCounter(activity, "3 of 3");
        assertFalse(enabled(activity, R.id.button_right_arrow));
        Ui.click(activity, R.id.button_left_arrow);
        awaitCounter(activity, "2 of 3");

        // Swiping from 90% to 10% of the width goes forward, and the reverse goes back. With a
        // width of 480 that is from x 432 to x 48.
        int width = activity.getWindow().getDecorView().getWidth();
        swipe(activity, width * 0.9f, width * 0.1f);
        awaitCounter(activity, "3 of 3");
        swipe(activity, width * 0.1f, width * 0.9f);
        awaitCounter(activity, "2 of 3");
    }

    @Test
    public void thePageChoosersThumbnailGoesToItsPage() {
        MainActivity activity = start();
        createSketchbook(activity);
        GridView grid = choosePage(activity, 3);
        // The grid has a thumbnail for each of the three pages. After the tap the chooser is
        // closed and the page is shown.
        assertEquals(3, grid.getAdapter().getCount());
        awaitCounter(activity, "3 of 3");
        assertEquals(null, Ui.panel(activity));
    }

    @Test
    public void drawsWithThePen() {
        MainActivity activity = start();
        DocumentPagerFragment pager = createSketchbook(activity);
        Ui.click(activity, R.id.button_pen);
        // The pen button sets the service's drawing mode, and the toolbar state follows it.
        assertEquals(PathMode.PEN, service.getCanvasInfo().getMode());
        CanvasView canvas = canvas(activity);
        assertFalse(enabled(activity, R.id.button_undo));

        stroke(canvas, 20, 30, 120, 30);
        List<PageAction> actions = stored(pager.getCurrentPageId(), 1);
        assertEquals(PathMode.PEN, actions.get(0).getPath().getMode());
        assertEquals(service.getCanvasInfo().getCurrentColor(), actions.get(0).getPath().getColor());
        // The down and ten moves of stroke make 11 points. Colour and mode come from the service's
        // current settings.
        assertEquals(11, actions.get(0).getPath().getSegments().get(0).getPoints().size());
        assertTrue(enabled(activity, R.id.button_undo));
        assertTrue(enabled(activity, R.id.button_clear));
        // the page did not turn under the pen
        assertEquals("1 of 3", counter(activity));
    }

    @Test
    public void erases() {
        MainActivity activity = start();
        CanvasView canvas = sketchbookWithAStroke(activity);
        Ui.click(activity, R.id.button_eraser);
        assertEquals(PathMode.ERASER, service.getCanvasInfo().getMode());
        // A vertical eraser stroke across the pen stroke is stored as a second action rather than
        // changing the first.
        stroke(canvas, 60, 10, 60, 60);

        List<PageAction> actions = stored(pager(activity).getCurrentPageId(), 2);
        assertEquals(PathMode.ERASER, actions.get(1).getPath().getMode());
        // Widths are stored divided by the canvas scale, in page units. With a scale of 2, a
        // screen width of 20 is kept as 10.
        assertEquals(CanvasInfo.ERASER_WIDTH / canvas.getScale(), actions.get(1).getPath().getWidth(), 0.01);
    }

    @Test
    public void picksWidthAndColourInThePaletteKeptForTheNextStart() {
        MainActivity activity = start();
        DocumentPagerFragment pager = createSketchbook(activity);
        View palette = palette(activity);
        // The asserts below tie penSize3 to PEN_WIDTHS[2] and color5 to COLORS[4].
        palette.findViewById(R.id.penSize3).performClick();
        palette.findViewById(R.id.color5).performClick();
        Host.idleFor(200);
        // picking switches the pen on
        assertEquals(PathMode.PEN, service.getCanvasInfo().getMode());
        assertTrue(activity.findViewById(R.id.button_pen).isActivated());

        CanvasView canvas = canvas(activity);
        stroke(canvas, 20, 30, 120, 30);
        PageAction action = stored(pager.getCurrentPageId(), 1).get(0);
        assertEquals(CanvasInfo.COLORS[4], action.getPath().getColor());
        assertEquals(CanvasInfo.PEN_WIDTHS[2] / canvas.getScale(), action.getPath().getWidth(), 0.01);

        // the next start has them, and the palette shows them picked
        service = Host.startSessionService();
        assertEquals(CanvasInfo.COLORS[4], service.getCanvasInfo().getCurrentColor());
        assertEquals(CanvasInfo.PEN_WIDTHS[2], service.getCanvasInfo().getCurrentWidth(), 0);
        MainActivity again = Ui.launch();
        createSketchbook(again);
        palette = palette(again);
        assertTrue(palette.findViewById(R.id.penSize3).isSelected());
        assertTrue(palette.findViewById(R.id.color5).isSelected());
        assertFalse(palette.findViewById(R.id.color1).isSelected());
    }

    @Test
    public void undoesTheLastStroke() {
        MainActivity activity = start();
        CanvasView canvas = sketchbookWithAStroke(activity);
        stroke(canvas, 20, 60, 120, 60);
        String pageid = pager(activity).getCurrentPageId();
        stored(pageid, 2);

        Ui.click(activity, R.id.button_undo);
        // Undo removes the newer stroke, drawn at y 60, so the remaining one starts at y 30 in
        // page units. The canvas log shrinks to match.
        assertEquals(30 / canvas.getScale(), stored(pageid, 1).get(0).getPath().getSegments().get(0).getPoints().get(0).y, 0.01);
        assertEquals(1, canvas.getLog().size());
        // A second undo empties the page, and both buttons go disabled.
        Ui.click(activity, R.id.button_undo);
        stored(pageid, 0);
        assertFalse(enabled(activity, R.id.button_undo));
        assertFalse(enabled(activity, R.id.button_clear));
    }

    @Test
    public void clearsThePage() {
        MainActivity activity = start();
        sketchbookWithAStroke(activity);
        String pageid = pager(activity).getCurrentPageId();
        stored(pageid, 1);

        Ui.click(activity, R.id.button_clear);
        // The clear is stored as a second action after the stroke, not by deleting it.
        assertEquals(PageActionType.CLEAR, stored(pageid, 2).get(1).getType());
        assertFalse(enabled(activity, R.id.button_clear));
        // a clear can be undone
        assertTrue(enabled(activity, R.id.button_undo));
    }

    @Test
    public void strokesAreOnThePageWhenOpenedAgain() {
        MainActivity activity = start();
        createSketchbook(activity);
        // The stroke is drawn on page 2 so the reopened document must come back at that page, not
        // at the first.
        Ui.click(activity, R.id.button_right_arrow);
        awaitCounter(activity, "2 of 3");
        Ui.click(activity, R.id.button_pen);
        stroke(canvas(activity), 20, 30, 120, 30);
        stored(pager(activity).getCurrentPageId(), 1);

        // the next start: the document opens at the page left, with its stroke
        service = Host.startSessionService();
        final MainActivity a = Ui.launch();
        openFromFiles(a, a.getString(R.string.sketchbook_title));
        awaitCounter(a, "2 of 3");
        Ui.await(new Ui.Until() {
            public boolean met() {
                return canvas(a).getLog().size() == 1;
            }
        });
    }

    @Test
    public void renamesTheDocumentInTheHeader() {
        MainActivity activity = start();
        String assetid = createSketchbook(activity).getArguments().getString("assetid");
        // Tapping the title swaps it for an edit field, and Done commits the text and brings the
        // title view back.
        Ui.click(activity, R.id.document_title_view);
        EditText field = (EditText) activity.findViewById(R.id.document_title_field);
        assertTrue(field.isShown());
        field.setText("Trip notes");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idleFor(300);

        assertTrue(activity.findViewById(R.id.document_title_view).isShown());
        assertEquals("Trip notes", ((TextView) activity.findViewById(R.id.document_title_view)).getText().toString());
        final String id = assetid;
        // The stored title is polled because saving happens after the UI changes.
        Ui.await(new Ui.Until() {
            public boolean met() {
                return "Trip notes".equals(asset(id).title);
            }
        });
        // the next page keeps it
        Ui.click(activity, R.id.button_right_arrow);
        awaitCounter(activity, "2 of 3");
        assertEquals("Trip notes", ((TextView) activity.findViewById(R.id.document_title_view)).getText().toString());
    }

    @Test
    public void createsASketchbookFromTheMenuAndTheToolbar() {
        MainActivity activity = start();
        String first = createSketchbook(activity).getArguments().getString("assetid");
        assertEquals(activity.getString(R.string.sketchbook_title),
                ((TextView) activity.findViewById(R.id.document_title_view)).getText().toString());
        assertEquals(3, service.getAssetCache().getPagesSync(first).size());

        // The toolbar button creates a second sketchbook. The wait is for the pager to show an
        // asset other than the first.
        Ui.click(activity, R.id.button_add_document);
        final MainActivity a = activity;
        final String f = first;
        Ui.await(new Ui.Until() {
            public boolean met() {
                return pager(a) != null && !f.equals(pager(a).getArguments().getString("assetid"));
            }
        });
        awaitCounter(activity, "1 of 3");
    }

    @Test
    public void importsAnImageAsAPageOfTheSketchbook() throws Exception {
        MainActivity activity = start();
        DocumentPagerFragment pager = createSketchbook(activity);
        String assetid = pager.getArguments().getString("assetid");
        Ui.click(activity, R.id.button_right_arrow);
        awaitCounter(activity, "2 of 3");

        menu(activity, R.string.menu_import_image);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The menu must start a content picker for images.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Intent picked = new Intent().setData(Uri.fromFile(writeImage(80, 60, Color.RED)));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);

        // the first blank page takes it, and is shown
        awaitCounter(activity, "1 of 3");
        final List<Page> pages = new ArrayList<Page>();
        final String id = assetid;
        Ui.await(new Ui.Until() {
            public boolean met() {
                pages.clear();
                pages.addAll(service.getAssetCache().getPagesSync(id));
                return pages.get(0).previewPath != null;
            }
        });
        // fitted to the page, in the picked image's proportions
        assertEquals((int) (pages.get(0).width / CanvasInfo.DISPLAY_DENSITY), pages.get(0).contentWidth);
        // Checked by cross-multiplying so no rounding enters: an 80×60 image at content width 200
        // needs content height 150.
        assertEquals(pages.get(0).contentWidth * 60, pages.get(0).contentHeight * 80);
        assertTrue(new File(pages.get(0).previewPath).length() > 0);
        // Only the first page took the image.
        assertEquals(null, pages.get(1).previewPath);
        final MainActivity a = activity;
        Ui.await(new Ui.Until() {
            public boolean met() {
                // The page image view sits beside the canvas in the same parent and must get a
                // drawable.
                return ((ImageView) ((View) canvas(a).getParent()).findViewById(R.id.page_image)).getDrawable() != null;
            }
        });
    }

    @Test
    public void sharesAsAPdfWithThePagesAndTheirStrokes() throws Exception {
        MainActivity activity = start();
        pickImage(activity);
        awaitCounter(activity, "1 of 3");
        final View image = ((View) canvas(activity).getParent()).findViewById(R.id.page_image);
        Ui.await(new Ui.Until() {
            // Waits for the image to be laid out wider than tall, as the 80×60 pick is, before
            // drawing over it.
            public boolean met() {
                return image.getHeight() > 0 && image.getHeight() < image.getWidth();
            }
        });
        View palette = palette(activity);
        palette.findViewById(R.id.penSize4).performClick();
        palette.findViewById(R.id.color5).performClick();
        CanvasView canvas = canvas(activity);
        // The stroke runs through the image's vertical middle, so the PDF must show it where it
        // crosses the image.
        float y = image.getTop() + image.getHeight() / 2f;
        stroke(canvas, 20, y, 160, y);
        stored(pager(activity).getCurrentPageId(), 1);
        float scale = canvas.getScale();

        BufferedImage page = renderSharedPdf(activity);
        // where the screen shows the image and the stroke, in page units, so does the PDF
        assertEquals(CanvasInfo.COLORS[4] & 0xFFFFFF, page.getRGB(Math.round(90 / scale), Math.round(y / scale)) & 0xFFFFFF);
        // (Robolectric's bitmaps keep sizes, not colours: the image is there, in whatever colour)
        for (float[] at : new float[][] { { image.getLeft() + 4, image.getTop() + 4 }, { image.getRight() - 4, image.getBottom() - 4 } }) {
            // Points 4 px inside the image's top-left and bottom-right corners must not be white.
            assertTrue((page.getRGB(Math.round(at[0] / scale), Math.round(at[1] / scale)) & 0xFFFFFF) != 0xFFFFFF);
        }
        // 4 px above the image the page is still white, so the image is placed where the screen
        // put it.
        assertEquals(0xFFFFFF, page.getRGB(Math.round((image.getLeft() + 4) / scale), Math.round((image.getTop() - 4) / scale)) & 0xFFFFFF);
    }

    @Test
    public void sendsAnInvitationToTheRoom() {
        String room = signUp();
        MainActivity activity = Ui.launch();
        menu(activity, R.string.menu_send_invitation);
        // The invitation text must contain the room, and the invite button shares in the same way.
        Intent send = chooserTarget(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(room));

        Ui.click(activity, R.id.button_invite);
        assertEquals(Intent.ACTION_SEND, chooserTarget(activity).getAction());
    }

    @Test
    public void contactsSupport() {
        MainActivity activity = start();
        menu(activity, R.string.menu_contact_support);
        Intent mail = chooserTarget(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Support mail is a SENDTO to the support address, carrying the support subject.
        assertEquals("mailto:" + activity.getString(R.string.support_email), mail.getData().toString());
        assertEquals(activity.getString(R.string.support_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aSignedInUserWithoutPremiumSeesTheUpgradePastPageSix() {
        signUp();
        MainActivity activity = Ui.launch();
        sevenPages(activity);
        choosePage(activity, 6);
        // A signed-in user without premium sees pages up to 6 freely, and the overlay first
        // appears on 7.
        awaitCounter(activity, "6 of 7");
        assertFalse(upgrade(activity).isShown());
        Ui.click(activity, R.id.button_right_arrow);
        awaitCounter(activity, "7 of 7");
        assertTrue(upgrade(activity).isShown());

        // With no purchase set for the test, the pass fails with an alert, and the overlay stays.
        assertTrue(upgrade(activity).findViewById(R.id.button_30day_pass).performClick());
        Ui.awaitAlert(activity, R.string.purchase_failed_title);
        assertFalse(service.isPremium());
        assertTrue(upgrade(activity).isShown());
    }

    // ---- the rules they rest on

    @Test
    public void aPaidPassFromTheOverlayShowsThePageAndAGuestIsNeverAsked() {
        signUp();
        MainActivity activity = Ui.launch();
        sevenPages(activity);
        choosePage(activity, 7);
        awaitCounter(activity, "7 of 7");
        // A test purchase and a receipt the server accepts let the pass succeed. Premium then
        // hides the overlay.
        IabHelper.setPurchaseForTest("receipt-1");
        server.acceptReceipt("receipt-1");
        upgrade(activity).findViewById(R.id.button_30day_pass).performClick();
        final MainActivity a = activity;
        Ui.await(new Ui.Until() {
            public boolean met() {
                return service.isPremium() && !upgrade(a).isShown();
            }
        });

        // After signing out, a guest's seventh page shows no overlay.
        service.signout(new Consumer<Integer>() {
            public void accept(Integer status) {
            }
        }, null);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return !service.isAuthenticated();
            }
        });
        MainActivity guest = Ui.launch();
        sevenPages(guest);
        choosePage(guest, 7);
        awaitCounter(guest, "7 of 7");
        assertFalse(upgrade(guest).isShown());
    }

    /** The image the asset cache gives for the file, as the page chooser asks for it. */
    private Bitmap image(File file) {
        // Await collects whichever of the two callbacks fires, and value gives the bitmap.
        Await<Bitmap> image = new Await<>();
        service.getAssetCache().getImageWithPath(file.getPath(), image.ok(), image.fail());
        return image.value();
    }

    @Test
    public void aDrawnPageGetsItsThumbnailInTheChooser() {
        MainActivity activity = start();
        sketchbookWithAStroke(activity);
        String assetid = pager(activity).getArguments().getString("assetid");
        // The first page's thumbnail file must be written and non-empty before the chooser is
        // opened.
        final File thumb = new File(service.getAssetCache().getPagesSync(assetid).get(0).thumbPath);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return thumb.length() > 0;
            }
        });

        Ui.click(activity, R.id.button_pages);
        GridView grid = (GridView) Ui.panel(activity).getView().findViewById(R.id.page_thumbs);
        final ImageView first = (ImageView) grid.getChildAt(0).findViewById(R.id.page_thubmnail);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return first.getDrawable() != null;
            }
        });
        // The blank second page has no thumbnail.
        assertEquals(null, ((ImageView) grid.getChildAt(1).findViewById(R.id.page_thubmnail)).getDrawable());

        // another stroke rewrites the thumbnail: the image asked for next is the new one, not the one kept
        Ui.click(activity, R.id.button_pages);
        Bitmap kept = image(thumb);
        final long written = thumb.lastModified();
        stroke(canvas(activity), 20, 60, 120, 60);
        Ui.await(new Ui.Until() {
            public boolean met() {
                // Both the new modification time and a non-empty file are needed, so a partly
                // written file is not read.
                return thumb.lastModified() != written && thumb.length() > 0;
            }
        });
        Host.idleFor(300);
        assertNotSame(kept, image(thumb));
    }

    @Test
    public void anUndoneClearBringsTheStrokesBackAndStaysUndone() {
        MainActivity activity = start();
        CanvasView canvas = sketchbookWithAStroke(activity);
        String pageid = pager(activity).getCurrentPageId();
        stored(pageid, 1);
        Ui.click(activity, R.id.button_clear);
        stored(pageid, 2);
        // Undoing a clear removes the clear action itself, leaving only the original PATH on the
        // canvas. Clear is enabled again.
        Ui.click(activity, R.id.button_undo);

        assertEquals(PageActionType.PATH, stored(pageid, 1).get(0).getType());
        assertEquals(1, canvas.getLog().size());
        assertTrue(enabled(activity, R.id.button_clear));
    }

    @Test
    public void undoAndClearFollowThePageShown() {
        MainActivity activity = start();
        sketchbookWithAStroke(activity);
        stored(pager(activity).getCurrentPageId(), 1);
        // Undo and clear follow the page shown: page 2 has no strokes, and page 1 has one.
        Ui.click(activity, R.id.button_right_arrow);
        awaitCounter(activity, "2 of 3");
        assertFalse(enabled(activity, R.id.button_undo));
        assertFalse(enabled(activity, R.id.button_clear));
        Ui.click(activity, R.id.button_left_arrow);
        awaitCounter(activity, "1 of 3");
        assertTrue(enabled(activity, R.id.button_undo));
        assertTrue(enabled(activity, R.id.button_clear));
    }

    @Test
    public void thePenClickedAgainLetsTheFingerTurnPages() {
        MainActivity activity = start();
        DocumentPagerFragment pager = createSketchbook(activity);
        Ui.click(activity, R.id.button_pen);
        // A second click turns the pen off. The swipe then turns the page, and no stroke is stored
        // on the first.
        Ui.click(activity, R.id.button_pen);
        assertEquals(PathMode.NONE, service.getCanvasInfo().getMode());
        String pageid = pager.getCurrentPageId();
        int width = activity.getWindow().getDecorView().getWidth();
        swipe(activity, width * 0.9f, width * 0.1f);
        awaitCounter(activity, "2 of 3");
        assertEquals(0, service.getAssetCache().getPageActionsSync(pageid).size());
    }

    @Test
    public void aStrokeStaysAPenStrokeWhenThePenIsTurnedOffBeforeTheFingerLifts() {
        MainActivity activity = start();
        DocumentPagerFragment pager = createSketchbook(activity);
        Ui.click(activity, R.id.button_pen);
        CanvasView canvas = canvas(activity);
        long down = SystemClock.uptimeMillis();
        touch(canvas, MotionEvent.ACTION_DOWN, 20, 30, down, down);
        touch(canvas, MotionEvent.ACTION_MOVE, 120, 30, down, down + 10);
        // The pen is turned off between the move and the lift, yet the stroke keeps the mode it
        // began with.
        Ui.click(activity, R.id.button_pen);
        touch(canvas, MotionEvent.ACTION_UP, 120, 30, down, down + 20);
        assertEquals(PathMode.PEN, stored(pager.getCurrentPageId(), 1).get(0).getPath().getMode());
    }

    @Test
    public void aStrokeBegunBeforeAnImageTakesItsPageIsKeptForThePageItWasBegunOn() throws Exception {
        MainActivity activity = start();
        DocumentPagerFragment pager = createSketchbook(activity);
        Ui.click(activity, R.id.button_pen);
        final CanvasView canvas = canvas(activity);
        final String begun = pager.getCurrentPageId();
        long down = SystemClock.uptimeMillis();
        touch(canvas, MotionEvent.ACTION_DOWN, 20, 30, down, down);
        touch(canvas, MotionEvent.ACTION_MOVE, 120, 30, down, down + 10);
        // Mid-stroke, an image import gives the shown page a new id. The lift after that must not
        // store the stroke under the new id, only under the one it began on.
        pickImage(activity);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return !begun.equals(canvas.getPage().pageid);
            }
        });
        touch(canvas, MotionEvent.ACTION_UP, 120, 30, down, down + 20);
        Host.idleFor(300);
        assertEquals(0, service.getAssetCache().getPageActionsSync(canvas.getPage().pageid).size());
        stored(begun, 1);
    }

    @Test
    public void strokesDrawnAfterAnImportStayWithItsPage() throws Exception {
        MainActivity activity = start();
        DocumentPagerFragment pager = createSketchbook(activity);
        String assetid = pager.getArguments().getString("assetid");
        pickImage(activity);
        final String id = assetid;
        Ui.await(new Ui.Until() {
            public boolean met() {
                return service.getAssetCache().getPagesSync(id).get(0).previewPath != null;
            }
        });
        Host.idleFor(300);
        // The import gives page 1 a new id. The stroke is checked under whatever id the cache
        // holds now.
        Ui.click(activity, R.id.button_pen);
        stroke(canvas(activity), 20, 30, 120, 30);
        // the page took a new id with the image; the stroke is kept under it
        stored(service.getAssetCache().getPagesSync(assetid).get(0).pageid, 1);
    }

    @Test
    public void anImportWithNoSketchbookOpenMakesOneAndTheLastBlankPageAddsAPage() throws Exception {
        MainActivity activity = start();
        // With nothing open, the import makes a sketchbook and fills its first page. A second
        // import fills page 2.
        pickImage(activity);
        awaitCounter(activity, "1 of 3");
        String assetid = pager(activity).getArguments().getString("assetid");
        assertTrue(service.getAssetCache().getPagesSync(assetid).get(0).previewPath != null);

        pickImage(activity);
        awaitCounter(activity, "2 of 3");
        // on the last page, which the next image takes: a blank page is added after it
        Ui.click(activity, R.id.button_right_arrow);
        awaitCounter(activity, "3 of 3");
        // Importing onto the last page adds a blank fourth, so the counter reads "3 of 4" and the
        // right arrow works.
        pickImage(activity);
        final String id = assetid;
        Ui.await(new Ui.Until() {
            public boolean met() {
                List<Page> pages = service.getAssetCache().getPagesSync(id);
                return pages.size() == 4 && pages.get(2).previewPath != null;
            }
        });
        assertEquals(null, service.getAssetCache().getPagesSync(id).get(3).previewPath);
        awaitCounter(activity, "3 of 4");
        assertTrue(enabled(activity, R.id.button_right_arrow));

        // a pick given up changes nothing
        menu(activity, R.string.menu_import_image);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // A cancelled pick leaves the page count at 4.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        Host.idleFor(500);
        assertEquals(4, service.getAssetCache().getPagesSync(id).size());
    }

    @Test
    public void thePdfLeavesOutWhatWasClearedAndErased() throws Exception {
        MainActivity activity = start();
        createSketchbook(activity);
        View palette = palette(activity);
        palette.findViewById(R.id.penSize4).performClick();
        palette.findViewById(R.id.color5).performClick();
        CanvasView canvas = canvas(activity);
        String pageid = pager(activity).getCurrentPageId();
        // Stroke at y 40, then clear, then a stroke at y 100, then an eraser line at x 90 from y
        // 80 to 120, giving four stored actions.
        stroke(canvas, 20, 40, 160, 40);
        Ui.click(activity, R.id.button_clear);
        stored(pageid, 2);
        stroke(canvas, 20, 100, 160, 100);
        Ui.click(activity, R.id.button_eraser);
        stroke(canvas, 90, 80, 90, 120);
        stored(pageid, 4);
        float scale = canvas.getScale();

        BufferedImage page = renderSharedPdf(activity);
        // The cleared line is absent, the later stroke shows at x 60, and it is erased where the
        // eraser crossed at x 90.
        assertEquals(0xFFFFFF, page.getRGB(Math.round(60 / scale), Math.round(40 / scale)) & 0xFFFFFF);
        assertEquals(CanvasInfo.COLORS[4] & 0xFFFFFF, page.getRGB(Math.round(60 / scale), Math.round(100 / scale)) & 0xFFFFFF);
        assertEquals(0xFFFFFF, page.getRGB(Math.round(90 / scale), Math.round(100 / scale)) & 0xFFFFFF);
    }

    @Test
    public void anErasedTitleKeepsTheOldOne() {
        MainActivity activity = start();
        String assetid = createSketchbook(activity).getArguments().getString("assetid");
        Ui.click(activity, R.id.document_title_view);
        EditText field = (EditText) activity.findViewById(R.id.document_title_field);
        // An empty title is refused: both the header and the stored asset keep the sketchbook
        // title.
        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idleFor(300);
        String title = activity.getString(R.string.sketchbook_title);
        assertEquals(title, ((TextView) activity.findViewById(R.id.document_title_view)).getText().toString());
        assertEquals(title, asset(assetid).title);
    }

    @Test
    public void aGuestIsAskedToSignInToInvite() {
        MainActivity activity = start();
        menu(activity, R.string.menu_send_invitation);
        // Without an account no chooser starts. The settings panel opens instead.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(SettingsPanelFragment.class, Ui.panel(activity).getClass());
    }
}
