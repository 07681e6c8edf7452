/*
 * Feeds literal XML to the user, asset and meeting handlers and checks the parsed fields: enums,
 * booleans, numbers, JSON metadata, and ISO-8601 timestamps with different zone forms. Each
 * handler leaves its result in a public field (users, assets, asset or meeting), which the test
 * reads after parse returns. The last test checks that building a page upload fails when the
 * preview file does not exist.
 */
package mc.android.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import mc.android.LifecycleState;
import mc.android.accounts.AccountType;
import mc.android.assets.Asset;
import mc.android.cache.Page;
import mc.android.meetings.Meeting;
import mc.android.users.User;

/** The server's XML filling the library's objects, dates included. */
@RunWith(RobolectricTestRunner.class)
public class XmlHandlersTest {

    @Test
    public void userHandlerReadsTheIdAttributeAndFields() {
        UserHandler handler = new UserHandler();
        // There are two user elements: the first has an id attribute and child fields, the second
        // has only the attribute, hence a size of 2. The upper-case "TRUE" still parses as true.
        handler.parse("<users><user id=\"u1\"><username>ann</username><email>ann@example.com</email>"
                + "<accountType>PREMIUM</accountType><admin>TRUE</admin></user><user id=\"u2\"/></users>");
        User ann = handler.users.get(0);
        assertEquals("u1", ann.id);
        assertEquals("ann", ann.username);
        assertEquals("ann@example.com", ann.email);
        assertEquals(AccountType.PREMIUM, ann.accountType);
        assertTrue(ann.admin);
        assertEquals(2, handler.users.size());
    }

    @Test
    public void assetHandlerReadsDatesNumbersAndMetaData() {
        AssetHandler handler = new AssetHandler();
        // The timestamp attribute on the root element fills assets.timestamp, and contentLength is
        // read as a long.
        handler.parse("<assets timestamp=\"T9\"><asset><id>a1</id><state>READY</state><contentLength>1234</contentLength>"
                + "<dateCreated>2013-05-01T12:34:56Z</dateCreated><dateModified>2013-05-01T14:34:56.500+02:00</dateModified>"
                + "<metaData>{\"k\":\"v\"}</metaData></asset></assets>");
        Asset asset = handler.assets.items.iterator().next();
        assertEquals("T9", handler.assets.timestamp);
        assertEquals(LifecycleState.READY, asset.state);
        assertEquals(1234L, asset.contentLength);
        // Both dates name the same instant, because 12:34:56Z equals 14:34:56+02:00; only the .500
        // fraction differs, so the epoch values differ by exactly 500 ms.
        assertEquals(1367411696000L, asset.dateCreated.getTime());
        assertEquals(1367411696500L, asset.dateModified.getTime());
        assertEquals("v", asset.metaData.optString("k"));
    }

    @Test
    public void assetHandlerKeepsAnEmptyObjectForBadMetaData() {
        AssetHandler handler = new AssetHandler();
        // A lone asset element fills handler.asset rather than the collection. Metadata that is
        // not JSON leaves an empty object, of length 0, rather than null.
        handler.parse("<asset><id>a1</id><metaData>not json</metaData></asset>");
        assertEquals(0, handler.asset.metaData.length());
    }

    @Test
    public void meetingHandlerReadsDatesInEachZoneForm() {
        MeetingHandler handler = new MeetingHandler();
        handler.parse("<meeting><id>m1</id><locked>true</locked><duration>60</duration>"
                + "<startDate>2013-05-01T04:34:56-08:00</startDate><dateCreated>2013-05-01T13:34:56+0100</dateCreated></meeting>");
        Meeting m = handler.meeting;
        assertEquals("m1", m.id);
        assertTrue(m.locked);
        assertEquals(60, m.duration);
        // 04:34:56-08:00 and 13:34:56+0100 both convert to 12:34:56 UTC, the same epoch value as
        // in the asset test. This shows that offsets with and without a colon are both accepted.
        assertEquals(1367411696000L, m.startDate.getTime());
        assertEquals(1367411696000L, m.dateCreated.getTime());
    }

    @Test
    public void aDateThatIsNoDateStopsTheMeetingParse() {
        MeetingHandler handler = new MeetingHandler();
        // The bad date ends parsing: the id read before it stays, startDate is null, and the
        // roomid that follows is never read.
        handler.parse("<meeting><id>m1</id><startDate>tomorrow</startDate><roomid>r1</roomid></meeting>");
        assertEquals("m1", handler.meeting.id);
        assertNull(handler.meeting.startDate);
        assertNull(handler.meeting.roomid);
    }

    @Test
    public void aPageUploadWhosePreviewFileIsMissingIsNotBuilt() {
        final Page page = new Page();
        page.title = "Page 1";
        page.previewPath = "/no/such/preview.png";
        // The builder is an Ion PUT request for the page. buildUploadRequest, given a null third
        // argument, must throw FileNotFoundException when it reaches the missing preview path.
        final Builders.Any.B builder = Ion.with(RuntimeEnvironment.getApplication()).load("PUT", "http://127.0.0.1/page");
        assertThrows(FileNotFoundException.class, () -> PageHandler.buildUploadRequest(builder, page, null));
    }
}
