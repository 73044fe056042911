// Host-side replacement (stubs/host) for the Faithshare API server behind Constants.BASE_URL, which
// can't be had: a small HTTP server on 127.0.0.1 that keeps its state in memory and does for every
// path the app calls what the callers expect. Replies are {"error":0,"msg":..,"data":..}; a refused
// request is answered with HTTP 200 and {"error":1,"msg":"<reason>"}. The contact categories come
// from settings.json beside this file; uploaded avatars are served back under /uploads/, and the
// presets' resource files (files/ beside this file) under /files/.
package com.bradabex.faithshare.host;

import com.bradabex.faithshare.Constants;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ApiServer {

    /** Its data files, relative to the project root (the working directory of builds and tests). */
    static final String DIR = "stubs/host/com/bradabex/faithshare/host/";

    static final String[] ACCOUNT_FIELDS = {"email", "username", "first_name", "last_name", "phone",
            "address", "city", "state", "zip", "org_name", "profile_image"};
    static final String[] CONTACT_FIELDS = {"name", "email", "phone", "category", "profile_image"};

    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, JsonObject> contacts = new LinkedHashMap<>();
    private final Map<String, JsonObject> contents = new LinkedHashMap<>();
    private final Map<String, JsonObject> requests = new LinkedHashMap<>();
    private final Map<String, JsonObject> groups = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Set<String> codes = new HashSet<>();
    private final List<String> calls = new ArrayList<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.JSON_DATE_FORMAT);
    private final Random random = new Random();
    private int nextId = 1;
    private JsonArray categories;
    private HttpServer server;
    private String root;

    /** A refused request: answered with {"error":1,"msg":reason}. */
    static class Refused extends RuntimeException {
        Refused(String reason) {
            super(reason);
        }
    }

    /** Starts on a free loopback port; returns the base URL for Constants.BASE_URL ("http://127.0.0.1:port/api/"). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String settings = new String(Files.readAllBytes(Paths.get(DIR + "settings.json")), StandardCharsets.UTF_8);
        categories = JsonParser.parseString(settings.replace("{root}", root)).getAsJsonObject()
                .getAsJsonArray("contact_categories");
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        return root + "api/";
    }

    public void stop() {
        server.stop(0);
    }

    // ---- for tests: seed and look at the state ----

    /** Creates an account as account/create does; role is Constants.USER_ROLE_*. Returns its account_id. */
    public synchronized String addAccount(String email, String password, String firstName, String lastName,
                                          int role, String orgName) {
        JsonObject in = obj("email", email, "password", password, "first_name", firstName,
                "last_name", lastName, "org_name", orgName);
        in.addProperty("role", role);
        return str(newAccount(in), "account_id");
    }

    /** The stored account (live: a test may change it, e.g. set "subscription_id"), or null. */
    public synchronized JsonObject account(String accountId) {
        return accounts.get(accountId);
    }

    public synchronized JsonObject accountByEmail(String email) {
        return byEmail(email);
    }

    /** The stored contact with its action_points (and their instances) and notes, or null. */
    public synchronized JsonObject contact(String contactId) {
        return contacts.get(contactId);
    }

    public synchronized JsonObject content(String contentId) {
        return contents.get(contentId);
    }

    /** The stored group: id, title, owner, members (account ids), invites (name, email, code, date_sent, used). */
    public synchronized JsonObject group(String groupId) {
        return groups.get(groupId);
    }

    /** The requests waiting for this account: id, from, to, preset_id, title, recurrence, description, dates. */
    public synchronized List<JsonObject> requestsTo(String accountId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : requests.values()) {
            if (accountId.equals(str(r, "to"))) {
                out.add(r);
            }
        }
        return out;
    }

    /** The account graph as account/details serves it. */
    public synchronized JsonObject details(String accountId) {
        return details(accounts.get(accountId));
    }

    /**
     * The next request for this path is refused with {"error":1,...} under this HTTP status: 200 as
     * a refusal, 500 as a server error.
     */
    public synchronized void failNext(String call, int status) {
        failures.put(call, status);
    }

    /** The paths asked for so far, in order (e.g. "account/login"). */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    // ---- HTTP ----

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        if (path.startsWith("/uploads/") || path.startsWith("/files/")) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            Path file = Paths.get(DIR + "files", name);
            out = path.startsWith("/uploads/") ? uploads.get(name)
                    : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            type = URLConnection.guessContentTypeFromName(name);
            if (out == null || type == null) {
                type = "application/octet-stream";
            }
            if (out == null) {
                status = 404;
                out = new byte[0];
            }
        } else {
            String call = path.startsWith("/api/") ? path.substring(5) : path.substring(1);
            calls.add(call);
            JsonObject reply;
            try {
                if (failures.containsKey(call)) {
                    status = failures.remove(call);
                    throw new Refused("The server could not do this now");
                }
                reply = answer(call, exchange);
                if (reply == null) {
                    status = 404;
                    reply = refusal("Unknown path: " + call);
                }
            } catch (Refused r) {
                reply = refusal(r.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                reply = refusal(String.valueOf(e));
            }
            out = reply.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream body = exchange.getResponseBody();
        body.write(out);
        body.close();
    }

    private JsonObject answer(String call, HttpExchange exchange) throws IOException {
        JsonObject in = params(exchange);
        switch (call) {
            case "settings/get":
                return ok("Settings", settings());
            case "account/login": {
                JsonObject account = byEmail(need(in, "email"));
                String password = need(in, "password");
                if (account == null) {
                    throw new Refused("There is no account with this email");
                }
                if (!password.equals(str(account, "passwd"))) {
                    throw new Refused("Wrong password");
                }
                return ok("Logged in", details(account));
            }
            case "account/create":
                return ok("Account created", details(newAccount(in)));
            case "account/reset_password": {
                JsonObject account = byEmail(need(in, "email"));
                if (account == null) {
                    throw new Refused("There is no account with this email");
                }
                String password = Long.toString(78364164096L + (long) (random.nextDouble() * 2742745743360L), 36);
                account.addProperty("passwd", password);
                System.out.println("ApiServer: temporary password for " + str(account, "email") + ": " + password);
                return ok("A temporary password was sent to your email", null);
            }
        }

        JsonObject me = auth(exchange);
        String id = str(me, "account_id");
        if (call.startsWith("organization/join/")) {
            String code = call.substring("organization/join/".length()).trim();
            for (JsonObject org : accounts.values()) {
                if (org != me && isOrganization(org) && code.equals(str(org, "code"))) {
                    JsonArray orgIds = me.getAsJsonArray("org_ids");
                    if (!orgIds.contains(new JsonPrimitive(str(org, "account_id")))) {
                        orgIds.add(str(org, "account_id"));
                    }
                    return ok("Joined " + str(org, "org_name"), organization(org));
                }
            }
            throw new Refused("Unknown join code");
        }
        switch (call) {
            case "account/details":
                return ok("Account details", details(me));
            case "account/save": {
                String email = str(in, "email");
                if (email != null) {
                    JsonObject other = byEmail(email);
                    if (email.trim().isEmpty() || (other != null && other != me)) {
                        throw new Refused(email.trim().isEmpty() ? "Missing field: email"
                                : "An account with this email already exists");
                    }
                }
                copy(in, me, ACCOUNT_FIELDS);
                return ok("Profile saved", details(me));
            }
            case "account/avatar/upload": {
                byte[] image;
                try {
                    image = Base64.getDecoder().decode(need(in, "image"));
                } catch (IllegalArgumentException e) {
                    throw new Refused("The image is not base64");
                }
                String name = newId() + ".jpg";
                uploads.put(name, image);
                return ok("Uploaded", obj("url", root + "uploads/" + name));
            }
            case "notification/token/register":
                me.getAsJsonArray("tokens").add(obj("type", str(in, "type"), "token", need(in, "token")));
                return ok("Token registered", null);

            case "contact/create": {
                need(in, "name");
                JsonObject contact = obj("owner", id);
                copyContact(in, contact);
                contact.addProperty("id", newId());
                contact.add("action_points", new JsonArray());
                contact.add("notes", new JsonArray());
                contacts.put(str(contact, "id"), contact);
                return ok("Contact created", obj("contact_id", str(contact, "id")));
            }
            case "contact/save": {
                JsonObject contact = myContact(in, id);
                if (in.has("name")) {
                    need(in, "name");
                }
                copyContact(in, contact);
                return ok("Contact saved", obj("contact_id", str(contact, "id")));
            }
            case "contact/delete": {
                JsonObject contact = myContact(in, id);
                contacts.remove(str(contact, "id"));
                return ok("Contact deleted", obj("contact_id", str(contact, "id")));
            }
            case "contact/note/create":
            case "contact/note/save": {
                JsonObject contact = myContact(in, id);
                String body = need(in, "body");
                JsonObject note;
                if (call.endsWith("create")) {
                    note = obj("id", newId(), "note_date_time", now());
                    contact.getAsJsonArray("notes").add(note);
                } else {
                    note = find(contact.getAsJsonArray("notes"), "id", need(in, "note_id"));
                    if (note == null) {
                        throw new Refused("Unknown note");
                    }
                }
                note.addProperty("body", body);
                String actionPoint = str(in, "action_point_id");
                if (actionPoint != null) {
                    String[] parts = actionPoint.split(":");
                    note.addProperty("action_point_id", parts[0]);
                    if (parts.length == 2) {
                        note.addProperty("action_point_instance_id", Integer.valueOf(parts[1]));
                    }
                }
                return ok("Note saved", obj("id", str(note, "id")));
            }
            case "contact/note/delete": {
                JsonObject contact = myContact(in, id);
                JsonObject note = find(contact.getAsJsonArray("notes"), "id", need(in, "note_id"));
                if (note == null) {
                    throw new Refused("Unknown note");
                }
                contact.getAsJsonArray("notes").remove(note);
                return ok("Note deleted", obj("id", str(note, "id")));
            }
            case "action_point/create":
            case "action_point/save":
                return saveActionPoint(in, id, call.endsWith("create"));
            case "custom_action_point/create": {
                JsonObject definition = obj("title", need(in, "title"), "recurrence", need(in, "recurrence"),
                        "description", str(in, "description"));
                step(str(definition, "recurrence"));
                definition.addProperty("id", newId());
                me.getAsJsonArray("action_points").add(definition);
                return ok("Action point created", obj("id", str(definition, "id")));
            }
            case "action_point_instance/save": {
                JsonObject actionPoint = find(myContact(in, id).getAsJsonArray("action_points"), "id",
                        need(in, "action_point_id"));
                JsonObject instance = actionPoint == null ? null
                        : find(actionPoint.getAsJsonArray("instances"), "id", need(in, "instance_id"));
                if (instance == null) {
                    throw new Refused("Unknown action point");
                }
                Date when = date(in, "date_time");
                if (when != null) {
                    instance.addProperty("date_time", dateFormat.format(when));
                }
                if (str(in, "status") != null) {
                    instance.addProperty("status", str(in, "status"));
                }
                if (str(in, "hidden") != null) {
                    instance.addProperty("hidden", Boolean.parseBoolean(str(in, "hidden")));
                }
                return ok("Action point saved", actionPoint.deepCopy());
            }

            case "request/search": {
                String term = need(in, "term").toLowerCase();
                int role = in.has("role") ? in.get("role").getAsInt() : Constants.USER_ROLE_INDIVIDUAL;
                JsonArray found = new JsonArray();
                for (JsonObject a : accounts.values()) {
                    String text = (name(a) + " " + str(a, "email")).toLowerCase();
                    if (a != me && a.get("role").getAsInt() == role && text.contains(term)) {
                        JsonObject result = obj("id", str(a, "account_id"), "first_name", str(a, "first_name"),
                                "last_name", str(a, "last_name"), "org_name", str(a, "org_name"),
                                "profile_image", str(a, "profile_image"), "email", str(a, "email"));
                        result.addProperty("role", role);
                        found.add(result);
                    }
                }
                return ok(found.size() + " found", found);
            }
            case "request/create": {
                JsonObject shared = obj("preset_id", str(in, "preset_id"), "title", need(in, "title"),
                        "recurrence", need(in, "recurrence"), "description", str(in, "description"));
                step(str(shared, "recurrence"));
                for (String key : new String[]{"date_start", "date_end"}) {
                    Date date = date(in, key);
                    if (date != null) {
                        shared.addProperty(key, dateFormat.format(date));
                    }
                }
                List<String> to = new ArrayList<>();
                for (String user : need(in, "to_users").split(",")) {
                    if (!accounts.containsKey(user.trim())) {
                        throw new Refused("Unknown user: " + user);
                    }
                    to.add(user.trim());
                }
                for (String user : to) {
                    JsonObject request = shared.deepCopy();
                    request.addProperty("id", newId());
                    request.addProperty("from", id);
                    request.addProperty("to", user);
                    requests.put(str(request, "id"), request);
                }
                return ok("Request sent", shared);
            }
            case "request/get": {
                JsonArray list = new JsonArray();
                for (JsonObject request : requestsTo(id)) {
                    JsonObject from = accounts.get(str(request, "from"));
                    boolean org = from != null && isOrganization(from);
                    list.add(obj("id", str(request, "id"),
                            "first_name", from == null ? null : org ? str(from, "org_name") : str(from, "first_name"),
                            "last_name", from == null ? null : org ? "" : str(from, "last_name"),
                            "profile_image", from == null ? null : str(from, "profile_image"),
                            "date_start", str(request, "date_start"), "date_end", str(request, "date_end"),
                            "title", str(request, "title"), "description", str(request, "description")));
                }
                return ok(list.size() + " requests", list);
            }
            case "request/accept":
            case "request/delete": {
                JsonObject request = requests.get(need(in, "request_id"));
                if (request == null || !id.equals(str(request, "to"))) {
                    throw new Refused("Unknown request");
                }
                requests.remove(str(request, "id"));
                if (call.endsWith("delete")) {
                    return ok("Request deleted", null);
                }
                JsonObject preset = preset(str(request, "preset_id"), str(request, "from"));
                JsonObject definition = obj("id", newId(), "title", str(request, "title"),
                        "recurrence", str(request, "recurrence"), "description", str(request, "description"),
                        "resource", preset == null ? null : str(preset, "resource"),
                        "icon", preset == null ? null : str(preset, "icon"));
                me.getAsJsonArray("action_points").add(definition);
                return ok("Request accepted", definition.deepCopy());
            }

            case "account/organization/delete":
                if (!me.getAsJsonArray("org_ids").remove(new JsonPrimitive(need(in, "org_id")))) {
                    throw new Refused("You are not a member of this organization");
                }
                return ok("Left the organization", null);
            case "organization/member/delete": {
                JsonObject member = accounts.get(need(in, "member_id"));
                if (!isOrganization(me) || member == null
                        || !member.getAsJsonArray("org_ids").remove(new JsonPrimitive(id))) {
                    throw new Refused("Unknown member");
                }
                return ok("Member removed", null);
            }
            case "contents":
                return ok("Contents", contentsFor(me));
            case "content/create":
            case "content/save": {
                JsonObject content;
                if (!isOrganization(me)) {
                    throw new Refused("Only an organization has content");
                }
                String title = call.endsWith("create") || in.has("title") ? need(in, "title") : null;
                if (call.endsWith("create")) {
                    content = obj("id", newId(), "org_id", id, "created_at", now());
                    contents.put(str(content, "id"), content);
                } else {
                    content = contents.get(need(in, "content_id"));
                    if (content == null || !id.equals(str(content, "org_id"))) {
                        throw new Refused("Unknown content");
                    }
                }
                copy(in, content, "content", "image");
                if (title != null) {
                    content.addProperty("title", title);
                }
                content.addProperty("updated_at", now());
                return ok("Content saved", content.deepCopy());
            }

            case "group/create": {
                JsonObject group = obj("id", newId(), "title", need(in, "title"), "owner", id);
                group.add("members", new JsonArray());
                group.getAsJsonArray("members").add(id);
                group.add("invites", new JsonArray());
                groups.put(str(group, "id"), group);
                return ok("Group created", obj("id", str(group, "id"), "title", str(group, "title")));
            }
            case "group/join": {
                String code = need(in, "code").trim();
                for (JsonObject group : groups.values()) {
                    JsonObject invite = find(group.getAsJsonArray("invites"), "code", code);
                    if (invite != null) {
                        if (invite.get("used").getAsBoolean()) {
                            throw new Refused("This code was already used");
                        }
                        invite.addProperty("used", true);
                        if (!group.getAsJsonArray("members").contains(new JsonPrimitive(id))) {
                            group.getAsJsonArray("members").add(id);
                        }
                        return ok("Joined " + str(group, "title"),
                                obj("title", str(group, "title"), "group_id", str(group, "id")));
                    }
                }
                throw new Refused("Unknown code");
            }
            case "group/details": {
                JsonObject group = group(in, id, false);
                JsonArray members = new JsonArray();
                for (JsonElement member : group.getAsJsonArray("members")) {
                    JsonObject a = accounts.get(member.getAsString());
                    JsonObject json = obj("id", member.getAsString(), "name", name(a),
                            "profile_image", str(a, "profile_image"));
                    json.addProperty("completed", completed(member.getAsString()));
                    members.add(json);
                }
                JsonArray invites = new JsonArray();
                for (JsonElement e : group.getAsJsonArray("invites")) {
                    JsonObject invite = e.getAsJsonObject();
                    if (!invite.get("used").getAsBoolean()) {
                        invites.add(obj("name", str(invite, "name"), "email", str(invite, "email"),
                                "code", str(invite, "code"), "date_sent", str(invite, "date_sent")));
                    }
                }
                JsonObject data = obj("title", str(group, "title"));
                data.add("members", members);
                data.add("invites", invites);
                data.addProperty("is_owner", id.equals(str(group, "owner")));
                return ok("Group details", data);
            }
            case "group/leave":
                if (!group(in, id, false).getAsJsonArray("members").remove(new JsonPrimitive(id))) {
                    throw new Refused("You are not a member of this group");
                }
                return ok("Left the group", null);
            case "group/invite": {
                JsonObject group = group(in, id, true);
                String name = ((str(in, "first_name") == null ? "" : str(in, "first_name")) + " "
                        + (str(in, "last_name") == null ? "" : str(in, "last_name"))).trim();
                JsonObject invite = obj("name", name, "email", need(in, "email"), "code", newCode(),
                        "date_sent", now());
                invite.addProperty("used", false);
                group.getAsJsonArray("invites").add(invite);
                System.out.println("ApiServer: invitation to " + str(group, "title") + " for "
                        + str(invite, "email") + ", code " + str(invite, "code"));
                return ok("Invitation sent", invite.deepCopy());
            }
            case "group/invite_delete": {
                JsonObject group = group(in, id, true);
                JsonObject invite = find(group.getAsJsonArray("invites"), "code", need(in, "code"));
                if (invite == null || invite.get("used").getAsBoolean()) {
                    throw new Refused("Unknown code");
                }
                group.getAsJsonArray("invites").remove(invite);
                return ok("Invitation deleted", null);
            }
            case "group/remove_member": {
                JsonObject group = group(in, id, true);
                String member = need(in, "account_id");
                if (member.equals(id) || !group.getAsJsonArray("members").remove(new JsonPrimitive(member))) {
                    throw new Refused("Unknown member");
                }
                return ok("Member removed", null);
            }
            case "group/delete":
                groups.remove(str(group(in, id, true), "id"));
                return ok("Group deleted", null);
        }
        return null;
    }

    // ---- accounts ----

    private JsonObject auth(HttpExchange exchange) {
        String id = exchange.getRequestHeaders().getFirst("X-Account-Id");
        String password = exchange.getRequestHeaders().getFirst("X-Account-Password");
        JsonObject account = id == null ? null : accounts.get(id);
        if (account == null || !str(account, "passwd").equals(password)) {
            throw new Refused("Not authorized");
        }
        return account;
    }

    private JsonObject newAccount(JsonObject in) {
        String email = need(in, "email");
        String password = need(in, in.has("passwd") ? "passwd" : "password");
        int role = in.has("role") ? in.get("role").getAsInt() : Constants.USER_ROLE_INDIVIDUAL;
        need(in, role == Constants.USER_ROLE_ORGANIZATION ? "org_name" : "first_name");
        if (byEmail(email) != null) {
            throw new Refused("An account with this email already exists");
        }
        JsonObject account = obj("account_id", newId(), "passwd", password);
        copy(in, account, ACCOUNT_FIELDS);
        account.addProperty("role", role);
        if (role == Constants.USER_ROLE_ORGANIZATION) {
            account.addProperty("code", newCode());
        }
        account.add("action_points", new JsonArray());
        account.add("org_ids", new JsonArray());
        account.add("tokens", new JsonArray());
        accounts.put(str(account, "account_id"), account);
        return account;
    }

    private JsonObject byEmail(String email) {
        for (JsonObject account : accounts.values()) {
            if (email.trim().equalsIgnoreCase(str(account, "email"))) {
                return account;
            }
        }
        return null;
    }

    private boolean isOrganization(JsonObject account) {
        return account.get("role").getAsInt() == Constants.USER_ROLE_ORGANIZATION;
    }

    private String name(JsonObject account) {
        if (isOrganization(account)) {
            return str(account, "org_name");
        }
        return ((str(account, "first_name") == null ? "" : str(account, "first_name")) + " "
                + (str(account, "last_name") == null ? "" : str(account, "last_name"))).trim();
    }

    private JsonObject organization(JsonObject org) {
        return obj("org_id", str(org, "account_id"), "org_name", str(org, "org_name"),
                "profile_image", str(org, "profile_image"));
    }

    /** The whole account graph, as account/details, account/login and account/create serve it. */
    private JsonObject details(JsonObject account) {
        String id = str(account, "account_id");
        JsonObject data = account.deepCopy();
        data.remove("passwd");
        data.remove("org_ids");
        data.remove("tokens");
        JsonArray list = new JsonArray();
        for (JsonObject contact : contacts.values()) {
            if (id.equals(str(contact, "owner"))) {
                list.add(contact.deepCopy());
            }
        }
        data.add("contacts", list);
        data.add("contents", contentsFor(account));
        JsonArray members = new JsonArray();
        JsonArray organizations = new JsonArray();
        for (JsonObject other : accounts.values()) {
            if (other.getAsJsonArray("org_ids").contains(new JsonPrimitive(id))) {
                members.add(obj("mem_id", str(other, "account_id"), "first_name", str(other, "first_name"),
                        "last_name", str(other, "last_name"), "profile_image", str(other, "profile_image")));
            }
            if (account.getAsJsonArray("org_ids").contains(other.get("account_id"))) {
                organizations.add(organization(other));
            }
        }
        data.add("members", members);
        data.add("organizations", organizations);
        JsonArray in = new JsonArray();
        JsonArray leading = new JsonArray();
        for (JsonObject group : groups.values()) {
            if (group.getAsJsonArray("members").contains(new JsonPrimitive(id))) {
                in.add(obj("id", str(group, "id"), "title", str(group, "title")));
            }
            if (id.equals(str(group, "owner"))) {
                leading.add(obj("id", str(group, "id"), "title", str(group, "title")));
            }
        }
        data.add("groups_in", in);
        data.add("groups_leading", leading);
        return data;
    }

    private JsonArray contentsFor(JsonObject account) {
        JsonArray orgIds = account.getAsJsonArray("org_ids");
        JsonArray list = new JsonArray();
        for (JsonObject content : contents.values()) {
            if (content.get("org_id").equals(account.get("account_id")) || orgIds.contains(content.get("org_id"))) {
                list.add(content.deepCopy());
            }
        }
        return list;
    }

    private JsonObject settings() {
        JsonObject data = new JsonObject();
        data.add("contact_categories", categories.deepCopy());
        return data;
    }

    /** A preset of the settings or a definition of the sender's own, by id; null if none. */
    private JsonObject preset(String presetId, String accountId) {
        if (presetId == null) {
            return null;
        }
        for (JsonElement category : categories) {
            JsonObject preset = find(category.getAsJsonObject().getAsJsonArray("action_points"), "id", presetId);
            if (preset != null) {
                return preset;
            }
        }
        JsonObject sender = accounts.get(accountId);
        return sender == null ? null : find(sender.getAsJsonArray("action_points"), "id", presetId);
    }

    // ---- contacts, action points, groups ----

    private JsonObject myContact(JsonObject in, String accountId) {
        JsonObject contact = contacts.get(need(in, "contact_id"));
        if (contact == null || !accountId.equals(str(contact, "owner"))) {
            throw new Refused("Unknown contact");
        }
        return contact;
    }

    private void copyContact(JsonObject in, JsonObject contact) {
        copy(in, contact, CONTACT_FIELDS);
        Date birthday = date(in, "birthday");
        if (birthday != null) {
            contact.addProperty("birthday", dateFormat.format(birthday));
        } else if (in.has("birthday")) {
            contact.remove("birthday");
        }
    }

    /** action_point/create and action_point/save: the instances follow date_start, date_end and recurrence. */
    private JsonObject saveActionPoint(JsonObject in, String accountId, boolean create) {
        JsonArray list = myContact(in, accountId).getAsJsonArray("action_points");
        JsonObject stored = null;
        if (!create) {
            String actionPointId = str(in, "action_point_id");
            stored = actionPointId != null ? find(list, "id", actionPointId) : find(list, "preset_id", need(in, "preset_id"));
            if (stored == null) {
                throw new Refused("Unknown action point");
            }
        }
        JsonObject actionPoint = create ? obj("status", Constants.ACTION_POINT_STATUS_ACTIVE) : stored.deepCopy();
        copy(in, actionPoint, "preset_id", "title", "status", "description", "recurrence");
        for (String key : new String[]{"date_start", "date_end"}) {
            Date date = date(in, key);
            if (date != null) {
                actionPoint.addProperty(key, dateFormat.format(date));
            }
        }
        need(actionPoint, "title");
        Date start = date(actionPoint, "date_start");
        Date end = date(actionPoint, "date_end");
        if (start == null) {
            throw new Refused("Missing field: date_start");
        }
        int[] step = step(need(actionPoint, "recurrence"));
        JsonArray old = actionPoint.getAsJsonArray("instances");
        JsonArray instances = new JsonArray();
        Calendar calendar = Calendar.getInstance();
        for (int k = 0; k < 1000 && (k == 0 || step[1] > 0); k++) {
            calendar.setTime(start);
            calendar.add(step[0], k * step[1]);
            if (k > 0 && (end == null || calendar.getTime().after(end))) {
                break;
            }
            String when = dateFormat.format(calendar.getTime());
            JsonObject instance = old == null ? null : find(old, "date_time", when);
            if (instance == null) {
                instance = obj("status", str(actionPoint, "status"), "date_time", when);
                instance.addProperty("id", nextId++);
                instance.addProperty("hidden", false);
            }
            instances.add(instance);
        }
        actionPoint.add("instances", instances);
        if (create) {
            actionPoint.addProperty("id", newId());
            list.add(actionPoint);
        } else {
            for (String key : actionPoint.keySet()) {
                stored.add(key, actionPoint.get(key));
            }
        }
        return ok("Action point saved", actionPoint.deepCopy());
    }

    /** {Calendar field, amount} between two instances of a recurrence (amount 0: one time). */
    private int[] step(String recurrence) {
        if (recurrence.equalsIgnoreCase(Constants.FREQUENCY_ONE_TIME)) {
            return new int[]{Calendar.DAY_OF_MONTH, 0};
        } else if (recurrence.equalsIgnoreCase(Constants.FREQUENCY_DAILY)) {
            return new int[]{Calendar.DAY_OF_MONTH, 1};
        } else if (recurrence.equalsIgnoreCase(Constants.FREQUENCY_WEEKLY)) {
            return new int[]{Calendar.DAY_OF_MONTH, 7};
        } else if (recurrence.equalsIgnoreCase(Constants.FREQUENCY_BI_WEEKLY)) {
            return new int[]{Calendar.DAY_OF_MONTH, 14};
        } else if (recurrence.equalsIgnoreCase(Constants.FREQUENCY_MONTHLY)) {
            return new int[]{Calendar.MONTH, 1};
        }
        throw new Refused("Unknown recurrence: " + recurrence);
    }

    /** Action point instances completed by this account, over all its contacts. */
    private int completed(String accountId) {
        int count = 0;
        for (JsonObject contact : contacts.values()) {
            if (accountId.equals(str(contact, "owner"))) {
                for (JsonElement actionPoint : contact.getAsJsonArray("action_points")) {
                    for (JsonElement instance : actionPoint.getAsJsonObject().getAsJsonArray("instances")) {
                        if (Constants.ACTION_POINT_STATUS_COMPLETE.equalsIgnoreCase(str(instance.getAsJsonObject(), "status"))) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    /** The group named by group_id, if the account is in it (leader: only if it leads it). */
    private JsonObject group(JsonObject in, String accountId, boolean leader) {
        JsonObject group = groups.get(need(in, "group_id"));
        if (group == null) {
            throw new Refused("Unknown group");
        }
        if (leader ? !accountId.equals(str(group, "owner"))
                : !group.getAsJsonArray("members").contains(new JsonPrimitive(accountId))
                && !accountId.equals(str(group, "owner"))) {
            throw new Refused(leader ? "Only the group's leader can do this" : "You are not a member of this group");
        }
        return group;
    }

    // ---- request bodies ----

    /** The request's fields: its JSON body (an empty object when it has none). */
    private JsonObject params(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    // ---- small helpers ----

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The field's text; refuses the request when it is missing or blank. */
    static String need(JsonObject o, String key) {
        String value = str(o, key);
        if (value == null || value.trim().isEmpty()) {
            throw new Refused("Missing field: " + key);
        }
        return value;
    }

    /** An object of the given key/value pairs, leaving out null values. */
    static JsonObject obj(String... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return o;
    }

    static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys) {
            if (str(from, key) != null) {
                to.addProperty(key, str(from, key));
            }
        }
    }

    static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            if (value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private Date date(JsonObject in, String key) {
        String value = str(in, key);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return dateFormat.parse(value);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(value);
            } catch (ParseException e2) {
                throw new Refused("Not a date: " + key);
            }
        }
    }

    private String now() {
        return dateFormat.format(new Date());
    }

    private String newId() {
        return Integer.toString(nextId++);
    }

    /** A new 5-digit join code, unique among organizations and invitations. */
    private String newCode() {
        String code;
        do {
            code = Integer.toString(10000 + random.nextInt(90000));
        } while (!codes.add(code));
        return code;
    }

    private static JsonObject ok(String msg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", 0);
        reply.addProperty("msg", msg);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private static JsonObject refusal(String reason) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", 1);
        reply.addProperty("msg", reason);
        return reply;
    }
}
