package com.fenletor.registration.data;

/**
 * A district of the getParentsList answer ({"id","name"}), parsed with Gson.
 */
public class SignageDistrict {
    private String id;
    private String name;

    public SignageDistrict(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
