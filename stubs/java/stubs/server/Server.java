// Replacement of the product's own server: the HTTP core, authentication, comet and the API its users call.
package stubs.server;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cometd.bayeux.Promise;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.server.BayeuxServerImpl;
import org.cometd.server.http.jakarta.CometDServlet;
import org.cometd.server.websocket.jetty.JettyWebSocketTransport;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Context;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/**
 * The server the client library talks to: REST calls answered in XML (server-api.md) and comet
 * (Bayeux over WebSocket) at /cometd, on one loopback port. All state is in memory and guarded by
 * this object's monitor.
 */
public class Server {

    /** The plan the app's UI sells 30-day passes on; new accounts are on it. */
    static final String PLAN_ID = "E65C4F98-5AB4-43EE-99F3-49DB1359B1FD";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern TOKEN_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    final Users users;
    final Assets assets;
    final Meetings meetings;

    private volatile UnaryOperator<String> urlMapper = UnaryOperator.identity();
    private org.eclipse.jetty.server.Server jetty;
    private BayeuxServerImpl bayeux;
    private LocalSession publisher;
    private String url;

    public Server(String appKey, String appSecret) {
        users = new Users(this, appKey, appSecret);
        assets = new Assets(this);
        meetings = new Meetings(this);
    }

    /** Binds 127.0.0.1 on a free port: REST at /, comet at /cometd. */
    public void start() {
        try {
            jetty = new org.eclipse.jetty.server.Server();
            ServerConnector connector = new ServerConnector(jetty);
            connector.setHost("127.0.0.1");
            connector.setPort(0);
            jetty.addConnector(connector);

            ServletContextHandler context = new ServletContextHandler("/");
            jetty.setHandler(context);
            // CometD's Jetty WebSocket transport needs the core WebSocket container and Context.
            context.insertHandler(WebSocketUpgradeHandler.from(jetty, context));
            bayeux = new BayeuxServerImpl();
            bayeux.setOption("transports", JettyWebSocketTransport.class.getName());
            bayeux.setOption("ws.cometdURLMapping", "/cometd/*");
            bayeux.setOption(Context.class.getName(), context.getContext());
            context.setAttribute(BayeuxServer.ATTRIBUTE, bayeux);
            ServletHolder cometd = new ServletHolder(CometDServlet.class);
            cometd.setInitOrder(1);
            context.addServlet(cometd, "/cometd/*");

            ServletHolder api = new ServletHolder(new Api());
            api.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
            context.addServlet(api, "/*");

            jetty.start();
            url = "http://127.0.0.1:" + connector.getLocalPort();
            publisher = bayeux.newLocalSession("server");
            publisher.handshake();
        } catch (Exception e) {
            throw new IllegalStateException("server did not start", e);
        }
    }

    /** {@code http://127.0.0.1:PORT}; meetings give the same base as their serverUrl. */
    public String getUrl() {
        return url;
    }

    public void stop() {
        assets.shutdown();
        try {
            jetty.stop();
        } catch (Exception e) {
            throw new IllegalStateException("server did not stop", e);
        }
    }

    /** Rewrites the URLs of the server's own outgoing fetches (imports, OpenID user info). */
    public void setUrlMapper(UnaryOperator<String> mapper) {
        urlMapper = mapper;
    }

    /**
     * The store, which can't be had here, would verify this receipt: a purchase with it is taken.
     * Any other receipt is refused, as the real server refuses one the store does not verify.
     */
    public synchronized void acceptReceipt(String receipt) {
        users.storeReceipts.add(receipt);
    }

    /** The AVPassword the attendee got at its join, or null. */
    public synchronized String audioPassword(String meetingId, String attid) {
        return meetings.audioPassword(meetingId, attid);
    }

    /** The attendee's audio is connected: avState UNMUTED, pushed as attendeeUpdated. */
    public synchronized void audioJoined(String meetingId, String attid) {
        meetings.setAudio(meetingId, attid, "UNMUTED");
    }

    /** The attendee's audio is gone: avState OFFLINE, pushed as attendeeUpdated. */
    public synchronized void audioLeft(String meetingId, String attid) {
        meetings.setAudio(meetingId, attid, "OFFLINE");
    }

    // ---- shared by the parts

    String mapUrl(String u) {
        return urlMapper.apply(u);
    }

    void publish(String channel, Map<String, Object> data) {
        bayeux.createChannelIfAbsent(channel).getReference().publish(publisher, data, Promise.noop());
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    static String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // ---- authentication

    /** True when the header is a UsernameToken whose digest was made with this secret. */
    static boolean tokenMatches(Map<String, String> token, String secret) {
        if (secret == null || token.get("Nonce") == null || token.get("Created") == null || token.get("PasswordDigest") == null) {
            return false;
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(Base64.getDecoder().decode(token.get("Nonce")));
            sha1.update(token.get("Created").getBytes(StandardCharsets.UTF_8));
            sha1.update(secret.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sha1.digest()).equals(token.get("PasswordDigest"));
        } catch (Exception e) {
            return false;
        }
    }

    /** The fields of {@code UsernameToken Username="u", PasswordDigest="d", Nonce="n", Created="c"}, or null. */
    static Map<String, String> parseToken(String header) {
        if (header == null || !header.startsWith("UsernameToken ")) {
            return null;
        }
        Map<String, String> fields = new HashMap<>();
        Matcher m = TOKEN_FIELD.matcher(header);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        return fields;
    }

    // ---- requests

    /** A refused call: its status and the plain-text body the client may show or match. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String body) {
            super(body);
            this.status = status;
        }
    }

    static Fail notFound() {
        return new Fail(404, "error.not_found");
    }

    /** The thing, or 404 when there is none. */
    static <T> T found(T thing) {
        if (thing == null) {
            throw notFound();
        }
        return thing;
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Fail(400, "error.bad_number");
        }
    }

    /** One request: its path segments, parameters, caller, and the answer. */
    static final class Call {
        final HttpServletRequest req;
        final HttpServletResponse resp;
        final String method;
        final String[] path;
        Users.User caller;

        Call(HttpServletRequest req, HttpServletResponse resp) {
            this.req = req;
            this.resp = resp;
            this.method = req.getMethod();
            List<String> segments = new ArrayList<>();
            for (String s : (req.getPathInfo() == null ? "" : req.getPathInfo()).split("/")) {
                if (!s.isEmpty()) {
                    segments.add(s);
                }
            }
            this.path = segments.toArray(new String[0]);
        }

        boolean is(String method, int segments) {
            return this.method.equals(method) && path.length == segments;
        }

        String param(String name) {
            return req.getParameter(name);
        }

        String header(String name) {
            return req.getHeader(name);
        }

        String peerid() {
            String p = req.getHeader("peerid");
            return p == null ? "" : p;
        }

        /** The signed-in caller; a guest is refused. */
        Users.User user() {
            if (caller == null) {
                throw new Fail(403, "error.not_authenticated");
            }
            return caller;
        }

        void xml(Xml xml) throws IOException {
            resp.setStatus(200);
            resp.setContentType("application/xml; charset=utf-8");
            resp.setHeader("Cache-Control", "no-store");
            resp.getOutputStream().write(xml.toString().getBytes(StandardCharsets.UTF_8));
        }

        void status(int code) {
            resp.setStatus(code);
        }

        void bytes(String contentType, byte[] data) throws IOException {
            resp.setStatus(200);
            resp.setContentType(contentType);
            resp.setContentLength(data.length);
            resp.getOutputStream().write(data);
        }

        void text(int code, String body) throws IOException {
            resp.setStatus(code);
            resp.setContentType("text/plain; charset=utf-8");
            resp.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The XML the client's SAX handlers read: plain element names, text leaves. */
    static final class Xml {
        private final StringBuilder sb = new StringBuilder();

        Xml open(String name) {
            sb.append('<').append(name).append('>');
            return this;
        }

        Xml open(String name, String attribute, String value) {
            sb.append('<').append(name).append(' ').append(attribute).append("=\"").append(escape(value)).append("\">");
            return this;
        }

        Xml close(String name) {
            sb.append("</").append(name).append('>');
            return this;
        }

        /** A leaf element; none for a null value. */
        Xml el(String name, Object value) {
            if (value != null) {
                open(name);
                sb.append(escape(String.valueOf(value)));
                close(name);
            }
            return this;
        }

        private static String escape(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        @Override
        public String toString() {
            return sb.toString();
        }
    }

    private final class Api extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Call c = new Call(req, resp);
            try {
                route(c);
            } catch (Fail f) {
                c.text(f.status, f.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                c.text(500, "error.internal");
            }
        }
    }

    private void route(Call c) throws IOException {
        String first = c.path.length > 0 ? c.path[0] : "";
        if (first.equals("content")) {
            // Content URLs are fetched with no headers at all (VideoView, URL.getContent).
            assets.content(c);
            return;
        }
        synchronized (this) {
            users.checkApplication(c.header("X-APPTKN"));
            c.caller = users.authenticate(c.header("X-WSSE"));
        }
        if (first.equals("openid")) {
            users.openid(c);    // asks the provider before taking the lock
            return;
        }
        synchronized (this) {
            switch (first) {
                case "users":
                case "invitations":
                case "recover":
                case "devices":
                case "apps":
                case "account":
                    users.handle(c);
                    break;
                case "assets":
                case "uploads":
                    assets.handle(c);
                    break;
                case "meetings":
                case "api":
                    meetings.handle(c);
                    break;
                default:
                    throw notFound();
            }
        }
    }
}
