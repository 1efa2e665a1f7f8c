/*
 * Stand-in for the app's two servers, which can't be had here:
 *  - the REST backend at https://<ServerUrl host>/ws/rest/wfc/app/v1/ (Retrofit, interfaces/retrofit/*) -> RestBackend,
 *  - the process-configuration/settings/messages backend at https://pc.backend.example (ktor,
 *    processconfig/repository/Requests.kt, settings/SettingsRepo.kt) -> PcBackend,
 *  - and GET /docs/wfc_appv2_libraries.pdf on any host (ImprintDialog).
 * One HTTPS server on 127.0.0.1:443 (-Dbackend.address; the app's URLs carry no port) routes by path. The JVM running
 * the app maps the host names of stubs/backend/hosts to that address (-Djdk.net.hosts.file; each surefire fork N uses
 * 127.0.1.N and target/backend/hostsN) and trusts the certificate that build/android-prep.groovy puts into
 * target/backend (see pom.xml's surefire argLine).
 * All state (sessions, orders, uploads, tasks, settings) is kept in memory, seeded from the data directory.
 *
 * Standalone: java -cp <classes>:<gson.jar> -Dbackend.keystore=target/backend/server.p12 [-Dbackend.port=8443]
 *             backend.BackendServer [dataDir]
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    public static final String REST_PREFIX = "/ws/rest/wfc/app/v1/";
    public static final String DOCS_PDF = "/docs/wfc_appv2_libraries.pdf";
    public static final String DEFAULT_DATA_DIR = "stubs/backend/data";

    /** Writes nulls: the kotlinx models of the PC backend need nullable keys present. */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static BackendServer running;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Path dataDir;
    private final RestBackend rest;
    private final PcBackend pc;
    private final boolean verbose;

    private BackendServer(Path dataDir, int port, Path keystore, boolean verbose) throws Exception {
        this.dataDir = dataDir;
        this.verbose = verbose;
        JsonObject config = readJson(dataDir.resolve("server.json")).getAsJsonObject();
        this.rest = new RestBackend(dataDir, config);
        this.pc = new PcBackend(dataDir, config);

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("backend.address", "127.0.0.1")), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    // ---- starting and stopping -------------------------------------------------------------------------------

    /** Starts with the default data dir, port (-Dbackend.port, else 443) and keystore (-Dbackend.keystore). */
    public static synchronized BackendServer start() throws Exception {
        return start(Paths.get(DEFAULT_DATA_DIR));
    }

    public static synchronized BackendServer start(Path dataDir) throws Exception {
        return start(dataDir, Integer.getInteger("backend.port", 443));
    }

    /** Starts the stand-in, or returns the one already running. Its state starts fresh from the seed files. */
    public static synchronized BackendServer start(Path dataDir, int port) throws Exception {
        if (running != null) return running;
        Path keystore = Paths.get(System.getProperty("backend.keystore", "target/backend/server.p12"));
        running = new BackendServer(dataDir, port, keystore, Boolean.getBoolean("backend.verbose"));
        return running;
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.server.stop(0);
        running.executor.shutdownNow();
        running = null;
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("backend.verbose") == null) System.setProperty("backend.verbose", "true");
        BackendServer s = start(Paths.get(args.length > 0 ? args[0] : DEFAULT_DATA_DIR));
        System.out.println("backend stand-in listening on https://127.0.0.1:" + s.port() + " (data: " + s.dataDir.toAbsolutePath() + ")");
    }

    // ---- small accessors for tests -----------------------------------------------------------------------------

    private static BackendServer require() {
        if (running == null) throw new IllegalStateException("backend stand-in is not running");
        return running;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static RestBackend rest() {
        return require().rest;
    }

    public static PcBackend pc() {
        return require().pc;
    }

    /** Documents and zips uploaded so far, oldest first. */
    public static List<RestBackend.Upload> uploads() {
        return rest().uploads();
    }

    /** The orders a GET orders of this user returns now (own open orders plus unassigned pool orders). */
    public static List<JsonObject> openOrders(String username) {
        return rest().openOrders(username);
    }

    /** The order as the app uploaded it with PUT orders/{id}, or null. */
    public static JsonObject uploadedOrder(int orderId) {
        return rest().uploadedOrder(orderId);
    }

    public static void addOrder(String username, JsonObject order) {
        rest().addOrder(username, order);
    }

    public static void addPoolOrder(int customerId, JsonObject order) {
        rest().addPoolOrder(customerId, order);
    }

    /** The next n uploads (order data or documents) are refused with 503. */
    public static void failNextUploads(int n) {
        rest().failNextUploads(n);
    }

    /** Tasks created by POST tasks / orders/{id}/tasks: {id, orderId, user, task}. */
    public static List<JsonObject> tasks() {
        return rest().tasks();
    }

    // ---- routing -------------------------------------------------------------------------------------------------

    /** A request as read off the wire. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;

        Request(String method, String path, Map<String, String> query, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as JSON, or null when it is empty or not JSON. */
        JsonElement json() {
            try {
                JsonElement e = JsonParser.parseString(bodyText());
                return e.isJsonNull() ? null : e;
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    /** An answer: status code, content type (null for none) and body (null for none). */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply json(int code, JsonElement json) {
            return new Reply(code, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int code, String text) {
            return new Reply(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply empty(int code) {
            return new Reply(code, null, null);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getRawPath();
        try {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            Request req = new Request(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()),
                    ex.getRequestHeaders(), body);
            if (path.startsWith(REST_PREFIX)) {
                reply = rest.handle(req, path.substring(REST_PREFIX.length()));
            } else if (path.equals(DOCS_PDF)) {
                reply = req.method.equals("GET")
                        ? new Reply(200, "application/pdf", Files.readAllBytes(dataDir.resolve("wfc_appv2_libraries.pdf")))
                        : Reply.text(405, "Method Not Allowed");
            } else {
                reply = pc.handle(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "Interner Fehler des Backend-Stand-ins: " + e);
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.code);
        if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.code == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"backend\"");
        boolean noBody = reply.body == null || reply.code == 204 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(reply.code, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    // ---- helpers shared by both backends -------------------------------------------------------------------------

    static JsonElement readJson(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return q;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** "user:password" from a Basic Authorization header, or null. */
    static String basicCredentials(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            return new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        final String name;
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** Parts of a multipart body by name; null when the request is not multipart. */
    static Map<String, Part> multipart(Request req) {
        String type = req.header("Content-Type");
        if (type == null || !type.toLowerCase().startsWith("multipart/")) return null;
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!m.find()) return null;
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = req.body;
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(b, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break; // closing delimiter
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(b, headerEnd, start);
            if (headersEnd < 0) break;
            int end = indexOf(b, nextDelimiter, headersEnd + 4);
            if (end < 0) break;
            String name = null, fileName = null, contentType = null;
            for (String line : new String(b, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = param(line, "name");
                    fileName = param(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    contentType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            if (name != null) parts.put(name, new Part(name, fileName, contentType, Arrays.copyOfRange(b, headersEnd + 4, end)));
            pos = end + 2;
        }
        return parts;
    }

    private static String param(String header, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** Compares dotted versions ("24.4.377.1") part by part as numbers; missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? parseLongOr(x[i], 0) : 0, q = i < y.length ? parseLongOr(y[i], 0) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    static long parseLongOr(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static List<String> segments(String path) {
        List<String> list = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) list.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        return list;
    }
}
