package com.fenletor.data;

import java.util.Locale;

/**
 * A named catalogue entry with an image. The name is held as a TC/EN pair; getName picks one by
 * the default locale's language (Chinese gives TC, English EN, anything else TC).
 */
public class Item {
    private String nameTC;
    private String nameEN;
    private Image image;

    public Item() {
        this("", "", "");
    }

    public Item(String nameTC, String nameEN, String image) {
        this.nameTC = nameTC;
        this.nameEN = nameEN;
        this.image = new Image(image);
    }

    public String getNameTC() {
        return nameTC;
    }

    public void setNameTC(String nameTC) {
        this.nameTC = nameTC;
    }

    public String getNameEN() {
        return nameEN;
    }

    public void setNameEN(String nameEN) {
        this.nameEN = nameEN;
    }

    public String getName() {
        String locale = Locale.getDefault().getLanguage();
        if (locale.equals(Locale.ENGLISH.getLanguage())) {
            return nameEN;
        }
        return nameTC;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Same meaning as {@link Image#isExists()} for a raw path or URI.
     */
    protected boolean isFileExists(String path) {
        return Image.exists(path);
    }
}
