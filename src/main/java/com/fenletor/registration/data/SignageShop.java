/*
 * Holds a shop's id, name and district id, read only through its getters. toString returns the
 * name, so a widget that shows items through toString shows the name.
 */
package com.fenletor.registration.data;

/**
 * A shop of the getParentsList answer ({"id","name","districtId"}), parsed with Gson.
 */
public class SignageShop {
    private String id;
    private String name;
    private String districtId;

    public SignageShop(String id, String name, String districtId) {
        this.id = id;
        this.name = name;
        this.districtId = districtId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDistrictId() {
        return districtId;
    }

    @Override
    public String toString() {
        return name;
    }
}
