/*
 * Stand-in for the vehicle-monitoring server of this project: the HTTP API that AutomapService
 * declares, the pictures the app loads by URL, POST /tracker for a tracker device's reports, and
 * the websocket (SocketServer). Data comes from stubs/server/data.json (ServerData).
 *
 *   java -cp <test class path> stubs.server.StandInServer [host] [httpPort] [wsPort] [dataFile]
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import stubs.server.HttpListener.Reply;

public class StandInServer {
    public static final String DEFAULT_DATA = "stubs/server/data.json";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String PNG = "image/png";

    /** An HTTP status to answer with instead of a body. */
    private static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final ServerData data;
    final ReportMaker reports;
    final Map<String, byte[]> pdfs = new ConcurrentHashMap<>();
    volatile long reportDelay = 300;
    volatile JsonObject lastReportRequest;
    private HttpListener http;
    private SocketServer ws;

    private StandInServer(String dataPath) throws IOException {
        data = new ServerData(dataPath);
        reports = new ReportMaker(data);
    }

    public static StandInServer start(String host, int httpPort, int wsPort) throws IOException {
        return start(host, httpPort, wsPort, DEFAULT_DATA);
    }

    public static StandInServer start(String host, int httpPort, int wsPort, String dataPath) throws IOException {
        System.setProperty("java.awt.headless", "true");
        StandInServer s = new StandInServer(dataPath);
        s.ws = new SocketServer(s, new InetSocketAddress(host, wsPort));
        s.ws.start();
        try {
            if (!s.ws.started.await(10, TimeUnit.SECONDS) || s.ws.failure != null) {
                throw new IOException("websocket did not start on " + host + ":" + wsPort, s.ws.failure);
            }
            s.http = new HttpListener(host, httpPort, s::handle);
        } catch (IOException | InterruptedException e) {
            s.stop();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        return s;
    }

    public void stop() {
        if (http != null) http.stop();
        try {
            ws.shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int httpPort() {
        return http.port();
    }

    public int wsPort() {
        return ws.getPort();
    }

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        int wsPort = args.length > 2 ? Integer.parseInt(args[2]) : 8081;
        StandInServer s = start(host, httpPort, wsPort, args.length > 3 ? args[3] : DEFAULT_DATA);
        System.out.println("Stand-in monitoring server: http://" + host + (s.httpPort() == 80 ? "" : ":" + s.httpPort())
                + " (websocket port " + s.wsPort() + ")");
    }

    // ---- Java side for tests: a tracker's reports and the server's state ----

    /** A tracker's position; returns how many sockets got the CAR_UPDATES. */
    public int reportTracker(long glonassId, double lat, double lon, double speed, int direction) {
        JsonObject update = data.addPosition(glonassId, lat, lon, speed, direction);
        if (update == null) throw new Status(404, "unknown glonassId " + glonassId);
        return ws.push(glonassId, "CAR_UPDATES", lang -> update);
    }

    /** A tracker's event; returns how many sockets got the EVENT_UPDATES. */
    public int reportTrackerEvent(long glonassId, long eventTypeId, String info) {
        JsonObject event = data.addEvent(glonassId, eventTypeId, info);
        if (event == null) throw new Status(404, "unknown glonassId or event type");
        return ws.push(glonassId, "EVENT_UPDATES", lang -> ServerData.eventJson(event, lang));
    }

    /** Logs in as the app does; returns the token, or null for a wrong login or password. */
    public String login(String login, String password) {
        ServerData.Session s = data.login(login, password, "ru");
        return s == null ? null : s.token;
    }

    /** Makes every issued token expired (the next call with it gets 403; refresh tokens still work). */
    public void expireTokens() {
        for (ServerData.Session s : data.tokens.values()) s.expires = 0;
    }

    /** The glonassIds that some socket observes. */
    public Set<Long> observedCars() {
        return ws.observed();
    }

    /** A built report PDF by the name REPORT_READY gave, or null. */
    public byte[] reportPdf(String name) {
        return pdfs.get(name);
    }

    /** How long a report takes to build (default 300 ms), so a test can cancel it in time. */
    public void reportDelay(long millis) {
        reportDelay = millis;
    }

    /** The data of the last GET_REPORT a socket sent, or null. */
    public JsonObject lastReportRequest() {
        return lastReportRequest;
    }

    /** What /config tells the app from now on: minutes a car stays active, seconds between recounts. */
    public void monitor(int stayActiveMinutes, int carsUpdateTimeSeconds) {
        JsonObject m = data.root.getAsJsonObject("config").getAsJsonObject("monitor");
        m.addProperty("stayActive", stayActiveMinutes);
        m.addProperty("carsUpdateTime", carsUpdateTimeSeconds);
    }

    // ---- HTTP ----

    private Reply handle(String method, URI uri, byte[] body) throws IOException {
        try {
            return route(method, uri.getPath(), query(uri.getRawQuery()), body);
        } catch (Status e) {
            Reply reply = new Reply(JSON, error(e.getMessage()));
            reply.code = e.code;
            return reply;
        } catch (RuntimeException e) {
            e.printStackTrace();
            Reply reply = new Reply(JSON, error(String.valueOf(e)));
            reply.code = 500;
            return reply;
        }
    }

    private Reply route(String method, String path, Map<String, String> q, byte[] body) throws IOException {
        boolean post = method.equals("POST");
        if (path.equals("/token/auth") && post) {
            JsonObject login = parseBody(body);
            ServerData.Session s = data.login(string(login, "login"), string(login, "password"), q.get("lang"));
            if (s == null) throw new Status(401, "wrong login or password");
            return json(tokenJson(s));
        }
        if (path.equals("/token/refresh")) {
            ServerData.Session s = data.refresh(q.get("refreshToken"));
            if (s == null) throw new Status(404, "unknown refresh token");
            return json(tokenJson(s));
        }
        if (path.equals("/tracker") && post) {
            JsonObject b = parseBody(body);
            long g = b.get("glonassId").getAsLong();
            int n = b.has("eventId") ? reportTrackerEvent(g, b.get("eventId").getAsLong(), string(b, "info"))
                    : reportTracker(g, b.get("lat").getAsDouble(), b.get("lon").getAsDouble(),
                    b.has("speed") ? b.get("speed").getAsDouble() : 0, b.has("direction") ? b.get("direction").getAsInt() : 0);
            JsonObject o = new JsonObject();
            o.addProperty("pushed", n);
            return json(o);
        }
        ServerData.Session s = data.session(q.get("token"));
        if (s == null) throw new Status(403, "token unknown or expired");
        String lang = q.containsKey("lang") ? q.get("lang") : s.lang;
        String[] p = path.substring(1).split("/");
        switch (p[0]) {
            case "profile":
                return json(profile(s, lang));
            case "config": {
                JsonObject o = new JsonObject();
                o.addProperty("port", wsPort());
                o.add("monitor", data.root.getAsJsonObject("config").get("monitor"));
                return json(o);
            }
            case "cars":
                return cars(s, p, q, lang);
            case "groups":
                return json(all(data.groups(s), lang, "id", "name", "organizationId"));
            case "organizations": {
                List<JsonObject> orgs = new ArrayList<>();
                for (long id : s.orgs) orgs.add(data.byId("organizations", id));
                return json(all(orgs, lang, "id", "name"));
            }
            case "icons":
                return icons(p);
            case "marks":
                return json(all(data.list("marks"), lang, "id", "name"));
            case "models":
                return json(all(data.list("models"), lang, "id", "name", "markId"));
            case "tags":
                return json(all(data.list("tags"), lang, "id", "name", "color"));
            case "events": {
                JsonArray out = new JsonArray();
                for (JsonObject e : data.events(glonassIds(s), 0, Long.MAX_VALUE)) out.add(ServerData.eventJson(e, lang));
                return json(out);
            }
            case "eventtypes":
                return json(all(data.list("eventTypes"), lang, "id", "name", "iconList"));
            case "gaugecategories":
                return json(all(data.list("gaugeCategories"), lang, "id", "name", "shortName"));
            case "customfields":
                return json(all(data.list("customFields"), lang, "id", "name", "format", "visible"));
            case "address":
                return json(address(number(q, "lat"), number(q, "lon"), lang));
            case "layers":
                return layers(body, p, lang);
            case "geoportal":
                return geoportal(p, q);
            case "history":
            case "reports":
                return history(s, p, q, lang);
            case "jreports":
                return jreports(s, p, lang);
        }
        for (JsonObject et : data.list("eventTypes")) {
            if (et.get("iconList").getAsString().equals(path)) return png(Pictures.disc(Pictures.color(et.get("color").getAsString())));
        }
        throw new Status(404, "no such path: " + path);
    }

    private Reply cars(ServerData.Session s, String[] p, Map<String, String> q, String lang) throws IOException {
        if (p.length == 1) {
            JsonArray out = new JsonArray();
            for (JsonObject c : data.cars(s)) {
                out.add(ServerData.pick(c, lang, "id", "organizationId", "name", "lat", "lon", "markId", "modelId", "groupId", "speed",
                        "carNo", "lastUpdate", "iconStandard", "iconIndex", "direction", "glonassId", "tagsIds"));
            }
            return json(out);
        }
        JsonObject car = data.car(s, parse(p[1]));
        if (car == null) throw new Status(404, "no car " + p[1]);
        if (p.length == 2) return json(carSingle(car, lang));
        switch (p[2]) {
            case "pic":
                if (!car.get("hasPic").getAsBoolean()) throw new Status(404, "no photo");
                return png(Pictures.carPhoto(car.get("id").getAsLong()));
            case "drivers":
                return json(car.has("drivers") ? car.get("drivers") : new JsonArray());
            case "gauges":
                if (p.length == 3) return json(data.gauges(car, lang));
                JsonObject gauge = ServerData.find(data.list("gauges"), "port", parse(p[3]));
                boolean has = false;
                for (JsonElement port : car.getAsJsonArray("gauges")) has |= port.getAsLong() == parse(p[3]);
                if (gauge == null || !has || (q.containsKey("typeId") && gauge.get("typeId").getAsLong() != number(q, "typeId").longValue())) {
                    throw new Status(404, "no gauge " + p[3]);
                }
                List<ServerData.Pt> track = data.track(car.get("glonassId").getAsLong(), 0, Long.MAX_VALUE);
                double[] v = data.gaugeValues(gauge, track);
                long from = number(q, "from").longValue(), to = number(q, "to").longValue();
                JsonArray out = new JsonArray();
                for (int i = 0; i < v.length; i++) {
                    if (track.get(i).t >= from && track.get(i).t <= to) out.add(value(track.get(i).t, v[i]));
                }
                return json(out);
        }
        throw new Status(404, "no such path");
    }

    private JsonObject carSingle(JsonObject car, String lang) {
        JsonObject o = ServerData.pick(car, lang, "id", "glonassId", "name", "devimei", "devphone", "hasPic", "iconIndex", "iconStandard",
                "lastUpdate", "markId", "modelId", "onService", "organizationId");
        o.addProperty("toDelete", false);
        o.addProperty("view", true);
        o.add("group", ServerData.pick(data.byId("groups", car.get("groupId").getAsLong()), lang, "id", "name", "organizationId"));
        JsonObject info = ServerData.pick(car, lang, "kmNextTo", "notes", "carNo");
        info.add("carId", car.get("id"));
        info.add("mark", ServerData.pick(data.byId("marks", car.get("markId").getAsLong()), lang, "id", "name"));
        info.add("model", ServerData.pick(data.byId("models", car.get("modelId").getAsLong()), lang, "id", "name", "markId"));
        JsonObject custom = new JsonObject();
        for (Map.Entry<String, JsonElement> e : car.getAsJsonObject("custom").entrySet()) {
            JsonObject field = data.byId("customFields", Long.parseLong(e.getKey()));
            JsonObject value = new JsonObject();
            value.add("fieldId", field.get("id"));
            value.add("value", e.getValue());
            custom.add(field.get("name").getAsString(), value);
        }
        info.add("customFields", custom);
        o.add("carInfo", info);
        JsonArray tags = new JsonArray();
        for (JsonElement id : car.getAsJsonArray("tagsIds")) tags.add(ServerData.pick(data.byId("tags", id.getAsLong()), lang, "id", "color", "name"));
        o.add("tags", tags);
        o.add("tagIds", car.get("tagsIds"));
        return o;
    }

    private JsonObject profile(ServerData.Session s, String lang) {
        JsonObject o = ServerData.pick(s.user, lang, "login", "fio");
        o.add("organization", ServerData.pick(data.byId("organizations", s.user.get("organizationId").getAsLong()), lang, "id", "name", "mapExtent"));
        if (s.user.has("rightOrganizationId")) {
            JsonObject right = new JsonObject();
            right.add("organization", ServerData.pick(data.byId("organizations", s.user.get("rightOrganizationId").getAsLong()), lang,
                    "id", "name", "mapExtent"));
            o.add("right", right);
        }
        return o;
    }

    private Reply icons(String[] p) throws IOException {
        if (p.length == 1) {
            long etag = 0;
            JsonArray out = new JsonArray();
            for (JsonObject i : data.list("icons")) {
                etag = Math.max(etag, i.get("dateUpdate").getAsLong());
                out.add(ServerData.pick(i, "ru", "id", "type", "dateUpdate"));
            }
            Reply r = json(out);
            r.headers.put("Play-Etag", String.valueOf(etag));
            return r;
        }
        JsonObject icon = p.length == 3 ? data.byId("icons", parse(p[1])) : null;
        int state = p.length == 3 ? (int) parse(p[2]) : -1;
        if (icon == null || state < 0 || state > 2) throw new Status(404, "no such icon");
        return png(Pictures.icon(icon.get("type").getAsInt(), state, Pictures.color(icon.get("color").getAsString())));
    }

    /** The nearest known address within 3 km, or none. */
    private JsonArray address(double lat, double lon, String lang) {
        JsonObject best = null;
        double bestDistance = 3000;
        for (JsonObject a : data.list("addresses")) {
            double d = ServerData.distance(lat, lon, a.get("lat").getAsDouble(), a.get("lon").getAsDouble());
            if (d <= bestDistance) {
                best = a;
                bestDistance = d;
            }
        }
        JsonArray out = new JsonArray();
        if (best != null) out.add(ServerData.pick(best, lang, "label"));
        return out;
    }

    private Reply layers(byte[] body, String[] p, String lang) {
        if (p.length == 1) {
            JsonArray groups = new JsonArray();
            for (JsonObject g : data.list("layerGroups")) {
                JsonObject o = ServerData.pick(g, lang, "id", "name");
                JsonArray groupLayers = new JsonArray();
                for (JsonElement id : g.getAsJsonArray("layers")) {
                    JsonObject gl = new JsonObject();
                    gl.add("layer", layerJson(data.byId("layers", id.getAsLong()), lang));
                    groupLayers.add(gl);
                }
                o.add("groupLayers", groupLayers);
                groups.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("groups", groups);
            return json(o);
        }
        if (p[1].equals("objects")) return json(layerObjects(parseBody(body)));
        JsonObject layer = data.byId("layers", parse(p[1]));
        if (layer == null) throw new Status(404, "no layer " + p[1]);
        List<JsonObject> objects = new ArrayList<>();
        for (JsonObject o : data.list("layerObjects")) {
            if (o.get("layerId").getAsLong() == layer.get("id").getAsLong()) objects.add(o);
        }
        if (p.length == 2) {
            JsonObject inner = new JsonObject();
            inner.add("layer", layerJson(layer, lang));
            JsonObject o = new JsonObject();
            o.add("layer", inner);
            return json(o);
        }
        if (p[2].equals("bbox")) {
            double[] b = {180, 90, -180, -90};
            for (JsonObject o : objects) {
                double lon = o.get("lon").getAsDouble(), lat = o.get("lat").getAsDouble();
                b = new double[]{Math.min(b[0], lon), Math.min(b[1], lat), Math.max(b[2], lon), Math.max(b[3], lat)};
            }
            JsonObject box = new JsonObject();
            box.addProperty("minx", String.valueOf(ServerData.round(b[0] - 0.005, 6)));
            box.addProperty("miny", String.valueOf(ServerData.round(b[1] - 0.005, 6)));
            box.addProperty("maxx", String.valueOf(ServerData.round(b[2] + 0.005, 6)));
            box.addProperty("maxy", String.valueOf(ServerData.round(b[3] + 0.005, 6)));
            JsonObject o = new JsonObject();
            o.add("boundingBox", box);
            return json(o);
        }
        if (p[2].equals("eis") && p.length == 4) {
            if (ServerData.find(objects, "fid", parse(p[3])) == null) throw new Status(404, "no object " + p[3]);
            JsonArray files = new JsonArray();
            for (JsonObject f : data.list("eisFiles")) {
                if (f.get("layerId").getAsLong() == layer.get("id").getAsLong() && f.get("fid").getAsLong() == parse(p[3])) {
                    JsonObject o = ServerData.pick(f, lang, "id", "name");
                    o.addProperty("url", "/files/" + f.get("id").getAsLong());
                    JsonObject type = new JsonObject();
                    type.add("id", f.get("type"));
                    o.add("type", type);
                    files.add(o);
                }
            }
            JsonObject o = new JsonObject();
            o.add("files", files);
            return json(o);
        }
        throw new Status(404, "no such path");
    }

    private static JsonObject layerJson(JsonObject l, String lang) {
        JsonObject o = ServerData.pick(l, lang, "id", "name");
        JsonObject info = ServerData.pick(l, lang, "typeName", "style");
        JsonObject eis = new JsonObject();
        eis.add("hasEis", l.get("hasEis"));
        info.add("eisInfo", eis);
        o.add("info", info);
        JsonArray fields = new JsonArray();
        for (JsonElement f : l.getAsJsonArray("fields")) fields.add(f);
        o.add("fields", fields);
        return o;
    }

    /** The objects of the asked layers within 16 px of the tapped point of the shown map. */
    private JsonObject layerObjects(JsonObject req) {
        double sx = req.getAsJsonObject("size").get("x").getAsDouble(), sy = req.getAsJsonObject("size").get("y").getAsDouble();
        double px = req.getAsJsonObject("point").get("x").getAsDouble(), py = req.getAsJsonObject("point").get("y").getAsDouble();
        JsonObject sw = req.getAsJsonObject("extent").getAsJsonObject("_southWest"), ne = req.getAsJsonObject("extent").getAsJsonObject("_northEast");
        double west = sw.get("lng").getAsDouble(), east = ne.get("lng").getAsDouble();
        double north = ServerData.mercY(ne.get("lat").getAsDouble()), south = ServerData.mercY(sw.get("lat").getAsDouble());
        JsonObject out = new JsonObject();
        for (JsonElement id : req.getAsJsonArray("layersId")) {
            JsonObject layer = data.byId("layers", id.getAsLong());
            if (layer == null) continue;
            JsonArray features = new JsonArray();
            for (JsonObject o : data.list("layerObjects")) {
                if (o.get("layerId").getAsLong() != id.getAsLong()) continue;
                double x = (o.get("lon").getAsDouble() - west) / (east - west) * sx;
                double y = (north - ServerData.mercY(o.get("lat").getAsDouble())) / (north - south) * sy;
                if (Math.hypot(x - px, y - py) <= 16) {
                    JsonObject f = o.getAsJsonObject("attrs").deepCopy();
                    f.add("fid", o.get("fid"));
                    features.add(f);
                }
            }
            if (features.size() > 0) {
                JsonObject l = new JsonObject();
                l.add("layerId", layer.get("id"));
                l.add("features", features);
                out.add(layer.get("typeName").getAsString(), l);
            }
        }
        JsonObject o = new JsonObject();
        o.add("data", out);
        return o;
    }

    private Reply geoportal(String[] p, Map<String, String> q) throws IOException {
        if (p.length == 3 && p[1].equals("files")) {
            JsonObject f = data.byId("eisFiles", parse(p[2]));
            if (f == null || f.get("type").getAsInt() != 3) throw new Status(404, "no photo " + p[2]);
            return png(Pictures.photo(f.get("id").getAsLong()));
        }
        if (p.length == 3 && p[1].equals("service") && p[2].equals("wms")) {
            String[] b = q.get("bbox").split(",");
            double[] bbox = new double[4];
            for (int i = 0; i < 4; i++) bbox[i] = Double.parseDouble(b[i]);
            List<String> names = Arrays.asList(q.get("layers").split(","));
            int w = q.containsKey("width") ? Integer.parseInt(q.get("width")) : 512;
            int h = q.containsKey("height") ? Integer.parseInt(q.get("height")) : 512;
            // Dots a little outside the box still show their edge on this tile.
            double margin = (bbox[2] - bbox[0]) / w * 8;
            List<double[]> points = new ArrayList<>();
            for (JsonObject l : data.list("layers")) {
                if (!names.contains(l.get("typeName").getAsString())) continue;
                for (JsonObject o : data.list("layerObjects")) {
                    if (o.get("layerId").getAsLong() != l.get("id").getAsLong()) continue;
                    double x = ServerData.mercX(o.get("lon").getAsDouble()), y = ServerData.mercY(o.get("lat").getAsDouble());
                    if (x >= bbox[0] - margin && x <= bbox[2] + margin && y >= bbox[1] - margin && y <= bbox[3] + margin) {
                        points.add(new double[]{x, y, Pictures.color(l.get("color").getAsString()).getRGB()});
                    }
                }
            }
            return png(Pictures.wms(w, h, bbox, points));
        }
        throw new Status(404, "no such path");
    }

    /** /history/track, /history/speed and /reports/graphical of one car over [from, to]. */
    private Reply history(ServerData.Session s, String[] p, Map<String, String> q, String lang) {
        long g = number(q, "glonassId").longValue(), from = number(q, "from").longValue(), to = number(q, "to").longValue();
        if (data.carByGlonass(s, g) == null) throw new Status(404, "no car " + g);
        List<ServerData.Pt> track = data.track(g, from, to);
        JsonArray points = new JsonArray();
        for (ServerData.Pt pt : track) {
            if (p.length == 2 && p[1].equals("speed")) {
                points.add(value(pt.t, pt.speed));
            } else {
                JsonObject o = new JsonObject();
                o.addProperty("data", pt.t);
                o.addProperty("lat", pt.lat);
                o.addProperty("lng", pt.lon);
                o.addProperty("speed", pt.speed);
                o.addProperty("odometr", pt.odo);
                points.add(o);
            }
        }
        if (p.length == 2 && p[0].equals("history") && (p[1].equals("speed") || p[1].equals("track"))) return json(points);
        if (p.length != 2 || !p[0].equals("reports") || !p[1].equals("graphical")) throw new Status(404, "no such path");
        JsonArray events = new JsonArray();
        Set<Long> car = new HashSet<>();
        car.add(g);
        List<ServerData.Pt> all = data.track(g, 0, Long.MAX_VALUE);
        for (JsonObject e : data.events(car, from, to)) {
            long t = e.get("dataFrom").getAsLong();
            ServerData.Pt at = all.get(0);
            for (ServerData.Pt pt : all) if (Math.abs(pt.t - t) < Math.abs(at.t - t)) at = pt;
            JsonObject o = new JsonObject();
            o.addProperty("date", t);
            o.add("info", ServerData.loc(e.get("info"), lang));
            o.addProperty("lat", at.lat);
            o.addProperty("lng", at.lon);
            events.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("speedTracks", points);
        o.add("events", events);
        return json(o);
    }

    private Reply jreports(ServerData.Session s, String[] p, String lang) {
        if (p.length == 3 && p[1].equals("pdf")) {
            byte[] pdf = pdfs.get(p[2]);
            if (pdf == null) throw new Status(404, "no report " + p[2]);
            return new Reply("application/pdf", pdf);
        }
        boolean extern = p.length > 1 && p[1].equals("extern");
        int i = extern ? 2 : 1;
        List<JsonObject> list = data.list(extern ? "externReports" : "jreports");
        if (p.length == i) return json(extern ? all(list, lang, "id", "name") : all(list, lang, "id", "name", "type"));
        JsonObject report = ServerData.find(list, "id", parse(p[i]));
        if (report == null || p.length < i + 2 || !p[i + 1].equals("params")) throw new Status(404, "no report " + p[i]);
        List<JsonObject> params = new ArrayList<>();
        for (JsonElement e : report.getAsJsonArray("params")) params.add(e.getAsJsonObject());
        if (p.length == i + 2) {
            return json(all(params, lang, "id", "name", "type", "prompt", "lib", "description", "order", extern ? "sourceQuery" : "id"));
        }
        JsonObject param = ServerData.find(params, "id", parse(p[i + 2]));
        if (param == null || p.length != i + 4 || !p[i + 3].equals("values")) throw new Status(404, "no parameter " + p[i + 2]);
        return json(all(data.paramValues(param, s), lang, "id", "name"));
    }

    // ---- helpers ----

    private Set<Long> glonassIds(ServerData.Session s) {
        Set<Long> ids = new HashSet<>();
        for (JsonObject c : data.cars(s)) ids.add(c.get("glonassId").getAsLong());
        return ids;
    }

    private static JsonObject tokenJson(ServerData.Session s) {
        JsonObject o = new JsonObject();
        o.addProperty("token", s.token);
        o.addProperty("refreshToken", s.refresh);
        o.addProperty("ttl", (s.expires - System.currentTimeMillis() + 999) / 1000);
        return o;
    }

    private static JsonObject value(long date, double value) {
        JsonObject o = new JsonObject();
        o.addProperty("date", date);
        o.addProperty("value", value);
        return o;
    }

    private static JsonArray all(List<JsonObject> items, String lang, String... keys) {
        JsonArray out = new JsonArray();
        for (JsonObject o : items) out.add(ServerData.pick(o, lang, keys));
        return out;
    }

    private static Reply json(JsonElement e) {
        return new Reply(JSON, e.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply png(byte[] bytes) {
        return new Reply(PNG, bytes);
    }

    private static byte[] error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JsonObject parseBody(byte[] body) {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Status(400, "body is not a JSON object");
        }
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new Status(404, "not an id: " + s);
        }
    }

    private static Double number(Map<String, String> q, String name) {
        try {
            return Double.valueOf(q.get(name));
        } catch (RuntimeException e) {
            throw new Status(400, "query parameter " + name + " missing or not a number");
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                throw new Status(400, "bad query");
            }
        }
        return q;
    }
}
