// Stand-in for the app's PHP server, forum area: /threads.php (ForumActivity's threads of a forum) and /postthread.php
// (NewThreadActivity). A thread's comments and likes (ThreadActivity's comments.php, postcomment.php and like1.php, which
// send "email" where the status screen sends "userid") are served by Statuses.java with tid = the thread's id.
//
// Table "threads": id, fid, title, content, userid (the poster, found by the email sent), time (unix seconds), image
// ("" or "https://media.example/gospel/forum/<id>.jpg", bytes in Store.FILES under "gospel/forum/<id>.jpg").
// A thread's likes are the rows of table "likes" with tid = its id and date "" (as Statuses.java writes them).
package standin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class Forum {
    private Forum() {}

    /** fid, email: the forum's threads, newest first, on one line: [{id,title,fid,author,content,time,image,images,likes,liked}]. */
    static Reply threads(Request r) {
        String viewer = Statuses.viewer(r);
        List<Map<String, String>> threads = Store.select("threads", "fid", r.get("fid"));
        List<Object> out = new ArrayList<>();
        for (int i = threads.size() - 1; i >= 0; i--) {
            Map<String, String> t = threads.get(i);
            List<Map<String, String>> likes = Statuses.likes(t.get("id"), "");
            out.add(Json.obj("id", t.get("id"), "title", t.get("title"), "fid", t.get("fid"),
                    "author", Timeline.fullname(t.get("userid")), "content", t.get("content"), "time", t.get("time"),
                    "image", t.get("image"), "images", "", "likes", String.valueOf(likes.size()), "liked", Statuses.likedBy(likes, viewer)));
        }
        return Reply.json(200, out);
    }

    /** email, content, fid, image (base64 JPEG or ""), title, key: stores the thread; "true", else {"message": why}. */
    static Reply postThread(Request r) {
        String userid = Statuses.viewer(r), image = r.get("image").trim();
        if (userid.isEmpty() || r.get("fid").isEmpty() || r.get("title").isBlank() || r.get("content").isBlank())
            return Reply.json("message", "a known email, fid, title and content are required");
        byte[] bytes = null;
        if (!image.isEmpty()) {
            try { bytes = Base64.getMimeDecoder().decode(image); } catch (IllegalArgumentException e) { return Reply.json("message", "bad image"); }
        }
        List<Map<String, String>> threads = Store.table("threads");
        synchronized (threads) {
            Map<String, String> t = Store.insert("threads", "fid", r.get("fid"), "title", r.get("title"), "content", r.get("content"),
                    "userid", userid, "time", System.currentTimeMillis() / 1000, "image", "");
            if (bytes != null) {
                String path = "gospel/forum/" + t.get("id") + ".jpg";
                Store.FILES.put(path, bytes);
                t.put("image", "https://media.example/" + path);
            }
        }
        return Reply.text(200, "true");
    }
}
