/*
 * Drives the app end to end in Robolectric. open writes a theme file, picks it in the Select
 * screen's Pick dialog, presses Start and waits for the edit menu. The tests then press Build and
 * read the written .mtz back from TestSupport.themeDir() as a map of zip entries. Build writes
 * into the folder URI stored under the "outUri" preference. The first-build test gets that URI
 * from a folder-picker result; the other tests set the preference before building. Progress
 * dialogs are awaited with TestSupport.idleUntil until they close. Entries such as
 * com.android.systemui are themselves zips and are unzipped a second time.
 */
package com.torbera.miuithemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The edit menu, the theme build (General.process behind EditFragment's Build), the
 * description in the built theme and installing it, on a theme opened from the Select screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EditBuildTest {

    /**
     * Makes the theme file source.mtz titled title, picks it in the Pick dialog, presses Start and
     * waits for the theme to be opened in the edit menu.
     */
    private static MainActivity open(String title) throws Exception {
        // The file name is fixed, so the title given here, not the file name, is what identifies
        // the theme in the picker. The built file is later named after this title.
        TestSupport.makeTheme(new File(TestSupport.themeDir(), "source.mtz"), title);
        MainActivity a = TestSupport.startBehindCheck();
        a.findViewById(R.id.pickButton).performClick();
        GridView themes = (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Other themes may sit in themeDir, so the grid position of the title is looked up rather
        // than assumed to be 0.
        int i = 0;
        while (!((ThemesPreview) themes.getAdapter().getItem(i)).getName().equals(title)) {
            i++;
        }
        themes.performItemClick(null, i, 0);
        a.findViewById(R.id.startButton).performClick();
        // Start shows a progress dialog while the theme opens. The edit menu is shown only once
        // that dialog has closed.
        waitForProgress();
        assertTrue(shown(a) instanceof EditFragment);
        return a;
    }

    private static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Waits until the progress dialog showing now closes; answers the last text it showed.
     */
    private static String waitForProgress() {
        // The cast takes the newest dialog, so this must be called right after the click that
        // opened a ProgressDialog. Otherwise the cast or the isShowing check fails.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestSupport.idleUntil(() -> !progress.isShowing());
        // After the dialog closes, its message is the last text it was given, for example
        // please_wait followed by building_theme during a build.
        return shadowOf(progress).getMessage().toString();
    }

    /**
     * Presses Build (the output folder already saved) and waits for the build to end.
     */
    private static String build(MainActivity a) {
        a.findViewById(R.id.buildButton).performClick();
        return waitForProgress();
    }

    private static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void click(int button) {
        // Idling the main looper after the click lets the button handler, and whatever it posts,
        // run before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The entries of a zip, by name.
     */
    private static Map<String, byte[]> unzip(InputStream in) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // readAllBytes reads to the end of the current entry only. Directory entries map to
            // empty arrays, which is why names ending in "/" appear as keys.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        return unzip(new ByteArrayInputStream(zip));
    }

    private static Map<String, byte[]> built(String name) throws IOException {
        return unzip(new FileInputStream(new File(TestSupport.themeDir(), name + ".mtz")));
    }

    private static String outputFolder() {
        // Registers a documents provider rooted at MIUI/theme and returns its tree URI as a
        // string, the form Build reads from outUri.
        return TestSupport.registerDocumentsProvider("MIUI/theme").toString();
    }

    @Test
    public void editMenuListsEachEditScreenAndOpensIt() throws Exception {
        MainActivity a = open("Menu");
        int[] names = {R.string.edit_desc, R.string.apps, R.string.dynamic_icons, R.string.edit_icon_pack,
                R.string.edit_incall_bg, R.string.edit_lock_screen, R.string.edit_notification_text_color};
        Class<?>[] screens = {DescriptionFragment.class, ApplicationsFragment.class, DynamicIconsFragment.class,
                IconsPacksFragment.class, IncallBGFragment.class, LockScreenFragment.class,
                NotificationsColorsFragment.class};
        GridView grid = a.findViewById(R.id.sectionsGridView);
        // The edit menu grid uses ApplicationsFragment.AppsAdapter. Its seven entries must come in
        // this order, each opening the screen class at the same index.
        assertTrue(grid.getAdapter() instanceof ApplicationsFragment.AppsAdapter);
        assertEquals(names.length, grid.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            assertEquals(a.getString(names[i]), ((TextView) item.findViewById(R.id.sectionTextView)).getText().toString());
            // Each round clicks an item, idles so the fragment change commits, checks the screen,
            // goes back, idles again and checks that the edit menu returned.
            grid.performItemClick(item, i, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], shown(a).getClass());
            a.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shown(a) instanceof EditFragment);
            // The grid is fetched again after each return, so the next click goes to the view that
            // is shown now.
            grid = a.findViewById(R.id.sectionsGridView);
        }
    }

    @Test
    public void firstBuildAsksForOutputFolderAndWritesTheTheme() throws Exception {
        MainActivity a = open("Built");
        Uri tree = TestSupport.registerDocumentsProvider("MIUI/theme");
        // With no outUri saved yet, Build first asks for a folder with ACTION_OPEN_DOCUMENT_TREE.
        // The answer carries read and write grant flags, as a picker result does.
        a.findViewById(R.id.buildButton).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.intent.getAction());
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

        // The progress message is please_wait and building_theme joined with no separator between
        // them.
        assertEquals(a.getString(R.string.please_wait) + a.getString(R.string.building_theme), waitForProgress());
        // The chosen tree is saved, so later builds go straight to building without the picker.
        assertEquals(tree.toString(), Prefs.getString("outUri", ""));
        Map<String, byte[]> theme = built("Built");
        assertTrue(theme.keySet().containsAll(List.of("description.xml", "preview/preview_lockscreen_0.jpg",
                "wallpaper/default_wallpaper.jpg", "com.android.contacts", "icons", "com.android.incallui")));
        // Rebuilt from its unpacked folder: the folders the build makes there are in, the theme's file kept.
        Map<String, byte[]> systemUi = unzip(theme.get("com.android.systemui"));
        // Keys ending in "/" are folder entries. framework-miui-res/res/drawable-xhdpi/ sits
        // inside the systemui zip, beside its drawable folder.
        assertTrue(systemUi.keySet().containsAll(List.of("theme_values.xml", "res/drawable-xxhdpi/",
                "framework-miui-res/res/drawable-xhdpi/")));
        assertTrue(unzip(theme.get("framework-miui-res")).containsKey("theme_values.xml"));
        // A successful build ends with the alert offering to install the theme.
        assertEquals(a.getString(R.string.install_built_theme), latestAlert());
    }

    @Test
    public void buildFailureShowsTheErrorDialog() throws Exception {
        MainActivity a = open("Gone");
        // The saved output folder was deleted since it was chosen.
        Prefs.putString("outUri", TestSupport.registerDocumentsProvider("MIUI/gone").toString());
        // Build fails here because the saved folder no longer exists.
        build(a);
        String text = latestAlert();
        // The alert reads error_happened, then " : ", then error text that must name
        // General.copyToOutDir, the step that failed.
        assertTrue(text, text.startsWith(a.getString(R.string.error_happened) + " : "));
        assertTrue(text, text.contains("General.copyToOutDir"));
    }

    @Test
    public void descriptionSavedIsInTheBuiltTheme() throws Exception {
        MainActivity a = open("Old");
        Prefs.putString("outUri", outputFolder());
        GridView grid = a.findViewById(R.id.sectionsGridView);
        // Menu position 0 is the description screen (edit_desc).
        grid.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        EditText title = a.findViewById(R.id.titleEditText);
        // The form opens filled with the opened theme's title.
        assertEquals("Old", title.getText().toString());
        title.setText("New title");
        ((EditText) a.findViewById(R.id.authorEditText)).setText("Me");
        ((EditText) a.findViewById(R.id.designerEditText)).setText("Her");
        ((EditText) a.findViewById(R.id.versionEditText)).setText("2.5");
        // Done saves behind its own progress dialog, and the edit menu returns only after further
        // looper passes, hence the wait.
        a.findViewById(R.id.doneButton).performClick();
        waitForProgress();
        TestSupport.idleUntil(() -> shown(a) instanceof EditFragment);

        build(a);
        // The file keeps the name of the theme as it was opened.
        Document description = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(built("Old").get("description.xml")));
        // The four edited fields must be in the built description, and uiVersion, which is not on
        // the form, must read 8.
        String[][] expected = {{"title", "New title"}, {"author", "Me"}, {"designer", "Her"}, {"version", "2.5"},
                {"uiVersion", "8"}};
        for (String[] element : expected) {
            // Only the first element of each tag name is compared.
            assertEquals(element[1], description.getElementsByTagName(element[0]).item(0).getTextContent());
        }
    }

    @Test
    public void builtThemeInstallsWhereTheThemeManagerTakesIt() throws Exception {
        MainActivity a = open("Inst");
        Prefs.putString("outUri", outputFolder());
        File mtz = new File(TestSupport.themeDir(), "Inst.mtz");
        // This is the folder Packer.userThemesDir() resolves to, with the title as the local ID,
        // so Packer can pack the installed theme from here.
        File installed = new File(Environment.getExternalStorageDirectory(), "MIUI/theme/.data/content/theme/Inst");
        build(a);
        // Before Install is pressed, isInstalled reports false for the built file.
        assertFalse(General.isInstalled(mtz));
        // The positive button of the install_built_theme alert installs the theme, and a toast
        // confirms it.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.theme_installed), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(installed, "description.xml").isFile());
        // com.android.systemui is a file in the installed folder, so nested theme parts are copied
        // as they are, not unpacked.
        assertTrue(new File(installed, "com.android.systemui").isFile());
        assertTrue(General.isInstalled(mtz));

        // An installed copy is kept unless overwrite.
        File mark = new File(installed, "mark");
        // The mark file shows whether the installed folder was replaced: it survives only if the
        // folder is left alone.
        assertTrue(mark.createNewFile());
        // With overwrite false, the existing installed folder is left untouched.
        General.installTheme(a, mtz, false);
        assertTrue(mark.exists());
        build(a);
        click(DialogInterface.BUTTON_POSITIVE);
        // Installing again from the post-build alert asks first. Its positive answer overwrites,
        // which removes mark and writes description.xml anew.
        assertEquals(a.getString(R.string.theme_already_installed), latestAlert());
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(mark.exists());
        assertTrue(new File(installed, "description.xml").isFile());
    }

    @Test
    public void listHelpersFollowTheirRules() {
        List<String> list = new ArrayList<>();
        // Duplicates are found case-sensitively; "drawable" in any spelling is never added.
        for (String s : new String[]{"icons", "icons", "Icons", "drawable", "DraWable"}) {
            General.addIfNotExisting(list, s);
        }
        // The second "icons" is a duplicate and is dropped. "Icons" differs in case and stays.
        // Both spellings of drawable are refused.
        assertEquals(List.of("icons", "Icons"), list);
        // Only the first occurrence goes; an absent string changes nothing.
        list.add("icons");
        General.deleteIfExisting(list, "icons");
        General.deleteIfExisting(list, "absent");
        // The list was [icons, Icons, icons]. Deleting removes only the first "icons", leaving
        // [Icons, icons], and "absent" changes nothing.
        assertEquals(List.of("Icons", "icons"), list);
    }

    @Test
    public void notificationColoursMergeKeepsOtherValuesOnEveryBuild() throws Exception {
        MainActivity a = open("Colours");
        Prefs.putString("outUri", outputFolder());
        // The static themeData is set directly, without the colours screen. editNotificationsColor
        // is the flag that makes Build merge the panel colours.
        MainActivity.themeData.editNotificationsColor = true;
        MainActivity.themeData.notificationsPanel.toggle_lable_color_p = "#ABCDEF";
        // The second build merges again into the values the first one left unpacked.
        for (int run = 0; run < 2; run++) {
            build(a);
            String values = new String(unzip(built("Colours").get("com.android.systemui")).get("theme_values.xml"));
            // status_bar_kept comes from the source theme and must survive the merge. The new
            // colour is written with an ff alpha prefix before the six hex digits.
            assertTrue(values, values.contains("<color name=\"status_bar_kept\">#ff123456</color>"));
            assertTrue(values, values.contains("<color name=\"toggle_lable_color_p\">#ffABCDEF</color>"));
            // With one panel field set, no colour in the file may read #ff000000.
            assertFalse(values, values.contains("#ff000000"));
            for (String once : new String[]{"window_translucent_status", "<MIUI_Theme_Values>", "toggle_lable_color_p"}) {
                // Deleting every occurrence shortens the text by exactly one copy's length only
                // when the string appears once. Two occurrences would shorten it by twice that
                // length.
                assertEquals(values, values.length() - once.length(), values.replace(once, "").length());
            }
            // The document is replaced, no copy beside it.
            assertFalse(new File(TestSupport.themeDir(), "Colours (1).mtz").exists());
        }
    }
}
