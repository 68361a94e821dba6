/*
 * Settings shared by every in-app purchase service of the app: the user whose purchases are read,
 * and whether the library writes its debug log.
 */
package com.cynovio.android;

public final class IapSettings {
    private static final IapSettings INSTANCE = new IapSettings();

    private static volatile boolean debugMode;

    private volatile String userId;

    private IapSettings() {
    }

    public static IapSettings getInstance() {
        return INSTANCE;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        IapSettings.debugMode = debugMode;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
