/*
 * Stand-in for the usage-stats server behind ContestDialog.StatUrl, which can't be had here: an HTTP
 * server on 127.0.0.1 that records and prints the bundle and action of each hit. The JVM's own proxy
 * setting (http.proxyHost, http.proxyPort) is pointed at it, so the plug-in's GETs reach it unchanged.
 */
package stats;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsServer {

    /** Each hit as "bundle action", in the order they came. */
    public final List<String> hits = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public StatsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pp.php", exchange -> {
            String bundle = null, action = null;
            for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                if (pair.startsWith("bundle=")) bundle = pair.substring(7);
                if (pair.startsWith("a=")) action = pair.substring(2);
            }
            hits.add(bundle + " " + action);
            System.out.println("stats hit: bundle=" + bundle + " a=" + action);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Stops answering; the proxy setting stays, so later hits fail to connect. */
    public void stop() {
        server.stop(0);
    }
}
