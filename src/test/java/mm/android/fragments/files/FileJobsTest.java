/*
 * Robolectric tests that drive the Files panel of MainActivity through its real views, with the
 * service and runtime from the OnServer rule behind them. Documents come from two places: guest
 * sketchbooks made through the app's own asset cache, and documents that a second session, a
 * second device of the same user, creates and uploads through the library's asset manager and then
 * polls until the server marks them READY. Helpers launch the activity, open Files, wait for rows,
 * and tap, swipe or search them. Each test then checks the open fragment, dialogs, the content
 * provider's "cached" column and the page files on disk. Callback-style calls hand Await's ok and
 * fail consumers over and read its value, Ui.await polls a condition, and Host.idleFor lets the
 * app run.
 */
package mm.android.fragments.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import mc.android.Consumer;
import mc.android.LifecycleState;
import mc.android.ServiceException;
import mc.android.Session;
import mc.android.assets.Asset;
import mc.android.cache.Page;
import mc.android.cache.UrlCache;
import mc.android.cache.UrlCacheDelegate;
import mc.android.cache.UrlCacheFactory;
import mc.android.devices.Device;
import mc.android.devices.PlatformType;
import mc.android.providers.Contract;
import mm.android.Await;
import mm.android.OnServer;
import mm.android.R;
import mm.android.Ui;
import mm.android.activities.MainActivity;
import mm.android.fragments.pager.DocumentPagerFragment;
import mm.android.fragments.video.VideoView;
import stubs.host.Host;

/** The Files panel: list, search, open, swipe to delete or evict, and sync between devices. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

    /**
     * Each test reaches the app's service and the library runtime through this rule, as on.service
     * and on.runtime().
     */
    @Rule
    public final OnServer on = new OnServer();

    @After
    public void tearDown() {
        // UrlCacheFactory keeps its caches in a static map, which outlives this test's service in
        // the shared sandbox: the cache goes as it would with the process
        on.service.getCacheFactory().deleteCache("assets");
    }

    /** A guest's document: a sketchbook made on this device, as the toolbar's add button makes it. */
    private Asset sketchbook(String title) {
        // The cache answers through callbacks, so Await's ok and fail consumers are passed in and
        // value() gives the created asset back to the caller.
        Await<Asset> made = new Await<>();
        on.service.getAssetCache().createSketchbook(title, 800, 600, made.ok(), made.fail());
        return made.value();
    }

    /** Signs Ann up through the app's own service, the app staying signed in; gives her session on another device. */
    private Session signUpOnTwoDevices() throws Exception {
        // The same email and password then sign in a second time, so both sessions belong to one
        // user.
        Ui.signUp(on.service, "ann@example.com", "Ann", "Lee", "secret1");
        return otherDevice("ann@example.com", "secret1");
    }

    /** The same user on another device: the library's own client, with its own device id. */
    private Session otherDevice(String email, String password) throws Exception {
        // The password is sent as the Base64 of its SHA-1 digest: the digest is 20 bytes, so the
        // encoded form is 28 characters, whatever the password's length.
        String encoded = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8)));
        Device device = new Device();
        // A fresh random id each call makes this session a device distinct from the app under
        // test.
        device.id = UUID.randomUUID().toString();
        device.platformType = PlatformType.ANDROID;
        Await<Session> session = new Await<>();
        on.runtime().connect(email, encoded, device, session.ok(), session.fail());
        return session.value();
    }

    /** A document made on the other device, before its file is there: the server has it as CREATED. */
    private Asset create(Session other, String title, String contentType) {
        // Only the title and content type are set; the asset the server returns is the one whose
        // id the callers use afterwards.
        Asset a = new Asset();
        a.title = title;
        a.contentType = contentType;
        Await<Asset> made = new Await<>();
        other.getAssetManager().createAsset(a, made.ok(), made.fail());
        return made.value();
    }

    /** Uploads the document's file from the other device; the server converts it. */
    private void upload(Session other, String assetid, File file) {
        // The uploaded byte count is not used; value() is read only so the helper returns once the
        // upload has answered.
        Await<Integer> done = new Await<>();
        other.getAssetManager().uploadAsset(assetid, file, done.ok(), done.fail());
        done.value();
    }

    /** Waits until the server has converted the document. */
    private void awaitReady(final Session other, final String assetid) {
        // Each check asks the server for the asset afresh rather than reusing a copy, so a state
        // change made by the conversion is seen on the next poll.
        Ui.await(new Ui.Until() {
            public boolean met() {
                Await<Asset> asset = new Await<>();
                other.getAssetManager().getAsset(assetid, asset.ok(), asset.fail());
                // Lets the app and its looper run for 100 ms between polls.
                Host.idleFor(100);
                return asset.value().state == LifecycleState.READY;
            }
        });
    }

    /** A document made on the other device with its file, once the server has converted it. */
    private Asset converted(Session other, String title, String contentType, File file) {
        // The order is required: the upload needs the id that creation gives, and the readiness
        // poll needs the upload to have started a conversion.
        Asset asset = create(other, title, contentType);
        upload(other, asset.id, file);
        awaitReady(other, asset.id);
        return asset;
    }

    /**
     * Writes a PDF of blank A4 pages; pages may be zero, which gives a document with no pages.
     */
    private File pdf(int pages) throws IOException {
        File file = File.createTempFile("doc", ".pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage(PDRectangle.A4));
            }
            doc.save(file);
        }
        return file;
    }

    /**
     * The image is 320 by 240 with every pixel at its default, black.
     */
    private File png() throws IOException {
        File file = File.createTempFile("image", ".png");
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Launches the app and taps the document in the Files panel, once it is listed there alone. */
    private static MainActivity tapInFiles(String title) {
        // Launching and opening the panel come first, since the row must be on screen before it
        // can be tapped.
        MainActivity activity = Ui.launch();
        Ui.click(activity, R.id.button_files);
        // With one title given, the wait ends only when the list holds exactly that row.
        awaitRows(activity, title);
        tap(activity, title);
        return activity;
    }

    private static void tap(MainActivity activity, String title) {
        ListView list = list(activity);
        View row = row(activity, title);
        // The position comes from the row's view and the item id from that position, so the click
        // reaches the list's item listener as a real tap would; performItemClick is true only when
        // a listener handled it.
        int position = list.getPositionForView(row);
        assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
        Host.idleFor(200);
    }

    /**
     * Null while no document is open in the content area, which several tests assert after a
     * cancel or an error.
     */
    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static String shown(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger drags the row sideways past the touch slop: its buttons show. */
    private static View swipe(MainActivity activity, String title) {
        // The gesture starts at 80% of the list's width and moves 30 px left five times, so the
        // finger ends 150 px left; for a 480 px wide list that is from x 384 to 234, all on the
        // row's vertical middle.
        ListView list = list(activity);
        View row = row(activity, title);
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() * 0.8f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - 30 * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 150, y, 0));
        Host.idleFor(200);
        // A swipe that left the buttons hidden fails the test here, before any button is clicked.
        View buttons = row.findViewById(R.id.item_buttons);
        assertTrue(buttons.isShown());
        return buttons;
    }

    /**
     * A hidden button fails the first assert, so a click never lands on a button the user could
     * not see.
     */
    private static void click(View buttons, int id) {
        assertTrue(buttons.findViewById(id).isShown());
        assertTrue(buttons.findViewById(id).performClick());
        Host.idleFor(200);
    }

    /** The app's own row of the document: whether its pages are kept, or null when it has none. */
    private Boolean cached(String assetid) {
        // Boolean.valueOf gives TRUE only for the text true, in any case, and FALSE for anything
        // else; when the provider has no row for the id, null is returned, which the tests read as
        // deleted from the app.
        Cursor c = on.service.getContentResolver().query(Contract.Assets.CONTENT_URI, new String[] { "cached" },
                "assetid = ?", new String[] { assetid }, null);
        try {
            return c.moveToFirst() ? Boolean.valueOf(c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    private static void search(MainActivity activity, String words) {
        // Setting the text alone does not search: the editor action fires as the keyboard's search
        // key would.
        EditText field = (EditText) Ui.panel(activity).getView().findViewById(R.id.field_search);
        field.setText(words);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.idleFor(200);
    }

    /** The app syncs its documents with the server, as the Files panel does. */
    private void syncApp() {
        // The Boolean answer is ignored; reading it makes the helper wait for the sync to finish.
        Await<Boolean> done = new Await<>();
        on.service.getAssetCache().synchronize(done.ok(), done.fail());
        done.value();
    }

    /** Downloads the document's pages, as opening it does; gives the number of files. */
    private int download(String assetid, final List<Float> progress) {
        Await<Integer> done = new Await<>();
        // The first consumer receives the list of file requests and drops it; the second records
        // each progress fraction in order, which the progress test checks.
        on.service.getAssetCache().downloadAsset(assetid, new Consumer<ArrayList<Future<File>>>() {
            public void accept(ArrayList<Future<File>> requests) {
            }
        }, new Consumer<Float>() {
            public void accept(Float f) {
                progress.add(f);
            }
        }, done.ok(), done.fail());
        return done.value();
    }

    private String assetid(String title) {
        // Asserts that a row with the title exists; with duplicate titles the first row returned
        // is used.
        Cursor c = on.service.getContentResolver().query(Contract.Assets.CONTENT_URI, new String[] { "assetid" },
                "title = ?", new String[] { title }, null);
        try {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /** A finger goes down on the row and up again, moved by dx, dy. */
    private static void touch(MainActivity activity, String title, float dx, float dy) {
        ListView list = list(activity);
        View row = row(activity, title);
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx != 0 || dy != 0) {
            for (int i = 1; i <= 4; i++) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
            }
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        Host.idleFor(300);
    }

    /**
     * The alert is found by its fragment tag and matched on the message id it was given as an
     * argument, so another alert does not end the wait.
     */
    private static void awaitAlert(final MainActivity activity, final int messageId) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                Fragment alert = activity.getSupportFragmentManager().findFragmentByTag("alert");
                return alert != null && alert.getArguments().getInt("messageid") == messageId;
            }
        });
    }

    private static void dismissAlert(MainActivity activity) {
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert")).dismiss();
        Host.idleFor(200);
    }

    private static ListView list(MainActivity activity) {
        // The list lives in the panel's view, under the platform's list id.
        return (ListView) Ui.panel(activity).getView().findViewById(android.R.id.list);
    }

    /** The titles of the rows the list shows, top to bottom. */
    private static List<String> rows(MainActivity activity) {
        ListView list = list(activity);
        List<String> titles = new ArrayList<String>();
        // Only laid-out children are read, so rows scrolled out of view are not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.file_title)).getText().toString());
        }
        return titles;
    }

    private static View row(MainActivity activity, String title) {
        ListView list = list(activity);
        // Gives null when no shown row has the title; callers that use the result directly then
        // fail on it.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.file_title)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static void awaitRows(final MainActivity activity, final String... titles) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                return rows(activity).equals(Arrays.asList(titles));
            }
        });
    }

    /** Whether the row's buttons, once swiped into view, hold the evict button. */
    private static boolean offersEvict(View row) {
        // Reads the evict button's visibility inside the row; the delete button is not checked
        // here.
        return row.findViewById(R.id.button_item_evict).getVisibility() == View.VISIBLE;
    }

    /** The rows in any order: the server dates documents to the second. */
    private static void awaitListed(final MainActivity activity, final String... titles) {
        // A sorted copy is compared with the titles as given, so callers must pass them already in
        // String order, as with "Broken file", "Gone file".
        Ui.await(new Ui.Until() {
            public boolean met() {
                List<String> shown = rows(activity);
                Collections.sort(shown);
                return shown.equals(Arrays.asList(titles));
            }
        });
    }

    private static boolean hasThumbnail(View row) {
        // an empty thumbnail is a drawable without a bitmap
        Drawable d = ((ImageView) row.findViewById(R.id.file_thumb)).getDrawable();
        // Both checks are needed: a BitmapDrawable whose bitmap is null counts as no thumbnail.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
    }

    // ---- the jobs

    @Test
    public void listsAGuestsDocumentsNewestFirstWithThumbnails() {
        // Alpha is made before Beta, so newest first puts Beta at the top.
        sketchbook("Alpha notes");
        Asset beta = sketchbook("Beta plan");
        // the canvas keeps a thumbnail of the first page: it is the document's in the list
        Page first = on.service.getAssetCache().getPagesSync(beta.id).get(0);
        on.service.getAssetCache().updateThumbnail(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), first);
        // Lets the thumbnail update finish before the app launches.
        Host.idleFor(300);

        final MainActivity activity = Ui.launch();
        Ui.click(activity, R.id.button_files);
        awaitRows(activity, "Beta plan", "Alpha notes");
        // Rows may appear before their thumbnails are loaded, so the thumbnail is polled for
        // separately.
        Ui.await(new Ui.Until() {
            public boolean met() {
                return hasThumbnail(row(activity, "Beta plan"));
            }
        });
        // Alpha's first page was given no thumbnail, so its row stays empty.
        assertTrue(!hasThumbnail(row(activity, "Alpha notes")));
    }

    @Test
    public void findsDocumentsByWordsOfTheirTitle() {
        // Made in this order, so the full list reads newest first: Review notes, Team photo,
        // Budget review.
        sketchbook("Budget review");
        sketchbook("Team photo");
        sketchbook("Review notes");
        MainActivity activity = Ui.launch();
        Ui.click(activity, R.id.button_files);
        awaitRows(activity, "Review notes", "Team photo", "Budget review");

        // One word matches titles regardless of case: "review" finds both "Budget review" and
        // "Review notes".
        search(activity, "review");
        awaitRows(activity, "Review notes", "Budget review");
        // Several words match a title holding any of them: each of the two rows shown holds one of
        // the words.
        search(activity, "photo budget");
        awaitRows(activity, "Team photo", "Budget review");
        // words typed with more than one space between them are still the same words
        search(activity, " photo  budget");
        awaitRows(activity, "Team photo", "Budget review");
        // An empty search brings back every document.
        search(activity, "");
        awaitRows(activity, "Review notes", "Team photo", "Budget review");
    }

    @Test
    public void opensADocumentOnceConvertedAndDownloaded() throws Exception {
        // The document exists on the server with no file yet, so no conversion can finish until
        // the upload below.
        Session other = signUpOnTwoDevices();
        Asset report = create(other, "Quarterly report", "application/pdf");

        // Tapped before the upload, so opening has to wait.
        MainActivity activity = tapInFiles("Quarterly report");
        // the server has no file yet: the app waits for its conversion
        Host.idleFor(2000);
        // While waiting for the conversion the dialog has no measurable progress, hence
        // indeterminate, and nothing is open yet.
        final ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.isIndeterminate());
        assertNull(content(activity));

        // The upload lets the conversion finish; the wait ends once the pager is the content and
        // the dialog has closed.
        upload(other, report.id, pdf(3));
        Ui.await(new Ui.Until() {
            public boolean met() {
                return content(activity) instanceof DocumentPagerFragment && !dialog.isShowing();
            }
        });
        // Gives the views time to show the title and counter before they are read.
        Host.idleFor(500);
        // the download went to its end, and the pages are on disk and shown
        assertEquals(100, dialog.getProgress());
        assertEquals("Quarterly report", shown(activity, R.id.document_title_view));
        assertEquals("1 of 3", shown(activity, R.id.page_counter));
        // Three PDF pages give three pages, each with a preview file and a thumbnail file on disk.
        List<Page> pages = on.service.getAssetCache().getPagesSync(report.id);
        assertEquals(3, pages.size());
        for (Page p : pages) {
            assertTrue(new File(p.previewPath).isFile());
            assertTrue(new File(p.thumbPath).isFile());
        }
        ViewPager pager = (ViewPager) activity.findViewById(R.id.document_pager);
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void aVideoIsDownloadedAndPlays() throws Exception {
        // Five black 64 by 48 frames at 5 frames per second make a one-second clip.
        Session other = signUpOnTwoDevices();
        File video = File.createTempFile("clip", ".mp4");
        AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(video, 5);
        for (int i = 0; i < 5; i++) {
            encoder.encodeImage(new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR));
        }
        encoder.finish();
        Asset clip = converted(other, "Clip", "video/mp4", video);

        MainActivity activity = tapInFiles("Clip");
        // The fragment can be in place before its play button is, so both are waited for.
        Ui.await(new Ui.Until() {
            public boolean met() {
                return content(activity) instanceof CachedVideoFragment && activity.findViewById(R.id.button_play) != null;
            }
        });
        Host.idleFor(300);
        // the video's file was downloaded, with its first frame as the preview shown before it plays
        VideoView videoView = (VideoView) activity.findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(videoView);
        // Equal lengths show the whole file was downloaded, not part of it.
        assertTrue(new File(shadow.getVideoPath()).length() == video.length());
        // The first page's width matches the 64-pixel frame width.
        assertEquals(64, on.service.getAssetCache().getPagesSync(clip.id).get(0).width);
        Ui.click(activity, R.id.button_play);
        // Robolectric's video view never prepares by itself, so the test calls the prepared
        // listener in its place.
        shadow.getOnPreparedListener().onPrepared(null);
        // Once playing, the preview image is hidden and the pen is disabled.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertFalse(activity.findViewById(R.id.video_preview).isShown());
        assertFalse(activity.findViewById(R.id.button_pen).isEnabled());
    }

    @Test
    public void aVideoGoneFromTheDeviceUnderItsPlayerIsToldOfWhenThePlayerIsMadeAgain() throws Exception {
        // One frame is enough; this test needs the file to exist, not to play.
        Session other = signUpOnTwoDevices();
        File video = File.createTempFile("clip", ".mp4");
        AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(video, 5);
        encoder.encodeImage(new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR));
        encoder.finish();
        Asset clip = converted(other, "Clip", "video/mp4", video);
        // The activity's controller is kept so the device can be turned later, which makes the
        // activity and its player again.
        ActivityController<MainActivity> controller = Ui.start();
        final MainActivity activity = controller.get();
        Ui.click(activity, R.id.button_files);
        awaitRows(activity, "Clip");
        tap(activity, "Clip");
        Ui.await(new Ui.Until() {
            public boolean met() {
                return content(activity) instanceof CachedVideoFragment;
            }
        });
        // deleted on the other device and synced away here, then the device turns
        Await<Integer> deleted = new Await<>();
        // The asset is deleted on the other device and the app syncs, so its file leaves this
        // device while the player still holds it.
        other.getAssetManager().deleteAsset(clip.id, deleted.ok(), deleted.fail());
        deleted.value();
        syncApp();
        // Turning to landscape makes the player again, and the new player shows the error alert
        // for the missing file.
        awaitAlert(Ui.turn(controller, "land"), R.string.operation_error_message);
    }

    @Test
    public void aSwipeEvictsADocumentsPagesOrDeletesIt() throws Exception {
        Session other = signUpOnTwoDevices();
        // A two-page PDF, converted before the app sees it.
        Asset report = converted(other, "Quarterly report", "application/pdf", pdf(2));

        final MainActivity activity = tapInFiles("Quarterly report");
        Ui.await(new Ui.Until() {
            public boolean met() {
                return content(activity) instanceof DocumentPagerFragment;
            }
        });
        // Final so the poll below can still read the first page's preview path after eviction has
        // removed the pages.
        final List<Page> pages = on.service.getAssetCache().getPagesSync(report.id);
        assertEquals(2, pages.size());

        // evict: the pages leave the disk, the document stays listed, without its evict button
        Ui.click(activity, R.id.button_files);
        awaitRows(activity, "Quarterly report");
        click(swipe(activity, "Quarterly report"), R.id.button_item_evict);
        Ui.await(new Ui.Until() {
            public boolean met() {
                // Evicting the open document closes it and removes its first preview from disk.
                return content(activity) == null && !new File(pages.get(0).previewPath).exists();
            }
        });
        // After eviction the app's row remains with cached false and no pages, and the row no
        // longer offers eviction.
        assertEquals(Boolean.FALSE, cached(report.id));
        assertEquals(0, on.service.getAssetCache().getPagesSync(report.id).size());
        awaitRows(activity, "Quarterly report");
        assertTrue(!offersEvict(row(activity, "Quarterly report")));

        // delete: gone from the list, the app and the server
        click(swipe(activity, "Quarterly report"), R.id.button_item_delete);
        awaitRows(activity);
        assertNull(cached(report.id));
        Await<Asset> gone = new Await<>();
        other.getAssetManager().getAsset(report.id, gone.ok(), gone.fail());
        // The server answers the other device's request with a 404 ServiceException.
        assertEquals(404, ((ServiceException) gone.error()).getStatusCode());
    }

    @Test
    public void aDocumentMadeOnAnotherDeviceAppearsAfterSync() throws Exception {
        // Signed up but with no documents yet: the panel shows no rows, then the second click
        // closes it.
        Ui.signUp(on.service, "ann@example.com", "Ann", "Lee", "secret1");
        final MainActivity activity = Ui.launch();
        Ui.click(activity, R.id.button_files);
        awaitRows(activity);
        Ui.click(activity, R.id.button_files);

        // The document is made and converted while the panel is closed.
        Session other = otherDevice("ann@example.com", "secret1");
        Asset photo = converted(other, "Whiteboard photo", "image/png", png());

        // opening the panel syncs: the new document is listed with its thumbnail
        Ui.click(activity, R.id.button_files);
        awaitRows(activity, "Whiteboard photo");
        Ui.await(new Ui.Until() {
            public boolean met() {
                return hasThumbnail(row(activity, "Whiteboard photo"));
            }
        });
        // Listed but not downloaded: the row exists with cached false.
        assertEquals(Boolean.FALSE, cached(photo.id));
    }

    // ---- the rules they rest on

    @Test
    public void eachUserSeesOnlyTheirOwnDocuments() throws Exception {
        // The guest sketch is made before sign-up, while the app has no user.
        sketchbook("Guest sketch");
        Session other = signUpOnTwoDevices();
        converted(other, "Whiteboard photo", "image/png", png());

        MainActivity activity = Ui.launch();
        Ui.click(activity, R.id.button_files);
        awaitRows(activity, "Whiteboard photo");
        // The panel is closed so the click after sign-out opens it again and reloads the list.
        Ui.click(activity, R.id.button_files);

        // After sign-out only the guest's document is listed; the user's photo is gone from the
        // list.
        Await<Integer> out = new Await<>();
        on.service.signout(out.ok(), out.fail());
        out.value();
        Ui.click(activity, R.id.button_files);
        awaitRows(activity, "Guest sketch");
    }

    @Test
    public void aSyncRemovesWhatAnotherDeviceDeletedAndRenamesWhatItRenamed() throws Exception {
        // The photo gets a file; the draft is created with none and is never waited on.
        Session other = signUpOnTwoDevices();
        Asset photo = create(other, "Whiteboard photo", "image/png");
        upload(other, photo.id, png());
        Asset draft = create(other, "Draft", "image/png");
        awaitReady(other, photo.id);
        // Syncing first lets the app download the photo, so its pages are cached before the
        // changes below.
        syncApp();
        download(photo.id, new ArrayList<Float>());

        // The rename goes through the other device's asset manager, like the deletion of the
        // draft.
        photo.title = "Whiteboard, final";
        Await<Asset> renamed = new Await<>();
        other.getAssetManager().updateAsset(photo, renamed.ok(), renamed.fail());
        Await<Integer> deleted = new Await<>();
        other.getAssetManager().deleteAsset(draft.id, deleted.ok(), deleted.fail());
        // Both answers are read after both calls are made, so the two requests run at once.
        renamed.value();
        deleted.value();

        MainActivity activity = Ui.launch();
        Ui.click(activity, R.id.button_files);
        // The renamed title alone shows: the draft is gone and the photo has its new title.
        awaitRows(activity, "Whiteboard, final");
        // the pages downloaded here are still here
        assertEquals(Boolean.TRUE, cached(photo.id));
        assertTrue(offersEvict(row(activity, "Whiteboard, final")));
    }

    @Test
    public void downloadProgressRisesToTheWholeAndNoFurther() throws Exception {
        Session other = signUpOnTwoDevices();
        Asset report = converted(other, "Quarterly report", "application/pdf", pdf(4));
        // The app syncs so it knows the document before downloading it.
        syncApp();

        List<Float> progress = new ArrayList<Float>();
        // Four pages give eight files, a preview and a thumbnail each.
        assertEquals(8, download(report.id, progress));
        // Progress never falls between reports, and the last report is the whole, 1 within 0.0001.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertEquals(1f, progress.get(progress.size() - 1), 0.0001f);
    }

    @Test
    public void cancellingTheWaitForTheConversionOpensNothing() throws Exception {
        Session other = signUpOnTwoDevices();
        Asset report = create(other, "Quarterly report", "application/pdf");

        MainActivity activity = tapInFiles("Quarterly report");
        Host.idleFor(1000);
        // The negative button of the waiting dialog cancels the wait.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
        Host.idleFor(200);
        assertTrue(!dialog.isShowing());

        // The conversion finishes after the cancel; the three-second idle gives any wait still
        // running time to open the document if it were going to.
        upload(other, report.id, pdf(1));
        awaitReady(other, report.id);
        Host.idleFor(3000);
        assertNull(content(activity));
        // Nothing was downloaded: the row stays with cached false and no pages.
        assertEquals(Boolean.FALSE, cached(report.id));
        assertEquals(0, on.service.getAssetCache().getPagesSync(report.id).size());
    }

    /** Taps the document in Files, letting the app run only until the download's dialog shows; gives it. */
    private static ProgressDialog tapUntilTheDialog(MainActivity activity, String title) throws Exception {
        Ui.click(activity, R.id.button_files);
        awaitRows(activity, title);
        ListView list = list(activity);
        int position = list.getPositionForView(row(activity, title));
        list.performItemClick(row(activity, title), position, list.getItemIdAtPosition(position));
        // The main looper runs one task at a time, so the loop stops at the first task that shows
        // a progress dialog, before anything after it runs; when the looper is idle the loop
        // sleeps 1 ms so background threads can post, for at most 10000 rounds.
        for (int i = 0; i < 10000 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(1);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void cancellingAsTheDownloadStartsOpensNothing() throws Exception {
        Session other = signUpOnTwoDevices();
        Asset report = converted(other, "Quarterly report", "application/pdf", pdf(1));
        // The dialog is cancelled as the download is asked for; ten seconds of idling let any
        // answer arrive, and still nothing opens and no pages are stored.
        MainActivity activity = Ui.launch();
        // the dialog shows as the download is asked for, before the server has answered
        tapUntilTheDialog(activity, "Quarterly report").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idleFor(10000);
        assertNull(content(activity));
        assertEquals(0, on.service.getAssetCache().getPagesSync(report.id).size());
    }

    @Test
    public void cancellingTheWaitWhileItSyncsEndsTheWaiting() throws Exception {
        Session other = signUpOnTwoDevices();
        Asset report = create(other, "Quarterly report", "application/pdf");
        ProgressDialog dialog = tapUntilTheDialog(Ui.launch(), "Quarterly report");
        // the wait's first sync is asked, and cancelled before it is answered
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // the sync is answered before the other device renames the asset (the app asks under its service)
        Ui.await(new Ui.Until() {
            public boolean met() {
                // The app's requests are grouped under its service as the Ion context, so zero
                // pending means the cancelled sync has been answered.
                return Ion.getDefault(on.service).getPendingRequestCount(on.service) == 0;
            }
        });
        // The rename happens only after the sync's answer, so that answer still has the old title.
        report.title = "Quarterly report, final";
        Await<Asset> renamed = new Await<>();
        other.getAssetManager().updateAsset(report, renamed.ok(), renamed.fail());
        renamed.value();
        // Three seconds would let a wait still running sync again and pick up the new title.
        Host.idleFor(3000);
        // nothing here asks the server again: the old title stays
        Await<Asset> here = new Await<>();
        on.service.getAssetCache().getAsset(report.id, here.ok(), here.fail());
        // The app's own copy keeps the old title, so no request followed the cancel.
        assertEquals("Quarterly report", here.value().title);
    }

    @Test
    public void openingShowsAnAlertWhenTheConversionFailsOrTheDocumentIsGone() throws Exception {
        Session other = signUpOnTwoDevices();
        Asset broken = create(other, "Broken file", "application/pdf");
        File junk = File.createTempFile("junk", ".pdf");
        // Text in a PDF file: its conversion fails, and the test does not wait for it.
        Files.write(junk.toPath(), "not a pdf".getBytes(StandardCharsets.UTF_8));
        upload(other, broken.id, junk);
        Asset gone = create(other, "Gone file", "image/png");
        upload(other, gone.id, png());
        // Only the image is waited for, since the broken file never reaches READY.
        awaitReady(other, gone.id);

        final MainActivity activity = Ui.launch();
        Ui.click(activity, R.id.button_files);
        // The two are compared sorted, since both may be dated to the same second.
        awaitListed(activity, "Broken file", "Gone file");
        // deleted on the other device since the list was synced: the server refuses it
        Await<Integer> deleted = new Await<>();
        other.getAssetManager().deleteAsset(gone.id, deleted.ok(), deleted.fail());
        deleted.value();
        tap(activity, "Gone file");
        // The server refuses the gone document, so an error alert shows and nothing opens.
        awaitAlert(activity, R.string.operation_error_message);
        assertNull(content(activity));

        dismissAlert(activity);
        // Opening the panel again syncs, which removes the gone document and leaves only the
        // broken one.
        Ui.click(activity, R.id.button_files);
        awaitRows(activity, "Broken file");
        tap(activity, "Broken file");
        // The failed conversion gives its own alert, and no download progress fragment is left
        // behind.
        awaitAlert(activity, R.string.conversion_error_message);
        assertNull(content(activity));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DownloadFileProgressFragment"));
    }

    @Test
    public void openingADocumentWithNoPagesShowsAnAlert() throws Exception {
        Session other = signUpOnTwoDevices();
        // A PDF with zero pages converts, but opening it finds no pages and shows the error alert.
        converted(other, "Empty file", "application/pdf", pdf(0));
        MainActivity activity = tapInFiles("Empty file");
        awaitAlert(activity, R.string.operation_error_message);
        assertNull(content(activity));
    }

    @Test
    public void theCacheKeepsNoPartOfAFailedStreamAndReadsNoMissingFile() {
        UrlCache cache = on.service.getCache("assets");
        // The stream returns ten bytes of 'x' for reads with n from 0 to 9, then throws on the
        // eleventh read.
        InputStream failing = new InputStream() {
            int n;

            public int read() throws IOException {
                if (n++ >= 10) {
                    throw new IOException("connection lost");
                }
                return 'x';
            }
        };
        // The failed store gives null and leaves nothing under that url, and reading a path with
        // no file gives null.
        assertNull(cache.storeStream("partial", failing));
        assertFalse(cache.containsResourceByUrl("partial"));
        assertNull(UrlCacheFactory.fileAtPathToByteArray(cache.filePathFromUrl("missing")));
    }

    @Test
    public void aDownloadAskedForWithNoDelegateStillReportsToTheOthers() throws Exception {
        Session other = signUpOnTwoDevices();
        Asset photo = converted(other, "Whiteboard photo", "image/png", png());
        Await<Asset> got = new Await<>();
        other.getAssetManager().getAsset(photo.id, got.ok(), got.fail());
        // The thumbnail url is taken from the other device's copy of the asset.
        String url = got.value().thumbnailUrl;
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        final Await<String> stored = new Await<>();
        UrlCache cache = on.service.getCache("assets");
        // Ion's loop, which brings the bytes and the progress, is held until both calls are made,
        // so the delegate joins before the download reports anything, however the threads run.
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch made = new CountDownLatch(1);
        // The posted task runs on Ion's loop, counts held down, then blocks the loop until made is
        // counted down.
        Ion.getDefault(on.service).getServer().post(new Runnable() {
            public void run() {
                held.countDown();
                try {
                    made.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        try {
            // The calls are made only once the loop is blocked, so neither request can start
            // before both are registered.
            Ui.await(new Ui.Until() {
                public boolean met() {
                    return held.getCount() == 0;
                }
            });
            // The first request has no delegate; the second, for the same url, has one, and it
            // must still get the file and progress.
            cache.getResource(url, null);
            cache.getResource(url, new UrlCacheDelegate() {
                public void gotProgress(int bytes) {
                    progress.add(bytes);
                }

                public void gotResource(String url, String filePath) {
                    stored.ok().accept(filePath);
                }

                public void failed(String title, String message, int responseCode) {
                    stored.fail().accept(new IOException(message));
                }
            });
        } finally {
            // Released in finally so the loop is freed even if a call throws, and Ion keeps
            // working for later tests.
            made.countDown();
        }
        // The delegate was told of the stored file and got at least one progress report.
        assertTrue(new File(stored.value()).isFile());
        assertFalse(progress.isEmpty());
    }

    @Test
    public void aGuestsSketchbookIsDeletedOnTheDeviceAloneAndATapOpensIt() {
        sketchbook("Alpha notes");
        sketchbook("Beta plan");
        final MainActivity activity = Ui.launch();
        Ui.click(activity, R.id.button_files);
        awaitRows(activity, "Beta plan", "Alpha notes");

        // a tap opens the document; a drag along the list shows no buttons
        touch(activity, "Alpha notes", 0, 0);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return content(activity) instanceof DocumentPagerFragment;
            }
        });
        assertEquals("Alpha notes", shown(activity, R.id.document_title_view));
        Ui.click(activity, R.id.button_files);
        awaitRows(activity, "Beta plan", "Alpha notes");
        // A drag of 120 px down the list scrolls and leaves the buttons hidden.
        touch(activity, "Beta plan", 0, 120);
        assertTrue(!row(activity, "Beta plan").findViewById(R.id.item_buttons).isShown());

        // the lower row's buttons delete the lower row's document; a sketchbook has no download to evict
        View buttons = swipe(activity, "Alpha notes");
        assertTrue(!offersEvict(row(activity, "Alpha notes")));
        // The id is read before deleting, since the row goes with the document.
        String alpha = assetid("Alpha notes");
        click(buttons, R.id.button_item_delete);
        awaitRows(activity, "Beta plan");
        // The deleted sketchbook leaves no pages in the app's cache.
        assertEquals(0, on.service.getAssetCache().getPagesSync(alpha).size());
        // it was the document shown
        assertNull(content(activity));
        assertEquals("", shown(activity, R.id.document_title_view));
    }
}
