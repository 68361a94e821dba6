/*
 * Outcome of one purchase: its result and, on success, the purchase.
 */
package com.cynovio.android.iap;

/**
 * Every constructor needs a non-null IapResult, because isSuccess, getCode and getMessage all read
 * it.
 */
public class PurchaseResult {
    private final IapResult result;
    private final IapPurchase purchase;

    public PurchaseResult(IapResult result, IapPurchase purchase) {
        this.result = result;
        this.purchase = purchase;
    }

    /**
     * Used for failures and outcomes without a purchase; getPurchase then returns null.
     */
    public PurchaseResult(IapResult result) {
        this(result, null);
    }

    /**
     * Keeps only the exception's result; getPurchase returns null.
     */
    public PurchaseResult(IapException exception) {
        this(exception.getResult(), null);
    }

    public boolean isSuccess() {
        return result.isSuccess();
    }

    public int getCode() {
        return result.getCode();
    }

    public String getMessage() {
        return result.getMessage();
    }

    public IapPurchase getPurchase() {
        return purchase;
    }

    @Override
    public String toString() {
        return "PurchaseResult(" + result + ", purchase: " + purchase + ")";
    }
}
