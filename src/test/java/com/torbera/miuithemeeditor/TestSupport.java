package com.torbera.miuithemeeditor;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the tests share: the stand-in signing certificate, themes made on the fly, the storage
 * documents provider stand-in, and the app started behind its signing check.
 */
class TestSupport {
    static final String DOCUMENTS_AUTHORITY = "com.android.externalstorage.documents";

    /**
     * A phone always has the installer's certificate: this one is ours, not the one the app
     * compares with, so its signing check ends the app (recorded by Robolectric).
     */
    static void standInCertificate() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(pkg).signatures =
                new Signature[]{new Signature(new byte[]{0x30, 0x03, 0x02, 0x01, 0x01})};
    }

    /**
     * Idles the main looper until done answers true (worker threads post there), at most 20 s.
     */
    static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File themeDir() {
        return new File(new File(Environment.getExternalStorageDirectory(), "MIUI"), "theme");
    }

    static String description(String title) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<theme>\n<title>" + title + "</title>\n"
                + "<author>A</author>\n<designer>D</designer>\n<version>1.0</version>\n<uiVersion>8</uiVersion>\n</theme>\n";
    }

    static byte[] png(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A small theme file: description.xml, a lock screen preview, a wallpaper and the component
     * archives (each a zip) the build touches.
     */
    static File makeTheme(File mtz, String title) throws IOException {
        Map<String, byte[]> parts = new java.util.LinkedHashMap<>();
        parts.put("description.xml", description(title).getBytes());
        parts.put("preview/preview_lockscreen_0.jpg", png(Color.BLUE, 27, 48));
        parts.put("wallpaper/default_wallpaper.jpg", png(Color.GREEN, 27, 48));
        parts.put("com.android.systemui", zip(Map.of("theme_values.xml",
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<MIUI_Theme_Values>\n"
                        + "<color name=\"toggle_lable_color_p\">#ff000000</color>\n"
                        + "<color name=\"status_bar_kept\">#ff123456</color>\n</MIUI_Theme_Values>\n").getBytes())));
        parts.put("com.android.contacts", zip(Map.of("res/drawable-xxhdpi/dial_num_1.png", png(Color.RED, 8, 8),
                "res/drawable-xxhdpi/action_button_call_normal_light.png", png(Color.RED, 8, 8))));
        parts.put("framework-miui-res", zip(Map.of("theme_values.xml", "<MIUI_Theme_Values/>\n".getBytes())));
        parts.put("icons", zip(Map.of("res/drawable-xxhdpi/com.old.app.png", png(Color.RED, 8, 8))));
        parts.put("com.android.incallui", zip(Map.of("res/drawable-xxhdpi/old.png", png(Color.RED, 8, 8))));
        mtz.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(mtz)) {
            out.write(zip(parts));
        }
        return mtz;
    }

    /**
     * Registers the storage documents provider stand-in and answers the tree Uri of folder
     * (relative to external storage), as the folder picker gives it.
     */
    static Uri registerDocumentsProvider(String folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = DOCUMENTS_AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(DOCUMENTS_AUTHORITY, "primary:" + folder);
    }

    /**
     * The app as it stands behind LoadingFragment: MainActivity shown, Initializer run and the
     * UI version chosen, SelectFragment showing. The activity is created as a recreated one, so
     * it does not start LoadingFragment again.
     */
    static MainActivity startBehindCheck() throws Exception {
        standInCertificate();
        Prefs.init(RuntimeEnvironment.getApplication());
        MainActivity.appData = new AppData(RuntimeEnvironment.getApplication());
        MainActivity.themeData = new ThemeData();
        MainActivity.description = new Description();
        General.themesPreviewList = null;
        AppData.miuiVer = 9.5f;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create(new Bundle()).start().postCreate(null).resume().visible();
        MainActivity activity = controller.get();
        List<Object> texts = new ArrayList<>();
        Initializer.initialize(activity, activity, new PausingHandler() {
            @Override
            protected void processMessage(Message msg) {
                texts.add(msg.obj);
            }
        });
        activity.setFragment(new SelectFragment(), false);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Robolectric lists an asset folder's nested files by their paths below it ("Round/a.png"
     * for "dialpad"); a phone lists the folder's own entries ("Round"), which the screens and
     * the build count on. Every test class runs with it (robolectric.properties), so all share one
     * sandbox and the JNI stand-in for lib7za is loaded once.
     */
    @Implements(AssetManager.class)
    public static class PhoneAssetList extends ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            String[] names = ShadowArscAssetManager14.nativeList(ptr, path);
            Set<String> entries = new TreeSet<>();
            for (String name : names == null ? new String[0] : names) {
                entries.add(name.split("/")[0]);
            }
            return names == null ? null : entries.toArray(new String[0]);
        }
    }
}
