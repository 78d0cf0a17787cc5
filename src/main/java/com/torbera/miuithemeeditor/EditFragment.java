/*
 * Shows the opened theme's edit sections as a grid and opens the matching edit screen for the
 * tapped position through MainActivity.setFragment. Build on API 30+ first needs an output folder:
 * with no "outUri" saved, the document-tree picker runs, and its callback stores the grant and
 * starts the build. build runs General.process on a worker thread and reports through a
 * PausingHandler that the fragment pauses and resumes with its own lifecycle. After a successful
 * build, offerInstall checks whether the theme is already installed and installs it, with or
 * without overwrite, through the document path on API 30+ or the plain file path below it.
 */
package com.torbera.miuithemeeditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The edit menu of the opened theme: one grid item per edit screen, and Build, which runs
 * General.process and then offers to install the built theme.
 */
public class EditFragment extends Fragment {
    /**
     * Replaced by each build; the worker thread reads this field when it sends its messages.
     */
    private PausingHandler handler = null;
    /**
     * Set in onCreateView and used by the dialogs, toasts and build, so it is null before the view
     * exists.
     */
    Context context;
    /**
     * Shown by build and dismissed by handler messages 0 and 1, so it must be set before any of
     * them arrive.
     */
    ProgressDialog dialog;

    /**
     * On API 30+ the built theme is copied into a folder the user grants once; its tree Uri is
     * saved under "outUri" and the build starts right after.
     */
    private final ActivityResultLauncher<Uri> pickOutputFolder = registerForActivityResult(
            new ActivityResultContracts.OpenDocumentTree(), uri -> {
                // A cancelled picker gives null, and no build starts without a folder.
                if (uri == null) {
                    Toast.makeText(requireContext(), R.string.output_folder_needed, Toast.LENGTH_LONG).show();
                    return;
                }
                // The persisted read/write grant lets the saved Uri be reopened on later launches,
                // which the build and builtThemeDocument rely on.
                requireContext().getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Saved before build() because the Build button and builtThemeDocument read
                // "outUri" back from Prefs.
                Prefs.putString("outUri", uri.toString());
                build();
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_edit, container, false);
        // The cast below assumes the hosting activity is a MainActivity.
        context = getContext();
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.edit_theme));

        GridView sectionsGridView = v.findViewById(R.id.sectionsGridView);
        Button buildButton = v.findViewById(R.id.buildButton);

        // Positions follow the names and icons order below.
        sectionsGridView.setAdapter(new ApplicationsFragment.AppsAdapter(context,
                new int[]{R.string.edit_desc, R.string.apps, R.string.dynamic_icons, R.string.edit_icon_pack,
                        R.string.edit_incall_bg, R.string.edit_lock_screen, R.string.edit_notification_text_color},
                new int[]{R.drawable.section_description, R.drawable.section_apps, R.drawable.section_dynamic_icons,
                        R.drawable.section_icon_pack, R.drawable.section_incall_bg, R.drawable.section_lock_screen,
                        R.drawable.section_notification_colors}));
        sectionsGridView.setOnItemClickListener((parent, view, position, id) -> {
            Fragment fragment = null;
            // An unexpected position leaves fragment null, and that null is still passed to
            // setFragment.
            switch (position) {
                case 0:
                    fragment = new DescriptionFragment();
                    break;
                case 1:
                    fragment = new ApplicationsFragment();
                    break;
                case 2:
                    fragment = new DynamicIconsFragment();
                    break;
                case 3:
                    fragment = new IconsPacksFragment();
                    break;
                case 4:
                    fragment = new IncallBGFragment();
                    break;
                case 5:
                    fragment = new LockScreenFragment();
                    break;
                case 6:
                    fragment = new NotificationsColorsFragment();
                    break;
            }
            ((MainActivity) getActivity()).setFragment(fragment, true);
        });

        buildButton.setOnClickListener(view -> {
            // An empty "outUri" means no folder was granted yet; on the first Build on API 30+ the
            // picker opens and the build then runs from its callback. Below API 30 the build goes
            // straight ahead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Prefs.getString("outUri", "").isEmpty()) {
                // A null input opens the tree picker without a suggested starting folder.
                pickOutputFolder.launch(null);
            } else {
                build();
            }
        });

        return v;
    }

    /**
     * Runs General.process on a worker thread. Message codes: 0 closes the progress dialog and
     * offers to install, 1 closes it and shows msg.obj as an error, 2 appends msg.obj to the
     * "please wait" text.
     */
    void build() {
        // Created before the dialog and the thread, so the worker never sends through a missing
        // handler.
        handler = new PausingHandler() {
            @Override
            protected void processMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        dialog.dismiss();
                        offerInstall();
                        break;
                    case 1:
                        dialog.dismiss();
                        showError(msg.obj);
                        break;
                    case 2:
                        // Each progress message replaces the previous one: for obj "Packing icons"
                        // the dialog shows the please_wait text followed directly by "Packing
                        // icons".
                        dialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                        break;
                }
            }
        };
        // The dialog must exist before the worker thread starts, because every message touches it.
        dialog = ProgressDialog.show(context, context.getString(R.string.loading),
                context.getString(R.string.starting_process), true);
        // Read on the UI thread before the worker starts; the worker keeps this reference even if
        // the fragment detaches meanwhile.
        final FragmentActivity activity = getActivity();
        new Thread(() -> {
            try {
                new General().process(activity, handler);
                // Sent only when process returns without throwing.
                handler.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
                // Any Exception, runtime ones included, becomes message 1 with the full stack
                // trace as its text.
                handler.sendMessage(handler.obtainMessage(1, DataHelper.exceptionStacktraceToString(e)));
            }
        }).start();
    }

    void showError(Object text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The text reads as the error_happened string, " : ", then the given text; the dialog
        // can't be cancelled, and OK just closes it.
        builder.setMessage(context.getString(R.string.error_happened) + " : " + text)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok), (dialog, id) -> {
                });
        builder.create().show();
    }

    /**
     * Asks whether to install the theme just built, and whether to overwrite it when the theme
     * manager already has it.
     */
    void offerInstall() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.install_built_theme)
                .setCancelable(false)
                .setPositiveButton(R.string.install, (d, id) -> {
                    try {
                        // On API 30+ this throws FileNotFoundException when the built file is not
                        // in the granted folder; it is caught below as an IOException and shown as
                        // an error.
                        if (isBuiltThemeInstalled()) {
                            new AlertDialog.Builder(context)
                                    .setMessage(R.string.theme_already_installed)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.overwrite, (d2, id2) -> installBuiltTheme(true))
                                    .setNegativeButton(R.string.cancel, (d2, id2) -> {
                                    })
                                    .create().show();
                        } else {
                            // Nothing is installed yet under this theme, so no overwrite is
                            // needed.
                            installBuiltTheme(false);
                        }
                    } catch (IOException e) {
                        showError(DataHelper.exceptionStacktraceToString(e));
                    }
                })
                .setNegativeButton(R.string.cancel, (d, id) -> {
                });
        builder.create().show();
    }

    /**
     * Picks the same location by API level as the build used: the granted document folder on API
     * 30+, the output folder path below it.
     */
    boolean isBuiltThemeInstalled() throws FileNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return General.isInstalledApi30(context, builtThemeDocument());
        }
        return General.isInstalled(builtThemeFile());
    }

    /**
     * Failures end in an error dialog; the success toast appears only after the install call
     * returns.
     */
    void installBuiltTheme(boolean overwrite) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                General.installThemeApi30(context, builtThemeDocument(), overwrite);
            } else {
                General.installTheme(context, builtThemeFile(), overwrite);
            }
            Toast.makeText(context, R.string.theme_installed, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            showError(DataHelper.exceptionStacktraceToString(e));
        }
    }

    /**
     * Where process writes the theme below API 30.
     */
    File builtThemeFile() {
        // For an outPutFileName of "MyTheme" this is MyTheme.mtz inside outPutFolderPath.
        return new File(MainActivity.appData.outPutFolderPath, MainActivity.appData.outPutFileName + ".mtz");
    }

    /**
     * Where process copies the theme on API 30+: the "outUri" folder.
     */
    DocumentFile builtThemeDocument() throws FileNotFoundException {
        String name = MainActivity.appData.outPutFileName + ".mtz";
        // findFile looks only among the direct children of the granted folder, matching by display
        // name.
        DocumentFile theme = DocumentFile.fromTreeUri(context, Uri.parse(Prefs.getString("outUri", ""))).findFile(name);
        if (theme == null) {
            throw new FileNotFoundException(name);
        }
        return theme;
    }

    @Override
    public void onPause() {
        // The handler exists only once a build has started.
        if (handler != null)
            handler.pause();
        // The handler is paused before the fragment's own pause runs.
        super.onPause();
    }

    @Override
    public void onResume() {
        // The handler is resumed only after the fragment has resumed, so its messages reach a live
        // dialog.
        super.onResume();
        if (handler != null)
            handler.resume();
    }
}
