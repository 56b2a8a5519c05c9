/*
 * Stand-in for the project wiki that the release notes come from (what redmine.Rest asks for):
 * GET /projects/<project>/wiki/<Page>.json answers the file stubs/wiki/<project>/<Page>.json.
 *
 *   java -cp <test class path> stubs.server.WikiServer [host] [port] [wikiDir]
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers each request on one handler: start binds the address (port 0 lets the system pick, which
 * port() then reports) and serves until stop.
 */
public class WikiServer {
    public static final String DEFAULT_DIR = "stubs/wiki";
    private static final Pattern PAGE = Pattern.compile("/projects/([\\w-]+)/wiki/(\\w+)\\.json");

    private final Path dir;
    private HttpServer http;

    private WikiServer(String dir) {
        this.dir = Paths.get(dir);
    }

    public static WikiServer start(String host, int port) throws IOException {
        return start(host, port, DEFAULT_DIR);
    }

    public static WikiServer start(String host, int port, String dir) throws IOException {
        WikiServer w = new WikiServer(dir);
        w.http = HttpServer.create(new InetSocketAddress(host, port), 0);
        w.http.createContext("/", w::handle);
        w.http.start();
        return w;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        Matcher m = PAGE.matcher(ex.getRequestURI().getPath());
        // A non-GET request, a path not matching PAGE, or a missing file gets 404 with a fixed
        // JSON body; a found file is sent byte for byte.
        Path file = m.matches() && ex.getRequestMethod().equals("GET") ? dir.resolve(m.group(1)).resolve(m.group(2) + ".json") : null;
        byte[] body;
        int code = 200;
        if (file != null && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        } else {
            code = 404;
            body = "{\"error\":\"no such page\"}".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        WikiServer w = start(host, args.length > 1 ? Integer.parseInt(args[1]) : 8090, args.length > 2 ? args[2] : DEFAULT_DIR);
        System.out.println("Stand-in wiki: http://" + host + ":" + w.port() + "/projects/<project>/wiki/ReleaseNotes.json");
    }
}
