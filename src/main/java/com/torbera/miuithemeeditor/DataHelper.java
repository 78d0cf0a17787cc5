package com.torbera.miuithemeeditor;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * File, asset and bitmap helpers used by the edit screens and the theme build.
 */
public class DataHelper {
    /**
     * Asset folders of the bundled packs.
     */
    public static final String contactsAssetDir = "com.android.contacts";
    public static final String dynamicIconsAssetDir = "dynamic_icons";
    public static final String statusBarAssetDir = "status_bar";
    public static final String iconsMasksAssetDir = "icons_masks";
    public static final String folderMasksAssetDir = "folders_masks";

    /**
     * Deletes the folder with everything in it, then creates it again empty.
     */
    public static void resetDir(File dir) {
        deleteFile(dir);
        dir.mkdirs();
    }

    public static void createDir(File dir) {
        dir.mkdirs();
    }

    /**
     * Deletes a file, or a folder with everything in it. A missing file is ignored.
     */
    public static void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Copies src over dst, creating dst's parent folders.
     */
    public static void fileToFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            streamToFile(in, dst);
        }
    }

    /**
     * Copies the asset at path to dst, creating dst's parent folders.
     */
    public static void assetToFile(AssetManager assetManager, String path, File dst) throws IOException {
        try (InputStream in = assetManager.open(path)) {
            streamToFile(in, dst);
        }
    }

    public static InputStream assetToInputStream(AssetManager assetManager, String path) throws IOException {
        return assetManager.open(path);
    }

    /**
     * The asset at path as a Drawable (null when it is no picture); the stream is closed.
     */
    public static Drawable assetToDrawable(AssetManager assetManager, String path) throws IOException {
        try (InputStream in = assetManager.open(path)) {
            return Drawable.createFromStream(in, null);
        }
    }

    public static Bitmap assetToBitmap(AssetManager assetManager, String path) throws IOException {
        Bitmap bitmap;
        try (InputStream in = assetManager.open(path)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("Not a picture: " + path);
        }
        return bitmap;
    }

    public static void bitmapToFile(Bitmap bitmap, File file, Bitmap.CompressFormat format) throws IOException {
        bitmapToFile(bitmap, file, 1f, format);
    }

    /**
     * Writes bitmap to file in format (best quality), both sides multiplied by scale (at least
     * 1 px). The parent folders are created. bitmap itself is left as it is.
     */
    public static void bitmapToFile(Bitmap bitmap, File file, float scale, Bitmap.CompressFormat format) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Bitmap out = bitmap;
        if (scale != 1f) {
            int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
            out = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        try (OutputStream os = new FileOutputStream(file)) {
            if (!out.compress(format, 100, os)) {
                throw new IOException("Cannot write " + file);
            }
        } finally {
            if (out != bitmap) {
                out.recycle();
            }
        }
    }

    /**
     * A new bitmap where every pixel takes color's RGB and keeps its own alpha: the icon keeps its
     * shape and becomes a flat tint (as LightingColorFilter(0xFF000000, color) shows it).
     */
    public static Bitmap colorBitmap(Bitmap bitmap, int color) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int rgb = color & 0x00FFFFFF;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (pixels[i] & 0xFF000000) | rgb;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * A new bitmap of bottom's size: bottom with top drawn over it, centred.
     */
    public static Bitmap overlayBitmapToCenter(Bitmap bottom, Bitmap top) {
        Bitmap result = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bottom, 0, 0, null);
        canvas.drawBitmap(top, (bottom.getWidth() - top.getWidth()) / 2f, (bottom.getHeight() - top.getHeight()) / 2f, null);
        return result;
    }

    /**
     * Scales bitmap to cover width x height, keeping its aspect ratio, then crops the centre
     * width2 x height2 of it.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height, int width2, int height2) {
        float scale = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        int scaledWidth = Math.max(width, Math.round(bitmap.getWidth() * scale));
        int scaledHeight = Math.max(height, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        int cropWidth = Math.min(width2, scaledWidth);
        int cropHeight = Math.min(height2, scaledHeight);
        Bitmap result = Bitmap.createBitmap(scaled, (scaledWidth - cropWidth) / 2, (scaledHeight - cropHeight) / 2, cropWidth, cropHeight);
        if (scaled != bitmap && scaled != result) {
            scaled.recycle();
        }
        return result;
    }

    /**
     * The name without its last extension: "Theme.mtz" gives "Theme". A name without a dot, or
     * with only a leading dot, is returned as it is.
     */
    public static String removeExt(String name) {
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            return name.substring(0, dot);
        }
        return name;
    }

    public static String exceptionStacktraceToString(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }

    /**
     * Copies in to dst, creating dst's parent folders; in stays open.
     */
    public static void streamToFile(InputStream in, File dst) throws IOException {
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
