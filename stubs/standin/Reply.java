// Stand-in support: one HTTP answer of the local HTTPS stand-in server (the app's PHP server, upload/download hosts, FCM).
package standin;

import java.nio.charset.StandardCharsets;

/** Status, content type and body bytes of one answer. */
public record Reply(int status, String type, byte[] body) {
    public static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    /** 200 with a JSON object built from key, value pairs. */
    public static Reply json(Object... kv) { return json(200, Json.obj(kv)); }

    /** The PHP endpoints' error shape: {"status":"error","description":...}, with HTTP 200. */
    public static Reply error(String description) { return json("status", "error", "description", description); }

    public static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply notFound() { return text(404, "Not Found"); }
}
