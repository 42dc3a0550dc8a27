/*
 * Stand-in for the game's BI and recall server: HTTP on localhost at the port and paths given in
 * src/main/assets/onesdk.properties. A POST to mfidPath answers {"mfid": <id derived from the posted
 * device_id>}, a POST to biPath is acknowledged, and a POST to any other path (a notification's
 * notifyURL) is acknowledged and its body decoded (reversed, then gunzipped). It keeps and prints
 * what it received.
 */
package biserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class BiServer {
    private static final Pattern DEVICE_ID = Pattern.compile("\"device_id\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private final String mfidPath;
    private final String biPath;
    private final List<String[]> received = new ArrayList<>();

    private BiServer(Properties settings) throws IOException {
        mfidPath = settings.getProperty("mfidPath");
        biPath = settings.getProperty("biPath");
        int port = URI.create(settings.getProperty("httpsUrl")).getPort();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static BiServer start() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/onesdk.properties")) {
            settings.load(in);
        }
        BiServer biServer = new BiServer(settings);
        biServer.server.start();
        return biServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies posted to a path, in order; recall bodies decoded. */
    public synchronized List<String> received(String path) {
        List<String> bodies = new ArrayList<>();
        for (String[] request : received) {
            if (request[0].equals(path)) {
                bodies.add(request[1]);
            }
        }
        return bodies;
    }

    public String mfidPath() {
        return mfidPath;
    }

    public String biPath() {
        return biPath;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text;
        String answer = "{}";
        if (path.equals(mfidPath)) {
            text = new String(body, StandardCharsets.UTF_8);
            Matcher matcher = DEVICE_ID.matcher(text);
            String deviceId = matcher.find() ? matcher.group(1) : "";
            answer = "{\"mfid\":\"" + UUID.nameUUIDFromBytes(deviceId.getBytes(StandardCharsets.UTF_8)) + "\"}";
        } else if (path.equals(biPath)) {
            text = new String(body, StandardCharsets.UTF_8);
        } else {
            text = decodeRecall(body);
        }
        synchronized (this) {
            received.add(new String[]{path, text});
        }
        System.out.println("[bi-server] POST " + path + " " + text);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decodeRecall(byte[] body) {
        byte[] reversed = new byte[body.length];
        for (int i = 0; i < body.length; i++) {
            reversed[i] = body[body.length - 1 - i];
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(reversed))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "<undecodable body of " + body.length + " bytes>";
        }
    }
}
