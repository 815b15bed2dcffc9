/*
 * Mutable holder for a picked file: its content Uri, a thumbnail Uri, a path and a name. With no
 * declared constructor, every field stays null until its setter runs; thumbnailUri has only a
 * setter, so readers use the public field.
 */
package telvoto.revival.plans;

import android.net.Uri;

public class PickedFile {
    public Uri uri, thumbnailUri;
    public String path, name;

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setThumbnailUri(Uri uri) {
        this.thumbnailUri = uri;
    }
}
