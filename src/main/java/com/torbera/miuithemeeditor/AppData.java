/*
 * Holds the editor's shared state, the selected theme and the output location, and builds the
 * app's working folders, all under .MIThemeEditor in the app's private files directory.
 */
package com.torbera.miuithemeeditor;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class AppData {
    static boolean isAdsDisabled = true;
    static float miuiVer = -1.0f;
    File SelectedMtzFile = null;
    Boolean SelectedIsystem = false;
    String SelectedTitle = null;
    String selectedLocalID = null;
    File themeFile = null;
    /**
     * Defaults to MIUI/theme on external storage.
     */
    File outPutFolderPath = new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "MIUI"), "theme");
    String outPutFileName = "";
    boolean initilized = false;

    public AppData(Context context) {
    }

    File getCacheDir(Context context) {
        return context.getCacheDir();
    }

    /**
     * The other directory getters nest under this one; none of them creates the folder on disk.
     */
    public File getMainDir(Context context) {
        return new File(context.getFilesDir(), ".MIThemeEditor");
    }

    public File getTempDir(Context context) {
        return new File(getMainDir(context), "temp");
    }

    public File getWallpapersDir(Context context) {
        return new File(getMainDir(context), "wallpapers");
    }

    public File getThemesDataDir(Context context) {
        return new File(getMainDir(context), "themes");
    }

    /**
     * Temporary working copies, such as cropped images, go here, in a folder named data.
     */
    public File getSelectedThemeTempDataDir(Context context) {
        return new File(getMainDir(context), "data");
    }

    public File getSelectedThemeDataDir(Context context) {
        return new File(getMainDir(context), "SelectedTheme");
    }
}
