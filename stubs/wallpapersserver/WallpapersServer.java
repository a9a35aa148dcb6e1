// Stand-in for the wallpapers server (it can't be had), on the JDK's com.sun.net.httpserver. It serves
// only what the app's Java code asks for: the newest version of the app, rating records and the
// wallpaper files of a folder. Runs reach it through Java's http.proxyHost and http.proxyPort.
package wallpapersserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WallpapersServer {

    private final HttpServer server;
    private final List<String> ratings = Collections.synchronizedList(new ArrayList<String>());

    /** Listens on a free loopback port; newestVersion answers checkupdate.php, folder holds the wallpapers. */
    public WallpapersServer(final String newestVersion, final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/android/download/checkupdate.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, 200, newestVersion.getBytes("UTF-8"));
            }
        });
        server.createContext("/wallpapers/wpstats.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                if ("setrating".equals(query.get("action"))) {
                    ratings.add(query.get("rateimg") + " " + query.get("rating") + " " + query.get("sid"));
                }
                answer(exchange, 200, "ok".getBytes("UTF-8"));
            }
        });
        server.createContext("/wallpapers/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(folder, exchange.getRequestURI().getPath().substring("/wallpapers/".length()));
                if (file.isFile()) {
                    // A stream type: the JDK's URLConnection.getContent (which the app calls under
                    // Robolectric) would turn image/jpeg into an AWT image instead of a stream.
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    answer(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    answer(exchange, 404, "not found".getBytes("UTF-8"));
                }
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Each rating received, as "image rating sid". */
    public List<String> ratings() {
        return ratings;
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
