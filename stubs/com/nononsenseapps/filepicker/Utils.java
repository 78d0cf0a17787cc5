// Stand-in for NoNonsense-FilePicker's Utils (com.nononsenseapps:filepicker), which no registry we
// can reach serves.
package com.nononsenseapps.filepicker;

import android.net.Uri;

import java.io.File;

public class Utils {
    private Utils() {
    }

    /**
     * The file a picker result names. This stand-in's picker returns file:// Uris, so it is the
     * Uri's path.
     */
    public static File getFileForUri(Uri uri) {
        return new File(uri.getPath());
    }
}
