package com.torbera.miuithemeeditor;

import android.graphics.Color;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The edits made to the opened theme, read by General.process. Every default means "leave it as
 * the theme has it": 0, false, null or an empty list. The colour fields hold values the screens
 * and process can use as they are.
 */
public class ThemeData {
    /**
     * Font: a built-in choice (selectedFont, 0 = unchanged) or the external font file at
     * ExtFontFilePath.
     */
    public String ExtFontFilePath = "";
    public boolean isBuiltInFont = true;
    public int selectedFont;

    public File contactsBG;
    public File customFolderMask;
    public File dialpadBG;
    public File incallBG;
    public File lockScreenBGFile;
    public File notificationBGFile;
    public File recentTaskBG;

    public ContactsColor contactsColor = new ContactsColor();
    public Preview preview = new Preview();

    public int contactsExtraNormalColor = Color.BLACK;
    public int contactsExtraPressedColor = Color.GRAY;
    public int selectedDialpadNormalColor = Color.BLACK;
    public int selectedCallBtnNormalColor = Color.BLACK;
    public int selectedCallBtnPressedColor = Color.GRAY;

    public boolean editContatsColors;
    public boolean editIconsExtras;
    public boolean editNotificationsColor;
    public boolean includeInstalledOnlyIcons;

    public List<Icons.Icon> editedIcons = new ArrayList<>();
    public int iconSize;
    /**
     * "#RRGGBB": process writes it as "#ff" plus the six digits.
     */
    public String iconTextColor = "#FFFFFF";

    public NotificationsPanel notificationsPanel = new NotificationsPanel();

    /**
     * Pack choices of the edit screens: 0 leaves the theme's own, 1 removes it, n above 1 uses
     * asset pack n-2.
     */
    public int selectedAppsIconsMask;
    public int selectedBattery;
    public int selectedCalendar;
    public int selectedCallBtn;
    public int selectedClock;
    public int selectedCompass;
    public int selectedContactsExtra;
    public int selectedDialpad;
    public int selectedFoldersIconsMask;
    public int selectedIconPack;
    public int selectedSignal;
    public int selectedWeather;
    public int selectedWiFi;

    public List<File> wallpapers = new ArrayList<>();

    /**
     * Contacts colours written when editContatsColors is set.
     */
    public static class ContactsColor {
        public int missed_call_text;
        public int other_text;
        public boolean show_default_contact_detail_photo_bg;
    }

    /**
     * Preview pictures for the theme manager: the cover and the pictures of each category.
     */
    public static class Preview {
        public File cover;
        public List<File> icons = new ArrayList<>();
        public List<File> lockscreen = new ArrayList<>();
        public List<File> launcher = new ArrayList<>();
        public List<File> contacts = new ArrayList<>();
        public List<File> mms = new ArrayList<>();
    }
}
