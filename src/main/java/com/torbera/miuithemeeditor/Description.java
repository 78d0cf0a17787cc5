/*
 * Holds the four editable description.xml values of the opened theme as plain fields with getters
 * and setters, and does no parsing or validation itself.
 */
package com.torbera.miuithemeeditor;

/**
 * The opened theme's description.xml values that can be edited.
 */
public class Description {
    /**
     * Each field starts as an empty string, so a getter returns null only after its setter was
     * given null.
     */
    private String title = "";
    private String author = "";
    private String designer = "";
    private String version = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDesigner() {
        return designer;
    }

    public void setDesigner(String designer) {
        this.designer = designer;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
