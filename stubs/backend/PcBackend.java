/*
 * Stand-in for the process-configuration backend at https://pc.backend.example (ktor client of
 * processconfig/repository/Requests.kt and settings/SettingsRepo.kt):
 * GET /pc/{customerId}?customerVersion=&appVersion=, GET /pc/all, GET /messages?system=&version=&ids=,
 * GET|PUT|POST|DELETE /settings and GET /settings/check.
 * Every call must carry the pre-emptive Basic auth the client sends (server.json "pcAuth", else 401) and, where the
 * app sends it (all calls but /pc/all), the API-KEY header (else 403). The client decodes strictly (no unknown keys),
 * so answers carry exactly the keys of PCResponse, Requests.Response, MessageResponse/MessageApp,
 * LoadSettingResponse and PutSettingsResponse. PCs (RootPc JSON) and messages come from pcs.json / messages.json;
 * settings are kept in memory by uuid.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;

public final class PcBackend {

    /** The systems the messages are meant for (messages/Systems.kt): All reaches every app. */
    private static final int SYSTEM_ALL = 0;
    private static final String[] MESSAGE_KEYS =
            {"id", "title", "message", "positiveButtonText", "negativeButtonText", "positiveButtonUrl", "showOnlyOnce"};

    private static final class CustomerPcs {
        long customerVersion;
        final List<JsonObject> pcs = new ArrayList<>();
    }

    private static final class StoredSettings {
        final String uuid;
        final String owner;
        String system;
        String name;
        String settingsJson;
        boolean preventUserLeave;
        final Set<String> relatedUsers = new LinkedHashSet<>();

        StoredSettings(String uuid, String owner) {
            this.uuid = uuid;
            this.owner = owner;
        }

        boolean isOwner(String user) {
            return owner.equalsIgnoreCase(user);
        }

        boolean mayRead(String user) {
            if (isOwner(user)) return true;
            for (String u : relatedUsers) if (u.equalsIgnoreCase(user)) return true;
            return false;
        }
    }

    private final String basic;
    private final String apiKey;
    private final Map<Integer, CustomerPcs> pcs = new LinkedHashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, StoredSettings> settings = new LinkedHashMap<>();

    PcBackend(Path dataDir, JsonObject config) throws IOException {
        JsonObject auth = config.getAsJsonObject("pcAuth");
        basic = auth.get("username").getAsString() + ":" + auth.get("password").getAsString();
        apiKey = auth.get("apiKey").getAsString();
        for (Map.Entry<String, JsonElement> e : BackendServer.readJson(dataDir.resolve("pcs.json")).getAsJsonObject().entrySet()) {
            CustomerPcs c = new CustomerPcs();
            c.customerVersion = e.getValue().getAsJsonObject().get("customerVersion").getAsLong();
            for (JsonElement pc : e.getValue().getAsJsonObject().getAsJsonArray("pcs")) c.pcs.add(pc.getAsJsonObject());
            pcs.put(Integer.parseInt(e.getKey()), c);
        }
        for (JsonElement m : BackendServer.readJson(dataDir.resolve("messages.json")).getAsJsonArray()) {
            messages.add(m.getAsJsonObject());
        }
    }

    // ---- accessors (for tests) -------------------------------------------------------------------------------------

    /** The current customerVersion of a customer's PCs, or -1. */
    public synchronized long customerVersion(int customerId) {
        CustomerPcs c = pcs.get(customerId);
        return c == null ? -1 : c.customerVersion;
    }

    /** Stored settings: {uuid, owner, system, name, settingsJson, preventUserLeave, relatedUsers}. */
    public synchronized List<JsonObject> settings() {
        List<JsonObject> list = new ArrayList<>();
        for (StoredSettings s : settings.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", s.uuid);
            o.addProperty("owner", s.owner);
            o.addProperty("system", s.system);
            o.addProperty("name", s.name);
            o.addProperty("settingsJson", s.settingsJson);
            o.addProperty("preventUserLeave", s.preventUserLeave);
            JsonArray related = new JsonArray();
            s.relatedUsers.forEach(related::add);
            o.add("relatedUsers", related);
            list.add(o);
        }
        return list;
    }

    // ---- request handling ------------------------------------------------------------------------------------------

    synchronized Reply handle(Request req) {
        List<String> p = BackendServer.segments(req.path);
        if (!basic.equals(BackendServer.basicCredentials(req.header("Authorization")))) {
            return Reply.text(401, "Unauthorized");
        }
        boolean pcAll = p.size() == 2 && p.get(0).equals("pc") && p.get(1).equals("all");
        if (!pcAll && !apiKey.equals(req.header("API-KEY"))) return Reply.text(403, "Forbidden: API-KEY fehlt oder ist falsch.");
        String m = req.method;

        if (pcAll) return m.equals("GET") ? allPcs() : Reply.text(405, "Method Not Allowed");
        if (p.size() == 2 && p.get(0).equals("pc")) return m.equals("GET") ? customerPcs(req, p.get(1)) : Reply.text(405, "Method Not Allowed");
        if (p.size() == 1 && p.get(0).equals("messages")) return m.equals("GET") ? messages(req) : Reply.text(405, "Method Not Allowed");
        if (p.size() == 2 && p.get(0).equals("settings") && p.get(1).equals("check")) {
            return m.equals("GET") ? checkSettings(req) : Reply.text(405, "Method Not Allowed");
        }
        if (p.size() == 1 && p.get(0).equals("settings")) {
            switch (m) {
                case "GET": return loadSettings(req);
                case "PUT": return createSettings(req);
                case "POST": return updateSettings(req);
                case "DELETE": return deleteOrLeave(req);
                default: return Reply.text(405, "Method Not Allowed");
            }
        }
        return Reply.text(404, "Not Found");
    }

    private Reply allPcs() {
        JsonArray list = new JsonArray();
        for (CustomerPcs c : pcs.values()) for (JsonObject pc : c.pcs) list.add(BackendServer.GSON.toJson(pc));
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 200);
        reply.add("pcs", list);
        return Reply.json(200, reply);
    }

    private Reply customerPcs(Request req, String customer) {
        long customerId = BackendServer.parseLongOr(customer, Long.MIN_VALUE);
        if (customerId == Long.MIN_VALUE) return Reply.text(400, "Ungültige Kunden-ID: " + customer);
        if (req.query.get("appVersion") == null || req.query.get("appVersion").isBlank()) return Reply.text(400, "appVersion fehlt.");
        CustomerPcs c = pcs.get((int) customerId);
        if (c == null) return Reply.text(404, "Keine Prozesskonfigurationen für Kunde " + customer + ".");
        String known = req.query.get("customerVersion");
        if (known != null && BackendServer.parseLongOr(known, Long.MIN_VALUE) == c.customerVersion) return Reply.empty(204);
        JsonArray list = new JsonArray();
        for (JsonObject pc : c.pcs) list.add(BackendServer.GSON.toJson(pc));
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 200);
        reply.add("pcs", list);
        reply.addProperty("customerVersion", String.valueOf(c.customerVersion));
        return Reply.json(200, reply);
    }

    private Reply messages(Request req) {
        long system = BackendServer.parseLongOr(String.valueOf(req.query.get("system")), Long.MIN_VALUE);
        if (system == Long.MIN_VALUE) return Reply.text(400, "system fehlt.");
        String version = req.query.get("version");
        Set<Long> blocked = new LinkedHashSet<>();
        String ids = req.query.get("ids");
        if (ids != null && !ids.isBlank()) {
            for (String id : ids.split(",")) {
                long v = BackendServer.parseLongOr(id, Long.MIN_VALUE);
                if (v == Long.MIN_VALUE) return Reply.text(400, "Ungültige ids: " + ids);
                blocked.add(v);
            }
        }
        Set<Long> current = new LinkedHashSet<>();
        JsonArray list = new JsonArray();
        for (JsonObject msg : messages) {
            long id = msg.get("id").getAsLong();
            if (msg.has("deleted") && msg.get("deleted").getAsBoolean()) continue;
            current.add(id);
            long target = msg.get("system").getAsLong();
            if (target != system && target != SYSTEM_ALL) continue;
            if (msg.has("minVersion") && (version == null || BackendServer.compareVersions(version, msg.get("minVersion").getAsString()) < 0)) continue;
            if (blocked.contains(id)) continue;
            JsonObject out = new JsonObject();
            for (String key : MESSAGE_KEYS) out.add(key, msg.get(key) == null ? JsonNull.INSTANCE : msg.get(key));
            list.add(out);
        }
        JsonArray deleted = new JsonArray(); // blocked ids the server no longer has: the app may forget them
        for (Long id : blocked) if (!current.contains(id)) deleted.add(id);
        if (list.isEmpty() && deleted.isEmpty()) return Reply.empty(204);
        JsonObject reply = new JsonObject();
        reply.add("list", list);
        reply.add("deleted", deleted);
        return Reply.json(200, reply);
    }

    private Reply checkSettings(Request req) {
        String system = req.query.get("system");
        String user = req.query.get("username");
        if (system == null || user == null) return Reply.text(400, "system und username werden benötigt.");
        StoredSettings found = null;
        for (StoredSettings s : settings.values()) {
            if (!system.equals(s.system) || !s.mayRead(user)) continue;
            if (found == null || (s.isOwner(user) && !found.isOwner(user))) found = s;
        }
        return found == null ? Reply.empty(204) : Reply.json(200, loadResponse(found, user));
    }

    private Reply loadSettings(Request req) {
        String uuid = req.query.get("uuid");
        String user = req.query.get("username");
        if (uuid == null || user == null) return Reply.text(400, "uuid und username werden benötigt.");
        StoredSettings s = settings.get(uuid);
        if (s == null) return Reply.text(404, "Einstellungen " + uuid + " nicht gefunden.");
        // the uuid is what a user shares (QR code in the app): whoever has it joins the settings
        if (!s.mayRead(user)) s.relatedUsers.add(user);
        return Reply.json(200, loadResponse(s, user));
    }

    private Reply createSettings(Request req) {
        JsonElement body = req.json();
        if (body == null || !body.isJsonObject()) return Reply.text(400, "PutSettings fehlt.");
        JsonObject put = body.getAsJsonObject();
        String user = string(put, "username");
        String system = string(put, "system");
        String json = settingsJson(put);
        if (user == null || system == null || json == null) return Reply.text(400, "username, system und settingsJson werden benötigt.");
        boolean newCopy = put.has("createNewCopy") && put.get("createNewCopy").getAsBoolean();
        StoredSettings target = null;
        if (!newCopy) { // without a copy the user's own settings of this system are replaced
            for (StoredSettings s : settings.values()) if (s.isOwner(user) && system.equals(s.system)) target = s;
        }
        if (target == null) {
            target = new StoredSettings(UUID.randomUUID().toString(), user);
            settings.put(target.uuid, target);
        }
        apply(target, put);
        JsonObject reply = new JsonObject();
        reply.addProperty("uuid", target.uuid);
        return Reply.json(200, reply);
    }

    private Reply updateSettings(Request req) {
        JsonElement body = req.json();
        if (body == null || !body.isJsonObject() || !body.getAsJsonObject().has("settingsData")) {
            return Reply.text(400, "PostChangedSettings fehlt.");
        }
        String uuid = string(body.getAsJsonObject(), "uuid");
        JsonObject put = body.getAsJsonObject().getAsJsonObject("settingsData");
        StoredSettings s = uuid == null ? null : settings.get(uuid);
        if (s == null) return Reply.text(404, "Einstellungen " + uuid + " nicht gefunden.");
        String user = string(put, "username");
        if (user == null || !s.mayRead(user)) return Reply.text(403, "Keine Berechtigung für die Einstellungen " + uuid + ".");
        if (settingsJson(put) == null) return Reply.text(400, "settingsJson fehlt.");
        apply(s, put);
        return Reply.empty(204);
    }

    private Reply deleteOrLeave(Request req) {
        String uuid = req.query.get("uuid");
        String user = req.query.get("username");
        if (uuid == null || user == null) return Reply.text(400, "uuid und username werden benötigt.");
        StoredSettings s = settings.get(uuid);
        if (s == null) return Reply.text(404, "Einstellungen " + uuid + " nicht gefunden.");
        if (s.isOwner(user)) {
            settings.remove(uuid);
            return Reply.text(200, "Einstellungen gelöscht.");
        }
        if (!s.mayRead(user)) return Reply.text(403, "Keine Berechtigung für die Einstellungen " + uuid + ".");
        if (s.preventUserLeave) return Reply.text(403, "Diese Einstellungen dürfen nicht verlassen werden.");
        s.relatedUsers.removeIf(u -> u.equalsIgnoreCase(user));
        return Reply.text(200, "Einstellungen verlassen.");
    }

    // ---- helpers ---------------------------------------------------------------------------------------------------

    private static JsonObject loadResponse(StoredSettings s, String user) {
        JsonObject o = new JsonObject();
        o.addProperty("owner", s.isOwner(user));
        o.addProperty("uuid", s.uuid);
        o.addProperty("settings", s.settingsJson);
        return o;
    }

    /** Takes over the fields of a PutSettings (model/PutSettings.kt; defaults may be left out by the client). */
    private static void apply(StoredSettings s, JsonObject put) {
        String system = string(put, "system");
        if (system != null) s.system = system;
        s.settingsJson = settingsJson(put);
        if (put.has("name")) s.name = string(put, "name");
        if (put.has("preventUserLeave")) s.preventUserLeave = put.get("preventUserLeave").getAsBoolean();
        JsonElement related = put.get("relatedUsers");
        if (related != null && related.isJsonArray()) {
            s.relatedUsers.clear();
            for (JsonElement u : related.getAsJsonArray()) if (!s.isOwner(u.getAsString())) s.relatedUsers.add(u.getAsString());
        }
    }

    private static String settingsJson(JsonObject put) {
        return string(put, "settingsJson");
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
