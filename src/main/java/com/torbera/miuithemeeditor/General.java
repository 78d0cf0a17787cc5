/*
 * Turns the edits collected in MainActivity.themeData into a packaged theme file. process walks a
 * fixed series of sections: each enabled section unpacks a module archive from the selected
 * theme's data folder into a folder under the temp data folder, deletes the images or values it
 * will replace, and writes new ones scaled per screen density. A closing build step compresses
 * each of six temp module folders that exists back over its archive and zips the whole data folder
 * into the output .mtz. Progress goes to the caller's Handler as messages with what-code 2
 * carrying a string, and the static editContacts flag is set from themeData before the contacts
 * steps read it. Static helpers keep string lists free of duplicates, copy the finished file into
 * a user-picked document-tree folder, forward install calls to Installer and reset the persisted
 * working state.
 */
package com.torbera.miuithemeeditor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.documentfile.provider.DocumentFile;

import com.torbera.SevenZip.SevenZip;
import com.torbera.miuithemeeditor.helpers.CopyHelper;
import com.torbera.miuithemeeditor.theme.Installer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static android.graphics.Bitmap.CompressFormat.JPEG;
import static android.graphics.Bitmap.CompressFormat.PNG;

/**
 * Holds shared state and helpers for theme building; the static methods need no instance, while
 * process is an instance method that reads and writes the static fields here and MainActivity's
 * static appData and themeData.
 */
public class General {
    /**
     * Preview list that reset reloads from Prefs key "General.themesPreviewList" and writes
     * straight back, so it outlives a reset; if loading throws, the value already held here is
     * kept and saved again.
     */
    static List<ThemesPreview> themesPreviewList;
    /**
     * Set near the start of each process run from the contacts-related themeData fields, then read
     * twice later in that run to decide whether the contacts module is unpacked, filtered and
     * edited; being static, its last value stays visible after process returns.
     */
    static boolean editContacts;

    /**
     * Treats the list as a set of names: a string is appended only when an equal string
     * (case-sensitive, via contains) is not already present, and "drawable" in any letter case is
     * never added. For example adding "Icons" to ["icons"] appends it, while "DRAWABLE" is
     * dropped.
     */
    public static void addIfNotExisting(List<String> themeList, String string) {
        if (!themeList.contains(string)) {
            // This case-insensitive test is the only guard that keeps "drawable", "Drawable" and
            // similar spellings out of the list.
            if (!string.equalsIgnoreCase("drawable"))
                themeList.add(string);
        }
    }

    /**
     * Places the built theme in the folder the user picked through the platform's document-tree
     * access, whose tree URI is kept in Prefs under "outUri". The target name is outFile's name
     * plus ".mtz"; entries named exactly like outFile or like that ".mtz" name are deleted first,
     * then a new document is created and srcFile is streamed into it. For outFile ".../MyTheme"
     * the tree ends with a fresh "MyTheme.mtz". Only outFile's name matters for the write; its
     * local path just gets its parent folder created.
     */
    public static void copyToOutDir(Context ctx, File srcFile, File outFile) throws IOException {
        // Creates the local parent folder of outFile; getParentFile must not be null, so outFile
        // needs a parent path.
        if (!outFile.getParentFile().exists())
            outFile.getParentFile().mkdirs();
        // Prefs "outUri" must already hold a tree URI the app may write to; the empty default
        // gives no usable tree.
        DocumentFile selectedDir = DocumentFile.fromTreeUri(ctx, Uri.parse(Prefs.getString("outUri", "")));
        // Removes a leftover entry that carries the bare name, without the .mtz suffix; both
        // lookups match by display name.
        if (selectedDir.findFile(outFile.getName()) != null)
            selectedDir.findFile(outFile.getName()).delete();
        String fileName = outFile.getName();
        // Removes an earlier "<name>.mtz" so the document created below is the only one with that
        // name in the tree.
        if (selectedDir.findFile(outFile.getName() + ".mtz") != null)
            selectedDir.findFile(outFile.getName() + ".mtz").delete();
        // An empty MIME type string is passed; the display name already carries the .mtz suffix.
        DocumentFile createdFile = selectedDir.createFile("", fileName + ".mtz");
        // Both streams are closed by try-with-resources even if a read or write throws, and the
        // exception still reaches the caller.
        try (InputStream is = new FileInputStream(srcFile);
             OutputStream os = ctx.getContentResolver().openOutputStream(createdFile.getUri());
        ) {
            // Copies in 1024-byte chunks; read returns -1 at the end of the stream, which ends the
            // loop.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        }
    }

    /**
     * Removes only the first element equal to the string (case-sensitive); later duplicates stay,
     * and a missing string leaves the list unchanged.
     */
    public static void deleteIfExisting(List<String> themeList, String string) {
        int index = themeList.indexOf(string);
        if (index > -1) {
            themeList.remove(index);
        }
    }

    /**
     * Returns the entries of the zip file at path sIn, or an empty list when the file can't be
     * opened as a zip, so a missing or broken file looks the same as an empty archive to a caller.
     */
    private static List<? extends ZipEntry> getEntries(String sIn) {
        List<? extends ZipEntry> entries;
        ZipFile zf = null;
        try {
            zf = new ZipFile(sIn);
            // Collections.list copies the enumeration into a list while the ZipFile is still open,
            // so the returned list stays usable after the close below.
            entries = Collections.list(zf.entries());
        } catch (IOException e) {
            entries = new ArrayList<>();
        } finally {
            // The ZipFile is closed on both paths; a failure while closing is ignored and the
            // collected entries are still returned.
            if (zf != null) try {
                zf.close();
            } catch (IOException ignored) {
            }
        }
        return entries;
    }

    /**
     * Forwards to Installer.install with the theme file and the overwrite flag; nothing else
     * happens here.
     */
    static void installTheme(Context ctx, File source, boolean overwrite) {
        Installer.install(ctx, source, overwrite);
    }

    /**
     * Variant for a DocumentFile source, forwarding to Installer.installApi30; its IOException
     * reaches the caller unchanged.
     */
    static void installThemeApi30(Context ctx, DocumentFile documentFile, boolean overwrite) throws IOException {
        Installer.installApi30(ctx, documentFile, overwrite);
    }

    /**
     * Asks Installer whether the given theme file is installed and returns its answer as is.
     */
    static boolean isInstalled(File file) {
        return Installer.isInstalled(file);
    }

    /**
     * DocumentFile variant of the installed check; FileNotFoundException from
     * Installer.isInstalledAPI30 is passed on to the caller.
     */
    static boolean isInstalledApi30(Context ctx, DocumentFile file) throws FileNotFoundException {
        return Installer.isInstalledAPI30(ctx, file);
    }

    /**
     * Rebuilds the working state: the preview list and the AppData.initilized flag are read back
     * from Prefs and saved again so they survive, the packed-theme, theme temp, theme data, temp
     * and wallpaper folders are handed to DataHelper.resetDir, and fresh ThemeData and AppData
     * objects replace the old ones. The folder paths come from the old appData, so these resets
     * must run before appData is replaced.
     */
    static void reset(Context ctx) {
        try {
            // Any exception while reading Prefs is swallowed, leaving themesPreviewList and the
            // initilized flag with the values they already had.
            themesPreviewList = Prefs.getThemePreviewList("General.themesPreviewList", "");
            MainActivity.appData.initilized = Prefs.getBoolean("AppData.initilized", false);
        } catch (Exception e) {
        }
        // Writes back whatever the two values are now, whether freshly read or kept after a failed
        // read.
        Prefs.putBoolean("AppData.initilized", MainActivity.appData.initilized);
        Prefs.putObjectGson("General.themesPreviewList", themesPreviewList);
        // The "packed theme" folder sits under the main directory; its path is built here rather
        // than taken from an AppData getter.
        DataHelper.resetDir(new File(MainActivity.appData.getMainDir(ctx), "packed theme"));
        DataHelper.resetDir(MainActivity.appData.getSelectedThemeTempDataDir(ctx));
        DataHelper.resetDir(MainActivity.appData.getSelectedThemeDataDir(ctx));
        DataHelper.resetDir(MainActivity.appData.getTempDir(ctx));
        DataHelper.resetDir(MainActivity.appData.getWallpapersDir(ctx));
        // A new ThemeData drops every edit held for the last theme, so a later process run starts
        // with nothing selected.
        MainActivity.themeData = new ThemeData();
        // AppData is recreated from the context only after every folder above has been reset
        // through the old instance's paths.
        MainActivity.appData = new AppData(ctx);
    }

    /**
     * Builds the theme from MainActivity.themeData into the selected theme's data folder and
     * writes the final .mtz. Sections run in a fixed order: description, fonts, icons, status bar,
     * notification panel, shortcuts, notification colours, wallpapers, lock screen, recent tasks,
     * in-call, previews, contacts, then the build. Many per-file IOExceptions are caught and
     * printed, but any other exception stops the run and reaches the caller, leaving temp folders
     * partly edited. ctx must be a MainActivity for the wallpaper step.
     */
    void process(Context ctx, final Handler handler) throws Exception {
        // Every progress update uses what-code 2 with a localized string as the message object, so
        // the receiving Handler can show it as status text.
        handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.preparing_theme)));
        AssetManager assetManager = ctx.getAssets();
        // The single chosen font is copied once under each of these 11 file names, so every listed
        // family in the theme resolves to the same typeface.
        final String[] fontsNames = {"DroidSansChinese.ttf"
                , "Roboto-Bold.ttf"
                , "Arial.ttf"
                , "DroidSans-Bold.ttf"
                , "Roboto-Regular.ttf"
                , "Roboto-Italic.ttf"
                , "Roboto-HeavyItalic.ttf"
                , "Roboto-Heavy.ttf"
                , "Roboto-ExtraBoldItalic.ttf"
                , "Roboto-ExtraBold.ttf"
                , "Roboto-BoldItalic.ttf"};
        // Fonts are edited for a built-in choice above 0, or for an external font whose path is
        // set and whose file exists; selectedFont 0 leaves the theme's fonts alone.
        final boolean editFonts = (MainActivity.themeData.isBuiltInFont && MainActivity.themeData.selectedFont > 0)
                || (!MainActivity.themeData.isBuiltInFont && !MainActivity.themeData.ExtFontFilePath.equals("") && new File(MainActivity.themeData.ExtFontFilePath).exists());
        // Icons are touched when any icon choice is set: extras, a mask index above 0, at least
        // one edited icon, or a dynamic-icon choice above 0. Most selection indexes in this method
        // share one scheme: 0 keeps the theme as is, 1 removes the theme's own files for that
        // part, and n ≥ 2 takes entry n-2 of the matching asset listing; the folder mask adds a
        // custom-image choice at 2.
        final boolean editIcons = MainActivity.themeData.editIconsExtras
                || MainActivity.themeData.selectedAppsIconsMask > 0
                || MainActivity.themeData.selectedFoldersIconsMask > 0
                || !MainActivity.themeData.editedIcons.isEmpty()
                || MainActivity.themeData.selectedCalendar > 0
                || MainActivity.themeData.selectedClock > 0
                || MainActivity.themeData.selectedWeather > 0
                || MainActivity.themeData.selectedCompass > 0;
        // The status-bar part of the system UI module is edited only when a battery, signal or
        // Wi-Fi choice is above 0.
        final boolean systemUiStatusBar = MainActivity.themeData.selectedBattery > 0
                || MainActivity.themeData.selectedSignal > 0
                || MainActivity.themeData.selectedWiFi > 0;


        // Stored in the static field so later steps can test it; any contacts colour edit, a
        // contacts background, or a call button, dial pad or extras choice above 0 switches it on.
        editContacts = MainActivity.themeData.editContatsColors
                || MainActivity.themeData.contactsBG != null
                || MainActivity.themeData.selectedCallBtn > 0
                || MainActivity.themeData.selectedDialpad > 0
                || MainActivity.themeData.selectedContactsExtra > 0;


        // Reads the app's own first signing certificate as a hex character string and compares it,
        // ignoring case, with a fixed value; on a mismatch, or when the package can't be found,
        // the process kills itself at once. The same check recurs after the description step,
        // before the module build and before final packaging.
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            String verString = signatures[0].toCharsString();
            if (!verString.equalsIgnoreCase("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb")) {
                // killProcess ends the app's own process without sending any Handler message, so
                // the caller receives no error text.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }

//////////////////////////////Description//////////////////////////////////////////////////
        handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.editing_description)));
        // Writes the theme description through ThemeXMLHelper before any module is touched.
        ThemeXMLHelper.updateDescription(ctx);

        // Same certificate check as above, run again after the description is written.
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            String verString = signatures[0].toCharsString();
            if (!verString.equalsIgnoreCase("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb")) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
///////////////////////////fonts//////////////////////////////////////////////////////////
        if (editFonts) {
            // Fonts are written straight into the data folder's "fonts" folder, with no temp copy
            // or recompression; the final zip picks them up.
            handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.editing_fonts)));
            // DataHelper.resetDir is applied to the fonts folder before any font file is written
            // into it.
            DataHelper.resetDir(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "fonts"));
            if (MainActivity.themeData.isBuiltInFont) {
                // Index 1 copies the bundled default_font.ttf asset; index n ≥ 2 takes entry n-2
                // of the "fonts" asset listing, so selectedFont 3 copies "fonts/" plus the second
                // listed name. The listing is read again on each pass of the loop, and an index
                // past its end throws.
                if (MainActivity.themeData.selectedFont == 1)
                    for (String fontsName : fontsNames)
                        DataHelper.assetToFile(assetManager, "default_font.ttf", new File(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "fonts"), fontsName));
                else if (MainActivity.themeData.selectedFont > 1)
                    for (String fontsName : fontsNames)
                        DataHelper.assetToFile(assetManager, "fonts/" + assetManager.list("fonts")[MainActivity.themeData.selectedFont - 2], new File(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "fonts"), fontsName));
            } else if (MainActivity.themeData.ExtFontFilePath != null && !MainActivity.themeData.ExtFontFilePath.isEmpty()) {
                // External font: the same user file is copied under every name; the null and empty
                // checks repeat what editFonts already required.
                for (String fontsName : fontsNames)
                    CopyHelper.fileToFile(new File(MainActivity.themeData.ExtFontFilePath), new File(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "fonts"), fontsName));
            }
        }
/////////////////////icons////////////////////////////////////////////////////////////////
        if (editIcons) {
            // When the theme has a readable "icons" archive it is unpacked into the temp icons
            // folder, so existing icons are kept and edited in place; without one the folder below
            // starts empty.
            if (new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "icons").exists() && new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "icons").canRead()) {
                new SevenZip().extract(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "icons"), new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "icons"));
            }

            // All icon output below goes into this temp folder, which is created here if
            // extraction didn't make it.
            File appIconsDir = new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "icons");
            if (!appIconsDir.exists())
                appIconsDir.mkdirs();

            // Listings of the bundled app-mask and folder-mask packs; an index past a listing's
            // end throws ArrayIndexOutOfBoundsException and ends process.
            final String[] iconsMasksNames = assetManager.list(DataHelper.iconsMasksAssetDir);
            final String[] foldersMasksNames = assetManager.list(DataHelper.folderMasksAssetDir);
            if (MainActivity.themeData.selectedAppsIconsMask > 0 || MainActivity.themeData.selectedFoldersIconsMask > 0) {
                handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.editing_icons_mask)));
                // App mask: index 1 only deletes the theme's mask files; index n ≥ 2 deletes them
                // and then copies pack n-2.
                if (MainActivity.themeData.selectedAppsIconsMask > 0) {
                    // Files removed before a new mask is applied: the three fixed names plus any
                    // name starting with "icon_background" and ending, once lower-cased, with
                    // ".png", such as "icon_background_2.png". The prefix test is case-sensitive,
                    // so "Icon_background.png" stays.
                    String[] defaultFiles = {"icon_mask.png", "icon_border.png", "icon_folder.png"};
                    try {
                        String prefix = "icon_background";
                        String midfix = ".png";
                        // If listFiles returns null, requireNonNull throws and the catch below
                        // skips the whole deletion, as it does for any failure while deleting.
                        for (File file : Objects.requireNonNull(appIconsDir.listFiles((dir, name) -> {
                            boolean result = Arrays.asList(defaultFiles).contains(name);
                            if (!result) {
                                result = name.startsWith(prefix) && name.toLowerCase().endsWith(midfix);
                            }
                            return result;
                        }))) DataHelper.deleteFile(file);
                    } catch (Exception ignored) {
                    }

                    // Every file in the chosen pack folder is copied except names ending in
                    // "Preview.png" and "icon_folder.png", so the pack's folder icon never
                    // replaces the one the folder-mask step decides on.
                    if (MainActivity.themeData.selectedAppsIconsMask > 1)
                        for (String s : assetManager.list(DataHelper.iconsMasksAssetDir + File.separator + iconsMasksNames[MainActivity.themeData.selectedAppsIconsMask - 2]))
                            if (!s.endsWith("Preview.png") && !s.endsWith("icon_folder.png"))
                                DataHelper.assetToFile(assetManager, DataHelper.iconsMasksAssetDir + File.separator + iconsMasksNames[MainActivity.themeData.selectedAppsIconsMask - 2] + File.separator + s, new File(appIconsDir, s));
                }
                // Folder mask: 1 removes the current icon_folder.png; 2 uses the user's own image;
                // n > 2 copies icon_folder.png from folder pack n-2, so 3 takes the second listed
                // pack.
                if (MainActivity.themeData.selectedFoldersIconsMask > 0) {
                    File folderIcon = new File(appIconsDir, "icon_folder.png");
                    if (folderIcon.exists())
                        DataHelper.deleteFile(folderIcon);

                    if (MainActivity.themeData.selectedFoldersIconsMask == 2) {
                        // The user's custom mask file is copied in and then deleted, so each pick
                        // of it serves one run only.
                        DataHelper.fileToFile(MainActivity.themeData.customFolderMask, new File(appIconsDir, "icon_folder.png"));
                        DataHelper.deleteFile(MainActivity.themeData.customFolderMask);
                    }
                    if (MainActivity.themeData.selectedFoldersIconsMask > 2)
                        DataHelper.assetToFile(assetManager, DataHelper.folderMasksAssetDir + File.separator + foldersMasksNames[MainActivity.themeData.selectedFoldersIconsMask - 2] + File.separator + "icon_folder.png", folderIcon);
                }
            }
            // Dynamic icons go into fancy_icons/<package> folders under the temp icons folder;
            // each chosen type's folder is reset first, and choice 1 leaves it reset with nothing
            // new written.
            if (MainActivity.themeData.selectedCalendar > 0 || MainActivity.themeData.selectedClock > 0 || MainActivity.themeData.selectedWeather > 0 || MainActivity.themeData.selectedCompass > 0) {
                handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.editing_dynamic_icons)));
                if (MainActivity.themeData.selectedCalendar > 0) {
                    File destDir = new File(new File(appIconsDir, "fancy_icons"), "com.android.calendar");
                    DataHelper.resetDir(destDir);
                    if (MainActivity.themeData.selectedCalendar > 1) {
                        // Calendar pack n-2 is listed and only files whose names start with
                        // "calendar" are copied; each is renamed by replacing "calendar" with
                        // "number_", so "calendar12.png" becomes "number_12.png".
                        final String[] calendarPack = assetManager.list(DataHelper.dynamicIconsAssetDir + File.separator + "calendar");
                        final String[] dateNumbers = assetManager.list(DataHelper.dynamicIconsAssetDir + File.separator + "calendar/" + calendarPack[MainActivity.themeData.selectedCalendar - 2]);
                        for (String dateNumber : dateNumbers) {
                            // Asset listings give bare names, so lastIndexOf finds no separator,
                            // returns -1, and the substring is the whole name; the same pattern
                            // recurs in later steps.
                            final String substring = dateNumber.substring(dateNumber.lastIndexOf(File.separator) + 1);
                            if (substring.startsWith("calendar")) {
                                final String path = DataHelper.dynamicIconsAssetDir + File.separator + "calendar/" + calendarPack[MainActivity.themeData.selectedCalendar - 2] + File.separator + dateNumber;
                                DataHelper.assetToFile(assetManager, path, new File(destDir, dateNumber.substring(dateNumber.lastIndexOf(File.separator) + 1).replace("calendar", "number_")));
                            }
                        }
                        // Every calendar pack shares the one manifest from the "con_calendar"
                        // asset folder.
                        DataHelper.assetToFile(assetManager, DataHelper.dynamicIconsAssetDir + File.separator + "con_calendar/manifest.xml", new File(destDir, "manifest.xml"));
                    }
                }
                // Clock icons use the package folder plus a "time" subfolder; both are reset
                // before anything is written.
                if (MainActivity.themeData.selectedClock > 0) {
                    File destDir = new File(new File(appIconsDir, "fancy_icons"), "com.android.deskclock");
                    File destDir2 = new File(new File(new File(appIconsDir, "fancy_icons"), "com.android.deskclock"), "time");
                    DataHelper.resetDir(destDir);
                    DataHelper.resetDir(destDir2);
                    if (MainActivity.themeData.selectedClock > 1) {
                        final String[] clockPack = assetManager.list(DataHelper.dynamicIconsAssetDir + File.separator + "clock");
                        // Every file in the clock pack is written to the same "bg.png", so if a
                        // pack held several files only the last one listed would remain.
                        for (String name : assetManager.list(DataHelper.dynamicIconsAssetDir + File.separator + "clock/" + clockPack[MainActivity.themeData.selectedClock - 2]))
                            DataHelper.assetToFile(assetManager, DataHelper.dynamicIconsAssetDir + File.separator + "clock/" + clockPack[MainActivity.themeData.selectedClock - 2] + File.separator + name, new File(destDir, "bg.png"));
                        // The manifest and time images come from the shared "con_clock" asset
                        // folder, not from the chosen pack.
                        DataHelper.assetToFile(assetManager, DataHelper.dynamicIconsAssetDir + File.separator + "con_clock/manifest.xml", new File(destDir, "manifest.xml"));

                        for (String s : assetManager.list(DataHelper.dynamicIconsAssetDir + File.separator + "con_clock/time"))
                            DataHelper.assetToFile(assetManager, DataHelper.dynamicIconsAssetDir + File.separator + "con_clock/time/" + s, new File(destDir2, s.substring(s.lastIndexOf(File.separator) + 1)));
                    }
                }
                // Weather pack files are copied under their own names; any copied .zip is then
                // unpacked into the same folder and deleted.
                if (MainActivity.themeData.selectedWeather > 0) {
                    File destDir = new File(new File(appIconsDir, "fancy_icons"), "com.miui.weather2");
                    DataHelper.resetDir(destDir);
                    if (MainActivity.themeData.selectedWeather > 1) {
                        final String[] weatherPack = assetManager.list(DataHelper.dynamicIconsAssetDir + File.separator + "weather");
                        for (String name : assetManager.list(DataHelper.dynamicIconsAssetDir + File.separator + "weather/" + weatherPack[MainActivity.themeData.selectedWeather - 2]))
                            DataHelper.assetToFile(assetManager, DataHelper.dynamicIconsAssetDir + File.separator + "weather/" + weatherPack[MainActivity.themeData.selectedWeather - 2] + File.separator + name, new File(destDir, name));
                        // A null listFiles result here makes requireNonNull throw, which is not
                        // caught and ends process.
                        for (File file : Objects.requireNonNull(destDir.listFiles())) {
                            if (file.getName().endsWith(".zip")) {
                                ZipHelper.extract(file, file.getParentFile());
                                DataHelper.deleteFile(file);
                            }
                        }
                    }
                }
            }
            // Edited app icons are rendered by Icons and written into res/drawable-* folders of
            // the temp icons folder, named after the package or activity.
            if (!MainActivity.themeData.editedIcons.isEmpty()) {
                handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.editing_apps_icons)));
                for (Icons.Icon icon : MainActivity.themeData.editedIcons) {
                    // Edit apps icons
                    if (icon instanceof Icons.PackIcon || icon instanceof Icons.FileIcon) {
                        //noinspection ConstantConditions
                        Bitmap bitmap = Icons.getAppIconBitmap(ctx, icon.itemName);
                        // Only PackIcon and FileIcon entries get an app-level icon; a null bitmap
                        // skips it, yet the entry's sub-activities below are still handled.
                        if (bitmap != null) {
                            // Icons whose absolute path appIconsDir/<name>.png reaches 200
                            // characters are skipped without notice; the test uses that path, not
                            // the longer res/drawable path actually written.
                            if (new File(appIconsDir, icon.itemName + ".png").getAbsolutePath().length() < 200) {
                                File drawableDir = new File(new File(appIconsDir, "res"), "drawable-xxhdpi");
                                // The same bitmap is written three times with factors 1, .75 and
                                // .5 for xxhdpi, xhdpi and hdpi.
                                DataHelper.bitmapToFile(bitmap, new File(drawableDir, icon.itemName + ".png"), 1f, PNG);
                                drawableDir = new File(new File(appIconsDir, "res"), "drawable-xhdpi");
                                DataHelper.bitmapToFile(bitmap, new File(drawableDir, icon.itemName + ".png"), .75f, PNG);
                                drawableDir = new File(new File(appIconsDir, "res"), "drawable-hdpi");
                                DataHelper.bitmapToFile(bitmap, new File(drawableDir, icon.itemName + ".png"), .50f, PNG);
                            }
                        }
                    }
                    // Edit shortcuts/activities icons
                    for (Icons.Icon subIcon : icon.subActivities) {
                        //noinspection ConstantConditions
                        if (!subIcon.itemName.equalsIgnoreCase("com.google.android.apps.docs.app.NewMainProxyActivity")) {
                            // Sub-activities of every icon are processed, except the one activity
                            // name excluded above by a case-insensitive match; each bitmap is
                            // looked up by package and activity name.
                            Bitmap bitmap = Icons.getActivityIconBitmap(ctx, icon.itemName, subIcon.itemName);
                            if (bitmap != null) {
                                // Same 200-character limit, checked on the path named after the
                                // activity.
                                if (new File(appIconsDir, subIcon.itemName + ".png").getAbsolutePath().length() < 200) {
                                    File drawableDir = new File(new File(appIconsDir, "res"), "drawable-xxhdpi");
                                    // Activity icons are first scaled to 192×192, then written
                                    // with the same 1, .75 and .5 factors as app icons.
                                    DataHelper.bitmapToFile(Bitmap.createScaledBitmap(bitmap, 192, 192, true), new File(drawableDir, subIcon.itemName + ".png"), 1f, PNG);
                                    drawableDir = new File(new File(appIconsDir, "res"), "drawable-xhdpi");
                                    DataHelper.bitmapToFile(Bitmap.createScaledBitmap(bitmap, 192, 192, true), new File(drawableDir, subIcon.itemName + ".png"), .75f, PNG);
                                    drawableDir = new File(new File(appIconsDir, "res"), "drawable-hdpi");
                                    DataHelper.bitmapToFile(Bitmap.createScaledBitmap(bitmap, 192, 192, true), new File(drawableDir, subIcon.itemName + ".png"), .50f, PNG);
                                }
                            }
                        }
                    }
                }
            }
            // Icon extras edit the launcher module: "com.miui.home" is unpacked into temp
            // "miui_home" every time this branch runs, with no check for an existing folder.
            if (MainActivity.themeData.editIconsExtras) {
                handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.editing_icons_extra)));
                new SevenZip().extract(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.miui.home"), new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "miui_home"));
                // Its theme_values.xml is merged when present and created otherwise; the parent
                // folder is reset only if it doesn't exist yet.
                File themeValuesFile = new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "miui_home"), "theme_values.xml");
                if (!themeValuesFile.getParentFile().exists())
                    DataHelper.resetDir(themeValuesFile.getParentFile());
                // Merge: the old file is copied aside, deleted, and rebuilt with the XML header,
                // the root element and fresh icon_title_text, config_icon_width and
                // config_icon_height entries; then every old line not mentioning the header, the
                // root name or these three names is copied over and the root is closed. An old
                // config_icon_width line is thus dropped, so the new value appears once.
                if (themeValuesFile.exists()) {
                    File oldThemeValueFile = new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "miui_home"), "old_theme_values.xml");
                    DataHelper.fileToFile(themeValuesFile, oldThemeValueFile);
                    if (themeValuesFile.exists())
                        DataHelper.deleteFile(themeValuesFile);
                    FileInputStream fIn = new FileInputStream(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "miui_home"), "old_theme_values.xml"));
                    FileOutputStream fOut = new FileOutputStream(themeValuesFile);
                    BufferedWriter myOutWriter = new BufferedWriter(new OutputStreamWriter(fOut));
                    myOutWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                    myOutWriter.newLine();
                    myOutWriter.write("<MIUI_Theme_Values>");
                    myOutWriter.newLine();
                    // iconTextColor must look like "#RRGGBB": its first character is dropped and
                    // "#ff" put in front, so "#3366cc" becomes "#ff3366cc", an opaque colour.
                    myOutWriter.write("<color name=\"icon_title_text\">#ff" + MainActivity.themeData.iconTextColor.substring(1) + "</color>");
                    myOutWriter.newLine();
                    // iconSize is written in dp and used for both the width and the height entry.
                    myOutWriter.write("<dimen name=\"config_icon_width\">" + MainActivity.themeData.iconSize + "dp</dimen>");
                    myOutWriter.newLine();
                    myOutWriter.write("<dimen name=\"config_icon_height\">" + MainActivity.themeData.iconSize + "dp</dimen>");
                    myOutWriter.newLine();
                    BufferedReader myOutReader = new BufferedReader(new InputStreamReader(fIn));
                    String line = myOutReader.readLine();
                    while (line != null) {
                        // The filter matches by substring, so any old line that merely mentions
                        // one of these names, including the closing root tag, is left out; the
                        // closing tag is written again after the loop.
                        if (!line.contains("xml version=") && !line.contains("MIUI_Theme_Values") && !line.contains("icon_title_text") && !line.contains("config_icon_width") && !line.contains("config_icon_height")) {
                            myOutWriter.write(line);
                            myOutWriter.newLine();
                        }
                        line = myOutReader.readLine();
                    }
                    // This branch has no catch, so an IOException while merging ends process,
                    // whereas the branch below catches, prints and continues.
                    myOutReader.close();
                    myOutWriter.write("</MIUI_Theme_Values>");
                    myOutWriter.close();
                    fOut.close();
                    DataHelper.deleteFile(oldThemeValueFile);
                } else {
                    // No existing file: a new one holds just the header, the root and the three
                    // entries.
                    try {
                        FileOutputStream fOut = new FileOutputStream(themeValuesFile);
                        BufferedWriter myOutWriter = new BufferedWriter(new OutputStreamWriter(fOut));
                        myOutWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                        myOutWriter.newLine();
                        myOutWriter.write("<MIUI_Theme_Values>");
                        myOutWriter.newLine();
                        myOutWriter.write("<color name=\"icon_title_text\">#ff" + MainActivity.themeData.iconTextColor.substring(1) + "</color>");
                        myOutWriter.newLine();
                        myOutWriter.write("<dimen name=\"config_icon_width\">" + MainActivity.themeData.iconSize + "dp</dimen>");
                        myOutWriter.newLine();
                        myOutWriter.write("<dimen name=\"config_icon_height\">" + MainActivity.themeData.iconSize + "dp</dimen>");
                        myOutWriter.newLine();
                        myOutWriter.write("</MIUI_Theme_Values>");

                        myOutWriter.close();
                        fOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
///////////////////Status bar////////////////////////////////////////////////////////////////
        if (systemUiStatusBar) {
            // The status bar step runs only when systemUiStatusBar was set from the battery,
            // signal or Wi-Fi choice.
            handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.editing_sbar)));

            // The system UI module is unpacked into temp "systemui" each time the status bar is
            // edited, whether or not that folder already exists.
            new SevenZip().extract(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.android.systemui"), new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"));
            // Pack listings for battery, signal and Wi-Fi; a choice n ≥ 2 takes entry n-2 of the
            // matching listing.
            final String[] batteryPack = assetManager.list(DataHelper.statusBarAssetDir + File.separator + "battery");
            final String[] signalPack = assetManager.list(DataHelper.statusBarAssetDir + File.separator + "signal");
            final String[] wifiPack = assetManager.list(DataHelper.statusBarAssetDir + File.separator + "wifi");
            // Battery images sit in raw-xxhdpi and raw-xhdpi; any file starting with
            // "stat_sys_battery" is removed from each folder that exists, so choice 1 leaves no
            // battery images.
            if (MainActivity.themeData.selectedBattery > 0) {
                if (new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "raw-xxhdpi").exists())
                    for (File file : Objects.requireNonNull(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "raw-xxhdpi").listFiles()))
                        if (file.getName().startsWith("stat_sys_battery"))
                            DataHelper.deleteFile(file);
                if (new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "raw-xhdpi").exists())
                    for (File file : Objects.requireNonNull(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "raw-xhdpi").listFiles()))
                        if (file.getName().startsWith("stat_sys_battery"))
                            DataHelper.deleteFile(file);
                // Only the pack's .png files are written, at factor 1 into raw-xxhdpi and .8333333
                // (five sixths) into raw-xhdpi.
                if (MainActivity.themeData.selectedBattery > 1) {
                    File destDir = new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "raw-xxhdpi");
                    String[] batteryPackAssets = assetManager.list(DataHelper.statusBarAssetDir + File.separator + "battery/" + batteryPack[MainActivity.themeData.selectedBattery - 2] + File.separator);
                    for (String file : batteryPackAssets)
                        if (file.endsWith(".png")) {
                            Bitmap bitmap = DataHelper.assetToBitmap(assetManager, DataHelper.statusBarAssetDir + File.separator + "battery/" + batteryPack[MainActivity.themeData.selectedBattery - 2] + File.separator + file);
                            // A failed write is printed and the loop goes on with the next image.
                            try {
                                DataHelper.bitmapToFile(bitmap, new File(destDir, file), 1f, PNG);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    destDir = new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "raw-xhdpi");
                    // The listing is read again for the second density and yields the same names
                    // as above.
                    batteryPackAssets = assetManager.list(DataHelper.statusBarAssetDir + File.separator + "battery/" + batteryPack[MainActivity.themeData.selectedBattery - 2] + File.separator);
                    for (String file : batteryPackAssets)
                        if (file.endsWith(".png")) {
                            Bitmap bitmap = DataHelper.assetToBitmap(assetManager, DataHelper.statusBarAssetDir + File.separator + "battery/" + batteryPack[MainActivity.themeData.selectedBattery - 2] + File.separator + file);
                            try {
                                DataHelper.bitmapToFile(bitmap, new File(destDir, file), .8333333f, PNG);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                }
            }
            // Signal images live in drawable-xxhdpi and drawable-xhdpi; the prefix
            // "stat_sys_signal_" doesn't match Wi-Fi files starting "stat_sys_wifi_signal_", so
            // the two choices stay independent.
            if (MainActivity.themeData.selectedSignal > 0) {
                if (new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi").exists())
                    for (File file : Objects.requireNonNull(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi").listFiles()))
                        if (file.getName().startsWith("stat_sys_signal_"))
                            DataHelper.deleteFile(file);
                if (new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi").exists())
                    for (File file : Objects.requireNonNull(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi").listFiles()))
                        if (file.getName().startsWith("stat_sys_signal_"))
                            DataHelper.deleteFile(file);
                if (MainActivity.themeData.selectedSignal > 1) {
                    File destDir = new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi");
                    String[] signalPackAssets = assetManager.list(DataHelper.statusBarAssetDir + File.separator + "signal/" + signalPack[MainActivity.themeData.selectedSignal - 2]);
                    for (String file : signalPackAssets)
                        if (file.endsWith(".png")) {
                            Bitmap bitmap = DataHelper.assetToBitmap(assetManager, DataHelper.statusBarAssetDir + File.separator + "signal/" + signalPack[MainActivity.themeData.selectedSignal - 2] + File.separator + file);
                            try {
                                DataHelper.bitmapToFile(bitmap, new File(destDir, file), 1f, PNG);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    destDir = new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi");
                    signalPackAssets = assetManager.list(DataHelper.statusBarAssetDir + File.separator + "signal/" + signalPack[MainActivity.themeData.selectedSignal - 2]);
                    for (String file : signalPackAssets)
                        if (file.endsWith(".png")) {
                            // Trimming after the last separator leaves bare asset names unchanged,
                            // so this path equals the one used for xxhdpi.
                            Bitmap bitmap = DataHelper.assetToBitmap(assetManager, DataHelper.statusBarAssetDir + File.separator + "signal/" + signalPack[MainActivity.themeData.selectedSignal - 2] + File.separator + file.substring(file.lastIndexOf(File.separator) + 1));
                            try {
                                DataHelper.bitmapToFile(bitmap, new File(destDir, file), .8333333f, PNG);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                }
            }
            // Wi-Fi repeats the signal steps with prefix "stat_sys_wifi_signal_" and the Wi-Fi
            // pack listing.
            if (MainActivity.themeData.selectedWiFi > 0) {
                if (new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi").exists())
                    for (File file : Objects.requireNonNull(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi").listFiles()))
                        if (file.getName().startsWith("stat_sys_wifi_signal_"))
                            DataHelper.deleteFile(file);
                if (new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi").exists())
                    for (File file : Objects.requireNonNull(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi").listFiles()))
                        if (file.getName().startsWith("stat_sys_wifi_signal_"))
                            DataHelper.deleteFile(file);
                if (MainActivity.themeData.selectedWiFi > 1) {
                    File destDir = new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi");
                    String[] wifiPackAssets = assetManager.list(DataHelper.statusBarAssetDir + File.separator + "wifi/" + wifiPack[MainActivity.themeData.selectedWiFi - 2]);
                    for (String file : wifiPackAssets)
                        if (file.endsWith(".png")) {
                            Bitmap bitmap = DataHelper.assetToBitmap(assetManager, DataHelper.statusBarAssetDir + File.separator + "wifi/" + wifiPack[MainActivity.themeData.selectedWiFi - 2] + File.separator + file);
                            try {
                                DataHelper.bitmapToFile(bitmap, new File(destDir, file), 1f, PNG);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    destDir = new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi");
                    wifiPackAssets = assetManager.list(DataHelper.statusBarAssetDir + File.separator + "wifi/" + wifiPack[MainActivity.themeData.selectedWiFi - 2]);
                    for (String file : wifiPackAssets)
                        if (file.endsWith(".png")) {
                            Bitmap bitmap = DataHelper.assetToBitmap(assetManager, DataHelper.statusBarAssetDir + File.separator + "wifi/" + wifiPack[MainActivity.themeData.selectedWiFi - 2] + File.separator + file);
                            try {
                                DataHelper.bitmapToFile(bitmap, new File(destDir, file), .8333333f, PNG);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                }
            }
        }
/////////////////////Notifications Panel//////////////////////////////////////////////////////
        if (MainActivity.themeData.notificationBGFile != null && MainActivity.themeData.notificationBGFile.exists()) {
            // The notification panel background runs only when its file is set and exists.
            handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.editing_notifications_panel_bg)));
            // systemui is unpacked here only if the status bar step didn't already do it, so edits
            // made there are kept.
            if (!new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui").exists())
                new SevenZip().extract(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.android.systemui"), new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"));
            try {
                // The background is decoded afresh for each output, scaled to 1080×1920 for xxhdpi
                // and 720×1280 for xhdpi, and saved under three names per density. If decoding
                // fails, decodeFile returns null and createScaledBitmap throws, which this
                // IOException catch does not handle.
                DataHelper.bitmapToFile(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(MainActivity.themeData.notificationBGFile.getAbsolutePath()), 1080, 1920, true), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), "notification_panel_bg.9.png"), PNG);
                DataHelper.bitmapToFile(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(MainActivity.themeData.notificationBGFile.getAbsolutePath()), 1080, 1920, true), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), "expanded_horizontal_toggles_bg.9.png"), PNG);
                DataHelper.bitmapToFile(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(MainActivity.themeData.notificationBGFile.getAbsolutePath()), 1080, 1920, true), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), "expanded_toggles_bg.9.png"), PNG);

                DataHelper.bitmapToFile(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(MainActivity.themeData.notificationBGFile.getAbsolutePath()), 720, 1280, true), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), "notification_panel_bg.9.png"), PNG);
                DataHelper.bitmapToFile(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(MainActivity.themeData.notificationBGFile.getAbsolutePath()), 720, 1280, true), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), "expanded_horizontal_toggles_bg.9.png"), PNG);
                DataHelper.bitmapToFile(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(MainActivity.themeData.notificationBGFile.getAbsolutePath()), 720, 1280, true), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), "expanded_toggles_bg.9.png"), PNG);

                // Each of the 19 listed images is deleted where present and replaced in both
                // densities by a new 50×50 ARGB_8888 bitmap with nothing drawn on it.
                Bitmap.Config strBmpConfig = Bitmap.Config.ARGB_8888;
                final String[] statusBarToggleTransparentList = {
                        "expanded_header_bg_clear.png"
                        , "expanded_header_bg_cloudy.png"
                        , "expanded_header_bg_default.png"
                        , "expanded_header_bg_fog.png"
                        , "expanded_header_bg_hail.png"
                        , "expanded_header_bg_haze.png"
                        , "expanded_header_bg_rain.png"
                        , "expanded_header_bg_rain_1.png"
                        , "expanded_header_bg_rain_2.png"
                        , "expanded_header_bg_sand.png"
                        , "expanded_header_bg_snow.png"
                        , "expanded_header_bg_sunny.png"
                        , "expanded_header_bg_sunny_1.png"
                        , "expanded_header_bg_sunny_2.png"
                        , "notification_item_bg_n.9.png"
                        , "notification_item_bg_p.9.png"
                        , "notification_list_bg.9.png"
                        , "qs_detail_list_bg.9.png"
                        , "toggles_bg.9.png"
                };
                for (String s : statusBarToggleTransparentList) {
                    if (new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), s).exists())
                        DataHelper.deleteFile(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), s));
                    if (new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), s).exists())
                        DataHelper.deleteFile(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), s));
                    DataHelper.bitmapToFile(Bitmap.createBitmap(50, 50, strBmpConfig), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), s), PNG);
                    DataHelper.bitmapToFile(Bitmap.createBitmap(50, 50, strBmpConfig), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), s), PNG);
                }
                // Floating notification backgrounds are tinted from bundled assets with the colour
                // strings in notificationsPanel, at factor 1 for xxhdpi and .6666667 for xhdpi;
                // Color.parseColor throws IllegalArgumentException for an unparsable string, which
                // is not caught here.
                DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, "extras/float_notification_bg.9.png"), Color.parseColor(MainActivity.themeData.notificationsPanel.float_notification_bg)), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), "float_notification_bg.9.png"), 1f, PNG);
                DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, "extras/float_notification_bg.9.png"), Color.parseColor(MainActivity.themeData.notificationsPanel.float_notification_bg)), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), "float_notification_bg.9.png"), .6666667f, PNG);
                DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, "extras/float_incall_notification_bg.9.png"), Color.parseColor(MainActivity.themeData.notificationsPanel.float_incall_notification_bg)), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), "float_incall_notification_bg.9.png"), 1f, PNG);
                DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, "extras/float_incall_notification_bg.9.png"), Color.parseColor(MainActivity.themeData.notificationsPanel.float_incall_notification_bg)), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), "float_incall_notification_bg.9.png"), .6666667f, PNG);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Both modules are unpacked here whenever their temp folders are missing, whatever the
        // choices, so the build step always finds and recompresses both.
        if (!new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "framework-miui-res").exists())
            new SevenZip().extract(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "framework-miui-res"), new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "framework-miui-res"));
        if (!new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui").exists())
            new SevenZip().extract(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.android.systemui"), new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"));


        // Shortcut images go into a framework-miui-res/res tree nested inside temp systemui as
        // well as into systemui's own res; all four drawable folders are made to exist so the
        // listings below aren't null for a missing folder.
        if (!new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xxhdpi").exists())
            DataHelper.createDir(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xxhdpi"));
        if (!new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xhdpi").exists())
            DataHelper.createDir(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xhdpi"));

        // systemui's own drawable folders are created here too, even when no section above wrote
        // into them.
        if (!new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi").exists())
            DataHelper.createDir(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"));
        if (!new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi").exists())
            DataHelper.createDir(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"));


        // For each shortcut: "(Current)" leaves it untouched; anything else deletes existing
        // toggle images whose names contain both "status_bar_toggle_" and the shortcut's out name
        // in all four folders; "(Stock)" stops there, while a real asset is tinted with the off
        // and on colours and written back.
        for (Shortcut shortcut : MainActivity.themeData.notificationsPanel.getShortcuts()) {
            if (!shortcut.getAssetFile().equals("(Current)")) {
                handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.editing_shortcuts_panel)));
                // Matching is by substring, so an out name that also appears inside another
                // toggle's name removes that toggle's images too.
                for (File file : Objects.requireNonNull(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xxhdpi").listFiles()))
                    if (file.getName().contains("status_bar_toggle_"))
                        if (file.getName().contains(shortcut.getOutName()))
                            DataHelper.deleteFile(file);
                for (File file : Objects.requireNonNull(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xhdpi").listFiles()))
                    if (file.getName().contains("status_bar_toggle_"))
                        if (file.getName().contains(shortcut.getOutName()))
                            DataHelper.deleteFile(file);

                for (File file : Objects.requireNonNull(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi").listFiles()))
                    if (file.getName().contains("status_bar_toggle_"))
                        if (file.getName().contains(shortcut.getOutName()))
                            DataHelper.deleteFile(file);
                for (File file : Objects.requireNonNull(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi").listFiles()))
                    if (file.getName().contains("status_bar_toggle_"))
                        if (file.getName().contains(shortcut.getOutName()))
                            DataHelper.deleteFile(file);
                // A real asset path is anything other than the two bracketed markers; it is loaded
                // from the bundled assets for every write below.
                if (!shortcut.getAssetFile().equals("(Stock)")) {
                    // Suffixes per asset folder: Brightness writes _manual (off colour) and _auto
                    // (on colour); Lock and Screenshot write the bare name (off) and _on; Screen
                    // Button writes _disabled and _enabled; every other folder writes _off and
                    // _on. Each pair goes to the nested framework-miui-res and to systemui's res,
                    // at factor 1.0 for xxhdpi and .6 for xhdpi.
                    if (shortcut.getAssetFolder().equalsIgnoreCase("Brightness")) {
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_manual.png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_auto.png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_manual.png"), .6f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_auto.png"), .6f, PNG);

                        // The same Brightness pair again, this time into systemui's own res
                        // folders.
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_manual.png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_auto.png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_manual.png"), .6f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_auto.png"), .6f, PNG);
                    } else if (shortcut.getAssetFolder().equalsIgnoreCase("Lock")) {
                        // Lock: the off-colour image keeps the bare toggle name and the on-colour
                        // image gets _on, in both trees and both densities.
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + ".png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_on.png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + ".png"), .6f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_on.png"), .6f, PNG);

                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + ".png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_on.png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + ".png"), .6f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_on.png"), .6f, PNG);
                    } else if (shortcut.getAssetFolder().equalsIgnoreCase("Screen Button")) {
                        // Screen Button: off colour becomes _disabled and on colour _enabled,
                        // written to the same four folders.
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_disabled.png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_enabled.png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_disabled.png"), .6f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_enabled.png"), .6f, PNG);

                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_disabled.png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_enabled.png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_disabled.png"), .6f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_enabled.png"), .6f, PNG);
                    } else if (shortcut.getAssetFolder().equalsIgnoreCase("Screenshot")) {
                        // Screenshot uses the same naming as Lock: bare name for off, _on for on.
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + ".png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_on.png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + ".png"), .6f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_on.png"), .6f, PNG);

                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + ".png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_on.png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + ".png"), .6f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_on.png"), .6f, PNG);
                    } else {
                        // Any other folder writes _off and _on, in the nested framework tree first
                        // and then systemui's res.
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_off.png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_on.png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_off.png"), .6f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "framework-miui-res"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_on.png"), .6f, PNG);

                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_off.png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_on.png"), 1.0f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOffColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_off.png"), .6f, PNG);
                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(assetManager, shortcut.getAssetFile()), shortcut.getOnColor()), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), "status_bar_toggle_" + shortcut.getOutName() + "_on.png"), .6f, PNG);
                    }
                }
            }
        }

        // Notification colours merge systemui/theme_values.xml the same way as the launcher
        // values: the old file is set aside, the header, root and four fixed entries are written,
        // old lines not naming them are copied, and the root is closed. The two extraction checks
        // repeat the ones above and only act if those folders vanished in between.
        if (MainActivity.themeData.editNotificationsColor) {
            handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.editing_notifications_extras)));
            if (!new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "framework-miui-res").exists())
                new SevenZip().extract(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "framework-miui-res"), new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "framework-miui-res"));
            if (!new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui").exists())
                new SevenZip().extract(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.android.systemui"), new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"));

            File themeValuesFile = new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "theme_values.xml");
            if (!themeValuesFile.getParentFile().exists())
                DataHelper.resetDir(themeValuesFile.getParentFile());
            if (themeValuesFile.exists()) {
                File oldThemeValueFile = new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "old_theme_values.xml");
                DataHelper.fileToFile(themeValuesFile, oldThemeValueFile);
                if (themeValuesFile.exists())
                    DataHelper.deleteFile(themeValuesFile);

                FileInputStream fIn = new FileInputStream(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "old_theme_values.xml"));
                FileOutputStream fOut = new FileOutputStream(themeValuesFile);
                BufferedWriter myOutWriter = new BufferedWriter(new OutputStreamWriter(fOut));

                myOutWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                myOutWriter.newLine();
                myOutWriter.write("<MIUI_Theme_Values>");
                myOutWriter.newLine();
                // The integer value is written literally as "#00000002" with the package attribute
                // "miui".
                myOutWriter.write("<integer name=\"window_translucent_status\" package=\"miui\">#00000002</integer>");
                myOutWriter.newLine();
                // Toggle label colours must be "#RRGGBB"; "#ff" makes them opaque, so "#00aaff"
                // becomes "#ff00aaff".
                myOutWriter.write("<color name=\"toggle_lable_color_p\">#ff" + MainActivity.themeData.notificationsPanel.toggle_lable_color_p.substring(1) + "</color>");
                myOutWriter.newLine();
                myOutWriter.write("<color name=\"toggle_lable_color_n\">#ff" + MainActivity.themeData.notificationsPanel.toggle_lable_color_n.substring(1) + "</color>");
                myOutWriter.newLine();
                myOutWriter.write("<bool name=\"auto_modify_expanded_header_color\">false</bool>");
                myOutWriter.newLine();

                BufferedReader myOutReader = new BufferedReader(new InputStreamReader(fIn));
                String line = myOutReader.readLine();
                while (line != null) {
                    // Substring filter as in the launcher merge; auto_modify_expanded_header_color
                    // is always written as false.
                    if (!line.contains("xml version=") && !line.contains("MIUI_Theme_Values") && !line.contains("window_translucent_status") && !line.contains("toggle_lable_color_p") && !line.contains("toggle_lable_color_n") && !line.contains("auto_modify_expanded_header_color")) {
                        myOutWriter.write(line);
                        myOutWriter.newLine();
                    }
                    line = myOutReader.readLine();
                }
                myOutReader.close();

                myOutWriter.write("</MIUI_Theme_Values>");
                myOutWriter.close();
                fOut.close();
                // The set-aside copy is deleted once the merged file is closed.
                DataHelper.deleteFile(oldThemeValueFile);
            } else
                try {

                    // No existing file: a new one holds only the header, the root and the four
                    // fixed entries.
                    FileOutputStream fOut = new FileOutputStream(themeValuesFile);
                    BufferedWriter myOutWriter = new BufferedWriter(new OutputStreamWriter(fOut));
                    myOutWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                    myOutWriter.newLine();
                    myOutWriter.write("<MIUI_Theme_Values>");
                    myOutWriter.newLine();
                    myOutWriter.write("<integer name=\"window_translucent_status\" package=\"miui\">#00000002</integer>");
                    myOutWriter.newLine();
                    myOutWriter.write("<color name=\"toggle_lable_color_p\">#ff" + MainActivity.themeData.notificationsPanel.toggle_lable_color_p.substring(1) + "</color>");
                    myOutWriter.newLine();
                    myOutWriter.write("<color name=\"toggle_lable_color_n\">#ff" + MainActivity.themeData.notificationsPanel.toggle_lable_color_n.substring(1) + "</color>");
                    myOutWriter.newLine();
                    myOutWriter.write("<bool name=\"auto_modify_expanded_header_color\">false</bool>");
                    myOutWriter.newLine();
                    myOutWriter.write("</MIUI_Theme_Values>");
                    myOutWriter.close();
                    fOut.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
////////////////////Wallpaper////////////////////////////////////////////////////////////////
        if (MainActivity.themeData.wallpapers != null && MainActivity.themeData.wallpapers.size() > 0) {
            // Wallpapers run when at least one image is chosen; the first one always becomes the
            // default wallpaper.
            handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.editing_wallpaper)));
            int width;
            int height;
            Point size = new Point();
            // The size is read from the real display of the MainActivity that ctx must be; if
            // getRealSize is missing on the platform, 1080×1920 is used. A ctx that isn't a
            // MainActivity throws ClassCastException, which is not caught.
            try {
                ((MainActivity) ctx).getWindowManager().getDefaultDisplay().getRealSize(size);
                width = size.x;
                height = size.y;
            } catch (NoSuchMethodError ignored) {
                width = 1080;
                height = 1920;
            }
            try {
                // Only slot 0 of this array is used.
                Bitmap[] wallpaper = new Bitmap[2];
                // The default wallpaper is written straight into the data folder's "wallpaper"
                // directory, so no recompression is needed; the final zip picks it up.
                File wallpaperDir = new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "wallpaper");
                if (new File(wallpaperDir, "default_wallpaper.jpg").exists())
                    DataHelper.deleteFile(new File(wallpaperDir, "default_wallpaper.jpg"));
                // The first chosen image, scaled to the display size, becomes
                // default_wallpaper.jpg in JPEG.
                wallpaper[0] = BitmapFactory.decodeFile(MainActivity.themeData.wallpapers.get(0).getAbsolutePath());
                wallpaper[0] = Bitmap.createScaledBitmap(wallpaper[0], width, height, true);
                DataHelper.bitmapToFile(wallpaper[0], new File(wallpaperDir, "default_wallpaper.jpg"), Bitmap.CompressFormat.JPEG);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Any old "miwallpaper" archive is removed whenever wallpapers are set, and rebuilt
            // below only when there are two or more.
            if (new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "miwallpaper").exists())
                DataHelper.deleteFile(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "miwallpaper"));
            // Several wallpapers: each is scaled and saved in temp "miwallpaper" as 1.jpg, 2.jpg
            // and so on, a manifest is written beside them, and the folder is compressed into the
            // data folder's "miwallpaper".
            if (MainActivity.themeData.wallpapers.size() > 1) {
                File miwallpaperDir = new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "miwallpaper");
                DataHelper.resetDir(miwallpaperDir);
                Bitmap[] wallpaper = new Bitmap[2];
                for (int i = 0; i < MainActivity.themeData.wallpapers.size(); i++) {
                    wallpaper[0] = BitmapFactory.decodeFile(MainActivity.themeData.wallpapers.get(i).getAbsolutePath());
                    wallpaper[0] = Bitmap.createScaledBitmap(wallpaper[0], width, height, true);
                    // This write sits outside any try, so an IOException here ends process.
                    DataHelper.bitmapToFile(wallpaper[0], new File(miwallpaperDir, (i + 1) + ".jpg"), Bitmap.CompressFormat.JPEG);
                }
                try {
                    File manifestFile = new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "miwallpaper"), "manifest.xml");

                    FileOutputStream fOut = new FileOutputStream(manifestFile);
                    BufferedWriter myOutWriter = new BufferedWriter(new OutputStreamWriter(fOut));
                    // The manifest places a full-screen button whose double trigger advances the
                    // persisted variable bg and wraps to 0 once it reaches count-1; with three
                    // wallpapers bg runs 0, 1, 2, 0. Image i+1 is visible only while bg equals i.
                    myOutWriter.write("<?xml version=\"1.0\"  encoding=\"utf-8\"?>\n" +
                            "<MiWallpaper version=\"1\" frameRate=\"5\"  screenWidth=\"" + width + "\" displayDesktop=\"false\">\n" +
                            "\t<Button x=\"0\" y=\"0\" w=\"" + width + "\" h=\"" + height + "\" >\n" +
                            "\t\t<Triggers>\n" +
                            "\t\t\t<Trigger action=\"double\">\n" +
                            "\t\t\t\t<VariableCommand name=\"bg\" expression=\"ifelse(ge(#bg," + (MainActivity.themeData.wallpapers.size() - 1) + "),0,#bg+1)\" persist=\"true\"/>\n" +
                            "\t\t\t</Trigger>\n" +
                            "\t\t</Triggers>\n" +
                            "\t</Button>\n" +
                            "\t<Group>");
                    myOutWriter.newLine();
                    for (int i = 0; i < MainActivity.themeData.wallpapers.size(); i++) {
                        myOutWriter.write("<Image x=\"0\" y=\"0\" src=\"" + (i + 1) + ".jpg\" visibility=\"eq(#bg," + i + ")\"/>");
                        myOutWriter.newLine();
                    }
                    myOutWriter.write("\t</Group>\n" +
                            "</MiWallpaper>");
                    myOutWriter.newLine();
                    myOutWriter.close();
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Compressed only if the folder exists; the result replaces the archive deleted
                // above.
                if (miwallpaperDir.exists())
                    ZipHelper.compress(miwallpaperDir, new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "miwallpaper"));

            }
        }
////////////////Lock Screen/////////////////////////////////////////////////////////////
        if (MainActivity.themeData.lockScreenBGFile != null && MainActivity.themeData.lockScreenBGFile.exists()) {
            // The lock screen step runs only when its file is set and exists.
            handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.editing_lockScreen)));
            try {
                File wallpaperDir = new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "wallpaper");
                if (new File(wallpaperDir, "default_lock_wallpaper.jpg").exists())
                    DataHelper.deleteFile(new File(wallpaperDir, "default_lock_wallpaper.jpg"));

                // The image is copied byte for byte as default_lock_wallpaper.jpg, with no scaling
                // or re-encoding, whatever its real format.
                DataHelper.fileToFile(MainActivity.themeData.lockScreenBGFile, new File(wallpaperDir, "default_lock_wallpaper.jpg"));

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
/////////////////////Recent Task//////////////////////////////////////////////////////////////
        if (MainActivity.themeData.recentTaskBG != null && MainActivity.themeData.recentTaskBG.exists()) {
            handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.editing_recent_task_bg)));
            // Recent tasks background: systemui is unpacked only if still missing, so earlier
            // systemui edits survive.
            if (!new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui").exists())
                new SevenZip().extract(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.android.systemui"), new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"));
            try {
                Bitmap sourceBitmap = BitmapFactory.decodeFile(MainActivity.themeData.recentTaskBG.getAbsolutePath());
                // resizeBitmap is called with 1080 and 1920 for xxhdpi and 720 and 1280 for xhdpi;
                // each result is saved as recent_task_bg.9.png and recent_task_bg.xml in PNG, and
                // as recent_task_bg.9.jpg in JPEG.
                DataHelper.bitmapToFile(DataHelper.resizeBitmap(sourceBitmap, 1080, 1920, 1080, 1920), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), "recent_task_bg.9.png"), PNG);
                DataHelper.bitmapToFile(DataHelper.resizeBitmap(sourceBitmap, 1080, 1920, 1080, 1920), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), "recent_task_bg.xml"), PNG);
                DataHelper.bitmapToFile(DataHelper.resizeBitmap(sourceBitmap, 1080, 1920, 1080, 1920), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xxhdpi"), "recent_task_bg.9.jpg"), JPEG);
                DataHelper.bitmapToFile(DataHelper.resizeBitmap(sourceBitmap, 720, 1280, 720, 1280), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), "recent_task_bg.9.png"), PNG);
                DataHelper.bitmapToFile(DataHelper.resizeBitmap(sourceBitmap, 720, 1280, 720, 1280), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), "recent_task_bg.xml"), PNG);
                DataHelper.bitmapToFile(DataHelper.resizeBitmap(sourceBitmap, 720, 1280, 720, 1280), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), "res"), "drawable-xhdpi"), "recent_task_bg.9.jpg"), JPEG);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        /////////////////////InCall//////////////////////////////////////////////////////////////
        if (MainActivity.themeData.incallBG != null && MainActivity.themeData.incallBG.exists()) {
            handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.editing_recent_task_bg)));
            // In-call background: "com.android.incallui" is unpacked into temp "incall" if that
            // folder is missing.
            if (!new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "incall").exists())
                new SevenZip().extract(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.android.incallui"), new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "incall"));
            try {
                Bitmap sourceBitmap = BitmapFactory.decodeFile(MainActivity.themeData.incallBG.getAbsolutePath());
                // bg_incoming_default.png is written from the resized image at 1080×1920 arguments
                // for xxhdpi and 720×1280 for xhdpi.
                DataHelper.bitmapToFile(DataHelper.resizeBitmap(sourceBitmap, 1080, 1920, 1080, 1920), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "incall"), "res"), "drawable-xxhdpi"), "bg_incoming_default.png"), PNG);
                DataHelper.bitmapToFile(DataHelper.resizeBitmap(sourceBitmap, 720, 1280, 720, 1280), new File(new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "incall"), "res"), "drawable-xhdpi"), "bg_incoming_default.png"), PNG);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
//////////////////Preview//////////////////////////////////////////////////////////////////
        handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.editing_preview)));
        // The cover, scaled to 1080×1920, becomes preview_lockscreen_0.jpg, which is why
        // lock-screen previews below start at index 1.
        if (MainActivity.themeData.preview.cover != null && MainActivity.themeData.preview.cover.exists() && MainActivity.themeData.preview.cover.canRead()) {
            try {
                DataHelper.bitmapToFile(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(MainActivity.themeData.preview.cover.getAbsolutePath()), 1080, 1920, true), new File(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "preview"), "preview_lockscreen_0.jpg"), JPEG);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Each of the five lists is read by size() in the loop, so all must be non-null here.
        // Files go to "preview" as preview_<name>_<index>.jpg using the names below; contacts
        // previews use "contact".
        List<File>[] previews = new List[]{MainActivity.themeData.preview.icons, MainActivity.themeData.preview.lockscreen, MainActivity.themeData.preview.launcher, MainActivity.themeData.preview.contacts, MainActivity.themeData.preview.mms};
        String[] previewsName = {"icons", "lockscreen", "launcher", "contact", "mms"};

        // For lock screen, item x is saved as number x+1, so a two-item list gives _1 and _2 after
        // the cover's _0; every other category keeps x, starting at _0. Missing or unreadable
        // files are skipped but still use up their number.
        for (int j = 0; j < 5; j++) {
            for (int x = 0; x < previews[j].size(); x++) {
                if (previews[j].get(x).exists() && previews[j].get(x).canRead()) {
                    if (!previewsName[j].equals("lockscreen")) {
                        try {
                            DataHelper.bitmapToFile(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(previews[j].get(x).getAbsolutePath()), 1080, 1920, true), new File(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "preview"), "preview_" + previewsName[j] + "_" + (x) + ".jpg"), JPEG);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            DataHelper.bitmapToFile(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(previews[j].get(x).getAbsolutePath()), 1080, 1920, true), new File(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "preview"), "preview_" + previewsName[j] + "_" + (x + 1) + ".jpg"), JPEG);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // When any preview is given (a non-null cover counts even if its file is gone), every file
        // in "preview" whose name doesn't start with "preview_" is deleted; a null listing makes
        // requireNonNull throw.
        if (MainActivity.themeData.preview.cover != null
                || (MainActivity.themeData.preview.contacts != null && MainActivity.themeData.preview.contacts.size() > 0)
                || (MainActivity.themeData.preview.icons != null && MainActivity.themeData.preview.icons.size() > 0)
                || (MainActivity.themeData.preview.launcher != null && MainActivity.themeData.preview.launcher.size() > 0)
                || (MainActivity.themeData.preview.lockscreen != null && MainActivity.themeData.preview.lockscreen.size() > 0)
                || (MainActivity.themeData.preview.mms != null && MainActivity.themeData.preview.mms.size() > 0)) {
            for (File s : Objects.requireNonNull(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "preview").listFiles())) {
                if (!s.getName().startsWith("preview_"))
                    DataHelper.deleteFile(s);
            }
        }

//////////////////Contacts//////////////////////////////////////////////////////////////////
        AssetManager contactsAssetManager = assetManager;

        // With contacts edits, framework-miui-res is unpacked if missing and
        // ThemeXMLHelper.prepairFilter runs before any contacts file is written; the contacts
        // steps use contactsAssetManager, an alias of the same AssetManager.
        if (editContacts) {
            if (!new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "framework-miui-res").exists())
                new SevenZip().extract(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "framework-miui-res"), new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "framework-miui-res"));
            ThemeXMLHelper.prepairFilter(ctx, contactsAssetManager);
        }

        if (editContacts) {
            handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.editing_contacts)));
            // The contacts module is unpacked into temp "contacts" unless present, and its res
            // folder is made to exist.
            File contactsDir = new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "contacts");
            File frameworkResDir = new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "framework-miui-res");
            if (!contactsDir.exists())
                new SevenZip().extract(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.android.contacts"), contactsDir);
            if (!new File(contactsDir, "res").exists())
                DataHelper.resetDir(new File(contactsDir, "res"));
            ///////////////////Background////////////////////////////////////////////////////////////////
            if (MainActivity.themeData.contactsBG != null && MainActivity.themeData.contactsBG.exists()) {
                // Contacts background: decoded and scaled once to 1080×1920, then written at 1,
                // .6666667 and .5 for xxhdpi, xhdpi and hdpi into the contacts res folder and into
                // framework-miui-res/contacts/res.
                handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.edit_contacts_background)));
                try {
                    Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(MainActivity.themeData.contactsBG.getAbsolutePath()), 1080, 1920, true);
                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(contactsDir, "res"), "drawable-xxhdpi"), "contact_detail_bg.9.png"), 1f, PNG);
                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(contactsDir, "res"), "drawable-xhdpi"), "contact_detail_bg.9.png"), .6666667f, PNG);
                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(contactsDir, "res"), "drawable-hdpi"), "contact_detail_bg.9.png"), .5f, PNG);

                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(contactsDir, "res"), "drawable-xxhdpi"), "contact_detail_pager_bg.9.png"), 1f, PNG);
                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(contactsDir, "res"), "drawable-xhdpi"), "contact_detail_pager_bg.9.png"), .6666667f, PNG);
                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(contactsDir, "res"), "drawable-hdpi"), "contact_detail_pager_bg.9.png"), .5f, PNG);

                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(new File(frameworkResDir, "contacts"), "res"), "drawable-xxhdpi"), "settings_window_bg_light.9.png"), 1f, PNG);
                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(new File(frameworkResDir, "contacts"), "res"), "drawable-xhdpi"), "settings_window_bg_light.9.png"), .6666667f, PNG);
                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(new File(frameworkResDir, "contacts"), "res"), "drawable-hdpi"), "settings_window_bg_light.9.png"), .5f, PNG);

                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(new File(frameworkResDir, "contacts"), "res"), "drawable-xxhdpi"), "window_bg_light.9.png"), 1f, PNG);
                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(new File(frameworkResDir, "contacts"), "res"), "drawable-xhdpi"), "window_bg_light.9.png"), .6666667f, PNG);
                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(new File(frameworkResDir, "contacts"), "res"), "drawable-hdpi"), "window_bg_light.9.png"), .5f, PNG);

                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(new File(frameworkResDir, "contacts"), "res"), "drawable-xxhdpi"), "window_bg_secondary_light.9.png"), 1f, PNG);
                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(new File(frameworkResDir, "contacts"), "res"), "drawable-xhdpi"), "window_bg_secondary_light.9.png"), .6666667f, PNG);
                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(new File(frameworkResDir, "contacts"), "res"), "drawable-hdpi"), "window_bg_secondary_light.9.png"), .5f, PNG);

                    // dialog_bg_light uses this resized copy only for xxhdpi; the xhdpi and hdpi
                    // files are written from the full background.
                    Bitmap dialogBitmap = DataHelper.resizeBitmap(bitmap, 1080, 420, 1080, 420);

                    DataHelper.bitmapToFile(dialogBitmap, new File(new File(new File(new File(frameworkResDir, "contacts"), "res"), "drawable-xxhdpi"), "dialog_bg_light.9.png"), 1f, PNG);
                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(new File(frameworkResDir, "contacts"), "res"), "drawable-xhdpi"), "dialog_bg_light.9.png"), .6666667f, PNG);
                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(new File(frameworkResDir, "contacts"), "res"), "drawable-hdpi"), "dialog_bg_light.9.png"), .5f, PNG);

                    // Every bundled image under framework-miui-res/contacts/res is copied into all
                    // three framework densities under its own name.
                    String[] frameworkContactsImages = contactsAssetManager.list("framework-miui-res/contacts/res");
                    for (String value : frameworkContactsImages) {
                        Bitmap frameworkBitmap = DataHelper.assetToBitmap(contactsAssetManager, "framework-miui-res/contacts/res/" + value);
                        DataHelper.bitmapToFile(frameworkBitmap, new File(new File(new File(new File(frameworkResDir, "contacts"), "res"), "drawable-xxhdpi"), value.substring(value.lastIndexOf(File.separator) + 1)), 1f, PNG);
                        DataHelper.bitmapToFile(frameworkBitmap, new File(new File(new File(new File(frameworkResDir, "contacts"), "res"), "drawable-xhdpi"), value.substring(value.lastIndexOf(File.separator) + 1)), .6666667f, PNG);
                        DataHelper.bitmapToFile(frameworkBitmap, new File(new File(new File(new File(frameworkResDir, "contacts"), "res"), "drawable-hdpi"), value.substring(value.lastIndexOf(File.separator) + 1)), .5f, PNG);
                    }
                    // Recycled only after every write above has used it; the bitmap must not be
                    // touched afterwards.
                    bitmap.recycle();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //////////////////Call Button/////////////////////////////////////////////////////////////
            if (MainActivity.themeData.selectedCallBtn > 0) {
                // Call button: in each res subfolder, files whose names contain "btn_call_"
                // together with "normal", "press" or "bg" are removed; every entry of res must be
                // a folder, since a plain file gives a null listing and requireNonNull throws.
                handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.edit_call_button)));
                for (File subDir : Objects.requireNonNull(new File(contactsDir, "res").listFiles())) {
                    for (File file : Objects.requireNonNull(subDir.listFiles()))
                        if (file.getName().contains("btn_call_"))
                            if (file.getName().contains("normal") || file.getName().contains("press") || file.getName().contains("bg"))
                                DataHelper.deleteFile(file);

                }
                // Pack n-2 of "com.android.contacts/call button" is written. Names with "normal"
                // are tinted with the normal colour and names with "press" with the pressed
                // colour, each combined through overlayBitmapToCenter with a glyph asset chosen by
                // "btn_call_sim1_", "btn_call_sim2_" or neither; "normal" is tested before
                // "press".
                if (MainActivity.themeData.selectedCallBtn > 1) {
                    final String[] buttonPack = contactsAssetManager.list("com.android.contacts/call button");
                    final String buttonPath = "com.android.contacts/call button/" + buttonPack[MainActivity.themeData.selectedCallBtn - 2];
                    final String[] files = contactsAssetManager.list(buttonPath);
                    for (String name : files)
                        if (name.contains("normal")) {
                            if (name.contains("btn_call_sim1_")) {
                                DataHelper.bitmapToFile(DataHelper.overlayBitmapToCenter(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), MainActivity.themeData.selectedCallBtnNormalColor), DataHelper.assetToBitmap(contactsAssetManager, "com.android.contacts" + File.separator + "btn_call_sim1.png")), new File(new File(new File(contactsDir, "res"), "drawable-xxhdpi"), name), 1f, PNG);
                                DataHelper.bitmapToFile(DataHelper.overlayBitmapToCenter(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), MainActivity.themeData.selectedCallBtnNormalColor), DataHelper.assetToBitmap(contactsAssetManager, "com.android.contacts" + File.separator + "btn_call_sim1.png")), new File(new File(new File(contactsDir, "res"), "drawable-xhdpi"), name), .6666667f, PNG);
                                DataHelper.bitmapToFile(DataHelper.overlayBitmapToCenter(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), MainActivity.themeData.selectedCallBtnNormalColor), DataHelper.assetToBitmap(contactsAssetManager, "com.android.contacts" + File.separator + "btn_call_sim1.png")), new File(new File(new File(contactsDir, "res"), "drawable-hdpi"), name), .5f, PNG);
                            } else if (name.contains("btn_call_sim2_")) {
                                DataHelper.bitmapToFile(DataHelper.overlayBitmapToCenter(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), MainActivity.themeData.selectedCallBtnNormalColor), DataHelper.assetToBitmap(contactsAssetManager, "com.android.contacts" + File.separator + "btn_call_sim2.png")), new File(new File(new File(contactsDir, "res"), "drawable-xxhdpi"), name), 1f, PNG);
                                DataHelper.bitmapToFile(DataHelper.overlayBitmapToCenter(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), MainActivity.themeData.selectedCallBtnNormalColor), DataHelper.assetToBitmap(contactsAssetManager, "com.android.contacts" + File.separator + "btn_call_sim2.png")), new File(new File(new File(contactsDir, "res"), "drawable-xhdpi"), name), .6666667f, PNG);
                                DataHelper.bitmapToFile(DataHelper.overlayBitmapToCenter(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), MainActivity.themeData.selectedCallBtnNormalColor), DataHelper.assetToBitmap(contactsAssetManager, "com.android.contacts" + File.separator + "btn_call_sim2.png")), new File(new File(new File(contactsDir, "res"), "drawable-hdpi"), name), .5f, PNG);
                            } else {
                                DataHelper.bitmapToFile(DataHelper.overlayBitmapToCenter(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), MainActivity.themeData.selectedCallBtnNormalColor), DataHelper.assetToBitmap(contactsAssetManager, "com.android.contacts" + File.separator + "dialer_btn_call_normal.png")), new File(new File(new File(contactsDir, "res"), "drawable-xxhdpi"), name), 1f, PNG);
                                DataHelper.bitmapToFile(DataHelper.overlayBitmapToCenter(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), MainActivity.themeData.selectedCallBtnNormalColor), DataHelper.assetToBitmap(contactsAssetManager, "com.android.contacts" + File.separator + "dialer_btn_call_normal.png")), new File(new File(new File(contactsDir, "res"), "drawable-xhdpi"), name), .6666667f, PNG);
                                DataHelper.bitmapToFile(DataHelper.overlayBitmapToCenter(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), MainActivity.themeData.selectedCallBtnNormalColor), DataHelper.assetToBitmap(contactsAssetManager, "com.android.contacts" + File.separator + "dialer_btn_call_normal.png")), new File(new File(new File(contactsDir, "res"), "drawable-hdpi"), name), .5f, PNG);
                            }
                        } else if (name.contains("press")) {
                            // Pressed images use the pressed colour and, for the plain button, the
                            // dialer_btn_call_pressed glyph instead of the normal one.
                            if (name.contains("btn_call_sim1_")) {
                                DataHelper.bitmapToFile(DataHelper.overlayBitmapToCenter(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), MainActivity.themeData.selectedCallBtnPressedColor), DataHelper.assetToBitmap(contactsAssetManager, "com.android.contacts" + File.separator + "btn_call_sim1.png")), new File(new File(new File(contactsDir, "res"), "drawable-xxhdpi"), name), 1f, PNG);
                                DataHelper.bitmapToFile(DataHelper.overlayBitmapToCenter(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), MainActivity.themeData.selectedCallBtnPressedColor), DataHelper.assetToBitmap(contactsAssetManager, "com.android.contacts" + File.separator + "btn_call_sim1.png")), new File(new File(new File(contactsDir, "res"), "drawable-xhdpi"), name), .6666667f, PNG);
                                DataHelper.bitmapToFile(DataHelper.overlayBitmapToCenter(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), MainActivity.themeData.selectedCallBtnPressedColor), DataHelper.assetToBitmap(contactsAssetManager, "com.android.contacts" + File.separator + "btn_call_sim1.png")), new File(new File(new File(contactsDir, "res"), "drawable-hdpi"), name), .5f, PNG);
                            } else if (name.contains("btn_call_sim2_")) {
                                DataHelper.bitmapToFile(DataHelper.overlayBitmapToCenter(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), MainActivity.themeData.selectedCallBtnPressedColor), DataHelper.assetToBitmap(contactsAssetManager, "com.android.contacts" + File.separator + "btn_call_sim2.png")), new File(new File(new File(contactsDir, "res"), "drawable-xxhdpi"), name), 1f, PNG);
                                DataHelper.bitmapToFile(DataHelper.overlayBitmapToCenter(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), MainActivity.themeData.selectedCallBtnPressedColor), DataHelper.assetToBitmap(contactsAssetManager, "com.android.contacts" + File.separator + "btn_call_sim2.png")), new File(new File(new File(contactsDir, "res"), "drawable-xhdpi"), name), .6666667f, PNG);
                                DataHelper.bitmapToFile(DataHelper.overlayBitmapToCenter(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), MainActivity.themeData.selectedCallBtnPressedColor), DataHelper.assetToBitmap(contactsAssetManager, "com.android.contacts" + File.separator + "btn_call_sim2.png")), new File(new File(new File(contactsDir, "res"), "drawable-hdpi"), name), .5f, PNG);
                            } else {
                                DataHelper.bitmapToFile(DataHelper.overlayBitmapToCenter(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), MainActivity.themeData.selectedCallBtnPressedColor), DataHelper.assetToBitmap(contactsAssetManager, "com.android.contacts" + File.separator + "dialer_btn_call_pressed.png")), new File(new File(new File(contactsDir, "res"), "drawable-xxhdpi"), name), 1f, PNG);
                                DataHelper.bitmapToFile(DataHelper.overlayBitmapToCenter(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), MainActivity.themeData.selectedCallBtnPressedColor), DataHelper.assetToBitmap(contactsAssetManager, "com.android.contacts" + File.separator + "dialer_btn_call_pressed.png")), new File(new File(new File(contactsDir, "res"), "drawable-xhdpi"), name), .6666667f, PNG);
                                DataHelper.bitmapToFile(DataHelper.overlayBitmapToCenter(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), MainActivity.themeData.selectedCallBtnPressedColor), DataHelper.assetToBitmap(contactsAssetManager, "com.android.contacts" + File.separator + "dialer_btn_call_pressed.png")), new File(new File(new File(contactsDir, "res"), "drawable-hdpi"), name), .5f, PNG);
                            }
                        } else {
                            // Files naming neither state are copied untinted at the three
                            // densities.
                            DataHelper.bitmapToFile(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), new File(new File(new File(contactsDir, "res"), "drawable-xxhdpi"), name), 1f, PNG);
                            DataHelper.bitmapToFile(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), new File(new File(new File(contactsDir, "res"), "drawable-xhdpi"), name), .6666667f, PNG);
                            DataHelper.bitmapToFile(DataHelper.assetToBitmap(contactsAssetManager, buttonPath + File.separator + name), new File(new File(new File(contactsDir, "res"), "drawable-hdpi"), name), .5f, PNG);
                        }
                }
            }
            ///////////////////Dial pad/////////////////////////////////////////////////////////////////
            if (MainActivity.themeData.selectedDialpad > 0) {
                // Dial pad: files whose names contain "dial_num_" are removed from every res
                // subfolder, which again must all be folders.
                handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.edit_dialpad_buttons)));
                for (File subDir : Objects.requireNonNull(new File(contactsDir, "res").listFiles())) {

                    for (File file : Objects.requireNonNull(subDir.listFiles()))
                        if (file.getName().contains("dial_num_"))
                            DataHelper.deleteFile(file);

                }
                // For pack n-2, each image is tinted with the normal colour and written under its
                // own name and as "dial_num_zy" plus the part from its last underscore, so
                // "dial_num_5.png" also yields "dial_num_zy_5.png"; copies also go to the ru and
                // uk locale folders. A name without an underscore makes substring(-1) throw.
                if (MainActivity.themeData.selectedDialpad > 1) {
                    final String[] dialPack = contactsAssetManager.list("com.android.contacts/dialpad");
                    final String dialpadPath = "com.android.contacts/dialpad/" + dialPack[MainActivity.themeData.selectedDialpad - 2];
                    final String[] files = contactsAssetManager.list(dialpadPath);
                    for (String name : files) {
                        DataHelper.bitmapToFile(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, dialpadPath + File.separator + name), MainActivity.themeData.selectedDialpadNormalColor), new File(new File(new File(contactsDir, "res"), "drawable-xxhdpi"), name), 1f, PNG);
                        DataHelper.bitmapToFile(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, dialpadPath + File.separator + name), MainActivity.themeData.selectedDialpadNormalColor), new File(new File(new File(contactsDir, "res"), "drawable-xhdpi"), name), .6666667f, PNG);
                        DataHelper.bitmapToFile(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, dialpadPath + File.separator + name), MainActivity.themeData.selectedDialpadNormalColor), new File(new File(new File(contactsDir, "res"), "drawable-hdpi"), name), .5f, PNG);
                        DataHelper.bitmapToFile(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, dialpadPath + File.separator + name), MainActivity.themeData.selectedDialpadNormalColor), new File(new File(new File(contactsDir, "res"), "drawable-xxhdpi"), "dial_num_zy" + name.substring(name.lastIndexOf("_"))), 1f, PNG);
                        DataHelper.bitmapToFile(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, dialpadPath + File.separator + name), MainActivity.themeData.selectedDialpadNormalColor), new File(new File(new File(contactsDir, "res"), "drawable-xhdpi"), "dial_num_zy" + name.substring(name.lastIndexOf("_"))), .6666667f, PNG);
                        DataHelper.bitmapToFile(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, dialpadPath + File.separator + name), MainActivity.themeData.selectedDialpadNormalColor), new File(new File(new File(contactsDir, "res"), "drawable-hdpi"), "dial_num_zy" + name.substring(name.lastIndexOf("_"))), .5f, PNG);

                        DataHelper.bitmapToFile(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, dialpadPath + File.separator + name), MainActivity.themeData.selectedDialpadNormalColor), new File(new File(new File(contactsDir, "res"), "drawable-ru-xxhdpi"), name), 1f, PNG);
                        DataHelper.bitmapToFile(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, dialpadPath + File.separator + name), MainActivity.themeData.selectedDialpadNormalColor), new File(new File(new File(contactsDir, "res"), "drawable-ru-xhdpi"), name), .6666667f, PNG);
                        DataHelper.bitmapToFile(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, dialpadPath + File.separator + name), MainActivity.themeData.selectedDialpadNormalColor), new File(new File(new File(contactsDir, "res"), "drawable-ru-hdpi"), name), .5f, PNG);

                        DataHelper.bitmapToFile(NotificationsPanel.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, dialpadPath + File.separator + name), MainActivity.themeData.selectedDialpadNormalColor), new File(new File(new File(contactsDir, "res"), "drawable-uk-xxhdpi"), name), 1f, PNG);
                        DataHelper.bitmapToFile(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, dialpadPath + File.separator + name), MainActivity.themeData.selectedDialpadNormalColor), new File(new File(new File(contactsDir, "res"), "drawable-uk-xhdpi"), name), .6666667f, PNG);
                        DataHelper.bitmapToFile(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, dialpadPath + File.separator + name), MainActivity.themeData.selectedDialpadNormalColor), new File(new File(new File(contactsDir, "res"), "drawable-uk-hdpi"), name), .5f, PNG);
                    }
                }
            }
            ///////////////////Dial pad background//////////////////////////////////////////////////////////
            if (MainActivity.themeData.dialpadBG != null && MainActivity.themeData.dialpadBG.exists()) {
                // Dial pad background: scaled to 1080×720, written at the three densities as
                // dialer_background.9.png, then recycled.
                handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.edit_dialpad_background)));
                try {
                    Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(MainActivity.themeData.dialpadBG.getAbsolutePath()), 1080, 720, true);
                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(contactsDir, "res"), "drawable-xxhdpi"), "dialer_background.9.png"), 1f, PNG);
                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(contactsDir, "res"), "drawable-xhdpi"), "dialer_background.9.png"), .6666667f, PNG);
                    DataHelper.bitmapToFile(bitmap, new File(new File(new File(contactsDir, "res"), "drawable-hdpi"), "dialer_background.9.png"), .5f, PNG);
                    bitmap.recycle();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ///////////////////Contacts Extra//////////////////////////////////////////////////////////////
            if (MainActivity.themeData.selectedContactsExtra > 0) {
                // Extra-pack files are matched by name. Existing files with the pack's names are
                // removed from all three densities, and each failed delete is ignored. Choice 1
                // (stock) takes the names from the first pack, as every pack holds the same names.
                handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.editing_extras)));
                final String[] extraPack = contactsAssetManager.list("com.android.contacts/extra");
                final String extraPath = "com.android.contacts/extra/" + extraPack[Math.max(MainActivity.themeData.selectedContactsExtra - 2, 0)];
                // Names are listed from the pack's "normal/" and "pressed/" subfolders and looked
                // up in xxhdpi, xhdpi and hdpi of the contacts res folder.
                final String[] normalExtras = contactsAssetManager.list(extraPath + File.separator + "normal/");
                for (String normalExtra : normalExtras) {
                    try {
                        DataHelper.deleteFile(new File(new File(new File(contactsDir, "res"), "drawable-xxhdpi"), normalExtra));
                    } catch (Exception ignored) {
                    }
                    try {
                        DataHelper.deleteFile(new File(new File(new File(contactsDir, "res"), "drawable-xhdpi"), normalExtra));
                    } catch (Exception ignored) {
                    }
                    try {
                        DataHelper.deleteFile(new File(new File(new File(contactsDir, "res"), "drawable-hdpi"), normalExtra));
                    } catch (Exception ignored) {
                    }
                }
                final String[] pressedExtras = contactsAssetManager.list(extraPath + File.separator + "pressed/");
                for (String pressedExtra : pressedExtras) {
                    try {
                        DataHelper.deleteFile(new File(new File(new File(contactsDir, "res"), "drawable-xxhdpi"), pressedExtra));
                    } catch (Exception ignored) {
                    }
                    try {
                        DataHelper.deleteFile(new File(new File(new File(contactsDir, "res"), "drawable-xhdpi"), pressedExtra));
                    } catch (Exception ignored) {
                    }
                    try {
                        DataHelper.deleteFile(new File(new File(new File(contactsDir, "res"), "drawable-hdpi"), pressedExtra));
                    } catch (Exception ignored) {
                    }
                }
                // For a real pack the two subfolders are listed again and every image is tinted,
                // normal ones with contactsExtraNormalColor and pressed ones with
                // contactsExtraPressedColor, at factors 1, .6666667 and .5.
                if (MainActivity.themeData.selectedContactsExtra > 1) {
                    for (String normalExtra : contactsAssetManager.list(extraPath + File.separator + "normal/")) {
                        DataHelper.bitmapToFile(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, extraPath + File.separator + "normal/" + normalExtra), MainActivity.themeData.contactsExtraNormalColor), new File(new File(new File(contactsDir, "res"), "drawable-xxhdpi"), normalExtra), 1f, PNG);
                        DataHelper.bitmapToFile(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, extraPath + File.separator + "normal/" + normalExtra), MainActivity.themeData.contactsExtraNormalColor), new File(new File(new File(contactsDir, "res"), "drawable-xhdpi"), normalExtra), .6666667f, PNG);
                        DataHelper.bitmapToFile(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, extraPath + File.separator + "normal/" + normalExtra), MainActivity.themeData.contactsExtraNormalColor), new File(new File(new File(contactsDir, "res"), "drawable-hdpi"), normalExtra), .5f, PNG);

                    }
                    for (String pressedExtra : contactsAssetManager.list(extraPath + File.separator + "pressed/")) {
                        DataHelper.bitmapToFile(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, extraPath + File.separator + "pressed/" + pressedExtra), MainActivity.themeData.contactsExtraPressedColor), new File(new File(new File(contactsDir, "res"), "drawable-xxhdpi"), pressedExtra), 1f, PNG);
                        DataHelper.bitmapToFile(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, extraPath + File.separator + "pressed/" + pressedExtra), MainActivity.themeData.contactsExtraPressedColor), new File(new File(new File(contactsDir, "res"), "drawable-xhdpi"), pressedExtra), .6666667f, PNG);
                        DataHelper.bitmapToFile(DataHelper.colorBitmap(DataHelper.assetToBitmap(contactsAssetManager, extraPath + File.separator + "pressed/" + pressedExtra), MainActivity.themeData.contactsExtraPressedColor), new File(new File(new File(contactsDir, "res"), "drawable-hdpi"), pressedExtra), .5f, PNG);
                    }
                }
            }
//////////////////Colors/////////////////////////////////////////////////////////////////
            if (MainActivity.themeData.editContatsColors) {
                // Contacts colours: contacts/theme_values.xml is rebuilt from scratch, not merged:
                // four colours set to "#00ffffff", missed_call_text, the photo-background flag,
                // then each line of the bundled contacts theme.xml with its colour replaced.
                handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.edit_color)));
                File themeValuesFile = new File(contactsDir, "theme_values.xml");
                if (!themeValuesFile.getParentFile().exists())
                    DataHelper.resetDir(themeValuesFile.getParentFile());
                if (themeValuesFile.exists())
                    DataHelper.deleteFile(themeValuesFile);
                try {
                    FileOutputStream fOut = new FileOutputStream(themeValuesFile);
                    BufferedWriter myOutWriter = new BufferedWriter(new OutputStreamWriter(fOut));
                    myOutWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                    myOutWriter.newLine();
                    myOutWriter.write("<MIUI_Theme_Values>");
                    myOutWriter.newLine();
                    myOutWriter.write("<color name=\"dialpad_divider_color\">#00ffffff</color>");
                    myOutWriter.newLine();
                    myOutWriter.write("<color name=\"dialer_menu_item_bg_color\">#00ffffff</color>");
                    myOutWriter.newLine();
                    myOutWriter.write("<color name=\"list_item_bg_normal\">#00ffffff</color>");
                    myOutWriter.newLine();
                    final String list_divider_stroke = "<color name=\"list_divider_stroke\">#00ffffff</color>";
                    myOutWriter.write(list_divider_stroke);
                    myOutWriter.newLine();
                    String color = list_divider_stroke;
                    // The colour is masked to its low 24 bits and formatted as "#%06X", giving 7
                    // characters, so the "#ff" branch applies: missed_call_text 0xFFE53935 becomes
                    // "#E53935" and is written as "#ffe53935". If neither length matched, the
                    // divider entry held in color would be written a second time.
                    if (String.format("#%06X", 0xFFFFFF & MainActivity.themeData.contactsColor.missed_call_text).length() == 9)
                        color = "<color name=\"missed_call_text\">" + (String.format("#%06X", 0xFFFFFF & MainActivity.themeData.contactsColor.missed_call_text).toLowerCase() + "</color>");
                    else if (String.format("#%06X", 0xFFFFFF & MainActivity.themeData.contactsColor.missed_call_text).length() == 7)
                        color = "<color name=\"missed_call_text\">#ff" + String.format("#%06X", 0xFFFFFF & MainActivity.themeData.contactsColor.missed_call_text).substring(1).toLowerCase() + "</color>";
                    myOutWriter.write(color);
                    myOutWriter.newLine();

                    // The flag is written as the literal true or false from contactsColor.
                    color = "<bool name=\"show_default_contact_detail_photo_bg\">" + (MainActivity.themeData.contactsColor.show_default_contact_detail_photo_bg ? "true" : "false") + "</bool>";
                    myOutWriter.write(color);
                    myOutWriter.newLine();

                    InputStream fIn = DataHelper.assetToInputStream(contactsAssetManager, "com.android.contacts" + File.separator + "theme.xml");
                    BufferedReader myOutReader = new BufferedReader(new InputStreamReader(fIn));
                    String line = myOutReader.readLine();
                    // Each asset line is cut after its last '#' plus two characters, keeping the
                    // template's alpha digits, and the other_text RGB is appended with a closing
                    // color tag; "<color name=\"x\">#80ffffff</color>" with other_text 0x00FF00
                    // becomes "<color name=\"x\">#8000ff00</color>". A line with no '#' keeps only
                    // its first two characters, so the asset must hold colour lines only.
                    while (line != null) {
                        color = line;
                        if (String.format("#%06X", 0xFFFFFF & MainActivity.themeData.contactsColor.other_text).length() == 9)
                            color = line.substring(0, line.lastIndexOf('#') + 3) + (String.format("#%06X", 0xFFFFFF & MainActivity.themeData.contactsColor.other_text).toLowerCase().substring(3) + "</color>");
                        else if (String.format("#%06X", 0xFFFFFF & MainActivity.themeData.contactsColor.other_text).length() == 7)
                            color = line.substring(0, line.lastIndexOf('#') + 3) + (String.format("#%06X", 0xFFFFFF & MainActivity.themeData.contactsColor.other_text).substring(1).toLowerCase() + "</color>");
                        myOutWriter.write(color);
                        myOutWriter.newLine();
                        line = myOutReader.readLine();
                    }
                    myOutReader.close();
                    myOutWriter.write("</MIUI_Theme_Values>");
                    myOutWriter.close();
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Framework contacts colours: framework-miui-res/contacts/theme_values.xml is
                // rebuilt the same way from the framework contacts theme.xml asset, with
                // window_translucent_status written first and no missed-call entry.
                themeValuesFile = new File(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "framework-miui-res"), "contacts"), "theme_values.xml");
                if (!themeValuesFile.getParentFile().exists())
                    DataHelper.resetDir(themeValuesFile.getParentFile());
                if (themeValuesFile.exists())
                    DataHelper.deleteFile(themeValuesFile);
                try {

                    FileOutputStream fOut = new FileOutputStream(themeValuesFile);
                    BufferedWriter myOutWriter = new BufferedWriter(new OutputStreamWriter(fOut));
                    myOutWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                    myOutWriter.newLine();
                    String color = "<MIUI_Theme_Values>";
                    myOutWriter.write(color);
                    myOutWriter.newLine();

                    // The asset is opened before the fixed entry is written; its lines still
                    // follow that entry in the output.
                    InputStream fIn = DataHelper.assetToInputStream(contactsAssetManager, "framework-miui-res" + File.separator + "contacts" + File.separator + "theme.xml");
                    myOutWriter.write("<integer name=\"window_translucent_status\" package=\"miui\">#00000002</integer>");
                    myOutWriter.newLine();
                    BufferedReader myOutReader = new BufferedReader(new InputStreamReader(fIn));
                    String line = myOutReader.readLine();
                    while (line != null) {
                        color = line;
                        if (String.format("#%06X", 0xFFFFFF & MainActivity.themeData.contactsColor.other_text).length() == 9)
                            color = line.substring(0, line.lastIndexOf('#') + 3) + (String.format("#%06X", 0xFFFFFF & MainActivity.themeData.contactsColor.other_text).toLowerCase().substring(3) + "</color>");
                        else if (String.format("#%06X", 0xFFFFFF & MainActivity.themeData.contactsColor.other_text).length() == 7)
                            color = line.substring(0, line.lastIndexOf('#') + 3) + (String.format("#%06X", 0xFFFFFF & MainActivity.themeData.contactsColor.other_text).substring(1).toLowerCase() + "</color>");
                        myOutWriter.write(color);
                        myOutWriter.newLine();
                        line = myOutReader.readLine();
                    }
                    myOutReader.close();
                    myOutWriter.write("</MIUI_Theme_Values>");
                    myOutWriter.close();
                    fOut.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
//////////////////Build////////////////////////////////////////////////////////////////

        try {
            // Certificate check again, before any module is recompressed.
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            String verString = signatures[0].toCharsString();
            if (!verString.equalsIgnoreCase("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb")) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        // Build: each temp module folder that exists replaces its archive in the data folder, the
        // old archive being deleted first. Nothing here clears the temp folders, so a later run
        // without reset finds them, skips the exists-guarded extractions and keeps earlier edits.
        if (new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "contacts").exists()) {
            handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.building_contacts)));
            if (new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.android.contacts").exists())
                DataHelper.deleteFile(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.android.contacts"));
            ZipHelper.compress(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "contacts"), new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.android.contacts"));
        }
        // framework-miui-res always exists by now because of the unconditional extraction above,
        // so it is recompressed on every run.
        if (new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "framework-miui-res").exists()) {
            handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.building_frameworkRes_miui)));
            if (new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "framework-miui-res").exists())
                DataHelper.deleteFile(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "framework-miui-res"));
            ZipHelper.compress(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "framework-miui-res"), new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "framework-miui-res"));
        }

        // The temp icons folder exists whenever icons were edited, since that step creates it even
        // without a source archive.
        if (new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "icons").exists()) {
            handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.building_apps_icons)));
            if (new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "icons").exists())
                DataHelper.deleteFile(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "icons"));
            ZipHelper.compress(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "icons"), new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "icons"));
        }

        // systemui is likewise always present by this point and compressed to
        // "com.android.systemui".
        if (new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui").exists()) {
            handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.building_systemui)));
            if (new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.android.systemui").exists())
                DataHelper.deleteFile(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.android.systemui"));
            ZipHelper.compress(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "systemui"), new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.android.systemui"));
        }
        // Temp "incall" exists only when an in-call background was set, and becomes
        // "com.android.incallui".
        if (new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "incall").exists()) {
            handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.building_miui_home)));
            if (new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.android.incallui").exists())
                DataHelper.deleteFile(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.android.incallui"));
            ZipHelper.compress(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "incall"), new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.android.incallui"));
        }
        // Temp "miui_home" exists only when icon extras ran, and becomes "com.miui.home".
        if (new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "miui_home").exists()) {
            handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.building_miui_home)));
            if (new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.miui.home").exists())
                DataHelper.deleteFile(new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.miui.home"));
            ZipHelper.compress(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "miui_home"), new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "com.miui.home"));
        }
        // Last certificate check before the output file is written.
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            String verString = signatures[0].toCharsString();
            if (!verString.equalsIgnoreCase("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb")) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        // Final packaging: the output folder under the main directory is created if needed and any
        // old theme.mtz there is deleted.
        handler.sendMessage(handler.obtainMessage(2, ctx.getString(R.string.building_theme)));
        if (!new File(MainActivity.appData.getMainDir(ctx), "output").exists())
            new File(MainActivity.appData.getMainDir(ctx), "output").mkdirs();

        if (new File(new File(MainActivity.appData.getMainDir(ctx), "output"), "theme.mtz").exists())
            new File(new File(MainActivity.appData.getMainDir(ctx), "output"), "theme.mtz").delete();
        // On API 30 and later the data folder is zipped to output/theme.mtz and then copied into
        // the user's tree folder as outPutFileName plus ".mtz"; outPutFolderPath only gives
        // copyToOutDir a local parent folder to create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ZipHelper.compress(MainActivity.appData.getSelectedThemeDataDir(ctx), new File(new File(MainActivity.appData.getMainDir(ctx), "output"), "theme.mtz"));
            copyToOutDir(ctx, new File(new File(MainActivity.appData.getMainDir(ctx), "output"), "theme.mtz"), new File(MainActivity.appData.outPutFolderPath, MainActivity.appData.outPutFileName));
        } else {
            // Below API 30 an existing outPutFileName.mtz in outPutFolderPath is deleted and the
            // data folder is zipped straight to that path, with no tree URI involved.
            if (new File(MainActivity.appData.outPutFolderPath, MainActivity.appData.outPutFileName + ".mtz").exists())
                new File(MainActivity.appData.outPutFolderPath, MainActivity.appData.outPutFileName + ".mtz").delete();
            ZipHelper.compress(MainActivity.appData.getSelectedThemeDataDir(ctx), new File(MainActivity.appData.outPutFolderPath, MainActivity.appData.outPutFileName + ".mtz"));
        }
    }
}
