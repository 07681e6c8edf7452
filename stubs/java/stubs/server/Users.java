// Replacement of the product's own server: users, OpenID, invitations, devices, accounts, plans and applications.
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.util.ajax.JSON;

import stubs.server.Server.Call;
import stubs.server.Server.Fail;
import stubs.server.Server.Xml;

/** Who may call, and what they own outside meetings and assets. */
final class Users {

    static final class User {
        String id, username, email, password, firstName, lastName, about = "", avatarUrl = "";
        String accessToken, provider, subject;
        boolean admin;
        Account account;
    }

    static final class Account {
        String id, planId;
        Instant created, nextCharge;
        final List<String> receipts = new ArrayList<>();
    }

    static final class Device {
        String id, ownerid, platformType, platformVersion, model;
    }

    static final class Plan {
        String id, appKey, name, description, recurrence = "NONE";
        int userLimit, deviceLimit;
        float amount, storageGB;
        boolean selfService;
    }

    static final class App {
        String key, secret, name, ownerid;
        final Map<String, Plan> plans = new LinkedHashMap<>();
    }

    static final class Invitation {
        String id, firstName, lastName, email, message, fromUserId;
    }

    private final Server server;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, App> apps = new LinkedHashMap<>();
    private final Map<String, Invitation> invitations = new LinkedHashMap<>();
    /** The receipts the store would verify (Server.acceptReceipt). */
    final Set<String> storeReceipts = new HashSet<>();

    Users(Server server, String appKey, String appSecret) {
        this.server = server;
        App app = new App();
        app.key = appKey;
        app.secret = appSecret;
        app.name = appKey;
        Plan plan = new Plan();
        plan.id = Server.PLAN_ID;
        plan.appKey = appKey;
        plan.name = "Free";
        plan.description = "Free account; 30-day passes for sale";
        plan.userLimit = 1;
        plan.deviceLimit = 3;
        plan.storageGB = 1;
        plan.selfService = true;
        app.plans.put(plan.id, plan);
        apps.put(app.key, app);
    }

    // ---- authentication

    /** X-APPTKN: a UsernameToken of a known application's key, made with its secret. */
    void checkApplication(String header) {
        Map<String, String> token = Server.parseToken(header);
        App app = token == null ? null : apps.get(token.get("Username"));
        if (app == null || !Server.tokenMatches(token, app.secret)) {
            throw new Fail(403, "error.invalid_application");
        }
    }

    /** X-WSSE: the caller, or null for a guest (no header); wrong credentials are refused. */
    User authenticate(String header) {
        if (header == null) {
            return null;
        }
        Map<String, String> token = Server.parseToken(header);
        User u = token == null ? null : find(token.get("Username"));
        if (u == null || !(Server.tokenMatches(token, u.password) || Server.tokenMatches(token, u.accessToken))) {
            throw new Fail(403, "error.invalid_credentials");
        }
        return u;
    }

    /** A user by id, username or e-mail. */
    User find(String key) {
        if (key == null) {
            return null;
        }
        User u = users.get(key);
        if (u != null) {
            return u;
        }
        for (User each : users.values()) {
            if (key.equalsIgnoreCase(each.username) || key.equalsIgnoreCase(each.email)) {
                return each;
            }
        }
        return null;
    }

    User get(String id) {
        return users.get(id);
    }

    // ---- routes

    void handle(Call c) throws IOException {
        String[] p = c.path;
        switch (p[0]) {
            case "users":
                if (c.is("POST", 1)) {
                    register(c);
                } else if (c.is("GET", 1)) {
                    c.user();
                    Xml xml = new Xml().open("users");
                    for (User u : users.values()) {
                        userXml(xml, u, false);
                    }
                    c.xml(xml.close("users"));
                } else if (c.is("GET", 2)) {
                    User u = Server.found(find(p[1]));
                    c.xml(userXml(new Xml(), u, u == c.user()));
                } else if (c.is("POST", 2)) {
                    updateUser(c, Server.found(users.get(p[1])));
                } else if (c.is("DELETE", 2)) {
                    User u = Server.found(users.get(p[1]));
                    ownerOrAdmin(c, u.id);
                    users.remove(u.id);
                    devices.values().removeIf(d -> d.ownerid.equals(u.id));
                    c.status(204);
                } else {
                    throw Server.notFound();
                }
                break;
            case "invitations":
                if (c.is("POST", 2) && p[1].equals("user")) {
                    Invitation inv = new Invitation();
                    inv.id = Server.newId();
                    inv.fromUserId = c.user().id;
                    inv.firstName = c.param("firstName");
                    inv.lastName = c.param("lastName");
                    inv.email = c.param("email");
                    inv.message = c.param("message");
                    invitations.put(inv.id, inv);
                    c.xml(invitationXml(inv));
                } else if (c.is("GET", 3) && p[1].equals("user")) {
                    c.xml(invitationXml(Server.found(invitations.get(p[2]))));
                } else {
                    throw Server.notFound();
                }
                break;
            case "recover":
                if (!c.is("POST", 1) || Server.isEmpty(c.param("email")) || find(c.param("email")) == null) {
                    throw Server.notFound();
                }
                c.status(200);   // no mail can be sent from here; the address is known
                break;
            case "devices":
                devices(c);
                break;
            case "apps":
                apps(c);
                break;
            case "account":
                if (c.is("GET", 1)) {
                    c.xml(accountXml(c.user().account));
                } else if (c.is("POST", 2) && p[1].equals("purchases")) {
                    if (!storeReceipts.contains(c.param("receipt"))) {
                        throw new Fail(403, "error.receipt_not_verified");
                    }
                    Account acc = c.user().account;
                    int days = Server.number(c.param("numberOfDays"));
                    Instant now = Server.now();
                    Instant from = acc.nextCharge != null && acc.nextCharge.isAfter(now) ? acc.nextCharge : now;
                    acc.nextCharge = from.plus(days, ChronoUnit.DAYS);
                    acc.receipts.add(c.param("receipt"));
                    c.xml(accountXml(acc));
                } else {
                    throw Server.notFound();
                }
                break;
            default:
                throw Server.notFound();
        }
    }

    private void register(Call c) throws IOException {
        String email = c.param("email");
        String password = c.param("password");
        if (Server.isEmpty(email) || Server.isEmpty(password)) {
            throw new Fail(400, "error.email_and_password_required");
        }
        if (find(email) != null) {
            throw new Fail(409, "error.email_not_unique");
        }
        String username = c.param("username");
        if (!Server.isEmpty(username) && find(username) != null) {
            throw new Fail(409, "error.username_not_unique");
        }
        String invitationId = c.param("invitationId");
        if (!Server.isEmpty(invitationId) && invitations.remove(invitationId) == null) {
            throw new Fail(404, "error.invitation_not_found");
        }
        User u = newUser(email, c.param("firstName"), c.param("lastName"), username, c.param("paymentPlanId"));
        u.password = password;
        c.xml(userXml(new Xml(), u, true));
    }

    private User newUser(String email, String firstName, String lastName, String username, String planId) {
        User u = new User();
        u.id = Server.newId();
        u.email = email;
        u.firstName = firstName == null ? "" : firstName;
        u.lastName = lastName == null ? "" : lastName;
        u.username = Server.isEmpty(username) ? freeUsername(email) : username;
        u.account = new Account();
        u.account.id = Server.newId();
        u.account.planId = Server.isEmpty(planId) ? Server.PLAN_ID : planId;
        u.account.created = Server.now();
        u.account.nextCharge = u.account.created;  // FREE until a purchase moves it ahead
        users.put(u.id, u);
        return u;
    }

    /** A room id made from the e-mail's local part: 3 to 32 of [A-Za-z0-9._-], not yet taken. */
    private String freeUsername(String email) {
        String base = email == null ? "" : email.split("@")[0].replaceAll("[^A-Za-z0-9._-]", "");
        if (base.length() > 28) {
            base = base.substring(0, 28);
        }
        if (base.length() < 3) {
            base = base + "room";
        }
        String name = base;
        for (int i = 2; find(name) != null; i++) {
            name = base + i;
        }
        return name;
    }

    private void updateUser(Call c, User u) throws IOException {
        ownerOrAdmin(c, u.id);
        String email = c.param("email");
        if (email != null && !email.equalsIgnoreCase(u.email)) {
            if (find(email) != null) {
                throw new Fail(409, "error.email_not_unique");
            }
            u.email = email;
        }
        String username = c.param("username");
        if (username != null && !username.equalsIgnoreCase(u.username)) {
            if (find(username) != null) {
                throw new Fail(409, "error.username_not_unique");
            }
            u.username = username;
        }
        if (c.param("firstName") != null) {
            u.firstName = c.param("firstName");
        }
        if (c.param("lastName") != null) {
            u.lastName = c.param("lastName");
        }
        if (c.param("about") != null) {
            u.about = c.param("about");
        }
        if (c.param("admin") != null && c.user().admin) {
            u.admin = Boolean.parseBoolean(c.param("admin"));
        }
        c.xml(userXml(new Xml(), u, u == c.user()));
    }

    private static void ownerOrAdmin(Call c, String ownerid) {
        if (!c.user().id.equals(ownerid) && !c.user().admin) {
            throw new Fail(403, "error.forbidden");
        }
    }

    // ---- OpenID: the token is a provider's OAuth access token

    void openid(Call c) throws IOException {
        String provider = c.param("provider");
        String token = c.param("token");
        String endpoint;
        if ("Google".equals(provider)) {
            endpoint = "https://www.googleapis.com/plus/v1/people/me/openIdConnect?access_token=";
        } else if ("LiveID".equals(provider)) {
            endpoint = "https://apis.live.net/v5.0/me?access_token=";
        } else {
            throw new Fail(400, "error.unknown_provider");
        }
        if (Server.isEmpty(token)) {
            throw new Fail(403, "error.invalid_token");
        }
        Map<?, ?> info = userInfo(server.mapUrl(endpoint + URLEncoder.encode(token, StandardCharsets.UTF_8)));
        String subject;
        String email;
        String firstName;
        String lastName;
        if (provider.equals("Google")) {
            subject = string(info.get("sub"));
            email = string(info.get("email"));
            firstName = string(info.get("given_name"));
            lastName = string(info.get("family_name"));
        } else {
            subject = string(info.get("id"));
            Object emails = info.get("emails");
            email = emails instanceof Map ? string(((Map<?, ?>) emails).get("preferred")) : null;
            firstName = string(info.get("first_name"));
            lastName = string(info.get("last_name"));
        }
        if (Server.isEmpty(subject)) {
            throw new Fail(403, "error.invalid_token");
        }
        synchronized (server) {
            User u = null;
            for (User each : users.values()) {
                if (provider.equals(each.provider) && subject.equals(each.subject)) {
                    u = each;
                }
            }
            if (u == null && !Server.isEmpty(email)) {
                u = find(email);
            }
            if (u == null) {
                u = newUser(email, firstName, lastName, null, null);
            }
            u.provider = provider;
            u.subject = subject;
            if (u.accessToken == null) {
                u.accessToken = Server.randomString(32);
            }
            c.xml(userXml(new Xml(), u, true));
        }
    }

    private static Map<?, ?> userInfo(String url) {
        Object json;
        try {
            HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            try (InputStream in = conn.getInputStream()) {   // throws for a refused token
                json = new JSON().fromJSON(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } finally {
                conn.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            json = null;
        }
        if (!(json instanceof Map)) {
            throw new Fail(403, "error.invalid_token");
        }
        return (Map<?, ?>) json;
    }

    private static String string(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    // ---- devices

    private void devices(Call c) throws IOException {
        User me = c.user();
        String[] p = c.path;
        if (c.is("POST", 1)) {
            String id = Server.isEmpty(c.param("deviceid")) ? Server.newId() : c.param("deviceid");
            Device d = devices.computeIfAbsent(id, k -> new Device());
            d.id = id;
            d.ownerid = me.id;   // a device signed in again by someone else is theirs now
            d.platformType = c.param("platformType");
            d.platformVersion = c.param("platformVersion");
            d.model = c.param("model");
            c.xml(deviceXml(new Xml(), d));
        } else if (c.is("GET", 1)) {
            Xml xml = new Xml().open("devices");
            for (Device d : devices.values()) {
                if (d.ownerid.equals(me.id)) {
                    deviceXml(xml, d);
                }
            }
            c.xml(xml.close("devices"));
        } else if (c.path.length == 2) {
            Device d = devices.get(p[1]);
            if (d == null || !d.ownerid.equals(me.id)) {
                throw Server.notFound();
            }
            if (c.method.equals("GET")) {
                c.xml(deviceXml(new Xml(), d));
            } else if (c.method.equals("DELETE")) {
                devices.remove(d.id);
                c.status(204);
            } else {
                throw Server.notFound();
            }
        } else {
            throw Server.notFound();
        }
    }

    // ---- applications and their plans

    private void apps(Call c) throws IOException {
        User me = c.user();
        String[] p = c.path;
        if (c.is("POST", 1)) {
            App app = new App();
            app.key = Server.randomString(20);
            app.secret = Server.randomString(40);
            app.name = c.param("name");
            app.ownerid = me.id;
            apps.put(app.key, app);
            c.xml(appXml(new Xml(), app));
        } else if (c.is("GET", 1)) {
            Xml xml = new Xml().open("applications");
            for (App app : apps.values()) {
                if (me.id.equals(app.ownerid)) {
                    appXml(xml, app);
                }
            }
            c.xml(xml.close("applications"));
        } else if (c.is("DELETE", 2)) {
            App app = apps.get(p[1]);
            if (app == null || !me.id.equals(app.ownerid)) {
                throw Server.notFound();
            }
            apps.remove(app.key);
            c.status(204);
        } else if (p.length >= 3 && p[2].equals("plans")) {
            App app = Server.found(apps.get(p[1]));
            if (c.is("GET", 3)) {
                Xml xml = new Xml().open("plans");
                for (Plan plan : app.plans.values()) {
                    planXml(xml, plan);
                }
                c.xml(xml.close("plans"));
            } else if (c.is("GET", 4)) {
                c.xml(planXml(new Xml(), Server.found(app.plans.get(p[3]))));
            } else if (c.is("POST", 3)) {
                Plan plan = new Plan();
                plan.id = Server.isEmpty(c.param("id")) ? Server.newId() : c.param("id");
                if (plan(plan.id) != null) {
                    throw new Fail(409, "error.plan_not_unique");
                }
                plan.appKey = app.key;
                plan.name = c.param("name");
                plan.description = c.param("description");
                plan.userLimit = Server.number(c.param("userLimit"));
                plan.deviceLimit = Server.number(c.param("deviceLimit"));
                plan.storageGB = decimal(c.param("storageGB"));
                plan.amount = decimal(c.param("amount"));
                plan.selfService = Boolean.parseBoolean(c.param("selfService"));
                app.plans.put(plan.id, plan);
                c.xml(planXml(new Xml(), plan));
            } else {
                throw Server.notFound();
            }
        } else {
            throw Server.notFound();
        }
    }

    private Plan plan(String id) {
        for (App app : apps.values()) {
            if (app.plans.containsKey(id)) {
                return app.plans.get(id);
            }
        }
        return null;
    }

    // ---- XML

    Xml userXml(Xml xml, User u, boolean self) {
        boolean premium = u.account.nextCharge != null && u.account.nextCharge.isAfter(Instant.now());
        String displayName = (u.firstName + " " + u.lastName).trim();
        return xml.open("user", "id", u.id)
                .el("username", u.username)
                .el("accountid", u.account.id)
                .el("displayName", displayName.isEmpty() ? u.username : displayName)
                .el("firstName", u.firstName)
                .el("lastName", u.lastName)
                .el("email", u.email)
                .el("accountType", premium ? "PREMIUM" : "FREE")
                .el("about", u.about)
                .el("avatarUrl", u.avatarUrl)
                .el("accessToken", self ? u.accessToken : null)
                .el("admin", u.admin)
                .close("user");
    }

    private static Xml invitationXml(Invitation inv) {
        return new Xml().open("invitation")
                .el("id", inv.id)
                .el("firstName", inv.firstName)
                .el("lastName", inv.lastName)
                .el("email", inv.email)
                .el("message", inv.message)
                .close("invitation");
    }

    private static Xml deviceXml(Xml xml, Device d) {
        return xml.open("device")
                .el("id", d.id)
                .el("ownerid", d.ownerid)
                .el("model", d.model)
                .el("platformType", d.platformType)
                .el("platformVersion", d.platformVersion)
                .close("device");
    }

    private static Xml accountXml(Account acc) {
        return new Xml().open("account")
                .el("id", acc.id)
                .el("paymentPlanId", acc.planId)
                .el("dateCreated", acc.created)
                .el("nextChargeDate", acc.nextCharge)
                .close("account");
    }

    private static Xml appXml(Xml xml, App app) {
        return xml.open("application").el("key", app.key).el("secret", app.secret).el("name", app.name).close("application");
    }

    private static Xml planXml(Xml xml, Plan plan) {
        return xml.open("plan")
                .el("id", plan.id)
                .el("appKey", plan.appKey)
                .el("name", plan.name)
                .el("description", plan.description)
                .el("userLimit", plan.userLimit)
                .el("deviceLimit", plan.deviceLimit)
                .el("amount", plan.amount)
                .el("storageGB", plan.storageGB)
                .el("selfService", plan.selfService)
                .el("recurrence", plan.recurrence)
                .close("plan");
    }

    private static float decimal(String s) {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException | NullPointerException e) {
            throw new Fail(400, "error.bad_number");
        }
    }
}
