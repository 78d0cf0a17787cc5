package com.torbera.miuithemeeditor;

import android.graphics.Color;

/**
 * One toggle of the notification panel. assetFile is "(Current)" (leave the theme's icons),
 * "(Stock)" (remove them) or the asset path of the new icon, which process tints with the off and
 * on colours and writes as status_bar_toggle_&lt;outName&gt;... files.
 */
public class Shortcut {
    String assetFile = "(Current)";
    String assetFolder = "";
    String outName = "";
    int offColor = Color.GRAY;
    int onColor = Color.WHITE;

    public String getAssetFile() {
        return assetFile;
    }

    /**
     * The asset folder the icon comes from; it decides the file-name suffixes process uses.
     */
    public String getAssetFolder() {
        return assetFolder;
    }

    public String getOutName() {
        return outName;
    }

    public int getOffColor() {
        return offColor;
    }

    public int getOnColor() {
        return onColor;
    }
}
