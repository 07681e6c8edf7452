/*
 * Checks that a pen stroke survives two round trips. In the first, its toString wire text is fed
 * back through PageActionHandler as a page-log entry. In the second, strokes are written to the
 * session's AssetCache and read back as page actions. Both tests build strokes with the stroke
 * helper and compare only the points of the first segment.
 */
package mc.android.canvas;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mc.android.cache.AssetCache;
import mc.android.cache.Page;
import mc.android.impl.PageActionHandler;
import mc.android.services.SessionService;
import stubs.host.Host;

/** A drawn stroke written and read back: on the wire, and in the local database. */
@RunWith(RobolectricTestRunner.class)
public class PathTest {

    /**
     * Builds a one-segment PEN stroke with a fixed color, width and timestamp, so strokes differ
     * only in their id and points.
     */
    private static Path stroke(String pathid, Point... points) {
        Path path = new Path();
        path.setPathid(pathid);
        path.setMode(PathMode.PEN);
        path.setColor(0xFF3C5980);
        path.setWidth(2.5f);
        path.setTimestamp(new Date(1700000000000L));
        path.getSegments().add(new Segment(new ArrayList<Point>(Arrays.asList(points)), false));
        return path;
    }

    private static void assertSamePoints(Path expected, Path actual) {
        List<Point> e = expected.getSegments().get(0).getPoints();
        List<Point> a = actual.getSegments().get(0).getPoints();
        assertEquals(e.size(), a.size());
        for (int i = 0; i < e.size(); i++) {
            // The 0.05 tolerance covers the one-decimal rounding of the wire text: 15.04 is
            // written as 15.0, which is off by 0.04.
            assertEquals(e.get(i).x, a.get(i).x, 0.05f);
            assertEquals(e.get(i).y, a.get(i).y, 0.05f);
        }
    }

    @Test
    public void theWireFormatReadsBackFromThePageLog() {
        Path path = stroke("p1", new Point(10f, 20f), new Point(15.04f, 25f), new Point(30f, 40f));
        String text = path.toString();
        // The color is written as six hex digits without the alpha byte, and the points after '='
        // keep one decimal place.
        assertEquals("p1,1,3C5980,2.5,1700000000000=3,10.0,20.0,15.0,25.0,30.0,40.0", text);

        PageActionHandler handler = new PageActionHandler();
        // Only the points text, everything after '=', goes into the log entry; the other fields
        // are given as their own elements.
        handler.parse("<log><entry><type>PATH</type><pageid>pg</pageid><pathid>p1</pathid><mode>PEN</mode>"
                + "<width>2.5</width><color>3C5980</color><timestamp>1700000000000</timestamp><points>"
                + text.substring(text.indexOf('=') + 1) + "</points></entry></log>");
        Path read = handler.entries.get(0).getPath();
        // Reading back restores the full color value, alpha byte included.
        assertEquals(0xFF3C5980, read.getColor());
        assertEquals(PathMode.PEN, read.getMode());
        assertSamePoints(path, read);
    }

    @Test
    public void strokesStoredLocallyReadBackWithUndoAndClear() {
        SessionService service = Host.startSessionService();
        AssetCache cache = service.getAssetCache();
        Page page = new Page();
        page.pageid = "page-1";
        Path first = stroke("p1", new Point(1f, 2f), new Point(3f, 4f));
        cache.createPath(first, page);
        cache.createPath(stroke("p2", new Point(5f, 6f)), page);
        cache.logUndo(page);
        cache.logClear(page);

        ArrayList<PageAction> actions = cache.getPageActionsSync("page-1");
        // Of two strokes, an undo and a clear, only the first stroke and the clear remain; neither
        // the undone second stroke nor the undo itself is returned.
        assertEquals(2, actions.size());
        assertEquals(PageActionType.PATH, actions.get(0).getType());
        assertSamePoints(first, actions.get(0).getPath());
        assertEquals(PageActionType.CLEAR, actions.get(1).getType());
    }
}
