/*
 * Holds the screen-wide settings and the list of panel layouts. Its fields start at values that
 * can be used as they are, so code that reads an instance never filled from a file gets no nulls
 * from it unless a setter was given one.
 */
package com.fenletor.layout.data;

import java.util.ArrayList;

/**
 * The &lt;signage&gt; element of config.xml. The defaults stand for a missing config.xml: version
 * 1, empty strings, orientation "1" and no layouts.
 */
public class PanelSettings {
    private int version = 1;
    private String layoutID = "";
    private String bgImageUri = "";
    private String bgColor = "";
    private String fontColor = "";
    /**
     * The orientation is kept as text, not as a number; "1" is the value used when no file is
     * present.
     */
    private String orientation = "1";
    /**
     * getLayoutList returns this same list, so layouts can be added through it directly, and
     * setLayoutList replaces the list outright.
     */
    private ArrayList<PanelLayout> layoutList = new ArrayList<>();

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getLayoutID() {
        return layoutID;
    }

    public void setLayoutID(String layoutID) {
        this.layoutID = layoutID;
    }

    public String getBgImageUri() {
        return bgImageUri;
    }

    public void setBgImageUri(String bgImageUri) {
        this.bgImageUri = bgImageUri;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public ArrayList<PanelLayout> getLayoutList() {
        return layoutList;
    }

    public void setLayoutList(ArrayList<PanelLayout> layoutList) {
        this.layoutList = layoutList;
    }
}
