package telvoto.revival.plans;

import java.io.Serializable;

/**
 * size is a long byte count; it is kept apart from the String sizes used by the plan records.
 */
public class UploadFile implements Serializable {
    public String path, name, mimeType;
    public long size;

    public UploadFile(String name, String path, String mimeType, long size) {
        this.path = path;
        this.name = name;
        this.mimeType = mimeType;
        this.size = size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return size;
    }
}
