// Stand-in for the app's PHP server, statuses area: /gettimeline.php (one post by ref for the push service, or all posts
// of one user for ProfileActivity), /comments.php, /postcomment.php, /like1.php (a post's like), /like.php (a comment's
// like), /delete.php, /approve.php, /newfollow.php (people to follow) and /follow.php.
//
// Row formats (posts and pictures: see Timeline.java):
// - table "comments", one row per comment: id (store id, insertion order = age), tid (the post ref, or a forum thread's
//   id), userid (the commenter), content, attachment ("" or "https://media.example/gospel/comments/<id>.jpg", bytes in
//   Store.FILES under "gospel/comments/<id>.jpg"), date (unix SECONDS; with tid it names the comment, as like.php does).
// - table "likes", one row per like: id, tid, userid (who liked), date ("" for a like of the post/thread itself, the
//   comment's date for a like of that comment).
// - table "follows", one row per following: id, follower (who follows), followed (who is followed), as People.java reads it.
// The signed-in user is sent as "userid" by the status screens and as "email" by the forum screens: viewer() reads both.
package standin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class Statuses {
    /** Comments per comments.php page (the screens page on with id = the number already shown). */
    static final int PAGE = 10;

    private Statuses() {}

    /** The user a request speaks for: "userid", else the user whose email is "email"; "" when neither. */
    static String viewer(Request r) {
        if (!r.get("userid").isEmpty()) return r.get("userid");
        Map<String, String> u = r.get("email").isEmpty() ? null : Store.find("users", "email", r.get("email"));
        return u == null ? "" : u.get("id");
    }

    /**
     * ref, userid (the viewer), key: that post as a one-entry array. Without ref: userid (whose posts), myid (the viewer),
     * key: all that user's posts, newest first. Entries as Timeline.entry writes them; "empty" when there are none.
     */
    static Reply getTimeline(Request r) {
        String ref = r.get("ref"), owner = r.get("userid");
        String viewer = ref.isEmpty() ? r.get("myid") : owner;
        List<Map<String, String>> posts = new ArrayList<>();
        for (Map<String, String> p : Timeline.newestFirst())
            if (ref.isEmpty() ? owner.equals(p.get("userid")) : ref.equals(p.get("ref"))) posts.add(p);
        if (posts.isEmpty()) return Reply.text(200, "empty");
        List<Object> entries = new ArrayList<>();
        for (Map<String, String> p : posts) entries.add(Timeline.entry(p, viewer, posts.size()));
        return Reply.json(200, entries);
    }

    /**
     * tid, id (offset), userid or email (the viewer), session: one line, a JSON array of up to PAGE comments from the
     * offset, oldest first. Each: uid and id (commenter), date, content, attachment, author, likes and blikes (its likes),
     * bliked (the viewer liked it, "1"/"0"), replies (all comments of tid), alllikes and tliked (the post's likes, the
     * viewer's like of the post).
     */
    static Reply comments(Request r) {
        String tid = r.get("tid"), viewer = viewer(r);
        int offset = r.offset();
        List<Map<String, String>> all = Store.select("comments", "tid", tid);
        List<Map<String, String>> postLikes = likes(tid, "");
        String tliked = likedBy(postLikes, viewer), alllikes = String.valueOf(postLikes.size());
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < all.size() && i < offset + PAGE; i++) {
            Map<String, String> c = all.get(i);
            List<Map<String, String>> likes = likes(tid, c.get("date"));
            String count = String.valueOf(likes.size());
            page.add(Json.obj("uid", c.get("userid"), "id", c.get("userid"), "date", c.get("date"), "content", c.get("content"),
                    "attachment", c.get("attachment"), "author", Timeline.fullname(c.get("userid")), "likes", count,
                    "blikes", count, "bliked", likedBy(likes, viewer), "replies", String.valueOf(all.size()),
                    "alllikes", alllikes, "tliked", tliked));
        }
        return Reply.json(200, page);
    }

    /** userid or email, content, tid, image (base64 JPEG or ""), key: stores the comment; "true", else {"message": why}. */
    static Reply postComment(Request r) {
        String userid = viewer(r), tid = r.get("tid"), content = r.get("content"), image = r.get("image").trim();
        if (userid.isEmpty() || tid.isEmpty() || content.isBlank()) return Reply.json("message", "userid, tid and content are required");
        byte[] bytes = null;
        if (!image.isEmpty()) {
            try { bytes = Base64.getMimeDecoder().decode(image); } catch (IllegalArgumentException e) { return Reply.json("message", "bad image"); }
        }
        List<Map<String, String>> comments = Store.table("comments");
        synchronized (comments) {
            Map<String, String> c = Store.insert("comments", "tid", tid, "userid", userid, "content", content, "attachment", "",
                    "date", System.currentTimeMillis() / 1000);
            if (bytes != null) {
                String path = "gospel/comments/" + c.get("id") + ".jpg";
                Store.FILES.put(path, bytes);
                c.put("attachment", "https://media.example/" + path);
            }
        }
        return Reply.text(200, "true");
    }

    /** userid or email, tid: likes the post (or thread), or takes the like back. {"status":"liked"|"removed","count":n}. */
    static Reply likePost(Request r) { return toggleLike(viewer(r), r.get("tid"), ""); }

    /** userid or email, tid, date (the comment's): likes that comment, or takes the like back; as like1.php answers. */
    static Reply likeComment(Request r) { return toggleLike(viewer(r), r.get("tid"), r.get("date")); }

    private static Reply toggleLike(String userid, String tid, String date) {
        if (userid.isEmpty() || tid.isEmpty()) return Reply.error("userid and tid are required");
        List<Map<String, String>> likes = Store.table("likes");
        boolean liked;
        synchronized (likes) {
            liked = !likes.removeIf(l -> tid.equals(l.get("tid")) && date.equals(l.get("date")) && userid.equals(l.get("userid")));
            if (liked) Store.insert("likes", "tid", tid, "userid", userid, "date", date);
        }
        // The app takes any reply containing "liked" as a like, so taking one back must not say it.
        return Reply.json("status", liked ? "liked" : "removed", "count", String.valueOf(likes(tid, date).size()));
    }

    /** ref, key: removes the post with its pictures, comments and likes. "true", or "false" for an unknown ref. */
    static Reply delete(Request r) {
        String ref = r.get("ref");
        if (!Store.table("posts").removeIf(p -> ref.equals(p.get("ref")))) return Reply.text(200, "false");
        Store.table("pictures").removeIf(p -> {
            if (!ref.equals(p.get("ref"))) return false;
            Store.FILES.remove(p.get("url").replaceFirst("^https://[^/]+/", ""));
            return true;
        });
        Store.table("comments").removeIf(c -> ref.equals(c.get("tid")));
        Store.table("likes").removeIf(l -> ref.equals(l.get("tid")));
        return Reply.text(200, "true");
    }

    /** ref, key: marks the post approved. "true", or "false" for an unknown ref. */
    static Reply approve(Request r) {
        Map<String, String> post = Store.find("posts", "ref", r.get("ref"));
        if (post == null) return Reply.text(200, "false");
        post.put("approved", "true");
        return Reply.text(200, "true");
    }

    /**
     * userid, key: the users this user does not follow yet, as a JSON array of {app_user_id, app_user_firstname,
     * app_user_lastname, profile_status}, or "empty".
     */
    static Reply newFollow(Request r) {
        String me = r.get("userid");
        List<Object> people = new ArrayList<>();
        for (Map<String, String> u : Store.where("users", u -> !u.get("id").equals(me))) {
            if (!Store.where("follows", f -> me.equals(f.get("follower")) && u.get("id").equals(f.get("followed"))).isEmpty()) continue;
            String[] name = u.getOrDefault("fullname", "").trim().split("\\s+", 2);
            people.add(Json.obj("app_user_id", u.get("id"), "app_user_firstname", name[0],
                    "app_user_lastname", name.length > 1 ? name[1] : "", "profile_status", u.getOrDefault("status", "")));
        }
        return people.isEmpty() ? Reply.text(200, "empty") : Reply.json(200, people);
    }

    /** otherid (to follow), myid (the follower), key: stores the following once. {"status":"success"}. */
    static Reply follow(Request r) {
        String me = r.get("myid"), other = r.get("otherid");
        if (me.isEmpty() || other.isEmpty() || me.equals(other)) return Reply.error("myid and another user's otherid are required");
        List<Map<String, String>> follows = Store.table("follows");
        synchronized (follows) {
            if (Store.where("follows", f -> me.equals(f.get("follower")) && other.equals(f.get("followed"))).isEmpty())
                Store.insert("follows", "follower", me, "followed", other);
        }
        return Reply.json("status", "success");
    }

    /** The likes of a post or thread (date "") or of its comment with that date. */
    static List<Map<String, String>> likes(String tid, String date) {
        return Store.where("likes", l -> tid.equals(l.get("tid")) && date.equals(l.getOrDefault("date", "")));
    }

    static String likedBy(List<Map<String, String>> likes, String userid) {
        return likes.stream().anyMatch(l -> userid.equals(l.get("userid"))) ? "1" : "0";
    }
}
