// Stand-in for the app's backend servers (the API under /<subdomain>/v1|v2[-sandbox], the app
// status, support, Google web API, Flickr, image, document and radio hosts): one small HTTP server
// that loads its data from a JSON file and computes every answer from that data and from what
// clients have posted.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplacementServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern RELATIVE_TIME = Pattern.compile("now(?:([+-])(\\d+)([smhd]))?");
    private static final Pattern VERSION = Pattern.compile("v[12](-sandbox)?");
    /** Keys of the data's agencies that no model reads. */
    private static final List<String> AGENCY_SERVER_KEYS = Arrays.asList("shape", "approved", "state", "country", "personnel_statuses", "unit_legend");
    /** Settings keys that only the server sets. */
    private static final List<String> SERVER_SETTINGS = Arrays.asList("IsVerified", "VerifiedResponder");

    private final File dataFile;
    private final int port;
    private HttpServer http;
    private ExecutorService pool;
    private JsonObject data;
    private final Map<String, List<JsonObject>> recorded = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, byte[]> ticketAttachments = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int open;
    private int counter;
    private int tickets;

    /** What one device (device id = vrid) has posted. */
    private static final class Device {
        JsonObject settings;
        JsonObject appSettings;
        JsonObject duty;
        byte[] profileImage;
        final List<JsonObject> locations = new ArrayList<>();
        final Map<String, String> alertResponses = new LinkedHashMap<>();
        final Map<String, Integer> personnel = new HashMap<>();
        final Set<String> surveysClosed = new HashSet<>();
    }

    private static final class Req {
        String method;
        String uri;
        String base;
        Map<String, String> q = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        JsonElement json;
        boolean badBody;

        String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    private static final class Answer {
        final int status;
        final String type;
        final byte[] bytes;

        Answer(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public ReplacementServer(File data, int port) {
        this.dataFile = data;
        this.port = port;
        reset();
    }

    public static void main(String[] args) throws IOException {
        File file = new File(args.length > 0 ? args[0] : "stubs/server/data.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8321;
        new ReplacementServer(file, port).start();
        System.out.println("Replacement server on http://127.0.0.1:" + port + " with " + file);
    }

    public synchronized void start() throws IOException {
        if (http != null) {
            return;
        }
        // The JDK binds a server channel with SO_REUSEADDR set (non-Windows), so stop and start
        // in one JVM can bind the port again at once.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    /** Reloads the data file and forgets everything clients posted. */
    private synchronized void reset() {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + dataFile, e);
        }
        recorded.clear();
        devices.clear();
        ticketAttachments.clear();
        requests.clear();
        counter = 0;
        tickets = 0;
    }

    /**
     * The requests received on a path, oldest first: a POST's JSON body (its query parameters
     * other than apikey, if any, under "_query"), a GET's query parameters. API paths are named
     * without the /sub/vN prefix ("/settings", "/incidents/1001"), the others as the app's
     * service names them
     * ("/application_status", "/create-support-ticket", "/maps/api/streetview/metadata",
     * "/?method=flickr.people.findByUsername", "/radio/BFP02.mp3").
     */
    public synchronized List<JsonObject> recorded(String path) {
        return new ArrayList<>(recorded.getOrDefault(path, new ArrayList<>()));
    }

    /** Every request received, oldest first, as its method and URI ("GET /api/v1/settings?deviceid=..."). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** How many requests the server has taken and not yet answered. */
    public synchronized int open() {
        return open;
    }

    /** The loaded data itself: a change made to it shows in the next answers. */
    public synchronized JsonObject data() {
        return data;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        synchronized (this) {
            open++;
        }
        try {
            answer(ex);
        } finally {
            synchronized (this) {
                open--;
            }
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            Req r = parse(ex);
            synchronized (this) {
                requests.add(r.method + " " + r.uri);
                answer = route(r, ex.getRequestURI().getPath());
            }
        } catch (Fail f) {
            answer = error(f.status, f.getMessage());
        } catch (RuntimeException e) {
            answer = error(500, String.valueOf(e));
        }
        if (System.getProperty("server.log") != null) {
            System.err.println("[server] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + answer.status);
        }
        ex.getResponseHeaders().set("Content-Type", answer.type);
        ex.sendResponseHeaders(answer.status, answer.bytes.length == 0 ? -1 : answer.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer.bytes);
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.uri = ex.getRequestURI().toString();
        ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
        String host = r.header("Host");
        r.base = "http://" + (host != null ? host : "127.0.0.1:" + port);
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                r.q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!body.isBlank()) {
            try {
                r.json = JsonParser.parseString(body);
            } catch (RuntimeException e) {
                r.badBody = true;
            }
        }
        return r;
    }

    private static Answer json(int status, JsonElement body) {
        return new Answer(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Answer json(JsonElement body) {
        return json(200, body);
    }

    private static Answer error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("StatusCode", status);
        o.addProperty("StatusDescription", message);
        return json(status, o);
    }

    private static Answer ok() {
        JsonObject o = new JsonObject();
        o.addProperty("StatusCode", "200");
        o.addProperty("StatusDescription", "OK");
        return json(o);
    }

    private void record(String key, Req r) {
        JsonObject rec = new JsonObject();
        if (r.json != null && r.json.isJsonObject()) {
            rec = r.json.getAsJsonObject().deepCopy();
            JsonObject query = queryObject(r);
            query.remove("apikey");
            if (query.size() > 0) {
                rec.add("_query", query);
            }
        } else {
            rec = queryObject(r);
        }
        recorded.computeIfAbsent(key, k -> new ArrayList<>()).add(rec);
    }

    private static JsonObject queryObject(Req r) {
        JsonObject o = new JsonObject();
        r.q.forEach(o::addProperty);
        return o;
    }

    /** The JSON object body of a POST, or 400. */
    private static JsonObject body(Req r) {
        if (r.badBody || r.json == null || !r.json.isJsonObject()) {
            throw new Fail(400, "The request body must be a JSON object");
        }
        return r.json.getAsJsonObject();
    }

    private static String param(Req r, String name) {
        String v = r.q.get(name);
        if (v == null || v.isEmpty()) {
            throw new Fail(400, "Missing parameter: " + name);
        }
        return v;
    }

    private static String field(JsonObject body, String name) {
        String v = str(body, name);
        if (v == null || v.trim().isEmpty()) {
            throw new Fail(400, "Missing field: " + name);
        }
        return v;
    }

    private static double number(String text, String name) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            throw new Fail(400, "Not a number: " + name);
        }
    }

    private static void method(Req r, String expected) {
        if (!r.method.equals(expected)) {
            throw new Fail(405, r.method + " is not allowed here");
        }
    }

    // ---------------------------------------------------------------- routing

    private Answer route(Req r, String path) {
        List<String> seg = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                seg.add(s);
            }
        }
        if (seg.size() >= 2 && VERSION.matcher(seg.get(1)).matches()) {
            return api(r, seg.get(1).endsWith("-sandbox"), seg.subList(2, seg.size()));
        }
        String first = seg.isEmpty() ? "" : seg.get(0);
        List<String> rest = seg.isEmpty() ? seg : seg.subList(1, seg.size());
        switch (first) {
            case "status":
                return status(r, rest);
            case "support":
                return support(r, rest);
            case "google":
                return google(r, String.join("/", rest));
            case "flickr":
                return flickr(r, rest);
            case "radio":
                return radio(r, rest);
            case "surveys":
                return surveyPage(r, rest);
            default:
                throw new Fail(404, "No such path: " + path);
        }
    }

    private Answer api(Req r, boolean sandbox, List<String> seg) {
        String rest = "/" + String.join("/", seg);
        boolean all = sandbox || "1".equals(r.q.get("reviewed"));
        String[] file = files().get(rest);
        if (file != null && r.method.equals("GET")) {
            // Image and document URLs carry the apikey; the PDF download sends no Basic header.
            checkAuth(r, sandbox, false);
            record(rest, r);
            return file(r, file);
        }
        checkAuth(r, sandbox, true);
        record(rest, r);
        String head = seg.isEmpty() ? "" : seg.get(0);
        boolean get = r.method.equals("GET");
        switch (head) {
            case "map_layers":
                method(r, "GET");
                return json(mapLayers(r, all));
            case "available_map_layers":
                method(r, "GET");
                return json(availableLayers(r));
            case "survey":
                method(r, "GET");
                return json(survey(r));
            case "incidents":
                method(r, "GET");
                return json(seg.size() > 1 ? incidentDetail(r, seg.get(1), all) : incidents(r, all));
            case "agencies":
                method(r, "GET");
                return json(seg.size() > 1 ? agencyOut(findAgency(seg.get(1), all), true, r.base) : agencies(r, all));
            case "agencyshape":
                method(r, "GET");
                return json(agencyShape(seg.size() > 1 ? seg.get(1) : "", all));
            case "searchagencies":
                method(r, "GET");
                return json(searchAgencies(r, all));
            case "app_settings":
                if (seg.size() < 2) {
                    throw new Fail(404, "Missing device id");
                }
                return json(get ? appSettings(seg.get(1)) : postAppSettings(r, seg.get(1)));
            case "settings":
                return get ? json(settings(r)) : json(postSettings(r));
            case "register_verified":
                method(r, "POST");
                return json(registerVerified(r));
            case "location":
                return get ? json(locations(r)) : postLocation(r);
            case "personnel_statuses":
                method(r, "GET");
                return json(personnelStatuses(r));
            case "personnel":
                method(r, "POST");
                return postPersonnel(r);
            case "aed":
                method(r, "GET");
                return json(aeds(r, all));
            case "unit_group_subscriptions":
                return json(get ? vrUser(param(r, "deviceid")) : postSubscription(r));
            case "unit_groups":
                method(r, "GET");
                return json(unitGroups(r));
            case "update_profile_image":
                method(r, "POST");
                return postProfileImage(r);
            case "profile_image":
                method(r, "GET");
                return profileImage(r);
            case "unit_legend":
                method(r, "GET");
                return json(unitLegend(r, all));
            case "cpr":
                method(r, "GET");
                return json(cpr(r, all));
            case "alert_response":
                method(r, "POST");
                return postAlertResponse(r);
            case "region_strings":
                method(r, "GET");
                return json(regionStrings(r));
            case "send_test_notification":
                method(r, "GET");
                return json(testNotification(r));
            case "heartbeat_settings":
                method(r, "GET");
                return json(data.getAsJsonObject("heartbeatSettings").deepCopy());
            case "live_incidents":
            case "recent_incidents":
                method(r, "GET");
                return json(firstVersionIncidents(r, head.equals("live_incidents"), all));
            case "cpr_incident":
                method(r, "GET");
                return json(firstVersionCprIncident(r, all));
            case "agency_aeds":
                method(r, "GET");
                return json(agencyAeds(r, all));
            default:
                JsonObject survey = surveyByResource(head);
                if (survey != null && seg.size() == 1) {
                    return json(get ? surveyFirstPage(r, survey) : surveyNextPage(r, survey));
                }
                throw new Fail(404, "No such API path: " + rest);
        }
    }

    private void checkAuth(Req r, boolean sandbox, boolean basicRequired) {
        JsonObject c = data.getAsJsonObject("credentials").getAsJsonObject(sandbox ? "sandbox" : "production");
        String key = r.q.get("apikey");
        JsonElement sandboxKeys = c.get("apikeys");
        if (key == null || key.isEmpty() || (!sandbox && !key.equals(str(c, "apikey")))
                || (sandbox && sandboxKeys != null && !sandboxKeys.getAsJsonArray().contains(new JsonPrimitive(key)))) {
            throw new Fail(401, "Missing or unknown apikey");
        }
        String auth = r.header("Authorization");
        if (auth == null && !basicRequired) {
            return;
        }
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (str(c, "user") + ":" + str(c, "password")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(auth)) {
            throw new Fail(401, "Missing or wrong Basic credentials");
        }
    }

    // ---------------------------------------------------------------- data helpers

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "1".equals(e.getAsString()) || "true".equalsIgnoreCase(e.getAsString()));
    }

    private static List<JsonObject> objects(JsonElement array) {
        List<JsonObject> list = new ArrayList<>();
        if (array != null && array.isJsonArray()) {
            for (JsonElement e : array.getAsJsonArray()) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    private List<JsonObject> list(String key) {
        return objects(data.get(key));
    }

    private static List<String> csv(String text) {
        List<String> out = new ArrayList<>();
        if (text != null) {
            for (String s : text.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    private double num(String key, double fallback) {
        JsonElement e = data.get(key);
        return e == null ? fallback : e.getAsDouble();
    }

    private static Instant time(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = RELATIVE_TIME.matcher(text);
        if (m.matches()) {
            Instant now = Instant.now();
            if (m.group(1) == null) {
                return now;
            }
            long amount = Long.parseLong(m.group(2)) * ("-".equals(m.group(1)) ? -1 : 1);
            switch (m.group(3)) {
                case "s":
                    return now.plusSeconds(amount);
                case "m":
                    return now.plus(Duration.ofMinutes(amount));
                case "h":
                    return now.plus(Duration.ofHours(amount));
                default:
                    return now.plus(Duration.ofDays(amount));
            }
        }
        try {
            return Instant.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A copy of data for an answer: relative times made absolute, {server} filled in. */
    private static JsonElement out(JsonElement e, String base) {
        if (e == null || e.isJsonNull()) {
            return e;
        }
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            e.getAsJsonObject().entrySet().forEach(en -> o.add(en.getKey(), out(en.getValue(), base)));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(x -> a.add(out(x, base)));
            return a;
        }
        if (e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            if (RELATIVE_TIME.matcher(s).matches()) {
                return new JsonPrimitive(ISO.format(time(s)));
            }
            return new JsonPrimitive(s.replace("{server}", base));
        }
        return e;
    }

    private static JsonObject outObject(JsonObject o, String base) {
        return out(o, base).getAsJsonObject();
    }

    private static double[] latLng(String text, String name) {
        String[] parts = text == null ? new String[0] : text.split(",");
        if (parts.length != 2) {
            throw new Fail(400, "Expected lat,lng in " + name);
        }
        return new double[]{number(parts[0], name), number(parts[1], name)};
    }

    /** Distance in metres (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Whether a GeoJSON Polygon or MultiPolygon holds the point. */
    private static boolean contains(JsonObject geometry, double lat, double lng) {
        if (geometry == null) {
            return false;
        }
        JsonArray coords = geometry.getAsJsonArray("coordinates");
        if ("MultiPolygon".equals(str(geometry, "type"))) {
            for (JsonElement polygon : coords) {
                if (polygonContains(polygon.getAsJsonArray(), lat, lng)) {
                    return true;
                }
            }
            return false;
        }
        return polygonContains(coords, lat, lng);
    }

    private static boolean polygonContains(JsonArray rings, double lat, double lng) {
        if (!ringContains(rings.get(0).getAsJsonArray(), lat, lng)) {
            return false;
        }
        for (int i = 1; i < rings.size(); i++) {
            if (ringContains(rings.get(i).getAsJsonArray(), lat, lng)) {
                return false;
            }
        }
        return true;
    }

    private static boolean ringContains(JsonArray ring, double lat, double lng) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double xi = ring.get(i).getAsJsonArray().get(0).getAsDouble(), yi = ring.get(i).getAsJsonArray().get(1).getAsDouble();
            double xj = ring.get(j).getAsJsonArray().get(0).getAsDouble(), yj = ring.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** south lat, north lat, west lng, east lng, or null when absent. */
    private static double[] viewport(Req r) {
        String v = r.q.get("viewport");
        if (v == null || v.isEmpty()) {
            return null;
        }
        String[] p = v.split(",");
        if (p.length != 4) {
            throw new Fail(400, "viewport must be south,north,west,east");
        }
        return new double[]{number(p[0], "viewport"), number(p[1], "viewport"), number(p[2], "viewport"), number(p[3], "viewport")};
    }

    private static boolean inViewport(double[] vp, String latLng) {
        if (vp == null) {
            return true;
        }
        double[] p = latLng(latLng, "LatitudeLongitude");
        return p[0] >= vp[0] && p[0] <= vp[1] && p[1] >= vp[2] && p[1] <= vp[3];
    }

    // ---------------------------------------------------------------- agencies

    private List<JsonObject> agencies(boolean all) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : list("agencies")) {
            if (all || bool(a, "approved")) {
                out.add(a);
            }
        }
        return out;
    }

    /** The agency with this agencyid, id or ogr_fid, or null. */
    private JsonObject agency(String id, boolean all) {
        for (JsonObject a : agencies(all)) {
            if (id.equals(str(a, "agencyid")) || id.equals(str(a, "id")) || id.equals(str(a, "ogr_fid"))) {
                return a;
            }
        }
        return null;
    }

    private JsonObject findAgency(String id, boolean all) {
        JsonObject a = agency(id, all);
        if (a == null) {
            throw new Fail(404, "No agency " + id);
        }
        return a;
    }

    private JsonObject agencyOut(JsonObject a, boolean geo, String base) {
        JsonObject o = outObject(a, base);
        AGENCY_SERVER_KEYS.forEach(o::remove);
        String id = str(a, "agencyid");
        o.addProperty("has_unit_legend", objects(a.get("unit_legend")).isEmpty() ? 0 : 1);
        boolean stations = false;
        for (JsonObject layer : list("mapLayers")) {
            for (JsonObject item : objects(layer.get("items"))) {
                stations |= "Stations".equals(str(layer, "Type")) && id.equals(str(item, "AgencyID"));
            }
        }
        o.addProperty("has_stations", stations ? 1 : 0);
        boolean groups = false;
        for (JsonObject g : list("unitGroups")) {
            groups |= id.equals(str(g, "agencyID"));
        }
        o.addProperty("has_unit_groups", groups ? 1 : 0);
        if (geo && a.has("shape")) {
            o.add("boundary", boundary(a.getAsJsonObject("shape")));
        }
        return o;
    }

    /** The bounding rectangle of a shape, as a GeoJSON Polygon. */
    private static JsonObject boundary(JsonObject shape) {
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        collectBounds(shape.get("coordinates"), b);
        JsonArray ring = new JsonArray();
        double[][] corners = {{b[0], b[1]}, {b[2], b[1]}, {b[2], b[3]}, {b[0], b[3]}, {b[0], b[1]}};
        for (double[] c : corners) {
            JsonArray p = new JsonArray();
            p.add(c[0]);
            p.add(c[1]);
            ring.add(p);
        }
        JsonArray coords = new JsonArray();
        coords.add(ring);
        JsonObject o = new JsonObject();
        o.addProperty("type", "Polygon");
        o.add("coordinates", coords);
        return o;
    }

    private static void collectBounds(JsonElement e, double[] b) {
        JsonArray a = e.getAsJsonArray();
        if (a.size() > 0 && a.get(0).isJsonPrimitive()) {
            b[0] = Math.min(b[0], a.get(0).getAsDouble());
            b[1] = Math.min(b[1], a.get(1).getAsDouble());
            b[2] = Math.max(b[2], a.get(0).getAsDouble());
            b[3] = Math.max(b[3], a.get(1).getAsDouble());
        } else {
            a.forEach(x -> collectBounds(x, b));
        }
    }

    private List<String> followed(String deviceId) {
        Device d = devices.get(deviceId);
        return d == null || d.settings == null ? new ArrayList<>() : csv(str(d.settings, "AgencyID"));
    }

    private JsonObject agencies(Req r, boolean all) {
        List<JsonObject> chosen = new ArrayList<>();
        boolean geo = "1".equals(r.q.get("geojson"));
        if (r.q.containsKey("coordinate")) {
            double[] p = latLng(param(r, "coordinate"), "coordinate");
            for (JsonObject a : agencies(all)) {
                if (contains(a.getAsJsonObject("shape"), p[0], p[1])) {
                    chosen.add(a);
                }
            }
        } else if (r.q.containsKey("deviceid")) {
            String deviceId = param(r, "deviceid");
            Device d = devices.get(deviceId);
            if (d == null || d.settings == null) {
                throw new Fail(400, "No settings for device " + deviceId);
            }
            for (String id : followed(deviceId)) {
                JsonObject a = agency(id, all);
                if (a != null) {
                    chosen.add(a);
                }
            }
        } else if (r.q.containsKey("agencyid")) {
            for (String id : csv(param(r, "agencyid"))) {
                JsonObject a = agency(id, all);
                if (a != null) {
                    chosen.add(a);
                }
            }
        } else {
            chosen.addAll(agencies(all));
        }
        JsonArray array = new JsonArray();
        chosen.forEach(a -> array.add(agencyOut(a, geo, r.base)));
        JsonObject o = new JsonObject();
        o.add("agencies", array);
        return o;
    }

    private JsonObject agencyShape(String ogrFid, boolean all) {
        for (JsonObject a : agencies(true)) {
            if (ogrFid.equals(str(a, "ogr_fid")) && (all || bool(a, "approved"))) {
                JsonObject shape = a.getAsJsonObject("shape");
                JsonObject o = new JsonObject();
                o.addProperty("type", str(shape, "type"));
                o.add("coordinates", shape.get("coordinates").deepCopy());
                o.addProperty("agencyId", str(a, "agencyid"));
                return o;
            }
        }
        throw new Fail(404, "No agency shape " + ogrFid);
    }

    private static String citiesOf(JsonObject a) {
        List<String> names = new ArrayList<>();
        objects(a.get("cities_served")).forEach(c -> names.add(str(c, "City").toUpperCase()));
        return String.join(", ", names);
    }

    private static JsonObject searchResult(String type, String title, String subTitle, String id) {
        JsonObject o = new JsonObject();
        o.addProperty("Type", type);
        o.addProperty("Display1", title);
        o.addProperty("Display2", subTitle);
        o.addProperty("id", id);
        return o;
    }

    private static JsonObject agencyResult(JsonObject a) {
        String state = str(a, "state");
        String title = str(a, "agencyname") + (state == null || state.isEmpty() ? "" : " [" + state + "]");
        return searchResult("Agency", title, citiesOf(a), str(a, "id"));
    }

    private JsonObject searchAgencies(Req r, boolean all) {
        List<JsonObject> results = new ArrayList<>();
        if ("1".equals(r.q.get("allagencies"))) {
            agencies(all).forEach(a -> results.add(agencyResult(a)));
        } else if (r.q.containsKey("deviceid")) {
            for (String id : followed(param(r, "deviceid"))) {
                JsonObject a = agency(id, all);
                if (a != null) {
                    results.add(agencyResult(a));
                }
            }
        } else {
            String token = param(r, "token").trim();
            if (token.startsWith("@")) {
                double[] p = latLng(token.substring(1), "token");
                for (JsonObject a : agencies(all)) {
                    if (contains(a.getAsJsonObject("shape"), p[0], p[1])) {
                        results.add(agencyResult(a));
                    }
                }
            } else {
                String t = token.toLowerCase();
                for (JsonObject a : agencies(all)) {
                    if ((str(a, "agencyname") + "|" + str(a, "short_agencyname") + "|" + str(a, "agency_initials")).toLowerCase().contains(t)) {
                        results.add(agencyResult(a));
                    }
                    for (JsonObject c : objects(a.get("cities_served"))) {
                        String city = str(c, "City");
                        if (city.toLowerCase().contains(t)) {
                            String state = str(a, "state");
                            String title = city + ", " + str(a, "country") + (state == null || state.isEmpty() ? "" : " [" + state + "]");
                            results.add(searchResult("City", title, str(a, "agencyname"), str(a, "id")));
                        }
                    }
                }
            }
        }
        results.sort(Comparator.comparing(o -> str(o, "Display1")));
        JsonArray array = new JsonArray();
        results.forEach(array::add);
        JsonObject o = new JsonObject();
        o.add("searchagencies", array);
        return o;
    }

    // ---------------------------------------------------------------- incidents

    private boolean closed(JsonObject incident) {
        return str(incident, "ClosedDateTime") != null;
    }

    private JsonObject incident(String id, boolean all) {
        for (JsonObject i : list("incidents")) {
            if (id.equals(str(i, "ID")) && agency(str(i, "AgencyID"), all) != null) {
                return i;
            }
        }
        return null;
    }

    private JsonObject verification(String deviceId, String agencyId) {
        Device d = deviceId == null ? null : devices.get(deviceId);
        if (d == null || d.settings == null) {
            return null;
        }
        for (JsonObject v : objects(d.settings.get("IsVerified"))) {
            if (agencyId.equals(str(v, "AgencyID"))) {
                return v;
            }
        }
        return null;
    }

    private JsonObject incidentOut(JsonObject incident, String deviceId, String base, boolean details) {
        JsonObject o = outObject(incident, base);
        o.remove("cprAlert");
        String agencyId = str(incident, "AgencyID");
        JsonObject agency = agency(agencyId, true);
        if (verification(deviceId, agencyId) == null) {
            o.remove("Personnel");
        } else {
            JsonArray personnel = o.has("Personnel") ? o.getAsJsonArray("Personnel") : new JsonArray();
            for (Map.Entry<String, Device> e : devices.entrySet()) {
                Integer statusId = e.getValue().personnel.get(agencyId + "|" + str(incident, "IncidentNumber"));
                JsonObject status = statusId == null ? null : personnelStatus(agency, statusId);
                if (status != null) {
                    JsonObject responder = e.getValue().settings == null ? null : e.getValue().settings.getAsJsonObject("VerifiedResponder");
                    JsonObject p = new JsonObject();
                    p.addProperty("PersonnelID", responder != null ? str(responder, "EEID") : e.getKey());
                    p.addProperty("PersonnelName", responder != null ? str(responder, "Name") : e.getKey());
                    p.addProperty("Label", str(status, "statusLabel"));
                    p.addProperty("PulsePointDispatchStatus", str(status, "statusDispatchCode"));
                    p.add("StatusSortOrder", status.get("statusSortOrder"));
                    p.addProperty("isUser", e.getKey().equals(deviceId) ? 1 : 0);
                    personnel.add(p);
                }
            }
            o.add("Personnel", personnel);
        }
        if (details) {
            JsonArray history = new JsonArray();
            String address = str(incident, "FullDisplayAddress");
            Instant received = time(str(incident, "CallReceivedDateTime"));
            for (JsonObject other : list("incidents")) {
                Instant when = time(str(other, "CallReceivedDateTime"));
                if (other != incident && address != null && address.equalsIgnoreCase(str(other, "FullDisplayAddress"))
                        && agencyId.equals(str(other, "AgencyID")) && when != null && received != null && when.isBefore(received)) {
                    JsonObject h = new JsonObject();
                    h.addProperty("ID", str(other, "ID"));
                    h.addProperty("PulsePointIncidentCallType", str(other, "PulsePointIncidentCallType"));
                    h.addProperty("CallReceivedDateTime", ISO.format(when));
                    history.add(h);
                }
            }
            o.add("LocationHistory", history);
        }
        return o;
    }

    private JsonObject incidentsAnswer(List<JsonObject> chosen, List<JsonObject> alerts, String deviceId, String base) {
        Comparator<JsonObject> newestFirst = Comparator.comparing((JsonObject i) -> time(str(i, "CallReceivedDateTime")),
                Comparator.nullsLast(Comparator.reverseOrder()));
        chosen.sort(newestFirst);
        JsonArray active = new JsonArray(), recent = new JsonArray(), alertArray = new JsonArray();
        for (JsonObject i : chosen) {
            (closed(i) ? recent : active).add(incidentOut(i, deviceId, base, false));
        }
        alerts.forEach(a -> alertArray.add(out(a, base)));
        JsonObject lists = new JsonObject();
        lists.add("active", active);
        lists.add("recent", recent);
        lists.add("alerts", alertArray);
        JsonObject o = new JsonObject();
        o.add("incidents", lists);
        return o;
    }

    private JsonObject incidents(Req r, boolean all) {
        List<JsonObject> chosen = new ArrayList<>();
        List<JsonObject> alerts = new ArrayList<>();
        String deviceId = r.q.get("vrid");
        if ("1".equals(r.q.get("onduty"))) {
            deviceId = param(r, "vrid");
            Set<String> units = new HashSet<>();
            for (JsonObject g : onDutyGroups(deviceId)) {
                g.getAsJsonArray("units").forEach(u -> units.add(str(g, "agencyID") + "|" + u.getAsString()));
            }
            for (JsonObject i : list("incidents")) {
                boolean match = false;
                for (JsonObject u : objects(i.get("Unit"))) {
                    match |= units.contains(str(i, "AgencyID") + "|" + str(u, "UnitID"));
                }
                if (match && agency(str(i, "AgencyID"), all) != null) {
                    chosen.add(i);
                }
            }
        } else {
            Set<String> ids = new HashSet<>();
            for (String id : csv(param(r, "agencyid"))) {
                JsonObject a = agency(id, all);
                if (a != null) {
                    ids.add(str(a, "agencyid"));
                }
            }
            for (JsonObject i : list("incidents")) {
                if (ids.contains(str(i, "AgencyID"))) {
                    chosen.add(i);
                }
            }
            for (JsonObject a : list("alerts")) {
                if (ids.contains(str(a, "AgencyID"))) {
                    alerts.add(a);
                }
            }
        }
        return incidentsAnswer(chosen, alerts, deviceId, r.base);
    }

    private JsonObject incidentDetail(Req r, String id, boolean all) {
        JsonObject i = incident(id, all);
        String agencyId = r.q.get("agencyid");
        if (i == null || (agencyId != null && !agencyId.isEmpty() && !csv(agencyId).contains(str(i, "AgencyID")))) {
            throw new Fail(404, "No incident " + id);
        }
        return incidentOut(i, r.q.get("vrid"), r.base, true);
    }

    private static JsonObject personnelStatus(JsonObject agency, int statusId) {
        for (JsonObject s : objects(agency == null ? null : agency.get("personnel_statuses"))) {
            if (s.get("statusID").getAsInt() == statusId) {
                return s;
            }
        }
        return null;
    }

    private JsonArray personnelStatuses(Req r) {
        JsonObject agency = findAgency(param(r, "agencyID"), true);
        if (verification(param(r, "vrid"), str(agency, "agencyid")) == null) {
            throw new Fail(403, "This device is not a verified responder of " + str(agency, "agencyid"));
        }
        JsonArray a = new JsonArray();
        objects(agency.get("personnel_statuses")).forEach(s -> a.add(s.deepCopy()));
        return a;
    }

    private Answer postPersonnel(Req r) {
        JsonObject b = body(r);
        String deviceId = field(b, "vrid");
        JsonObject agency = findAgency(field(b, "agencyID"), true);
        String agencyId = str(agency, "agencyid");
        String number = field(b, "incidentNumber");
        int statusId = (int) number(field(b, "agencyPersonnelStatusID"), "agencyPersonnelStatusID");
        boolean known = false;
        for (JsonObject i : list("incidents")) {
            known |= agencyId.equals(str(i, "AgencyID")) && number.equals(str(i, "IncidentNumber"));
        }
        if (!known) {
            throw new Fail(404, "No incident " + number + " at " + agencyId);
        }
        JsonObject verified = verification(deviceId, agencyId);
        if (verified == null || !bool(verified, "CanSetRespondingStatus")) {
            throw new Fail(403, "This device may not set a responding status at " + agencyId);
        }
        Device d = devices.get(deviceId);
        if (statusId == -1) {
            d.personnel.remove(agencyId + "|" + number);
        } else if (personnelStatus(agency, statusId) == null) {
            throw new Fail(400, "Unknown status " + statusId);
        } else {
            d.personnel.put(agencyId + "|" + number, statusId);
        }
        return ok();
    }

    // ---------------------------------------------------------------- CPR, AEDs, locations

    private JsonObject cpr(Req r, boolean all) {
        Device d = devices.get(param(r, "deviceid"));
        JsonArray array = new JsonArray();
        if (d != null) {
            boolean cprOn = d.settings != null && "1".equals(str(d.settings, "CPROption"));
            JsonObject last = d.locations.isEmpty() ? null : d.locations.get(0);
            for (JsonObject i : list("incidents")) {
                if (!bool(i, "cprAlert") || closed(i) || agency(str(i, "AgencyID"), all) == null) {
                    continue;
                }
                String response = d.alertResponses.get(str(i, "ID"));
                boolean near = cprOn && last != null && distance(last.get("LastLocationLatitude").getAsDouble(),
                        last.get("LastLocationLongitude").getAsDouble(), i.get("Latitude").getAsDouble(),
                        i.get("Longitude").getAsDouble()) <= num("cprAlertRadiusMeters", 1000);
                if ("1".equals(response) || (near && !"3".equals(response))) {
                    array.add(incidentOut(i, null, r.base, false));
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("incidents", array);
        return o;
    }

    private Answer postAlertResponse(Req r) {
        JsonObject b = body(r);
        String deviceId = field(b, "DeviceID");
        String incidentId = field(b, "CPRIncidentId");
        String code = field(b, "ResponseCode");
        if (!code.equals("1") && !code.equals("3")) {
            throw new Fail(400, "ResponseCode must be 1 or 3");
        }
        JsonObject i = incident(incidentId, true);
        if (i == null || !bool(i, "cprAlert")) {
            throw new Fail(404, "No CPR incident " + incidentId);
        }
        devices.computeIfAbsent(deviceId, k -> new Device()).alertResponses.put(incidentId, code);
        return ok();
    }

    private JsonObject aeds(Req r, boolean all) {
        JsonArray array = new JsonArray();
        if ("1".equals(r.q.get("allNearby"))) {
            JsonObject i = incident(param(r, "incidentid"), all);
            if (i == null) {
                throw new Fail(404, "No incident " + r.q.get("incidentid"));
            }
            double lat = i.get("Latitude").getAsDouble(), lng = i.get("Longitude").getAsDouble();
            List<JsonObject> near = new ArrayList<>();
            Map<JsonObject, Double> dist = new HashMap<>();
            for (JsonObject aed : list("aeds")) {
                double[] p = latLng(str(aed, "LatitudeLongitude"), "LatitudeLongitude");
                double m = distance(lat, lng, p[0], p[1]);
                if (!bool(aed, "pending") && m <= num("nearbyAEDRadiusMeters", 1500)) {
                    near.add(aed);
                    dist.put(aed, m);
                }
            }
            near.sort(Comparator.comparing(dist::get));
            for (JsonObject aed : near.subList(0, Math.min(near.size(), (int) num("nearbyAEDMax", 5)))) {
                JsonObject o = outObject(aed, r.base);
                o.remove("pending");
                o.add("Name", o.remove("AEDLocationName"));
                o.add("Description", o.remove("AEDLocationDescription"));
                JsonElement isPrivate = o.remove("AEDIsPrivate");
                o.addProperty("Private", isPrivate != null && isPrivate.getAsBoolean() ? "1" : "0");
                array.add(o);
            }
        } else {
            double[] vp = viewport(r);
            boolean pending = "1".equals(r.q.get("includepending"));
            for (JsonObject aed : list("aeds")) {
                if ((pending || !bool(aed, "pending")) && inViewport(vp, str(aed, "LatitudeLongitude"))) {
                    JsonObject o = outObject(aed, r.base);
                    o.remove("pending");
                    array.add(o);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("aeds", array);
        return o;
    }

    private Answer postLocation(Req r) {
        method(r, "POST");
        JsonObject b = body(r);
        String deviceId = field(b, "DeviceID");
        number(field(b, "LastLocationLatitude"), "LastLocationLatitude");
        number(field(b, "LastLocationLongitude"), "LastLocationLongitude");
        JsonObject stored = b.deepCopy();
        stored.addProperty("LastLocationDateTime", ISO.format(Instant.now()));
        List<JsonObject> list = devices.computeIfAbsent(deviceId, k -> new Device()).locations;
        list.add(0, stored);
        if (list.size() > 20) {
            list.remove(20);
        }
        return ok();
    }

    private JsonArray locations(Req r) {
        Device d = devices.get(param(r, "deviceid"));
        JsonArray a = new JsonArray();
        if (d != null) {
            d.locations.forEach(l -> a.add(l.deepCopy()));
        }
        return a;
    }

    // ---------------------------------------------------------------- settings

    private JsonObject settingsOut(Device d) {
        JsonObject o = d.settings.deepCopy();
        if (!o.has("AppVersion")) {
            o.addProperty("AppVersion", "");
        }
        if (!o.has("IsVerified")) {
            o.add("IsVerified", new JsonArray());
        }
        return o;
    }

    private JsonArray settings(Req r) {
        String deviceId = param(r, "deviceid");
        Device d = devices.get(deviceId);
        if (d == null || d.settings == null) {
            throw new Fail(400, "No settings for device " + deviceId);
        }
        JsonArray a = new JsonArray();
        a.add(settingsOut(d));
        return a;
    }

    private JsonObject postSettings(Req r) {
        method(r, "POST");
        JsonObject b = body(r);
        Device d = devices.computeIfAbsent(field(b, "DeviceID"), k -> new Device());
        if (d.settings == null) {
            d.settings = new JsonObject();
        }
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            if (!SERVER_SETTINGS.contains(e.getKey())) {
                d.settings.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return settingsOut(d);
    }

    private JsonObject registerVerified(Req r) {
        JsonObject b = body(r);
        String token = field(b, "Token");
        String deviceId = field(b, "DeviceID");
        JsonObject t = data.getAsJsonObject("vrTokens").getAsJsonObject(token);
        if (t == null) {
            throw new Fail(404, "Unknown registration token");
        }
        JsonObject agency = findAgency(str(t, "agencyid"), true);
        Device d = devices.computeIfAbsent(deviceId, k -> new Device());
        if (d.settings == null) {
            d.settings = new JsonObject();
            d.settings.addProperty("DeviceID", deviceId);
        }
        JsonArray verified = new JsonArray();
        for (JsonObject v : objects(d.settings.get("IsVerified"))) {
            if (!str(agency, "agencyid").equals(str(v, "AgencyID"))) {
                verified.add(v);
            }
        }
        JsonObject v = new JsonObject();
        v.addProperty("AgencyID", str(agency, "agencyid"));
        v.addProperty("AgencyName", str(agency, "agencyname"));
        v.addProperty("VRType", str(t, "vrType"));
        v.addProperty("CanSetRespondingStatus", bool(t, "canSetRespondingStatus"));
        verified.add(v);
        d.settings.add("IsVerified", verified);
        JsonObject responder = new JsonObject();
        responder.addProperty("EEID", str(t, "eeid"));
        responder.addProperty("Name", str(t, "name"));
        d.settings.add("VerifiedResponder", responder);
        return settingsOut(d);
    }

    private JsonObject appSettings(String deviceId) {
        Device d = devices.get(deviceId);
        if (d == null || d.appSettings == null) {
            throw new Fail(400, "No app settings for device " + deviceId);
        }
        return d.appSettings.deepCopy();
    }

    private JsonObject postAppSettings(Req r, String deviceId) {
        method(r, "POST");
        JsonObject b = body(r);
        Device d = devices.computeIfAbsent(deviceId, k -> new Device());
        JsonObject s = new JsonObject();
        s.addProperty("MyFeedAgencyIds", str(b, "MyFeedAgencyIds") == null ? "" : str(b, "MyFeedAgencyIds"));
        s.addProperty("MyFeedEnabled", bool(b, "MyFeedEnabled"));
        d.appSettings = s;
        return s.deepCopy();
    }

    // ---------------------------------------------------------------- verified responders

    private JsonObject unitGroup(String id) {
        for (JsonObject g : list("unitGroups")) {
            if (id.equals(str(g, "groupID"))) {
                return g;
            }
        }
        return null;
    }

    /** Ends a duty whose automatic end time has passed. */
    private void expireDuty(Device d) {
        String end = d == null || d.duty == null ? null : str(d.duty, "autoOffDutyDateTime");
        if (end != null) {
            try {
                if (LocalDateTime.parse(end).toInstant(ZoneOffset.UTC).isBefore(Instant.now())) {
                    d.duty.addProperty("onDuty", false);
                    d.duty.remove("autoOffDutyDateTime");
                }
            } catch (RuntimeException ignored) {
                // an unreadable end time never ends the duty
            }
        }
    }

    private List<JsonObject> onDutyGroups(String deviceId) {
        Device d = devices.get(deviceId);
        expireDuty(d);
        List<JsonObject> groups = new ArrayList<>();
        if (d != null && d.duty != null && bool(d.duty, "onDuty")) {
            d.duty.getAsJsonArray("groupIDs").forEach(id -> {
                JsonObject g = unitGroup(id.getAsString());
                if (g != null) {
                    groups.add(g);
                }
            });
        }
        return groups;
    }

    private JsonObject vrUser(String deviceId) {
        Device d = devices.get(deviceId);
        expireDuty(d);
        JsonObject o = new JsonObject();
        JsonArray groups = new JsonArray();
        if (d != null && d.duty != null) {
            d.duty.getAsJsonArray("groupIDs").forEach(id -> {
                JsonObject g = unitGroup(id.getAsString());
                if (g != null) {
                    groups.add(g.deepCopy());
                }
            });
            o.addProperty("onDuty", bool(d.duty, "onDuty"));
            if (d.duty.has("autoOffDutyDateTime")) {
                o.add("autoOffDutyDateTime", d.duty.get("autoOffDutyDateTime"));
            }
        } else {
            o.addProperty("onDuty", false);
        }
        o.add("groups", groups);
        return o;
    }

    private JsonObject postSubscription(Req r) {
        method(r, "POST");
        JsonObject b = body(r);
        String deviceId = field(b, "deviceID");
        Device d = devices.computeIfAbsent(deviceId, k -> new Device());
        JsonObject duty = new JsonObject();
        if (bool(b, "onDuty")) {
            JsonElement ids = b.get("groupIDs");
            if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) {
                throw new Fail(400, "Missing field: groupIDs");
            }
            JsonArray groupIds = new JsonArray();
            for (JsonElement id : ids.getAsJsonArray()) {
                if (unitGroup(id.getAsString()) == null) {
                    throw new Fail(400, "Unknown unit group " + id.getAsString());
                }
                groupIds.add(id.getAsString());
            }
            duty.add("groupIDs", groupIds);
            duty.addProperty("onDuty", true);
            if (str(b, "autoOffDutyDateTime") != null) {
                duty.addProperty("autoOffDutyDateTime", str(b, "autoOffDutyDateTime"));
            }
        } else {
            duty.add("groupIDs", d.duty != null ? d.duty.get("groupIDs") : new JsonArray());
            duty.addProperty("onDuty", false);
        }
        d.duty = duty;
        return vrUser(deviceId);
    }

    private JsonObject unitGroups(Req r) {
        List<String> agencyIds = csv(r.q.get("agencyids"));
        String token = r.q.get("token") == null ? "" : r.q.get("token").toLowerCase();
        JsonArray groups = new JsonArray();
        for (JsonObject g : list("unitGroups")) {
            boolean match = str(g, "groupLabel").toLowerCase().contains(token);
            for (JsonElement u : g.getAsJsonArray("units")) {
                match |= u.getAsString().toLowerCase().contains(token);
            }
            if (match && (agencyIds.isEmpty() || agencyIds.contains(str(g, "agencyID")))) {
                groups.add(g.deepCopy());
            }
        }
        JsonObject o = new JsonObject();
        o.add("groups", groups);
        return o;
    }

    private Answer postProfileImage(Req r) {
        JsonObject b = body(r);
        String deviceId = field(b, "deviceID");
        byte[] image = base64(field(b, "image"), "image");
        devices.computeIfAbsent(deviceId, k -> new Device()).profileImage = image;
        return ok();
    }

    private Answer profileImage(Req r) {
        Device d = devices.get(param(r, "deviceid"));
        if (d == null || d.profileImage == null) {
            throw new Fail(404, "No profile image");
        }
        return new Answer(200, imageType(d.profileImage), d.profileImage);
    }

    /** Decodes base64 with or without line breaks (Android's Base64.DEFAULT wraps lines). */
    private static byte[] base64(String text, String name) {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(text);
            if (bytes.length > 0) {
                return bytes;
            }
        } catch (IllegalArgumentException ignored) {
            // answered below
        }
        throw new Fail(400, name + " is not base64");
    }

    private static String imageType(byte[] bytes) {
        return bytes.length > 1 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 ? "image/jpeg" : "image/png";
    }

    private JsonObject unitLegend(Req r, boolean all) {
        JsonObject agency = findAgency(param(r, "agencyid"), all);
        JsonObject o = new JsonObject();
        o.add("UnitLegend", agency.has("unit_legend") ? out(agency.get("unit_legend"), r.base) : new JsonArray());
        return o;
    }

    // ---------------------------------------------------------------- map layers, region strings

    /** The listed layers, and for a device verified as a professional responder also the layers kept for them. */
    private JsonObject availableLayers(Req r) {
        Device d = devices.get(r.q.get("vrid"));
        boolean professional = false;
        for (JsonObject v : objects(d == null || d.settings == null ? null : d.settings.get("IsVerified"))) {
            professional |= "professional".equals(str(v, "VRType"));
        }
        JsonArray layers = new JsonArray();
        for (JsonObject layer : list("mapLayers")) {
            if (bool(layer, "listed") || (professional && bool(layer, "forProfessionalResponders"))) {
                JsonObject o = layer.deepCopy();
                o.remove("items");
                o.remove("listed");
                o.remove("forProfessionalResponders");
                layers.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("AvailableLayers", layers);
        return o;
    }

    private JsonObject mapLayers(Req r, boolean all) {
        double[] vp = viewport(r);
        List<String> agencyIds = csv(r.q.get("agencyid"));
        String incidentId = r.q.get("incidentid");
        JsonObject layers = new JsonObject();
        for (String name : csv(param(r, "layers"))) {
            for (JsonObject layer : list("mapLayers")) {
                if (!name.equalsIgnoreCase(str(layer, "Type"))) {
                    continue;
                }
                JsonArray items = new JsonArray();
                for (JsonObject item : objects(layer.get("items"))) {
                    boolean related = incidentId == null || incidentId.isEmpty() || !"Units".equals(str(layer, "Type"));
                    for (JsonObject rd : objects(item.get("RelatedData"))) {
                        related |= "Incident".equals(str(rd, "Type")) && str(rd, "ID").equals(incidentId);
                    }
                    if (related && inViewport(vp, str(item, "LatitudeLongitude")) && agency(str(item, "AgencyID"), all) != null
                            && (agencyIds.isEmpty() || agencyIds.contains(str(item, "AgencyID")))) {
                        items.add(out(item, r.base));
                    }
                }
                layers.add(str(layer, "Type"), items);
            }
        }
        JsonObject o = new JsonObject();
        o.add("Layers", layers);
        return o;
    }

    private JsonObject regionStrings(Req r) {
        double lat = number(param(r, "lat"), "lat"), lng = number(param(r, "lng"), "lng");
        JsonObject strings = new JsonObject();
        strings.addProperty("ETN", "");
        for (JsonObject region : list("regions")) {
            if (contains(region.getAsJsonObject("area"), lat, lng)) {
                strings.addProperty("ETN", str(region, "ETN"));
                break;
            }
        }
        JsonObject o = new JsonObject();
        o.add("RegionStrings", strings);
        return o;
    }

    // ---------------------------------------------------------------- surveys

    private JsonObject surveyByResource(String resource) {
        for (JsonObject s : list("surveys")) {
            if (resource.equals(str(s, "resource"))) {
                return s;
            }
        }
        return null;
    }

    private JsonObject survey(Req r) {
        Device d = devices.get(param(r, "deviceid"));
        JsonObject o = new JsonObject();
        List<JsonObject> surveys = list("surveys");
        if (d == null || surveys.isEmpty()) {
            return o;
        }
        for (Map.Entry<String, String> e : d.alertResponses.entrySet()) {
            JsonObject i = incident(e.getKey(), true);
            if ("1".equals(e.getValue()) && !d.surveysClosed.contains(e.getKey()) && i != null) {
                if ("1".equals(r.q.get("complete"))) {
                    d.surveysClosed.add(e.getKey());
                    return o;
                }
                String resource = str(surveys.get(0), "resource");
                o.addProperty("IncidentID", e.getKey());
                o.addProperty("FullDisplayAddress", str(i, "FullDisplayAddress"));
                o.addProperty("SurveyURL", r.base + "/surveys/" + resource + "?incidentid=" + e.getKey());
                o.addProperty("Survey", resource);
                return o;
            }
        }
        return o;
    }

    private static JsonObject page(JsonObject survey, String name) {
        JsonObject p = survey.getAsJsonObject("pages").getAsJsonObject(name);
        if (p == null) {
            throw new Fail(500, "Survey page " + name + " is missing in the data");
        }
        JsonObject o = new JsonObject();
        o.addProperty("Page", name);
        o.add("Questions", p.has("Questions") ? p.get("Questions").deepCopy() : new JsonArray());
        o.addProperty("SurveyComplete", bool(p, "SurveyComplete") ? "true" : "false");
        if (p.has("Message")) {
            o.add("Message", p.get("Message"));
        }
        return o;
    }

    private JsonObject surveyFirstPage(Req r, JsonObject survey) {
        param(r, "incidentid");
        param(r, "deviceid");
        return page(survey, str(survey, "firstPage"));
    }

    private JsonObject surveyNextPage(Req r, JsonObject survey) {
        String incidentId = param(r, "incidentid");
        String deviceId = param(r, "deviceid");
        JsonObject b = body(r);
        JsonObject current = survey.getAsJsonObject("pages").getAsJsonObject(field(b, "Page"));
        if (current == null) {
            throw new Fail(400, "Unknown survey page " + str(b, "Page"));
        }
        for (JsonObject q : objects(current.get("Questions"))) {
            if (bool(q, "IsRequired") && str(b, str(q, "ID")) == null) {
                throw new Fail(400, "Missing answer to " + str(q, "ID"));
            }
        }
        JsonObject next = current.getAsJsonObject("next");
        String target = next == null ? null : str(next, "*");
        if (next != null) {
            for (Map.Entry<String, JsonElement> e : next.entrySet()) {
                for (Map.Entry<String, JsonElement> answer : b.entrySet()) {
                    if (answer.getValue().isJsonPrimitive() && e.getKey().equals(answer.getValue().getAsString())) {
                        target = e.getValue().getAsString();
                    }
                }
            }
        }
        if (target == null) {
            throw new Fail(500, "Survey page " + str(b, "Page") + " has no next page in the data");
        }
        JsonObject p = page(survey, target);
        if ("true".equals(str(p, "SurveyComplete"))) {
            devices.computeIfAbsent(deviceId, k -> new Device()).surveysClosed.add(incidentId);
        }
        return p;
    }

    /** The page SurveyURL points at: the first questions, as plain HTML. */
    private Answer surveyPage(Req r, List<String> rest) {
        JsonObject survey = rest.isEmpty() ? null : surveyByResource(rest.get(0));
        if (survey == null) {
            throw new Fail(404, "No such survey");
        }
        StringBuilder html = new StringBuilder("<html><body><h1>Survey</h1><ol>");
        for (JsonObject q : objects(page(survey, str(survey, "firstPage")).get("Questions"))) {
            html.append("<li>").append(str(q, "Question").replace("<", "&lt;")).append("</li>");
        }
        html.append("</ol></body></html>");
        return new Answer(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- test notifications

    private JsonObject testNotification(Req r) {
        String deviceId = param(r, "device_id");
        String dryRun = param(r, "dry_run");
        String type = param(r, "type").toLowerCase();
        if (!Arrays.asList("cpr", "incident", "news").contains(type)) {
            throw new Fail(400, "type must be cpr, incident or news");
        }
        JsonObject o = new JsonObject();
        o.addProperty("Device ID", deviceId);
        o.addProperty("Notification Type", type);
        Device d = devices.get(deviceId);
        if (d == null || d.settings == null) {
            o.addProperty("message", "No settings are stored for this device.");
            return o;
        }
        JsonObject s = d.settings;
        int types = 0;
        for (String key : s.keySet()) {
            if (key.endsWith("Option") && !key.equals("CPROption") && !key.equals("NEWSOption") && !key.equals("CERTOption")
                    && !key.equals("DISASTEROption") && "1".equals(str(s, key))) {
                types++;
            }
        }
        o.addProperty("Platform", str(s, "DeviceType"));
        o.addProperty("Number Of Notification Types Enabled", String.valueOf(types));
        o.addProperty("Followed Agencies", str(s, "AgencyID") == null ? "" : str(s, "AgencyID"));
        o.addProperty("CPR Enabled", "1".equals(str(s, "CPROption")) ? "1" : "0");
        String token = str(s, "NotificationServiceID");
        o.addProperty("Notification Token From PulsePointDatabase", token == null ? "" : token);
        boolean notifyAgencies = !csv(str(s, "AgencyNotify")).isEmpty();
        String problem = null;
        if (token == null || token.isEmpty()) {
            problem = "No notification token is stored for this device.";
        } else if (type.equals("cpr") && !"1".equals(str(s, "CPROption"))) {
            problem = "CPR alerts are turned off for this device.";
        } else if (!type.equals("cpr") && !notifyAgencies) {
            problem = "No followed agency has notifications turned on.";
        } else if (type.equals("incident") && types == 0) {
            problem = "No incident notification types are turned on.";
        } else if (type.equals("news") && !"1".equals(str(s, "NEWSOption")) && !"1".equals(str(s, "CERTOption"))
                && !"1".equals(str(s, "DISASTEROption"))) {
            problem = "No agency alert notifications are turned on.";
        }
        if (problem != null) {
            o.addProperty("message", problem);
            return o;
        }
        JsonObject response = new JsonObject();
        response.addProperty("multicast_id", String.valueOf(7000000 + ++counter));
        response.addProperty("success", "1");
        response.addProperty("failure", "0");
        response.addProperty("canonical_ids", "0");
        o.add("response", response);
        o.addProperty("message", "true".equals(dryRun) ? "Test notification accepted (dry run)." : "Test notification sent.");
        return o;
    }

    // ---------------------------------------------------------------- the first version's API

    /** An incident as the first version reads it: the address in parts, the units with their status. */
    private static JsonObject firstVersionIncident(JsonObject incident, String base) {
        JsonObject i = outObject(incident, base);
        JsonObject o = new JsonObject();
        for (String k : Arrays.asList("ID", "PulsePointIncidentCallType", "Latitude", "Longitude", "CommonPlaceName",
                "CrossStreet1", "CrossStreet2", "CallReceivedDateTime", "ClosedDateTime")) {
            if (i.has(k)) {
                o.add(k, i.get(k));
            }
        }
        String address = str(i, "FullDisplayAddress");
        if (address != null) {
            String[] parts = address.split(",");
            String street = parts[0].trim();
            Matcher numbered = Pattern.compile("(\\d+)\\s+(.+)").matcher(street);
            String[] crossing = street.split("\\s*&\\s*");
            if (numbered.matches()) {
                o.addProperty("StreetNumber", numbered.group(1));
                o.addProperty("StreetName", numbered.group(2));
            } else if (crossing.length == 2) {
                o.addProperty("CrossStreet1", crossing[0]);
                o.addProperty("CrossStreet2", crossing[1]);
            } else {
                o.addProperty("StreetName", street);
            }
            if (parts.length > 1) {
                o.addProperty("CityOrLocality", parts[1].trim());
            }
        }
        JsonArray units = new JsonArray();
        for (JsonObject u : objects(i.get("Unit"))) {
            JsonObject unit = new JsonObject();
            unit.addProperty("UnitID", str(u, "UnitID"));
            unit.addProperty("PulsePointDispatchStatus", str(u, "PulsePointDispatchStatus"));
            units.add(unit);
        }
        o.add("Unit", units);
        return o;
    }

    /** The agency's open (live) or closed (recent) incidents, newest first. */
    private JsonObject firstVersionIncidents(Req r, boolean live, boolean all) {
        String agencyId = str(findAgency(param(r, "agencyid"), all), "agencyid");
        List<JsonObject> chosen = new ArrayList<>();
        for (JsonObject i : list("incidents")) {
            if (agencyId.equals(str(i, "AgencyID")) && closed(i) != live) {
                chosen.add(i);
            }
        }
        chosen.sort(Comparator.comparing((JsonObject i) -> time(str(i, "CallReceivedDateTime")),
                Comparator.nullsLast(Comparator.reverseOrder())));
        JsonArray array = new JsonArray();
        chosen.forEach(i -> array.add(firstVersionIncident(i, r.base)));
        JsonObject o = new JsonObject();
        o.add("incidents", array);
        return o;
    }

    /** One of the CPR incidents the device is alerted to (as /cpr lists them), or 404. */
    private JsonObject firstVersionCprIncident(Req r, boolean all) {
        String id = param(r, "incidentid");
        for (JsonObject alerted : objects(cpr(r, all).get("incidents"))) {
            if (id.equals(str(alerted, "ID"))) {
                JsonObject o = new JsonObject();
                o.add("incident", firstVersionIncident(incident(id, all), r.base));
                return o;
            }
        }
        throw new Fail(404, "No CPR alert " + id + " for this device");
    }

    /** The AEDs (not pending) inside the agency's shape. */
    private JsonObject agencyAeds(Req r, boolean all) {
        JsonObject agency = findAgency(param(r, "agencyid"), all);
        JsonArray array = new JsonArray();
        for (JsonObject aed : list("aeds")) {
            double[] p = latLng(str(aed, "LatitudeLongitude"), "LatitudeLongitude");
            if (!bool(aed, "pending") && contains(agency.getAsJsonObject("shape"), p[0], p[1])) {
                JsonObject o = new JsonObject();
                o.addProperty("Name", str(aed, "AEDLocationName"));
                o.addProperty("Description", str(aed, "AEDLocationDescription"));
                o.addProperty("LatitudeLongitude", str(aed, "LatitudeLongitude"));
                array.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("aeds", array);
        return o;
    }

    // ---------------------------------------------------------------- status and support hosts

    private static int leadingInt(String text) {
        Matcher m = Pattern.compile("^\\s*(\\d+)").matcher(text == null ? "" : text);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    private Answer status(Req r, List<String> rest) {
        if (!rest.equals(List.of("application_status"))) {
            throw new Fail(404, "No such status path");
        }
        record("/application_status", r);
        method(r, "POST");
        JsonObject b = body(r);
        field(b, "DeviceID");
        JsonObject s = data.getAsJsonObject("appStatus");
        JsonObject o = new JsonObject();
        String issue = str(s, "IssueType");
        int minimum = leadingInt(str(s, "minimumAppVersion"));
        int version = leadingInt(str(b, "AppVersion"));
        if (issue != null && !issue.equalsIgnoreCase("none")) {
            for (String k : Arrays.asList("IssueType", "Title", "Message", "StoreLink")) {
                o.addProperty(k, str(s, k));
            }
        } else if (version >= 0 && version < minimum) {
            o.addProperty("IssueType", "updateRequired");
            o.addProperty("Title", str(s, "updateTitle"));
            o.addProperty("Message", str(s, "updateMessage"));
            o.addProperty("StoreLink", str(s, "updateStoreLink"));
        } else {
            o.addProperty("IssueType", "none");
        }
        return json(o);
    }

    private Answer support(Req r, List<String> rest) {
        String path = "/" + String.join("/", rest);
        if (rest.size() == 2 && rest.get(0).equals("attachments")) {
            byte[] bytes = ticketAttachments.get(rest.get(1));
            if (bytes == null) {
                throw new Fail(404, "No such attachment");
            }
            return new Answer(200, imageType(bytes), bytes);
        }
        if (!data.getAsJsonObject("credentials").get("supportKey").getAsString().equals(r.header("x-api-key"))) {
            throw new Fail(401, "Missing or wrong x-api-key");
        }
        param(r, "appname");
        param(r, "platformname");
        record(path, r);
        switch (path) {
            case "/get-support-faqs": {
                method(r, "GET");
                if (r.q.get("appversion") == null) {
                    throw new Fail(400, "Missing parameter: appversion");
                }
                int app = leadingInt(r.q.get("appversion"));
                int platform = leadingInt(param(r, "platformversion"));
                JsonArray faqs = new JsonArray();
                for (JsonObject f : list("faqs")) {
                    JsonElement minApp = f.get("minAppVersion"), minPlatform = f.get("minPlatformVersion");
                    if ((minApp == null || app >= minApp.getAsInt()) && (minPlatform == null || platform >= minPlatform.getAsInt())) {
                        JsonObject o = new JsonObject();
                        o.addProperty("title", str(f, "title"));
                        o.addProperty("answer", str(f, "answer"));
                        faqs.add(o);
                    }
                }
                return json(faqs);
            }
            case "/create-support-ticket": {
                method(r, "POST");
                JsonObject b = body(r);
                if (!field(b, "email").contains("@")) {
                    throw new Fail(400, "email is not an e-mail address");
                }
                field(b, "subject");
                field(b, "description");
                String id = String.valueOf(++tickets);
                JsonObject o = new JsonObject();
                String attachment = str(b, "attachment");
                if (attachment == null) {
                    o.addProperty("message", "Ticket " + id + " created.");
                    return json(o);
                }
                byte[] bytes = base64(attachment, "attachment");
                ticketAttachments.put(id, bytes);
                JsonObject m = new JsonObject();
                m.addProperty("name", "screenshot-" + id + ".jpg");
                m.addProperty("creatorId", str(b, "deviceID"));
                m.addProperty("isPublic", "false");
                m.addProperty("createdTime", ISO.format(Instant.now()));
                m.addProperty("size", String.valueOf(bytes.length));
                m.addProperty("previewurl", r.base + "/support/attachments/" + id);
                m.addProperty("href", r.base + "/support/attachments/" + id);
                m.addProperty("id", id);
                o.add("message", m);
                return json(o);
            }
            default:
                throw new Fail(404, "No such support path: " + path);
        }
    }

    // ---------------------------------------------------------------- Google web APIs

    /** lat,lng of a "lat,lng" text or of an address the data knows, or null. */
    private double[] resolve(String location) {
        try {
            return latLng(location, "location");
        } catch (Fail notCoordinates) {
            for (JsonObject i : list("incidents")) {
                if (location.trim().equalsIgnoreCase(str(i, "FullDisplayAddress"))) {
                    return new double[]{i.get("Latitude").getAsDouble(), i.get("Longitude").getAsDouble()};
                }
            }
            return null;
        }
    }

    private JsonObject panorama(double[] p) {
        for (JsonObject pano : list("streetView")) {
            // A panorama is matched within a fixed 50 metres of the point, and a radius query
            // parameter is never read. Google's Street View service accepts such a parameter and
            // uses 50 metres only as its default.
            if (distance(p[0], p[1], pano.get("lat").getAsDouble(), pano.get("lng").getAsDouble()) <= 50) {
                return pano;
            }
        }
        return null;
    }

    private JsonObject panoramaById(String id) {
        for (JsonObject pano : list("streetView")) {
            if (id.equals(str(pano, "pano_id"))) {
                return pano;
            }
        }
        return null;
    }

    private Answer google(Req r, String path) {
        JsonObject o = new JsonObject();
        if (!data.getAsJsonObject("credentials").get("googleKey").getAsString().equals(r.q.get("key"))) {
            o.addProperty("status", "REQUEST_DENIED");
            o.addProperty("error_message", "The provided API key is invalid.");
            return json(403, o);
        }
        record("/" + path, r);
        switch (path) {
            case "maps/api/place/details/json": {
                String placeId = param(r, "placeid");
                JsonObject place = data.getAsJsonObject("places").getAsJsonObject(placeId);
                if (place == null) {
                    o.addProperty("status", "NOT_FOUND");
                    return json(o);
                }
                JsonObject result = new JsonObject();
                result.addProperty("place_id", placeId);
                // Only opening_hours.open_now is given. It comes from one opens/closes window in
                // the place's time zone, whatever the weekday. Google's place details result also
                // carries fields such as the name, geometry and weekly opening periods.
                if (place.has("opens")) {
                    LocalTime now = LocalTime.now(ZoneId.of(str(place, "timezone")));
                    String closes = str(place, "closes");
                    boolean open = !now.isBefore(LocalTime.parse(str(place, "opens")))
                            && (closes.equals("24:00") || now.isBefore(LocalTime.parse(closes)));
                    JsonObject hours = new JsonObject();
                    hours.addProperty("open_now", open);
                    result.add("opening_hours", hours);
                }
                o.addProperty("status", "OK");
                o.add("result", result);
                return json(o);
            }
            case "maps/api/streetview/metadata": {
                // A panorama is asked for by its id (pano) or by a location or address near it.
                String id = r.q.get("pano");
                double[] p = id != null ? null : resolve(param(r, "location"));
                JsonObject pano = id != null ? panoramaById(id) : p == null ? null : panorama(p);
                if (pano == null) {
                    o.addProperty("status", p == null && id == null ? "NOT_FOUND" : "ZERO_RESULTS");
                    return json(o);
                }
                o.addProperty("status", "OK");
                o.addProperty("pano_id", str(pano, "pano_id"));
                JsonObject location = new JsonObject();
                location.add("lat", pano.get("lat"));
                location.add("lng", pano.get("lng"));
                o.add("location", location);
                return json(o);
            }
            case "maps/api/streetview": {
                String[] size = param(r, "size").split("x");
                if (size.length != 2) {
                    throw new Fail(400, "size must be WIDTHxHEIGHT");
                }
                int w = Math.max(1, Math.min(640, (int) number(size[0], "size")));
                int h = Math.max(1, Math.min(640, (int) number(size[1], "size")));
                double[] p = resolve(param(r, "location"));
                JsonObject pano = p == null ? null : panorama(p);
                int colour = pano == null ? 0xE4E3DF : ServerMedia.colourOf(str(pano, "pano_id"));
                return new Answer(200, "image/png", ServerMedia.png(w, h, colour));
            }
            default:
                throw new Fail(404, "No such Google path: " + path);
        }
    }

    // ---------------------------------------------------------------- Flickr

    private String photoUrl(String base, JsonObject photo, String size) {
        return base + "/flickr/farm" + str(photo, "farm") + "/" + str(photo, "server") + "/" + str(photo, "id") + "_" + str(photo, "secret") + "_" + size + ".jpg";
    }

    private static JsonObject content(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("_content", text);
        return o;
    }

    private Answer flickr(Req r, List<String> rest) {
        if (!rest.isEmpty()) {
            return flickrPhoto(r, rest);
        }
        String method = param(r, "method");
        JsonObject o = new JsonObject();
        if (!data.getAsJsonObject("credentials").get("flickrKey").getAsString().equals(r.q.get("api_key"))) {
            o.addProperty("stat", "fail");
            o.addProperty("code", 100);
            o.addProperty("message", "Invalid API Key (Key not found)");
            return json(o);
        }
        if (!"json".equals(r.q.get("format")) || !"1".equals(r.q.get("nojsoncallback"))) {
            throw new Fail(400, "format=json and nojsoncallback=1 are required");
        }
        record("/?method=" + method, r);
        List<JsonObject> users = objects(data.getAsJsonObject("flickr").get("users"));
        switch (method) {
            case "flickr.people.findByUsername": {
                String name = param(r, "username");
                for (JsonObject u : users) {
                    if (name.equalsIgnoreCase(str(u, "username"))) {
                        JsonObject user = new JsonObject();
                        user.addProperty("id", str(u, "nsid"));
                        user.addProperty("nsid", str(u, "nsid"));
                        user.add("username", content(str(u, "username")));
                        o.add("user", user);
                        o.addProperty("stat", "ok");
                        return json(o);
                    }
                }
                break;
            }
            case "flickr.photosets.getList": {
                String userId = param(r, "user_id");
                for (JsonObject u : users) {
                    if (userId.equals(str(u, "nsid"))) {
                        JsonArray sets = new JsonArray();
                        for (JsonObject album : objects(u.get("albums"))) {
                            JsonObject s = new JsonObject();
                            for (String k : Arrays.asList("id", "primary", "secret", "server", "farm")) {
                                s.addProperty(k, str(album, k));
                            }
                            s.addProperty("photos", album.getAsJsonArray("photos").size());
                            s.add("title", content(str(album, "title")));
                            s.add("description", content(str(album, "description")));
                            sets.add(s);
                        }
                        JsonObject photosets = new JsonObject();
                        // Every album of the user goes into one page, and page and per_page are
                        // not read. Flickr splits long lists into pages.
                        photosets.addProperty("page", 1);
                        photosets.addProperty("pages", 1);
                        photosets.addProperty("perpage", sets.size());
                        photosets.addProperty("total", sets.size());
                        photosets.add("photoset", sets);
                        o.add("photosets", photosets);
                        o.addProperty("stat", "ok");
                        return json(o);
                    }
                }
                break;
            }
            case "flickr.photosets.getPhotos": {
                String setId = param(r, "photoset_id");
                for (JsonObject u : users) {
                    for (JsonObject album : objects(u.get("albums"))) {
                        if (setId.equals(str(album, "id"))) {
                            JsonArray photos = new JsonArray();
                            for (JsonObject photo : objects(album.get("photos"))) {
                                JsonObject p = photo.deepCopy();
                                p.addProperty("isprimary", str(photo, "id").equals(str(album, "primary")) ? "1" : "0");
                                // url_sq and url_m are added to every photo and point at this
                                // server. Flickr adds url_ fields only for the sizes named in an
                                // extras parameter.
                                p.addProperty("url_sq", photoUrl(r.base, photo, "s"));
                                p.addProperty("url_m", photoUrl(r.base, photo, "m"));
                                photos.add(p);
                            }
                            JsonObject set = new JsonObject();
                            set.addProperty("id", setId);
                            set.addProperty("primary", str(album, "primary"));
                            set.addProperty("owner", str(u, "nsid"));
                            set.addProperty("ownername", str(u, "username"));
                            set.add("photo", photos);
                            set.addProperty("page", 1);
                            set.addProperty("pages", 1);
                            set.addProperty("total", photos.size());
                            set.addProperty("title", str(album, "title"));
                            o.add("photoset", set);
                            o.addProperty("stat", "ok");
                            return json(o);
                        }
                    }
                }
                break;
            }
            default:
                o.addProperty("stat", "fail");
                o.addProperty("code", 112);
                o.addProperty("message", "Method \"" + method + "\" not found");
                return json(o);
        }
        // Each miss from the three known methods ends here with code 1 and the message Not found.
        // Flickr's own messages name what was missing, such as User not found or Photoset not
        // found.
        o.addProperty("stat", "fail");
        o.addProperty("code", 1);
        o.addProperty("message", "Not found");
        return json(o);
    }

    /** /flickr/farm{farm}/{server}/{id}_{secret}_{size}.jpg */
    private Answer flickrPhoto(Req r, List<String> rest) {
        Matcher m = Pattern.compile("(\\w+)_(\\w+)_(\\w)\\.jpg").matcher(rest.size() == 3 ? rest.get(2) : "");
        if (rest.size() == 3 && m.matches()) {
            for (JsonObject u : objects(data.getAsJsonObject("flickr").get("users"))) {
                for (JsonObject album : objects(u.get("albums"))) {
                    for (JsonObject photo : objects(album.get("photos"))) {
                        if (m.group(1).equals(str(photo, "id")) && m.group(2).equals(str(photo, "secret"))
                                && rest.get(0).equals("farm" + str(photo, "farm")) && rest.get(1).equals(str(photo, "server"))) {
                            record("/" + String.join("/", rest), r);
                            // The width comes from the size suffix and the height is always three
                            // quarters of it. For example, s and q both give 75 by 56 (75 * 3 / 4
                            // in ints), while Flickr serves s as a 75-pixel square and q as a
                            // 150-pixel square.
                            int w = "sq".contains(m.group(3)) ? 75 : m.group(3).equals("m") ? 240 : m.group(3).equals("b") ? 1024 : 500;
                            return new Answer(200, "image/jpeg", ServerMedia.jpeg(w, w * 3 / 4, ServerMedia.colourOf(str(photo, "id"))));
                        }
                    }
                }
            }
        }
        throw new Fail(404, "No such photo");
    }

    // ---------------------------------------------------------------- radio, images, documents

    private Answer radio(Req r, List<String> rest) {
        String name = rest.size() == 1 ? rest.get(0) : "";
        for (JsonObject a : list("agencies")) {
            String feeds = String.valueOf(a.get("live_radio")) + str(a, "livestreamurl");
            if (name.equals(str(a, "agencyid") + ".mp3") && feeds.contains("/radio/" + name)) {
                record("/radio/" + name, r);
                return new Answer(200, "audio/mpeg", ServerMedia.mp3Silence(10));
            }
        }
        throw new Fail(404, "No radio feed " + name);
    }

    /** API paths of the images and documents the data names: path -> {kind, title}. */
    private Map<String, String[]> files() {
        Map<String, String[]> files = new HashMap<>();
        for (JsonObject a : list("agencies")) {
            for (String k : Arrays.asList("agencyimage", "sponsorimage")) {
                addFile(files, str(a, k), str(a, "agencyname"));
            }
            addFile(files, "/agencyimage/" + str(a, "agencyid"), str(a, "agencyname"));
            addFile(files, "/agencyimage/" + str(a, "id"), str(a, "agencyname"));
        }
        for (JsonObject aed : list("aeds")) {
            addFile(files, str(aed, "AEDImage"), str(aed, "AEDLocationName"));
        }
        for (JsonObject layer : list("mapLayers")) {
            addFile(files, str(layer, "Image") + ".png", str(layer, "LocalizedName"));
            for (JsonObject item : objects(layer.get("items"))) {
                for (JsonObject att : objects(item.get("Attachments"))) {
                    String file = str(att, "File"), type = str(att, "Type");
                    if (file != null && type != null && !file.startsWith("https://")) {
                        String ext = type.contains("jpeg") || type.contains("jpg") ? ".jpg" : type.contains("png") ? ".png" : type.contains("pdf") ? ".pdf" : null;
                        if (ext != null) {
                            List<String> f = new ArrayList<>(Arrays.asList(ext.substring(1), str(att, "Name"), str(item, "ItemName")));
                            if (item.has("Info")) {
                                item.getAsJsonObject("Info").entrySet().forEach(e -> f.add(e.getKey() + ": " + e.getValue().getAsString()));
                            }
                            files.put(file + ext, f.toArray(new String[0]));
                        }
                    }
                }
            }
        }
        for (JsonObject i : list("incidents")) {
            for (JsonObject post : objects(i.get("Posts"))) {
                for (JsonObject att : objects(post.get("Attachments"))) {
                    addFile(files, str(att, "File"), str(post, "Message"));
                }
            }
        }
        if (data.has("images")) {
            data.getAsJsonArray("images").forEach(e -> addFile(files, e.getAsString(), e.getAsString()));
        }
        return files;
    }

    private static void addFile(Map<String, String[]> files, String path, String title) {
        if (path != null && path.startsWith("/")) {
            String lower = path.toLowerCase();
            files.put(path, new String[]{lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "jpg" : lower.endsWith(".pdf") ? "pdf" : "png", title, title});
        }
    }

    private Answer file(Req r, String[] file) {
        if (file[0].equals("pdf")) {
            List<String> lines = Arrays.asList("Pre-plan: " + file[2], "Served by the Zallenex replacement server.", "Generated " + ISO.format(Instant.now()));
            // A map-layer item's Info, if any, fills a second page.
            List<String> info = Arrays.asList(file).subList(3, file.length);
            return new Answer(200, "application/pdf", info.isEmpty() ? ServerMedia.pdf(file[1], lines) : ServerMedia.pdf(file[1], lines, info));
        }
        int h = size(r.q.get("y")), w = size(r.q.get("x"));
        int colour = ServerMedia.colourOf(r.uri.replaceAll("\\?.*", ""));
        return file[0].equals("jpg") ? new Answer(200, "image/jpeg", ServerMedia.jpeg(w, h, colour))
                : new Answer(200, "image/png", ServerMedia.png(w, h, colour));
    }

    private static int size(String text) {
        try {
            int v = Integer.parseInt(text);
            return v <= 0 ? 64 : Math.min(v, 1024);
        } catch (NumberFormatException e) {
            return 64;
        }
    }
}
