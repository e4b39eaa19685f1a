/*
 * Stand-in for the app's servers, which can't be had here: the central server (school list,
 * feedback) and each school's server, answered by host name from the one state in data.json.
 * Plain JDK; run as its own process: java -cp target/classes server.StandInServer <data.json>
 * <keystore.p12> <password> <port> <log>. Every request it receives is appended to <log> as one
 * JSON line {"host", "action", "params"}.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private final Map<String, Object> state;
    private final String log;
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private int nextPostId = 100;

    StandInServer(Map<String, Object> state, String log) {
        this.state = state;
        this.log = log;
    }

    public static void main(String[] args) throws Exception {
        Map<String, Object> state = map(new Json(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)).value());
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[3])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StandInServer standIn = new StandInServer(state, args[4]);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("stand-in server listening on 127.0.0.1:" + args[3]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange);
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        String action = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
        Map<String, Object> params = new LinkedHashMap<>();
        parseQuery(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
        } else {
            parseQuery(new String(body, StandardCharsets.UTF_8), params);
        }
        Object answer;
        synchronized (this) {
            try (FileWriter out = new FileWriter(log, true)) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("host", host);
                entry.put("action", action);
                entry.put("params", params);
                out.write(Json.write(entry) + "\n");
            }
            answer = path.startsWith("/api/") ? central(action, params) : school(host, action, params);
        }
        byte[] bytes;
        String contentType = "application/json; charset=utf-8";
        if (answer instanceof byte[]) {
            bytes = (byte[]) answer;
            contentType = action.equals("mensa") ? "application/pdf" : "image/png";
        } else if (answer instanceof Html) {
            bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            contentType = "text/html; charset=utf-8";
        } else {
            bytes = answer == null ? new byte[0] : Json.write(answer).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object central(String action, Map<String, Object> params) {
        Map<String, Object> answer = new LinkedHashMap<>();
        if (action.equals("schools")) {
            answer.put("success", "true");
            answer.put("schools", state.get("schools"));
        } else if (action.equals("feedback")) {
            Map<String, Object> feedback = new LinkedHashMap<>();
            for (String key : new String[]{"title", "text", "debug"}) {
                feedback.put(key, params.get(key));
            }
            list(state.get("feedback")).add(feedback);
            answer.put("success", "true");
        } else {
            return null;
        }
        return answer;
    }

    private Object school(String host, String action, Map<String, Object> params) throws IOException {
        Map<String, Object> site = map(map(state.get("sites")).get(host));
        if (site == null) {
            return null;
        }
        Map<String, Object> user = findUser(site, (String) params.get("username"));
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (action) {
            case "login":
                if (user == null || !user.get("password").equals(params.get("password"))) {
                    answer.put("success", "0");
                    answer.put("error_message", "Benutzername oder Passwort ist falsch.");
                    return answer;
                }
                answer.put("success", Boolean.TRUE.equals(user.get("setup")) ? "1" : "2");
                answer.put("vorname", user.get("vorname"));
                answer.put("nachname", user.get("nachname"));
                answer.put("p", user.get("p"));
                return answer;
            case "datenschutz":
                answer.put("text", site.get("datenschutz"));
                return answer;
            case "setup":
                boolean known = user != null && user.get("password").equals(params.get("password"));
                if (known) {
                    user.put("setup", true);
                }
                answer.put("success", known ? 1 : 0);
                return answer;
            case "logout":
                answer.put("success", user == null ? "0" : "1");
                return answer;
            case "push":
                if (user == null || params.get("key") == null) {
                    return null;
                }
                map(site.computeIfAbsent("tokens", k -> new LinkedHashMap<>())).put(user.get("username").toString(), params.get("key"));
                answer.put("success", "1");
                return answer;
            case "dashboard":
                answer.put("news", site.get("news"));
                answer.put("school_data", findSchool(host));
                if (user != null && !list(user.get("gruppen")).isEmpty()) {
                    List<Object> groups = new ArrayList<>();
                    for (Object group : list(site.get("groups"))) {
                        if (list(user.get("gruppen")).contains(map(group).get("id"))) {
                            groups.add(group);
                        }
                    }
                    answer.put("group", groups);
                }
                if (site.containsKey("klassen")) {
                    answer.put("klassen", site.get("klassen"));
                    answer.put("lehrer", site.get("lehrer"));
                }
                answer.put("notify", String.valueOf(unread(site, user).size()));
                return answer;
            case "dashboard_post":
            case "gruppen_post":
                if (user == null || params.get("textarea") == null) {
                    return null;
                }
                Map<String, Object> post = new LinkedHashMap<>();
                List<Object> target = list(site.get("news"));
                if (action.equals("gruppen_post")) {
                    target = list(map(site.get("posts")).computeIfAbsent((String) params.get("id"), k -> new ArrayList<>()));
                    post.put("BID", String.valueOf(nextPostId++));
                }
                post.put("Autor", user.get("vorname") + " " + user.get("nachname"));
                post.put(action.equals("gruppen_post") ? "TEXT2" : "Content", params.get("textarea"));
                post.put("date", new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
                List<Object> images = new ArrayList<>();
                if (params.get("Bilder[]") instanceof byte[]) {
                    String name = "upload" + (uploads.size() + 1) + ".jpg";
                    uploads.put(name, (byte[]) params.get("Bilder[]"));
                    images.add("https://" + host + "/bilder/" + name);
                }
                post.put("img", images);
                target.add(0, post);
                answer.put("success", "1");
                return answer;
            case "gruppen":
                return entries("news", list(map(site.get("posts")).get(params.get("id"))));
            case "kommentare":
                return entries("comment", list(map(site.get("comments")).get(params.get("bid"))));
            case "kommentar":
                if (user == null || params.get("text") == null || params.get("BID") == null) {
                    return null;
                }
                Map<String, Object> comment = new LinkedHashMap<>();
                comment.put("Autor", user.get("vorname") + " " + user.get("nachname"));
                comment.put("TEXT2", params.get("text"));
                list(map(site.get("comments")).computeIfAbsent((String) params.get("BID"), k -> new ArrayList<>())).add(comment);
                answer.put("success", "1");
                return answer;
            case "notify":
                List<Object> messages = unread(site, user);
                for (Object message : messages) {
                    map(message).put("gelesen", true);
                }
                answer = entries("msg", messages);
                answer.put("badge", "0");
                return answer;
            case "vertretung":
                answer = entries("vert", list(map(site.get("vertretung")).get(params.get("tag"))));
                if (answer.containsKey("vert")) {
                    answer.put("vert", Json.write(answer.get("vert")));
                }
                return answer;
            case "vertretung_web":
                List<Object> rows = new ArrayList<>();
                for (Object row : list(map(site.get("vertretung")).get(params.get("tag")))) {
                    Map<String, Object> entry = map(row);
                    rows.add("lehrer".equals(params.get("ansicht"))
                            ? entry.get("Vertretung") + ": " + entry.get("Stunde") + ". Stunde, " + entry.get("Klasse") + ", Raum " + entry.get("Raum")
                            : entry.get("Stunde") + ". Stunde " + entry.get("Klasse") + ": " + entry.get("Fach") + " bei " + entry.get("Vertretung") + ", Raum " + entry.get("Raum"));
                }
                return new Html("Vertretungsplan " + params.get("tag"), rows);
            case "stundenplan":
                String plan = params.containsKey("mod2") ? (String) params.get("mod2")
                        : user == null ? null : (String) user.get("klasse");
                Object lines = map(site.get("stundenplan")).get(plan);
                return lines == null ? null : new Html("Stundenplan " + plan, list(lines));
            case "kalender":
                return new Html("Kalender", list(site.get("kalender")));
            case "scanner":
                return new Html("Scanner", list(site.get("scanner")));
            case "mensa":
                Object meals = map(site.get("mensa")).get(params.get("plan"));
                return meals == null ? null : pdf("Mensaplan " + params.get("plan"), list(meals));
            default:
                // a file under /bilder/: an uploaded photo or one of the site's own images
                if (uploads.containsKey(action)) {
                    return uploads.get(action);
                }
                Object color = map(site.get("bilder")).get(action);
                return color == null ? null : png(Integer.parseInt((String) color, 16));
        }
    }

    private static Map<String, Object> entries(String key, List<Object> items) {
        Map<String, Object> answer = new LinkedHashMap<>();
        if (items.isEmpty()) {
            answer.put("type", "no_entry");
        } else {
            answer.put("type", key);
            answer.put(key, items);
        }
        return answer;
    }

    private static List<Object> unread(Map<String, Object> site, Map<String, Object> user) {
        List<Object> unread = new ArrayList<>();
        if (user != null) {
            for (Object message : list(map(site.get("notify")).get(user.get("username")))) {
                if (!Boolean.TRUE.equals(map(message).get("gelesen"))) {
                    unread.add(message);
                }
            }
        }
        return unread;
    }

    private static Map<String, Object> findUser(Map<String, Object> site, String username) {
        for (Object user : list(site.get("users"))) {
            if (map(user).get("username").equals(username)) {
                return map(user);
            }
        }
        return null;
    }

    private Object findSchool(String host) {
        for (Object school : list(state.get("schools"))) {
            if (map(school).get("Base").equals("https://" + host + "/")) {
                return school;
            }
        }
        return null;
    }

    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, 64, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF with the title and one line of text per entry. */
    private static byte[] pdf(String title, List<Object> lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 780 Td (" + pdfText(title) + ") Tj");
        for (Object line : lines) {
            text.append(" 0 -24 Td (").append(pdfText(line.toString())).append(") Tj");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String text) {
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseQuery(String query, Map<String, Object> params) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Text parts become strings, file parts (with a filename) stay bytes. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, Object> params) {
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split("--" + boundary.replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            int name = headers.indexOf("name=\"") + 6;
            String key = headers.substring(name, headers.indexOf('"', name));
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            params.put(key, headers.contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        return value == null ? new LinkedHashMap<>() : (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object value) {
        if (value instanceof String) {
            List<Object> single = new ArrayList<>();
            single.add(value);
            return single;
        }
        return value == null ? new ArrayList<>() : (List<Object>) value;
    }

    /** A plain page with a heading and one paragraph per line. */
    static class Html {
        private final String text;

        Html(String title, List<Object> lines) {
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset='utf-8'><title>")
                    .append(escape(title)).append("</title></head><body><h1>").append(escape(title)).append("</h1>");
            for (Object line : lines) {
                html.append("<p>").append(escape(line.toString())).append("</p>");
            }
            text = html.append("</body></html>").toString();
        }

        private static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** Reads and writes JSON as maps, lists, strings, numbers, booleans and null. */
    static class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    at++; // ':'
                    object.put(key, value());
                    if (skip() == ',') {
                        at++;
                    }
                }
                at++;
                return object;
            } else if (c == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                while (skip() != ']') {
                    array.add(value());
                    if (skip() == ',') {
                        at++;
                    }
                }
                at++;
                return array;
            } else if (c == '"') {
                StringBuilder string = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        ch = text.charAt(++at);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else {
                            ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
                        }
                    }
                    string.append(ch);
                }
                at++;
                return string.toString();
            }
            int start = at;
            while (at < text.length() && ",]} \n\r\t".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            } else if (word.equals("null")) {
                return null;
            }
            return word.contains(".") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
        }

        private char skip() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return text.charAt(at);
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(out.length() > 1 ? "," : "").append(write(entry.getKey())).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            } else if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    out.append(out.length() > 1 ? "," : "").append(write(item));
                }
                return out.append(']').toString();
            } else if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                return out.append('"').toString();
            } else if (value instanceof byte[]) {
                return "\"(" + ((byte[]) value).length + " bytes)\"";
            }
            return String.valueOf(value);
        }
    }
}
