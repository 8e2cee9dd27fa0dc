/*
 * Stand-in for the shop's server (the real one can't be reached from here). A small working
 * replacement: it answers the JSON, zip and image calls the app's own code makes, matched on the
 * path after the host whichever host was named, from its own state, which it loads from one plain
 * data file (shop-data.json) and keeps in memory while it runs: users, sessions, points,
 * categories, beacons and their pushes, the template and its images, the required version and the
 * uploaded user images. It does not serve the web pages (Robolectric's WebView never fetches
 * them); the point purchase page is billing and answers unpaid.
 *
 * Run: java -cp gson-2.10.1.jar stubs/server/ShopServer.java stubs/server/shop-data.json <keystore.p12>
 * It listens for HTTPS on 127.0.0.1:443 with the keystore's certificate (password changeit); the
 * app's host names reach it through the hosts file beside this file (see the README).
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {
    private static final String HOST = "https://admin.service.example";

    private final JsonObject data;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private int nextVisitId = 1;

    ShopServer(JsonObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        JsonObject data;
        try (FileReader reader = new FileReader(args[0], StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        ShopServer server = new ShopServer(data);
        ServerSocket socket = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("shop server stand-in listening on https://127.0.0.1:443");
        while (true) {
            Socket client = socket.accept();
            new Thread(() -> server.serve(client)).start();
        }
    }

    /** Reads one HTTP/1.1 request, answers it and closes the connection. */
    private void serve(Socket client) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            byte[] body = in.readNBytes(length);
            String path = requestLine.split(" ")[1];
            Response response;
            synchronized (this) {
                response = handle(path, headers.getOrDefault("cookie", ""), body);
            }
            OutputStream out = s.getOutputStream();
            StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + "\r\n")
                    .append("Content-Type: ").append(response.type).append("\r\n")
                    .append("Content-Length: ").append(response.body.length).append("\r\n")
                    .append("Connection: close\r\n");
            if (response.cookie != null) {
                head.append("Set-Cookie: PHPSESSID=").append(response.cookie).append("; path=/\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(response.body);
            out.flush();
        } catch (javax.net.ssl.SSLException | java.net.SocketException e) {
            // A client that only checks the port, or opens a connection it never reads, goes away.
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.write(c);
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    private static final class Response {
        String status = "200 OK";
        String type = "application/json; charset=utf-8";
        byte[] body;
        String cookie;

        Response(JsonElement json) {
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        }

        Response(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    /** The operation is the path segment after "api"; the segments after it are key/value pairs. */
    Response handle(String path, String cookieHeader, byte[] rawBody) throws IOException {
        String[] segments = path.split("\\?")[0].split("/");
        String op = "";
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].equals("api") && i + 1 < segments.length) {
                op = segments[i + 1];
                for (int j = i + 2; j + 1 < segments.length; j += 2) {
                    params.put(segments[j], decode(segments[j + 1]));
                }
                break;
            }
        }
        String session = cookieValue(cookieHeader);
        String sessionUser = session == null ? null : sessions.get(session);
        if (!op.equals("uploadimage")) {
            params.putAll(form(new String(rawBody, StandardCharsets.UTF_8)));
        }
        log.add(op + " " + params);

        if (path.endsWith("/app_template/images.zip")) return new Response("application/zip", templateZip());
        if (path.startsWith("/uploads/") && uploads.containsKey(path)) return new Response("image/png", uploads.get(path));
        if (path.equals("/stub/log")) return new Response(new Gson().toJsonTree(log));
        if (path.contains("/paymentpoint")) {
            // Billing: nothing is ever paid here.
            return new Response("text/html; charset=utf-8",
                    "<html><body><p>未払い（unpaid）</p></body></html>".getBytes(StandardCharsets.UTF_8));
        }

        String userId = params.getOrDefault("user_id", "");
        switch (op) {
            case "login": {
                JsonObject user = user(userId);
                if (user == null) return new Response(result("auth", false));
                if (params.containsKey("token")) user.addProperty("token", params.get("token"));
                // Success carries no "auth" key, which the app's callers take as a valid login.
                Response response = new Response(result("user_id", userId));
                response.cookie = UUID.randomUUID().toString().replace("-", "");
                sessions.put(response.cookie, userId);
                return response;
            }
            case "userinfo":
                return userReply(user(userId));
            case "userupdatepoint":
                return pointReply(user(userId.isEmpty() ? sessionUser : userId));
            case "userupdatepointuse":
                return usePoints(user(sessionUser), params.get("possession_point"));
            case "takeover":
                return takeover(params);
            case "register":
                return register(params);
            case "categorylist":
                return new Response(data.getAsJsonObject("categories").get(params.getOrDefault("type", "")) == null
                        ? new JsonArray() : data.getAsJsonObject("categories").get(params.get("type")));
            case "uploadimage":
                return upload(user(userId), rawBody);
            case "gettemplate":
                return new Response(data.getAsJsonObject("template"));
            case "appversionandroid":
                return new Response(data.getAsJsonObject("version"));
            case "setibeaconanalytics":
                return beaconVisit(user(userId), params);
            case "pushInfo": {
                JsonObject beacon = beacon(params);
                return new Response(beacon == null ? new JsonArray() : beacon.getAsJsonArray("pushes"));
            }
            case "setibeaconanalyticsout":
            case "setpushsending":
            case "updatepushopen":
                // Recorded in the log above.
                return new Response(result("error", "0"));
            default: {
                Response response = new Response(result("error", "not found: " + path));
                response.status = "404 Not Found";
                return response;
            }
        }
    }

    private JsonObject user(String id) {
        if (id == null) return null;
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Every key CommonFunction.setUserInfo reads, and the points about to expire. */
    private Response userReply(JsonObject user) {
        if (user == null) return new Response(result("error", "unknown user"));
        JsonObject reply = user.deepCopy();
        reply.remove("token");
        return new Response(reply);
    }

    private Response pointReply(JsonObject user) {
        if (user == null) return new Response(result("error", "unknown user"));
        JsonObject reply = new JsonObject();
        reply.addProperty("possession_point", user.get("possession_point").getAsString());
        reply.add("point_expiration", user.get("point_expiration"));
        return new Response(reply);
    }

    private Response usePoints(JsonObject user, String amount) {
        if (user == null) return new Response(result("error", "no session"));
        int balance = Integer.parseInt(user.get("possession_point").getAsString());
        int used;
        try {
            used = Integer.parseInt(amount);
        } catch (NumberFormatException e) {
            return new Response(result("error", "bad amount"));
        }
        if (used <= 0 || used > balance) return new Response(result("error", "bad amount"));
        user.addProperty("possession_point", String.valueOf(balance - used));
        // Points used go first from those about to expire.
        JsonObject expiration = user.getAsJsonObject("point_expiration");
        int expiring = Math.max(0, expiration.get("point").getAsInt() - used);
        expiration.addProperty("point", expiring);
        if (expiring == 0) expiration.addProperty("expiration_day", "");
        return pointReply(user);
    }

    private Response takeover(Map<String, String> params) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.get("email").getAsString().equals(params.get("email"))
                    && user.get("password").getAsString().equals(params.get("password"))) {
                if (params.containsKey("token")) user.addProperty("token", params.get("token"));
                return new Response(result("id", user.get("id").getAsString()));
            }
        }
        return new Response(result("takeover", "0"));
    }

    private Response register(Map<String, String> params) {
        String name = params.getOrDefault("user_name", "");
        if (name.isEmpty() || params.getOrDefault("age", "").isEmpty() || params.getOrDefault("sex", "").isEmpty()) {
            return new Response(result("error", "missing user_name, age or sex"));
        }
        int max = 0;
        for (JsonElement e : data.getAsJsonArray("users")) {
            max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        }
        String id = String.valueOf(max + 1);
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("user_name", name);
        user.addProperty("last_login_date", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        user.addProperty("possession_point", "0");
        user.addProperty("user_img", "");
        user.addProperty("age", params.get("age"));
        user.addProperty("sex", params.get("sex"));
        user.addProperty("shop_id", data.get("shop_id").getAsString());
        user.addProperty("email", "");
        user.addProperty("password", "");
        user.addProperty("news_category_id", "");
        user.addProperty("coupon_category_id", "");
        user.addProperty("user_number", "BB" + id);
        JsonObject expiration = new JsonObject();
        expiration.addProperty("point", 0);
        expiration.addProperty("expiration_day", "");
        user.add("point_expiration", expiration);
        user.addProperty("token", params.getOrDefault("token", ""));
        data.getAsJsonArray("users").add(user);
        return userReply(user);
    }

    /** The multipart body's file part is kept and served back at the URL the reply names. */
    private Response upload(JsonObject user, byte[] body) {
        if (user == null) return new Response(result("error", "unknown user"));
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        int end = indexOf(body, "\r\n-----".getBytes(StandardCharsets.ISO_8859_1), start);
        if (start < 0 || end < 0) return new Response(result("error", "no image"));
        byte[] image = java.util.Arrays.copyOfRange(body, start + 4, end);
        String path = "/uploads/" + user.get("id").getAsString() + "_" + (uploads.size() + 1) + ".png";
        uploads.put(path, image);
        user.addProperty("user_img", HOST + path);
        return new Response(result("user_img", HOST + path));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) j++;
            if (j == pattern.length) return i;
        }
        return -1;
    }

    private JsonObject beacon(Map<String, String> params) {
        for (JsonElement e : data.getAsJsonArray("beacons")) {
            JsonObject beacon = e.getAsJsonObject();
            if (beacon.get("major").getAsString().equals(params.get("major"))
                    && beacon.get("minor").getAsString().equals(params.get("minor"))) return beacon;
        }
        return null;
    }

    /** A visit opens a record; a beacon's points, message, redirect and check points come with it. */
    private Response beaconVisit(JsonObject user, Map<String, String> params) {
        if (user == null) return new Response(result("error", "unknown user"));
        JsonObject reply = result("id", String.valueOf(nextVisitId++));
        JsonObject beacon = beacon(params);
        String newBalance = "0";
        if (beacon != null && beacon.has("points")) {
            int balance = Integer.parseInt(user.get("possession_point").getAsString()) + beacon.get("points").getAsInt();
            user.addProperty("possession_point", String.valueOf(balance));
            newBalance = String.valueOf(balance);
        }
        reply.addProperty("possession_point", newBalance);
        if (beacon != null) {
            for (String key : new String[]{"message", "redirect", "stamprally_check_point"}) {
                if (beacon.has(key)) reply.add(key, beacon.get(key));
            }
        }
        return new Response(reply);
    }

    /** The template images as PNGs of their colours, zipped under the names the template gives. */
    private byte[] templateZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, JsonElement> image : data.getAsJsonObject("template_images").entrySet()) {
                zip.putNextEntry(new ZipEntry(image.getKey()));
                BufferedImage img = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.decode(image.getValue().getAsString()));
                g.fillRect(0, 0, 120, 48);
                g.dispose();
                ImageIO.write(img, "png", zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static JsonObject result(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
        else o.addProperty(key, String.valueOf(value));
        return o;
    }

    private static String cookieValue(String header) {
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("PHPSESSID")) return kv[1];
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            map.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return map;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
