/*
 * Stand-in for the vehicle-monitoring server of this project: a minimal HTTP/1.1 listener (one
 * request per connection). The JDK's com.sun.net.httpserver rewrites header names ("Play-Etag"
 * becomes "Play-etag") and the app matches the icon list's header name exactly, so the answers
 * are written here as they are.
 */
package stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class HttpListener {

    /** One answer: status, content type, body and extra headers. */
    static class Reply {
        int code = 200;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    interface Handler {
        Reply handle(String method, URI uri, byte[] body) throws IOException;
    }

    private final ServerSocket server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Handler handler;

    HttpListener(String host, int port, Handler handler) throws IOException {
        this.handler = handler;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port), 50);
        new Thread(this::accept, "stand-in-http-" + port).start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException | RuntimeException e) {
                // closed by stop(), or the pool is shut down
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] head = readHead(in).split("\r\n");
            String[] request = head[0].split(" ");
            int length = 0;
            for (int i = 1; i < head.length; i++) {
                int colon = head[i].indexOf(':');
                if (colon > 0 && head[i].substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(head[i].substring(colon + 1).trim());
                }
            }
            byte[] body = new byte[length];
            for (int off = 0, n; off < length; off += n) {
                if ((n = in.read(body, off, length - off)) < 0) throw new IOException("body cut short");
            }
            Reply r = handler.handle(request[0], URI.create(request[1]), body);
            StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(r.code).append(' ').append(reason(r.code)).append("\r\n")
                    .append("Content-Type: ").append(r.type).append("\r\n")
                    .append("Content-Length: ").append(r.body.length).append("\r\n")
                    .append("Connection: close\r\n");
            for (Map.Entry<String, String> h : r.headers.entrySet()) sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            OutputStream out = s.getOutputStream();
            out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            if (!request[0].equals("HEAD")) out.write(r.body);
            out.flush();
        } catch (Exception e) {
            // the client went away or sent no HTTP request
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        for (int c; matched < 4; ) {
            if ((c = in.read()) < 0) throw new IOException("connection closed");
            head.write(c);
            matched = c == (matched % 2 == 0 ? '\r' : '\n') ? matched + 1 : (c == '\r' ? 1 : 0);
        }
        return new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            default: return "Internal Server Error";
        }
    }
}
