package com.torbera.miuithemeeditor.helpers;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies into local files, from a file or from a document of a documents provider.
 */
public class CopyHelper {

    /**
     * Copies src over dst, creating dst's parent folders.
     */
    public static void fileToFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            streamToFile(in, dst);
        }
    }

    /**
     * Copies the document's content over dst, creating dst's parent folders.
     */
    public static void documentFileToFile(Context ctx, DocumentFile documentFile, File dst) throws IOException {
        InputStream in = ctx.getContentResolver().openInputStream(documentFile.getUri());
        if (in == null) {
            throw new FileNotFoundException("Cannot open " + documentFile.getUri());
        }
        try {
            streamToFile(in, dst);
        } finally {
            in.close();
        }
    }

    private static void streamToFile(InputStream in, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
