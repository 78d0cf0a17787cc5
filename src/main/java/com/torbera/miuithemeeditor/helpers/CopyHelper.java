package com.torbera.miuithemeeditor.helpers;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.torbera.miuithemeeditor.DataHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies into local files, from a file or from a document of a documents provider.
 */
public class CopyHelper {

    /**
     * Copies src over dst, creating dst's parent folders.
     */
    public static void fileToFile(File src, File dst) throws IOException {
        DataHelper.fileToFile(src, dst);
    }

    /**
     * Copies the document's content over dst, creating dst's parent folders.
     */
    public static void documentFileToFile(Context ctx, DocumentFile documentFile, File dst) throws IOException {
        try (InputStream in = ctx.getContentResolver().openInputStream(documentFile.getUri())) {
            DataHelper.streamToFile(in, dst);
        }
    }
}
