package telvoto.revival.plans;

import java.io.Serializable;

/**
 * One picture of a status: the status ref, the poster's user id, the picture's url and its time.
 */
public class UploadFile implements Serializable {
    public String userId, ref, url;
    public long time;

    public UploadFile(String ref, String userId, String url, long time) {
        this.userId = userId;
        this.ref = ref;
        this.url = url;
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public long getTime() {
        return time;
    }
}
