package com.torbera.miuithemeeditor;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification panel settings: the eight colours as "#RRGGBB" strings (Color.parseColor takes
 * them) and the panel's shortcut toggles.
 */
public class NotificationsPanel {
    public String statusbar_content_title = "#FFFFFF";
    public String statusbar_content = "#E0E0E0";
    public String statusbar_content_info = "#E0E0E0";
    public String statusbar_content_time = "#E0E0E0";
    public String toggle_lable_color_p = "#FFFFFF";
    public String toggle_lable_color_n = "#9E9E9E";
    public String float_notification_bg = "#303030";
    public String float_incall_notification_bg = "#303030";

    private final List<Shortcut> shortcuts = new ArrayList<>();

    public List<Shortcut> getShortcuts() {
        return shortcuts;
    }

    /**
     * Same as DataHelper.colorBitmap: a copy where every pixel takes color's RGB and keeps its own
     * alpha.
     */
    public static Bitmap colorBitmap(Bitmap bitmap, int color) {
        return DataHelper.colorBitmap(bitmap, color);
    }
}
