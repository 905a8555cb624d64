// Stand-in for the team API server (https://teamportal.example/api/team), which lies outside this project.
// It serves TeamApi's actions (login, ping, push_register, push_unregister, logout) over HTTPS with JSON,
// against the users in stubs/users.json, and logs each action to standard output.
// Run: java -cp <gson jar> stubs/TeamServer.java <PKCS12 keystore> <password> [port, 443]
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TeamServer {
    static JsonArray users;
    static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    static final Map<String, String> tokens = new ConcurrentHashMap<>();   // session -> push token
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        users = JsonParser.parseString(Files.readString(Path.of("stubs/users.json"))).getAsJsonArray();
        char[] pass = args[1].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/team", TeamServer::handle);
        server.start();
        System.out.println("listening on " + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        JsonObject reply;
        int status = 200;
        try {
            JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String action = str(req, "action");
            System.out.println(action + " " + req);
            reply = switch (action) {
                case "login" -> login(req);
                case "ping" -> ok(sessions.contains(str(req, "session")));
                case "push_register" -> {
                    String s = str(req, "session");
                    if (!sessions.contains(s) || str(req, "token").isEmpty()) yield ok(false);
                    tokens.put(s, str(req, "token"));
                    yield ok(true);
                }
                case "push_unregister" -> {
                    tokens.values().removeIf(str(req, "token")::equals);
                    yield ok(true);
                }
                case "logout" -> {
                    String s = str(req, "session");
                    tokens.remove(s);
                    yield ok(sessions.remove(s));
                }
                default -> fail("unknown_action");
            };
        } catch (RuntimeException e) {
            reply = fail("bad_request");
        }
        if (!reply.get("ok").getAsBoolean()) status = reply.has("code") && reply.get("code").getAsString().equals("inactive") ? 403 : 401;
        byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static JsonObject login(JsonObject req) {
        String who = str(req, "email").toLowerCase();
        JsonObject user = null;
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (who.equals(str(u, "email").toLowerCase()) || who.equals(str(u, "user").toLowerCase())) user = u;
        }
        if (user == null || !str(user, "password").equals(str(req, "password"))) return fail("invalid");
        if (!user.get("active").getAsBoolean()) return fail("inactive");
        JsonArray tenants = user.getAsJsonArray("tenants");
        JsonObject tenant = null;
        if (req.has("tenant_id")) {
            for (JsonElement t : tenants) if (t.getAsJsonObject().get("tenant_id").getAsInt() == req.get("tenant_id").getAsInt()) tenant = t.getAsJsonObject();
            if (tenant == null) return fail("invalid");
        } else if (tenants.size() > 1) {
            JsonObject r = ok(true);
            r.add("choose", tenants);
            return r;
        } else {
            tenant = tenants.get(0).getAsJsonObject();
        }
        byte[] id = new byte[24];
        random.nextBytes(id);
        String session = HexFormat.of().formatHex(id);
        sessions.add(session);
        String slug = str(tenant, "slug");
        JsonObject r = ok(true);
        r.addProperty("session", session);
        r.addProperty("slug", slug);
        r.add("tenant", named(str(tenant, "name")));
        r.add("staff", named(str(user, "name")));
        r.addProperty("app_url", "https://teamportal.example/" + slug + "/app");
        r.addProperty("cookie_name", "TEAM_SESSION");
        r.addProperty("must_change_pw", user.get("must_change_pw").getAsBoolean());
        return r;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static JsonObject named(String name) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        return o;
    }

    static JsonObject ok(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", ok);
        return o;
    }

    static JsonObject fail(String code) {
        JsonObject o = ok(false);
        o.addProperty("error", "");
        o.addProperty("code", code);
        return o;
    }
}
