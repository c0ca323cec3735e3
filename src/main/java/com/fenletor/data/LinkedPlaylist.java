/*
 * Holds playlist, result and message strings, exposed only through getters, with no setters or
 * constructor.
 */
package com.fenletor.data;

public class LinkedPlaylist {

    private String playlist;
    private String result;
    private String msg;

    public String getPlaylist() {
        return playlist;
    }

    public String getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }
}
