/*
 * Drives each edit screen through the views Robolectric shows. open starts the theme made by
 * TestSupport.makeTheme from the Select screen. menu and click press a grid item or a view on the
 * fragment now shown, then drain the main looper. build presses Build, answers the folder picker
 * when asked, and unzips TITLE.mtz from themeDir. Screen choices land in the static
 * MainActivity.themeData, which the tests read directly and which Build turns into files inside
 * nested zips. Pictures come from an ACTION_PICK result made by the test, followed by a real
 * UCropActivity. Colours are set through the seekbar dialog.
 */
package com.torbera.miuithemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The edit screens work and their edits reach the built theme. Each screen is driven
 * from the edit menu of a theme opened through the Select screen; the edit menu's Build then
 * builds it and the built .mtz is read. The packs are listed as a phone lists them
 * (TestSupport.PhoneAssetList).
 */
@RunWith(RobolectricTestRunner.class)
public class EditScreensTest {
    /**
     * build reads TITLE + ".mtz", so this must be the title open gives makeTheme.
     */
    private static final String TITLE = "Built";
    /**
     * Names of NotificationsPanel's String fields. They are also the suffixes of the btn_ and
     * color_ view ids on the colours screen. An index i here gives red 0x10 * i in the colour
     * test.
     */
    private static final String[] PANEL = {"statusbar_content_title", "statusbar_content", "statusbar_content_info",
            "statusbar_content_time", "toggle_lable_color_p", "toggle_lable_color_n", "float_notification_bg",
            "float_incall_notification_bg"};

    @Test
    public void contactsMenuOpensItsThreeScreens() throws Exception {
        MainActivity a = open();
        // Menu item 1 opens the apps screen, and its item 0 opens the contacts menu. That menu's
        // three items each return to it on Cancel.
        menu(a, 1);
        assertTrue(shown(a) instanceof ApplicationsFragment);
        menu(a, 0);
        assertTrue(shown(a) instanceof com_android_contactsFragment);
        Class<?>[] screens = {ContactsBgFragment.class, ContactsDialpadFragment.class, ContactsExtraFragment.class};
        for (int i = 0; i < 3; i++) {
            menu(a, i);
            assertEquals(screens[i], shown(a).getClass());
            click(a, R.id.cancelButton);
            assertTrue(shown(a) instanceof com_android_contactsFragment);
        }
        // Two backs are needed: from the contacts menu to the apps screen, then to the edit menu.
        click(a, R.id.backButton);
        click(a, R.id.backButton);
        assertTrue(shown(a) instanceof EditFragment);
    }

    @Test
    public void contactsEditsReachTheBuiltTheme() throws Exception {
        MainActivity a = open();
        menu(a, 1);
        menu(a, 0);

        // Background: a 9:16 PNG crop shows; Remove clears it; a second crop is kept by Done.
        menu(a, 0);
        // The screen is held so its selectedImage and preview can be read after the crop.
        ContactsBgFragment bg = (ContactsBgFragment) shown(a);
        pickAndCrop(a);
        // 0x89 is the first byte of a PNG file, matching the PNG the comment above promises.
        assertCrop(bg.selectedImage, (byte) 0x89);
        // The preview updates later than the crop result, so its centre pixel is polled until it
        // turns red.
        TestSupport.idleUntil(() -> previewColor(bg.selectedImageView) == Color.RED);
        click(a, R.id.removeButton);
        // Remove clears the selection. Done then stores null in contactsBG, so removal also
        // reaches themeData.
        assertNull(bg.selectedImage);
        TestSupport.idleUntil(() -> previewColor(bg.selectedImageView) != Color.RED);
        click(a, R.id.doneButton);
        assertNull(MainActivity.themeData.contactsBG);
        menu(a, 0);
        pickAndCrop(a);
        // The file is compared with equals, so themeData must keep the same path the screen
        // selected.
        File picture = ((ContactsBgFragment) shown(a)).selectedImage;
        click(a, R.id.doneButton);
        assertEquals(picture, MainActivity.themeData.contactsBG);

        // Dialpad buttons: (Current), (Stock), then the pack tinted in the chosen colour.
        menu(a, 1);
        // Three rows: (Current), (Stock), and the pack at position 2, which tint() reads.
        Spinner dialpad = shown(a).requireView().findViewById(R.id.iconSpinner);
        assertEquals(3, dialpad.getCount());
        assertEquals("(Current)", text(dialpad, 0));
        assertEquals("(Stock)", text(dialpad, 1));
        // Before any colour is picked, the pack row's imageView2 is tinted black.
        assertEquals(Color.BLACK, tint(dialpad, R.id.imageView2));
        int key = Color.rgb(0x12, 0x34, 0x56);
        click(a, R.id.normalColorButton);
        pickColor(key);
        // Picking the normal colour re-tints the pack row's imageView1 with key at once.
        assertEquals(key, tint(dialpad, R.id.imageView1));
        // Choosing the pack and pressing Done stores both the position and the colour.
        dialpad.setSelection(2);
        click(a, R.id.doneButton);
        assertEquals(2, MainActivity.themeData.selectedDialpad);
        assertEquals(key, MainActivity.themeData.selectedDialpadNormalColor);

        // Extras: the normal colour tints the previews; both colours are kept.
        menu(a, 2);
        // The normal and pressed colours are kept distinct, so each built picture can be traced to
        // the button that set it.
        Spinner extras = shown(a).requireView().findViewById(R.id.iconSpinner);
        int normal = Color.rgb(0xA0, 0x10, 0x20);
        int pressed = Color.rgb(0x30, 0xB0, 0x40);
        click(a, R.id.normalColorButton);
        pickColor(normal);
        click(a, R.id.pressedColorButton);
        pickColor(pressed);
        assertEquals("(Stock)", text(extras, 1));
        // The preview shows only the normal colour. The pressed colour is checked through
        // themeData here and in the built theme below.
        assertEquals(normal, tint(extras, R.id.imageView5));
        extras.setSelection(2);
        click(a, R.id.doneButton);
        assertEquals(2, MainActivity.themeData.selectedContactsExtra);
        assertEquals(pressed, MainActivity.themeData.contactsExtraPressedColor);

        click(a, R.id.backButton);
        click(a, R.id.backButton);
        // Build is pressed from the edit menu, reached with two backs.
        Map<String, byte[]> theme = build(a);
        Map<String, byte[]> contacts = unzip(theme.get("com.android.contacts"));
        // The red background crop goes to two places: contact_detail_bg in contacts and
        // window_bg_light under contacts/ in framework-miui-res.
        assertEquals(Color.RED, pixel(contacts.get("res/drawable-xxhdpi/contact_detail_bg.9.png")));
        assertEquals(Color.RED, pixel(unzip(theme.get("framework-miui-res"))
                .get("contacts/res/drawable-xxhdpi/window_bg_light.9.png")));
        // The centre of the opaque key picture equals key exactly, because the build tint keeps
        // the colour's RGB at the pixel's own alpha.
        assertEquals(key, pixel(contacts.get("res/drawable-xxhdpi/dial_num_1.png")));
        assertEquals(normal, pixel(contacts.get("res/drawable-xxhdpi/action_button_call_normal_light.png")));
        assertEquals(pressed, pixel(contacts.get("res/drawable-xxhdpi/action_button_call_pressed_light.png")));
    }

    @Test
    public void dynamicIconsInCallLockScreenAndNotificationColoursReachTheBuiltTheme() throws Exception {
        MainActivity a = open();
        menu(a, 2);
        for (int id : new int[]{R.id.calendarSpinner, R.id.weatherSpinner, R.id.clockSpinner}) {
            Spinner spinner = shown(a).requireView().findViewById(id);
            assertEquals("(Stock)", text(spinner, 1));
            // Position 2 is a pack, and its row must carry a preview drawable. Every spinner is
            // then left on that pack.
            View pack = spinner.getAdapter().getView(2, null, spinner);
            assertNotNull(((ImageView) pack.findViewById(R.id.imageView3)).getDrawable());
            spinner.setSelection(2);
        }
        click(a, R.id.doneButton);
        ThemeData d = MainActivity.themeData;
        // The three positions are joined into one string so a single assertion shows all of them.
        assertEquals("2 2 2", d.selectedCalendar + " " + d.selectedWeather + " " + d.selectedClock);

        // Item 4 is the in-call background and item 5 the lock screen. Their crops start with
        // 0xFF, not PNG's 0x89. Their Done saves on a worker thread, hence done().
        menu(a, 4);
        pickAndCrop(a);
        File incall = ((IncallBGFragment) shown(a)).selectedImage;
        assertCrop(incall, (byte) 0xFF);
        done(a);
        assertEquals(incall, MainActivity.themeData.incallBG);
        menu(a, 5);
        pickAndCrop(a);
        File lock = ((LockScreenFragment) shown(a)).selectedImage;
        assertCrop(lock, (byte) 0xFF);
        done(a);
        assertEquals(lock, MainActivity.themeData.lockScreenBGFile);

        // Notification colours: the box shows the table; each button's colour shows in its preview.
        menu(a, 6);
        View screen = shown(a).requireView();
        View table = screen.findViewById(R.id.table);
        // The colour table stays hidden until chkEditColors is ticked.
        assertEquals(View.GONE, table.getVisibility());
        click(a, R.id.chkEditColors);
        assertEquals(View.VISIBLE, table.getVisibility());
        for (int i = 0; i < PANEL.length; i++) {
            click(a, id(a, "btn_" + PANEL[i]));
            // For button i the colour is red 0x10 * i, green 0x20, blue 0xA0. For example, i = 4
            // gives #4020A0 for toggle_lable_color_p.
            pickColor(Color.rgb(0x10 * i, 0x20, 0xA0));
            assertEquals(Color.rgb(0x10 * i, 0x20, 0xA0),
                    ((ColorDrawable) screen.findViewById(id(a, "color_" + PANEL[i])).getBackground()).getColor());
        }
        done(a);
        assertTrue(MainActivity.themeData.editNotificationsColor);
        for (int i = 0; i < PANEL.length; i++) {
            // Stored as "#RRGGBB" in upper case with no alpha. For example, i = 0 gives "#0020A0".
            // The build adds the ff prefix later.
            assertEquals(String.format("#%02X20A0", 0x10 * i), panel(PANEL[i]));
        }

        Map<String, byte[]> theme = build(a);
        Map<String, byte[]> icons = unzip(theme.get("icons"));
        for (String file : new String[]{"com.android.calendar/number_1.png", "com.android.calendar/manifest.xml",
                "com.miui.weather2/bg.png", "com.android.deskclock/bg.png", "com.android.deskclock/time/hour.png"}) {
            // Each chosen dynamic pack adds files under fancy_icons/ in the icons zip, in its own
            // package folder.
            assertTrue(file, icons.containsKey("fancy_icons/" + file));
        }
        Bitmap ring = decode(unzip(theme.get("com.android.incallui")).get("res/drawable-xxhdpi/bg_incoming_default.png"));
        // The 90-wide crop is scaled to 1080 wide. 960 is half of 1920, the height at 9:16, so the
        // checked pixel is the centre. assertNear allows for scaling.
        assertEquals(1080, ring.getWidth());
        assertNear(Color.RED, ring.getPixel(540, 960));
        // The lock wallpaper keeps the crop's height of 160.
        assertEquals(160, decode(theme.get("wallpaper/default_lock_wallpaper.jpg")).getHeight());
        String values = new String(unzip(theme.get("com.android.systemui")).get("theme_values.xml"));
        assertTrue(values, values.contains("<color name=\"toggle_lable_color_p\">#ff4020A0</color>"));
        assertTrue(values, values.contains("<color name=\"toggle_lable_color_n\">#ff5020A0</color>"));
        assertTrue(values, values.contains("<color name=\"status_bar_kept\">#ff123456</color>"));
        // The merge writes toggle_lable_color_p once, even though the theme's own values already
        // had entries.
        assertEquals(values, 1, count(values, "toggle_lable_color_p"));
    }

    @Test
    public void iconPackLoadsIntoTheBuiltIcons() throws Exception {
        MainActivity a = open();
        // The pack app points at iconpack.apk, and the plain app has no apk. The ADW THEMES intent
        // filter below is what lists the pack.
        installApp(a, "com.example.iconpack", new File("target/test-classes/iconpack.apk"));
        installApp(a, "com.example.app", null);
        ComponentName pack = new ComponentName("com.example.iconpack", "com.example.iconpack.Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(pack);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(pack, new IntentFilter("org.adw.launcher.THEMES"));

        menu(a, 3);
        Spinner packs = shown(a).requireView().findViewById(R.id.iconPackSpinner);
        // Two rows: None, then the pack labelled with the installed label "Pack
        // com.example.iconpack".
        assertEquals(2, packs.getCount());
        assertEquals("None", text(packs, 0));
        assertEquals("Pack com.example.iconpack", ((TextView) packs.getAdapter().getView(1, null, packs)
                .findViewById(R.id.iconText)).getText().toString());
        packs.setSelection(1);
        doneWithPack(a);
        // The pack gives two edited icons. With installedOnly ticked below, it gives one.
        assertEquals(2, MainActivity.themeData.editedIcons.size());
        menu(a, 3);
        click(a, R.id.installedOnlyCheckBox);
        doneWithPack(a);
        assertTrue(MainActivity.themeData.includeInstalledOnlyIcons);
        assertEquals(1, MainActivity.themeData.selectedIconPack);
        assertEquals(1, MainActivity.themeData.editedIcons.size());

        Map<String, byte[]> icons = unzip(build(a).get("icons"));
        // Icons are named after the package, or the package plus class. com.absent.app must be
        // left out, and com.old.app from the theme is kept.
        assertEquals(Color.RED, pixel(icons.get("res/drawable-xxhdpi/com.example.app.png")));
        assertEquals(Color.BLUE, pixel(icons.get("res/drawable-xxhdpi/com.example.app.Other.png")));
        assertFalse(icons.containsKey("res/drawable-xxhdpi/com.absent.app.png"));
        assertTrue(icons.containsKey("res/drawable-xxhdpi/com.old.app.png"));

        menu(a, 3);
        ((Spinner) shown(a).requireView().findViewById(R.id.iconPackSpinner)).setSelection(0);
        // Choosing None clears the pack and the edited icons.
        click(a, R.id.doneButton);
        assertEquals(0, MainActivity.themeData.selectedIconPack);
        assertTrue(MainActivity.themeData.editedIcons.isEmpty());

        // A saved position past the list (its pack uninstalled since) shows "None".
        MainActivity.themeData.selectedIconPack = 2;
        // selectedIconPack 2 is past the two rows, so the spinner must fall back to position 0.
        menu(a, 3);
        assertEquals(0, ((Spinner) shown(a).requireView().findViewById(R.id.iconPackSpinner)).getSelectedItemPosition());
    }

    @Test
    public void cancelOnEveryScreenKeepsTheThemeData() throws Exception {
        MainActivity a = open();
        // A snapshot of every themeData field the screens edit. Cancelling must leave it
        // unchanged.
        String before = state();
        menu(a, 1);
        menu(a, 0);
        // Contacts screens 0 to 2: screen 0 takes a crop, the others take a spinner choice and a
        // colour, and each is cancelled.
        for (int screen = 0; screen < 3; screen++) {
            menu(a, screen);
            if (screen == 0) {
                pickAndCrop(a);
            } else {
                ((Spinner) shown(a).requireView().findViewById(R.id.iconSpinner)).setSelection(1);
                click(a, R.id.normalColorButton);
                pickColor(Color.RED);
            }
            click(a, R.id.cancelButton);
        }
        click(a, R.id.backButton);
        click(a, R.id.backButton);
        // Edit menu items 2 to 6. Items 4 and 5 fall to the else branch and take a picture.
        for (int item = 2; item <= 6; item++) {
            menu(a, item);
            if (item == 2) {
                ((Spinner) shown(a).requireView().findViewById(R.id.clockSpinner)).setSelection(1);
            } else if (item == 3) {
                click(a, R.id.installedOnlyCheckBox);
            } else if (item == 6) {
                click(a, R.id.chkEditColors);
                click(a, R.id.btn_toggle_lable_color_p);
                pickColor(Color.RED);
            } else {
                pickAndCrop(a);
            }
            click(a, R.id.cancelButton);
            assertTrue(shown(a) instanceof EditFragment);
        }
        assertEquals(before, state());
    }

    /**
     * (Current) keeps what the theme has and (Stock) removes it, and both build. Building again
     * merges systemui's theme_values.xml once more without doubling lines or losing the theme's.
     */
    @Test
    public void currentAndStockChoicesBuild() throws Exception {
        MainActivity a = open();
        menu(a, 1);
        menu(a, 0);
        // Dialpad is set to (Current), position 0, and extras to (Stock), position 1.
        choose(a, 1, 0);
        choose(a, 2, 1);
        click(a, R.id.backButton);
        click(a, R.id.backButton);
        menu(a, 2);
        for (int id : new int[]{R.id.calendarSpinner, R.id.weatherSpinner, R.id.clockSpinner}) {
            ((Spinner) shown(a).requireView().findViewById(id)).setSelection(1);
        }
        click(a, R.id.doneButton);
        menu(a, 6);
        click(a, R.id.chkEditColors);
        done(a);
        Map<String, byte[]> theme = build(a);
        Map<String, byte[]> contacts = unzip(theme.get("com.android.contacts"));
        // (Current) keeps the theme's dial_num_1, and (Stock) removes the call buttons. Stock
        // dynamic icons leave only folder entries under fancy_icons/.
        assertTrue(contacts.containsKey("res/drawable-xxhdpi/dial_num_1.png"));
        assertFalse(contacts.containsKey("res/drawable-xxhdpi/action_button_call_normal_light.png"));
        Map<String, byte[]> icons = unzip(theme.get("icons"));
        assertTrue(icons.containsKey("res/drawable-xxhdpi/com.old.app.png"));
        assertFalse(icons.keySet().stream().anyMatch(name -> name.startsWith("fancy_icons/") && !name.endsWith("/")));

        menu(a, 1);
        menu(a, 0);
        menu(a, 1);
        // Reopening the dialpad screen shows the saved position 0, and Cancel leaves it unchanged.
        assertEquals(0, ((Spinner) shown(a).requireView().findViewById(R.id.iconSpinner)).getSelectedItemPosition());
        click(a, R.id.cancelButton);
        choose(a, 1, 1);
        click(a, R.id.backButton);
        click(a, R.id.backButton);
        theme = build(a);
        // Switching the dialpad to (Stock) removes dial_num_1 on the next build.
        assertFalse(unzip(theme.get("com.android.contacts")).containsKey("res/drawable-xxhdpi/dial_num_1.png"));
        String values = new String(unzip(theme.get("com.android.systemui")).get("theme_values.xml"));
        assertEquals(values, 1, count(values, "toggle_lable_color_p"));
        assertEquals(values, 1, count(values, "window_translucent_status"));
        // Two matches for the tag name means one opening and one closing MIUI_Theme_Values tag, so
        // the merge did not nest a second block.
        assertEquals(values, 2, count(values, "MIUI_Theme_Values>"));
        assertTrue(values, values.contains("<color name=\"status_bar_kept\">#ff123456</color>"));
    }

    /**
     * The previews tint with LightingColorFilter(0xFF000000, colour), the build with
     * DataHelper.colorBitmap: both give every pixel the colour's RGB at the pixel's own alpha.
     * Canvas draws only in native graphics (a sandbox of its own, which never loads lib7za).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewAndBuildTintAlike() {
        // Two pixels are set. The third stays at 0, fully transparent, as createBitmap leaves it.
        Bitmap key = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        key.setPixel(0, 0, Color.argb(0x80, 200, 30, 30));
        key.setPixel(1, 0, Color.argb(0xFF, 10, 200, 10));
        // This colour is opaque, 0xFF2196F3, which is needed for the expected values.
        int color = 0xFF2196F3;
        Bitmap preview = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(0xFF000000, color));
        new Canvas(preview).drawBitmap(key, 0, 0, paint);
        Bitmap built = DataHelper.colorBitmap(key, color);
        for (int x = 0; x < 3; x++) {
            // Unpremultiplying a half-transparent pixel may move a channel by one.
            int tinted = Color.alpha(key.getPixel(x, 0)) << 24 | color & 0xFFFFFF;
            assertNear(Color.alpha(tinted) == 0 ? 0 : tinted, preview.getPixel(x, 0));
            assertNear(Color.alpha(tinted) == 0 ? 0 : tinted, built.getPixel(x, 0));
        }
    }

    // ---------------------------------------------------------------------------------------

    /** A theme of our own opened through the Select screen's pick and Start: the edit menu shows. */
    private static MainActivity open() throws Exception {
        // Unlike the other test class's open, this picks grid position 0 without searching by
        // name.
        TestSupport.makeTheme(new File(TestSupport.themeDir(), "source.mtz"), TITLE);
        MainActivity a = TestSupport.startBehindCheck();
        click(a, R.id.pickButton);
        // The grid is found by walking the dialog's decor view.
        views(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), GridView.class).get(0)
                .performItemClick(null, 0, 0);
        click(a, R.id.startButton);
        // The dialog is taken before idling, so the progress dialog shown by Start is the one
        // awaited.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.idleUntil(() -> !progress.isShowing());
        assertTrue(shown(a) instanceof EditFragment);
        return a;
    }

    /** The edit menu's Build; the first one asks for the output folder. Answers the built .mtz. */
    private static Map<String, byte[]> build(MainActivity a) throws Exception {
        shown(a).requireView().findViewById(R.id.buildButton).performClick();
        // The picker is answered only when Build actually asked for it. Later builds use the
        // folder already saved.
        if (shadowOf(a).peekNextStartedActivityForResult() != null) {
            Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.getAction());
            shadowOf(a).receiveResult(ask, Activity.RESULT_OK,
                    new Intent().setData(TestSupport.registerDocumentsProvider("MIUI/theme")));
        }
        // The build's progress dialog, taken before its messages can run.
        Dialog building = ShadowDialog.getLatestDialog();
        // The newest dialog must be the build's ProgressDialog. Otherwise the wait below would
        // watch the wrong dialog.
        assertTrue(building instanceof ProgressDialog);
        TestSupport.idleUntil(() -> !building.isShowing());
        // The install offer confirms the build succeeded before the file is read.
        assertEquals(a.getString(R.string.install_built_theme),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The whole .mtz is read into memory and unzipped as a byte array.
        return unzip(Files.readAllBytes(new File(TestSupport.themeDir(), TITLE + ".mtz").toPath()));
    }

    /** Browse, the picker's answer (a red 90 x 320 picture), then the crop screen's Crop. */
    private static void pickAndCrop(MainActivity a) throws Exception {
        click(a, R.id.browseButton);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked picture is a red 90 x 320 PNG written to the cache folder, and its file URI
        // is the pick result.
        File picture = new File(a.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(TestSupport.png(Color.RED, 90, 320));
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // After the pick result, the app starts the crop request. getNext... consumes that request
        // so the next check starts fresh.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // A real UCropActivity runs the request, and its result code and intent are handed back to
        // the app.
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, request).setup().get();
        button(crop.getWindow().getDecorView(), "Crop").performClick();
        shadowOf(a).receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
    }

    /** The selection is the 9:16 crop (90 x 160) in the format starting with magic. */
    private static void assertCrop(File file, byte magic) throws IOException {
        // Only the first byte is checked, to tell the saved format apart.
        assertEquals(magic, Files.readAllBytes(file.toPath())[0]);
        Bitmap crop = BitmapFactory.decodeFile(file.getPath());
        // Width 90 times 16 is 1440, so height times 9 must be 1440, which means a height of 160.
        // Cross-multiplying avoids integer division.
        assertEquals(90 * 16, crop.getHeight() * 9);
    }

    /** The colour dialog stand-in: its three seekbars moved to color, then OK. */
    private static void pickColor(int color) {
        // The seekbars are found in view-tree order and taken as red, green and blue.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<SeekBar> bars = views(dialog, SeekBar.class);
        bars.get(0).setProgress(Color.red(color));
        bars.get(1).setProgress(Color.green(color));
        bars.get(2).setProgress(Color.blue(color));
        // The OK button is found by text, ignoring case.
        button(dialog, "OK").performClick();
        idle();
    }

    /** On the contacts menu: opens item, chooses position in its spinner, Done. */
    private static void choose(MainActivity a, int item, int position) {
        menu(a, item);
        ((Spinner) shown(a).requireView().findViewById(R.id.iconSpinner)).setSelection(position);
        click(a, R.id.doneButton);
        // Item 1 stores into selectedDialpad and item 2 into selectedContactsExtra.
        assertEquals(position, item == 1 ? MainActivity.themeData.selectedDialpad : MainActivity.themeData.selectedContactsExtra);
    }

    /** Done on a screen that saves on a worker thread and leaves from there. */
    private static void done(MainActivity a) {
        Fragment screen = shown(a);
        click(a, R.id.doneButton);
        // Polls until the shown fragment differs from the one Done was pressed on.
        TestSupport.idleUntil(() -> shown(a) != screen);
    }

    /** Done on the icon pack screen: the pack loads a second later. */
    private static void doneWithPack(MainActivity a) {
        click(a, R.id.doneButton);
        // Moving the main looper's clock one second ahead lets the delayed pack load run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(a) instanceof EditFragment);
    }

    /** Installs an app; with an apk, the app is that icon pack. */
    private static void installApp(MainActivity a, String pkg, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel makes the spinner label "Pack " plus the package name.
        info.applicationInfo.nonLocalizedLabel = "Pack " + pkg;
        if (apk != null) {
            // Both source paths point at the apk file.
            info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        }
        shadowOf(a.getPackageManager()).installPackage(info);
    }

    private static String state() throws Exception {
        ThemeData d = MainActivity.themeData;
        // Some fields are joined with no separator, so the snapshot is only good for comparing
        // equality.
        StringBuilder s = new StringBuilder(d.contactsBG + " " + d.incallBG + " " + d.lockScreenBGFile + " "
                + d.selectedDialpad + d.selectedDialpadNormalColor + " " + d.selectedContactsExtra
                + d.contactsExtraNormalColor + d.contactsExtraPressedColor + " " + d.selectedCalendar
                + d.selectedWeather + d.selectedClock + d.selectedIconPack + d.includeInstalledOnlyIcons
                + d.editedIcons.size() + d.editNotificationsColor);
        for (String name : PANEL) {
            s.append(panel(name));
        }
        return s.toString();
    }

    private static String panel(String name) throws Exception {
        // Reads the public field named name by reflection. A missing or non-String field throws.
        return (String) NotificationsPanel.class.getField(name).get(MainActivity.themeData.notificationsPanel);
    }

    private static String text(Spinner spinner, int position) {
        return ((TextView) spinner.getAdapter().getView(position, null, spinner)).getText().toString();
    }

    /** The colour the pack row's image imageId is tinted with (LightingColorFilter). */
    private static int tint(Spinner spinner, int imageId) {
        // Position 2 is the pack row.
        View row = spinner.getAdapter().getView(2, null, spinner);
        LightingColorFilter filter = (LightingColorFilter) ((ImageView) row.findViewById(imageId)).getDrawable().getColorFilter();
        // A black multiply zeroes the source RGB, so the add colour is the tint. Its alpha is
        // forced to ff before the comparison.
        assertEquals(0xFF000000, filter.getColorMultiply());
        return filter.getColorAdd() | 0xFF000000;
    }

    private static int previewColor(ImageView preview) {
        if (preview.getDrawable() == null) {
            // Returns 0 when no drawable is shown, so the not-red check passes after Remove.
            return 0;
        }
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    private static void assertNear(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            // Each of the four ARGB bytes may differ by at most 2. For example, 0x80 against 0x82
            // passes, but against 0x83 fails.
            assertTrue(Integer.toHexString(actual), Math.abs((expected >>> shift & 0xFF) - (actual >>> shift & 0xFF)) <= 2);
        }
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty parts, so a match at the very end still counts. For
        // example, "a,b," split on "," gives 3 parts, which is 2 matches.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static Bitmap decode(byte[] picture) {
        return BitmapFactory.decodeByteArray(picture, 0, picture.length);
    }

    private static int pixel(byte[] png) {
        Bitmap b = decode(png);
        // The centre pixel of the decoded picture is read.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static int id(MainActivity a, String name) {
        // Resolves the btn_ and color_ ids by names built from PANEL.
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    private static Fragment shown(MainActivity a) {
        // Idles first, so pending fragment changes commit before the lookup.
        idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void menu(MainActivity a, int position) {
        ((GridView) shown(a).requireView().findViewById(R.id.sectionsGridView)).performItemClick(null, position, 0);
        idle();
    }

    private static void click(MainActivity a, int id) {
        // Each click goes to a view in the fragment shown now, then drains the looper.
        shown(a).requireView().findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button button(View root, String text) {
        for (Button b : views(root, Button.class)) {
            if (b.getText().toString().equalsIgnoreCase(text)) {
                return b;
            }
        }
        // Failing with the label makes a missing button clear in the test report.
        throw new AssertionError("no button " + text);
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first, root before children in index order. This order fixes which seekbar is red,
        // green or blue.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Same reading as in the other test class: folder entries map to empty arrays.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        return entries;
    }
}
