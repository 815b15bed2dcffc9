package telvoto.revival.utils;

/**
 * Kinds of upload, each with the content type its file part is sent as.
 */
public enum UploadParam {
    MESSAGE("application/octet-stream");

    public final String mimeType;

    UploadParam(String mimeType) {
        this.mimeType = mimeType;
    }
}
