package com.torbera.miuithemeeditor;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import com.torbera.SevenZip.SevenZip;
import com.torbera.miuithemeeditor.helpers.CopyHelper;
import com.torbera.miuithemeeditor.theme.Packer;


import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;


/**
 * Start-up work of the app (LoadingFragment) and the scan that builds the theme list.
 */
public class Initializer {

    /**
     * Prepares the app at each launch: creates its folders, clears the working ones (General.reset),
     * loads the saved theme list or scans for themes when none is saved, and marks the app
     * initialized. Progress texts go to handler as message 0 with the text as obj.
     */
    public static void initialize(Context ctx, FragmentActivity activity, PausingHandler handler) throws Exception {
        handler.sendMessage(handler.obtainMessage(0, ctx.getString(R.string.init_creating_folders)));
        AppData appData = MainActivity.appData;
        // General.reset below creates the working folders (temp, wallpapers, selected theme) anew.
        DataHelper.createDir(appData.getMainDir(ctx));
        DataHelper.createDir(appData.getThemesDataDir(ctx));
        // Shared storage may refuse this (API 30 and later); themes are then found through the
        // "outUri" folder instead.
        DataHelper.createDir(appData.outPutFolderPath);

        // Each launch starts clean. reset replaces MainActivity.appData and reloads the saved
        // theme list into General.themesPreviewList.
        General.reset(ctx);

        handler.sendMessage(handler.obtainMessage(0, ctx.getString(R.string.init_loading_themes)));
        if (General.themesPreviewList == null) {
            initThemes(ctx, handler);
            Prefs.putObjectGson("General.themesPreviewList", General.themesPreviewList);
        }

        MainActivity.appData.initilized = true;
        Prefs.putBoolean("AppData.initilized", true);
        handler.sendMessage(handler.obtainMessage(0, ctx.getString(R.string.init_done)));
    }

    /**
     * Scans for themes and keeps the list as General.themesPreviewList; the callers save it under
     * "General.themesPreviewList" in Prefs. It finds the theme files (*.mtz in
     * appData.outPutFolderPath, and on API 30 and later in the document folder saved under
     * "outUri") and the themes installed on the phone (Packer's user and system folders). A theme
     * file's preview picture and description.xml are unpacked into its own folder under
     * getThemesDataDir; installed themes are unpacked already. Sends no messages: the caller
     * reports the end.
     */
    public static void initThemes(Context ctx, PausingHandler handler) throws Exception {
        List<ThemesPreview> list = new ArrayList<>();
        File themesDataDir = MainActivity.appData.getThemesDataDir(ctx);
        DataHelper.resetDir(themesDataDir);

        // Theme files in the theme folder
        Set<String> fileNames = new HashSet<>();
        File[] files = MainActivity.appData.outPutFolderPath.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && isMtzName(file.getName())) {
                    fileNames.add(file.getName());
                    list.add(themeFilePreview(file, new File(themesDataDir, String.valueOf(list.size()))));
                }
            }
        }

        // Theme files in the granted document folder, copied into the cache first. A document
        // named like a file listed above is the same theme seen twice (the folder usually is the
        // theme folder) and is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String outUri = Prefs.getString("outUri", "");
            if (outUri != null && !outUri.isEmpty()) {
                DocumentFile tree = DocumentFile.fromTreeUri(ctx, Uri.parse(outUri));
                if (tree != null && tree.exists() && tree.canRead()) {
                    File copiesDir = new File(ctx.getCacheDir(), "themes");
                    DataHelper.resetDir(copiesDir);
                    for (DocumentFile document : tree.listFiles()) {
                        String name = document.getName();
                        if (name == null || document.isDirectory() || !isMtzName(name)) {
                            continue;
                        }
                        // Only the last path segment of the reported name is used.
                        name = new File(name).getName();
                        if (fileNames.contains(name)) {
                            continue;
                        }
                        File copy = new File(copiesDir, name);
                        try {
                            CopyHelper.documentFileToFile(ctx, document, copy);
                        } catch (IOException e) {
                            e.printStackTrace();
                            continue;
                        }
                        fileNames.add(name);
                        list.add(themeFilePreview(copy, new File(themesDataDir, String.valueOf(list.size()))));
                    }
                }
            }
        }

        // Themes installed on the phone: user themes, then the system's
        addInstalledThemes(list, Packer.userThemesDir(), false);
        addInstalledThemes(list, Packer.systemThemesDir(), true);

        General.themesPreviewList = list;
    }

    private static boolean isMtzName(String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".mtz");
    }

    /**
     * Unpacks the theme file's preview picture and description.xml into dataDir (reset first) and
     * makes its list entry. The title is the description's, else the file name without extension.
     */
    private static ThemesPreview themeFilePreview(File mtz, File dataDir) {
        DataHelper.resetDir(dataDir);
        new SevenZip().extractThemeData(mtz, dataDir);
        String title = readTitle(new File(dataDir, "description.xml"));
        if (title == null) {
            title = DataHelper.removeExt(mtz.getName());
        }
        return new ThemesPreview(title, mtz, firstPicture(dataDir, false), false, null, false, true);
    }

    /**
     * Adds one entry per theme folder in baseDir, the folder name being the local ID. A missing
     * baseDir adds nothing.
     */
    private static void addInstalledThemes(List<ThemesPreview> list, File baseDir, boolean system) {
        File[] themeDirs = baseDir.listFiles();
        if (themeDirs == null) {
            return;
        }
        Arrays.sort(themeDirs);
        for (File themeDir : themeDirs) {
            if (!themeDir.isDirectory()) {
                continue;
            }
            String localID = themeDir.getName();
            String title = readTitle(new File(themeDir, "description.xml"));
            if (title == null) {
                title = localID;
            }
            File previewDir = new File(themeDir, "preview");
            File preview = firstPicture(previewDir, true);
            if (preview == null) {
                preview = firstPicture(previewDir, false);
            }
            list.add(new ThemesPreview(title, null, preview, true, localID, system, !system));
        }
    }

    /**
     * The first .png or .jpg in dir by name (only names containing "lockscreen" when asked), or
     * null.
     */
    private static File firstPicture(File dir, boolean lockscreenOnly) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isFile() && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"))
                    && (!lockscreenOnly || name.contains("lockscreen"))) {
                return file;
            }
        }
        return null;
    }

    /**
     * The non-empty &lt;title&gt; of a description.xml, or null when the file is missing or can't
     * be read.
     */
    private static String readTitle(File descriptionXml) {
        if (!descriptionXml.isFile()) {
            return null;
        }
        try {
            String title = ThemeXMLHelper.childText(ThemeXMLHelper.parse(descriptionXml).getDocumentElement(), "title");
            return title.isEmpty() ? null : title;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
