/*
 * Creates the Google service only when the store code equals "GG" ignoring case, so "gg" also
 * works. Any other code, null included, throws IllegalArgumentException.
 */
package com.cynovio.android.iap;

import com.cynovio.android.iap.google.GoogleIapService;

/**
 * Creates the in-app purchase service for the configured store.
 */
public final class IapServices {
    private IapServices() {
    }

    public static IapService newService(IapServiceConfiguration configuration) {
        if (!"GG".equalsIgnoreCase(configuration.getStoreCode())) {
            throw new IllegalArgumentException("Unsupported store: " + configuration.getStoreCode());
        }
        return new GoogleIapService(configuration);
    }
}
