// Stand-in for the upload host (POST /gospel/upload.php) and the download and avatar/media hosts (GET of a stored file).
package standin;

import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/** Rows in table "files": id, userid, name, size, type, path ("gospel/files/<name>"), time (unix seconds); bytes in Store.FILES by path. */
final class Files {
    private Files() {}

    /** Multipart: text part "userid", file part "myFile". */
    static Reply upload(Request r) {
        String userid = r.get("userid");
        Request.Upload file = r.files.get("myFile");
        String name = file == null ? "" : file.filename();
        if (userid.isEmpty() || name.isEmpty())
            return Reply.json(400, Json.obj("status", "error", "description", "userid and myFile are required"));
        String path = "gospel/files/" + name;
        List<Map<String, String>> files = Store.table("files");
        synchronized (files) { // a new upload under the same name replaces the old file, as on disk
            files.removeIf(row -> path.equals(row.get("path")));
            Store.FILES.put(path, file.bytes());
            Store.insert("files", "userid", userid, "name", name, "size", file.bytes().length,
                    "type", file.contentType(), "path", path, "time", System.currentTimeMillis() / 1000);
        }
        return Reply.json("status", "success", "name", name);
    }

    /** The stored bytes at the request's path (leading "/" dropped), else 404. */
    static Reply serve(Request r) {
        String path = r.path.replaceFirst("^/+", "");
        byte[] bytes = Store.FILES.get(path);
        if (bytes == null) return Reply.notFound();
        Map<String, String> row = Store.find("files", "path", path);
        String type = row != null && !row.getOrDefault("type", "").isEmpty() ? row.get("type") : URLConnection.guessContentTypeFromName(path);
        return new Reply(200, type == null ? "application/octet-stream" : type, bytes);
    }
}
