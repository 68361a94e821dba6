/*
 * Configuration of an in-app purchase service: context, app key, store code, service zone and the
 * listener for purchase outcomes.
 */
package com.cynovio.android.iap;

import android.content.Context;

import com.cynovio.android.ServiceZone;

/**
 * Immutable once built. The only way to create one is newBuilder followed by build, and every
 * field is taken from the builder at that moment.
 */
public class IapServiceConfiguration {
    private final Context context;
    private final String appKey;
    private final String storeCode;
    private final ServiceZone serviceZone;
    private final IapService.PurchasesUpdatedListener purchasesUpdatedListener;

    private IapServiceConfiguration(Builder builder) {
        this.context = builder.context;
        this.appKey = builder.appKey;
        this.storeCode = builder.storeCode;
        this.serviceZone = builder.serviceZone;
        this.purchasesUpdatedListener = builder.purchasesUpdatedListener;
    }

    /**
     * The builder needs a context from the start, so it cannot be created without one.
     */
    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getStoreCode() {
        return storeCode;
    }

    public ServiceZone getServiceZone() {
        return serviceZone;
    }

    /**
     * Null when never set; GoogleIapService then drops purchase outcomes instead of calling a
     * listener.
     */
    public IapService.PurchasesUpdatedListener getPurchasesUpdatedListener() {
        return purchasesUpdatedListener;
    }

    public static final class Builder {
        private final Context context;
        private String appKey;
        private String storeCode;
        /**
         * Defaults to REAL unless setServiceZone is called. GoogleIapService lowercases this
         * zone's name to pick the payment server setting.
         */
        private ServiceZone serviceZone = ServiceZone.REAL;
        private IapService.PurchasesUpdatedListener purchasesUpdatedListener;

        Builder(Context context) {
            // Stores the application context of whatever context is passed, so an activity given
            // here is not held by the configuration. A null context throws NullPointerException
            // right here.
            this.context = context.getApplicationContext();
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setStoreCode(String storeCode) {
            this.storeCode = storeCode;
            return this;
        }

        public Builder setServiceZone(ServiceZone serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }

        public Builder setPurchasesUpdatedListener(IapService.PurchasesUpdatedListener listener) {
            this.purchasesUpdatedListener = listener;
            return this;
        }

        /**
         * Checks nothing. The app key, store code and listener may still be null, and an
         * unsupported store code is only rejected later by IapServices.newService.
         */
        public IapServiceConfiguration build() {
            return new IapServiceConfiguration(this);
        }
    }
}
