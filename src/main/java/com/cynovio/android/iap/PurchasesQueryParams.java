/*
 * Options of a purchases query.
 */
package com.cynovio.android.iap;

/**
 * Built only through Builder; allStores is false unless setAllStores(true) is called.
 */
public class PurchasesQueryParams {
    private final boolean allStores;

    private PurchasesQueryParams(boolean allStores) {
        this.allStores = allStores;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public boolean isAllStores() {
        return allStores;
    }

    public static final class Builder {
        private boolean allStores;

        public Builder setAllStores(boolean allStores) {
            this.allStores = allStores;
            return this;
        }

        /**
         * Copies the flag when build runs, so changing the builder afterwards leaves already built
         * params unchanged.
         */
        public PurchasesQueryParams build() {
            return new PurchasesQueryParams(allStores);
        }
    }
}
