/*
 * Holds one language's speech settings for announcements: a language code and region that together
 * form a Locale, a speech rate, and the message text to speak.
 */
package com.fenletor.sound;

import com.google.gson.annotations.SerializedName;

public class Sound {
    private String code;
    private String location;
    private float rate;

    /**
     * Gson reads and writes this field under the JSON key speech.
     */
    @SerializedName("speech")
    private String message;

    public Sound(String code, String location, float rate, String message) {
        this.code = code;
        this.location = location;
        this.rate = rate;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getLocation() {
        return location;
    }

    public float getRate() {
        return rate;
    }

    public String getMessage() {
        return message;
    }
}
