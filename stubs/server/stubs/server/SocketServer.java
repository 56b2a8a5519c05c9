/*
 * Stand-in for the vehicle-monitoring server of this project: its websocket (/ws?token=...).
 * Keeps each socket's observed cars, pushes CAR_UPDATES / EVENT_UPDATES to them, and builds
 * reports on a worker thread (GET_REPORT / CANCEL_REPORT).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Accepts a socket only when its path is /ws and its token query parameter is a key in
 * owner.data.tokens; it then attaches a Client holding that session and an empty set of
 * glonassIds, and messages from sockets with no attachment are ignored. SET_OBSERVABLE_CARS
 * replaces that set with only the ids that carByGlonass finds for the session, and push and
 * observed() read these sets across the open connections. GET_REPORT is answered at once with
 * REPORT_IN_WORK and runs on a pool of two threads: each task sleeps reportDelay, stores the built
 * PDF in owner.pdfs, and sends REPORT_READY only if its taskId is still in tasks. CANCEL_REPORT
 * removes the taskId and interrupts the task, so a cancelled report sends no REPORT_READY. onStart
 * releases the started latch that StandInServer.start awaits, and onError with a null connection
 * also releases it after setting failure.
 */
class SocketServer extends WebSocketServer {

    /** What the server keeps per socket. */
    static class Client {
        final ServerData.Session session;
        volatile Set<Long> observed = Collections.emptySet();

        Client(ServerData.Session session) {
            this.session = session;
        }
    }

    private final StandInServer owner;
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private final Map<String, Future<?>> tasks = new ConcurrentHashMap<>();
    private final AtomicLong taskIds = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    final CountDownLatch started = new CountDownLatch(1);
    volatile Exception failure;

    SocketServer(StandInServer owner, InetSocketAddress address) {
        super(address);
        this.owner = owner;
        setReuseAddr(true);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        String token = StandInServer.query(uri.getRawQuery()).get("token");
        // A token once issued opens the socket even after its ttl: the app builds the ws address once.
        ServerData.Session session = token == null ? null : owner.data.tokens.get(token);
        if (!"/ws".equals(uri.getPath()) || session == null) {
            conn.close(CloseFrame.POLICY_VALIDATION, "bad token");
            return;
        }
        conn.setAttachment(new Client(session));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Client client = conn.getAttachment();
        if (client == null) return;
        JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
        String command = msg.get("command").getAsString();
        JsonElement data = msg.get("data");
        if (command.equals("SET_OBSERVABLE_CARS")) {
            Set<Long> ids = new HashSet<>();
            for (JsonElement e : data.getAsJsonArray()) {
                if (owner.data.carByGlonass(client.session, e.getAsLong()) != null) ids.add(e.getAsLong());
            }
            client.observed = ids;
        } else if (command.equals("GET_REPORT")) {
            startReport(conn, client, data.getAsJsonObject());
        } else if (command.equals("CANCEL_REPORT")) {
            String taskId = data.getAsJsonObject().get("taskId").getAsString();
            Future<?> task = tasks.remove(taskId);
            if (task != null) task.cancel(true);
            send(conn, "REPORT_CANCELED", taskJson(taskId));
        }
    }

    private void startReport(final WebSocket conn, final Client client, final JsonObject request) {
        final String taskId = String.valueOf(taskIds.incrementAndGet());
        owner.lastReportRequest = request;
        send(conn, "REPORT_IN_WORK", taskJson(taskId));
        FutureTask<Void> task = new FutureTask<>(() -> {
            JsonObject ready = new JsonObject();
            try {
                Thread.sleep(owner.reportDelay);
                byte[] pdf = owner.reports.build(client.session, request);
                String name = "report_" + taskId + "_" + Integer.toHexString(random.nextInt()) + ".pdf";
                owner.pdfs.put(name, pdf);
                ready.addProperty("status", 1);
                ready.addProperty("name", name);
            } catch (InterruptedException e) {
                return null;
            } catch (ReportMaker.BadParams e) {
                ready.addProperty("status", 0);
                ready.addProperty("alias", e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                ready.addProperty("status", 0);
                ready.addProperty("alias", "Report failed: " + e);
            }
            if (tasks.remove(taskId) != null) send(conn, "REPORT_READY", ready);
            return null;
        });
        tasks.put(taskId, task);
        workers.execute(task);
    }

    private static JsonObject taskJson(String taskId) {
        JsonObject o = new JsonObject();
        o.addProperty("taskId", taskId);
        return o;
    }

    private static void send(WebSocket conn, String command, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("command", command);
        o.add("data", data);
        if (conn.isOpen()) conn.send(o.toString());
    }

    /** Sends the command to every socket observing the car; data is built in each socket's language. */
    int push(long glonassId, String command, Function<String, JsonElement> item) {
        int n = 0;
        for (WebSocket conn : getConnections()) {
            Client c = conn.getAttachment();
            if (c != null && c.observed.contains(glonassId)) {
                JsonArray data = new JsonArray();
                data.add(item.apply(c.session.lang));
                send(conn, command, data);
                n++;
            }
        }
        return n;
    }

    Set<Long> observed() {
        Set<Long> all = new HashSet<>();
        for (WebSocket conn : getConnections()) {
            Client c = conn.getAttachment();
            if (c != null) all.addAll(c.observed);
        }
        return all;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
    }

    void shutdown() throws InterruptedException {
        workers.shutdownNow();
        stop(1000);
    }
}
