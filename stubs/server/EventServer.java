/*
 * STUB. Stands in for the event platform's server, which this code cannot have. A small working replacement on
 * the JDK's com.sun.net.httpserver: it loads the event's data from a JSON file given on its command line, keeps it
 * in memory and computes every answer from it. Each feature is one Handler registered in routes().
 *
 * Run: mvn -B -q test-compile exec:java@server [-Dserver.data=FILE] [-Dserver.port=N]
 * Tests start it in-process: EventServer.start(0, data) binds a free loopback port; point the app at getBaseUrl().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class EventServer {

    /** One request: the query string and a form body as one map of parameters. */
    public static final class Request {
        public final Map<String, String> params;

        Request(Map<String, String> params) {
            this.params = params;
        }

        public String param(String name) {
            return params.get(name);
        }

        public int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    /** One feature: answers a request from the server's data with a JSON value (JSONObject, JSONArray, String). */
    public interface Handler {
        Object handle(EventServer server, Request request) throws Exception;
    }

    /** The event's data: one JSON object whose arrays (registrants, ...) the handlers read and change. */
    public final JSONObject data;
    private final HttpServer http;

    private EventServer(int port, JSONObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        routes();
        http.start();
    }

    private void routes() {
        route("/leaderboard", new Leaderboard());
        route("/questions/add", Questions::add);
        route("/questions/get", Questions::get);
        route("/questions/answer", Questions::answer);
        route("/agenda", new Agenda(Agenda.Action.LIST));
        route("/agenda/add", new Agenda(Agenda.Action.ADD));
        route("/agenda/remove", new Agenda(Agenda.Action.REMOVE));
        route("/registration/register", new Agenda(Agenda.Action.REGISTER));
        route("/registration/unregister", new Agenda(Agenda.Action.UNREGISTER));
        route("/meeting/respond", new Meetings());
        route("/ratings", new Ratings(false));
        route("/ratings/submit", new Ratings(true));
        route("/feed/profile", new Feed("profile"));
        route("/feed/posts", new Feed("posts"));
        route("/feed/post", new Feed("post"));
        route("/feed/like", new Feed("like"));
        route("/feed/comments", new Feed("comments"));
        route("/feed/report", new Feed("report"));
    }

    private void route(String path, Handler handler) {
        http.createContext(path, exchange -> answer(exchange, handler));
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        int status = 200;
        Object result;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(body));
            synchronized (this) {
                result = handler.handle(this, new Request(params));
            }
        } catch (Exception e) {
            status = 400;
            result = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The array under {@code key}, created empty when missing so that changes to it are kept. */
    static JSONArray array(JSONObject object, String key) {
        try {
            if (!object.has(key)) object.put(key, new JSONArray());
            return object.getJSONArray(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The first row of {@code rows} whose {@code key} is {@code value}; null when there is none. */
    static JSONObject find(JSONArray rows, String key, String value) {
        for (int i = 0; rows != null && value != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && value.equals(row.optString(key, null))) return row;
        }
        return null;
    }

    /** Starts the server on loopback; port 0 takes a free port. */
    public static EventServer start(int port, JSONObject data) throws IOException {
        return new EventServer(port, data);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        String host = http.getAddress().getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Arguments: the data file (JSON), then the port (default 8080). */
    public static void main(String[] args) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        EventServer server = start(args.length > 1 ? Integer.parseInt(args[1]) : 8080, data);
        System.out.println("Event server stand-in on " + server.getBaseUrl());
        Thread.currentThread().join();
    }
}
