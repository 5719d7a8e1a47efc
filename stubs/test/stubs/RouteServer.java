/*
 * Stand-in for the public directions service that RoadProvider asks, which cannot be reached
 * here: a small working HTTP server on 127.0.0.1. For "GET /maps?output=kml&hl=LANG&saddr=LAT,LON
 * &daddr=LAT,LON" it computes a route between the two points (along the meridian to the target's
 * latitude, then along that parallel), with its line, its length and a step per leg with heading
 * and distance, and answers it as KML in that language (en or ru).
 * Run: java stubs/test/stubs/RouteServer.java [port], then point the app at it with the system
 * property bravaro.GPS_Tag.route_server=http://127.0.0.1:PORT/maps
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RouteServer implements Closeable {
    private static final Map<String, String[]> WORDS = Map.of(
            "en", new String[] { "Route from %s to %s", "Distance: %.1f km", "Head %s", "Turn %s",
                    "Go %.1f km", "Arrive", "north", "south", "east", "west" },
            "ru", new String[] { "Маршрут от %s до %s", "Расстояние: %.1f км", "Двигайтесь на %s",
                    "Поверните на %s", "Проедьте %.1f км", "Прибытие", "север", "юг", "восток", "запад" });

    private final HttpServer server;

    public RouteServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/maps", this::answer);
        server.start();
    }

    /** The address to give the app as bravaro.GPS_Tag.route_server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/maps";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        byte[] body;
        int status = 200;
        try {
            double[] from = point(query.get("saddr"));
            double[] to = point(query.get("daddr"));
            body = route(from, to, query.getOrDefault("hl", "en")).getBytes(StandardCharsets.UTF_8);
            System.out.println("[route server] route " + query.get("saddr") + " -> " + query.get("daddr"));
        } catch (RuntimeException e) {
            status = 400;
            body = ("bad request: " + e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.google-earth.kml+xml");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static double[] point(String value) {
        String[] latLon = value.split(",");
        double lat = Double.parseDouble(latLon[0].trim());
        double lon = Double.parseDouble(latLon[1].trim());
        if (latLon.length != 2 || Math.abs(lat) > 90 || Math.abs(lon) > 180)
            throw new IllegalArgumentException(value);
        return new double[] { lat, lon };
    }

    // great-circle distance in km
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    static String route(double[] from, double[] to, String lang) {
        // Any hl other than en or ru gets the English words.
        String[] w = WORDS.getOrDefault(lang, WORDS.get("en"));
        // The corner has the target's latitude and the start's longitude, so the line is an L, not
        // a road route: from 55,37 to 56,38 it runs north to 56,37, then east to 56,38.
        double[] corner = { to[0], from[1] };
        double[][] line = { from, corner, to };
        String[] headings = { to[0] >= from[0] ? w[6] : w[7], to[1] >= from[1] ? w[8] : w[9] };

        StringBuilder steps = new StringBuilder();
        double total = 0;
        for (int leg = 0; leg < 2; leg++) {
            double km = distance(line[leg], line[leg + 1]);
            // A leg of zero length is skipped, so a start and a target on one meridian or one
            // parallel give a single step before the arrival.
            if (km == 0)
                continue;
            String name = String.format(w[total == 0 ? 2 : 3], headings[leg]);
            steps.append(placemark(name, String.format(Locale.US, w[4], km), line[leg]));
            total += km;
        }
        steps.append(placemark(w[5], "", to));

        StringBuilder coordinates = new StringBuilder();
        for (double[] p : line)
            coordinates.append(String.format(Locale.US, "%.6f,%.6f,0 ", p[1], p[0]));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://earth.google.com/kml/2.0\"><Document>\n"
                + "<name>" + String.format(w[0], text(from), text(to)) + "</name>\n"
                + steps
                + "<Placemark><name>Route</name><description>"
                + String.format(Locale.US, w[1], total) + "</description>\n"
                + "<GeometryCollection><LineString><coordinates>" + coordinates.toString().trim()
                + "</coordinates></LineString></GeometryCollection></Placemark>\n"
                + "</Document></kml>\n";
    }

    private static String text(double[] p) {
        return String.format(Locale.US, "%.5f,%.5f", p[0], p[1]);
    }

    private static String placemark(String name, String description, double[] p) {
        return "<Placemark><name>" + name + "</name><description>" + description + "</description>"
                + "<Style><IconStyle><Icon><href>http://127.0.0.1/icons/step.png</href></Icon>"
                + "</IconStyle></Style>"
                + String.format(Locale.US, "<Point><coordinates>%.6f,%.6f,0</coordinates></Point>", p[1], p[0])
                + "</Placemark>\n";
    }

    public static void main(String[] args) throws IOException {
        RouteServer server = new RouteServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("[route server] listening at " + server.url());
    }
}
