/*
 * Reads the rows of stubs/channels.tsv, skipping its header line, and serves them over HTTP on a
 * free localhost port from construction until stop(), with root() giving that port's base URL.
 * Requests are routed by path to four handlers: a top list of ids, a lookup by GET query or by a
 * comma-joined POST of ids, the current count as bare text, and solid PNGs sized from the path.
 * Counts come from subscribers(), which adds growth times elapsed milliseconds divided by 1000 to
 * the stored count, so 1000 with growth 3 after 2500 ms gives 1007. polls rises once per count
 * request.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's two servers (AppConfig.API_ROOT and REALTIME_ROOT), which can't be had
 * here. It serves the made-up channels of stubs/channels.tsv on a localhost port: the top list,
 * lookups by id, user name or display name, the live count (the stored count plus its growth per
 * second since the start) and plain PNGs of the stored picture and banner sizes.
 */
public class Backend {

    private final HttpServer server;
    private final List<String[]> channels = new ArrayList<>();
    private final long started = System.currentTimeMillis();
    // Counts the live-count requests, so a caller can see polling start and stop
    public final AtomicInteger polls = new AtomicInteger();

    private Backend() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get("stubs/channels.tsv"));
        for (String line : lines.subList(1, lines.size())) {
            channels.add(line.split("\t", -1));
        }
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/api/youtube/top")) {
                    top(exchange);
                } else if (path.equals("/api/youtube/lookup")) {
                    lookup(exchange);
                } else if (path.equals("/realtime/youtube/lookup")) {
                    count(exchange);
                } else if (path.startsWith("/image/")) {
                    image(exchange);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static Backend start() throws IOException {
        return new Backend();
    }

    public String root() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void top(HttpExchange exchange) throws IOException {
        StringBuilder result = new StringBuilder();
        for (String[] channel : channels) {
            result.append(result.length() == 0 ? "" : ",").append("{\"channelid\":").append(quote(channel[0])).append("}");
        }
        send(exchange, "application/json", "{\"result\":[" + result + "]}");
    }

    // GET ?query=<id, user or display name>; POST query=<ids joined by ", ">
    private void lookup(HttpExchange exchange) throws IOException {
        boolean post = exchange.getRequestMethod().equals("POST");
        String form = post ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        String query = param(form, "query");
        String result;
        if (post && query.contains(",")) {
            StringBuilder list = new StringBuilder();
            for (String id : query.split(",")) {
                list.append(list.length() == 0 ? "[" : ",").append(describe(find(id.trim(), false)));
            }
            result = list + "]";
        } else {
            result = describe(find(query.trim(), !post));
        }
        send(exchange, "application/json", "{\"query\":" + quote(query) + ",\"result\":" + result + "}");
    }

    // The count now as bare text, or nothing for an unknown id
    private void count(HttpExchange exchange) throws IOException {
        polls.incrementAndGet();
        String[] channel = find(param(exchange.getRequestURI().getRawQuery(), "query"), false);
        send(exchange, "text/plain", channel == null ? "" : String.valueOf(subscribers(channel)));
    }

    // /image/<width>x<height>.png
    private void image(HttpExchange exchange) throws IOException {
        String[] size = exchange.getRequestURI().getPath().replaceAll(".*/|\\.png$", "").split("x");
        BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x3949AB));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, "image/png", png.toByteArray());
    }

    // By id, and with byName by user or display name too, in any case
    private String[] find(String query, boolean byName) {
        if (query.isEmpty()) {
            return null;
        }
        for (String[] channel : channels) {
            if (channel[0].equalsIgnoreCase(query) || byName
                    && (channel[1].equalsIgnoreCase(query) || channel[2].equalsIgnoreCase(query))) {
                return channel;
            }
        }
        return null;
    }

    private long subscribers(String[] channel) {
        return Long.parseLong(channel[3]) + Long.parseLong(channel[4]) * (System.currentTimeMillis() - started) / 1000;
    }

    private String describe(String[] channel) {
        if (channel == null) {
            return "null";
        }
        return "{\"channelid\":" + quote(channel[0])
                + ",\"displayname\":" + quote(channel[2]) + ",\"subscribers\":" + quote(String.valueOf(subscribers(channel)))
                + ",\"profilePicture\":" + quote(root() + "image/" + channel[5] + ".png")
                + ",\"channelBanner\":" + quote(root() + "image/" + channel[6] + ".png") + "}";
    }

    private static String param(String form, String name) {
        for (String pair : form == null ? new String[0] : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        send(exchange, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
