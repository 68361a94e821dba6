/*
 * The client settings part of launching info: settings the console forces over the app's own.
 */
package com.pridalio.android.gamebase.launching.data;

public class TcgbClient {
    private ForceRemoteSettings forceRemoteSettings;

    public ForceRemoteSettings getForceRemoteSettings() {
        return forceRemoteSettings;
    }
}
