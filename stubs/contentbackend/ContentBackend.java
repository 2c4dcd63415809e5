// Plain stand-in for the remote content server (sign-in, content API, scorm upload, licence),
// which can't be had. A small loopback HTTP server; every answer is computed from the request and
// the data folder:
//   clients.properties       oauth clients, id=secret (sign-in and content API alike)
//   users.txt                known users, lines "tc,name,surname,day,month,year" (learned ones appended)
//   curriculum/<grade>.db    curriculum databases
//   framework/...            the framework package (framework/FRAMEWORKFILES/version.json, ...)
//   lessonplans/<id>/...     lesson plan packages ("<code>/<version>/widgetinfo.json", ...)
//   scorm-uploads.txt        written: one line "lo<TAB>un<TAB>dm" per scorm upload
package contentbackend;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentBackend {
    private static final String NAME_PATTERN = "[A-Za-z0-9_-]+";
    private static final String[] FRAMEWORK_KEYS = {"ExternalWidgetFrameworkVersion",
            "WidgetFrameworkVersion", "PageFrameworkVersion", "QAFrameworkVersion"};
    private static final String[] USER_FIELDS = {"name", "surname", "birthday", "birthmonth", "birthyear"};

    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    // content API tokens: valid access tokens, and refresh token -> {clientId, access token}
    private final Set<String> accessTokens = new HashSet<>();
    private final Map<String, String[]> refreshTokens = new HashMap<>();

    private ContentBackend(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts serving dataDir on loopback; port 0 picks a free port. */
    public static ContentBackend start(File dataDir, int port) throws IOException {
        ContentBackend backend = new ContentBackend(dataDir, port);
        backend.server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ContentBackend dataDir [port]");
            System.exit(2);
        }
        ContentBackend backend = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8092);
        System.out.println("Content backend on http://localhost:" + backend.port() + " serving " + args[0]);
    }

    private record Answer(int status, String type, byte[] body) {
        static Answer text(int status, String text) {
            return new Answer(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Answer json(int status, Map<String, ?> values) {
            return new Answer(status, "application/json; charset=utf-8",
                    new Gson().toJson(values).getBytes(StandardCharsets.UTF_8));
        }

        static Answer error(int status, String key, String value) {
            return json(status, Map.of(key, value));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            answer = route(exchange);
        } catch (Exception e) {
            answer = Answer.text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type());
        exchange.sendResponseHeaders(answer.status(), answer.body().length == 0 ? -1 : answer.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body());
        }
    }

    private Answer route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        boolean get = exchange.getRequestMethod().equals("GET");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        if (post && !path.equals("/content/license")) {
            parseForm(body, params);
        }
        if (post && path.equals("/auth/oauth/token")) {
            return signIn(params);
        } else if (post && path.equals("/content/oauth/token")) {
            return issueContentToken(params);
        } else if (post && path.equals("/content/oauth/refresh")) {
            return refreshContentToken(params);
        } else if (post && path.equals("/content/license")) {
            // the licence server stand-in always refuses: any code but the success code "100"
            return Answer.json(200, new TreeMap<>(Map.of("code", "403", "reference", "")));
        } else if (post && path.equals("/content/license/key")) {
            return Answer.text(403, "licence refused");
        } else if (!path.startsWith("/content/curriculum/") && !path.startsWith("/content/export/")
                && !path.equals("/scorm")) {
            return Answer.text(404, "no such path: " + path);
        } else if (!isValidAccessToken(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return Answer.error(412, "error", "invalid_token");
        } else if (post && path.equals("/scorm")) {
            return recordScorm(params);
        } else if (post && path.equals("/content/export/playerVersion")) {
            return playerVersion(params);
        } else if (get && path.equals("/content/export/framework")) {
            return zip(new File(dataDir, "framework"), null);
        } else if (get && path.equals("/content/export/lessonPlan")) {
            String id = params.getOrDefault("id", "");
            File folder = new File(dataDir, "lessonplans/" + id);
            return id.matches(NAME_PATTERN) && folder.isDirectory()
                    ? zip(folder, null) : Answer.text(404, "unknown lesson plan: " + id);
        } else if (get && path.startsWith("/content/curriculum/")) {
            return curriculum(path.substring("/content/curriculum/".length()), params);
        }
        return Answer.text(405, "method not allowed: " + exchange.getRequestMethod() + " " + path);
    }

    // ---- sign-in (oauth server) ----

    private Answer signIn(Map<String, String> params) throws IOException {
        String tc = params.get("tc_no");
        if (!isClient(params.get("client_id"), params.get("client_secret"))) {
            return Answer.error(400, "code", "1001");
        } else if (!"tc_no".equals(params.get("grant_type")) || tc == null || tc.isEmpty()) {
            return Answer.error(400, "code", "1002");
        } else if (!tc.matches("\\d{11}")) {
            return Answer.error(400, "code", "1003");
        }
        Map<String, String> info = null;
        String infoText = params.getOrDefault("other_user_info", "").trim();
        if (!infoText.isEmpty() && !infoText.equals("null")) {
            try {
                info = parseObject(infoText);
            } catch (RuntimeException e) {
                return Answer.error(400, "code", "1005");
            }
            for (String field : USER_FIELDS) {
                String value = info.get(field) == null ? "" : info.get(field).trim();
                if (value.isEmpty() || value.contains(",") || value.contains("\n")) {
                    return Answer.error(400, "code", "1005");
                }
                info.put(field, value);
            }
            if (!isPastDate(info.get("birthday"), info.get("birthmonth"), info.get("birthyear"))) {
                return Answer.error(400, "code", "1006");
            }
        }
        String[] user = findUser(tc);
        if (user == null && info == null) {
            return Answer.error(400, "code", "1004");
        } else if (user != null && info != null && !(user[1].equalsIgnoreCase(info.get("name"))
                && user[2].equalsIgnoreCase(info.get("surname")))) {
            return Answer.error(400, "code", "1007");
        } else if (user == null) {
            learnUser(tc, info);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", newToken());
        answer.put("token_type", "bearer");
        answer.put("expires_in", 3600);
        return Answer.json(200, answer);
    }

    private static boolean isPastDate(String day, String month, String year) {
        try {
            return !LocalDate.of(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day))
                    .isAfter(LocalDate.now());
        } catch (NumberFormatException | DateTimeException e) {
            return false;
        }
    }

    /** The users.txt fields of tc, trimmed; null when unknown. */
    private synchronized String[] findUser(String tc) throws IOException {
        Path users = new File(dataDir, "users.txt").toPath();
        for (String line : Files.isRegularFile(users) ? Files.readAllLines(users) : List.<String>of()) {
            String[] fields = line.trim().split("\\s*,\\s*", -1);
            if (fields.length >= 3 && fields[0].equals(tc)) {
                return fields;
            }
        }
        return null;
    }

    private synchronized void learnUser(String tc, Map<String, String> info) throws IOException {
        StringBuilder line = new StringBuilder(tc);
        for (String field : USER_FIELDS) {
            line.append(',').append(info.get(field));
        }
        Path users = new File(dataDir, "users.txt").toPath();
        String existing = Files.isRegularFile(users) ? Files.readString(users) : "";
        line.insert(0, existing.isEmpty() || existing.endsWith("\n") ? "" : "\n").append('\n');
        Files.writeString(users, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // ---- content API tokens ----

    private synchronized Answer issueContentToken(Map<String, String> params) throws IOException {
        String clientId = params.get("clientId");
        if (!isClient(clientId, params.get("clientSecret"))) {
            return Answer.error(401, "error", "invalid_client");
        }
        return newTokenPair(clientId);
    }

    /** A new pair; the old access and refresh tokens stop being valid. */
    private synchronized Answer refreshContentToken(Map<String, String> params) throws IOException {
        String clientId = params.get("clientId");
        String refresh = params.getOrDefault("refreshToken", "");
        String[] old = refreshTokens.get(refresh);
        // refusals as text: the app's refresh handlers take a text failure body
        if (!isClient(clientId, params.get("clientSecret"))) {
            return Answer.text(401, "invalid_client");
        } else if (old == null || !old[0].equals(clientId)) {
            return Answer.text(401, "invalid_grant");
        }
        refreshTokens.remove(refresh);
        accessTokens.remove(old[1]);
        return newTokenPair(clientId);
    }

    private Answer newTokenPair(String clientId) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", newToken());
        answer.put("refresh_token", newToken());
        accessTokens.add((String) answer.get("access_token"));
        refreshTokens.put((String) answer.get("refresh_token"), new String[]{clientId, (String) answer.get("access_token")});
        return Answer.json(200, answer);
    }

    private synchronized boolean isValidAccessToken(String token) {
        return token != null && accessTokens.contains(token);
    }

    private boolean isClient(String id, String secret) throws IOException {
        File file = new File(dataDir, "clients.properties");
        if (id == null || secret == null || !file.isFile()) {
            return false;
        }
        Properties clients = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            clients.load(in);
        }
        return secret.equals(clients.getProperty(id));
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    // ---- content ----

    private Answer curriculum(String rest, Map<String, String> params) throws IOException {
        boolean checkSum = rest.endsWith("/checkSum");
        String grade = checkSum ? rest.substring(0, rest.length() - "/checkSum".length()) : rest;
        File db = new File(dataDir, "curriculum/" + grade + ".db");
        if (!grade.matches(NAME_PATTERN) || !db.isFile()) {
            return Answer.text(404, "unknown grade: " + grade);
        } else if (checkSum) {
            try {
                return Answer.text(200, hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(db.toPath()))));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        } else if ("true".equalsIgnoreCase(params.get("zip"))) {
            return zip(db, grade + ".db");
        }
        return new Answer(200, "application/octet-stream", Files.readAllBytes(db.toPath()));
    }

    /** A flat JSON object with its values as text; throws on anything else. */
    private static Map<String, String> parseObject(String text) {
        Map<String, String> values = new Gson().fromJson(text, new TypeToken<Map<String, String>>() { }.getType());
        if (values == null) {
            throw new IllegalArgumentException("no JSON object");
        }
        return values;
    }

    private Answer playerVersion(Map<String, String> params) throws IOException {
        File versionFile = new File(dataDir, "framework/FRAMEWORKFILES/version.json");
        if (!"framework".equals(params.get("code")) || !versionFile.isFile()) {
            return Answer.error(404, "error", "unknown module: " + params.get("code"));
        }
        Map<String, String> versions = parseObject(Files.readString(versionFile.toPath()));
        Map<String, Object> answer = new LinkedHashMap<>();
        for (String key : FRAMEWORK_KEYS) {
            if (versions.get(key) != null) {
                answer.put(key, versions.get(key));
            }
        }
        return Answer.json(200, answer);
    }

    /** Appends "lo TAB un TAB dm" (tabs, line breaks and backslashes escaped); "false" without lo or dm. */
    private synchronized Answer recordScorm(Map<String, String> params) throws IOException {
        String lo = params.getOrDefault("lo", "");
        String dm = params.getOrDefault("dm", "");
        if (lo.isEmpty() || dm.isEmpty()) {
            return Answer.text(200, "false");
        }
        StringBuilder line = new StringBuilder();
        for (String value : new String[]{lo, params.getOrDefault("un", ""), dm}) {
            line.append(line.length() == 0 ? "" : "\t").append(value.replace("\\", "\\\\")
                    .replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n"));
        }
        Files.writeString(new File(dataDir, "scorm-uploads.txt").toPath(), line.append('\n'),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return Answer.text(200, "true");
    }

    /** Zips one file under entryName, or every file under a folder with names relative to it. */
    private static Answer zip(File source, String entryName) throws IOException {
        Map<String, Path> entries = new TreeMap<>();
        if (entryName != null) {
            entries.put(entryName, source.toPath());
        } else if (source.isDirectory()) {
            try (Stream<Path> walk = Files.walk(source.toPath())) {
                walk.filter(Files::isRegularFile).forEach(file -> entries.put(
                        source.toPath().relativize(file).toString().replace(File.separatorChar, '/'), file));
            }
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buffer)) {
            for (Map.Entry<String, Path> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                Files.copy(entry.getValue(), zip);
                zip.closeEntry();
            }
        }
        return new Answer(200, "application/zip", buffer.toByteArray());
    }

    private static void parseForm(String text, Map<String, String> into) {
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (!key.isEmpty()) {
                into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }
}
