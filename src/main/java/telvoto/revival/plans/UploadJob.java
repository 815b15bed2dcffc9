/*
 * Serializable holder for a userId, fullname, ref, url, caption, thumbnail and youtube string,
 * approval and like fields kept as strings, a count, a createdAt time and a list of UploadFile
 * entries. The full constructor sets each field; the no-arg one leaves object fields null and
 * numbers zero. Serializing a job also serializes each entry in files, which needs UploadFile to
 * be Serializable as well.
 */
package telvoto.revival.plans;

import java.io.Serializable;
import java.util.ArrayList;

public class UploadJob implements Serializable {
    /**
     * likeCount and commentCount are strings, unlike count, so any arithmetic must parse them
     * first.
     */
    public String userId, ref, url, caption, thumbnail, fullname, youtube, approved, liked, likeCount, commentCount;
    public ArrayList<UploadFile> files;
    public long createdAt;
    public int count;

    public ArrayList<UploadFile> getFiles() {
        return files;
    }

    public UploadJob(String userId, int count, String ref, String url, String caption, String thumbnail,
                     long createdAt, String fullname, String youtube, String approved, String liked, String likeCount, String commentCount, ArrayList<UploadFile> files) {
        this.userId = userId;
        this.count = count;
        this.ref = ref;
        this.url = url;
        this.caption = caption;
        this.thumbnail = thumbnail;
        this.createdAt = createdAt;
        this.fullname = fullname;
        this.youtube = youtube;
        this.approved = approved;
        this.liked = liked;
        this.likeCount = likeCount;
        this.commentCount = commentCount;
        this.files = files;
    }

    public UploadJob() {
    }
}
