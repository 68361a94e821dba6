/*
 * Shared results; SUCCESS has code 0, which IapResult.isSuccess accepts.
 */
package com.cynovio.android.iap;

public final class IapResults {
    public static final IapResult SUCCESS = new IapResult(0, "Success.");

    private IapResults() {
    }
}
