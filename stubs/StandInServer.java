/*
 * Stand-in server for the hosts the app talks to, for runs on this machine only. It is not the
 * real service: it answers from the files in stubs/data/ and stands for
 *  - the Runsalah mosque API (pref api_url = http://127.0.0.1:PORT/v2/mosques): GET /v2/mosques
 *    (mosques.json) and GET /v2/mosques/{id} (mosque-{id}.json), 401 without an X-Api-Key listed
 *    in keys.txt, 404 for an unknown id or a mosque whose file says "is_active": false;
 *  - a mosque's RunGarroria screen (pref screen_url =
 *    http://127.0.0.1:PORT/RunGarroria/newScreen/index.html?number=1): the feeds
 *    /RunGarroria/api/salahTime.php, lune.php, infos.php, message.php (the matching .json files)
 *    and the page /RunGarroria/newScreen/index.html (newScreen.html);
 *  - the app's update host (pref update_url = http://127.0.0.1:PORT/update.json): update.json with
 *    {port} and {sha256} filled in, and the APK it names, /garroria-tv.apk.
 *
 * Run from the project root: java stubs/StandInServer.java <port>  (0 picks a free port; the bound
 * port is printed as "listening 127.0.0.1:PORT").
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    static final Path DATA = Path.of("stubs", "data");
    static final String JSON = "application/json; charset=utf-8";
    static final Map<String, String> FEEDS = Map.of(
            "/RunGarroria/api/salahTime.php", "salahTime.json",
            "/RunGarroria/api/lune.php", "lune.json",
            "/RunGarroria/api/infos.php", "infos.json",
            "/RunGarroria/api/message.php", "message.json");
    static final Pattern MOSQUE = Pattern.compile("/v2/mosques/(\\d+)");
    static final Pattern INACTIVE = Pattern.compile("\"is_active\"\\s*:\\s*false");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("listening 127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Matcher mosque = MOSQUE.matcher(path);
            if (path.equals("/v2/mosques") || mosque.matches()) {
                List<String> keys = Files.readAllLines(DATA.resolve("keys.txt"));
                String key = exchange.getRequestHeaders().getFirst("X-Api-Key");
                if (key == null || key.isBlank() || !keys.contains(key.trim())) {
                    send(exchange, 401, JSON, "{\"error\": \"invalid api key\"}".getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/v2/mosques")) {
                    send(exchange, 200, JSON, Files.readAllBytes(DATA.resolve("mosques.json")));
                } else {
                    Path file = DATA.resolve("mosque-" + mosque.group(1) + ".json");
                    if (Files.exists(file) && !INACTIVE.matcher(Files.readString(file)).find()) {
                        send(exchange, 200, JSON, Files.readAllBytes(file));
                    } else {
                        send(exchange, 404, JSON, "{\"error\": \"mosque not found\"}".getBytes(StandardCharsets.UTF_8));
                    }
                }
            } else if (FEEDS.containsKey(path)) {
                send(exchange, 200, JSON, Files.readAllBytes(DATA.resolve(FEEDS.get(path))));
            } else if (path.equals("/RunGarroria/newScreen/index.html")) {
                send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(DATA.resolve("newScreen.html")));
            } else if (path.equals("/update.json")) {
                String manifest = Files.readString(DATA.resolve("update.json"))
                        .replace("{port}", String.valueOf(exchange.getLocalAddress().getPort()))
                        .replace("{sha256}", sha256(Files.readAllBytes(DATA.resolve("garroria-tv.apk"))));
                send(exchange, 200, JSON, manifest.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/garroria-tv.apk")) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(DATA.resolve("garroria-tv.apk")));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
