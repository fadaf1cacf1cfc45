// Stand-in for the LifeTime sync and update server: a small in-memory HTTPS server for localhost.
// Start: java stubs/SyncServer.java [port] [releases-dir]   (defaults 8443, stubs/releases)
// Sign-in codes are printed on the console in place of the mail. On first start it writes a
// self-signed certificate for localhost to stubs/keystore.p12 (password changeit), which clients trust.
// The update manifest is computed from the newest lifetime-<versionCode>.apk in the releases folder.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SyncServer {
    static final int MAX_SURVEY = 512 * 1024;
    static final SecureRandom random = new SecureRandom();
    static final Map<String, String[]> challenges = new HashMap<>(); // id -> {email, code}
    static final Map<String, String> accounts = new HashMap<>(); // email -> account id
    static final Map<String, String> emails = new HashMap<>(); // account id -> email
    static final Map<String, String> tokens = new HashMap<>(); // token -> account id
    static final Map<String, String> installations = new HashMap<>(); // heartbeat token -> account id
    static final Map<String, String> contacts = new HashMap<>(); // account id -> contact JSON
    static final Map<String, Survey> surveys = new HashMap<>();
    static File releases;

    static class Survey { long revision; String data; String updatedAt = Instant.now().toString(); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        releases = new File(args.length > 1 ? args[1] : "stubs/releases");
        File keystore = new File(System.getProperty("keystore", "stubs/keystore.p12"));
        if (!keystore.isFile()) {
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) { store.load(in, "changeit".toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "{\"error\":\"internal\"}");
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("SyncServer listening on https://localhost:" + port);
    }

    static synchronized void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/lifetime", "");
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        if (path.startsWith("/app/releases/")) { release(exchange, path.substring("/app/releases/".length())); return; }
        if (path.equals("/api/v1/auth/request-code") && method.equals("POST")) {
            String email = string(body, "email");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { error(exchange, 400); return; }
            String id = UUID.randomUUID().toString();
            String code = String.format("%06d", random.nextInt(1_000_000));
            challenges.put(id, new String[] {email.toLowerCase(), code});
            System.out.println("Login code for " + email + ": " + code);
            reply(exchange, 200, "{\"challenge_id\":\"" + id + "\"}");
            return;
        }
        if (path.equals("/api/v1/auth/verify-code") && method.equals("POST")) {
            String[] challenge = challenges.get(String.valueOf(string(body, "challenge_id")));
            if (challenge == null || !challenge[1].equals(string(body, "code"))) { error(exchange, 401); return; }
            challenges.remove(string(body, "challenge_id"));
            String account = accounts.computeIfAbsent(challenge[0], e -> UUID.randomUUID().toString());
            emails.put(account, challenge[0]);
            String token = UUID.randomUUID().toString();
            tokens.put(token, account);
            reply(exchange, 200, "{\"token\":\"" + token + "\",\"account_id\":\"" + account + "\"}");
            return;
        }
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        String token = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : null;
        String account = token == null ? null : tokens.get(token);
        if (path.equals("/api/v1/installations/heartbeat") && method.equals("POST")) {
            String device = exchange.getRequestHeaders().getFirst("X-Installation-Token");
            String owner = account != null ? account : device == null ? null : installations.get(device);
            if (owner == null) { error(exchange, 401); return; }
            if (string(body, "installation_id") == null) { error(exchange, 400); return; }
            String handed = device != null ? device : UUID.randomUUID().toString();
            installations.put(handed, owner);
            System.out.println("Heartbeat " + string(body, "installation_id") + " active=" + body.contains("\"user_active\":true"));
            reply(exchange, 200, "{\"heartbeat_token\":\"" + handed + "\"}");
            return;
        }
        if (account == null) { error(exchange, 401); return; }
        switch (method + " " + path) {
            case "POST /api/v1/auth/logout" -> { tokens.remove(token); reply(exchange, 204, null); }
            case "GET /api/v1/trusted-contact" -> reply(exchange, 200, contacts.getOrDefault(account, "{}"));
            case "PUT /api/v1/trusted-contact" -> {
                String email = string(body, "email");
                Matcher days = Pattern.compile("\"inactivity_days\"\\s*:\\s*(\\d+)").matcher(body);
                if (email == null || !email.matches("[^@\\s\"]+@[^@\\s\"]+") || email.equalsIgnoreCase(emails.get(account))
                    || !body.matches("(?s).*\"owner_consent\"\\s*:\\s*true.*") || !days.find()) { error(exchange, 400); return; }
                String contact = "{\"email\":\"" + email + "\",\"inactivity_days\":" + days.group(1) + ",\"owner_consent\":true}";
                contacts.put(account, contact);
                reply(exchange, 200, contact);
            }
            case "DELETE /api/v1/trusted-contact" -> { contacts.remove(account); reply(exchange, 204, null); }
            case "GET /api/v1/survey" -> {
                Survey survey = surveys.get(account);
                reply(exchange, 200, survey == null ? "{\"revision\":0,\"data\":null,\"updated_at\":null}"
                    : "{\"revision\":" + survey.revision + ",\"data\":" + survey.data + ",\"updated_at\":\"" + survey.updatedAt + "\"}");
            }
            case "PUT /api/v1/survey", "DELETE /api/v1/survey" -> {
                if (raw.length > MAX_SURVEY) { error(exchange, 413); return; }
                Survey survey = surveys.computeIfAbsent(account, a -> new Survey());
                Matcher base = Pattern.compile("\"base_revision\"\\s*:\\s*(\\d+)").matcher(body);
                if (!base.find()) { error(exchange, 400); return; }
                if (Long.parseLong(base.group(1)) != survey.revision) { error(exchange, 409); return; }
                survey.revision++;
                survey.updatedAt = Instant.now().toString();
                survey.data = method.equals("PUT") ? withoutKey(body, "base_revision") : "null";
                reply(exchange, 200, "{\"revision\":" + survey.revision + ",\"updated_at\":\"" + survey.updatedAt + "\"}");
            }
            case "GET /api/v1/survey/analysis" -> {
                Survey survey = surveys.get(account);
                if (survey == null || survey.data.equals("null")) { reply(exchange, 200, "{\"status\":\"no_survey\"}"); return; }
                Map<String, String> answers = answers(object(survey.data, "answers"));
                String snapshot = object(object(survey.data, "input_snapshot"), "survey");
                Map<String, String> used = answers(object(snapshot, "answers"));
                String forecast = object(survey.data, "forecast");
                Matcher fields = Pattern.compile("\"used_fields\"\\s*:\\s*\\[([^]]*)]").matcher(forecast == null ? "" : forecast);
                String usedFields = fields.find() ? fields.group(1) : "";
                long answered = answers.values().stream().filter(v -> !v.isBlank()).count();
                long counted = answers.entrySet().stream()
                    .filter(e -> !e.getValue().isBlank() && usedFields.contains("\"" + e.getKey() + "\"")).count();
                boolean matches = forecast != null && answers.equals(used);
                reply(exchange, 200, "{\"status\":\"ok\",\"answered_count\":" + answered + ",\"used_answer_count\":" + counted
                    + ",\"forecast_matches_current_answers\":" + matches + "}");
            }
            default -> error(exchange, 404);
        }
    }

    /** latest.json describes the newest lifetime-N.apk; other names are served as files. */
    static void release(HttpExchange exchange, String name) throws Exception {
        File[] apks = releases.listFiles((dir, file) -> file.matches("lifetime-\\d+\\.apk"));
        File newest = null;
        for (File apk : apks == null ? new File[0] : apks) if (newest == null || version(apk) > version(newest)) newest = apk;
        if (name.equals("latest.json")) {
            if (newest == null) { error(exchange, 404); return; }
            byte[] file = Files.readAllBytes(newest.toPath());
            String origin = "https://" + exchange.getRequestHeaders().getFirst("Host");
            String prefix = exchange.getRequestURI().getPath().replace("latest.json", "");
            reply(exchange, 200, "{\"versionCode\":" + version(newest) + ",\"versionName\":\"1." + version(newest)
                + "\",\"publishedAt\":\"" + Instant.ofEpochMilli(newest.lastModified()) + "\",\"releaseNotes\":[\"" + newest.getName()
                + "\"],\"size\":" + file.length + ",\"url\":\"" + origin + prefix + newest.getName() + "\",\"sha256\":\""
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file)) + "\"}");
            return;
        }
        File file = new File(releases, name);
        if (!name.matches("lifetime-\\d+\\.apk") || !file.isFile()) { error(exchange, 404); return; }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    static long version(File apk) { return Long.parseLong(apk.getName().replaceAll("\\D", "")); }

    static void error(HttpExchange exchange, int status) throws IOException {
        reply(exchange, status, "{\"error\":" + status + "}");
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        if (json == null) { exchange.sendResponseHeaders(status, -1); return; }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    // A minimal JSON reader: enough for the flat strings and nested objects that the app sends.

    /** The string value of a top-level key, unescaped, or null. */
    static String string(String json, String key) {
        int at = valueStart(json, key);
        if (at < 0 || json.charAt(at) != '"') return null;
        return unescape(json.substring(at + 1, end(json, at) - 1));
    }

    /** The raw text of a top-level object value, or null when absent or null. */
    static String object(String json, String key) {
        int at = json == null ? -1 : valueStart(json, key);
        if (at < 0 || json.charAt(at) != '{') return null;
        return json.substring(at, end(json, at));
    }

    /** The top-level string (or other scalar) values of an object, keyed by name. */
    static Map<String, String> answers(String json) {
        Map<String, String> out = new HashMap<>();
        if (json == null) return out;
        int i = 1;
        while (true) {
            while (i < json.length() && json.charAt(i) != '"' && json.charAt(i) != '}') i++;
            if (i >= json.length() || json.charAt(i) == '}') return out;
            int keyEnd = end(json, i);
            String key = unescape(json.substring(i + 1, keyEnd - 1));
            int value = skipSpace(json, json.indexOf(':', keyEnd) + 1);
            int valueEnd = end(json, value);
            String text = json.substring(value, valueEnd);
            out.put(key, text.startsWith("\"") ? unescape(text.substring(1, text.length() - 1)) : text);
            i = valueEnd;
        }
    }

    static String withoutKey(String json, String key) {
        int at = valueStart(json, key);
        if (at < 0) return json;
        int keyAt = json.lastIndexOf("\"" + key + "\"", at);
        int stop = end(json, at);
        String rest = json.substring(stop).replaceFirst("^\\s*,", "");
        String head = json.substring(0, keyAt);
        if (rest.trim().startsWith("}")) head = head.replaceFirst(",\\s*$", "");
        return head + rest;
    }

    /** Index of the value of a key at depth 1 of the object, or -1. */
    static int valueStart(String json, String key) {
        int depth = 0;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                int stop = end(json, i);
                if (depth == 1 && unescape(json.substring(i + 1, stop - 1)).equals(key)) {
                    int colon = skipSpace(json, stop);
                    if (colon < json.length() && json.charAt(colon) == ':') return skipSpace(json, colon + 1);
                }
                i = stop - 1;
            } else if (c == '{' || c == '[') depth++;
            else if (c == '}' || c == ']') depth--;
        }
        return -1;
    }

    static int skipSpace(String json, int i) {
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        return i;
    }

    /** The index just past the value that starts at i. */
    static int end(String json, int i) {
        char c = json.charAt(i);
        if (c == '"') {
            for (int j = i + 1; j < json.length(); j++) {
                if (json.charAt(j) == '\\') j++;
                else if (json.charAt(j) == '"') return j + 1;
            }
            return json.length();
        }
        if (c == '{' || c == '[') {
            int depth = 0;
            for (int j = i; j < json.length(); j++) {
                char d = json.charAt(j);
                if (d == '"') j = end(json, j) - 1;
                else if (d == '{' || d == '[') depth++;
                else if ((d == '}' || d == ']') && --depth == 0) return j + 1;
            }
            return json.length();
        }
        int j = i;
        while (j < json.length() && ",}] \n\r\t".indexOf(json.charAt(j)) < 0) j++;
        return j;
    }

    static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 >= text.length()) { out.append(c); continue; }
            char n = text.charAt(++i);
            switch (n) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> { out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16)); i += 4; }
                default -> out.append(n);
            }
        }
        return out.toString();
    }
}
