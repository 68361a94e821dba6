package com.cynovio.android.iap.google.source;

/**
 * A stored purchase action: the purchase info JSON and signature, and its type (the task payload).
 */
public class PurchaseAction implements PurchaseSource {
    private final String json;
    private final String signature;
    private final String type;

    PurchaseAction(String json, String signature, String type) {
        this.json = json;
        this.signature = signature;
        this.type = type;
    }

    public String getJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }

    public String getType() {
        return type;
    }
}
