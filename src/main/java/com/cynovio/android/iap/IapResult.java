/*
 * Outcome of a store or server call: a code (0 is success) and a message.
 */
package com.cynovio.android.iap;

public class IapResult {
    private final int code;
    private final String message;

    public IapResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public boolean isError() {
        return !isSuccess();
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "IapResult(code: " + code + ", message: " + message + ")";
    }
}
