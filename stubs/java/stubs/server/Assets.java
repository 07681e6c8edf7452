// Replacement of the product's own server: assets, uploads, imports, conversion into renditions, and content downloads.
package stubs.server;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Part;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.scale.AWTUtil;

import stubs.server.Server.Call;
import stubs.server.Server.Fail;
import stubs.server.Server.Xml;

/**
 * Files and widget objects of users. Content arrives by upload or import and is converted in the
 * background: an image becomes one page, a PDF its pages (a PREVIEW and a THUMBNAIL rendition
 * each), a video stays itself (a VIDEO rendition) with its first frame as its one page.
 */
final class Assets {

    private static final String OCTET_STREAM = "application/octet-stream";
    private static final int PREVIEW_SIZE = 1600;
    private static final int THUMB_WIDTH = 200, THUMB_HEIGHT = 150;

    static final class Asset {
        String id, ownerid, type, filename, title, tags, notes, contentType, metaData;
        String state = "CREATED";
        boolean shared;
        Instant created, modified;
        long seq;       // the change sequence number that the list call's timestamp counts in
        String masterId;
        long contentLength;
        int width, height;
        final List<Rendition> renditions = new ArrayList<>();
    }

    static final class Rendition {
        String id, type, contentType;
        int pageNo, width, height;
        long length;
        Instant modified;
    }

    private static final class Blob {
        final String contentType;
        final byte[] bytes;

        Blob(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** A rendition made off the lock, before it has an id. */
    private static final class Made {
        final String type, contentType;
        final int pageNo, width, height;
        final byte[] bytes;

        Made(String type, String contentType, int pageNo, int width, int height, byte[] bytes) {
            this.type = type;
            this.contentType = contentType;
            this.pageNo = pageNo;
            this.width = width;
            this.height = height;
            this.bytes = bytes;
        }
    }

    private final Server server;
    private final Map<String, Asset> assets = new LinkedHashMap<>();
    private final Map<String, Blob> blobs = new HashMap<>();
    private final Map<String, String> uploads = new HashMap<>();    // upload id -> asset id
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "asset-conversion");
        t.setDaemon(true);
        return t;
    });
    private long seq;

    Assets(Server server) {
        this.server = server;
    }

    void shutdown() {
        worker.shutdownNow();
    }

    // ---- routes

    void handle(Call c) throws IOException {
        Users.User me = c.user();
        String[] p = c.path;
        if (p[0].equals("uploads")) {
            Asset a = owned(me, uploads.get(p[1]));
            if (c.is("POST", 2)) {
                upload(c, a);
            } else if (c.is("GET", 3) && p[2].equals("done")) {
                if (a.masterId == null) {
                    throw new Fail(409, "error.nothing_uploaded");
                }
                uploads.remove(p[1]);
                convert(a);
                c.xml(assetXml(new Xml(), a));
            } else {
                throw Server.notFound();
            }
        } else if (c.is("POST", 1)) {
            create(c, me);
        } else if (c.is("GET", 1)) {
            list(c, me);
        } else if (c.is("GET", 2)) {
            c.xml(assetXml(new Xml(), visible(me, p[1])));
        } else if (c.is("POST", 2)) {
            Asset a = owned(me, p[1]);
            for (String field : new String[] {"title", "tags", "notes"}) {
                String value = c.param(field);
                if (!Server.isEmpty(value)) {   // widget updates send them blank
                    if (field.equals("title")) {
                        a.title = value;
                    } else if (field.equals("tags")) {
                        a.tags = value;
                    } else {
                        a.notes = value;
                    }
                }
            }
            if (c.param("shared") != null) {
                a.shared = Boolean.parseBoolean(c.param("shared"));
            }
            if (c.param("metaData") != null) {
                a.metaData = c.param("metaData");
            }
            touch(a);
            c.xml(assetXml(new Xml(), a));
        } else if (c.is("DELETE", 2)) {
            Asset a = owned(me, p[1]);
            dropContent(a);
            a.state = "DELETED";
            touch(a);
            c.status(204);
        } else if (c.is("GET", 3) && p[2].equals("uploadInfo")) {
            Asset a = owned(me, p[1]);
            String uploadId = Server.newId();
            uploads.put(uploadId, a.id);
            String base = server.getUrl() + "/uploads/" + uploadId;
            c.xml(new Xml().open("uploadInfo").el("uploadUrl", base).el("callbackUrl", base + "/done").close("uploadInfo"));
        } else if (c.is("GET", 3) && p[2].equals("renditions")) {
            Asset a = visible(me, p[1]);
            Xml xml = new Xml().open("renditions");
            for (Rendition r : a.renditions) {
                xml.open("rendition")
                        .el("id", r.id)
                        .el("assetid", a.id)
                        .el("type", r.type)
                        .el("pageNo", r.pageNo)
                        .el("contentType", r.contentType)
                        .el("contentLength", r.length)
                        .el("width", r.width)
                        .el("height", r.height)
                        .el("contentUrl", blobUrl(r.id))
                        .el("dateModified", r.modified)
                        .close("rendition");
            }
            c.xml(xml.close("renditions"));
        } else {
            throw Server.notFound();
        }
    }

    /** GET /content/{id}: the bytes of a file, a rendition or a page image; no headers needed. */
    void content(Call c) throws IOException {
        Blob b;
        synchronized (server) {
            b = c.is("GET", 2) ? blobs.get(c.path[1]) : null;
        }
        c.bytes(Server.found(b).contentType, b.bytes);
    }

    private void create(Call c, Users.User me) throws IOException {
        Asset a = new Asset();
        a.id = Server.newId();
        a.ownerid = me.id;
        a.type = orDefault(c.param("type"), "File");
        a.filename = orDefault(c.param("filename"), "");
        a.title = orDefault(c.param("title"), "");
        a.tags = orDefault(c.param("tags"), "");
        a.notes = orDefault(c.param("notes"), "");
        a.contentType = orDefault(c.param("contentType"), OCTET_STREAM);
        a.metaData = c.param("metaData");
        a.created = Server.now();
        touch(a);
        assets.put(a.id, a);
        String importUrl = c.param("importUrl");
        String importToken = c.param("importToken");
        if (!Server.isEmpty(importUrl) && !Server.isEmpty(importToken)) {
            worker.submit(() -> fetch(a.id, importUrl, importToken));
        }
        c.xml(assetXml(new Xml(), a));
    }

    /**
     * Without a timestamp: the caller's live assets. With one: every change after it, deletions
     * included. The reply's timestamp is where the next sync starts.
     */
    private void list(Call c, Users.User me) throws IOException {
        int limit = c.param("limit") == null ? 256 : Server.number(c.param("limit"));
        String state = orDefault(c.param("state"), "ANY");
        String scope = orDefault(c.param("scope"), "ALL");
        String[] types = c.req.getParameterValues("type");
        Long since = null;
        if (!Server.isEmpty(c.param("timestamp"))) {
            try {
                since = Long.parseLong(c.param("timestamp"));
            } catch (NumberFormatException e) {
                throw new Fail(400, "error.bad_timestamp");
            }
        }
        List<Asset> found = new ArrayList<>();
        for (Asset a : assets.values()) {   // kept in change order: touch() moves an asset last
            boolean mine = a.ownerid.equals(me.id);
            boolean inScope = scope.equals("UPLOADED") ? mine : scope.equals("SHARED") ? !mine && a.shared : mine || a.shared;
            boolean ofType = types == null || Arrays.asList(types).contains(a.type);
            boolean inState = state.equals("ANY") || state.equals(a.state);
            boolean changed = since == null ? !a.state.equals("DELETED") : a.seq > since;
            if (inScope && ofType && inState && changed) {
                found.add(a);
            }
        }
        long timestamp = seq;
        if (limit > 0 && found.size() > limit) {
            found = found.subList(0, limit);
            timestamp = found.get(limit - 1).seq;
        }
        Xml xml = new Xml().open("assets", "timestamp", String.valueOf(timestamp));
        for (Asset a : found) {
            assetXml(xml, a);
        }
        c.xml(xml.close("assets"));
    }

    private void upload(Call c, Asset a) throws IOException {
        Part file;
        try {
            file = c.req.getPart("file");
        } catch (ServletException e) {
            throw new Fail(400, "error.not_multipart");
        }
        if (file == null) {
            throw new Fail(400, "error.no_file");
        }
        byte[] bytes;
        try (InputStream in = file.getInputStream()) {
            bytes = in.readAllBytes();
        }
        if (a.filename.isEmpty() && file.getSubmittedFileName() != null) {
            a.filename = file.getSubmittedFileName();
        }
        storeMaster(a, bytes, typeOf(a.contentType, file.getContentType(), a.filename));
        c.xml(assetXml(new Xml(), a));
    }

    /** An import: the server fetches the file from the cloud drive with the user's token. */
    private void fetch(String id, String importUrl, String token) {
        byte[] bytes = null;
        String type = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(server.mapUrl(importUrl)).openConnection();
            conn.setRequestProperty("Authorization", "Bearer " + token);
            if (conn.getResponseCode() == 200) {
                try (InputStream in = conn.getInputStream()) {
                    bytes = in.readAllBytes();
                }
                type = conn.getContentType();
            }
            conn.disconnect();
        } catch (IOException e) {
            bytes = null;
        }
        synchronized (server) {
            Asset a = assets.get(id);
            if (a == null || a.state.equals("DELETED")) {
                return;
            }
            if (bytes == null) {
                a.state = "ERROR";
                touch(a);
                return;
            }
            storeMaster(a, bytes, typeOf(a.contentType, type, a.filename));
            convert(a);
        }
    }

    // ---- conversion

    private void storeMaster(Asset a, byte[] bytes, String contentType) {
        dropContent(a);
        a.contentType = contentType;
        a.contentLength = bytes.length;
        a.masterId = putBlob(contentType, bytes);
        a.state = "CREATED";
        touch(a);
    }

    private void convert(Asset a) {
        String id = a.id;
        String masterId = a.masterId;
        Blob master = blobs.get(masterId);
        worker.submit(() -> {
            List<Made> made;
            try {
                made = render(master.bytes, master.contentType);
            } catch (Exception | LinkageError e) {
                made = null;
            }
            synchronized (server) {
                Asset now = assets.get(id);
                if (now == null || !masterId.equals(now.masterId)) {
                    return;     // deleted or replaced meanwhile
                }
                if (made == null) {
                    now.state = "ERROR";
                } else {
                    for (Made m : made) {
                        Rendition r = new Rendition();
                        r.id = m.type.equals("VIDEO") ? masterId : putBlob(m.contentType, m.bytes);
                        r.type = m.type;
                        r.contentType = m.contentType;
                        r.pageNo = m.pageNo;
                        r.width = m.width;
                        r.height = m.height;
                        r.length = m.bytes.length;
                        r.modified = Server.now();
                        now.renditions.add(r);
                        if (m.type.equals("PREVIEW") && m.pageNo == 1) {
                            now.width = m.width;
                            now.height = m.height;
                        }
                    }
                    now.state = "READY";
                }
                touch(now);
            }
        });
    }

    /** The renditions of a file. */
    private List<Made> render(byte[] bytes, String contentType) throws IOException {
        List<Made> made = new ArrayList<>();
        List<BufferedImage> pages = new ArrayList<>();
        if (contentType.startsWith("video/")) {
            // the video itself, and its first frame (JCodec) as the page that previews it
            BufferedImage frame;
            try {
                frame = AWTUtil.toBufferedImage(FrameGrab.getFrameFromChannel(
                        ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(bytes)), 0));
            } catch (JCodecException | RuntimeException e) {
                throw new IOException("not a video", e);
            }
            made.add(new Made("VIDEO", contentType, 1, frame.getWidth(), frame.getHeight(), bytes));
            pages.add(frame);
        } else if (contentType.startsWith("image/")) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) {
                throw new IOException("not an image");
            }
            pages.add(image);
        } else if (contentType.equals("application/pdf")) {
            try (PDDocument doc = Loader.loadPDF(bytes)) {
                PDFRenderer renderer = new PDFRenderer(doc);
                for (int i = 0; i < doc.getNumberOfPages(); i++) {
                    PDRectangle box = doc.getPage(i).getCropBox();
                    float scale = Math.min(2f, PREVIEW_SIZE / Math.max(box.getWidth(), box.getHeight()));
                    pages.add(renderer.renderImage(i, scale));
                }
            }
        } else {
            throw new IOException("no conversion for " + contentType);
        }
        for (int i = 0; i < pages.size(); i++) {
            BufferedImage preview = fit(pages.get(i), PREVIEW_SIZE, PREVIEW_SIZE);
            BufferedImage thumb = fit(pages.get(i), THUMB_WIDTH, THUMB_HEIGHT);
            made.add(new Made("PREVIEW", "image/png", i + 1, preview.getWidth(), preview.getHeight(), png(preview)));
            made.add(new Made("THUMBNAIL", "image/png", i + 1, thumb.getWidth(), thumb.getHeight(), png(thumb)));
        }
        return made;
    }

    private static BufferedImage fit(BufferedImage image, int maxWidth, int maxHeight) {
        double scale = Math.min(1, Math.min((double) maxWidth / image.getWidth(), (double) maxHeight / image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- shared with meetings

    /** Any live asset, whoever owns it (meeting attendees see each other's). */
    Asset asset(String id) {
        Asset a = assets.get(id);
        return a == null || a.state.equals("DELETED") ? null : a;
    }

    Rendition rendition(String id) {
        for (Asset a : assets.values()) {
            for (Rendition r : a.renditions) {
                if (r.id.equals(id)) {
                    return r;
                }
            }
        }
        return null;
    }

    String putBlob(String contentType, byte[] bytes) {
        String id = Server.newId();
        blobs.put(id, new Blob(contentType, bytes));
        return id;
    }

    String blobUrl(String id) {
        return id == null ? null : server.getUrl() + "/content/" + id;
    }

    Xml assetXml(Xml xml, Asset a) {
        String preview = null;
        String thumb = null;
        for (Rendition r : a.renditions) {
            if (r.pageNo == 1 && r.type.equals("PREVIEW")) {
                preview = r.id;
            } else if (r.pageNo == 1 && r.type.equals("THUMBNAIL")) {
                thumb = r.id;
            }
        }
        return xml.open("asset")
                .el("id", a.id)
                .el("state", a.state)
                .el("ownerid", a.ownerid)
                .el("type", a.type)
                .el("title", a.title)
                .el("tags", a.tags)
                .el("notes", a.notes)
                .el("contentType", a.contentType)
                .el("contentLength", a.contentLength)
                .el("fileName", a.filename)
                .el("thumbnailUrl", blobUrl(thumb))
                .el("contentUrl", blobUrl(a.masterId))
                .el("contentWidth", a.width)
                .el("contentHeight", a.height)
                .el("previewUrl", blobUrl(preview))
                .el("dateCreated", a.created)
                .el("dateModified", a.modified)
                .el("metaData", a.metaData)
                .close("asset");
    }

    // ---- helpers

    private void touch(Asset a) {
        a.modified = Server.now();
        a.seq = ++seq;
        assets.remove(a.id);
        assets.put(a.id, a);
    }

    private void dropContent(Asset a) {
        for (Rendition r : a.renditions) {
            blobs.remove(r.id);
        }
        a.renditions.clear();
        if (a.masterId != null) {
            blobs.remove(a.masterId);
        }
        a.masterId = null;
    }

    private Asset visible(Users.User me, String id) {
        Asset a = Server.found(asset(id));
        if (!a.ownerid.equals(me.id) && !a.shared) {
            throw Server.notFound();
        }
        return a;
    }

    private Asset owned(Users.User me, String id) {
        Asset a = Server.found(id == null ? null : asset(id));
        if (!a.ownerid.equals(me.id)) {
            throw new Fail(403, "error.forbidden");
        }
        return a;
    }

    /** The asset's own type unless it is unknown, then the one offered, then one by file name. */
    private static String typeOf(String own, String offered, String filename) {
        if (!Server.isEmpty(own) && !own.equals(OCTET_STREAM)) {
            return own;
        }
        String type = offered == null ? "" : offered.split(";")[0].trim();
        if (type.isEmpty() || type.equals(OCTET_STREAM)) {
            type = URLConnection.guessContentTypeFromName(filename);
        }
        return Server.isEmpty(type) ? OCTET_STREAM : type;
    }

    private static String orDefault(String value, String fallback) {
        return value == null ? fallback : value;
    }
}
