// Stand-in for the app's PHP server, timeline area: /posttimeline.php (ShareStatusActivity's text posts and
// ImageUploadTask's one request per picture) and /timeline.php (HomeFragment's page of statuses, VIP list (the users
// the server knows) and search entries (the newest published posts of table "articles", see Posts.java)).
//
// Row formats (read by Statuses.java for gettimeline/comments/likes/delete/approve/follow):
// - table "posts", one row per post (per ref): id (store id, insertion order = age), ref ("<ms>/<userid>" as the app
//   makes it), userid (owner), caption, thumbnail (base64 thumb of the first picture, "" for text), timestamp (unix
//   SECONDS: the app sends ms, stored /1000), youtube, type ("text" | "image"), approved ("false" as sent; "true" once
//   approved), url (first picture's URL, "" for text), count (pictures stored; "1" for a text post).
// - table "pictures", one row per picture of a post: id, ref, userid, url ("https://media.example/gospel/status/<file>.jpg",
//   bytes in Store.FILES under "gospel/status/<file>.jpg"), time (unix SECONDS).
// - counts a timeline entry reads from the status area's tables: likes = rows of "likes" with tid = ref and no "date"
//   (a comment like carries the comment's date); liked = "1" when one of them has userid = the viewer, else "0";
//   comments = rows of "comments" with tid = ref. entry(post, viewer) builds one timeline JSON entry (for gettimeline too).
package standin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Timeline {
    /** Posts per timeline.php page (the app caches and shows 20). */
    static final int PAGE = 20;

    private Timeline() {}

    /** userid, count, caption, thumbnail, timestamp (ms), type, approved, youtube, ref, key, [image base64 JPEG]. */
    static Reply post(Request r) {
        String userid = r.get("userid"), ref = r.get("ref"), image = r.get("image");
        if (userid.isEmpty() || ref.isEmpty()) return Reply.text(200, "false");
        long seconds = seconds(r.get("timestamp"));
        List<Map<String, String>> posts = Store.table("posts");
        synchronized (posts) {
            Map<String, String> post = Store.find("posts", "ref", ref);
            if (post == null)
                post = Store.insert("posts", "ref", ref, "userid", userid, "caption", r.get("caption"),
                        "thumbnail", r.get("thumbnail"), "timestamp", seconds, "youtube", r.get("youtube"),
                        "type", r.get("type").isEmpty() ? "text" : r.get("type"), "approved", r.get("approved"),
                        "url", "", "count", image.isEmpty() ? "1" : "0");
            if (!image.isEmpty()) {
                byte[] bytes;
                try { bytes = Base64.getMimeDecoder().decode(image); } catch (IllegalArgumentException e) { return Reply.text(200, "false"); }
                int n = Store.select("pictures", "ref", ref).size() + 1;
                String path = "gospel/status/" + ref.replaceAll("[^0-9A-Za-z]", "-") + "-" + n + ".jpg";
                Store.FILES.put(path, bytes);
                String url = "https://media.example/" + path;
                Store.insert("pictures", "ref", ref, "userid", userid, "url", url, "time", seconds);
                if (n == 1) { post.put("url", url); post.put("thumbnail", r.get("thumbnail")); }
                post.put("count", String.valueOf(n));
            }
        }
        return Reply.text(200, "true");
    }

    /** userid, key, [id = offset]: {"timeline":[...]} (+ "vip" and "search" on the first page), or "empty" when no post is there. */
    static Reply timeline(Request r) {
        String viewer = r.get("userid");
        int offset = r.offset();
        List<Map<String, String>> posts = newestFirst();
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < posts.size() && i < offset + PAGE; i++) page.add(entry(posts.get(i), viewer, posts.size()));
        if (page.isEmpty()) return Reply.text(200, "empty");
        if (offset > 0) return Reply.json(200, Json.obj("timeline", page));
        List<Object> vip = new ArrayList<>(), search = new ArrayList<>();
        for (Map<String, String> u : Store.where("users", u -> true))
            vip.add(Json.obj("id", u.get("id"), "fullname", u.getOrDefault("fullname", ""), "avatar", avatar(u.get("id"))));
        List<Map<String, String>> articles = Store.where("articles", a -> true);
        for (int i = articles.size() - 1; i >= 0 && search.size() < PAGE; i--) search.add(Posts.entry(articles.get(i)));
        return Reply.json(200, Json.obj("timeline", page, "vip", vip, "search", search));
    }

    /** All posts, newest first (by timestamp, then by id). */
    static List<Map<String, String>> newestFirst() {
        List<Map<String, String>> posts = Store.where("posts", p -> true);
        posts.sort(Comparator.comparingLong((Map<String, String> p) -> Long.parseLong(p.get("timestamp")))
                .thenComparingLong(p -> Long.parseLong(p.get("id"))).reversed());
        return posts;
    }

    /** One timeline entry as HomeFragment (and FirebaseMessagingService) parse it; total = the "posts" field. */
    static Map<String, Object> entry(Map<String, String> post, String viewer, int total) {
        String ref = post.get("ref");
        List<Map<String, String>> likes = Statuses.likes(ref, "");
        List<Object> status = new ArrayList<>();
        for (Map<String, String> p : Store.select("pictures", "ref", ref))
            status.add(Json.obj("userid", p.get("userid"), "time", Long.parseLong(p.get("time")), "url", p.get("url")));
        return Json.obj("userid", post.get("userid"), "count", post.get("count"), "ref", ref, "url", post.get("url"),
                "caption", post.get("caption"), "thumbnail", post.get("thumbnail"), "timestamp", post.get("timestamp"),
                "youtube", post.get("youtube"), "approved", post.get("approved"), "fullname", fullname(post.get("userid")),
                "liked", Statuses.likedBy(likes, viewer), "likes", String.valueOf(likes.size()),
                "comments", String.valueOf(Store.select("comments", "tid", ref).size()), "posts", String.valueOf(total),
                "status", status);
    }

    static String fullname(String userid) {
        Map<String, String> u = Store.find("users", "id", userid);
        return u == null ? "" : u.getOrDefault("fullname", "");
    }

    static String avatar(String userid) { return "https://church-app.example/gospel/avatar/profile" + userid + ".png"; }

    private static long seconds(String ms) {
        try { return Long.parseLong(ms.trim()) / 1000; } catch (NumberFormatException e) { return System.currentTimeMillis() / 1000; }
    }
}
