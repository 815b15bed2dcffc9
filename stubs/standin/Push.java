// Stand-in for Firebase Cloud Messaging's legacy HTTP send endpoint (POST https://fcm.googleapis.com/fcm/send).
package standin;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Records each accepted send in table "fcm" (to, and the body's fields flattened) and answers as FCM did. */
final class Push {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicLong MESSAGES = new AtomicLong(System.currentTimeMillis() * 1000);

    private Push() {}

    /** JSON body {"to": token or "/topics/x", "data": {...}, "notification": {...}, ...}; header authorization: key=... */
    static Reply send(Request r) {
        if (!r.header("Authorization").startsWith("key=")) return Reply.text(401, "Unauthorized");
        if (!(r.json instanceof Map<?, ?> body))
            return Reply.text(400, "JSON_PARSING_ERROR: " + (r.jsonError != null ? r.jsonError : "expected a JSON object"));
        long messageId = MESSAGES.incrementAndGet();
        if (!(body.get("to") instanceof String to) || to.isEmpty())
            return Reply.json(200, Json.obj("multicast_id", multicastId(), "success", 0, "failure", 1, "canonical_ids", 0,
                    "results", List.of(Json.obj("error", "MissingRegistration"))));
        Map<String, String> row = Store.row("to", to);
        r.params.forEach(row::putIfAbsent);
        Store.insert("fcm", row);
        if (to.startsWith("/topics/")) return Reply.json("message_id", messageId); // a topic send answers with its id alone
        return Reply.json("multicast_id", multicastId(), "success", 1, "failure", 0, "canonical_ids", 0,
                "results", List.of(Json.obj("message_id", "0:" + messageId)));
    }

    private static long multicastId() { return RANDOM.nextLong() & Long.MAX_VALUE; }
}
