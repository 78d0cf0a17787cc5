package com.torbera.miuithemeeditor.theme;

import android.content.Context;
import android.os.Environment;

import com.torbera.miuithemeeditor.ZipHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Packs a theme installed by the phone's theme manager back into a theme file (.mtz). The theme
 * manager keeps each installed theme unpacked in a folder named by its local ID: user themes under
 * {@link #userThemesDir()}, the system's own under {@link #systemThemesDir()}.
 */
public class Packer {

    /**
     * Folder of the themes the user installed, one sub-folder per local ID. Resolved on each call,
     * as external storage can change.
     */
    public static File userThemesDir() {
        return new File(Environment.getExternalStorageDirectory(), "MIUI/theme/.data/content/theme");
    }

    /**
     * Folder of the themes that come with the system, one sub-folder per local ID.
     */
    public static File systemThemesDir() {
        return new File("/system/media/theme");
    }

    /**
     * Zips the installed theme localID (a system theme when isystem) into the theme file out. An
     * existing out is replaced. isSDCard tells that a user theme lives on external storage, where
     * userThemesDir is.
     */
    public static void pack(Context ctx, String localID, boolean isystem, File out, boolean isSDCard) throws IOException {
        File themeDir = new File(isystem ? systemThemesDir() : userThemesDir(), localID);
        if (!themeDir.isDirectory()) {
            throw new FileNotFoundException("Installed theme not found: " + themeDir);
        }
        if (out.exists()) {
            out.delete();
        }
        ZipHelper.compress(themeDir, out);
    }

    /**
     * Same as pack: the installed theme folders are read the same way on API 30 and later.
     */
    public static void packAPI30(Context ctx, String localID, boolean isystem, File out, boolean isSDCard) throws IOException {
        pack(ctx, localID, isystem, out, isSDCard);
    }
}
