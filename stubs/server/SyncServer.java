// Stand-in for kopiermaschine's sync server (https://sync.example), which can't be had here: the
// calls the app makes, on the JDK's HTTP server, bound to 127.0.0.1, its state held in memory.
// Start: java stubs/server/SyncServer.java 8080
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SyncServer implements HttpHandler {

    private static class Device {
        Device partner;
        String key;
        String contentType;
        byte[] content;
        String timestamp;
    }

    /** Devices by client id and device id. */
    private final Map<String, Device> devices = new HashMap<>();
    /** The device of each client id that has sent its key and waits for a partner. */
    private final Map<String, Device> waiting = new HashMap<>();
    private long lastTimestamp;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("sync server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts a server on the given port of 127.0.0.1, 0 for any free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", new SyncServer());
        server.start();
        return server;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String clientId = exchange.getRequestHeaders().getFirst("client-id");
        String id = clientId + "/" + exchange.getRequestHeaders().getFirst("device-id");
        Device device = devices.get(id);
        if (device == null) {
            device = new Device();
            devices.put(id, device);
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        Device partner = device.partner;
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        switch (call) {
            case "POST /api/key":
                device.key = new String(body, StandardCharsets.UTF_8);
                Device other = waiting.remove(clientId);
                if (other == null || other == device) {
                    waiting.put(clientId, device);
                } else {
                    other.partner = device;
                    device.partner = other;
                }
                reply(exchange, 200, "text/plain", new byte[0]);
                break;
            case "GET /api/key/phasetwo":
                reply(exchange, 200, "text/plain", (partner != null && partner.key != null ? "1" : "0").getBytes());
                break;
            case "GET /api/key":
                replyOrNotFound(exchange, "text/plain", partner == null ? null : partner.key);
                break;
            case "POST /api/content":
                // Volley adds a Content-Type of its own after the app's: the first one is the app's.
                device.contentType = exchange.getRequestHeaders().getFirst("content-type");
                device.content = body;
                lastTimestamp = Math.max(lastTimestamp + 1, System.currentTimeMillis());
                device.timestamp = String.valueOf(lastTimestamp);
                reply(exchange, 200, "text/plain", new byte[0]);
                break;
            case "GET /api/content/timestamp/other":
                replyOrNotFound(exchange, "text/plain", partner == null ? null : partner.timestamp);
                break;
            case "GET /api/content/other":
                if (partner == null || partner.content == null) {
                    reply(exchange, 404, "text/plain", new byte[0]);
                } else {
                    reply(exchange, 200, partner.contentType, partner.content);
                }
                break;
            default:
                reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void replyOrNotFound(HttpExchange exchange, String contentType, String text) throws IOException {
        if (text == null) {
            reply(exchange, 404, contentType, new byte[0]);
        } else {
            reply(exchange, 200, contentType, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
