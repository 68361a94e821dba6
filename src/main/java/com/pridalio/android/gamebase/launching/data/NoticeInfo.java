/*
 * A notice the launching server asks the app to show before the game starts.
 */
package com.pridalio.android.gamebase.launching.data;

public class NoticeInfo {
    private String title;
    private String message;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
