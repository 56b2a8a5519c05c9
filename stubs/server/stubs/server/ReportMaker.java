/*
 * Stand-in for the vehicle-monitoring server of this project: its report generator. Checks a
 * GET_REPORT request against the report's parameters and writes the report as a PDF (pdfbox).
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ReportMaker {
    private static final String FONT = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";
    private static final int LINES_PER_PAGE = 50;

    /** A request the report cannot be built from; the message is shown to the user. */
    static class BadParams extends Exception {
        BadParams(String message) {
            super(message);
        }
    }

    private final ServerData data;

    ReportMaker(ServerData data) {
        this.data = data;
    }

    /** The PDF of the requested report: {"extern", "reportId", "params":[{name, type, value}]}. */
    byte[] build(ServerData.Session s, JsonObject request) throws BadParams, IOException {
        String lang = s.lang;
        boolean extern = request.has("extern") && request.get("extern").getAsBoolean();
        JsonObject report;
        try {
            report = ServerData.find(data.list(extern ? "externReports" : "jreports"), "id", Long.parseLong(request.get("reportId").getAsString()));
        } catch (RuntimeException e) {
            report = null;
        }
        if (report == null) throw new BadParams(t(lang, "Отчёт не найден", "Report not found"));
        Map<String, JsonElement> given = new HashMap<>();
        if (request.has("params")) {
            for (JsonElement e : request.getAsJsonArray("params")) {
                given.put(e.getAsJsonObject().get("name").getAsString(), e.getAsJsonObject().get("value"));
            }
        }
        List<JsonObject> params = new ArrayList<>();
        for (JsonElement e : report.getAsJsonArray("params")) params.add(e.getAsJsonObject());
        Collections.sort(params, (a, b) -> a.get("order").getAsInt() - b.get("order").getAsInt());

        Map<String, Object> values = new HashMap<>();
        Map<String, String> shown = new LinkedHashMap<>();
        SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        for (JsonObject p : params) {
            String name = p.get("name").getAsString(), type = p.get("type").getAsString();
            String desc = ServerData.text(p.get("description"), lang);
            JsonElement v = given.get(name);
            if (v == null || v.isJsonNull() || v.getAsString().isEmpty()) {
                throw new BadParams(t(lang, "Не задан параметр «", "Missing parameter “") + desc + t(lang, "»", "”"));
            }
            Object value;
            try {
                value = type.equals("text") ? v.getAsString() : type.equals("num") ? (Object) Double.parseDouble(v.getAsString())
                        : (Object) Long.parseLong(v.getAsString());
                if (value instanceof Number && ((Number) value).doubleValue() < 0) throw new NumberFormatException("negative");
            } catch (RuntimeException e) {
                throw new BadParams(t(lang, "Неверное значение параметра «", "Wrong value of parameter “") + desc + t(lang, "»", "”"));
            }
            values.put(name, value);
            String show = type.equals("date") ? date.format(new Date((Long) value)) : String.valueOf(value);
            if (p.get("lib").getAsBoolean() && !type.equals("text")) {
                // an id picked from the parameter's value list is shown by its name
                JsonObject item = ServerData.find(data.paramValues(p, s), "id", (Long) value);
                if (item == null) throw new BadParams(t(lang, "Неверное значение параметра «", "Wrong value of parameter “") + desc + t(lang, "»", "”"));
                show = ServerData.text(item.get("name"), lang);
            }
            shown.put(desc, show);
        }
        long from = values.containsKey("in_date_from") ? (Long) values.get("in_date_from") : 0;
        long to = values.containsKey("in_date_to") ? (Long) values.get("in_date_to") : Long.MAX_VALUE;
        if (from > to) throw new BadParams(t(lang, "Неверный период: начало позже конца", "Wrong period: the start is after the end"));
        JsonObject car = null, group = null;
        if (values.containsKey("in_car_id")) {
            car = data.car(s, (Long) values.get("in_car_id"));
            if (car == null) throw new BadParams(t(lang, "Машина не найдена: ", "Car not found: ") + values.get("in_car_id"));
            shown.put(t(lang, "Машина", "Car"), car.get("name").getAsString() + " (" + car.get("carNo").getAsString() + ")");
        }
        if (values.containsKey("in_group_id")) {
            group = ServerData.find(data.groups(s), "id", (Long) values.get("in_group_id"));
            if (group == null) throw new BadParams(t(lang, "Группа не найдена: ", "Group not found: ") + values.get("in_group_id"));
            shown.put(t(lang, "Группа", "Group"), ServerData.text(group.get("name"), lang));
        }

        List<String> lines = new ArrayList<>();
        lines.add(t(lang, "Параметры:", "Parameters:"));
        for (Map.Entry<String, String> e : shown.entrySet()) lines.add("    " + e.getKey() + ": " + e.getValue());
        lines.add("");
        String kind = report.get("kind").getAsString();
        if (kind.equals("track")) track(lines, car, from, to, (Long) values.get("in_min_speed"), lang);
        else if (kind.equals("events")) events(lines, car, from, to, (Long) values.get("in_event_type"), lang);
        else if (kind.equals("group")) group(lines, s, report, group, (String) values.get("in_status"), lang);
        else if (kind.equals("mileage")) mileage(lines, car, from, to, (Double) values.get("in_fuel_rate"), lang);
        else rows(lines, report, values, from, to, lang);
        return pdf(ServerData.text(report.get("name"), lang), lines);
    }

    private void track(List<String> lines, JsonObject car, long from, long to, Long minSpeed, String lang) {
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        List<ServerData.Pt> pts = data.track(car.get("glonassId").getAsLong(), from, to);
        double km = pts.isEmpty() ? 0 : (pts.get(pts.size() - 1).odo - pts.get(0).odo) / 1000;
        double max = 0;
        for (ServerData.Pt p : pts) max = Math.max(max, p.speed);
        lines.add(t(lang, "Пробег за период: ", "Distance in the period: ") + String.format("%.1f", km)
                + t(lang, " км, макс. скорость: ", " km, max. speed: ") + (int) max + t(lang, " км/ч", " km/h"));
        lines.add(t(lang, "Время                 Широта      Долгота     Скорость   Одометр, км",
                "Time                  Latitude    Longitude   Speed      Odometer, km"));
        int n = 0;
        for (ServerData.Pt p : pts) {
            if (minSpeed != null && p.speed < minSpeed) continue;
            lines.add(String.format("%s   %.5f   %.5f   %5.0f   %10.1f", f.format(new Date(p.t)), p.lat, p.lon, p.speed, p.odo / 1000));
            n++;
        }
        lines.add(t(lang, "Точек трека: ", "Track points: ") + n);
    }

    private void events(List<String> lines, JsonObject car, long from, long to, Long type, String lang) {
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        int n = 0;
        for (JsonObject e : data.events(Collections.singleton(car.get("glonassId").getAsLong()), from, to)) {
            if (type != null && e.get("eventId").getAsLong() != type) continue;
            JsonObject et = data.byId("eventTypes", e.get("eventId").getAsLong());
            lines.add(f.format(new Date(e.get("dataFrom").getAsLong())) + "   " + ServerData.text(et.get("name"), lang)
                    + ": " + ServerData.text(e.get("info"), lang));
            n++;
        }
        lines.add(t(lang, "Событий: ", "Events: ") + n);
    }

    private void group(List<String> lines, ServerData.Session s, JsonObject report, JsonObject group, String status, String lang) throws BadParams {
        // The state is the shown name of one of the in_status values; 1 = all, 2 = active, 3 = inactive.
        int wanted = 1;
        if (status != null) {
            wanted = 0;
            for (JsonElement p : report.getAsJsonArray("params")) {
                if (!p.getAsJsonObject().get("name").getAsString().equals("in_status")) continue;
                for (JsonElement v : p.getAsJsonObject().getAsJsonArray("values")) {
                    JsonElement n = v.getAsJsonObject().get("name");
                    if (status.equals(ServerData.text(n, "ru")) || status.equals(ServerData.text(n, "en"))) wanted = v.getAsJsonObject().get("id").getAsInt();
                }
            }
            if (wanted == 0) throw new BadParams(t(lang, "Неизвестное состояние: ", "Unknown state: ") + status);
        }
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        List<String> rows = new ArrayList<>();
        int total = 0, active = 0;
        for (JsonObject c : data.cars(s)) {
            if (c.get("groupId").getAsLong() != group.get("id").getAsLong()) continue;
            boolean a = data.active(c);
            total++;
            if (a) active++;
            if (wanted == 1 || (wanted == 2) == a) {
                rows.add(c.get("name").getAsString() + "   " + c.get("carNo").getAsString() + "   "
                        + f.format(new Date(c.get("lastUpdate").getAsLong())) + "   " + (a ? t(lang, "активна", "active") : t(lang, "неактивна", "inactive")));
            }
        }
        lines.add(t(lang, "Всего машин: ", "Cars in total: ") + total + t(lang, ", активных: ", ", active: ") + active
                + t(lang, ", неактивных: ", ", inactive: ") + (total - active));
        lines.addAll(rows);
    }

    private void mileage(List<String> lines, JsonObject car, long from, long to, Double rate, String lang) {
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
        Map<String, double[]> days = new LinkedHashMap<>();
        for (ServerData.Pt p : data.track(car.get("glonassId").getAsLong(), from, to)) {
            double[] d = days.get(day.format(new Date(p.t)));
            if (d == null) days.put(day.format(new Date(p.t)), new double[]{p.odo, p.odo});
            else d[1] = p.odo;
        }
        double sum = 0;
        for (Map.Entry<String, double[]> e : days.entrySet()) {
            double km = (e.getValue()[1] - e.getValue()[0]) / 1000;
            sum += km;
            lines.add(String.format("%s   %8.1f %s   %7.1f %s", e.getKey(), km, t(lang, "км", "km"), km * rate / 100, t(lang, "л", "l")));
        }
        lines.add(String.format("%s %.1f %s, %.1f %s", t(lang, "Итого:", "Total:"), sum, t(lang, "км", "km"), sum * rate / 100, t(lang, "л", "l")));
    }

    private void rows(List<String> lines, JsonObject report, Map<String, Object> values, long from, long to, String lang) {
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        JsonObject filter = null;
        for (JsonElement p : report.getAsJsonArray("params")) {
            if (p.getAsJsonObject().has("filter")) filter = p.getAsJsonObject();
        }
        Object limit = values.get("in_limit");
        int n = 0;
        for (JsonElement e : report.getAsJsonArray("rows")) {
            JsonObject row = e.getAsJsonObject();
            long t = data.started - (long) (row.get("daysAgo").getAsDouble() * 24 * 60 * ServerData.MIN);
            if (t < from || t > to) continue;
            if (filter != null) {
                String v = (String) values.get(filter.get("name").getAsString());
                JsonElement all = filter.getAsJsonArray("values").get(0).getAsJsonObject().get("name");
                if (!v.equals(ServerData.text(all, "ru")) && !v.equals(ServerData.text(all, "en"))
                        && !v.equals(row.get(filter.get("filter").getAsString()).getAsString())) continue;
            }
            if (limit != null && (Long) limit > 0 && n >= (Long) limit) break;
            StringBuilder sb = new StringBuilder();
            for (JsonElement c : report.getAsJsonArray("columns")) {
                String col = c.getAsString();
                sb.append(sb.length() > 0 ? "   " : "").append(col.equals("date") ? f.format(new Date(t)) : row.get(col).getAsString());
            }
            lines.add(sb.toString());
            n++;
        }
        lines.add(t(lang, "Строк: ", "Rows: ") + n);
    }

    /** A4 pages of text: the title on the first page, then the lines, LINES_PER_PAGE a page. */
    static byte[] pdf(String title, List<String> lines) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDFont font = PDType0Font.load(doc, PDDocument.class.getResourceAsStream(FONT));
            doc.getDocumentInformation().setTitle(title);
            int i = 0, page = 0;
            do {
                PDPage p = new PDPage(PDRectangle.A4);
                doc.addPage(p);
                try (PDPageContentStream cs = new PDPageContentStream(doc, p)) {
                    cs.beginText();
                    cs.newLineAtOffset(50, 790);
                    if (page++ == 0) {
                        cs.setFont(font, 16);
                        cs.showText(safe(font, title));
                        cs.newLineAtOffset(0, -28);
                    }
                    cs.setFont(font, 10);
                    for (int k = 0; k < LINES_PER_PAGE && i < lines.size(); k++, i++) {
                        cs.showText(safe(font, lines.get(i)));
                        cs.newLineAtOffset(0, -14);
                    }
                    cs.endText();
                    cs.beginText();
                    cs.setFont(font, 8);
                    cs.newLineAtOffset(50, 30);
                    cs.showText(safe(font, title + " — " + page));
                    cs.endText();
                }
            } while (i < lines.size());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** The line with characters the font lacks replaced by '?'. */
    private static String safe(PDFont font, String line) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            String ch = line.substring(i, i + 1);
            try {
                font.encode(ch);
                sb.append(ch);
            } catch (IllegalArgumentException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    private static String t(String lang, String ru, String en) {
        return "en".equals(lang) ? en : ru;
    }
}
