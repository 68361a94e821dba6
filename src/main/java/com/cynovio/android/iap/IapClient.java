package com.cynovio.android.iap;

/**
 * A store client of the in-app purchase service.
 */
public interface IapClient {
    interface OnBillingSetupListener {
        void onBillingSetupFinished(IapResult result);
    }
}
