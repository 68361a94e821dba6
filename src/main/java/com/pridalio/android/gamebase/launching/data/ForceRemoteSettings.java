/*
 * Settings the console forces over the app's own; idP holds identity provider settings by
 * provider name.
 */
package com.pridalio.android.gamebase.launching.data;

import com.pridalio.android.gamebase.base.ValueObject;

import java.util.Map;

public class ForceRemoteSettings extends ValueObject {
    private Map<String, Object> idP;
}
