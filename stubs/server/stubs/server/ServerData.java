/*
 * Stand-in for the vehicle-monitoring server of this project: its data. Everything comes from one
 * JSON file (stubs/server/data.json); car tracks and gauge values are generated from each car's
 * seed, and tracker reports change them in memory.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ServerData {
    static final long MIN = 60000L;

    /** One point of a car's track. */
    static class Pt {
        long t;
        double lat, lon, speed, odo;
        int dir;
    }

    /** A logged-in user: the token, its refresh token, its language and expiry. */
    static class Session {
        String token, refresh, lang;
        JsonObject user;
        long expires;
        Set<Long> orgs = new HashSet<>();
    }

    final JsonObject root;
    final long started = System.currentTimeMillis();
    final long step;
    int ttl;
    final Map<Long, List<Pt>> tracks = new LinkedHashMap<>();
    final List<JsonObject> events = new ArrayList<>();
    final Map<String, Session> tokens = new ConcurrentHashMap<>();
    final Map<String, Session> refreshes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextEventId;

    ServerData(String path) throws IOException {
        root = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
        ttl = root.get("ttl").getAsInt();
        step = root.get("historyStepMinutes").getAsLong() * MIN;
        for (JsonObject car : list("cars")) {
            long last = started - (long) (car.get("minutesAgo").getAsDouble() * MIN);
            car.addProperty("lastUpdate", last);
            List<Pt> track = generateTrack(car, last);
            Pt end = track.get(track.size() - 1);
            car.addProperty("speed", end.speed);
            car.addProperty("direction", end.dir);
            tracks.put(car.get("glonassId").getAsLong(), track);
        }
        for (JsonObject e : list("events")) {
            e.addProperty("dataFrom", started - e.get("minutesAgo").getAsLong() * MIN);
            events.add(e);
            nextEventId = Math.max(nextEventId, e.get("id").getAsLong());
        }
    }

    // ---- lookups ----

    List<JsonObject> list(String key) {
        List<JsonObject> out = new ArrayList<>();
        if (root.has(key)) {
            for (JsonElement e : root.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        }
        return out;
    }

    JsonObject byId(String key, long id) {
        return find(list(key), "id", id);
    }

    static JsonObject find(List<JsonObject> items, String field, long value) {
        for (JsonObject o : items) {
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsLong() == value) return o;
        }
        return null;
    }

    /** A value that is either plain or {"ru":..,"en":..}, in the asked language (ru by default). */
    static JsonElement loc(JsonElement e, String lang) {
        if (e != null && e.isJsonObject() && e.getAsJsonObject().has("ru")) {
            JsonObject o = e.getAsJsonObject();
            return o.has(lang) ? o.get(lang) : o.get("ru");
        }
        return e;
    }

    static String text(JsonElement e, String lang) {
        JsonElement v = loc(e, lang);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    /** Copies the named keys that the source has, each in the asked language. */
    static JsonObject pick(JsonObject src, String lang, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) {
            if (src.has(k)) out.add(k, loc(src.get(k), lang));
        }
        return out;
    }

    static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) a.add(o);
        return a;
    }

    // ---- users and tokens ----

    Session login(String login, String password, String lang) {
        JsonObject user = null;
        for (JsonObject u : list("users")) {
            if (u.get("login").getAsString().equals(login) && u.get("password").getAsString().equals(password)) user = u;
        }
        if (user == null) return null;
        Session s = new Session();
        s.user = user;
        s.lang = "en".equals(lang) ? "en" : "ru";
        for (JsonElement id : user.getAsJsonArray("organizations")) s.orgs.add(id.getAsLong());
        return issue(s);
    }

    /** A new token and refresh token for the same user; the old refresh token is used up. */
    Session refresh(String refreshToken) {
        Session old = refreshToken == null ? null : refreshes.remove(refreshToken);
        if (old == null) return null;
        Session s = new Session();
        s.user = old.user;
        s.lang = old.lang;
        s.orgs = old.orgs;
        return issue(s);
    }

    private Session issue(Session s) {
        s.token = newToken();
        s.refresh = newToken();
        s.expires = System.currentTimeMillis() + ttl * 1000L;
        tokens.put(s.token, s);
        refreshes.put(s.refresh, s);
        return s;
    }

    private String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    /** The session of a token that is known and not expired, else null. */
    Session session(String token) {
        Session s = token == null ? null : tokens.get(token);
        return s != null && s.expires > System.currentTimeMillis() ? s : null;
    }

    // ---- what a user may see ----

    List<JsonObject> cars(Session s) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : list("cars")) {
            if (s.orgs.contains(c.get("organizationId").getAsLong())) out.add(c);
        }
        return out;
    }

    JsonObject car(Session s, long id) {
        return find(cars(s), "id", id);
    }

    JsonObject carByGlonass(Session s, long glonassId) {
        return find(s == null ? list("cars") : cars(s), "glonassId", glonassId);
    }

    List<JsonObject> groups(Session s) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : list("groups")) {
            if (s.orgs.contains(g.get("organizationId").getAsLong())) out.add(g);
        }
        return out;
    }

    /** The value list of a report parameter: its own list, or the user's cars / groups, or a data list. */
    List<JsonObject> paramValues(JsonObject param, Session s) {
        JsonElement values = param.has("values") ? param.get("values") : new JsonArray();
        if (values.isJsonArray()) {
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement v : values.getAsJsonArray()) items.add(v.getAsJsonObject());
            return items;
        }
        String source = values.getAsString();
        return source.equals("cars") ? cars(s) : source.equals("groups") ? groups(s) : list(source);
    }

    boolean active(JsonObject car) {
        long stay = root.getAsJsonObject("config").getAsJsonObject("monitor").get("stayActive").getAsLong() * MIN;
        return System.currentTimeMillis() - car.get("lastUpdate").getAsLong() <= stay;
    }

    // ---- tracks, gauges, events ----

    /**
     * A deterministic drive around the car's place over historyDays, one point per step, parked at
     * night; shifted so that it ends at the car's position in the data file.
     */
    private List<Pt> generateTrack(JsonObject car, long end) {
        Random rnd = new Random(car.get("seed").getAsLong());
        int n = (int) (root.get("historyDays").getAsLong() * 24 * 60 * MIN / step);
        double lat0 = car.get("lat").getAsDouble(), lon0 = car.get("lon").getAsDouble();
        double lat = lat0, lon = lon0, odo = 10000000 + rnd.nextInt(50000000), dir = rnd.nextInt(360);
        List<Pt> track = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        boolean moving = false;
        for (int i = 0; i < n; i++) {
            Pt p = new Pt();
            p.t = end - (n - 1 - i) * step;
            cal.setTimeInMillis(p.t);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (rnd.nextInt(4) == 0) moving = !moving;
            p.speed = moving && hour >= 6 && hour < 22 ? 15 + rnd.nextInt(60) : 0;
            if (p.speed > 0) {
                if (distance(lat, lon, lat0, lon0) > 6000) {
                    dir = bearing(lat, lon, lat0, lon0) + rnd.nextInt(60) - 30;
                } else {
                    dir += rnd.nextInt(80) - 40;
                }
                dir = (dir + 360) % 360;
                double metres = p.speed / 3.6 * step / 1000.0;
                lat += metres * Math.cos(Math.toRadians(dir)) / 111320.0;
                lon += metres * Math.sin(Math.toRadians(dir)) / (111320.0 * Math.cos(Math.toRadians(lat)));
                odo += metres;
            }
            p.lat = lat;
            p.lon = lon;
            p.dir = (int) dir;
            p.odo = Math.round(odo);
            track.add(p);
        }
        double dLat = lat0 - lat, dLon = lon0 - lon;
        for (Pt p : track) {
            p.lat = round(p.lat + dLat, 6);
            p.lon = round(p.lon + dLon, 6);
        }
        return track;
    }

    List<Pt> track(long glonassId, long from, long to) {
        List<Pt> out = new ArrayList<>();
        synchronized (this) {
            for (Pt p : tracks.get(glonassId)) {
                if (p.t >= from && p.t <= to) out.add(p);
            }
        }
        return out;
    }

    /** The gauge's value at every point of the car's track (din gauges give 0 or 1). */
    double[] gaugeValues(JsonObject gauge, List<Pt> track) {
        String kind = gauge.get("kind").getAsString();
        double[] v = new double[track.size()];
        double fuel = 70;
        for (int i = 0; i < v.length; i++) {
            Pt p = track.get(i);
            long slot = p.t / step;
            if (i > 0) fuel -= (p.odo - track.get(i - 1).odo) / 1000.0 * 0.25;
            if (fuel < 12) fuel = 95;
            switch (kind) {
                case "speed": v[i] = p.speed; break;
                case "fuel": v[i] = round(fuel, 1); break;
                case "voltage": v[i] = round(12.2 + (p.speed > 0 ? 1.9 : 0) + (slot * 7919 % 10) / 50.0, 2); break;
                case "ignition": v[i] = p.speed > 0 ? 1 : 0; break;
                case "door": v[i] = p.speed == 0 && slot * 31 % 5 == 0 ? 0 : 1; break;
                default: v[i] = p.speed == 0 && slot % 12 < 3 ? 5.0 : 0.0;
            }
        }
        return v;
    }

    /** The gauges of a car, as the app reads them, with their latest values. */
    JsonArray gauges(JsonObject car, String lang) {
        JsonArray out = new JsonArray();
        List<Pt> track = track(car.get("glonassId").getAsLong(), 0, Long.MAX_VALUE);
        Pt last = track.get(track.size() - 1);
        for (JsonElement port : car.getAsJsonArray("gauges")) {
            JsonObject g = find(list("gauges"), "port", port.getAsLong());
            double[] v = gaugeValues(g, track);
            double value = v[v.length - 1];
            JsonObject o = pick(g, lang, "port", "typeId", "categoryId", "name", "analogToDin", "dinInvert");
            o.add("carId", car.get("id"));
            boolean analog = g.get("categoryId").getAsLong() == 2;
            if (analog) o.addProperty("analog", value);
            if (!analog || g.has("analogToDin")) o.addProperty("din", analog ? value > 2.5 : value != 0);
            o.addProperty("updateData", last.t);
            out.add(o);
        }
        return out;
    }

    List<JsonObject> events(Set<Long> glonassIds, long from, long to) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (this) {
            for (JsonObject e : events) {
                long t = e.get("dataFrom").getAsLong();
                if (glonassIds.contains(e.get("glonassId").getAsLong()) && t >= from && t <= to) out.add(e);
            }
        }
        out.sort((a, b) -> Long.compare(b.get("dataFrom").getAsLong(), a.get("dataFrom").getAsLong()));
        return out;
    }

    static JsonObject eventJson(JsonObject e, String lang) {
        return pick(e, lang, "id", "glonassId", "eventId", "info", "dataFrom");
    }

    /** A tracker's position: the car moves, its track grows by one point. */
    synchronized JsonObject addPosition(long glonassId, double lat, double lon, double speed, int direction) {
        JsonObject car = carByGlonass(null, glonassId);
        if (car == null) return null;
        List<Pt> track = tracks.get(glonassId);
        Pt last = track.get(track.size() - 1);
        Pt p = new Pt();
        p.t = Math.max(System.currentTimeMillis(), last.t + 1);
        p.lat = lat;
        p.lon = lon;
        p.speed = speed;
        p.dir = direction;
        p.odo = Math.round(last.odo + distance(last.lat, last.lon, lat, lon));
        track.add(p);
        car.addProperty("lat", lat);
        car.addProperty("lon", lon);
        car.addProperty("speed", speed);
        car.addProperty("direction", direction);
        car.addProperty("lastUpdate", p.t);
        JsonObject update = new JsonObject();
        update.addProperty("glonassId", glonassId);
        update.addProperty("direction", direction);
        update.addProperty("speed", speed);
        update.addProperty("data", p.t);
        update.addProperty("lat", lat);
        update.addProperty("lon", lon);
        return update;
    }

    /** A tracker's event: a new event of the car, stamped now. */
    synchronized JsonObject addEvent(long glonassId, long eventTypeId, String info) {
        if (carByGlonass(null, glonassId) == null || byId("eventTypes", eventTypeId) == null) return null;
        JsonObject e = new JsonObject();
        e.addProperty("id", ++nextEventId);
        e.addProperty("glonassId", glonassId);
        e.addProperty("eventId", eventTypeId);
        e.addProperty("info", info);
        e.addProperty("dataFrom", System.currentTimeMillis());
        events.add(e);
        return e;
    }

    // ---- geometry ----

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double y = (lon2 - lon1) * Math.cos(Math.toRadians(lat1));
        return (Math.toDegrees(Math.atan2(y, lat2 - lat1)) + 360) % 360;
    }

    /** Web Mercator (EPSG:900913) metres. */
    static double mercX(double lon) {
        return lon * 20037508.34 / 180;
    }

    static double mercY(double lat) {
        return Math.log(Math.tan((90 + lat) * Math.PI / 360)) / (Math.PI / 180) * 20037508.34 / 180;
    }

    static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(v * f) / f;
    }
}
