/*
 * Drives the app in Robolectric from launch through theme selection: the start-up progress texts,
 * the UI-version dialog, the theme grid, the Browse path, opening a chosen theme for editing, and
 * the scanner and message handler beneath them. Most tests begin at TestSupport.startBehindCheck,
 * which leaves SelectFragment showing with fresh static state. The helpers at the end place theme
 * files or installed-theme folders before that, and read the shown fragment from the container.
 * General.themesPreviewList and AppData.miuiVer are static and outlive a test, so tests that
 * launch set them first. Worker threads post to the main looper, so tests idle it before checking
 * results.
 */
package com.torbera.miuithemeeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nononsenseapps.filepicker.Utils;
import com.torbera.miuithemeeditor.theme.Packer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Start-up and theme selection, end to end, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectTest {

    @Test
    public void loadingShowsProgressThenSelect() {
        // The signing check fails on this certificate. Robolectric only records the kill, so
        // loading goes on and the kill can be asserted later.
        TestSupport.standInCertificate();
        // Cleared so that a list left by an earlier test in the same JVM does not carry over.
        General.themesPreviewList = null;
        // A known UI version, so SelectFragment shows no version dialog; firstSelectAsksUiVersion
        // uses -1 for the opposite case.
        AppData.miuiVer = 9.5f;
        // Only create() runs here, so the callbacks below are registered before LoadingFragment's
        // view exists.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
        MainActivity a = controller.get();
        List<String> shown = new ArrayList<>();
        // The false flag limits the callbacks to fragments of this manager, not their children.
        a.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (!(f instanceof LoadingFragment)) {
                    return;
                }
                ((TextView) v.findViewById(R.id.txtLoading1)).addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void afterTextChanged(Editable s) {
                        // Records each text set on the loading label, in order, as the worker
                        // reports its steps.
                        shown.add(s.toString());
                    }
                });
            }
        }, false);
        controller.start().postCreate(null).resume().visible();
        // The check has run and asked for the kill, yet the activity keeps going under
        // Robolectric.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The worker's last step replaces LoadingFragment with SelectFragment; waiting for that
        // means every text has been set.
        TestSupport.idleUntil(() -> current(a) instanceof SelectFragment);
        // Compares the whole list, so an extra, repeated or reordered step fails the test.
        assertEquals(List.of(a.getString(R.string.init_creating_folders), a.getString(R.string.init_loading_themes),
                a.getString(R.string.init_done)), shown);
    }

    @Test
    public void firstSelectAsksUiVersion() throws Exception {
        MainActivity a = TestSupport.startBehindCheck();
        // -1 marks the version as unset, so showing SelectFragment opens the version dialog.
        AppData.miuiVer = -1;
        showSelect(a);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ((Spinner) dialog.findViewById(R.id.ui_version_spinner)).setSelection(1);
        // Spinner position 1 is expected to store 9.4 once Done is pressed.
        dialog.findViewById(R.id.doneButton).performClick();
        assertEquals(9.4f, AppData.miuiVer, 0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pickListsThemesAndNamesChoice() throws Exception {
        // Two theme files plus one installed theme, so both sources appear in one list: files
        // first, then installed.
        theme("a.mtz", "Alpha");
        theme("b.mtz", "Beta");
        install("1234", "Gamma");
        MainActivity a = TestSupport.startBehindCheck();
        SelectFragment f = current(a);
        GridView grid = openGrid(f);
        assertEquals(List.of("Alpha", "Beta", "Gamma"), names(General.themesPreviewList));
        // Grid children exist only after layout, which the idling brings about.
        TestSupport.idleUntil(() -> grid.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            View item = grid.getChildAt(i);
            assertEquals(names(General.themesPreviewList).get(i),
                    ((TextView) item.findViewById(R.id.themeTextView)).getText().toString());
            ImageView picture = item.findViewById(R.id.themeImageView);
            // Each thumbnail may be set after the title, so each one is waited for separately.
            TestSupport.idleUntil(() -> picture.getDrawable() != null);
        }
        // Clicking position 1 names that theme in the fragment's text view; for example, Beta
        // here.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertEquals("Beta", f.themeTextView.getText().toString());

        // Saved, and read back on the next launch instead of scanning again.
        assertEquals(List.of("Alpha", "Beta", "Gamma"),
                names(Prefs.getThemePreviewList("General.themesPreviewList", "")));
        // With a.mtz gone, a fresh scan would drop Alpha. Seeing Alpha below proves the list was
        // read back from preferences.
        new File(TestSupport.themeDir(), "a.mtz").delete();
        General.themesPreviewList = null;
        showSelect(a);
        assertEquals(List.of("Alpha", "Beta", "Gamma"), names(General.themesPreviewList));
    }

    @Test
    public void noThemesAndNoChoiceGiveNotices() throws Exception {
        MainActivity a = TestSupport.startBehindCheck();
        SelectFragment f = current(a);
        // With no themes, Pick shows a notice instead of the grid.
        f.getView().findViewById(R.id.pickButton).performClick();
        assertEquals(a.getString(R.string.cant_find_themes),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Start with nothing chosen also gives a notice.
        f.getView().findViewById(R.id.startButton).performClick();
        assertEquals(a.getString(R.string.not_valid_theme),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After idling, the app must still be on SelectFragment, not on the editor.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(a) instanceof SelectFragment);
    }

    @Test
    public void browseCopiesPickedFileIntoCache() throws Exception {
        MainActivity a = TestSupport.startBehindCheck();
        // Without the provider the document Uri below could not be resolved or read.
        TestSupport.registerDocumentsProvider("Download");
        File picked = TestSupport.makeTheme(new File(Environment.getExternalStorageDirectory(), "Download/c.mtz"), "Cee");
        SelectFragment f = current(a);
        f.getView().findViewById(R.id.browseButton).performClick();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        // A cancelled pick leaves the choice empty.
        shadowOf(a).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals("", f.themeTextView.getText().toString());

        f.getView().findViewById(R.id.browseButton).performClick();
        asked = shadowOf(a).getNextStartedActivityForResult().intent;
        // The document Uri of Download/c.mtz stands for what the system picker returns. The app
        // copies it into the cache directory under its own name, checked byte for byte.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildDocumentUri(TestSupport.DOCUMENTS_AUTHORITY, "primary:Download/c.mtz")));
        assertEquals("c.mtz", f.themeTextView.getText().toString());
        assertArrayEquals(Files.readAllBytes(picked.toPath()),
                Files.readAllBytes(new File(a.getCacheDir(), "c.mtz").toPath()));

        // Below API 30 the app's file picker gives the file instead, started as SelectFragment does.
        File other = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        // A file that is not .mtz, which the picker must leave out of its list.
        Files.writeString(other.toPath(), "not a theme");
        Files.copy(picked.toPath(), new File(other.getParentFile(), "d.mtz").toPath());
        // The extras match those SelectFragment sets, so the picker behaves as it does when the
        // app starts it.
        Intent start = new Intent(a, FilePickers.themefilePickerActivity.class)
                .putExtra("android.intent.extra.ALLOW_MULTIPLE", false)
                .putExtra("nononsense.intent.ALLOW_CREATE_DIR", false)
                .putExtra("nononsense.intent.MODE", 0)
                .putExtra("nononsense.intent.START_PATH", other.getParent());
        Activity picker = Robolectric.buildActivity(FilePickers.themefilePickerActivity.class, start).setup().get();
        // The picker's list is the first child of the content view.
        ListView list = (ListView) picker.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i));
        }
        assertFalse(rows.contains("notes.txt"));
        // Clicks the d.mtz row by position; no row view is needed.
        list.performItemClick(null, rows.indexOf("d.mtz"), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result Uri must map back to the file that was clicked.
        assertEquals(new File(other.getParentFile(), "d.mtz"),
                Utils.getFileForUri(shadowOf(picker).getResultIntent().getData()));
    }

    @Test
    public void startOpensChosenThemeForEditing() throws Exception {
        // One theme file and one installed theme, picked in turn with the same data directory.
        theme("a.mtz", "Alpha");
        install("1234", "Gamma");
        MainActivity a = TestSupport.startBehindCheck();
        // Read before the first pick; both opens use this same directory.
        File dir = MainActivity.appData.getSelectedThemeDataDir(a);
        pickAndStart(a, 0, "Alpha");
        // Opening Alpha unpacks its archive: the jpg preview and the icons entry, which stays a
        // file.
        assertTrue(new File(dir, "preview/preview_lockscreen_0.jpg").isFile());
        assertTrue(new File(dir, "icons").isFile());

        showSelect(a);
        // Gamma is installed, so it is first packed into packed theme/Gamma.mtz and then opened.
        // Its png preview replaces the jpg, so the directory was cleared before unpacking.
        pickAndStart(a, 1, "Gamma");
        assertTrue(new File(MainActivity.appData.getMainDir(a), "packed theme/Gamma.mtz").isFile());
        assertTrue(new File(dir, "preview/preview_lockscreen_0.png").isFile());
        assertFalse(new File(dir, "preview/preview_lockscreen_0.jpg").exists());
    }

    @Test
    public void pausingHandlerKeepsMessagesWhilePaused() {
        List<Object> got = new ArrayList<>();
        // Records each delivered message's object, in order.
        PausingHandler handler = new PausingHandler() {
            @Override
            protected void processMessage(Message msg) {
                got.add(msg.obj);
            }
        };
        // While paused, sent messages are held back and not delivered.
        handler.pause();
        handler.sendMessage(handler.obtainMessage(0, "a"));
        handler.sendMessage(handler.obtainMessage(2, "b"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), got);
        // resume delivers the held messages at once, in sending order, without idling the looper.
        handler.resume();
        assertEquals(List.of("a", "b"), got);
        // Once resumed, messages go through the looper again and arrive after idling.
        handler.sendMessage(handler.obtainMessage(1, "c"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("a", "b", "c"), got);
    }

    @Test
    public void scanFindsThemesAndSkipsTheRest() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Prefs.init(app);
        // With nothing saved, the saved list reads back as null.
        assertNull(Prefs.getThemePreviewList("General.themesPreviewList", ""));
        // General.reset saves the list it found, null when nothing was saved.
        Prefs.putObjectGson("General.themesPreviewList", null);
        assertNull(Prefs.getThemePreviewList("General.themesPreviewList", ""));

        // A fresh AppData gives the default folders that themeDir and userThemesDir point at.
        MainActivity.appData = new AppData(app);
        theme("a.mtz", "Alpha");
        // An upper-case extension still counts. Its listed name drops the extension, giving "b".
        try (FileOutputStream out = new FileOutputStream(new File(TestSupport.themeDir(), "b.MTZ"))) {
            out.write(TestSupport.zip(Map.of("preview/preview_lockscreen_0.png", TestSupport.png(Color.RED, 4, 4))));
        }
        // A file of another type and a directory named like a theme are both skipped.
        Files.writeString(new File(TestSupport.themeDir(), "notes.txt").toPath(), "not a theme");
        new File(TestSupport.themeDir(), "x.mtz").mkdirs();
        install("1234", "Gamma");
        // An installed folder without description.xml is listed by its folder name, with no
        // preview (checked below).
        new File(Packer.userThemesDir(), "5678").mkdirs();
        // A stray file among the installed folders is skipped.
        Files.writeString(new File(Packer.userThemesDir(), "stray.txt").toPath(), "");
        // The granted folder is the theme folder itself: its files are not listed twice.
        Prefs.putString("outUri", TestSupport.registerDocumentsProvider("MIUI/theme").toString());

        Initializer.initThemes(app, null);
        List<ThemesPreview> list = General.themesPreviewList;
        // Expected order: theme files first, then installed folders, each listed once.
        assertEquals(List.of("Alpha", "b", "Gamma", "5678"), names(list));
        assertEquals(new File(TestSupport.themeDir(), "b.MTZ"), list.get(1).getMtzFile());
        assertTrue(list.get(1).getPreviewImg().isFile());
        ThemesPreview user = list.get(2);
        // Installed themes are flagged as installed, not system, and on the SD card.
        assertTrue(user.isInstalled() && !user.isSystem() && user.isSDCard());
        assertEquals("1234", user.getLocalID());
        assertNull(list.get(3).getPreviewImg());

        // Missing folders give an empty list.
        MainActivity.appData.outPutFolderPath = new File(TestSupport.themeDir(), "missing");
        DataHelper.deleteFile(Packer.userThemesDir());
        Prefs.putString("outUri", "");
        Initializer.initThemes(app, null);
        // The result is an empty list, not null.
        assertEquals(List.of(), General.themesPreviewList);
    }

    @SuppressWarnings("unchecked")
    private static <T> T current(MainActivity a) {
        // The caller's target type decides T, so a wrong expectation fails with ClassCastException
        // at the call site.
        return (T) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void showSelect(MainActivity a) {
        a.setFragment(new SelectFragment(), false);
        // Idling commits the fragment transaction, so the new fragment's view exists on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GridView openGrid(SelectFragment f) {
        f.getView().findViewById(R.id.pickButton).performClick();
        // The grid is the custom view of the dialog that Pick opens.
        return (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /**
     * Picks the theme at position, presses Start and waits for the theme to be opened.
     */
    private static void pickAndStart(MainActivity a, int position, String title) {
        SelectFragment f = current(a);
        // Chooses by position in the grid, in the scanned list's order.
        openGrid(f).performItemClick(null, position, 0);
        f.getView().findViewById(R.id.startButton).performClick();
        // The latest dialog is the progress that Start shows. Waiting for it to close means the
        // theme has been opened.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.idleUntil(() -> !progress.isShowing());
        assertEquals(title, MainActivity.appData.outPutFileName);
        assertEquals(title, MainActivity.description.getTitle());
        assertTrue(current(a) instanceof EditFragment);
    }

    private static void theme(String name, String title) throws IOException {
        TestSupport.makeTheme(new File(TestSupport.themeDir(), name), title);
    }

    private static void install(String localID, String title) throws IOException {
        // Mirrors an installed theme: a folder named by its local ID with description.xml and a
        // png preview.
        File dir = new File(Packer.userThemesDir(), localID);
        new File(dir, "preview").mkdirs();
        Files.writeString(new File(dir, "description.xml").toPath(), TestSupport.description(title));
        Files.write(new File(dir, "preview/preview_lockscreen_0.png").toPath(), TestSupport.png(Color.RED, 8, 8));
    }

    private static List<String> names(List<ThemesPreview> list) {
        // Names in list order; a null list throws NullPointerException here.
        return list.stream().map(ThemesPreview::getName).collect(Collectors.toList());
    }
}
