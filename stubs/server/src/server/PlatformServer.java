package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the platform's server, which can't be had: answers the calls the app's Api classes
 * make, from the seed content in seed.json and the state it keeps in memory. Start it alone with
 * {@code main [port]} (8080 by default), or in-process with {@link #start(int)}.
 */
public class PlatformServer {

    /** A route: answers one request from its arguments (query and form merged). */
    public interface Route {
        Object answer(Map<String, String> args) throws Exception;
    }

    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();
    private final Gson gson = new Gson();

    /** The seed content: categories, courses, packages, plans, exams, ads, messages... */
    public final JsonObject data;

    /** Clicks counted per ad id. */
    public final Map<String, Integer> adClicks = new ConcurrentHashMap<>();

    /** Exams taken: the scores per loginName + "/" + examId, in order. */
    public final Map<String, List<Integer>> examScores = new ConcurrentHashMap<>();

    /** Plans activated, as loginName + "/" + planId: only a paid order or a test's own call activates one. */
    public final Set<String> activatedPlans = ConcurrentHashMap.newKeySet();

    /** The courses, what users own and study, for tests to read and grant. */
    public CourseRoutes courses;

    /** Face checks: enrolled faces, real names, scan tokens. */
    public FaceRoutes face;

    /** Scan verification tokens and scan-to-log-in QRs. */
    public ScanRoutes scan;

    /** Messages and what each user has read. */
    public MessageRoutes messages;

    /** App configuration syncs and the account's own data. */
    public AppRoutes app;

    /** Titles, tags and job types chosen, per user. */
    public ProfileRoutes profile;

    /** The accounts, their passwords and image and SMS codes. */
    public UserRoutes users;

    /** Comments and favourites. */
    public CommentRoutes comments;

    /** The training plans, for tests to read. */
    public PlanRoutes plans;

    /** Orders, their payment and activation cards. */
    public final PaymentRoutes payment;

    /** Analytics the app reported, each the arguments of one report, with "kind" added. */
    public final List<Map<String, String>> analytics = new ArrayList<>();

    public PlatformServer(int port) throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(
                PlatformServer.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::handle);
        route("GET ad/ads", args -> ok("list", data.get("ads")));
        route("POST ad/count", args -> {
            adClicks.merge(args.get("adsId"), 1, Integer::sum);
            return ok();
        });
        for (String kind : new String[]{"page", "event", "login"}) {
            route("POST analytics/" + kind, args -> {
                Map<String, String> report = new HashMap<>(args);
                report.put("kind", kind);
                synchronized (analytics) {
                    analytics.add(report);
                }
                return ok();
            });
        }
        route("GET media/*", args -> media(args.get("path")));
        new PlanRoutes(this);
        new CourseRoutes(this);
        new FaceRoutes(this);
        new ScanRoutes(this);
        new ExamRoutes(this);
        payment = new PaymentRoutes(this);
        comments = new CommentRoutes(this);
        messages = new MessageRoutes(this);
        new HomeRoutes(this);
        new SearchRoutes(this);
        profile = new ProfileRoutes(this);
        new UserRoutes(this);
        app = new AppRoutes(this);
        route("GET h5/app/protocol.html", args -> page(data.getAsJsonObject("protocols").get(args.get("type")).getAsString()));
    }

    public static PlatformServer start(int port) throws IOException {
        PlatformServer server = new PlatformServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        PlatformServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Listening on http://127.0.0.1:" + server.port() + "/");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds or replaces the route for "METHOD path" (the path without its leading slash). */
    public void route(String key, Route route) {
        routes.put(key, route);
    }

    /** A success answer: status 0 and the given key/value pairs. */
    public static JsonObject ok(Object... pairs) {
        JsonObject answer = answer(0, "");
        for (int i = 0; i < pairs.length; i += 2) {
            answer.add((String) pairs[i], new Gson().toJsonTree(pairs[i + 1]));
        }
        return answer;
    }

    /** A business failure: the app shows message; status 2 means signed out. */
    public static JsonObject answer(int status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("message", message);
        return answer;
    }

    /** The bytes of a media file: 32 KiB made from its name, the same on every request. */
    public static byte[] media(String name) {
        byte[] bytes = new byte[32 * 1024];
        new java.util.Random(name.hashCode()).nextBytes(bytes);
        return bytes;
    }

    /** A plain H5 page. */
    public static String page(String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + body.split("\n")[0]
                + "</title></head><body><pre>" + body + "</pre></body></html>";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> args = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), args);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8), args);
        } else if (type != null && type.startsWith("application/json") && body.length > 0) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                args.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        }
        String path = exchange.getRequestURI().getPath().substring(1);
        args.put("path", path);
        args.put("host", "http://" + exchange.getRequestHeaders().getFirst("Host"));
        Route route = routes.get(exchange.getRequestMethod() + " " + path);
        if (route == null) {
            route = routes.get(exchange.getRequestMethod() + " " + path.substring(0, path.lastIndexOf('/') + 1) + "*");
        }
        int code = 200;
        String contentType = "application/json; charset=utf-8";
        String text = null;
        byte[] out = null;
        if (route == null) {
            code = 404;
            text = gson.toJson(answer(404, "Not Found"));
        } else {
            try {
                Object result = route.answer(args);
                if (result instanceof byte[]) {
                    contentType = "video/mp4";
                    out = (byte[]) result;
                } else if (result instanceof String) {
                    contentType = "text/html; charset=utf-8";
                    text = (String) result;
                } else {
                    text = gson.toJson(result);
                }
            } catch (Exception e) {
                code = 500;
                text = gson.toJson(answer(500, String.valueOf(e)));
            }
        }
        if (out == null) {
            out = text.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static void parse(String query, Map<String, String> args) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            args.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** The elements of a seed array as objects. */
    public List<JsonObject> list(String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(name)) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    /** The element of a seed array whose "id" is id, or null. */
    public JsonObject find(String name, String id) {
        for (JsonObject o : list(name)) {
            if (o.get("id").getAsString().equals(id)) {
                return o;
            }
        }
        return null;
    }

    /** The page of list that args ask for ("page", from 1), 10 a page. */
    public static <T> List<T> page(List<T> list, Map<String, String> args) {
        int from = Math.max(0, (Integer.parseInt(args.getOrDefault("page", "1")) - 1) * 10);
        return list.subList(Math.min(from, list.size()), Math.min(from + 10, list.size()));
    }

    /** An array of the given objects. */
    public static JsonArray array(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }
}
