/*
 * A server product joined with its store details (title and price).
 */
package com.cynovio.android.iap;

/**
 * An immutable record that joins a server product's id and type with the store's title and price,
 * all set once by the constructor. toString shows the title and price text but leaves out the
 * micros amount and the currency code.
 */
public class IapProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    /**
     * No argument is checked; a null is stored as given and prints as "null" in toString.
     */
    public IapProductDetails(String productId, String productType, String title, String price,
                             long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "IapProductDetails(" + productId + ", " + productType + ", " + title + ", " + price + ")";
    }
}
