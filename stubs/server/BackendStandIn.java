/*
 * Stand-in for the app's own backend (app updates, APK download, quota and licence), which cannot be
 * had here. It serves the app's backend protocol (README.md) on 127.0.0.1 with the JDK's HTTP server:
 *   java stubs/server/BackendStandIn.java [--port 8718] [--apk FILE --version-code N --version-name V] [--clear-model-keys]
 * It stands in for the licence server too, so it never grants: quota consume is always refused and
 * status reports remaining 0. The AI model behind /api/model/* is not served.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class BackendStandIn {
    private static final String DOWNLOAD_PATH = "/download/app.apk";

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("--");
            options.put(args[i].replaceFirst("^--", ""), hasValue ? args[++i] : "true");
        }
        int port = Integer.parseInt(options.getOrDefault("port", "8718"));
        String apk = options.get("apk");
        int versionCode = Integer.parseInt(options.getOrDefault("version-code", "0"));
        String versionName = options.getOrDefault("version-name", "");
        boolean clearModelKeys = options.containsKey("clear-model-keys");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getRequestBody().readAllBytes();
            if (path.equals("/api/app/latest")) {
                int clientCode = 0;
                for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                    if (pair.startsWith("version_code=")) clientCode = Integer.parseInt(pair.substring(13));
                }
                send(exchange, 200, "{\"ok\":true,\"has_update\":" + (clientCode < versionCode)
                        + ",\"latest_version_code\":" + versionCode + ",\"latest_version_name\":\"" + versionName
                        + "\",\"download_url\":\"" + (apk == null ? "" : DOWNLOAD_PATH) + "\"}");
            } else if (path.equals(DOWNLOAD_PATH) && apk != null) {
                byte[] bytes = Files.readAllBytes(Path.of(apk));
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            } else if (path.startsWith("/api/quota/") && "POST".equals(exchange.getRequestMethod())) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String flags = ",\"allowed\":false,\"clear_model_keys\":" + clearModelKeys;
                if (auth == null || !auth.startsWith("Bearer ") || auth.trim().length() <= 6) {
                    send(exchange, 401, "{\"ok\":false,\"error\":\"未登录，请先登录\"}");
                } else if (path.equals("/api/quota/status")) {
                    send(exchange, 200, "{\"ok\":true,\"remaining\":0" + flags + "}");
                } else if (path.equals("/api/quota/consume")) {
                    send(exchange, 200, "{\"ok\":true,\"reason\":\"额度不足：测试后台不发放额度\"" + flags + "}");
                } else {
                    send(exchange, 404, "{\"ok\":false,\"error\":\"not found\"}");
                }
            } else {
                send(exchange, 404, "{\"ok\":false,\"error\":\"not found\"}");
            }
        });
        server.start();
        System.out.println("Backend stand-in on http://127.0.0.1:" + port);
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
