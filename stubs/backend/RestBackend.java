/*
 * Stand-in for the app's REST backend, https://<ServerUrl host>/ws/rest/wfc/app/v1/ (Retrofit interfaces
 * LoginInterface, CatalogInterface, OrderInterface, MediaInterface in interfaces/retrofit).
 * Every call must carry the HTTP Basic header the app's AuthInterceptor adds (checked against server.json "restAuth",
 * else 401); login checks users.json and hands out random access/secret keys, which every other call must carry in
 * WFC-APP-USER-ACCESSKEY / WFC-APP-USER-SECRETKEY (else 403). Errors are model.Response bodies: {service, status:{message}}.
 * Orders, catalogs and stock locations come from the seed files and are kept as plain JSON; the state lives in memory.
 * A configuration.json in the data directory, if there is one, is the server's configuration (settings and validations)
 * that GET orders carries along.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer.Part;
import backend.BackendServer.Reply;
import backend.BackendServer.Request;

public final class RestBackend {

    /** A document or zip the app uploaded. kind: "order-document", "order-zip", "task-document". */
    public static final class Upload {
        public final String kind;
        public final String user;
        public final Integer orderId;
        public final Long taskId;
        /** The "filename" part. */
        public final String fileName;
        /** The "category" part (the app sends the file extension), or null. */
        public final String category;
        /** Name and type of the file part ("document"). */
        public final String partFileName;
        public final String contentType;
        public final byte[] data;

        Upload(String kind, String user, Integer orderId, Long taskId, String fileName, String category,
               String partFileName, String contentType, byte[] data) {
            this.kind = kind;
            this.user = user;
            this.orderId = orderId;
            this.taskId = taskId;
            this.fileName = fileName;
            this.category = category;
            this.partFileName = partFileName;
            this.contentType = contentType;
            this.data = data;
        }

        @Override
        public String toString() {
            return kind + "{user=" + user + ", orderId=" + orderId + ", taskId=" + taskId + ", fileName=" + fileName
                    + ", category=" + category + ", bytes=" + data.length + "}";
        }
    }

    private static final class Session {
        final JsonObject user;
        final String secretKey;

        Session(JsonObject user, String secretKey) {
            this.user = user;
            this.secretKey = secretKey;
        }

        String username() {
            return user.get("username").getAsString();
        }

        int customerId() {
            return customerOf(user);
        }
    }

    private static final class OrderEntry {
        final JsonObject order;
        /** Assigned user; null for a pool order nobody has assumed yet. */
        String owner;
        final int customerId;
        /** Set by PUT orders/{id}: done orders are no longer handed out. */
        boolean done;
        JsonObject uploaded;

        OrderEntry(JsonObject order, String owner, int customerId) {
            this.order = order;
            this.owner = owner;
            this.customerId = customerId;
        }

        int id() {
            return order.get("id").getAsInt();
        }

        String no() {
            JsonElement no = order.get("no");
            return no == null || no.isJsonNull() ? "" : no.getAsString();
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final String restUser;
    private final String restPassword;
    private final JsonObject service;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<Integer, OrderEntry> orders = new LinkedHashMap<>();
    private final JsonArray catalogs;
    private final JsonObject stockLocations;
    /** Null when the data directory has no configuration.json. */
    private final JsonObject configuration;
    private final List<JsonObject> tasks = new ArrayList<>();
    private final List<Upload> uploads = new ArrayList<>();
    private long nextTaskId = 70001;
    /** Uploads (PUT orders/{id}, document posts) still to refuse with 503, see failNextUploads. */
    private int uploadsToFail;

    RestBackend(Path dataDir, JsonObject config) throws IOException {
        JsonObject auth = config.getAsJsonObject("restAuth");
        restUser = auth.get("username").getAsString();
        restPassword = auth.get("password").getAsString();
        service = config.getAsJsonObject("service");
        for (JsonElement u : BackendServer.readJson(dataDir.resolve("users.json")).getAsJsonArray()) {
            users.put(u.getAsJsonObject().get("username").getAsString().toLowerCase(), u.getAsJsonObject());
        }
        for (JsonElement e : BackendServer.readJson(dataDir.resolve("orders.json")).getAsJsonArray()) {
            JsonObject entry = e.getAsJsonObject();
            JsonObject order = entry.getAsJsonObject("order");
            if (entry.has("user")) {
                addOrder(entry.get("user").getAsString(), order);
            } else {
                addPoolOrder(entry.get("poolCustomer").getAsInt(), order);
            }
        }
        catalogs = BackendServer.readJson(dataDir.resolve("catalogs.json")).getAsJsonArray();
        stockLocations = BackendServer.readJson(dataDir.resolve("stocklocations.json")).getAsJsonObject();
        Path configurationFile = dataDir.resolve("configuration.json");
        configuration = Files.exists(configurationFile) ? BackendServer.readJson(configurationFile).getAsJsonObject() : null;
    }

    private static int customerOf(JsonObject user) {
        return user.getAsJsonObject("customer").get("catId").getAsInt();
    }

    // ---- accessors (used by tests through BackendServer) ---------------------------------------------------------

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    public synchronized List<JsonObject> tasks() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject t : tasks) copy.add(t.deepCopy());
        return copy;
    }

    public synchronized List<JsonObject> openOrders(String username) {
        JsonObject user = users.get(username.toLowerCase());
        if (user == null) return Collections.emptyList();
        List<JsonObject> list = new ArrayList<>();
        for (OrderEntry e : visibleOrders(username, customerOf(user))) list.add(e.order.deepCopy());
        return list;
    }

    public synchronized JsonObject uploadedOrder(int orderId) {
        OrderEntry e = orders.get(orderId);
        return e == null || e.uploaded == null ? null : e.uploaded.deepCopy();
    }

    /** Sets a field of the Service every answer carries (e.g. minAppVersion, latestAppVersion). */
    public synchronized void setService(String key, String value) {
        service.addProperty(key, value);
    }

    /** Adds (or replaces) an order assigned to a user of users.json. */
    public synchronized void addOrder(String username, JsonObject order) {
        JsonObject user = users.get(username.toLowerCase());
        if (user == null) throw new IllegalArgumentException("unknown user " + username);
        JsonObject copy = order.deepCopy();
        copy.addProperty("fromPool", false);
        orders.put(copy.get("id").getAsInt(), new OrderEntry(copy, user.get("username").getAsString(), customerOf(user)));
    }

    /** Adds (or replaces) a pool order of a customer that no user has assumed yet. */
    public synchronized void addPoolOrder(int customerId, JsonObject order) {
        JsonObject copy = order.deepCopy();
        copy.addProperty("fromPool", true);
        orders.put(copy.get("id").getAsInt(), new OrderEntry(copy, null, customerId));
    }

    /** The next n uploads (PUT orders/{id} or a document post) are answered 503, as a server that is down. */
    public synchronized void failNextUploads(int n) {
        uploadsToFail = n;
    }

    private Reply failedUpload() {
        uploadsToFail--;
        return error(503, "Der Dienst ist vorübergehend nicht erreichbar.");
    }

    // ---- request handling ----------------------------------------------------------------------------------------

    synchronized Reply handle(Request req, String subPath) {
        String credentials = BackendServer.basicCredentials(req.header("Authorization"));
        if (credentials == null || !credentials.equals(restUser + ":" + restPassword)) {
            return error(401, "Zugriff verweigert: fehlende oder falsche Anmeldung am Dienst.");
        }
        List<String> p = BackendServer.segments(subPath);
        if (p.isEmpty()) return error(404, "Unbekannte Ressource.");
        String m = req.method;
        if (p.size() == 1 && p.get(0).equals("login")) {
            return m.equals("POST") ? login(req) : methodNotAllowed();
        }

        Session session = sessions.get(req.header("WFC-APP-USER-ACCESSKEY"));
        if (session == null || !session.secretKey.equals(req.header("WFC-APP-USER-SECRETKEY"))) {
            return error(403, "Ungültige Zugangsdaten (Access-/Secret-Key). Bitte melden Sie sich erneut an.");
        }

        if (p.size() == 1 && p.get(0).equals("catalogs")) {
            return m.equals("GET") ? ok("catalogs", catalogs.deepCopy()) : methodNotAllowed();
        }
        if (p.size() == 2 && p.get(0).equals("stocklocations") && p.get(1).equals("fullData")) {
            if (!m.equals("GET")) return methodNotAllowed();
            JsonElement locations = stockLocations.get(String.valueOf(session.customerId()));
            return ok("stockLocations", locations == null ? new JsonArray() : locations.deepCopy());
        }
        if (p.get(0).equals("tasks")) {
            if (p.size() == 1) return m.equals("POST") ? createTask(req, session, null) : methodNotAllowed();
            if (p.size() == 3 && p.get(2).equals("document")) {
                return m.equals("POST") ? taskDocument(req, session, null, p.get(1)) : methodNotAllowed();
            }
        }
        if (p.get(0).equals("orders")) {
            if (p.size() == 1) return m.equals("GET") ? getOrders(session) : methodNotAllowed();
            if (p.size() == 2 && p.get(1).equals("assume")) return m.equals("PUT") ? assume(req, session) : methodNotAllowed();
            if (p.size() == 2) return m.equals("PUT") ? putOrder(req, session, p.get(1)) : methodNotAllowed();
            if (p.size() == 3 && p.get(2).equals("color")) return m.equals("PUT") ? color(req, session, p.get(1)) : methodNotAllowed();
            if (p.size() == 3 && p.get(2).equals("tasks")) {
                if (!m.equals("POST")) return methodNotAllowed();
                OrderEntry order = ownOrder(session, p.get(1));
                return order == null ? orderNotFound(p.get(1)) : createTask(req, session, order);
            }
            if (p.size() == 3 && p.get(2).equals("document")) {
                return m.equals("POST") ? orderDocument(req, session, p.get(1), false) : methodNotAllowed();
            }
            if (p.size() == 4 && p.get(2).equals("document") && p.get(3).equals("compressed")) {
                return m.equals("POST") ? orderDocument(req, session, p.get(1), true) : methodNotAllowed();
            }
            if (p.size() == 5 && p.get(2).equals("tasks") && p.get(4).equals("document")) {
                return m.equals("POST") ? taskDocument(req, session, p.get(1), p.get(3)) : methodNotAllowed();
            }
        }
        return error(404, "Unbekannte Ressource: " + subPath);
    }

    private Reply login(Request req) {
        String imei = req.header("WFC-APP-DEVICE-IMEI");
        if (imei == null || imei.isBlank()) return error(400, "Geräte-Kennung (WFC-APP-DEVICE-IMEI) fehlt.");
        JsonElement body = req.json();
        if (body == null || !body.isJsonObject()) return error(400, "Anmeldedaten fehlen.");
        String username = string(body.getAsJsonObject(), "username");
        String password = string(body.getAsJsonObject(), "password");
        JsonObject user = username == null ? null : users.get(username.toLowerCase());
        if (user == null || password == null || !password.equals(user.get("password").getAsString())) {
            return error(401, "Benutzername oder Passwort ist falsch.");
        }
        String accessKey = randomKey(16);
        Session session = new Session(user, randomKey(32));
        sessions.put(accessKey, session);

        JsonObject login = new JsonObject();
        login.addProperty("userName", user.get("username").getAsString());
        login.addProperty("accessKey", accessKey);
        login.addProperty("secretKey", session.secretKey);
        login.add("customer", user.getAsJsonObject("customer").deepCopy());
        login.addProperty("firstName", string(user, "firstName"));
        login.addProperty("lastName", string(user, "lastName"));
        JsonObject reply = response("Anmeldung erfolgreich.");
        reply.add("login", login);
        return Reply.json(200, reply);
    }

    private Reply getOrders(Session session) {
        JsonArray list = new JsonArray();
        for (OrderEntry e : visibleOrders(session.username(), session.customerId())) list.add(e.order.deepCopy());
        if (list.isEmpty()) return error(404, "Für Sie liegen keine Aufträge vor.");
        JsonObject reply = response("OK");
        if (configuration != null) reply.add("configuration", configuration.deepCopy());
        reply.add("licenses", licences());
        reply.add("orders", list);
        return Reply.json(200, reply);
    }

    /** The licence answer refuses every licence: checks enabled, none granted. Nothing changes it. */
    private static JsonObject licences() {
        JsonObject licences = new JsonObject();
        licences.addProperty("checkEnabled", true);
        licences.add("licences", new JsonArray());
        return licences;
    }

    private List<OrderEntry> visibleOrders(String username, int customerId) {
        List<OrderEntry> list = new ArrayList<>();
        for (OrderEntry e : orders.values()) {
            if (e.done) continue;
            if (username.equalsIgnoreCase(e.owner) || (e.owner == null && e.customerId == customerId)) list.add(e);
        }
        return list;
    }

    private Reply putOrder(Request req, Session session, String id) {
        if (uploadsToFail > 0) return failedUpload();
        OrderEntry entry = orders.get((int) BackendServer.parseLongOr(id, -1));
        if (entry == null) return orderNotFound(id);
        if (!session.username().equalsIgnoreCase(entry.owner)) {
            return error(403, "Auftrag " + entry.no() + " ist Ihnen nicht zugewiesen.");
        }
        JsonElement body = req.json();
        if (body == null || !body.isJsonObject() || !body.getAsJsonObject().has("id")
                || body.getAsJsonObject().get("id").isJsonNull() || body.getAsJsonObject().get("id").getAsInt() != entry.id()) {
            return error(400, "Der übertragene Auftrag passt nicht zu Auftrag " + entry.no() + ".");
        }
        entry.uploaded = body.getAsJsonObject();
        entry.done = true;
        return Reply.json(200, response("Auftrag " + entry.no() + " wurde übertragen."));
    }

    private Reply color(Request req, Session session, String id) {
        OrderEntry entry = ownOrder(session, id);
        if (entry == null) return orderNotFound(id);
        JsonElement body = req.json();
        if (body == null || !body.isJsonObject()) return error(400, "Farbe fehlt.");
        JsonElement color = body.getAsJsonObject().get("color");
        if (color == null || color.isJsonNull() || color.getAsString().isBlank()) {
            entry.order.remove("color");
        } else {
            String value = color.getAsString().trim();
            if (!value.matches("#?[0-9A-Fa-f]{6}")) return error(400, "Ungültige Farbe: " + value);
            entry.order.addProperty("color", (value.startsWith("#") ? value : "#" + value).toUpperCase());
        }
        return Reply.json(200, response("Farbe gespeichert."));
    }

    private Reply assume(Request req, Session session) {
        JsonElement body = req.json();
        if (body == null || !body.isJsonArray()) return error(400, "Liste der Poolaufträge fehlt.");
        JsonArray assumed = new JsonArray();
        JsonArray failed = new JsonArray();
        for (JsonElement el : body.getAsJsonArray()) {
            JsonObject pool = el.getAsJsonObject();
            int id = pool.has("id") ? pool.get("id").getAsInt() : -1;
            String no = string(pool, "no");
            OrderEntry entry = orders.get(id);
            String problem = null;
            if (entry == null) {
                problem = "Auftrag nicht gefunden.";
            } else if (entry.done) {
                problem = "Auftrag ist bereits abgeschlossen.";
            } else if (entry.owner != null && !entry.owner.equalsIgnoreCase(session.username())) {
                problem = "Auftrag ist bereits einem anderen Benutzer zugewiesen.";
            } else if (entry.customerId != session.customerId()) {
                problem = "Auftrag gehört nicht zu Ihrem Mandanten.";
            }
            if (problem != null) {
                failed.add(failedOrder(id, entry == null ? no : entry.no(), problem));
                continue;
            }
            entry.owner = session.username();
            entry.order.addProperty("fromPool", false);
            boolean fixed = entry.order.has("isFixedInstallDate") && entry.order.get("isFixedInstallDate").getAsBoolean();
            if (!fixed) { // a fixed appointment stays; otherwise the dates the user chose (seconds) are taken over
                entry.order.add("startInstallDate", pool.has("startInstallDate") ? pool.get("startInstallDate") : JsonNull.INSTANCE);
                entry.order.add("endInstallDate", pool.has("endInstallDate") ? pool.get("endInstallDate") : JsonNull.INSTANCE);
            }
            assumed.add(failedOrder(id, entry.no(), null));
        }
        JsonObject reply = response(failed.isEmpty() ? "Aufträge zugewiesen." : "Nicht alle Aufträge konnten zugewiesen werden.");
        reply.add("failedOrders", failed);
        reply.add("orders", assumed);
        return Reply.json(200, reply);
    }

    private static JsonObject failedOrder(int id, String no, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("no", no == null ? "" : no);
        JsonArray errors = new JsonArray();
        if (error != null) errors.add(error);
        o.add("errors", errors);
        return o;
    }

    private Reply createTask(Request req, Session session, OrderEntry order) {
        JsonElement body = req.json();
        if (body == null || !body.isJsonObject()) return error(400, "Aufgabe fehlt.");
        long taskId = nextTaskId++;
        JsonObject task = new JsonObject();
        task.addProperty("id", taskId);
        task.add("orderId", order == null ? JsonNull.INSTANCE : new JsonPrimitive(order.id()));
        task.addProperty("user", session.username());
        task.add("task", body);
        tasks.add(task);
        JsonObject taskRef = new JsonObject();
        taskRef.addProperty("id", taskId);
        JsonObject reply = response("Aufgabe angelegt.");
        reply.addProperty("taskId", taskId);
        reply.add("task", taskRef);
        return Reply.json(200, reply);
    }

    private Reply taskDocument(Request req, Session session, String orderId, String taskId) {
        long id = BackendServer.parseLongOr(taskId, -1);
        JsonObject task = null;
        for (JsonObject t : tasks) {
            if (t.get("id").getAsLong() == id && t.get("user").getAsString().equalsIgnoreCase(session.username())) task = t;
        }
        Integer order = orderId == null ? null : (int) BackendServer.parseLongOr(orderId, -1);
        if (task == null || (order != null && (task.get("orderId").isJsonNull() || task.get("orderId").getAsInt() != order))) {
            return error(404, "Aufgabe " + taskId + " nicht gefunden.");
        }
        return store(req, session, "task-document", order, id);
    }

    private Reply orderDocument(Request req, Session session, String orderId, boolean zip) {
        OrderEntry entry = ownOrder(session, orderId);
        if (entry == null) return orderNotFound(orderId);
        return store(req, session, zip ? "order-zip" : "order-document", entry.id(), null);
    }

    private Reply store(Request req, Session session, String kind, Integer orderId, Long taskId) {
        if (uploadsToFail > 0) return failedUpload();
        Map<String, Part> parts = BackendServer.multipart(req);
        Part file = parts == null ? null : parts.get("document");
        if (file == null) {
            for (Part part : parts == null ? List.<Part>of() : parts.values()) if (part.fileName != null) file = part;
        }
        if (file == null) return error(400, "Datei fehlt.");
        Part name = parts.get("filename");
        Part category = parts.get("category");
        uploads.add(new Upload(kind, session.username(), orderId, taskId,
                name == null ? file.fileName : name.text(), category == null ? null : category.text(),
                file.fileName, file.contentType, file.data));
        return Reply.json(200, response("Datei gespeichert."));
    }

    // ---- helpers ---------------------------------------------------------------------------------------------------

    private OrderEntry ownOrder(Session session, String id) {
        OrderEntry entry = orders.get((int) BackendServer.parseLongOr(id, -1));
        return entry != null && session.username().equalsIgnoreCase(entry.owner) ? entry : null;
    }

    private Reply orderNotFound(String id) {
        return error(404, "Auftrag " + id + " nicht gefunden.");
    }

    private Reply methodNotAllowed() {
        return error(405, "Methode nicht erlaubt.");
    }

    /** A model.Response: {service, status:{message}}. */
    private JsonObject response(String message) {
        JsonObject status = new JsonObject();
        status.addProperty("message", message);
        JsonObject r = new JsonObject();
        r.add("service", service.deepCopy());
        r.add("status", status);
        return r;
    }

    private Reply ok(String key, JsonElement value) {
        JsonObject r = response("OK");
        r.add(key, value);
        return Reply.json(200, r);
    }

    private Reply error(int code, String message) {
        return Reply.json(code, response(message));
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private String randomKey(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
