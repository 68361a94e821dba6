/*
 * What the launching server tells an app at start, read from JSON: its status, its app type
 * ("SANDBOX" for a test environment), its app keys by language (the "default" entry for any
 * other language), an optional notice and the URL schemes the web view ignores.
 */
package com.pridalio.android.gamebase.launching.data;

import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.contact.ContactInfo;

import java.util.List;
import java.util.Map;

public class LaunchingInfo extends ValueObject {
    private static final String DEFAULT_APP_KEY = "default";

    private LaunchingStatus status;
    private String appTypeCode;
    private Map<String, String> appKeys;
    private NoticeInfo noticeInfo;
    private List<String> ignoredSchemes;
    private Map<String, Object> idpInfo;
    private TcgbClient tcgbClient;
    private ContactInfo customerService;

    public LaunchingStatus getStatus() {
        return status;
    }

    void setStatus(LaunchingStatus status) {
        this.status = status;
    }

    public String getAppTypeCode() {
        return appTypeCode;
    }

    public String getAppKey(String languageCode) {
        if (appKeys == null) {
            return null;
        }
        String key = languageCode != null ? appKeys.get(languageCode) : null;
        return key != null ? key : appKeys.get(DEFAULT_APP_KEY);
    }

    public boolean hasNoticeInfo() {
        return noticeInfo != null;
    }

    public NoticeInfo getNoticeInfo() {
        return noticeInfo;
    }

    public List<String> getIgnoredSchemes() {
        return ignoredSchemes;
    }

    /** The identity providers the app may log in with, by name, with their settings. */
    public Map<String, Object> getIdpInfo() {
        return idpInfo;
    }

    public TcgbClient getTcgbClient() {
        return tcgbClient;
    }

    public ContactInfo getCustomerService() {
        return customerService;
    }

    /** The same info with a newer status. */
    public LaunchingInfo withStatus(LaunchingStatus newStatus) {
        LaunchingInfo copy = fromJson(toJsonString(), LaunchingInfo.class);
        copy.setStatus(newStatus);
        return copy;
    }
}
