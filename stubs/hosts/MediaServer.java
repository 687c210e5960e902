// Stand-in for the video hosts and Google Drive: an HTTP server on loopback serving one folder.
// /redirect?to=URL: 302; /drive/files/<id>: metadata of <id>.<ext>, or with alt=media the file,
// 403 past its quota; /drive/info?docid=<id>: fmt_stream_map of the files <id>_<itag>.<ext>.
package hosts;

import static java.net.HttpURLConnection.*;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

public class MediaServer {
    private final HttpServer server;
    private final File folder;
    private final int quota;
    private final Map<String, Integer> downloads = new HashMap<>();

    // A quota below 0 is unlimited.
    public MediaServer(int port, File folder, int quota) throws IOException {
        this.folder = folder;
        this.quota = quota;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        boolean drive = path.startsWith("/drive/");
        String id = path.equals("/drive/info") ? query.substring(6) : path.substring(path.lastIndexOf('/') + 1);
        File file = new File(folder, path);
        StringJoiner pairs = new StringJoiner(",");
        for (String name : drive ? folder.list() : new String[0]) {
            if (name.startsWith(id + "_")) {
                pairs.add(name.substring(id.length() + 1, name.lastIndexOf('.')) + "|http://"
                        + exchange.getRequestHeaders().getFirst("Host") + "/" + name);
            } else if (name.startsWith(id + ".")) {
                file = new File(folder, name);
            }
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (drive) {
            exchange.getResponseHeaders().set("Set-Cookie", "DRIVE_STREAM=" + id);
        }
        if (path.equals("/redirect")) {
            exchange.getResponseHeaders().set("Location", query.substring(3));
            send(exchange, HTTP_MOVED_TEMP, new byte[0]);
        } else if (path.equals("/drive/info")) {
            send(exchange, HTTP_OK, ("fmt_stream_map=" + URLEncoder.encode(pairs.toString(), "UTF-8")).getBytes());
        } else if (!file.isFile()) {
            send(exchange, HTTP_NOT_FOUND, new byte[0]);
        } else if (drive && !query.contains("alt=media")) {
            // The metadata carries only name, whereas the Drive files endpoint also returns fields
            // such as id and mimeType.
            JsonObject metadata = new JsonObject();
            metadata.addProperty("name", file.getName());
            send(exchange, HTTP_OK, metadata.toString().getBytes());
        } else if (drive && quota >= 0 && downloads.merge(id, 1, Integer::sum) > quota) {
            send(exchange, HTTP_FORBIDDEN, new byte[0]);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            send(exchange, HTTP_OK, Files.readAllBytes(file.toPath()));
        }
    }

    // A HEAD request gets the length alone.
    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
