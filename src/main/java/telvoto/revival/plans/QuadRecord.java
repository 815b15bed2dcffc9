package telvoto.revival.plans;

/**
 * One user: id, full name, avatar url and status.
 */
public class QuadRecord {
    public String id, fullname, avatar, status;

    public QuadRecord(String id, String fullname, String avatar, String status) {
        this.id = id;
        this.fullname = fullname;
        this.avatar = avatar;
        this.status = status;
    }
}
