/*
 * A stand-in for the game's server, not the real one: it keeps a small world in memory and answers
 * the app's actions in the JSON shapes app.network.ResponseParser reads, for
 * tests and local runs. It listens on 127.0.0.1 only. The rules live in World.java.
 */
package gameserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class GameServer {
    private static byte[] png;

    private final HttpServer http;
    private final ExecutorService pool;
    private final World world;
    private final int apiVersion;

    private GameServer(HttpServer http, ExecutorService pool, World world, int apiVersion) {
        this.http = http;
        this.pool = pool;
        this.world = world;
        this.apiVersion = apiVersion;
    }

    /** Seeds a fresh world around lat/lng and starts listening on 127.0.0.1:port. */
    public static GameServer start(int port, int apiVersion, double lat, double lng) throws IOException {
        return start(port, apiVersion, lat, lng, -1);
    }

    /** As above; past maxPlayers new registrations (negative: no limit), user/register answers 1132. */
    public static GameServer start(int port, int apiVersion, double lat, double lng, int maxPlayers) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        GameServer server = new GameServer(http, pool, new World(lat, lng, maxPlayers), apiVersion);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        int version = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        double lat = args.length > 2 ? Double.parseDouble(args[2]) : 51.5007;
        double lng = args.length > 3 ? Double.parseDouble(args[3]) : -0.1246;
        start(port, version, lat, lng);
        System.out.println("Stand-in game server listening on http://127.0.0.1:" + port + "/ (api version " + version
                + ", world around " + lat + "," + lng + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                send(ex, "image/png", image());
                return;
            }
            String action = path.replaceAll("^/+|/+$", "");
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), form);
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type, form);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), form);
            }
            JsonObject answer;
            if (action.equals("apiversion")) {
                answer = new JsonObject();
                answer.addProperty("ApiVersion", apiVersion);
            } else {
                synchronized (world) {
                    answer = world.act(action, form);
                }
            }
            send(ex, "application/json; charset=utf-8", tidy(answer).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, "application/json; charset=utf-8",
                    World.fail(500, "Server error").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Writes whole-valued doubles as integers (100000 rather than 100000.0), so int readers see plain numbers. */
    static JsonElement tidy(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) o.add(en.getKey(), tidy(en.getValue()));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(tidy(x));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
            double d = e.getAsDouble();
            if (d == Math.rint(d) && Math.abs(d) < 1e15) return new JsonPrimitive((long) d);
        }
        return e;
    }

    private static void send(HttpExchange ex, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** key=value pairs joined by '&'. The app sends values unencoded; a value that does not decode is kept raw. */
    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Text parts go into the map by name; file parts are only noted as present (their names map to "file"). */
    static void parseMultipart(byte[] body, String contentType, Map<String, String> into) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        // ISO-8859-1 keeps one char per byte, so text parts can be re-read as UTF-8 by position.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = all.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (all.startsWith("--", start)) break;
            int next = all.indexOf("\r\n" + delim, start);
            if (next < 0) break;
            int headEnd = all.indexOf("\r\n\r\n", start);
            if (headEnd > 0 && headEnd < next) {
                String head = all.substring(start, headEnd);
                String name = attr(head, "name");
                if (name != null) {
                    String value = attr(head, "filename") != null ? "file"
                            : new String(body, headEnd + 4, next - headEnd - 4, StandardCharsets.UTF_8);
                    into.put(name, value);
                }
            }
            pos = next + 2;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static synchronized byte[] image() throws IOException {
        if (png == null) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++)
                for (int y = 0; y < 64; y++) img.setRGB(x, y, 0x3CAEA3);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
        }
        return png;
    }
}
