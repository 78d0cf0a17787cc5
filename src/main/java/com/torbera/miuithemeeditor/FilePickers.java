package com.torbera.miuithemeeditor;

import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.util.Locale;

/**
 * The app's file pickers (used below API 30, where files are browsed directly).
 */
public class FilePickers {

    /**
     * Picks a theme file: lists only folders and .mtz files.
     */
    public static class themefilePickerActivity extends FilePickerActivity {
        @Override
        protected boolean isItemVisible(File file) {
            return file.isDirectory() || file.getName().toLowerCase(Locale.ROOT).endsWith(".mtz");
        }
    }
}
