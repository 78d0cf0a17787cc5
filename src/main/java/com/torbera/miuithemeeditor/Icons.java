package com.torbera.miuithemeeditor;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app icons of the theme being edited (MainActivity.themeData.editedIcons) and where their
 * pictures come from: a launcher icon pack app or a picture file.
 */
public class Icons {
    /**
     * Size in pixels a non-bitmap drawable (vector, adaptive) is drawn at when it reports none:
     * 48 dp at xxhdpi, the size process writes into drawable-xxhdpi.
     */
    private static final int DEFAULT_ICON_SIZE = 192;

    /**
     * One icon of the theme. For an app, itemName is its package name and subActivities holds
     * icons for its other activities, each named by the activity's class name.
     */
    public static class Icon {
        String itemName;
        List<Icon> subActivities = new ArrayList<>();

        Icon(String itemName) {
            this.itemName = itemName;
        }
    }

    /**
     * An icon drawn by a drawable of an installed icon pack app.
     */
    public static class PackIcon extends Icon {
        String packPackageName;
        String drawableName;

        PackIcon(String itemName, String packPackageName, String drawableName) {
            super(itemName);
            this.packPackageName = packPackageName;
            this.drawableName = drawableName;
        }
    }

    /**
     * An icon drawn by a picture file.
     */
    public static class FileIcon extends Icon {
        File file;

        FileIcon(String itemName, File file) {
            super(itemName);
            this.file = file;
        }
    }

    /**
     * Replaces MainActivity.themeData.editedIcons with the icons of the pack's appfilter: one
     * PackIcon per app package, drawn by the first drawable the appfilter maps to that package,
     * with one PackIcon per further activity of the package in its subActivities. With
     * installedOnly, apps that are not installed on the phone are left out. A pack whose
     * appfilter can't be read gives the icons read up to that point (none when it is missing).
     */
    static void loadIconPack(Context ctx, ApplicationInfo pack, boolean installedOnly) {
        PackageManager packageManager = ctx.getPackageManager();
        // Package name to its icon, in appfilter order.
        Map<String, PackIcon> apps = new LinkedHashMap<>();
        try {
            Resources res = getPackResources(ctx, pack.packageName);
            // Packs keep the appfilter as res/xml/appfilter.xml (compiled) or as a plain asset.
            int id = res.getIdentifier("appfilter", "xml", pack.packageName);
            if (id != 0) {
                XmlResourceParser parser = res.getXml(id);
                try {
                    readAppFilter(parser, packageManager, pack.packageName, installedOnly, apps);
                } finally {
                    parser.close();
                }
            } else {
                InputStream in = res.getAssets().open("appfilter.xml");
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // Null lets the parser take the encoding from the XML declaration.
                    parser.setInput(in, null);
                    readAppFilter(parser, packageManager, pack.packageName, installedOnly, apps);
                } finally {
                    in.close();
                }
            }
        } catch (PackageManager.NameNotFoundException | IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
        MainActivity.themeData.editedIcons = new ArrayList<>(apps.values());
    }

    /**
     * Reads the appfilter's item tags, e.g.
     * {@code <item component="ComponentInfo{com.pkg/com.pkg.MainActivity}" drawable="icon_name"/>}.
     * Other tags (iconback, iconmask, scale, calendar...) and items without a usable component or
     * drawable are skipped, and so is an activity met again.
     */
    private static void readAppFilter(XmlPullParser parser, PackageManager packageManager, String packPackageName,
                                      boolean installedOnly, Map<String, PackIcon> apps) throws IOException, XmlPullParserException {
        Set<ComponentName> seenActivities = new HashSet<>();
        Set<String> skippedPackages = new HashSet<>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG || !"item".equals(parser.getName()))
                continue;
            String component = parser.getAttributeValue(null, "component");
            String drawable = parser.getAttributeValue(null, "drawable");
            if (component == null || drawable == null || drawable.isEmpty())
                continue;
            component = component.trim();
            if (component.startsWith("ComponentInfo{") && component.endsWith("}"))
                component = component.substring("ComponentInfo{".length(), component.length() - 1);
            // Also expands a class name written as ".MainActivity" against the package.
            ComponentName activity = ComponentName.unflattenFromString(component);
            if (activity == null || !seenActivities.add(activity))
                continue;
            String packageName = activity.getPackageName();
            PackIcon app = apps.get(packageName);
            if (app == null) {
                if (skippedPackages.contains(packageName))
                    continue;
                if (installedOnly && !isInstalled(packageManager, packageName)) {
                    skippedPackages.add(packageName);
                    continue;
                }
                apps.put(packageName, new PackIcon(packageName, packPackageName, drawable));
            } else {
                app.subActivities.add(new PackIcon(activity.getClassName(), packPackageName, drawable));
            }
        }
    }

    /**
     * The resources of an installed app, read from its apk (the ones
     * PackageManager.getResourcesForApplication gives), as on an xxhdpi screen: the size process
     * writes into drawable-xxhdpi, whatever the phone's own density.
     */
    private static Resources getPackResources(Context ctx, String packageName) throws PackageManager.NameNotFoundException {
        Context packContext = ctx.createPackageContext(packageName, 0);
        Configuration config = new Configuration(packContext.getResources().getConfiguration());
        config.densityDpi = DisplayMetrics.DENSITY_XXHIGH;
        return packContext.createConfigurationContext(config).getResources();
    }

    private static boolean isInstalled(PackageManager packageManager, String packageName) {
        try {
            packageManager.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The picture of the edited app icon named itemName, or null when there is none.
     */
    static Bitmap getAppIconBitmap(Context ctx, String itemName) {
        Icon icon = findIcon(MainActivity.themeData.editedIcons, itemName);
        return icon == null ? null : getBitmap(ctx, icon);
    }

    /**
     * The picture of the icon of activity (a class name) among the subActivities of the edited
     * icon of app pkg, or null when there is none.
     */
    static Bitmap getActivityIconBitmap(Context ctx, String pkg, String activity) {
        Icon app = findIcon(MainActivity.themeData.editedIcons, pkg);
        if (app == null)
            return null;
        Icon icon = findIcon(app.subActivities, activity);
        return icon == null ? null : getBitmap(ctx, icon);
    }

    private static Icon findIcon(List<Icon> icons, String itemName) {
        for (Icon icon : icons) {
            if (icon.itemName.equals(itemName))
                return icon;
        }
        return null;
    }

    private static Bitmap getBitmap(Context ctx, Icon icon) {
        if (icon instanceof FileIcon) {
            // Null when the file is missing or not a picture.
            return BitmapFactory.decodeFile(((FileIcon) icon).file.getAbsolutePath());
        }
        if (!(icon instanceof PackIcon))
            return null;
        PackIcon packIcon = (PackIcon) icon;
        try {
            Resources res = getPackResources(ctx, packIcon.packPackageName);
            int id = res.getIdentifier(packIcon.drawableName, "drawable", packIcon.packPackageName);
            if (id == 0)
                return null;
            Drawable drawable = res.getDrawable(id, null);
            if (drawable == null)
                return null;
            if (drawable instanceof BitmapDrawable)
                return ((BitmapDrawable) drawable).getBitmap();
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : DEFAULT_ICON_SIZE;
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : DEFAULT_ICON_SIZE;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            // The pack was uninstalled since it was loaded, or the drawable can't be read.
            return null;
        }
    }
}
