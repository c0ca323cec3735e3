package com.fenletor.data;

import android.net.Uri;

import java.io.File;

/**
 * An image by its URI. A file:// URI exists when it names a file on the device; any other
 * non-empty URI (a remote http one) counts as existing and is left to the image loader.
 */
public class Image {
    private String uri;

    public Image(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public boolean isExists() {
        return exists(uri);
    }

    static boolean exists(String uri) {
        if (uri == null || uri.isEmpty()) {
            return false;
        }
        if (uri.startsWith("file:")) {
            String path = Uri.parse(uri).getPath();
            return path != null && new File(path).isFile();
        }
        return true;
    }
}
