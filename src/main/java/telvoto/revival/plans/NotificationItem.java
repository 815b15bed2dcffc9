package telvoto.revival.plans;

/**
 * One stored push notification: its id, click action, sender id, body and sender name.
 */
public class NotificationItem {
    public String id, actions, froms, message, fullname;

    public NotificationItem(String id, String actions, String froms, String message, String fullname) {
        this.id = id;
        this.actions = actions;
        this.froms = froms;
        this.message = message;
        this.fullname = fullname;
    }
}
