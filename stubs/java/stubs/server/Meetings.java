// Replacement of the product's own server: meetings, attendees, shared pages and drawing, and their comet pushes.
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import stubs.server.Server.Call;
import stubs.server.Server.Fail;
import stubs.server.Server.Xml;

/**
 * Meetings (R/meetings) and live meeting sessions (M/api/...). Each change an attendee makes is
 * pushed on the meeting's comet channel with {@code peerid} = the caller's device, so that its
 * own client takes the echo for a heartbeat and the others act on it.
 */
final class Meetings {

    private static final String[] MODES = {"ANY", "PEN", "ERASER", "NONE"};

    static final class Meeting {
        String id, ownerid, organizerid, presenterid, meetingType, currentUri;
        String organizerPassword, attendeePassword;
        String state = "READY";
        Instant created, modified, startDate;
        Integer duration;
        boolean locked, allCanShare, videoEnabled, audioEnabled;
        final List<Attendee> attendees = new ArrayList<>();
        final Map<String, Page> pages = new HashMap<>();

        String channel() {
            return "/meetings/" + id;
        }
    }

    static final class Attendee {
        String id, meetingid, userid, deviceid, displayName, email, about, avatarUrl, avPassword;
        String state = "ONLINE", avState = "OFFLINE";
        boolean canShare;
        Instant modified;
    }

    static final class Page {
        String id, meetingid, assetid, previewid, thumbid, title, contentType, contentUrl;
        long contentLength;
        int width, height, contentWidth, contentHeight;
        boolean uploaded;
        final List<Entry> log = new ArrayList<>();
    }

    /** A page log entry: a PATH (a stroke) or a CLEAR. */
    static final class Entry {
        String type, pathid, mode, color, width, points;
        long timestamp;
    }

    private final Server server;
    private final Map<String, Meeting> meetings = new LinkedHashMap<>();

    Meetings(Server server) {
        this.server = server;
    }

    void handle(Call c) throws IOException {
        String[] p = c.path;
        if (p[0].equals("meetings")) {
            manage(c);
        } else if (c.is("GET", 3) && p[1].equals("join")) {
            join(c, p[2]);
        } else if (p.length >= 3 && p[1].equals("meetings")) {
            session(c, Server.found(meetings.get(p[2])));
        } else {
            throw Server.notFound();
        }
    }

    // ---- R/meetings: the owner's meetings

    private void manage(Call c) throws IOException {
        String[] p = c.path;
        if (c.is("POST", 1)) {
            Meeting m = new Meeting();
            m.id = Server.newId();
            m.ownerid = c.user().id;
            m.organizerid = c.peerid();
            m.presenterid = c.peerid();
            m.currentUri = c.param("uri") == null ? "" : c.param("uri");
            m.allCanShare = Boolean.parseBoolean(c.param("allcanshare"));
            m.videoEnabled = Boolean.parseBoolean(c.param("videoEnabled"));
            m.audioEnabled = Boolean.parseBoolean(c.param("audioEnabled"));
            m.organizerPassword = Server.isEmpty(c.param("organizerPassword")) ? Server.randomString(10) : c.param("organizerPassword");
            m.attendeePassword = c.param("attendeePassword") == null ? "" : c.param("attendeePassword");
            m.meetingType = Server.isEmpty(c.param("meetingType")) ? "ADHOC" : c.param("meetingType");
            if (!Server.isEmpty(c.param("startDate"))) {
                try {
                    m.startDate = OffsetDateTime.parse(c.param("startDate")).toInstant();
                } catch (DateTimeParseException e) {
                    throw new Fail(400, "error.bad_date");
                }
                m.duration = c.param("duration") == null ? 0 : Server.number(c.param("duration"));
            }
            m.created = Server.now();
            m.modified = m.created;
            meetings.put(m.id, m);
            c.xml(meetingXml(new Xml(), m, null));
        } else if (c.is("GET", 1)) {
            String me = c.user().id;
            Xml xml = new Xml().open("meetings");
            for (Meeting m : meetings.values()) {
                if (m.ownerid.equals(me) && !m.state.equals("DELETED")) {
                    meetingXml(xml, m, null);
                }
            }
            c.xml(xml.close("meetings"));
        } else if (c.is("GET", 2)) {
            c.xml(meetingXml(new Xml(), Server.found(byIdOrRoom(p[1])), null));
        } else if (c.is("DELETE", 2)) {
            Meeting m = Server.found(meetings.get(p[1]));
            if (m.state.equals("DELETED")) {
                throw Server.notFound();
            }
            if (!m.ownerid.equals(c.user().id)) {
                throw new Fail(403, "error.forbidden");
            }
            end(m, c.peerid());
            c.status(204);
        } else {
            throw Server.notFound();
        }
    }

    /** A live meeting by id, else the latest live one in the room of that name (its owner's username). */
    private Meeting byIdOrRoom(String key) {
        Meeting m = meetings.get(key);
        if (m != null) {
            return m.state.equals("DELETED") ? null : m;
        }
        Users.User owner = server.users.find(key);
        Meeting latest = null;
        for (Meeting each : meetings.values()) {
            if (owner != null && each.ownerid.equals(owner.id) && key.equalsIgnoreCase(owner.username)
                    && !each.state.equals("DELETED")) {
                latest = each;
            }
        }
        return latest;
    }

    // ---- M/api/join/{id}@{password}

    private void join(Call c, String joinId) throws IOException {
        int at = joinId.indexOf('@');
        Meeting m = Server.found(meetings.get(at < 0 ? joinId : joinId.substring(0, at)));
        live(m);
        String password = at < 0 ? "" : joinId.substring(at + 1);
        String device = Server.isEmpty(c.param("token")) ? c.peerid() : c.param("token");
        if (device.isEmpty()) {
            throw new Fail(400, "error.no_device");
        }
        boolean organizer = password.equals(m.organizerPassword);
        if (!organizer && !password.equals(m.attendeePassword)) {
            throw new Fail(403, "error.wrong_password");
        }
        Attendee a = byDevice(m, device);
        if (a == null) {
            if (m.locked && !organizer) {
                throw new Fail(403, "error.meeting_locked");
            }
            a = new Attendee();
            a.id = Server.newId();
            a.meetingid = m.id;
            a.deviceid = device;
            a.avPassword = Server.randomString(12);
            m.attendees.add(a);
        }
        String name = (orEmpty(c.param("first")) + " " + orEmpty(c.param("last"))).trim();
        a.userid = c.caller == null ? "" : c.caller.id;
        a.email = orEmpty(c.param("email"));
        a.displayName = !name.isEmpty() ? name : !a.email.isEmpty() ? a.email : "Guest";
        a.about = orEmpty(c.param("about"));
        a.avatarUrl = orEmpty(c.param("avatarUrl"));
        a.state = "ONLINE";
        a.modified = Server.now();
        if (organizer) {
            a.canShare = true;
            m.organizerid = device;
        }
        Map<String, Object> push = push("join", device);
        push.put("attid", a.id);
        push.put("deviceid", a.deviceid);
        push.put("meetingid", m.id);
        push.put("displayName", a.displayName);
        push.put("email", a.email);
        push.put("about", a.about);
        push.put("avatarUrl", a.avatarUrl);
        push.put("canShare", a.canShare);
        push.put("avState", a.avState);
        server.publish(m.channel(), push);
        c.xml(meetingXml(new Xml(), m, a));
    }

    // ---- M/api/meetings/{mid}/...: what an attendee's device may do

    private void session(Call c, Meeting m) throws IOException {
        String[] p = c.path;
        Attendee me = self(m, c);
        boolean leaving = c.is("POST", 5) && p[3].equals("attendees") && "OFFLINE".equals(c.param("state"));
        if (!leaving) {
            live(m);    // leaving is answered after the end too: the others' clients leave then
        }
        if (p.length == 3) {
            if (c.method.equals("GET")) {
                c.xml(meetingXml(new Xml(), m, me));
            } else if (c.method.equals("POST")) {
                organizer(m, me);
                if (c.param("locked") != null) {
                    m.locked = Boolean.parseBoolean(c.param("locked"));
                    m.modified = Server.now();
                }
                c.xml(meetingXml(new Xml(), m, me));
            } else if (c.method.equals("DELETE")) {
                organizer(m, me);
                end(m, me.deviceid);
                c.status(204);
            } else {
                throw Server.notFound();
            }
            return;
        }
        switch (p[3]) {
            case "attendees":
                if (c.is("GET", 4)) {
                    Xml xml = new Xml().open("attendees");
                    for (Attendee a : m.attendees) {
                        if (!a.state.equals("DELETED")) {
                            attendeeXml(xml, a);
                        }
                    }
                    c.xml(xml.close("attendees"));
                } else if (c.is("POST", 5)) {
                    updateAttendee(c, m, me, Server.found(byId(m, p[4])));
                } else if (c.is("DELETE", 5)) {
                    organizer(m, me);
                    Attendee a = Server.found(byId(m, p[4]));
                    a.state = "DELETED";
                    a.modified = Server.now();
                    Map<String, Object> push = push("leave", me.deviceid);
                    push.put("attid", a.id);
                    server.publish(m.channel(), push);
                    c.status(204);
                } else {
                    throw Server.notFound();
                }
                break;
            case "current":
                if (!c.is("POST", 4) || Server.isEmpty(c.param("uri"))) {
                    throw Server.notFound();
                }
                if (!me.deviceid.equals(m.organizerid) && !me.canShare && !m.allCanShare) {
                    throw new Fail(403, "error.cannot_share");
                }
                m.currentUri = c.param("uri");
                m.presenterid = me.deviceid;
                m.modified = Server.now();
                Map<String, Object> push = push("displayResource", me.deviceid);
                push.put("message_timestamp", c.header("message_timestamp") == null
                        ? String.valueOf(System.currentTimeMillis()) : c.header("message_timestamp"));
                push.put("uri", m.currentUri);
                push.put("presenterid", m.presenterid);
                server.publish(m.channel(), push);
                c.xml(meetingXml(new Xml(), m, me));
                break;
            case "assets":
                if (!c.is("GET", 5)) {
                    throw Server.notFound();
                }
                c.xml(server.assets.assetXml(new Xml(), Server.found(server.assets.asset(p[4]))));
                break;
            case "pages":
                pages(c, m, me);
                break;
            default:
                throw Server.notFound();
        }
    }

    private void updateAttendee(Call c, Meeting m, Attendee me, Attendee a) throws IOException {
        if (a != me && !me.deviceid.equals(m.organizerid)) {
            throw new Fail(403, "error.forbidden");
        }
        if (c.param("displayName") != null) {
            a.displayName = c.param("displayName");
        }
        if (c.param("canShare") != null) {
            a.canShare = Boolean.parseBoolean(c.param("canShare"));
        }
        if (c.param("avState") != null) {
            a.avState = c.param("avState");
        }
        a.modified = Server.now();
        if ("OFFLINE".equals(c.param("state"))) {
            if (!a.state.equals("DELETED")) {
                a.state = "OFFLINE";
            }
            Map<String, Object> push = push("leave", me.deviceid);
            push.put("attid", a.id);
            server.publish(m.channel(), push);
        } else {
            server.publish(m.channel(), updated(a, me.deviceid));
        }
        c.xml(attendeeXml(new Xml(), a));
    }

    private void end(Meeting m, String peerid) {
        m.state = "DELETED";
        m.modified = Server.now();
        for (Attendee a : m.attendees) {
            if (!a.state.equals("DELETED")) {
                a.state = "OFFLINE";
            }
        }
        server.publish(m.channel(), push("endMeeting", peerid));
    }

    // ---- pages and drawing

    private void pages(Call c, Meeting m, Attendee me) throws IOException {
        String[] p = c.path;
        if (p.length < 5) {
            throw Server.notFound();
        }
        String pageid = p[4];
        Page page = m.pages.get(pageid);
        if (c.is("GET", 5)) {
            if (page == null || !page.uploaded) {
                throw Server.notFound();
            }
            c.xml(pageXml(page));
        } else if (c.is("PUT", 5)) {
            page = upload(c, m, pageid);
            Map<String, Object> push = push("pageUpdated", me.deviceid);
            push.put("pageid", page.id);
            push.put("assetid", page.assetid);
            push.put("meetingid", m.id);
            push.put("title", page.title);
            push.put("width", page.width);
            push.put("height", page.height);
            push.put("contentWidth", page.contentWidth);
            push.put("contentHeight", page.contentHeight);
            push.put("hasLogEntries", !page.log.isEmpty());
            if (page.contentUrl != null) {
                push.put("contentUrl", page.contentUrl);
                push.put("contentLength", page.contentLength);
                push.put("contentType", page.contentType);
            }
            push.put("previewid", page.previewid);
            push.put("thumbid", page.thumbid);
            server.publish(m.channel(), push);
            c.xml(pageXml(page));
        } else if (c.is("POST", 5)) {
            String action = String.valueOf(c.param("action"));
            if (!action.equals("CLEAR") && !action.equals("UNDO")) {
                throw new Fail(400, "error.bad_action");
            }
            List<Entry> log = logOf(m, pageid);
            if (action.equals("CLEAR")) {
                Entry e = new Entry();
                e.type = "CLEAR";
                log.add(e);
            } else if (!log.isEmpty()) {
                log.remove(log.size() - 1);
            }
            Map<String, Object> push = push("performAction", me.deviceid);
            push.put("type", action);
            push.put("pageid", pageid);
            server.publish(m.channel(), push);
            c.status(204);
        } else if (c.is("GET", 6) && p[5].equals("log")) {
            Xml xml = new Xml().open("log");
            for (Entry e : page == null ? new ArrayList<Entry>() : page.log) {
                xml.open("entry").el("type", e.type).el("pageid", pageid);
                if (e.type.equals("PATH")) {
                    xml.el("pathid", e.pathid)
                            .el("mode", e.mode)
                            .el("width", e.width)
                            .el("color", e.color)
                            .el("timestamp", e.timestamp)
                            .el("points", e.points.isEmpty() ? null : e.points);
                }
                xml.close("entry");
            }
            c.xml(xml.close("log"));
        } else if (c.is("PUT", 7) && p[5].equals("paths")) {
            Entry e = path(inflate(c.req.getInputStream().readAllBytes()));
            logOf(m, pageid).add(e);
            Map<String, Object> push = push("performAction", me.deviceid);
            push.put("type", "PATH");
            push.put("pageid", pageid);
            push.put("pathid", e.pathid);
            push.put("mode", e.mode);
            push.put("color", e.color);
            push.put("width", e.width);
            push.put("timestamp", e.timestamp);
            push.put("points", e.points);
            server.publish(m.channel(), push);
            c.status(204);
        } else {
            throw Server.notFound();
        }
    }

    /** A page upload (multipart/mixed: title, zlib action log, image) replaces the page. */
    private Page upload(Call c, Meeting m, String pageid) throws IOException {
        byte[] body = c.req.getInputStream().readAllBytes();
        Map<String, String> types = new HashMap<>();
        Map<String, byte[]> parts = parts(body, boundary(c, body), types);
        Page page = new Page();
        page.id = pageid;
        page.meetingid = m.id;
        page.assetid = orEmpty(c.header("AssetId"));
        page.previewid = orEmpty(c.header("PreviewId"));
        page.thumbid = orEmpty(c.header("ThumbId"));
        page.title = parts.containsKey("title") ? new String(parts.get("title"), StandardCharsets.UTF_8) : orEmpty(c.header("Title"));
        page.width = headerNumber(c, "Width");
        page.height = headerNumber(c, "Height");
        page.contentWidth = headerNumber(c, "ContentWidth");
        page.contentHeight = headerNumber(c, "ContentHeight");
        page.uploaded = true;
        if (parts.containsKey("image")) {
            page.contentType = types.getOrDefault("image", "application/octet-stream");
            page.contentLength = parts.get("image").length;
            page.contentUrl = server.assets.blobUrl(server.assets.putBlob(page.contentType, parts.get("image")));
        } else if (!page.previewid.isEmpty() && server.assets.rendition(page.previewid) != null) {
            Assets.Rendition r = server.assets.rendition(page.previewid);
            page.contentType = r.contentType;
            page.contentLength = r.length;
            page.contentUrl = server.assets.blobUrl(r.id);
        }
        if (parts.containsKey("actionlog")) {
            String[] entries = inflate(parts.get("actionlog")).split(";", -1);
            for (int i = 1; i < entries.length; i++) {     // the first is the count
                if (entries[i].isEmpty()) {
                    Entry e = new Entry();
                    e.type = "CLEAR";
                    page.log.add(e);
                } else {
                    page.log.add(path(entries[i]));
                }
            }
        }
        m.pages.put(pageid, page);
        return page;
    }

    /** The page's log; drawing may arrive before the page's upload. */
    private static List<Entry> logOf(Meeting m, String pageid) {
        Page page = m.pages.get(pageid);
        if (page == null) {
            page = new Page();
            page.id = pageid;
            m.pages.put(pageid, page);
        }
        return page.log;
    }

    /** {@code pathid,mode,RRGGBB,width,timestamp=n,x,y,...} as canvas.Path writes it. */
    private static Entry path(String s) {
        try {
            int eq = s.indexOf('=');
            String[] head = s.substring(0, eq).split(",");
            Entry e = new Entry();
            e.type = "PATH";
            e.pathid = head[0];
            e.mode = MODES[Integer.parseInt(head[1])];
            e.color = head[2];
            e.width = head[3];
            e.timestamp = Long.parseLong(head[4]);
            e.points = s.substring(eq + 1);
            return e;
        } catch (RuntimeException ex) {
            throw new Fail(400, "error.bad_path");
        }
    }

    private static String inflate(byte[] zlib) throws IOException {
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(zlib))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.util.zip.ZipException e) {
            throw new Fail(400, "error.bad_compression");
        }
    }

    /** The boundary from the Content-Type that has one, else from the body's first delimiter line. */
    private static String boundary(Call c, byte[] body) {
        Enumeration<String> types = c.req.getHeaders("Content-Type");
        while (types.hasMoreElements()) {
            String type = types.nextElement();
            int at = type.indexOf("boundary=");
            if (at >= 0) {
                return type.substring(at + "boundary=".length()).split(";")[0].trim();
            }
        }
        String text = new String(body, StandardCharsets.ISO_8859_1).trim();
        int end = text.indexOf("\r\n");
        if (!text.startsWith("--") || end < 0) {
            throw new Fail(400, "error.not_multipart");
        }
        return text.substring(2, end);
    }

    /** The parts by Content-ID; their Content-Types go into types. */
    private static Map<String, byte[]> parts(byte[] body, String boundary, Map<String, String> types) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];    // the first delimiter may have no CRLF before it
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        Map<String, byte[]> parts = new HashMap<>();
        int from = indexOf(data, delimiter, 0);
        while (from >= 0) {
            int start = from + delimiter.length;
            int next = indexOf(data, delimiter, start);
            if (next < 0) {
                break;      // the closing delimiter
            }
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd >= 0 && headersEnd < next) {
                String id = null;
                String type = null;
                for (String line : new String(data, start, headersEnd - start, StandardCharsets.ISO_8859_1).split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-ID")) {
                        id = line.substring(colon + 1).trim();
                    } else if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Type")) {
                        type = line.substring(colon + 1).trim();
                    }
                }
                if (id != null) {
                    byte[] content = new byte[next - headersEnd - 4];
                    System.arraycopy(data, headersEnd + 4, content, 0, content.length);
                    parts.put(id, content);
                    types.put(id, type);
                }
            }
            from = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- audio (the SIP replacement's side)

    String audioPassword(String meetingId, String attid) {
        Attendee a = audioAttendee(meetingId, attid);
        return a == null ? null : a.avPassword;
    }

    void setAudio(String meetingId, String attid, String avState) {
        Attendee a = audioAttendee(meetingId, attid);
        if (a != null) {
            a.avState = avState;
            a.modified = Server.now();
            Meeting m = meetings.get(meetingId);
            server.publish(m.channel(), updated(a, null));  // no peerid: every client applies it
        }
    }

    private Attendee audioAttendee(String meetingId, String attid) {
        Meeting m = meetings.get(meetingId);
        if (m == null || m.state.equals("DELETED")) {
            return null;
        }
        Attendee a = byId(m, attid);
        return a == null || a.state.equals("DELETED") ? null : a;
    }

    // ---- helpers

    private static void live(Meeting m) {
        if (m.state.equals("DELETED")) {
            throw new Fail(404, "error.meeting_ended");
        }
    }

    /** The calling device's attendee (a removed one too, so that it can leave). */
    private static Attendee self(Meeting m, Call c) {
        Attendee found = null;
        for (Attendee a : m.attendees) {
            if (a.deviceid.equals(c.peerid()) && (found == null || !a.state.equals("DELETED"))) {
                found = a;
            }
        }
        if (found == null) {
            throw new Fail(403, "error.not_an_attendee");
        }
        return found;
    }

    private static void organizer(Meeting m, Attendee me) {
        if (!me.deviceid.equals(m.organizerid)) {
            throw new Fail(403, "error.not_the_organizer");
        }
    }

    private static Attendee byDevice(Meeting m, String device) {
        for (Attendee a : m.attendees) {
            if (a.deviceid.equals(device) && !a.state.equals("DELETED")) {
                return a;
            }
        }
        return null;
    }

    private static Attendee byId(Meeting m, String attid) {
        for (Attendee a : m.attendees) {
            if (a.id.equals(attid)) {
                return a;
            }
        }
        return null;
    }

    private static Map<String, Object> push(String command, String peerid) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("command", command);
        if (peerid != null) {
            data.put("peerid", peerid);
        }
        return data;
    }

    private static Map<String, Object> updated(Attendee a, String peerid) {
        Map<String, Object> push = push("attendeeUpdated", peerid);
        push.put("attid", a.id);
        push.put("canShare", a.canShare);
        push.put("displayName", a.displayName);
        push.put("avState", a.avState);
        return push;
    }

    private static int headerNumber(Call c, String name) {
        String value = c.header(name);
        return Server.isEmpty(value) ? 0 : Server.number(value);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private Xml meetingXml(Xml xml, Meeting m, Attendee a) {
        Users.User owner = server.users.get(m.ownerid);
        return xml.open("meeting")
                .el("id", m.id)
                .el("ownerid", m.ownerid)
                .el("meetingType", m.meetingType)
                .el("organizerid", m.organizerid)
                .el("presenterid", m.presenterid)
                .el("attid", a == null ? null : a.id)
                .el("state", m.state)
                .el("serverUrl", server.getUrl())
                .el("roomid", owner == null ? null : owner.username)
                .el("dateCreated", m.created)
                .el("dateModified", m.modified)
                .el("startDate", m.startDate)
                .el("duration", m.duration)
                .el("AVPassword", a == null ? null : a.avPassword)
                .el("meetingChannel", m.channel())
                .el("locked", m.locked)
                .el("currentUri", m.currentUri)
                .el("allCanShare", m.allCanShare)
                .el("videoEnabled", m.videoEnabled)
                .el("audioEnabled", m.audioEnabled)
                .close("meeting");
    }

    private static Xml attendeeXml(Xml xml, Attendee a) {
        return xml.open("attendee")
                .el("id", a.id)
                .el("userid", a.userid)
                .el("meetingid", a.meetingid)
                .el("deviceid", a.deviceid)
                .el("displayName", a.displayName)
                .el("email", a.email)
                .el("about", a.about)
                .el("avatarUrl", a.avatarUrl)
                .el("state", a.state)
                .el("avState", a.avState)
                .el("canShare", a.canShare)
                .el("dateModified", a.modified)
                .close("attendee");
    }

    private static Xml pageXml(Page p) {
        return new Xml().open("page")
                .el("id", p.id)
                .el("meetingid", p.meetingid)
                .el("assetid", p.assetid)
                .el("previewid", p.previewid)
                .el("thumbid", p.thumbid)
                .el("title", p.title)
                .el("width", p.width)
                .el("height", p.height)
                .el("contentWidth", p.contentWidth)
                .el("contentHeight", p.contentHeight)
                .el("contentType", p.contentUrl == null ? null : p.contentType)
                .el("contentLength", p.contentUrl == null ? null : p.contentLength)
                .el("contentUrl", p.contentUrl)
                .el("hasLogEntries", !p.log.isEmpty())
                .close("page");
    }
}
