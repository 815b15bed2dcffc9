// Stand-in for the app's PHP server, people area: /circle.php (MyCircleActivity's following and followers),
// /myfiles.php (MinisterActivity's list of the user's uploaded files) and /deletefile.php.
//
// Reads table "follows" (one row per follow: follower = who follows, followed = who is followed; written by follow.php),
// table "users" (id, fullname, status) and table "files" (written by the upload host's upload.php: id, userid, name,
// size in bytes, type, path "gospel/files/<name>", time in unix seconds; bytes in Store.FILES by path).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class People {
    /** Rows per circle.php page for each list (the app pages on while the total exceeds the rows it holds). */
    static final int CIRCLE_PAGE = 20;
    /** Files per myfiles.php page (the app asks for the next page from 30 rows on). */
    static final int FILES_PAGE = 30;

    private People() {}

    /** userid, key, [id = offset]: "empty", or {"following":[{following,fullname,status,total}],"followers":[{follower,...}]}. */
    static Reply circle(Request r) {
        String userid = r.get("userid");
        int offset = r.offset();
        List<Object> following = page(Store.select("follows", "follower", userid), "followed", "following", offset);
        List<Object> followers = page(Store.select("follows", "followed", userid), "follower", "follower", offset);
        if (following.isEmpty() && followers.isEmpty()) return Reply.text(200, "empty");
        return Reply.json(200, Json.obj("following", following, "followers", followers));
    }

    /** One page of a user list: the other side of each follow joined with its user, each entry with the list's total. */
    private static List<Object> page(List<Map<String, String>> follows, String column, String key, int offset) {
        List<Map<String, String>> users = new ArrayList<>();
        for (Map<String, String> follow : follows) {
            Map<String, String> user = Store.find("users", "id", follow.get(column));
            if (user != null) users.add(user);
        }
        List<Object> out = new ArrayList<>();
        for (int i = offset; i < users.size() && i < offset + CIRCLE_PAGE; i++) {
            Map<String, String> u = users.get(i);
            out.add(Json.obj(key, u.get("id"), "fullname", u.getOrDefault("fullname", ""), "status", u.getOrDefault("status", ""),
                    "total", String.valueOf(users.size())));
        }
        return out;
    }

    /** id (offset), userid, session: a JSON array of the user's files, newest first, {id,title,link,author,content,time,image,size}. */
    static Reply myfiles(Request r) {
        List<Map<String, String>> files = Store.select("files", "userid", r.get("userid"));
        Map<String, String> user = Store.find("users", "id", r.get("userid"));
        String author = user == null ? "" : user.getOrDefault("fullname", "");
        List<Object> out = new ArrayList<>();
        for (int i = files.size() - 1 - r.offset(), n = 0; i >= 0 && n < FILES_PAGE; i--, n++) {
            Map<String, String> f = files.get(i);
            String link = link(f);
            out.add(Json.obj("id", f.get("id"), "title", f.get("name"), "link", link, "author", author, "content", f.get("name"),
                    "time", f.get("time"), "image", f.getOrDefault("type", "").startsWith("image/") ? link : "",
                    "size", size(Long.parseLong(f.get("size")))));
        }
        return Reply.json(200, out);
    }

    /** link (as myfiles.php gave it), key: removes that file and its bytes. */
    static Reply deletefile(Request r) {
        List<Map<String, String>> files = Store.table("files");
        synchronized (files) {
            for (Map<String, String> f : files) {
                if (link(f).equals(r.get("link"))) {
                    files.remove(f);
                    Store.FILES.remove(f.get("path"));
                    return Reply.json("status", "success");
                }
            }
        }
        return Reply.error("Unknown file");
    }

    private static String link(Map<String, String> file) { return "https://downloads.example/" + file.get("path"); }

    private static String size(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
    }
}
