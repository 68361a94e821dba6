/*
 * Looks up store details for the configured product requests and splits the requests into usable
 * products and invalid requests. For each configured product type it queries the store with every
 * requested id and merges the returned SkuDetails into one map keyed by skuDetails.getSku(). A request
 * is kept only if the map has an entry under its product id, its type is supported and it is
 * enabled. The returned pair holds the built products first and the invalid requests second.
 */
package com.cynovio.android.iap.google.task;

import android.util.Pair;

import com.android.billingclient.api.SkuDetails;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapLogger;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.UserPayload;
import com.cynovio.android.iap.google.details.PurchaseDetails;
import com.cynovio.android.iap.google.logging.LogData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class QueryProductsTask extends GoogleIapTask<Pair<List<IapProductDetails>, List<IapProduct>>> {
    QueryProductsTask(GoogleIapClient client, UserPayload params) {
        super(client, "QUERY_PRODUCTS", params);
    }

    /**
     * Logged and reported under QUERY_PRODUCTS_DETAILS, even though the task method passed to the
     * constructor is QUERY_PRODUCTS.
     */
    private void reportProductDetails(List<IapProductDetails> productList, List<IapProduct> invalidProductList) {
        IapLogger.info("QueryProductsDetailsTask", "Product details query was successful."
                + "\nproductDetailsList: " + productList
                + "\ninvalidProductList: " + invalidProductList);

        LogData extra = LogData.newBuilder()
                .setProducts(productList)
                .setInvalidProducts(invalidProductList)
                .build();
        logSuccess("QUERY_PRODUCTS_DETAILS", "Products details query was successful(" + productList.size() + " products).", extra);
    }

    @Override
    public Pair<List<IapProductDetails>, List<IapProduct>> call() throws IapException {
        IapLogger.info("QueryProductsDetailsTask", "Execute the products details query task.");

        List<IapProduct> productRequests = queryProducts();

        // A single map is shared across all types; if two types return details under the same key,
        // the later type's entry overwrites the earlier one.
        Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

        for (String productType : getSupportedTypes()) {
            String productTypeString = PurchaseDetails.toStoreType(productType);

            // The same full id list is sent for every product type, whatever each request's own
            // type is; type support is checked afterwards per request.
            List<String> productIdList = new ArrayList<>();
            for (IapProduct productRequest : productRequests) {
                productIdList.add(productRequest.getProductId());
            }

            List<SkuDetails> skuDetailsList = queryProductDetailsList(productTypeString, productIdList);

            for (SkuDetails skuDetails : skuDetailsList) {
                skuDetailsMap.put(skuDetails.getSku(), skuDetails);
            }
        }

        List<IapProductDetails> productList = new ArrayList<>();
        List<IapProduct> invalidProductRequestList = new ArrayList<>();

        for (IapProduct productRequest : productRequests) {
            SkuDetails skuDetails = skuDetailsMap.get(productRequest.getProductId());
            // A request is invalid when any one check fails. For example, an enabled request of a
            // supported type whose id the store returned nothing for still goes to the invalid
            // list.
            if (skuDetails == null
                    || !isProductTypeSupported(productRequest.getProductType())
                    || !productRequest.isActive()) {
                invalidProductRequestList.add(productRequest);
            } else {
                productList.add(buildProductItem(productRequest, skuDetails));
            }
        }

        // Success is reported even when every request was invalid, unlike the purchase queries,
        // which report only non-empty results.
        reportProductDetails(productList, invalidProductRequestList);

        return new Pair<>(productList, invalidProductRequestList);
    }
}
