/*
 * Lets the user choose a MIUI theme, either from the theme list shown in a grid dialog or from an
 * .mtz file picked from storage, and then prepares it for editing. onCreateView restores the last
 * choice from MainActivity.appData, loads or rebuilds the shared General.themesPreviewList, and
 * wires the three buttons. The pick paths only set mtzFile, or localID with isystem and isSDCard.
 * onStartButtonClick then turns that state into MainActivity.appData.themeFile on a worker thread,
 * extracts it into the selected-theme data directory, and moves on to EditFragment. Worker threads
 * talk back through the shared handler field using message codes 0 (done), 1 (error with stack
 * trace) and 2 (progress text).
 */
package com.torbera.miuithemeeditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.torbera.SevenZip.SevenZip;
import com.torbera.miuithemeeditor.helpers.CopyHelper;
import com.torbera.miuithemeeditor.theme.Packer;
import com.nononsenseapps.filepicker.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Fragment whose fields hold the current selection: mtzFile for a file-based theme, or localID
 * with isystem and isSDCard for an installed one. onStartButtonClick reads whichever of these is
 * set.
 */
public class SelectFragment extends Fragment
{
    private final static int REQUEST_PICK_THEME = 100;
    /**
     * Cached from getActivity() in onCreateView and cast to MainActivity throughout, so the
     * fragment must be hosted by MainActivity.
     */
    FragmentActivity activity;
    Context context;
    /**
     * Shared between the theme grid dialog and the progress dialogs. Each flow overwrites it, and
     * the grid click and cancel handlers set it back to null after dismissing.
     */
    AlertDialog dialog = null;
    TextView themeTextView;
    ThemesAdapter themesAdapter;
    /**
     * Non-null only when an installed theme was picked. onStartButtonClick then packs that theme
     * instead of using mtzFile.
     */
    String localID = null;
    String title = null;
    /**
     * File-based selection. It is set to null when an installed theme is chosen, which sends
     * onStartButtonClick into its packing branch.
     */
    File mtzFile = null;
    Boolean isystem = false;
    Boolean isSDCard = false;
    /**
     * Reassigned by each background task so that the worker thread it starts posts to a matching
     * processMessage switch.
     */
    private PausingHandler handler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        ((MainActivity) activity).setTitle(getResources().getString(R.string.select_theme));
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_select, container, false);

        // Starts loading the interstitial early so it may already be ready when onStartButtonClick
        // checks startInterstitial.
        if (((MainActivity) activity).startInterstitial == null) {
            ((MainActivity) activity).loadStartInterstitial();
        }

        // Restores the selection saved in appData by the installed-theme branch of the grid click,
        // so it survives recreating the fragment.
        isystem = MainActivity.appData.SelectedIsystem;
        localID = MainActivity.appData.selectedLocalID;
        title = MainActivity.appData.SelectedTitle;
        mtzFile = MainActivity.appData.SelectedMtzFile;

        themeTextView = linearLayout.findViewById(R.id.themeTextView);
        Button pickButton = linearLayout.findViewById(R.id.pickButton);
        Button browseButton = linearLayout.findViewById(R.id.browseButton);
        Button startButton = linearLayout.findViewById(R.id.startButton);

        context = getContext();

        // Copies the picked theme into the cache directory
        ActivityResultLauncher<String> startActivityAPI30 = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri == null) {
                return;
            }
            DocumentFile inp = DocumentFile.fromSingleUri(getContext(), uri);
            // Wrapping the display name in File and taking getName keeps only its last path part,
            // so the copy cannot land outside the cache directory.
            String fileName = new File(inp.getName()).getName();
            // An empty name, "." or ".." would name the cache directory itself or its parent
            // rather than a file, so the pick is ignored.
            if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                return;
            }
            // mtzFile and the label take this name only once the copy is complete; a failed copy
            // is removed and reported, and the earlier choice stays.
            File outFile = new File(getContext().getCacheDir(), fileName);
            // A leftover file with the same name is deleted first, so a failed copy cannot leave
            // old bytes behind under the new name.
            if (outFile.exists()) {
                outFile.delete();
            }

            try (InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
                 FileOutputStream outputStream = new FileOutputStream(outFile)) {
                // Copies in chunks of 1 MiB (1048576 bytes). The loop writes only the read count,
                // so a final partial chunk of, say, 300 bytes writes exactly 300.
                byte[] buffer = new byte[1024 * 1024];
                int read;
                while ((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
            } catch (IOException e) {
                e.printStackTrace();
                outFile.delete();
                Toast.makeText(context, R.string.error_happened, Toast.LENGTH_LONG).show();
                return;
            }
            mtzFile = outFile;
            themeTextView.setText(mtzFile.getName());
        });

        // Used below Android 11, where the file picker activity returns a file Uri that
        // Utils.getFileForUri turns into a path. The file is then copied the same way into the
        // cache directory.
        ActivityResultLauncher<Intent> startActivityBelowAPI30 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result == null) {
                return;
            }
            // A cancelled picker gives a result code other than RESULT_OK or no data, and the
            // current selection is left untouched.
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                Intent data = result.getData();
                if (data.getData() == null) {
                    return;
                }
                File inputFile = Utils.getFileForUri(data.getData());
                File outFile = new File(getContext().getCacheDir(), inputFile.getName());
                if (outFile.exists()) {
                    outFile.delete();
                }
                // As above, a failed copy is removed and reported, and the earlier choice stays.
                try (InputStream inputStream = new FileInputStream(inputFile);
                     FileOutputStream outputStream = new FileOutputStream(outFile)) {
                    byte[] buffer = new byte[1024 * 1024];
                    int read;
                    while ((read = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    outFile.delete();
                    Toast.makeText(context, R.string.error_happened, Toast.LENGTH_LONG).show();
                    return;
                }
                mtzFile = outFile;
                themeTextView.setText(mtzFile.getName());
            }
        });

        // General.themesPreviewList is static, so the cached list from Prefs is read at most once
        // per process while it stays non-null.
        if (General.themesPreviewList == null) {
            General.themesPreviewList = Prefs.getThemePreviewList("General.themesPreviewList", "");
        }
        // Still null after the Prefs read means nothing was cached, so the list is rebuilt on a
        // worker thread behind a progress dialog.
        if (General.themesPreviewList == null) {
            handler = new PausingHandler() {
                @Override
                protected void processMessage(Message msg) {
                    // Code 0 means the rebuild finished and only closes the progress dialog. Code
                    // 1 also shows the error text passed in msg.obj in a non-cancelable alert.
                    switch (msg.what) {
                        case 0: {
                            dialog.dismiss();
                            break;
                        }
                        case 1: {
                            dialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj)
                                    .setCancelable(false)
                                    .setPositiveButton(context.getString(R.string.ok),
                                            (dialog, id) -> {
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                            break;
                        }
                    }
                }
            };
            // Kill the process if the app is not signed with the expected certificate
            try {
                // Only the first signer is checked, in its toCharsString hex form, compared
                // without regard to case. A NameNotFoundException for the app's own package ends
                // the process too.
                @SuppressLint("PackageManagerGetSignatures") PackageInfo pInfo
                        = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                String sig = pInfo.signatures[0].toCharsString();

                if (!sig.equalsIgnoreCase("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb")) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            } catch (PackageManager.NameNotFoundException e) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            // Indeterminate progress dialog stored in the shared dialog field, so that message 0
            // or 1 from the worker can dismiss it.
            dialog = ProgressDialog.show(context, context.getString(R.string.loading),
                    context.getString(R.string.reloading_theme), true);
            new Thread(() -> {
                try {
                    Initializer.initThemes(context, handler);
                    // Saves the list as it stands after initThemes under the same key read above,
                    // so the next launch can skip the rebuild.
                    Prefs.putObjectGson("General.themesPreviewList", General.themesPreviewList);
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The full stack trace text goes out as msg.obj and becomes part of the error
                    // alert.
                    handler.sendMessage(handler.obtainMessage(1, DataHelper.exceptionStacktraceToString(e)));
                }
            }).start();
        }

        // A theme file already set in appData takes priority over the restored SelectedMtzFile,
        // but only if it still exists on disk. The label shows its name without the extension.
        if (MainActivity.appData.themeFile != null) {
            if (MainActivity.appData.themeFile.exists()) {
                themeTextView.setText(DataHelper.removeExt(MainActivity.appData.themeFile.getName()));
                mtzFile = MainActivity.appData.themeFile;
            }
        }

        pickButton.setOnClickListener(v -> {
            // A new adapter is built on every click, so the grid reflects
            // General.themesPreviewList at that moment, or the cached Prefs copy if the static
            // list is null.
            themesAdapter = new ThemesAdapter(context);
            // With no themes to show, a message is displayed and no grid dialog is built.
            if (themesAdapter.getCount() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.cant_find_themes)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok,
                                (dialog, id) -> {
                                });
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }

            GridView gridView = new GridView(getContext());
            gridView.setAdapter(themesAdapter);
            // Converts 96 dp to pixels for the current density (96 px at density 1.0, 288 px at
            // 3.0). AUTO_FIT then fits as many columns as the dialog width allows.
            gridView.setColumnWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    96, getResources().getDisplayMetrics()));
            gridView.setNumColumns(GridView.AUTO_FIT);
            gridView.setHorizontalSpacing(10);
            gridView.setVerticalSpacing(10);

            gridView.setOnItemClickListener((parent, view, position, id) -> {
                ThemesPreview themesPreview = themesAdapter.getItem(position);
                // A theme that is not installed is handled as a file: mtzFile is taken from the
                // preview and localID is cleared, so the start step uses the file directly.
                if (!themesPreview.isInstalled()) {
                    mtzFile = themesAdapter.getItem(position).getMtzFile();
                    localID = null;
                    title = themesAdapter.getItem(position).getName();
                    isystem = false;
                    isSDCard = themesAdapter.getItem(position).isSDCard();

                    // Picking a file other than the one already in appData.themeFile replaces
                    // MainActivity.themeData, so edit state from the previous theme is not carried
                    // over. Picking the same file keeps it.
                    if (MainActivity.appData.themeFile != null) {
                        if (!MainActivity.appData.themeFile.getAbsolutePath().equals(themesAdapter.getItem(position).getMtzFile().getAbsolutePath())) {
                            MainActivity.themeData = new ThemeData();
                        }
                    }
                    themeTextView.setText(title);
                } else if (themesPreview.isInstalled()) {
                    mtzFile = null;
                    localID = themesAdapter.getItem(position).getLocalID();
                    isystem = themesAdapter.getItem(position).isSystem();
                    title = themesAdapter.getItem(position).getName();
                    isSDCard = themesAdapter.getItem(position).isSDCard();
                    MainActivity.appData.SelectedIsystem = isystem;
                    MainActivity.appData.selectedLocalID = localID;
                    MainActivity.appData.SelectedTitle = title;
                    MainActivity.appData.SelectedMtzFile = mtzFile;
                    themeTextView.setText(title);
                }
                // Closes the grid dialog after a pick. Clearing the shared field keeps a later
                // dismiss from reaching this closed dialog.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.select_theme);
            builder.setView(gridView);
            builder.setNegativeButton(R.string.cancel, (di, which) -> {
                di.dismiss();
                dialog = null;
            });
            // builder.show creates and shows the dialog in one call, and the returned instance is
            // kept so the item click can dismiss it.
            dialog = builder.show();
        });

        browseButton.setOnClickListener(v -> {
            // Android 11 (API 30, R) and later use the system content picker filtered to
            // application/octet-stream. Older versions open the file picker activity at the
            // external storage root, allowing one file and no new folders.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startActivityAPI30.launch("application/octet-stream");
            } else {
                Intent i = new Intent(activity, FilePickers.themefilePickerActivity.class);
                i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                i.putExtra("nononsense.intent.MODE", 0);
                i.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getAbsolutePath());
                startActivityBelowAPI30.launch(i);
            }
        });

        startButton.setOnClickListener(this::onStartButtonClick);

        // -1 means no UI version has been chosen yet. A non-cancelable dialog makes the user pick
        // one before going further, and only the Done button closes it.
        if (AppData.miuiVer == -1) {
            Dialog uiVerDialog = new Dialog(context);
            uiVerDialog.setContentView(R.layout.ui_version_dialog);
            uiVerDialog.setTitle(context.getResources().getString(R.string.ui_version));
            uiVerDialog.setCancelable(false);

            BaseAdapter spinnerAdapter = new BaseAdapter() {
                // Spinner position 0 maps to 9.5 and position 1 to 9.4 in the Done handler below,
                // so this order must match those cases.
                final String[] vers = new String[]{"9.5.+ or later", "9.4.- or earlier"};

                @Override
                public int getCount() {
                    return vers.length;
                }

                @Override
                public Object getItem(int position) {
                    return vers[position];
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Recycled rows are reused as TextViews. New rows are 50 dp tall with centered
                    // 20 dp text.
                    TextView txt = (TextView) convertView;
                    if (txt == null) {
                        txt = new TextView(parent.getContext());
                        txt.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                                        parent.getContext().getResources().getDisplayMetrics())));
                        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        txt.setGravity(Gravity.CENTER);
                    }
                    txt.setText(vers[position]);
                    return txt;
                }
            };

            Spinner spinner = uiVerDialog.findViewById(R.id.ui_version_spinner);
            Button doneButton = uiVerDialog.findViewById(R.id.doneButton);

            spinner.setAdapter(spinnerAdapter);
            // Preselects the first entry, so pressing Done without touching the spinner stores
            // 9.5.
            spinner.setSelection(0);
            // Kill the process if the app is not signed with the expected certificate
            try {
                @SuppressLint("PackageManagerGetSignatures") PackageInfo pInfo
                        = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                String sig = pInfo.signatures[0].toCharsString();
                if (!sig.equalsIgnoreCase("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb")) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            } catch (PackageManager.NameNotFoundException e) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            doneButton.setOnClickListener(v -> {
                // Writes the static AppData.miuiVer. Once it is no longer -1, this dialog is not
                // shown again while that value stays.
                switch (spinner.getSelectedItemPosition()) {
                    case 0: {
                        AppData.miuiVer = 9.5f;
                        break;
                    }
                    case 1: {
                        AppData.miuiVer = 9.4f;
                        break;
                    }
                }
                uiVerDialog.dismiss();
            });
            uiVerDialog.show();
        }
        return linearLayout;
    }

    /**
     * Needs either an existing mtzFile or a localID. It starts the theme preparation on a worker
     * thread and then, without waiting for that thread, shows the interstitial or switches to
     * EditFragment.
     */
    void onStartButtonClick(View view) {
        // Example: a file picked earlier and later deleted, with no installed theme selected,
        // fails the exists check and only shows the invalid-theme message.
        if ((mtzFile == null || !mtzFile.exists()) && localID == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.not_valid_theme)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            (dialog, id) -> {
                            });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }
        handler = new PausingHandler() {
            @Override
            protected void processMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        dialog.dismiss();
                        break;
                    }
                    case 1: {
                        dialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj)
                                .setCancelable(false)
                                .setPositiveButton(context.getString(R.string.ok),
                                        (dialog, id) -> {
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        break;
                    }
                    // Code 2 adds progress text from msg.obj to the please-wait message of the
                    // open progress dialog. Codes 0 and 1 match the theme-list handler.
                    case 2: {
                        dialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                        break;
                    }
                }
            }
        };
        dialog = ProgressDialog.show(context, context.getString(R.string.loading),
                context.getString(R.string.starting_process), true);
        new Thread(() -> {
            try {
                // A readable mtzFile is used as is. Otherwise, on Android 11 and later, a file of
                // the same name in the output folder granted via Prefs "outUri" is copied into
                // temp_theme.mtz.
                if (mtzFile != null) {
                    if (mtzFile.exists() && mtzFile.canRead()) {
                        MainActivity.appData.themeFile = mtzFile;
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // Copy the theme from the granted output folder into a temp file
                            if (!Prefs.getString("outUri", "").isEmpty()) {
                                DocumentFile dir = DocumentFile.fromTreeUri(context, Uri.parse(Prefs.getString("outUri", "")));
                                context.getContentResolver().getPersistedUriPermissions();
                                if (dir != null) {
                                    // The folder must exist and be both readable and writable
                                    // before it is searched for a file named like mtzFile.
                                    if (dir.exists() && dir.canRead() && dir.canWrite()) {
                                        DocumentFile themeInDir = dir.findFile(mtzFile.getName());
                                        if (themeInDir != null) {
                                            if (themeInDir.exists() && themeInDir.canRead()) {
                                                // An old temp_theme.mtz is removed first, so the
                                                // copy starts from an empty file.
                                                if (new File(MainActivity.appData.getTempDir(context), "temp_theme.mtz").exists()) {
                                                    new File(MainActivity.appData.getTempDir(context), "temp_theme.mtz").delete();
                                                }
                                                CopyHelper.documentFileToFile(context, themeInDir,
                                                        new File(MainActivity.appData.getTempDir(context), "temp_theme.mtz"));
                                            }
                                        }
                                    }
                                }
                            }
                            // The theme file points at temp_theme.mtz whether or not the copy
                            // above ran, so a missing file shows up at extraction and ends in the
                            // message-1 error path.
                            MainActivity.appData.themeFile = new File(MainActivity.appData.getTempDir(context), "temp_theme.mtz");
                        } else {
                            MainActivity.appData.themeFile = mtzFile;
                        }
                    }
                } else {
                    // An installed theme, identified by localID, is packed into a fresh "packed
                    // theme" directory as title plus ".mtz". A theme titled Dark, for example,
                    // becomes packed theme/Dark.mtz.
                    File packedTheme = new File(MainActivity.appData.getMainDir(context), "packed theme");
                    DataHelper.resetDir(packedTheme);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Android 11 and later use packAPI30, older versions use pack. Both take
                        // the same arguments, including the system and SD card flags saved at
                        // selection.
                        Packer.packAPI30(getContext(), localID, isystem, new File(packedTheme, title + ".mtz"), isSDCard);
                    } else {
                        Packer.pack(getContext(), localID, isystem, new File(packedTheme, title + ".mtz"), isSDCard);
                    }
                    MainActivity.appData.themeFile = new File(packedTheme, title + ".mtz");
                }

                // Both data directories are reset before extraction, so files from a previously
                // selected theme cannot mix with the new one.
                DataHelper.resetDir(MainActivity.appData.getSelectedThemeDataDir(context));
                DataHelper.resetDir(MainActivity.appData.getSelectedThemeTempDataDir(context));

                // SevenZip unpacks the resolved .mtz into the selected-theme data directory that
                // the later steps read from.
                new SevenZip().extract(MainActivity.appData.themeFile, MainActivity.appData.getSelectedThemeDataDir(context));
                // The temp directory is reset only after extraction, because themeFile may be
                // temp_theme.mtz in that same directory.
                DataHelper.resetDir(MainActivity.appData.getTempDir(context));

                // The description must be read before its title can be used. themeData is rebuilt
                // for the newly extracted theme, and the title becomes the default output file
                // name.
                ThemeXMLHelper.readDescription(context);
                MainActivity.themeData = new ThemeData();
                MainActivity.appData.outPutFileName = MainActivity.description.getTitle();
                handler.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendMessage(handler.obtainMessage(1, DataHelper.exceptionStacktraceToString(e)));
            }
        }).start();
        // This runs on the UI thread while the worker may still be extracting. The interstitial is
        // shown only when it is loaded and ads are not disabled. Otherwise EditFragment is set
        // directly.
        if (((MainActivity) activity).startInterstitial != null && !AppData.isAdsDisabled) {
            ((MainActivity) activity).startInterstitial.show(activity);
        } else {
            ((MainActivity) activity).setFragment(new EditFragment(), true);
        }
    }

    /**
     * Grid adapter backed by the static General.themesPreviewList. Every method reloads the list
     * from the cached Prefs copy if its reference is null.
     */
    static class ThemesAdapter extends BaseAdapter {
        private final Context context;
        List<ThemesPreview> themesPreviewList;

        /**
         * The list is shared with General instead of copied, so any change to
         * General.themesPreviewList before this point is what the grid shows.
         */
        ThemesAdapter(Context context) {
            this.context = context;
            if (General.themesPreviewList == null) {
                General.themesPreviewList = Prefs.getThemePreviewList("General.themesPreviewList", "");
            }
            themesPreviewList = General.themesPreviewList;
        }

        @Override
        public int getCount() {
            if (themesPreviewList == null) {
                themesPreviewList = Prefs.getThemePreviewList("General.themesPreviewList", "");
            }
            return themesPreviewList.size();
        }

        @Override
        public ThemesPreview getItem(int position) {
            if (themesPreviewList == null) {
                themesPreviewList = Prefs.getThemePreviewList("General.themesPreviewList", "");
            }
            return themesPreviewList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are not used by the grid click, which looks items up by position, so every
            // item returns 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (themesPreviewList == null) {
                themesPreviewList = Prefs.getThemePreviewList("General.themesPreviewList", "");
            }
            // Reuses the recycled view when given one and inflates theme_gridviewitem only for new
            // cells.
            View view = convertView;

            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.theme_gridviewitem, null);
            }

            ImageView imageView = view.findViewById(R.id.themeImageView);
            TextView textView = view.findViewById(R.id.themeTextView);
            // The image is cleared when there is no preview or loading throws, so a recycled cell
            // does not keep the previous theme's picture.
            try {
                if (themesPreviewList.get(position).getPreviewImg() != null) {
                    Glide.with(context).load(themesPreviewList.get(position).getPreviewImg()).into(imageView);
                } else {
                    imageView.setImageDrawable(null);
                }
            } catch (Exception e) {
                imageView.setImageDrawable(null);
            }
            textView.setText(themesPreviewList.get(position).getName());
            return view;
        }
    }
}
