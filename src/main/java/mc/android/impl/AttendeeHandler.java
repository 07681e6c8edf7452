/*
 * Builds Attendee objects from a SAX event stream, and separately from a JSON object. startElement
 * opens a new Attendee on each "attendee" element and a list on "attendees", and gives every other
 * element an empty textInProgress. endElement then copies that text into the matching field of the
 * current attendee. When the "attendee" element closes, the attendee is appended to the list if
 * one was opened. Callers read either the attendee field or the attendees list after parsing,
 * depending on whether the response held one record or many.
 */
package mc.android.impl;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import mc.android.meetings.AVState;
import mc.android.meetings.Attendee;
import mc.android.meetings.AttendeeState;
import mc.android.util.DateParser;
import mc.android.util.DateParserException;
import mc.android.util.JsonGet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AttendeeHandler extends XMLHandler {

    /**
     * The attendee currently being filled; after parsing it is the last attendee seen, which is
     * the result for single-record responses.
     */
    public Attendee attendee;
    /**
     * Stays null unless the document contains an "attendees" element.
     */
    public ArrayList<Attendee> attendees;

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);

        if (qName != null) {
            switch (qName) {
                case "attendee":
                    this.attendee = new Attendee();
                    break;
                case "attendees":
                    this.attendees = new ArrayList<>();
                    break;
                default:
                    // Field elements start with empty text, so an element with no content yields
                    // "" for its field.
                    this.textInProgress = "";
                    break;
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        try {
            // Every field case writes into this.attendee, so field elements are expected to occur
            // inside an "attendee" element.
            switch (qName) {
                case "id":
                    this.attendee.id = this.textInProgress;
                    break;
                case "deviceid":
                    this.attendee.deviceid = this.textInProgress;
                    break;
                case "displayName":
                    this.attendee.displayName = this.textInProgress;
                    break;
                case "userid":
                    this.attendee.userid = this.textInProgress;
                    break;
                case "meetingid":
                    this.attendee.meetingid = this.textInProgress;
                    break;
                case "email":
                    this.attendee.email = this.textInProgress;
                    break;
                case "state":
                    // state and avState are mapped through their enums' fromString instead of
                    // being stored as text.
                    this.attendee.state = AttendeeState.fromString(this.textInProgress);
                    break;
                case "avState":
                    this.attendee.avState = AVState.fromString(this.textInProgress);
                    break;
                case "about":
                    this.attendee.about = this.textInProgress;
                    break;
                case "dateModified":
                    // A date that fails to parse is caught below; dateModified keeps its previous
                    // value and parsing continues with the next element.
                    this.attendee.dateModified = DateParser.parse(this.textInProgress);
                    break;
                case "avatarUrl":
                    this.attendee.avatarUrl = this.textInProgress;
                    break;
                case "canShare":
                    this.attendee.canShare = Boolean.parseBoolean(this.textInProgress);
                    break;
                case "attendee":
                    // In a single-attendee response there is no list, so the attendee is left only
                    // in the attendee field.
                    if (this.attendees != null)
                        this.attendees.add(this.attendee);
                    break;
            }
        } catch (DateParserException ex) {
        }
    }

    /**
     * Maps a JSON object to an Attendee; the id comes from the "attid" key, and state, avState,
     * userid and dateModified are not read here.
     */
    public static Attendee fromJSON(JsonObject obj) {
        Attendee att = new Attendee();

        att.id = JsonGet.asString(obj, "attid");
        att.deviceid = JsonGet.asString(obj, "deviceid");
        att.meetingid = JsonGet.asString(obj, "meetingid");
        att.avatarUrl = JsonGet.asString(obj, "avatarUrl");
        att.displayName = JsonGet.asString(obj, "displayName");
        att.email = JsonGet.asString(obj, "email");
        att.about = JsonGet.asString(obj, "about");
        att.canShare = JsonGet.asBoolean(obj, "canShare");

        return att;
    }
}
