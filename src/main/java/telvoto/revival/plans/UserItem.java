package telvoto.revival.plans;

/**
 * One user of a search or list: imageUrl "default" means no picture; timestamp is the last time online.
 */
public class UserItem {
    public String userId, name, status, imageUrl, denomination, timestamp;
}
