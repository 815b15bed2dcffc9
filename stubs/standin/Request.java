// Stand-in support: one parsed request to the local HTTPS stand-in server (what the app sends to its PHP server,
// the upload host and FCM's send endpoint: query strings, form bodies, multipart uploads and JSON bodies).
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Method, host, path, headers, and one map of params (query, then body fields over them), plus uploaded files. */
public final class Request {
    /** One file part of a multipart body. */
    public record Upload(String filename, String contentType, byte[] bytes) {}

    public final String method, host, path, contentType;
    public final HttpExchange exchange;
    public final byte[] body;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, Upload> files = new LinkedHashMap<>();
    /** The parsed JSON body (Map, List, ...) when the content type says JSON; null otherwise or when unparsable. */
    public Object json;
    /** Why a JSON body did not parse; null when it did or there was none. */
    public String jsonError;

    Request(HttpExchange ex) throws IOException {
        exchange = ex;
        method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        path = ex.getRequestURI().getPath();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        contentType = ct == null ? "" : ct;
        try (var in = ex.getRequestBody()) { body = in.readAllBytes(); }
        form(ex.getRequestURI().getRawQuery());
        String lower = contentType.toLowerCase(Locale.ROOT);
        if (lower.startsWith("multipart/")) multipart();
        else if (lower.contains("json")) jsonBody();
        else if (body.length > 0) form(text());
    }

    /** A param, or "" when absent. */
    public String get(String name) { return params.getOrDefault(name, ""); }

    /** The paging offset the app sends as "id" (the number of rows it holds); 0 when absent. */
    public int offset() {
        try { return Math.max(0, Integer.parseInt(get("id").trim())); } catch (NumberFormatException e) { return 0; }
    }

    public String header(String name) {
        String v = exchange.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    public String text() { return new String(body, StandardCharsets.UTF_8); }

    private void form(String raw) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private void jsonBody() {
        try {
            json = Json.parse(text());
            flatten("", json);
        } catch (IllegalArgumentException e) {
            jsonError = e.getMessage();
        }
    }

    /** Top-level JSON fields become params; nested objects become "outer.inner"; arrays stay JSON text. */
    private void flatten(String prefix, Object v) {
        if (v instanceof Map<?, ?> m && (prefix.isEmpty() || !m.isEmpty())) {
            for (Map.Entry<?, ?> e : m.entrySet()) flatten(prefix + e.getKey() + ".", e.getValue());
        } else if (!prefix.isEmpty()) {
            String key = prefix.substring(0, prefix.length() - 1);
            params.put(key, v instanceof String s ? s : v instanceof BigDecimal b ? b.toPlainString()
                    : v instanceof Map || v instanceof List ? Json.write(v) : String.valueOf(v));
        }
    }

    private void multipart() {
        String boundary = attribute(contentType, "boundary");
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int p = at + delim.length;
            if (p + 1 < body.length && body[p] == '-' && body[p + 1] == '-') return;
            int headEnd = indexOf(body, new byte[] {'\r', '\n', '\r', '\n'}, p);
            if (headEnd < 0) return;
            String head = new String(body, p, headEnd - p, StandardCharsets.UTF_8);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
            if (next < 0) return;
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
            String disposition = headerLine(head, "content-disposition"), type = headerLine(head, "content-type");
            String field = attribute(disposition, "name"), filename = attribute(disposition, "filename");
            if (field != null) {
                if (filename != null) files.put(field, new Upload(filename, type, content));
                else params.put(field, new String(content, StandardCharsets.UTF_8));
            }
            at = next + 2;
        }
    }

    private static String headerLine(String head, String name) {
        for (String line : head.split("\r\n"))
            if (line.toLowerCase(Locale.ROOT).startsWith(name + ":")) return line.substring(name.length() + 1).trim();
        return "";
    }

    /** A header attribute such as boundary=..., name="..." or filename="...". */
    private static String attribute(String header, String name) {
        for (String part : header.split(";")) {
            String t = part.trim();
            int eq = t.indexOf('=');
            if (eq > 0 && t.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = t.substring(eq + 1).trim();
                return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
