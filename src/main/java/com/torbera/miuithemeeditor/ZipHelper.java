package com.torbera.miuithemeeditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip packing of theme folders: a theme (.mtz) and its component archives are plain zips.
 */
public class ZipHelper {

    /**
     * Writes the content of folder into a new zip at zip, with the folder's content at the zip's
     * root ("res/x.png", not "folder/res/x.png"). zip's parent folders are created; an existing
     * zip is replaced.
     */
    public static void compress(File folder, File zip) throws IOException {
        if (!folder.isDirectory()) {
            throw new IOException("Not a folder: " + folder);
        }
        File parent = zip.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            addFolder(out, folder, "");
        }
    }

    /**
     * Unpacks zip into folder, creating folders as needed.
     */
    public static void extract(File zip, File folder) throws IOException {
        folder.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    DataHelper.streamToFile(in, target);
                }
                in.closeEntry();
            }
        }
    }

    /**
     * Adds folder's files and sub-folders under prefix, in name order.
     */
    private static void addFolder(ZipOutputStream out, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            throw new IOException("Cannot list " + folder);
        }
        Arrays.sort(files);
        byte[] buffer = new byte[64 * 1024];
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                addFolder(out, file, name + "/");
            } else {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(file.lastModified());
                out.putNextEntry(entry);
                try (InputStream in = new FileInputStream(file)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                out.closeEntry();
            }
        }
    }
}
