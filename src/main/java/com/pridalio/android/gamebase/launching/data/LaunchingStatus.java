/*
 * The app's launching status as the launching server states it: a code and a message.
 */
package com.pridalio.android.gamebase.launching.data;

public class LaunchingStatus {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
