/*
 * Settings shared by every in-app purchase service of the app: the user whose purchases are read.
 * The caller names it c_2 (c = getInstance).
 */
package com.cynovio.android;

public final class IapSettings {
    private static final IapSettings INSTANCE = new IapSettings();

    private volatile String userId;

    private IapSettings() {
    }

    public static IapSettings getInstance() {
        return INSTANCE;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
