// Stand-in for the video hosts and Google Drive, which can't be reached here: an HTTP server on
// loopback serving the files of one folder.
//   /<file>               the file by GET or HEAD (the query is ignored)
//   /redirect?to=URL      302 to URL
//   /drive/files/<id>     metadata {name, mimeType} of the file named <id>.<ext>; with alt=media
//                         the file itself and a cookie, or 403 once its download quota is used up
//   /drive/info?docid=<id> fmt_stream_map of the other qualities, the files <id>_<itag>.<ext>
package hosts;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaServer {
    private final HttpServer server;
    private final File folder;
    private final int quota;
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();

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
        if (path.equals("/redirect")) {
            exchange.getResponseHeaders().set("Location", query.substring("to=".length()));
            send(exchange, 302, null);
        } else if (path.startsWith("/drive/files/")) {
            String id = path.substring("/drive/files/".length());
            File file = driveFile(id, id + ".");
            if (file == null) {
                send(exchange, 404, null);
            } else if (!query.contains("alt=media")) {
                JsonObject metadata = new JsonObject();
                metadata.addProperty("name", file.getName());
                metadata.addProperty("mimeType", type(file));
                send(exchange, 200, metadata.toString());
            } else if (quota >= 0 && downloads.merge(id, 1, Integer::sum) > quota) {
                send(exchange, 403, "download quota exceeded");
            } else {
                exchange.getResponseHeaders().set("Set-Cookie", "DRIVE_STREAM=" + id);
                sendFile(exchange, file);
            }
        } else if (path.equals("/drive/info")) {
            String id = query.substring("docid=".length());
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            List<String> pairs = new ArrayList<>();
            for (String name : folder.list()) {
                if (name.startsWith(id + "_")) {
                    pairs.add(name.substring(id.length() + 1, name.lastIndexOf('.')) + "|" + host + name);
                }
            }
            exchange.getResponseHeaders().set("Set-Cookie", "DRIVE_STREAM=" + id);
            send(exchange, 200, "status=ok&fmt_stream_map="
                    + URLEncoder.encode(String.join(",", pairs), StandardCharsets.UTF_8));
        } else {
            File file = new File(folder, path);
            if (file.isFile()) {
                sendFile(exchange, file);
            } else {
                send(exchange, 404, null);
            }
        }
    }

    private File driveFile(String id, String prefix) {
        for (File file : folder.listFiles()) {
            if (file.getName().startsWith(prefix)) {
                return file;
            }
        }
        return null;
    }

    private static String type(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type(file));
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, file.length());
            Files.copy(file.toPath(), exchange.getResponseBody());
        }
        exchange.close();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        byte[] bytes = body == null || head ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
