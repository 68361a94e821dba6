/*
 * Facts about the app and device that requests and reports carry: the configured app id,
 * version and server API version, the SDK version, the device model, OS and country codes, the
 * store code, and the SDK's localized strings.
 */
package com.pridalio.android.gamebase;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.pridalio.android.gamebase.language.GamebaseLanguage;

import java.util.Locale;

/**
 * A process-wide singleton that answers app and device questions for requests and reports.
 * initialize fills in its context, configuration and store code. Before that, the app id and API
 * version read as empty, the app version as null, and the SIM-based values as empty. The device
 * model, OS version, locale values and the fixed SDK and OS codes need no initialization. Setting
 * the store code also forwards it to the core.
 */
public final class GamebaseSystemInfo {
    private static final String SDK_VERSION = "1.0.0";
    private static final String OS_CODE = "AOS";
    private static final GamebaseSystemInfo INSTANCE = new GamebaseSystemInfo();

    private Context context;
    private GamebaseConfiguration configuration;
    private String storeCode;
    private final GamebaseLanguage gamebaseLanguage = new GamebaseLanguage();

    private GamebaseSystemInfo() {
    }

    public static GamebaseSystemInfo getInstance() {
        return INSTANCE;
    }

    void initialize(Context context, GamebaseConfiguration configuration) {
        // Only the application context is kept, so an activity passed in is not held by this
        // singleton.
        this.context = context.getApplicationContext();
        this.configuration = configuration;
        // The store code is copied out of the configuration, so setStoreCode can change it while
        // the configuration stays as given.
        this.storeCode = configuration.getStoreCode();
        gamebaseLanguage.initialize(this.context);
    }

    public String getAppId() {
        return configuration != null ? configuration.getAppId() : "";
    }

    public String getAppVersion() {
        return configuration != null ? configuration.getAppVersion() : null;
    }

    public String getServerApiVersion() {
        return configuration != null ? configuration.getServerApiVersion() : "";
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getOsCodeForGamebaseServer() {
        return OS_CODE;
    }

    public String getCountryCodeOfDevice() {
        return Locale.getDefault().getCountry();
    }

    public String getCountryCodeOfUSIM() {
        if (context == null) {
            return "";
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephony != null ? telephony.getSimCountryIso() : null;
        // The SIM country code is upper-cased with the root locale, for example "us" becomes "US".
        // A missing service or value gives an empty string.
        return iso != null ? iso.toUpperCase(Locale.ROOT) : "";
    }

    public String getDeviceLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public String getCarrierCode() {
        TelephonyManager telephony = telephony();
        String operator = telephony != null ? telephony.getNetworkOperator() : null;
        // A missing telephony service or operator value yields an empty string rather than null.
        return operator != null ? operator : "";
    }

    public String getCarrierName() {
        TelephonyManager telephony = telephony();
        String name = telephony != null ? telephony.getNetworkOperatorName() : null;
        return name != null ? name : "";
    }

    /** The USIM's country when there is one, else the device's. */
    public String getCountryCode() {
        String usim = getCountryCodeOfUSIM();
        // An empty USIM value also comes from a missing context or telephony service, so before
        // initialize this falls back to the locale's country.
        return usim.isEmpty() ? getCountryCodeOfDevice() : usim;
    }

    private TelephonyManager telephony() {
        return context != null ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) : null;
    }

    public String getStoreCode() {
        return storeCode;
    }

    public void setStoreCode(String storeCode) {
        this.storeCode = storeCode;
        // The new code is forwarded to the core on every call, even when it has not changed.
        GamebaseCore.getInstance().onStoreCodeChanged(storeCode);
    }

    public GamebaseLanguage getGamebaseLanguage() {
        return gamebaseLanguage;
    }
}
