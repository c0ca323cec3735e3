/*
 * Holds one panel's settings as typed values, taken from text. The full constructor turns each
 * numeric string into an int through parseInt, with a default for each field, and turns the type
 * string into a LayoutType through parseType. The getters return these parsed values. The
 * one-argument constructor sets only the height.
 */
package com.fenletor.layout.data;

/**
 * One &lt;layout&gt; entry of config.xml. Sizes and positions are pixels; an absent or unreadable
 * width or height is -1 (MATCH_PARENT), an absent left, top or font size is 0.
 */
public class PanelLayout {
    private String id;
    private LayoutType type;
    private String value1;
    /**
     * These initial values are what the one-argument constructor leaves in place; with it, id,
     * type and the colour strings stay null.
     */
    private int width = -1;
    private int height = -1;
    private int left = 0;
    private int top = 0;
    private String bgImageUri;
    private String bgColor;
    private String fontColor;
    private int fontSize = 0;

    /**
     * For example, "120" gives a height of 120, and null or "abc" gives -1.
     */
    public PanelLayout(String height) {
        this.height = parseInt(height, -1);
    }

    /**
     * type is matched to a LayoutType name ignoring case; an unknown type gives a null getType().
     */
    public PanelLayout(String id, String type, String value1, String width, String height,
                       String left, String top, String bgImageUri, String bgColor,
                       String fontColor, String fontSize) {
        this.id = id;
        this.type = parseType(type);
        this.value1 = value1;
        this.width = parseInt(width, -1);
        this.height = parseInt(height, -1);
        this.left = parseInt(left, 0);
        this.top = parseInt(top, 0);
        this.bgImageUri = bgImageUri;
        this.bgColor = bgColor;
        this.fontColor = fontColor;
        this.fontSize = parseInt(fontSize, 0);
    }

    private static LayoutType parseType(String type) {
        for (LayoutType layoutType : LayoutType.values()) {
            // A null type matches nothing, since equalsIgnoreCase(null) is false, so it also gives
            // null.
            if (layoutType.name().equalsIgnoreCase(type)) {
                return layoutType;
            }
        }
        return null;
    }

    private static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // The text is trimmed first, so " 120 " gives 120; "12px", "1.5", "" and values beyond
            // the int range, such as "3000000000", throw NumberFormatException and give the
            // default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getId() {
        return id;
    }

    public LayoutType getType() {
        return type;
    }

    public String getValue1() {
        return value1;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public String getBgImageUri() {
        return bgImageUri;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    public int getFontSize() {
        return fontSize;
    }
}
