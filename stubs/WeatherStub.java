// WeatherStub: a small stand-in for the Open-Meteo forecast API, NOT the real service.
// It answers GET /v1/forecast from readings it was given, picking the one nearest the asked place.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WeatherStub {
    private record Reading(double lat, double lon, double celsius, int code, boolean isDay) {}

    private final HttpServer server;
    private final List<Reading> readings = new ArrayList<>();

    private WeatherStub(HttpServer server) { this.server = server; }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static WeatherStub start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        WeatherStub stub = new WeatherStub(http);
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public synchronized void reading(double lat, double lon, double celsius, int code, boolean isDay) {
        readings.add(new Reading(lat, lon, celsius, code, isDay));
    }

    private synchronized Reading nearest(double lat, double lon) {
        Reading best = null;
        double bestD = Double.MAX_VALUE;
        for (Reading r : readings) {
            double d = (r.lat - lat) * (r.lat - lat) + (r.lon - lon) * (r.lon - lon);
            if (d < bestD) { bestD = d; best = r; }
        }
        return best;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!ex.getRequestURI().getPath().equals("/v1/forecast") || !"GET".equals(ex.getRequestMethod())) {
                send(ex, 404, error("not found"));
                return;
            }
            // Only latitude, longitude and current are read. Other parameters such as
            // temperature_unit are ignored and the temperature always comes back in Celsius,
            // whereas Open-Meteo converts it when asked.
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Double lat = number(q.get("latitude"), 90), lon = number(q.get("longitude"), 180);
            String current = q.getOrDefault("current", "");
            if (lat == null || lon == null) {
                send(ex, 400, error("latitude and longitude must be numbers in range"));
            } else if (!Arrays.asList(current.split(",")).contains("temperature_2m")) {
                send(ex, 400, error("current must ask for temperature_2m"));
            } else {
                Reading r = nearest(lat, lon);
                if (r == null) { send(ex, 503, error("no readings")); return; }
                // The reply has only the nearest stored reading, with its own coordinates and the
                // local time to the minute. It lacks the units and timezone fields Open-Meteo
                // adds.
                String now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).toString();
                send(ex, 200, "{\"latitude\":" + r.lat + ",\"longitude\":" + r.lon + ",\"current\":{\"time\":\"" + now
                        + "\",\"temperature_2m\":" + r.celsius + ",\"weather_code\":" + r.code
                        + ",\"is_day\":" + (r.isDay ? 1 : 0) + "}}");
            }
        }
    }

    private static Double number(String s, double limit) {
        try {
            double v = Double.parseDouble(s);
            return Math.abs(v) <= limit ? v : null; // also rejects NaN
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String error(String reason) { return "{\"error\":true,\"reason\":\"" + reason + "\"}"; }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
        List<double[]> given = new ArrayList<>();
        if (args.length > 1) {
            int n = 0;
            for (String line : Files.readAllLines(Path.of(args[1]))) {
                n++;
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.trim().split("\\s*,\\s*");
                if (f.length != 5 || !(f[4].equals("1") || f[4].equals("0")))
                    throw new IllegalArgumentException(args[1] + ":" + n + ": want lat,lon,celsius,code,isDay(1|0)");
                given.add(new double[] {Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                        Integer.parseInt(f[3]), f[4].equals("1") ? 1 : 0});
            }
        }
        WeatherStub stub = start(port); // only after the file is read, so a bad file leaves no server behind
        for (double[] g : given) stub.reading(g[0], g[1], g[2], (int) g[3], g[4] == 1);
        System.out.println("WeatherStub (stand-in for Open-Meteo, not the real API) listening on http://127.0.0.1:"
                + stub.port() + "/v1/forecast");
    }
}
