// Stand-in of the app's backend (the api*.php?method=... endpoints), for the tests and the start:
// an in-process HTTP server on a free port, over an in-memory store seeded from stubs/server/seed.json.
package backend;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class Backend {
    /** An endpoint: what it answers is computed from the request and the store. */
    public interface Endpoint {
        Object answer(Req req) throws Exception;
    }

    public final Store store;
    public final String url;
    private final String seedFile;
    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, Endpoint> open = new HashMap<>();
    /** Issued tokens and the employee number each belongs to. */
    private final Map<String, String> tokens = new HashMap<>();

    public Backend(String seedFile) throws IOException {
        this.seedFile = seedFile;
        store = new Store(new JsonObject());
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4));
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        UsersApi.register(this);
        PlanScreensApi.register(this);
        CalendarApi.register(this);
        ClientsApi.register(this);
        PhyEvalApi.register(this);
        MessagesApi.register(this);
        PlansApi.register(this);
        TrainingApi.register(this);
        TasksApi.register(this);
        ClassesApi.register(this);
        RoomsApi.register(this);
        http.start();
    }

    /** An endpoint that needs the Bearer token of a signed-in employee. */
    public void on(String script, String method, Endpoint endpoint) {
        endpoints.put(script + "?" + method, endpoint);
    }

    /** The endpoint that needs a token registered under the script and method, or null: an area can hand on what isn't its own. */
    public Endpoint endpoint(String script, String method) {
        return endpoints.get(script + "?" + method);
    }

    /** An endpoint that needs no token. */
    public void open(String script, String method, Endpoint endpoint) {
        open.put(script + "?" + method, endpoint);
    }

    public synchronized String issueToken(String numFuncionario) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, numFuncionario);
        return token;
    }

    /** Back to the seed: the store as seed.json has it, and no tokens. */
    public synchronized void reset() throws IOException {
        store.db.keySet().clear();
        JsonParser.parseString(Files.readString(Paths.get(seedFile))).getAsJsonObject().entrySet().forEach(e -> store.db.add(e.getKey(), e.getValue()));
        tokens.clear();
    }

    /** The employee number a token was issued to; null when unknown. */
    public synchronized String employeeOf(String token) {
        return tokens.get(token);
    }

    /** Forgets every token, as when they expire: the next data request is answered {"status":401}. */
    public synchronized void dropTokens() {
        tokens.clear();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Req req = new Req(exchange);
            String script = exchange.getRequestURI().getPath().substring(1);
            String key = script + "?" + req.query.getOrDefault("method", "");
            Object answer;
            synchronized (this) {
                Endpoint endpoint = open.get(key);
                // A page under a path of its own ("FinishTask/...") is served by "FinishTask/*"
                if (endpoint == null && (endpoint = open.get(script + "?")) == null && (endpoint = open.get(script.replaceAll("/.*", "/*?"))) == null) {
                    endpoint = endpoints.get(key);
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    req.employee = auth == null ? null : tokens.get(auth.replace("Bearer ", ""));
                    if (endpoint != null && req.employee == null) endpoint = r -> Map.of("status", 401, "message", "Token inválido");
                }
                if (endpoint == null) {
                    code = 404;
                    answer = Map.of("status", 404, "message", "Sem método " + key);
                } else answer = endpoint.answer(req);
            }
            if (answer instanceof byte[]) {
                out = (byte[]) answer;
                type = "image/jpeg";
            } else if (answer instanceof String) {
                out = ((String) answer).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else out = new GsonBuilder().serializeNulls().create().toJson(answer).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = ("{\"status\":500,\"message\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    /** A request: query and form or JSON body parameters, and the employee of its token. */
    public static class Req {
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> form = new HashMap<>();
        public JsonObject json;
        public byte[] body;
        public String employee;
        public final String path;

        Req(HttpExchange exchange) throws IOException {
            parse(exchange.getRequestURI().getRawQuery(), query);
            path = exchange.getRequestURI().getPath().substring(1);
            body = exchange.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8).trim();
            // The app's shared client labels every body as JSON once a token is set: judge by the body itself
            if (text.startsWith("{")) json = JsonParser.parseString(text).getAsJsonObject();
            else if (!text.startsWith("[") && !text.isEmpty() && text.matches("[^\\s]*")) parse(text, form);
        }

        private static void parse(String raw, Map<String, String> into) {
            if (raw == null) return;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                String[] kv = pair.split("=", 2);
                into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }

        /** A parameter from the JSON body, the form or the query, in that order; null when absent. */
        public String p(String name) {
            if (json != null && json.has(name) && !json.get(name).isJsonNull()) {
                JsonElement value = json.get(name);
                return value.isJsonPrimitive() ? value.getAsString() : value.toString();
            }
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }
    }
}
