package telvoto.revival.plans;

/**
 * One row of the chat list: the last message exchanged with a partner.
 */
public class ChatContact {
    public String message, typing, timestamp, seen, userId, name, avatar;

    public ChatContact(String message, String typing, String timestamp, String seen, String userId, String name, String avatar) {
        this.message = message;
        this.typing = typing;
        this.timestamp = timestamp;
        this.seen = seen;
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
    }
}
