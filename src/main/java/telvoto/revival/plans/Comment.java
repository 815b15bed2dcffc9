package telvoto.revival.plans;

/**
 * One comment of a status or a forum thread: title is the author's name, image the attachment.
 */
public class Comment {
    public String id, date, content, image, likes, replies, title, liked;

    public Comment(String id, String date, String content, String image, String likes, String replies, String title, String liked) {
        this.id = id;
        this.date = date;
        this.content = content;
        this.image = image;
        this.likes = likes;
        this.replies = replies;
        this.title = title;
        this.liked = liked;
    }
}
