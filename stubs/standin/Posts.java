// Stand-in for the app's PHP server, news area: /message.php (News tab), /musics.php (Music tab), /books.php (Books tab)
// and /related.php (NewsActivity's related posts, SearchResultsActivity's matches).
//
// Rows in table "articles", one per published post: id (store id, insertion order = age), kind ("message" | "music" |
// "book"), title, link (attachment URL, e.g. "https://downloads.example/gospel/files/a.mp3", bytes in Store.FILES under
// "gospel/files/a.mp3"), author, content (HTML), time (unix SECONDS), image (URL or ""), size (display text). An admin
// publishes by inserting a row (Store.insert("articles", "kind", "message", "title", ...)).
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

final class Posts {
    /** Posts per page: the app pages on from 30 rows. */
    static final int PAGE = 30;

    private Posts() {}

    /** id (offset), userid, session: a page of news posts. */
    static Reply messages(Request r) { return page(r, p -> "message".equals(p.get("kind"))); }

    /** id (offset), session: a page of music posts. */
    static Reply musics(Request r) { return page(r, p -> "music".equals(p.get("kind"))); }

    /** id (offset), userid, session: a page of book posts. */
    static Reply books(Request r) { return page(r, p -> "book".equals(p.get("kind"))); }

    /** title (an author's name or a query), id (offset), session: posts whose author or title contains it. */
    static Reply related(Request r) {
        String term = r.get("title").trim().toLowerCase(Locale.ROOT);
        if (term.isEmpty()) return Reply.text(200, "[]");
        return page(r, p -> p.getOrDefault("author", "").toLowerCase(Locale.ROOT).contains(term)
                || p.getOrDefault("title", "").toLowerCase(Locale.ROOT).contains(term));
    }

    /** The matching posts newest first, from offset "id", as ONE line of JSON array (the app parses line by line). */
    private static Reply page(Request r, Predicate<Map<String, String>> test) {
        int offset = r.offset();
        List<Map<String, String>> posts = Store.where("articles", test);
        posts.sort(Comparator.comparingLong((Map<String, String> p) -> Long.parseLong(p.get("id"))).reversed());
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < posts.size() && i < offset + PAGE; i++) page.add(entry(posts.get(i)));
        return Reply.text(200, Json.write(page));
    }

    /** One post as the lists parse it (also timeline.php's search entries). */
    static Map<String, Object> entry(Map<String, String> p) {
        return Json.obj("id", p.get("id"), "title", p.getOrDefault("title", ""), "link", p.getOrDefault("link", ""),
                "author", p.getOrDefault("author", ""), "content", p.getOrDefault("content", ""),
                "time", p.getOrDefault("time", ""), "image", p.getOrDefault("image", ""), "size", p.getOrDefault("size", ""));
    }
}
