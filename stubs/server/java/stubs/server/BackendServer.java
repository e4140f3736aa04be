// Stand-in for the maker's back-end: registration (id and token), bad-state and crash reports,
// avatar upload and download. Plain JDK, bound to 127.0.0.1 only.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every answer is JSON with an int "code" (1 = ok):
 * <pre>
 * POST /user/register       JSON with "email" -> code, id, token, email, avatar (URL here), expire (epoch ms)
 * POST /user/badState       JSON report
 * POST /user/dumpFile       multipart: "data" (JSON report), "file"
 * POST /user/uploadHeadImg  multipart: "id", "token", "file" -> 1 stored, 2 token rejected, 0 no file
 * GET  /user/avatar/&lt;id&gt;     the stored avatar bytes (404 when none)
 * </pre>
 * Run alone: {@code java stubs/server/java/stubs/server/BackendServer.java [port]}, then set server.url
 * to the printed URL.
 */
public class BackendServer {

    /**
     * Runs a loopback HTTP server whose start() sends every /user/ request to handleUser, which
     * closes the exchange when done. GET avatar requests read avatarById; other paths read the
     * whole body and dispatch by path. register gives each new e-mail the next id counting from
     * 10000 and issues a fresh token and an expiry 30 days ahead, kept in maps that uploadHeadImg
     * checks before storing the file part found by parseMultipart. Registrations and reports pile
     * up in lists that callers read through the getters. getUrl(), which register also calls,
     * needs start() to have run.
     */
    private static final int DEFAULT_PORT = 8090;
    private static final long TOKEN_LIFE_MS = 30L * 24 * 3600 * 1000;
    private static final Pattern EMAIL = Pattern.compile("\"email\"\\s*:\\s*\"([^\"]*)\"");

    /**
     * One stored report: its JSON and, for a crash file, the file.
     */
    public static class Report {
        public final String data;
        public final String fileName;
        public final byte[] file;

        Report(String data, String fileName, byte[] file) {
            this.data = data;
            this.fileName = fileName;
            this.file = file;
        }
    }

    private HttpServer http;
    private final List<String> registrations = new CopyOnWriteArrayList<>();
    private final List<Report> reports = new CopyOnWriteArrayList<>();
    private final Map<String, String> idByEmail = new ConcurrentHashMap<>();
    private final Map<String, String> tokenById = new ConcurrentHashMap<>();
    private final Map<String, Long> expireById = new ConcurrentHashMap<>();
    private final Map<String, byte[]> avatarById = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Back-end stand-in: server.url=" + server.getUrl());
    }

    /**
     * port 0 picks a free port (see getUrl()).
     */
    public synchronized void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/user/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handleUser(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /**
     * The value for the server.url system property, e.g. "http://127.0.0.1:8090".
     */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * The JSON bodies of every registration received.
     */
    public List<String> getRegistrations() {
        return registrations;
    }

    /**
     * Bad-state and crash reports, in arrival order.
     */
    public List<Report> getReports() {
        return reports;
    }

    /**
     * The avatar stored for an account id, or null.
     */
    public byte[] getAvatar(String id) {
        return avatarById.get(id);
    }

    private void handleUser(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/user/avatar/") && "GET".equals(exchange.getRequestMethod())) {
            byte[] image = avatarById.get(path.substring("/user/avatar/".length()));
            if (image == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(200, image.length);
                exchange.getResponseBody().write(image);
            }
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String reply;
        switch (path) {
            case "/user/register":
                reply = register(new String(body, StandardCharsets.UTF_8));
                break;
            case "/user/badState":
                reports.add(new Report(new String(body, StandardCharsets.UTF_8), null, null));
                reply = "{\"code\":1}";
                break;
            case "/user/dumpFile": {
                Map<String, Part> parts = parseMultipart(body, contentType);
                Part file = parts.get("file");
                reports.add(new Report(parts.get("data").text(), file.fileName, file.bytes));
                reply = "{\"code\":1}";
                break;
            }
            case "/user/uploadHeadImg":
                reply = "{\"code\":" + uploadHeadImg(parseMultipart(body, contentType)) + "}";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                return;
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
    }

    /**
     * One id per e-mail; each registration issues a fresh token.
     */
    private String register(String json) {
        Matcher m = EMAIL.matcher(json);
        if (!m.find() || m.group(1).isEmpty()) {
            return "{\"code\":0}";
        }
        registrations.add(json);
        String email = m.group(1);
        String id = idByEmail.get(email);
        if (id == null) {
            id = String.valueOf(10000 + idByEmail.size());
            idByEmail.put(email, id);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        long expire = System.currentTimeMillis() + TOKEN_LIFE_MS;
        tokenById.put(id, token);
        expireById.put(id, expire);
        return "{\"code\":1,\"id\":\"" + id + "\",\"token\":\"" + token + "\",\"email\":\"" + email
                + "\",\"avatar\":\"" + getUrl() + "/user/avatar/" + id + "\",\"expire\":" + expire + "}";
    }

    private int uploadHeadImg(Map<String, Part> parts) {
        String id = parts.containsKey("id") ? parts.get("id").text() : null;
        String token = parts.containsKey("token") ? parts.get("token").text() : null;
        Long expire = id == null ? null : expireById.get(id);
        if (expire == null || expire < System.currentTimeMillis() || !tokenById.get(id).equals(token)) {
            return 2;
        }
        Part file = parts.get("file");
        if (file == null || file.bytes.length == 0) {
            return 0;
        }
        avatarById.put(id, file.bytes);
        return 1;
    }

    private static class Part {
        String fileName;
        byte[] bytes;

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * multipart/form-data parts by field name.
     */
    private static Map<String, Part> parseMultipart(byte[] body, String contentType) {
        Map<String, Part> parts = new HashMap<>();
        int b = contentType.indexOf("boundary=");
        byte[] delimiter = ("\r\n--" + contentType.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no leading CRLF: search from a virtual CRLF before the body.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headStart = start + delimiter.length + 2;   // after delimiter and CRLF
            int next = indexOf(data, delimiter, headStart);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(data, headStart, headEnd - headStart, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (name.find()) {
                    Part part = new Part();
                    part.fileName = fileName.find() ? fileName.group(1) : null;
                    part.bytes = new byte[next - headEnd - 4];
                    System.arraycopy(data, headEnd + 4, part.bytes, 0, part.bytes.length);
                    parts.put(name.group(1), part);
                }
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
