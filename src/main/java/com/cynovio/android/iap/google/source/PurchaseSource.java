package com.cynovio.android.iap.google.source;

/**
 * Where the details of a store purchase without a payload of its own can be read from.
 */
public interface PurchaseSource {
}
