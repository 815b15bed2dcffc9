package telvoto.revival.plans;

/**
 * One forum thread as TopicStore reads it and ForumCategoryAdapter shows it.
 */
public class ForumPost {
    public String id, title, forumId, username, message, date, image, images, likes, liked;

    public ForumPost(String id, String title, String forumId, String username, String message, String date,
                     String image, String images, String likes, String liked) {
        this.id = id;
        this.title = title;
        this.forumId = forumId;
        this.username = username;
        this.message = message;
        this.date = date;
        this.image = image;
        this.images = images;
        this.likes = likes;
        this.liked = liked;
    }
}
