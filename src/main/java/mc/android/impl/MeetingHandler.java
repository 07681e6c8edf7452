/*
 * Builds Meeting objects from SAX events for either one meeting or a collection. An opening
 * "meeting" element starts a new Meeting, "meetings" starts an ItemCollection, and every other
 * element resets textInProgress. endElement copies that text into the matching field, converting
 * enums, dates, integers and booleans as needed. A closing "meeting" adds the finished meeting to
 * the collection's items when a collection exists. Malformed numbers or dates abort the parse with
 * a SAXException rather than being skipped.
 */
package mc.android.impl;

import mc.android.ItemCollection;
import mc.android.LifecycleState;
import mc.android.meetings.Meeting;
import mc.android.meetings.MeetingType;
import mc.android.util.DateParser;
import mc.android.util.DateParserException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MeetingHandler extends XMLHandler {

    /**
     * The meeting being filled, and after parsing the result for a single-meeting response.
     */
    public Meeting meeting;
    /**
     * Null unless the document contains a "meetings" element; parsed meetings go into its items.
     */
    public ItemCollection<Meeting> meetings;

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);

        if (qName != null) {
            switch (qName) {
                case "meeting":
                    this.meeting = new Meeting();
                    break;
                case "meetings":
                    this.meetings = new ItemCollection<>();
                    break;
                default:
                    this.textInProgress = "";
                    break;
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        try {
            // Field cases write into this.meeting, so field elements are expected inside a
            // "meeting" element.
            if (qName != null) {
                switch (qName) {
                    case "id":
                        this.meeting.id = this.textInProgress;
                        break;
                    case "ownerid":
                        this.meeting.ownerid = this.textInProgress;
                        break;
                    case "meetingType":
                        this.meeting.meetingType = MeetingType.fromString(this.textInProgress);
                        break;
                    case "presenterid":
                        this.meeting.presenterid = this.textInProgress;
                        break;
                    case "organizerid":
                        this.meeting.organizerid = this.textInProgress;
                        break;
                    case "attid":
                        this.meeting.attid = this.textInProgress;
                        break;
                    case "state":
                        this.meeting.state = LifecycleState.fromString(this.textInProgress);
                        break;
                    case "serverUrl":
                        this.meeting.serverUrl = this.textInProgress;
                        break;
                    case "dateCreated":
                        this.meeting.dateCreated = DateParser.parse(this.textInProgress);
                        break;
                    case "dateModified":
                        this.meeting.dateModified = DateParser.parse(this.textInProgress);
                        break;
                    case "startDate":
                        this.meeting.startDate = DateParser.parse(this.textInProgress);
                        break;
                    case "duration":
                        // duration must be a plain integer; text like "" or "30m" throws
                        // NumberFormatException, which is rethrown below.
                        this.meeting.duration = Integer.parseInt(this.textInProgress);
                        break;
                    case "AVPassword":
                        this.meeting.AVPassword = this.textInProgress;
                        break;
                    case "meetingChannel":
                        this.meeting.meetingChannel = this.textInProgress;
                        break;
                    case "roomid":
                        this.meeting.roomid = this.textInProgress;
                        break;
                    case "locked":
                        // Boolean.parseBoolean yields true only for "true" in any case, so any
                        // other text, including empty, sets the flag to false.
                        this.meeting.locked = Boolean.parseBoolean(this.textInProgress);
                        break;
                    case "currentUri":
                        this.meeting.currentUri = this.textInProgress;
                        break;
                    case "allCanShare":
                        this.meeting.allCanShare = Boolean.parseBoolean(this.textInProgress);
                        break;
                    case "videoEnabled":
                        this.meeting.videoEnabled = Boolean.parseBoolean(this.textInProgress);
                        break;
                    case "audioEnabled":
                        this.meeting.audioEnabled = Boolean.parseBoolean(this.textInProgress);
                        break;
                    case "meeting":
                        if (this.meetings != null)
                            this.meetings.items.add(this.meeting);
                        break;
                }
            }
        } catch (NumberFormatException | DateParserException ex) {
            // Wrapping the error in a SAXException stops the whole parse, unlike AttendeeHandler,
            // which ignores a bad date and carries on.
            throw new SAXException(ex);
        }
    }
}
