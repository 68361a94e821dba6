package com.cynovio.android.iap;

/**
 * Failure of a task step, carrying its {@link IapResult}.
 */
public class IapException extends Exception {
    private final IapResult result;

    public IapException(IapResult result) {
        super(result.getMessage());
        this.result = result;
    }

    public IapResult getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "IapException: " + result;
    }
}
