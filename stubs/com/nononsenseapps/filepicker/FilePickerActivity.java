// Stand-in for NoNonsense-FilePicker's FilePickerActivity (com.nononsenseapps:filepicker), which
// no registry we can reach serves. A small picker of its own: one list of the current folder.
package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks one file, starting in the folder of the START_PATH extra: the list holds ".." (up, unless
 * at the top), then the folders, then the files, each sorted by name. A folder click enters it;
 * a file click returns RESULT_OK with the file's file:// Uri as data. Back returns
 * RESULT_CANCELED. Subclasses filter the list through isItemVisible.
 */
public class FilePickerActivity extends Activity {
    private static final String EXTRA_START_PATH = "nononsense.intent.START_PATH";

    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app asks for what this stand-in does: one file (mode 0), no new folders.
        String path = getIntent().getStringExtra(EXTRA_START_PATH);
        if (path == null) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File file = entries.get(position);
            if (file.isDirectory()) {
                show(file);
            } else {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                finish();
            }
        });
        setContentView(list);
        show(new File(path));
    }

    /**
     * Whether a file or folder of the current folder is listed. Default: all are.
     */
    protected boolean isItemVisible(File file) {
        return true;
    }

    private void show(File dir) {
        setTitle(dir.getAbsolutePath());
        entries.clear();
        adapter.clear();
        File parent = dir.getParentFile();
        if (parent != null) {
            entries.add(parent);
            adapter.add("..");
        }
        File[] files = dir.listFiles();
        if (files == null) {
            files = new File[0];
        }
        // Folders first, then by name ignoring case.
        Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
        for (File file : files) {
            if (isItemVisible(file)) {
                entries.add(file);
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
    }
}
