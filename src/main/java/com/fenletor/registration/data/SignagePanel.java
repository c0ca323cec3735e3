package com.fenletor.registration.data;

/**
 * A panel of the getParentsList answer ({"id","name","shopId"}), parsed with Gson; the
 * registration dialog also makes its hint and add-new rows with it.
 */
public class SignagePanel {
    private String id;
    private String name;
    private String shopId;

    public SignagePanel(String id, String name, String shopId) {
        this.id = id;
        this.name = name;
        this.shopId = shopId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShopId() {
        return shopId;
    }

    @Override
    public String toString() {
        return name;
    }
}
