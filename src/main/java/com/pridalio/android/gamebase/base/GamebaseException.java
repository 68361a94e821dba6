/*
 * The SDK's error: a domain (where it was raised), a numeric code, a message and an optional
 * cause, plus string extras such as the tracking time a timeout attaches.
 */
package com.pridalio.android.gamebase.base;

import java.util.HashMap;
import java.util.Map;

public class GamebaseException extends Exception {
    private final String domain;
    private final int code;
    private final Map<String, String> extras = new HashMap<>();

    public GamebaseException(String domain, int code, String message) {
        super(message);
        this.domain = domain;
        this.code = code;
    }

    public GamebaseException(String domain, int code, Throwable cause) {
        this(domain, code, cause != null ? cause.toString() : null, cause);
    }

    public GamebaseException(String domain, int code, String message, Throwable cause) {
        super(message, cause);
        this.domain = domain;
        this.code = code;
    }

    public String getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    public String getExtra(String key) {
        return extras.get(key);
    }

    @Override
    public String toString() {
        return "GamebaseException{domain=" + domain + ", code=" + code + ", message=" + getMessage()
                + (extras.isEmpty() ? "" : ", extras=" + extras)
                + (getCause() != null ? ", cause=" + getCause() : "") + "}";
    }
}
