package com.torbera.miuithemeeditor;

import java.io.File;

/**
 * One entry of the theme list: a theme file (.mtz) or a theme installed on the phone. Paths are
 * kept as Strings, because Gson cannot reflect java.io.File on Java 17.
 */
public class ThemesPreview {
    private String name;
    private String mtzFile;
    private String previewImg;
    private boolean installed;
    private String localID;
    private boolean system;
    private boolean sdCard;

    public ThemesPreview(String name, File mtzFile, File previewImg, boolean installed, String localID, boolean system, boolean sdCard) {
        this.name = name;
        this.mtzFile = mtzFile == null ? null : mtzFile.getAbsolutePath();
        this.previewImg = previewImg == null ? null : previewImg.getAbsolutePath();
        this.installed = installed;
        this.localID = localID;
        this.system = system;
        this.sdCard = sdCard;
    }

    public String getName() {
        return name;
    }

    /**
     * The theme file, or null for an installed theme.
     */
    public File getMtzFile() {
        return mtzFile == null ? null : new File(mtzFile);
    }

    /**
     * The preview picture, or null when the theme has none.
     */
    public File getPreviewImg() {
        return previewImg == null ? null : new File(previewImg);
    }

    public boolean isInstalled() {
        return installed;
    }

    /**
     * The installed theme's folder name, or null for a theme file.
     */
    public String getLocalID() {
        return localID;
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isSDCard() {
        return sdCard;
    }
}
