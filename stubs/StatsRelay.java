// StatsRelay: a small stand-in for the alarm app's stats relay server, NOT the real one.
// It keeps what the app sends in memory so tests (and manual runs) can look at it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StatsRelay {
    private final HttpServer server;
    private final Map<String, String> stats = new LinkedHashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private volatile boolean verbose;

    private StatsRelay(HttpServer server) { this.server = server; }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static StatsRelay start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StatsRelay relay = new StatsRelay(http);
        http.createContext("/", relay::handle);
        http.start();
        return relay;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Latest record per device and date: key "device|date" to raw JSON body. */
    public synchronized Map<String, String> stats() { return new LinkedHashMap<>(stats); }

    /** Feedback bodies in the order they came. */
    public synchronized List<String> feedback() { return new ArrayList<>(feedback); }

    private synchronized void putStat(String key, String body) {
        stats.remove(key); // so the map keeps the order of the latest arrival
        stats.put(key, body);
    }

    private synchronized void addFeedback(String body) { feedback.add(body); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status;
            if (!"POST".equals(method) || !(path.equals("/stat") || path.equals("/feedback"))) {
                status = 404;
            } else if (path.equals("/stat")) {
                String device = field(body, "device"), date = field(body, "date");
                if (device == null || date == null) {
                    status = 400;
                } else {
                    putStat(device + "|" + date, body);
                    status = 204;
                }
            } else {
                addFeedback(body);
                status = 204;
            }
            if (verbose) System.out.println(method + " " + path + " -> " + status + " " + body);
            ex.sendResponseHeaders(status, -1);
        }
    }

    /** The string value of "key":"value" in a JSON body, or null. Enough for the app's flat bodies. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        StatsRelay relay = start(port);
        relay.verbose = true;
        System.out.println("StatsRelay (stand-in, not the real relay) listening on http://127.0.0.1:" + relay.port());
    }
}
