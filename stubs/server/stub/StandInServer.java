/*
 * Stand-in for the two servers the app talks to, which can't be had here: the fair's API (under
 * /api/app/) and the positioning service behind the AlriRex SDK (under /positioning/). Written from
 * the app's callers; its data is standin.json beside it, its assets the files under assets/. It
 * listens on 127.0.0.1 and does the work for real: it checks each API request's signature (401 on
 * a mismatch), pages lists, picks texts by the lang parameter, filters searches, stores feedback
 * and computes positions as the weighted centroid of the access points a Wi-Fi scan heard.
 */
package stub;

import com.alrirex.android.sdk._internal.SensorMessages;
import com.google.protobuf.nano.MessageNano;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer implements HttpHandler {

    public static final String API = "/api/app/";
    public static final String POSITIONING = "/positioning/";
    private static final int PAGE_SIZE = 10;

    private final HttpServer server;
    private final JSONObject data;
    private volatile String secret;
    /**
     * Each feedback form received, its fields by name.
     */
    public final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();
    /**
     * Answers a test gives in place of the stand-in's own, by API route, e.g. "exhibitors/112".
     */
    public final Map<String, JSONObject> answers = new ConcurrentHashMap<>();

    private StandInServer() throws IOException, JSONException {
        data = new JSONObject(new String(read(resource("standin.json")), StandardCharsets.UTF_8));
        secret = data.getString("secret");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public static StandInServer start() throws IOException, JSONException {
        return new StandInServer();
    }

    public void stop() {
        server.stop(0);
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + API;
    }

    public String positioningUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + POSITIONING;
    }

    /**
     * The key requests must be signed with; another one than the app's makes every request fail.
     */
    public void setSecret(String secret) {
        this.secret = secret;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery() != null ? exchange.getRequestURI().getRawQuery() : "";
            byte[] body = read(exchange.getRequestBody());
            Map<String, List<String>> params = parse(query);
            if (path.startsWith(POSITIONING)) {
                positioning(exchange, path.substring(POSITIONING.length()), params, body);
            } else if (path.startsWith(API + "assets/")) {
                asset(exchange, path.substring((API + "assets/").length()).replace("/", ""), param(params, "filename"));
            } else if (path.startsWith(API)) {
                String route = path.substring(API.length());
                String expected = signature(exchange.getRequestMethod(), route, query, body);
                if (!expected.equals(exchange.getRequestHeaders().getFirst("X-Signature"))) {
                    send(exchange, 401, new JSONObject().put("error", "bad signature"));
                } else {
                    JSONObject answer = answers.containsKey(route) ? answers.get(route)
                            : api(exchange.getRequestMethod(), route, params, body);
                    send(exchange, answer != null ? 200 : 404, answer != null ? answer : new JSONObject().put("error", "not found"));
                }
            } else {
                send(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0], "text/plain");
        }
    }

    /**
     * @return the hex HMAC-SHA256, under the secret, of method, path, query and body, each on its own line
     */
    private String signature(String method, String path, String query, byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update((method + "\n" + path + "\n" + query + "\n").getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject api(String method, String route, Map<String, List<String>> params, byte[] body)
            throws JSONException, IOException {
        String lang = param(params, "lang");
        String[] parts = route.split("/");
        String id = parts.length > 1 ? parts[1] : null;
        switch (parts[0]) {
            case "floorplan":
                return id == null ? floorplans() : floorplan(id);
            case "fairnews":
                if (id != null) {
                    JSONObject entry = find(data.getJSONArray("fairnews"), "ID", id);
                    return entry != null ? fairnews(entry, lang, true) : null;
                }
                JSONArray news = new JSONArray();
                for (JSONObject entry : objects(data.getJSONArray("fairnews"))) {
                    news.put(fairnews(entry, lang, false));
                }
                return page(news, start(params));
            case "programs":
                JSONArray programs = new JSONArray();
                for (JSONObject program : objects(data.getJSONArray("programs"))) {
                    programs.put(program(program, lang));
                }
                return page(programs, start(params));
            case "twitter":
                JSONArray tweets = new JSONArray();
                for (JSONObject tweet : objects(data.getJSONArray("tweets"))) {
                    tweets.put(tweet(tweet));
                }
                return page(tweets, start(params));
            case "exhibitors":
                JSONObject exhibitor = find(data.getJSONArray("exhibitors"), "FI_ID", id);
                return exhibitor != null ? exhibitorDetail(exhibitor, lang) : null;
            case "imprint":
                return new JSONObject().put("text", text(data.getJSONObject("imprint"), lang));
            case "settings":
                return settings(lang);
            case "search":
                return search(params, lang);
            case "feedback":
                if (!"POST".equals(method)) {
                    return null;
                }
                Map<String, String> form = new LinkedHashMap<>();
                for (Map.Entry<String, List<String>> field : parse(new String(body, StandardCharsets.UTF_8)).entrySet()) {
                    form.put(field.getKey(), field.getValue().get(0));
                }
                feedback.add(form);
                return new JSONObject();
            default:
                return null;
        }
    }

    private JSONObject floorplans() throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject plan : objects(data.getJSONArray("floorplans"))) {
            items.put(new JSONObject().put("id", plan.getInt("id")).put("title", plan.getString("title")));
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject floorplan(String id) throws JSONException {
        JSONObject plan = find(data.getJSONArray("floorplans"), "id", id);
        if (plan == null) {
            return null;
        }
        return new JSONObject()
                .put("image", new JSONObject().put("url", apiUrl() + "assets/plan?filename=" + plan.getString("image")))
                .put("areas", plan.getJSONArray("areas"))
                .put("iafid", plan.opt("iafid"));
    }

    /**
     * An entry in the given language: Titel and Text are null when the entry has none in it, and
     * the _alt fields hold the entry's own language.
     */
    private JSONObject fairnews(JSONObject entry, String lang, boolean detail) throws JSONException {
        String own = entry.getString("default_language");
        JSONObject exhibitor = find(data.getJSONArray("exhibitors"), "FI_ID", entry.getString("FI_ID"));
        JSONObject result = company(new JSONObject(), exhibitor)
                .put("ID", entry.getString("ID"))
                .put("default_language", own)
                .put("Titel", entry.getJSONObject("title").opt(lang))
                .put("Titel_alt", entry.getJSONObject("title").opt(own))
                .put("OnlyDate", entry.getString("date"));
        if (detail) {
            result.put("Text", entry.getJSONObject("text").opt(lang))
                    .put("Text_alt", entry.getJSONObject("text").opt(own))
                    .put("Logo", exhibitor.opt("Logo"))
                    .put("Bild", entry.opt("Bild"))
                    .put("PdfDoc", entry.opt("PdfDoc"))
                    .put("WordDoc", entry.opt("WordDoc"))
                    .put("Exhibitor", exhibitor(exhibitor, lang));
        }
        return result;
    }

    private static JSONObject company(JSONObject target, JSONObject exhibitor) throws JSONException {
        for (int i = 0; i < 3; i++) {
            target.put("Firma" + i, exhibitor.opt("Firma" + i));
        }
        return target;
    }

    /**
     * An exhibitor as lists show it: Land in the given language, Land_Alt and Land_de/Land_en.
     */
    private JSONObject exhibitor(JSONObject exhibitor, String lang) throws JSONException {
        JSONObject country = data.getJSONObject("countries").getJSONObject(exhibitor.getString("country"));
        int news = 0;
        for (JSONObject entry : objects(data.getJSONArray("fairnews"))) {
            news += entry.getInt("FI_ID") == exhibitor.getInt("FI_ID") ? 1 : 0;
        }
        JSONObject result = company(new JSONObject(), exhibitor)
                .put("FI_ID", exhibitor.getInt("FI_ID"))
                .put("Land", country.opt(lang))
                .put("Land_Alt", country.getString("de"))
                .put("Land_de", country.getString("de"))
                .put("Land_en", country.getString("en"))
                .put("fairnews_count", news);
        for (String field : new String[]{"Vorname", "Nachname", "Strasse", "Plz", "Ort", "Telefon", "Telefax",
                "EMail", "Internet", "hall", "Stand"}) {
            result.put(field, exhibitor.opt(field));
        }
        return result;
    }

    private JSONObject exhibitorDetail(JSONObject exhibitor, String lang) throws JSONException {
        JSONObject result = exhibitor(exhibitor, lang);
        JSONObject catalog = exhibitor.optJSONObject("catalog");
        result.put("Katalog", catalog != null ? catalog.opt(lang) : null)
                .put("Katalog_Alt", catalog != null ? catalog.opt("de") : null);
        JSONArray products = new JSONArray();
        JSONArray ids = exhibitor.getJSONArray("products");
        for (int i = 0; i < ids.length(); i++) {
            products.put(productGroup(find(data.getJSONArray("productgroups"), "id", ids.getString(i)), lang));
        }
        JSONArray news = new JSONArray();
        for (JSONObject entry : objects(data.getJSONArray("fairnews"))) {
            if (entry.getInt("FI_ID") == exhibitor.getInt("FI_ID")) {
                news.put(fairnews(entry, lang, false));
            }
        }
        return result.put("Products", products).put("Fairnews", news);
    }

    private static JSONObject productGroup(JSONObject group, String lang) throws JSONException {
        return new JSONObject().put("Nom_ID", group.getInt("id")).put("Nom_Nr", group.getString("number"))
                .put("Bezeichnung", text(group.getJSONObject("title"), lang));
    }

    private static JSONObject program(JSONObject program, String lang) throws JSONException {
        JSONObject events = new JSONObject();
        JSONObject days = program.getJSONObject("events");
        for (String day : keys(days)) {
            JSONArray list = new JSONArray();
            for (JSONObject event : objects(days.getJSONArray(day))) {
                list.put(new JSONObject().put("id", event.getInt("id"))
                        .put("title", text(event.getJSONObject("title"), lang))
                        .put("description", text(event.getJSONObject("description"), lang))
                        .put("start", event.getString("start")).put("end", event.getString("end")));
            }
            events.put(day, list);
        }
        return new JSONObject().put("id", program.getInt("id")).put("title", text(program.getJSONObject("title"), lang))
                .put("start", program.opt("start")).put("end", program.opt("end")).put("events", events);
    }

    private JSONObject tweet(JSONObject tweet) throws JSONException {
        JSONObject entities = new JSONObject();
        entities.put("hashtags", entities(tweet.getJSONArray("hashtags"), "text"));
        entities.put("urls", entities(tweet.getJSONArray("urls"), "url"));
        entities.put("user_mentions", entities(tweet.getJSONArray("mentions"), "screen_name"));
        return new JSONObject().put("id", tweet.getString("id")).put("user_screenname", tweet.getString("user_screenname"))
                .put("username", tweet.getString("username")).put("text", tweet.getString("text"))
                .put("profile_image", apiUrl() + "assets/profile?filename=" + tweet.getString("profile"))
                .put("created", tweet.getString("created")).put("entities", entities);
    }

    private static JSONArray entities(JSONArray values, String name) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < values.length(); i++) {
            result.put(new JSONObject().put(name, values.getString(i)));
        }
        return result;
    }

    private JSONObject settings(String lang) throws JSONException {
        JSONArray fields = new JSONArray();
        for (JSONObject field : objects(data.getJSONArray("search_fields"))) {
            JSONObject result = new JSONObject().put("type", field.getString("type")).put("title", field.getString("title"))
                    .put("name", text(field.getJSONObject("name"), lang));
            if ("select".equals(field.getString("type"))) {
                JSONArray options = new JSONArray();
                JSONObject countries = data.getJSONObject("countries");
                for (String code : keys(countries)) {
                    options.put(new JSONObject().put("value", code).put("title", text(countries.getJSONObject(code), lang)));
                }
                result.put("data", options);
            }
            fields.put(result);
        }
        JSONArray groups = new JSONArray();
        for (JSONObject group : objects(data.getJSONArray("productgroups"))) {
            groups.put(new JSONObject().put("id", group.getInt("id")).put("type", group.getString("type"))
                    .put("number", group.getString("number")).put("title", text(group.getJSONObject("title"), lang))
                    .put("level", group.getInt("level")));
        }
        return new JSONObject().put("suggested_search_fields_types", fields).put("productgroups_plain", groups);
    }

    /**
     * Exhibitors match every given filter: term (in the company name or one of its product
     * groups), country, stand and productgroups[] (any of them). Product groups match the term
     * or the productgroups[] ids; with neither, there are none.
     */
    private JSONObject search(Map<String, List<String>> params, String lang) throws JSONException {
        String term = param(params, "term") != null ? param(params, "term").toLowerCase(Locale.ROOT) : "";
        String country = param(params, "country");
        String stand = param(params, "stand");
        Set<Integer> groups = new HashSet<>();
        if (params.containsKey("productgroups[]")) {
            for (String group : params.get("productgroups[]")) {
                groups.add(Integer.parseInt(group));
            }
        }
        JSONArray exhibitors = new JSONArray();
        for (JSONObject exhibitor : objects(data.getJSONArray("exhibitors"))) {
            JSONArray products = exhibitor.getJSONArray("products");
            boolean inGroups = groups.isEmpty();
            String names = "";
            for (int i = 0; i < 3; i++) {
                names += exhibitor.isNull("Firma" + i) ? "" : " " + exhibitor.getString("Firma" + i);
            }
            for (int i = 0; i < products.length(); i++) {
                inGroups |= groups.contains(products.getInt(i));
                names += " " + text(find(data.getJSONArray("productgroups"), "id", products.getString(i)).getJSONObject("title"), lang);
            }
            if (inGroups && names.toLowerCase(Locale.ROOT).contains(term)
                    && (country == null || country.isEmpty() || country.equals(exhibitor.getString("country")))
                    && (stand == null || stand.equals(exhibitor.getString("Stand")))) {
                exhibitors.put(exhibitor(exhibitor, lang));
            }
        }
        JSONArray productGroups = new JSONArray();
        if (!term.isEmpty() || !groups.isEmpty()) {
            for (JSONObject group : objects(data.getJSONArray("productgroups"))) {
                String title = text(group.getJSONObject("title"), lang);
                if ("value".equals(group.getString("type")) && (groups.isEmpty() || groups.contains(group.getInt("id")))
                        && title.toLowerCase(Locale.ROOT).contains(term)) {
                    productGroups.put(productGroup(group, lang));
                }
            }
        }
        int start = start(params);
        return new JSONObject().put("exhibitors_total_count", exhibitors.length())
                .put("product_groups_total_count", productGroups.length())
                .put("exhibitors", page(exhibitors, start)).put("product_groups", page(productGroups, start));
    }

    private void positioning(HttpExchange exchange, String route, Map<String, List<String>> params, byte[] body)
            throws IOException, JSONException {
        JSONObject plans = data.getJSONObject("positioning");
        if (route.startsWith("floorplans/") && plans.has(route.substring("floorplans/".length()))) {
            JSONObject plan = plans.getJSONObject(route.substring("floorplans/".length()));
            JSONObject metadata = new JSONObject();
            for (String key : new String[]{"bitmapWidth", "bitmapHeight", "topLeft", "topRight", "bottomLeft"}) {
                metadata.put(key, plan.get(key));
            }
            send(exchange, 200, metadata);
        } else if (route.equals("locate") && plans.has(String.valueOf(param(params, "floorPlanId")))) {
            SensorMessages.SampleMessage sample = MessageNano.mergeFrom(new SensorMessages.SampleMessage(), body);
            JSONObject position = locate(plans.getJSONObject(param(params, "floorPlanId")).getJSONArray("accessPoints"), sample);
            send(exchange, position != null ? 200 : 422, position != null ? position : new JSONObject().put("error", "no known access point"));
        } else {
            send(exchange, 404, new JSONObject().put("error", "not found"));
        }
    }

    /**
     * The centroid of the known access points heard, each weighted by its signal power
     * (10^(dBm/10)); the accuracy is the weighted mean distance of those points from it, at least
     * one metre.
     */
    private static JSONObject locate(JSONArray accessPoints, SensorMessages.SampleMessage sample) throws JSONException {
        List<double[]> heard = new ArrayList<>();
        double total = 0;
        double latitude = 0;
        double longitude = 0;
        for (int i = 0; i < sample.payloadB.valuesA.length; i++) {
            String bssid = String.format("%012x", (long) sample.payloadB.valuesA[i]).replaceAll("(..)(?!$)", "$1:");
            JSONObject accessPoint = find(accessPoints, "bssid", bssid);
            if (accessPoint != null) {
                double weight = Math.pow(10, sample.packedValues[i] / 10.0);
                heard.add(new double[]{accessPoint.getDouble("latitude"), accessPoint.getDouble("longitude"), weight});
                total += weight;
                latitude += weight * accessPoint.getDouble("latitude");
                longitude += weight * accessPoint.getDouble("longitude");
            }
        }
        if (heard.isEmpty()) {
            return null;
        }
        latitude /= total;
        longitude /= total;
        double metersPerDegree = 6378137.0 * Math.PI / 180;
        double accuracy = 0;
        for (double[] point : heard) {
            double north = (point[0] - latitude) * metersPerDegree;
            double east = (point[1] - longitude) * metersPerDegree * Math.cos(Math.toRadians(latitude));
            accuracy += point[2] * Math.hypot(north, east) / total;
        }
        return new JSONObject().put("latitude", latitude).put("longitude", longitude).put("accuracy", Math.max(1, accuracy));
    }

    private void asset(HttpExchange exchange, String kind, String filename) throws IOException {
        InputStream in = filename == null || filename.contains("/") ? null : resource("assets/" + kind + "/" + filename);
        if (in == null) {
            send(exchange, 404, new byte[0], "text/plain");
        } else {
            String type = filename.endsWith(".png") ? "image/png" : filename.endsWith(".pdf") ? "application/pdf" : "application/msword";
            send(exchange, 200, read(in), type);
        }
    }

    private static JSONObject page(JSONArray all, int start) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = start; i < Math.min(all.length(), start + PAGE_SIZE); i++) {
            items.put(all.get(i));
        }
        JSONObject page = new JSONObject();
        if (start + PAGE_SIZE < all.length()) {
            page.put("next", start + PAGE_SIZE);
        }
        return new JSONObject().put("items_total_count", all.length()).put("items", items).put("page", page);
    }

    /**
     * A text in the language, or else in German.
     */
    private static String text(JSONObject texts, String lang) {
        return !texts.isNull(String.valueOf(lang)) ? texts.optString(lang) : texts.optString("de");
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (JSONObject object : objects(array)) {
            if (String.valueOf(object.opt(key)).equals(value)) {
                return object;
            }
        }
        return null;
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> it = object.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    private static int start(Map<String, List<String>> params) {
        return params.containsKey("start") ? Integer.parseInt(param(params, "start")) : 0;
    }

    private static String param(Map<String, List<String>> params, String name) {
        return params.containsKey(name) ? params.get(name).get(0) : null;
    }

    private static Map<String, List<String>> parse(String query) throws java.io.UnsupportedEncodingException {
        Map<String, List<String>> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
                params.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }

    private static InputStream resource(String name) {
        return StandInServer.class.getResourceAsStream("/" + name);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
