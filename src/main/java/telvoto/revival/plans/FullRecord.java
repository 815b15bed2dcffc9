package telvoto.revival.plans;

/**
 * One chat message: its token, sender, text, time, receiver and type; the no-arg constructor
 * leaves all of them null.
 */
public class FullRecord {

    public String type, from, message, timestamp, to, token;

    public FullRecord() {
    }

    public String getFrom() {
        return from;
    }

    public String getMessage() {
        return message;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTo() {
        return to;
    }

    public String getType() {
        return type;
    }

    public FullRecord(String token, String from, String message, String timestamp, String to, String type) {
        this.token = token;
        this.message = message;
        this.timestamp = timestamp;
        this.from = from;
        this.to = to;
        this.type = type;
    }
}
