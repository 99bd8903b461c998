package com.belbelix.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belbelix.sdk.network.AdServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.imageio.ImageIO;

/**
 * A local ad server: each path answers what the test gives it (a String is JSON, byte[] an image,
 * an Integer a bare status); unknown paths give 404. Requests are recorded as "path body".
 */
public final class AdTestServer implements AutoCloseable {

    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Function<String, Object>> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    public AdTestServer() throws IOException {
        // Port 0 takes a free port, so tests never clash over it; backlog 0 leaves the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // Each new server points AdServer at itself, so a second instance takes over the base URL
        // from the first.
        AdServer.setBaseUrl(url("/"));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void on(String path, Function<String, Object> reply) {
        routes.put(path, reply);
    }

    public boolean received(String path) {
        for (String request : requests) {
            // The trailing space stops "/imp" from matching another path that starts with the same
            // letters.
            if (request.equals(path) || request.startsWith(path + " ")) {
                return true;
            }
        }
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(body.isEmpty() ? path : path + " " + body);
        Function<String, Object> route = routes.get(path);
        // An unknown path becomes the Integer 404, so it is answered as a bare status.
        Object reply = route == null ? 404 : route.apply(body);
        byte[] bytes = reply instanceof String ? ((String) reply).getBytes(StandardCharsets.UTF_8)
                : reply instanceof byte[] ? (byte[]) reply : new byte[0];
        int status = reply instanceof Integer ? (Integer) reply : 200;
        // Length -1 sends no body; 0 would switch the response to chunked encoding.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static byte[] png(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 s.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Idling delivers callbacks posted to the main looper; the sleep gives background
            // network threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 10 s");
    }
}
