package telvoto.revival.plans;

/**
 * One post of the news, music, book or search lists, as the server lists it and PostDao caches it.
 */
public class NewsItem {
    public String id, title, link, author, content, time, image, size;

    public NewsItem(String id, String title, String link, String author, String content, String time, String image, String size) {
        this.id = id;
        this.title = title;
        this.link = link;
        this.author = author;
        this.content = content;
        this.time = time;
        this.image = image;
        this.size = size;
    }
}
