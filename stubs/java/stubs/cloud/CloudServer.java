// Replacement for Dropbox, Box, OneDrive and Google Drive (out of reach here): their OAuth and file calls over a folder on disk.
package stubs.cloud;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.loader.AsyncHttpRequestFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves the four services' calls that the connectors make (notes/cloud.md) over the files under
 * {@code root}, which all four see as one user's drive, on 127.0.0.1. URLs of the nine hosts map to
 * {@code http://127.0.0.1:PORT/<host>/<path>?<query>} ({@link #rewrite}); {@link #install} puts that
 * mapping into Ion. {@link #authorize} stands for the user's sign-in on an authorize page: it issues a
 * code that the token endpoint exchanges once for an access token (and a refresh token, except
 * Dropbox), which every other call must carry as {@code Authorization: Bearer} or {@code access_token}.
 */
public class CloudServer implements UnaryOperator<String> {

    private static final Map<String, String> SERVICE_OF_HOST = Map.of(
            "www.dropbox.com", "dropbox", "api.dropbox.com", "dropbox", "api-content.dropbox.com", "dropbox",
            "app.box.com", "box", "api.box.com", "box",
            "login.live.com", "onedrive", "apis.live.net", "onedrive",
            "accounts.google.com", "gdrive", "www.googleapis.com", "gdrive");
    private static final List<String> TOKEN_ENDPOINTS = List.of("api.dropbox.com/1/oauth2/token",
            "api.box.com/oauth2/token", "login.live.com/oauth20_token.srf", "accounts.google.com/o/oauth2/token");
    private static final String GDRIVE_FOLDER = "application/vnd.google-apps.folder";
    private static final long EXPIRES_IN = 3600;

    private final File root;
    private final String firstName;
    private final String lastName;
    private final String name;
    private final String email;
    private final String userId;
    private final SecureRandom random = new SecureRandom();
    /** Issued codes: code to {service, redirect_uri}; each is exchanged once. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** Access token to {service, expiry in ms}. */
    private final Map<String, Object[]> accessTokens = new ConcurrentHashMap<>();
    /** Refresh token to service. */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private HttpServer server;

    /** The drive is the folder {@code root}; its one user has these names and email (null: none) on every service. */
    public CloudServer(File root, String firstName, String lastName, String email) {
        this.root = root.getAbsoluteFile();
        this.firstName = firstName;
        this.lastName = lastName;
        this.name = firstName + " " + lastName;
        this.email = email;
        this.userId = UUID.nameUUIDFromBytes(String.valueOf(email).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** {@code https://<one of the nine hosts>/<path>?<query>} to this server; any other URL as it is. */
    public String rewrite(String url) {
        for (String host : SERVICE_OF_HOST.keySet()) {
            String prefix = "https://" + host;
            if (url.startsWith(prefix) && (url.length() == prefix.length() || "/?".indexOf(url.charAt(prefix.length())) >= 0)) {
                String rest = url.substring(prefix.length());
                return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + host + (rest.startsWith("/") ? rest : "/" + rest);
            }
        }
        return url;
    }

    @Override
    public String apply(String url) {
        return rewrite(url);
    }

    /** Makes Ion send its requests through {@link #rewrite}; a rewriter installed before is replaced. */
    public void install(Context context) {
        Ion.Config config = Ion.getDefault(context).configure();
        AsyncHttpRequestFactory current = config.getAsyncHttpRequestFactory();
        config.setAsyncHttpRequestFactory(new Rewriter(current instanceof Rewriter ? ((Rewriter) current).base : current, this));
    }

    private static class Rewriter implements AsyncHttpRequestFactory {
        final AsyncHttpRequestFactory base;
        final CloudServer server;

        Rewriter(AsyncHttpRequestFactory base, CloudServer server) {
            this.base = base;
            this.server = server;
        }

        @Override
        public AsyncHttpRequest createAsyncHttpRequest(Uri uri, String method, Headers headers) {
            return base.createAsyncHttpRequest(Uri.parse(server.rewrite(uri.toString())), method, headers);
        }
    }

    /**
     * The redirect that the user's sign-in on this authorize page gives: {@code <redirect_uri>?code=..&state=..}
     * with a code the service's token endpoint accepts once, for the same redirect_uri.
     */
    public String authorize(String authorizeUrl) {
        URI uri = URI.create(authorizeUrl);
        String service = SERVICE_OF_HOST.get(uri.getHost());
        if (service == null) {
            throw new IllegalArgumentException("not an authorize page of these services: " + authorizeUrl);
        }
        Map<String, String> query = params(uri.getRawQuery());
        String redirect = query.get("redirect_uri");
        String code = newToken();
        codes.put(code, new String[] { service, redirect });
        String url = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
        return query.containsKey("state") ? url + "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8) : url;
    }

    /** An HTTP error with the status and the message of its JSON body. */
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Object reply;
            try {
                String path = exchange.getRequestURI().getPath();
                int slash = path.indexOf('/', 1);
                String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
                String p = slash < 0 ? "/" : path.substring(slash);
                String service = SERVICE_OF_HOST.get(host);
                Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
                if (service == null) {
                    throw new Fail(404, "not_found");
                }
                if (exchange.getRequestMethod().equals("POST") && TOKEN_ENDPOINTS.contains(host + p)) {
                    reply = token(service, params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                } else {
                    checkToken(service, exchange.getRequestHeaders().getFirst("Authorization"), query);
                    reply = switch (host) {
                        case "api.dropbox.com", "api-content.dropbox.com" -> dropbox(host, p, query);
                        case "api.box.com" -> box(p, query);
                        case "apis.live.net" -> oneDrive(p, query);
                        case "www.googleapis.com" -> gdrive(p, query);
                        default -> null;
                    };
                    if (reply == null) {
                        throw new Fail(404, "not_found");
                    }
                }
            } catch (Fail f) {
                JsonObject error = new JsonObject();
                error.addProperty("error", f.getMessage());
                // Every failure, on each of the four services, gets the same body {"error":
                // message}. The real Drive API instead sends an object under error that holds a
                // code and a message, so a client that reads those fields finds them missing here.
                send(exchange, f.status, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (reply instanceof File) {
                send(exchange, 200, mimeType((File) reply), Files.readAllBytes(((File) reply).toPath()));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- OAuth

    private JsonObject token(String service, Map<String, String> form) {
        String grant = form.get("grant_type");
        boolean refresh = "refresh_token".equals(grant) && !service.equals("dropbox");
        if (refresh) {
            // A refresh token is only looked up here, never removed, so it keeps working after
            // use. Box's real refresh tokens are each good for one use only, and the client must
            // keep the new one from the reply.
            if (!service.equals(refreshTokens.get(form.get("refresh_token")))) {
                throw new Fail(400, "invalid_grant");
            }
        } else if ("authorization_code".equals(grant)) {
            String[] code = codes.remove(String.valueOf(form.get("code")));
            if (code == null || !code[0].equals(service) || !code[1].equals(form.get("redirect_uri"))) {
                throw new Fail(400, "invalid_grant");
            }
        } else {
            throw new Fail(400, "unsupported_grant_type");
        }
        JsonObject reply = new JsonObject();
        String accessToken = newToken();
        accessTokens.put(accessToken, new Object[] { service, System.currentTimeMillis() + EXPIRES_IN * 1000 });
        reply.addProperty("access_token", accessToken);
        reply.addProperty("token_type", "bearer");
        if (service.equals("dropbox")) {
            reply.addProperty("uid", userId);
            return reply;
        }
        reply.addProperty("expires_in", EXPIRES_IN);
        // Google answers a refresh with a new access token only.
        if (!refresh || !service.equals("gdrive")) {
            String refreshToken = newToken();
            refreshTokens.put(refreshToken, service);
            reply.addProperty("refresh_token", refreshToken);
        }
        return reply;
    }

    private void checkToken(String service, String authorization, Map<String, String> query) {
        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()) : query.get("access_token");
        Object[] grant = token == null ? null : accessTokens.get(token);
        if (grant == null || !grant[0].equals(service) || System.currentTimeMillis() > (Long) grant[1]) {
            throw new Fail(401, "invalid_token");
        }
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- Dropbox (API v1): items are addressed by path

    private Object dropbox(String host, String p, Map<String, String> query) {
        if (host.equals("api-content.dropbox.com")) {
            return p.startsWith("/1/files/auto/") ? content(file(p.substring("/1/files/auto".length()))) : null;
        }
        if (p.equals("/1/account/info")) {
            JsonObject user = new JsonObject();
            user.addProperty("uid", userId);
            user.addProperty("display_name", name);
            user.addProperty("email", email);
            return user;
        }
        if (p.startsWith("/1/metadata/auto")) {
            File f = file(p.substring("/1/metadata/auto".length()));
            JsonObject entry = dropboxEntry(f);
            if (f.isDirectory() && !"false".equals(query.get("list"))) {
                JsonArray contents = new JsonArray();
                children(f).forEach(c -> contents.add(dropboxEntry(c)));
                entry.add("contents", contents);
            }
            return entry;
        }
        if (p.startsWith("/1/search/auto")) {
            // Names holding every word of the query, anywhere under the folder.
            String[] words = String.valueOf(query.get("query")).toLowerCase(Locale.ROOT).split("\\s+");
            return array(descendants(file(p.substring("/1/search/auto".length()))).filter(
                    f -> Arrays.stream(words).allMatch(f.getName().toLowerCase(Locale.ROOT)::contains)), this::dropboxEntry);
        }
        return null;
    }

    private JsonObject dropboxEntry(File f) {
        JsonObject entry = new JsonObject();
        entry.addProperty("path", path(f));
        entry.addProperty("is_dir", f.isDirectory());
        entry.addProperty("bytes", f.isDirectory() ? 0 : f.length());
        entry.addProperty("modified", date("EEE, dd MMM yyyy HH:mm:ss Z", f));
        if (!f.isDirectory()) {
            entry.addProperty("mime_type", mimeType(f));
        }
        return entry;
    }

    // ---- Box (API 2.0): the root folder is "0"

    private Object box(String p, Map<String, String> query) {
        if (p.equals("/2.0/users/me")) {
            JsonObject user = new JsonObject();
            user.addProperty("type", "user");
            user.addProperty("id", userId);
            user.addProperty("name", name);
            user.addProperty("login", email);
            return user;
        }
        Matcher m = Pattern.compile("/2\\.0/folders/([^/]+)/items").matcher(p);
        if (m.matches()) {
            File folder = m.group(1).equals("0") ? root : fileOfId(m.group(1));
            List<File> items = children(folder);
            JsonObject reply = new JsonObject();
            reply.addProperty("total_count", items.size());
            // Only limit is read, so a listing always starts at the first child. Box's offset
            // parameter, which the real API uses to skip items, is ignored here. The same holds
            // for the OneDrive listings and search, where Live Connect also takes offset.
            reply.add("entries", array(limit(items.stream(), query.get("limit")), f -> {
                JsonObject entry = new JsonObject();
                entry.addProperty("type", f.isDirectory() ? "folder" : "file");
                entry.addProperty("id", id(f));
                entry.addProperty("name", f.getName());
                entry.addProperty("size", f.isDirectory() ? 0 : f.length());
                entry.addProperty("modified_at", date("yyyy-MM-dd'T'HH:mm:ssxxx", f));
                return entry;
            }));
            return reply;
        }
        m = Pattern.compile("/2\\.0/files/([^/]+)/content").matcher(p);
        return m.matches() ? content(fileOfId(m.group(1))) : null;
    }

    // ---- OneDrive (Live Connect v5.0): ids are "folder.<id>" and "file.<id>"

    private Object oneDrive(String p, Map<String, String> query) {
        if (p.equals("/v5.0/me")) {
            JsonObject user = new JsonObject();
            user.addProperty("id", userId);
            user.addProperty("name", name);
            user.addProperty("first_name", firstName);
            user.addProperty("last_name", lastName);
            JsonObject emails = new JsonObject();
            emails.addProperty("preferred", email);
            emails.addProperty("account", email);
            user.add("emails", emails);
            return user;
        }
        if (p.equals("/v5.0/me/skydrive")) {
            return oneDriveEntry(root);
        }
        if (p.equals("/v5.0/me/skydrive/search")) {
            String q = String.valueOf(query.get("q")).toLowerCase(Locale.ROOT);
            return data(limit(descendants(root).filter(f -> f.getName().toLowerCase(Locale.ROOT).contains(q)), query.get("limit")));
        }
        Matcher m = Pattern.compile("/v5\\.0/(?:folder|file)\\.([^/]+)/(files|content)").matcher(p);
        if (!m.matches()) {
            return null;
        }
        File f = fileOfId(m.group(1));
        return m.group(2).equals("content") ? content(f) : data(limit(children(f).stream(), query.get("limit")));
    }

    private JsonObject data(Stream<File> files) {
        JsonObject reply = new JsonObject();
        reply.add("data", array(files, this::oneDriveEntry));
        return reply;
    }

    private JsonObject oneDriveEntry(File f) {
        JsonObject entry = new JsonObject();
        String id = (f.isDirectory() ? "folder." : "file.") + id(f);
        entry.addProperty("id", id);
        entry.addProperty("name", f.getName());
        entry.addProperty("type", f.isDirectory() ? "folder" : "file");
        entry.addProperty("size", f.isDirectory() ? 0 : f.length());
        entry.addProperty("updated_time", date("yyyy-MM-dd'T'HH:mm:ssxx", f));
        if (!f.isDirectory()) {
            entry.addProperty("source", "https://apis.live.net/v5.0/" + id + "/content");
        }
        return entry;
    }

    // ---- Google Drive (API v2): the root folder is also "root"

    private Object gdrive(String p, Map<String, String> query) {
        if (p.equals("/plus/v1/people/me/openIdConnect")) {
            JsonObject user = new JsonObject();
            user.addProperty("sub", userId);
            user.addProperty("name", name);
            user.addProperty("given_name", firstName);
            user.addProperty("family_name", lastName);
            user.addProperty("email", email);
            user.addProperty("email_verified", "true");
            return user;
        }
        if (p.equals("/drive/v2/files")) {
            Predicate<File> q = query.containsKey("q") ? new DriveQuery(query.get("q")).parse() : f -> true;
            JsonObject reply = new JsonObject();
            // pages: a page token is the number of matches the pages before gave
            long skip = query.containsKey("pageToken") ? Long.parseLong(query.get("pageToken")) : 0;
            List<File> matches = descendants(root).filter(q).skip(skip).collect(Collectors.toList());
            if (query.containsKey("maxResults") && matches.size() > Long.parseLong(query.get("maxResults"))) {
                reply.addProperty("nextPageToken", Long.toString(skip + Long.parseLong(query.get("maxResults"))));
            }
            reply.add("items", array(limit(matches.stream(), query.get("maxResults")), f -> {
                JsonObject item = new JsonObject();
                item.addProperty("id", id(f));
                item.addProperty("title", f.getName());
                item.addProperty("mimeType", f.isDirectory() ? GDRIVE_FOLDER : mimeType(f));
                item.addProperty("modifiedDate", date("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", f));
                if (!f.isDirectory()) {
                    item.addProperty("fileSize", Long.toString(f.length()));
                    item.addProperty("downloadUrl", "https://www.googleapis.com/drive/v2/files/" + id(f) + "?alt=media");
                }
                return item;
            }));
            return reply;
        }
        Matcher m = Pattern.compile("/drive/v2/files/([^/]+)").matcher(p);
        return m.matches() && "media".equals(query.get("alt")) ? content(fileOfId(m.group(1))) : null;
    }

    /** The part of Drive's search language that the client writes: and, or, not, parentheses, and the terms
     * {@code '<id>' in parents}, {@code trashed}, {@code title}, {@code fullText} and {@code mimeType}
     * with {@code =}, {@code !=} or {@code contains}. */
    private class DriveQuery {
        private final List<String> tokens = new ArrayList<>();
        private int i;

        DriveQuery(String q) {
            Matcher m = Pattern.compile("'(?:\\\\.|[^'\\\\])*'|!=|[=()]|[A-Za-z]+").matcher(q);
            while (m.find()) {
                tokens.add(m.group());
            }
        }

        Predicate<File> parse() {
            Predicate<File> p = or();
            if (i != tokens.size()) {
                throw new Fail(400, "invalid query");
            }
            return p;
        }

        private boolean accept(String word) {
            if (i < tokens.size() && tokens.get(i).equalsIgnoreCase(word)) {
                i++;
                return true;
            }
            return false;
        }

        private String next() {
            if (i == tokens.size()) {
                throw new Fail(400, "invalid query");
            }
            return tokens.get(i++);
        }

        private Predicate<File> or() {
            Predicate<File> p = and();
            while (accept("or")) {
                p = p.or(and());
            }
            return p;
        }

        private Predicate<File> and() {
            Predicate<File> p = unary();
            while (accept("and")) {
                p = p.and(unary());
            }
            return p;
        }

        private Predicate<File> unary() {
            if (accept("not")) {
                return unary().negate();
            }
            if (accept("(")) {
                Predicate<File> p = or();
                if (!accept(")")) {
                    throw new Fail(400, "invalid query");
                }
                return p;
            }
            String field = next();
            if (field.startsWith("'")) {
                if (!accept("in") || !accept("parents")) {
                    throw new Fail(400, "invalid query");
                }
                String id = literal(field);
                File parent = id.equals("root") ? root : fileOfId(id);
                return f -> parent.equals(f.getParentFile());
            }
            Function<File, String> value = switch (field) {
                case "title" -> File::getName;
                case "mimeType" -> f -> f.isDirectory() ? GDRIVE_FOLDER : mimeType(f);
                // fullText here matches only the name plus the file's raw bytes read as Latin-1.
                // Non-ASCII text stored as UTF-8, and text inside compressed documents, is
                // therefore not found. Drive's own fullText also covers the description and the
                // text it indexes from the content.
                case "fullText" -> f -> f.getName() + "\n" + (f.isDirectory() ? "" : text(f));
                // No item is ever in the trash here, because trashed is the constant "false" for
                // every file. So "trashed = false" matches everything and "trashed = true" matches
                // nothing, while Drive keeps a trashed state for each file.
                case "trashed" -> f -> "false";
                default -> throw new Fail(400, "invalid query: " + field);
            };
            String op = next();
            String token = next();
            String v = token.startsWith("'") ? literal(token) : token;
            return switch (op.toLowerCase(Locale.ROOT)) {
                case "=" -> f -> value.apply(f).equals(v);
                case "!=" -> f -> !value.apply(f).equals(v);
                case "contains" -> f -> value.apply(f).toLowerCase(Locale.ROOT).contains(v.toLowerCase(Locale.ROOT));
                default -> throw new Fail(400, "invalid query: " + op);
            };
        }

        private String literal(String quoted) {
            return quoted.substring(1, quoted.length() - 1).replaceAll("\\\\(.)", "$1");
        }
    }

    // ---- the drive on disk

    /** Path from the drive's root, "/" for the root itself. */
    private String path(File f) {
        return "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** The id of Box, OneDrive and Google Drive items: the path, base64url. */
    private String id(File f) {
        // The id is built from the path, so renaming or moving an item on disk gives it a new id,
        // and the old id then fails with 404. On Box, OneDrive and Drive, an item keeps its id
        // when it is renamed or moved.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(path(f).getBytes(StandardCharsets.UTF_8));
    }

    private File fileOfId(String id) {
        try {
            return file(new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new Fail(404, "not_found");
        }
    }

    private File file(String path) {
        File f = path.isEmpty() || path.equals("/") ? root : new File(root, path);
        if (!f.exists()) {
            throw new Fail(404, "not_found");
        }
        return f;
    }

    private static File content(File f) {
        if (f.isDirectory()) {
            throw new Fail(404, "not_found");
        }
        return f;
    }

    private static List<File> children(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            throw new Fail(404, "not_found");
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    /** Everything under the folder, the folder itself left out. */
    private static Stream<File> descendants(File folder) {
        try (Stream<java.nio.file.Path> walk = Files.walk(folder.toPath())) {
            return walk.skip(1).map(java.nio.file.Path::toFile).sorted().collect(Collectors.toList()).stream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Stream<File> limit(Stream<File> files, String max) {
        return max == null ? files : files.limit(Long.parseLong(max));
    }

    private static JsonArray array(Stream<File> files, Function<File, JsonElement> entry) {
        JsonArray array = new JsonArray();
        files.forEach(f -> array.add(entry.apply(f)));
        return array;
    }

    private static String mimeType(File f) {
        try {
            String type = Files.probeContentType(f.toPath());
            return type != null ? type : "application/octet-stream";
        } catch (IOException e) {
            return "application/octet-stream";
        }
    }

    private static String text(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String date(String pattern, File f) {
        return DateTimeFormatter.ofPattern(pattern, Locale.US).withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(f.lastModified()));
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
