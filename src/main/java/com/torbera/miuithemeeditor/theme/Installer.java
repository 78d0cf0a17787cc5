package com.torbera.miuithemeeditor.theme;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.torbera.miuithemeeditor.DataHelper;
import com.torbera.miuithemeeditor.ZipHelper;
import com.torbera.miuithemeeditor.helpers.CopyHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Installs a built theme file as the phone's theme manager does on import: the .mtz is unpacked
 * into the user installed-themes folder (Packer.userThemesDir()) under the file's name without
 * ".mtz", which is then the theme's local ID.
 */
public class Installer {

    /**
     * Installs mtz. An installed theme of the same name is kept, unless overwrite replaces it.
     * Failures are printed, not thrown.
     */
    public static void install(Context ctx, File mtz, boolean overwrite) {
        try {
            installFile(mtz, mtz.getName(), overwrite);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs the theme document (API 30 and later): it is copied to a temporary file in the
     * cache first, and installed under the document's name.
     */
    public static void installApi30(Context ctx, DocumentFile documentFile, boolean overwrite) throws IOException {
        File temp = File.createTempFile("install", ".mtz", ctx.getCacheDir());
        try {
            CopyHelper.documentFileToFile(ctx, documentFile, temp);
            installFile(temp, documentFile.getName(), overwrite);
        } finally {
            temp.delete();
        }
    }

    /**
     * Whether the theme file mtz is installed: its folder exists in the installed-themes folder.
     */
    public static boolean isInstalled(File mtz) {
        return installedDir(mtz.getName()).isDirectory();
    }

    /**
     * Whether the theme document is installed, by its name.
     *
     * @throws FileNotFoundException when the document does not exist
     */
    public static boolean isInstalledAPI30(Context ctx, DocumentFile documentFile) throws FileNotFoundException {
        if (!documentFile.exists()) {
            throw new FileNotFoundException("Theme document not found: " + documentFile.getUri());
        }
        return installedDir(documentFile.getName()).isDirectory();
    }

    /**
     * Unpacks mtz into the installed theme folder for fileName. If the unpacking fails, the
     * partly written folder is removed.
     */
    private static void installFile(File mtz, String fileName, boolean overwrite) throws IOException {
        File themeDir = installedDir(fileName);
        if (themeDir.exists()) {
            if (!overwrite) {
                return;
            }
            DataHelper.deleteFile(themeDir);
        }
        try {
            ZipHelper.extract(mtz, themeDir);
        } catch (IOException e) {
            DataHelper.deleteFile(themeDir);
            throw e;
        }
    }

    /**
     * The installed theme folder for a theme file name: the name without its extension.
     */
    private static File installedDir(String fileName) {
        return new File(Packer.userThemesDir(), DataHelper.removeExt(fileName));
    }
}
