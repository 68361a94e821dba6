/*
 * Base for the store tasks. Each helper wraps one call on the shared client, writes a debug or
 * error line to the local log and reports success or failure to the task logger under the task
 * name and a stage string. Steps that change a purchase's state also send a purchase event through
 * the client. Failures are logged and then rethrown unchanged, so subclasses receive the same
 * IapException. The user payload may be null; helpers that need a user ID go through
 * requireUserId, which logs and throws before any client call is made.
 */
package com.cynovio.android.iap.google.task;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapTask;
import com.cynovio.android.iap.mobill.ActivatedPurchasesRequest;
import com.cynovio.android.iap.mobill.ConsumablePurchasesRequest;
import com.cynovio.android.iap.mobill.ProductsRequest;
import com.cynovio.android.iap.mobill.SubscriptionsStatusRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Base class of the Google Play billing tasks; wraps the client calls with logging.
 */
abstract class GoogleIapTask<T> extends IapTask<T> {
    /**
     * Every store and server call goes through this client. The nested factory hands the same
     * instance to the reprocessing task it builds.
     */
    private final com.cynovio.android.iap.google.GoogleIapClient client;
    /**
     * Attached to every log entry, so entries from the different stages of one task carry the same
     * name.
     */
    private final String taskName;
    /**
     * May be null. It is forwarded to every logger call as it is, and getUserId and
     * requireUserPayload handle the null case.
     */
    private final com.cynovio.android.iap.google.UserPayload userPayload;
    private final com.cynovio.android.iap.google.logging.GoogleIapLogger logger;

    /**
     * Inner, non-static class, so it reads the enclosing task's client and user payload. Each
     * createTask call returns a new reprocessing task named "REPROCESS_LEGACY_PURCHASES" for the
     * same user.
     */
    class ReprocessLegacyPurchasesFactory {
        IapTask<List<com.cynovio.android.iap.PurchaseResult>> createTask() {
            return new ReprocessLegacyPurchasesTask(client, "REPROCESS_LEGACY_PURCHASES", userPayload);
        }
    }

    GoogleIapTask(com.cynovio.android.iap.google.GoogleIapClient client, String taskName, com.cynovio.android.iap.google.UserPayload userPayload) {
        // Takes the logger from GoogleIapLogger.getInstance for this client. The four-argument
        // constructor lets a caller supply a different logger.
        this(client, taskName, userPayload, com.cynovio.android.iap.google.logging.GoogleIapLogger.getInstance(client));
    }

    private String getUserId() {
        // Returns null both when no payload was given and when the payload has no user ID.
        // requireUserId treats the two cases the same way.
        return (userPayload != null) ? userPayload.getUserId() : null;
    }

    private void validateProductResult(com.cynovio.android.iap.IapProduct product) throws com.cynovio.android.iap.IapException {
        // An inactive product is logged with the whole product attached and thrown before any
        // reservation or store call happens.
        if (!product.isActive()) {
            com.cynovio.android.iap.IapException exception = com.cynovio.android.iap.IapErrors.inactiveProduct(product.getProductId());
            logFailureEvent("CHECK_PRODUCT", exception, com.cynovio.android.iap.google.logging.LogData.newBuilder().setProduct(product).build());
            throw exception;
        }
    }

    private void logError(String stage, com.cynovio.android.iap.IapException error) {
        // A null exception message becomes an empty string, so the logger always receives a
        // non-null message.
        logger.logError(taskName, stage, com.cynovio.android.util.StringUtils.nullToEmpty(error.getMessage()), userPayload, error);
    }

    List<com.cynovio.android.iap.IapPurchase> queryConsumablePurchases(boolean forceRefresh) throws com.cynovio.android.iap.IapException {
        // The user ID is checked before the request is built, so without one the client is never
        // called and the error is logged under CHECK_USER_ID.
        String userId = requireUserId();
        ConsumablePurchasesRequest request = new ConsumablePurchasesRequest.Builder()
                .setForceRefresh(forceRefresh)
                .setUserId(userId)
                .build();
        try {
            return client.queryConsumablePurchases(request);
        } catch (com.cynovio.android.iap.IapException exception) {
            com.cynovio.android.iap.IapLogger.error("GoogleIapTask", "Failed to query consumable purchases: " + exception);
            logError("QUERY_CONSUMABLE_PURCHASES", exception);
            throw exception;
        }
    }

    void consumePurchase(Purchase purchase) throws com.cynovio.android.iap.IapException {
        com.cynovio.android.iap.google.logging.LogData purchaseInfo = com.cynovio.android.iap.google.logging.LogData.newBuilder()
                .setPurchase(purchase)
                .build();
        try {
            // The success logs and the "CONSUMED" success event run only after consumePurchase
            // returns. On failure the same event is sent with "fail", and the exception is
            // rethrown.
            client.consumePurchase(purchase);
            com.cynovio.android.iap.IapLogger.debug("GoogleIapTask", "Purchase consumption was successful: " + purchase.getPurchaseToken());
            logSuccess("CONSUME_PURCHASE", "Purchase consumption was successful.", purchaseInfo);
            logPurchaseEvent(purchase, "STORE", "CONSUMED", "success");
        } catch (com.cynovio.android.iap.IapException exception) {
            com.cynovio.android.iap.IapLogger.error("GoogleIapTask", "Failed to consume purchase: " + exception);
            logFailureEvent("CONSUME_PURCHASE", exception, purchaseInfo);
            logPurchaseEvent(purchase, "STORE", "CONSUMED", "fail");
            throw exception;
        }
    }

    void verifyProduct(com.cynovio.android.iap.IapProduct product) throws com.cynovio.android.iap.IapException {
        // The active check runs first, so an inactive product is reported with its product data,
        // and the ID check is skipped.
        validateProductResult(product);
        validateProductId(product.getProductId());
    }

    boolean isValidProductId(String productId) {
        return client.isValidProductId(productId);
    }

    SkuDetails queryProductDetails(com.cynovio.android.iap.IapProduct product) throws com.cynovio.android.iap.IapException {
        try {
            // The product type is mapped to the billing library's SKU type before the lookup. The
            // SkuDetails returned here is later used both by buildProductItem and to launch the
            // flow.
            return client.queryProductDetails(com.cynovio.android.iap.google.details.PurchaseDetails.toStoreType(product.getProductType()), product.getProductId());

        } catch (com.cynovio.android.iap.IapException exception) {
            com.cynovio.android.iap.IapLogger.error("GoogleIapTask", "Failed to query product details list." + exception);
            logError("QUERY_PRODUCT_DETAILS", exception);
            throw exception;
        }
    }

    com.cynovio.android.iap.IapProduct queryProduct(String productId) throws com.cynovio.android.iap.IapException {
        ProductsRequest request = ProductsRequest.newBuilder().setForceRefresh(false).build();
        try {
            // No product object exists yet, so a failure is logged with only the requested product
            // ID attached.
            return client.queryProduct(request, productId);
        } catch (com.cynovio.android.iap.IapException exception) {
            com.cynovio.android.iap.IapLogger.error("GoogleIapTask", "Failed to query product." + exception);
            logFailureEvent("QUERY_PRODUCT", exception,
                    com.cynovio.android.iap.google.logging.LogData.newBuilder()
                            .setProductId(productId)
                            .build());
            throw exception;
        }
    }

    String getProductIdOrNull(Purchase purchase) {
        // getPurchaseProductId has already logged the failure, so the exception is dropped here.
        // Callers get null and can skip purchases whose product ID cannot be read.
        try {
            return getPurchaseProductId(purchase);
        } catch (com.cynovio.android.iap.IapException exception) {
            return null;
        }
    }

    List<com.cynovio.android.iap.SubscriptionStatus> querySubscriptionsStatus(boolean forceRefresh) throws com.cynovio.android.iap.IapException {
        String userId = requireUserId();
        // Like queryConsumablePurchases, this requires a user ID first and rethrows client
        // failures after logging them under their own stage name.
        SubscriptionsStatusRequest request = SubscriptionsStatusRequest.newBuilder()
                .setUserId(userId)
                .setForceRefresh(forceRefresh)
                .build();
        try {
            return client.querySubscriptionsStatus(request);
        } catch (com.cynovio.android.iap.IapException exception) {
            com.cynovio.android.iap.IapLogger.error("GoogleIapTask", "Failed to query subscriptions status: " + exception);
            logError("QUERY_SUBSCRIPTIONS_STATUS", exception);
            throw exception;
        }
    }

    String[] getSupportedTypes() {
        return client.getSupportedTypes();
    }

    com.cynovio.android.iap.IapProductDetails queryProductItem(String productId) throws com.cynovio.android.iap.IapException {
        // Two lookups run in order: the product from the server, then its store details.
        // buildProductItem then rejects details whose price is zero or negative.
        com.cynovio.android.iap.IapProduct product = queryProduct(productId);
        return buildProductItem(product, queryProductDetails(product));
    }

    String getPurchaseProductId(Purchase purchase) throws com.cynovio.android.iap.IapException {
        try {
            return BillingUtils.PurchaseUtils.getProductId(purchase);
        } catch (com.cynovio.android.iap.IapException exception) {
            // The whole purchase is attached to the log entry because no product ID could be taken
            // from it.
            logFailureEvent("CHECK_PRODUCT_ID_IN_PURCHASE", exception,
                    com.cynovio.android.iap.google.logging.LogData.newBuilder()
                            .setPurchase(purchase)
                            .build());
            throw exception;
        }
    }

    ReprocessLegacyPurchasesFactory getReprocessTasks() {
        // Returns a new factory on every call. The factory keeps no state of its own beyond its
        // link to this task.
        return new ReprocessLegacyPurchasesFactory();
    }

    List<Purchase> queryPurchases(String skuType) throws com.cynovio.android.iap.IapException {
        try {
            // skuType is passed to the client unchanged. Failures are logged without purchase data
            // because no purchase exists yet.
            return client.queryPurchases(skuType);

        } catch (com.cynovio.android.iap.IapException exception) {
            com.cynovio.android.iap.IapLogger.error("GoogleIapTask", "Failed to query purchases: " + exception);
            logError("QUERY_PURCHASES", exception);
            throw exception;
        }
    }

    List<com.cynovio.android.iap.IapProduct> queryProducts() throws com.cynovio.android.iap.IapException {
        // Uses the same non-forced request as queryProduct. Failures are logged under
        // QUERY_PRODUCTS with no product data.
        ProductsRequest request = ProductsRequest.newBuilder()
                .setForceRefresh(false)
                .build();
        try {
            return client.queryProducts(request);
        } catch (com.cynovio.android.iap.IapException exception) {
            com.cynovio.android.iap.IapLogger.error("GoogleIapTask", "Failed to query product list." + exception);
            logError("QUERY_PRODUCTS", exception);
            throw exception;
        }
    }

    com.cynovio.android.iap.google.UserPayload requireUserPayload() throws com.cynovio.android.iap.IapException {
        // Checks only that a payload exists, not its user ID. launchPurchaseFlow uses this
        // payload's account ID.
        if (userPayload == null) {
            com.cynovio.android.iap.IapException exception = com.cynovio.android.iap.IapErrors.USER_ID_NOT_SET;
            logError("CHECK_USER_ID", exception);
            throw exception;
        }
        return userPayload;
    }

    String requireUserId() throws com.cynovio.android.iap.IapException {
        String userId = getUserId();
        // Null and empty user IDs both fail. USER_ID_NOT_SET is read from a field, so every
        // failure throws that same exception object.
        if (com.cynovio.android.util.StringUtils.isNullOrEmpty(userId)) {
            com.cynovio.android.iap.IapException exception = com.cynovio.android.iap.IapErrors.USER_ID_NOT_SET;
            logError("CHECK_USER_ID", exception);
            throw exception;
        }
        return userId;
    }

    com.cynovio.android.iap.IapProductDetails buildProductItem(com.cynovio.android.iap.IapProduct product, SkuDetails skuDetails) throws com.cynovio.android.iap.IapException {
        // Details whose price is zero or negative are rejected with INVALID_PRICE. This throw goes
        // to the caller without a log entry from this method.
        if (skuDetails.getPriceAmountMicros() <= 0) {
            throw com.cynovio.android.iap.IapErrors.INVALID_PRICE;
        }
        return BillingUtils.PurchaseUtils.toProductDetails(product, skuDetails);
    }

    com.cynovio.android.iap.IapPurchase verifyReservedPurchase(Purchase purchase, com.cynovio.android.iap.google.payload.ReservedPurchasePayload reserved) throws com.cynovio.android.iap.IapException {
        com.cynovio.android.iap.google.logging.LogData purchaseInfo = com.cynovio.android.iap.google.logging.LogData.newBuilder()
                .setPurchase(purchase)
                .build();
        try {
            // The reservation's user ID and transaction ID link the store purchase to the earlier
            // server reservation.
            com.cynovio.android.iap.IapPurchase verified = client.verifyReservedPurchase(purchase, reserved.getUserId(), reserved.getPaymentSeq());
            com.cynovio.android.iap.IapLogger.debug("GoogleIapTask", "Purchase verification was successful: " + purchase);
            logSuccess("VERIFY_PURCHASE", "Purchase verification was successful.", purchaseInfo);
            logPurchaseEvent(purchase, "SDK", "VERIFIED", "success");
            return verified;
        } catch (com.cynovio.android.iap.IapException exception) {
            com.cynovio.android.iap.IapLogger.error("GoogleIapTask", "Failed to verify purchase: " + exception);
            logFailureEvent("VERIFY_PURCHASE", exception, purchaseInfo);
            logPurchaseEvent(purchase, "SDK", "VERIFIED", "fail");
            throw exception;
        }
    }

    com.cynovio.android.iap.IapPurchase verifyPurchaseTransaction(Purchase purchase, com.cynovio.android.iap.google.payload.PurchasePayload transaction) throws com.cynovio.android.iap.IapException {
        // Dispatches on the runtime type of the transaction. Any other type, or null, ends in
        // IllegalStateException, which is not an IapException and so passes through callers'
        // IapException handlers.
        if (transaction instanceof com.cynovio.android.iap.google.payload.ReservedPurchasePayload) {
            return verifyReservedPurchase(purchase, (com.cynovio.android.iap.google.payload.ReservedPurchasePayload) transaction);

        } else if (transaction instanceof com.cynovio.android.iap.google.payload.PurchaseTransaction) {
            return verifyUnreservedPurchase(purchase, (com.cynovio.android.iap.google.payload.PurchaseTransaction) transaction);
        }
        throw new IllegalStateException("Transaction could not be processed.");
    }

    com.cynovio.android.iap.IapPurchase verifyUnreservedPurchase(Purchase purchase, com.cynovio.android.iap.google.payload.PurchaseTransaction unreserved) throws com.cynovio.android.iap.IapException {
        com.cynovio.android.iap.google.logging.LogData purchaseInfo = com.cynovio.android.iap.google.logging.LogData.newBuilder()
                .setPurchase(purchase)
                .build();
        try {
            // The micros value is converted with IapUtils.microsToPrice before it is sent. Unlike
            // the reserved path, this path sends no purchase event, only task logs.
            com.cynovio.android.iap.IapPurchase verified = client.verifyUnreservedPurchase(purchase,
                    unreserved.getUserId(),
                    com.cynovio.android.iap.util.IapUtils.microsToPrice(unreserved.getPriceAmountMicros()),
                    unreserved.getPriceCurrencyCode(),
                    unreserved.getProductType());
            com.cynovio.android.iap.IapLogger.debug("GoogleIapTask", "Purchase verification was successful: " + purchase);
            logSuccess("VERIFY_PURCHASE", "Purchase verification was successful.", purchaseInfo);

            return verified;
        } catch (com.cynovio.android.iap.IapException exception) {
            com.cynovio.android.iap.IapLogger.error("GoogleIapTask", "Failed to verify purchase: " + exception);
            logFailureEvent("VERIFY_PURCHASE", exception, purchaseInfo);
            throw exception;
        }
    }

    com.cynovio.android.iap.PurchaseReservation reserveProduct(com.cynovio.android.iap.IapProduct product, SkuDetails skuDetails,
                                                String packageName, String developerPayload,
                                                Map<String, String> extraParams) throws com.cynovio.android.iap.IapException {
        // The product details are built first, so details whose price is not positive stop the
        // reservation before any server call.
        return reserveProductItem(buildProductItem(product, skuDetails), packageName, developerPayload, extraParams);
    }

    com.cynovio.android.iap.PurchaseReservation reserveProductItem(com.cynovio.android.iap.IapProductDetails productItem, String packageName,
                                                    String developerPayload, Map<String, String> extraParams) throws com.cynovio.android.iap.IapException {
        // Checked outside the try, so a missing user ID is logged under CHECK_USER_ID and not
        // under RESERVE_PURCHASE.
        String userId = requireUserId();
        try {
            com.cynovio.android.iap.mobill.ReservePurchaseRequest request = com.cynovio.android.iap.mobill.ReservePurchaseRequest.newBuilder()
                    .setProductId(productItem.getProductId())
                    .setProductType(productItem.getProductType())
                    .setPrice(com.cynovio.android.iap.util.IapUtils.microsToPrice(productItem.getPriceAmountMicros()))
                    .setPriceCurrencyCode(productItem.getPriceCurrencyCode())
                    .setUserId(userId)
                    .setDeveloperPayload(developerPayload)
                    .setPackageName(packageName)
                    .setExtras(extraParams)
                    .build();
            // The transaction ID of the returned reservation is what the "RESERVED" event and,
            // later, the launched flow refer to.
            com.cynovio.android.iap.PurchaseReservation reservation = client.reservePurchase(request);
            com.cynovio.android.iap.IapLogger.debug("GoogleIapTask", "Purchase reservation was successful: " + productItem.getProductId());
            logSuccess("RESERVE_PURCHASE", "Purchase reservation was successful.",
                    com.cynovio.android.iap.google.logging.LogData.newBuilder()
                            .setReservation(reservation)
                            .build());
            logPurchaseState(reservation.getTransactionId(), "SDK", "RESERVED", "success", null);
            return reservation;


        } catch (com.cynovio.android.iap.IapException exception) {
            // On failure the product details are logged in place of a reservation, because none
            // was created.
            com.cynovio.android.iap.IapLogger.error("GoogleIapTask", "Failed to reserve purchase." + exception);
            logFailureEvent("RESERVE_PURCHASE", exception,
                    com.cynovio.android.iap.google.logging.LogData.newBuilder()
                            .setProductDetails(productItem)
                            .build());
            throw exception;
        }
    }

    List<SkuDetails> queryProductDetailsList(String skuType, List<String> productIds) throws com.cynovio.android.iap.IapException {
        try {
            // Both arguments are passed to the client unchanged, and failures are logged under
            // QUERY_PRODUCTS_DETAILS.
            return client.queryProductDetailsList(skuType, productIds);
        } catch (com.cynovio.android.iap.IapException exception) {
            com.cynovio.android.iap.IapLogger.error("GoogleIapTask", "Failed to query product details list." + exception);
            logError("QUERY_PRODUCTS_DETAILS", exception);
            throw exception;
        }
    }

    List<com.cynovio.android.iap.IapPurchase> queryActivatedPurchases(boolean forceRefresh) throws com.cynovio.android.iap.IapException {
        String userId = requireUserId();
        ActivatedPurchasesRequest request = new ActivatedPurchasesRequest.Builder()
                .setUserId(userId)
                .setForceRefresh(forceRefresh)
                .build();
        try {
            // Same pattern as the other user-scoped queries: the user ID is checked first, then
            // any client failure is logged and rethrown.
            return client.queryActivatedPurchases(request);
        } catch (com.cynovio.android.iap.IapException exception) {
            com.cynovio.android.iap.IapLogger.error("GoogleIapTask", "Failed to query activated purchases: " + exception);
            logError("QUERY_ACTIVATED_PURCHASES", exception);
            throw exception;
        }
    }

    void checkUserId() throws com.cynovio.android.iap.IapException {
        // Called only for its side effect of logging and throwing. The user ID it returns is
        // discarded.
        requireUserId();
    }

    void launchPurchaseFlow(Activity activity, SkuDetails skuDetails, com.cynovio.android.iap.PurchaseReservation reservation) throws com.cynovio.android.iap.IapException {
        com.cynovio.android.iap.google.logging.LogData purchaseInfo = com.cynovio.android.iap.google.logging.LogData.newBuilder()
                .setReservation(reservation)
                .build();
        // Logged as a success before the flow starts, so this entry appears even when building the
        // transaction fails afterwards.
        logSuccess("LAUNCH_PURCHASE", "Launch purchase flow(" + skuDetails.getSku() + ").", purchaseInfo);

        // Read before the try so that both the success event and the failure event carry the same
        // transaction ID.
        String transactionId = reservation.getTransactionId();
        try {
            // The transaction given to the store flow carries the reservation's app key,
            // transaction ID and product type, with the payload's account ID as its user ID. A
            // missing payload throws IapException from inside this chain.
            com.cynovio.android.iap.google.payload.ReservedPurchasePayload reserved = com.cynovio.android.iap.google.payload.ReservedTransactionBuilder.from(com.cynovio.android.iap.google.ReservationInfo.newBuilder()
                    .setAppKey(reservation.getAppKey())
                    .setTransactionId(reservation.getTransactionId())
                    .build()
            )
                    .setProductType(reservation.getProductType())
                    .setUserId(requireUserPayload().getAccountId())
                    .build();
            // Only JSONException is converted and logged below. An IapException from building the
            // transaction or from the client passes through without a "PURCHASING" fail event.
            client.launchPurchaseFlow(activity, skuDetails, reserved);
            logPurchaseState(transactionId, "STORE", "PURCHASING", "success", null);

        } catch (JSONException exception) {
            logPurchaseState(transactionId, "STORE", "PURCHASING", "fail", null);
            // The JSON error is wrapped so that callers only ever handle IapException.
            com.cynovio.android.iap.IapException iapException = com.cynovio.android.iap.IapErrors.jsonError(exception);
            logFailureEvent("LAUNCH_PURCHASE", iapException, purchaseInfo);
            throw iapException;
        }
    }

    void acknowledgePurchase(Purchase purchase) throws com.cynovio.android.iap.IapException {
        com.cynovio.android.iap.google.logging.LogData purchaseInfo = com.cynovio.android.iap.google.logging.LogData.newBuilder()
                .setPurchase(purchase)
                .build();
        try {
            // Same order as consumePurchase: the success logs follow the client call, and a
            // failure sends the "ACKNOWLEDGED" event with "fail" and rethrows.
            client.acknowledgePurchase(purchase);
            com.cynovio.android.iap.IapLogger.debug("GoogleIapTask", "Purchase acknowledgement was successful: " + purchase.getPurchaseToken());
            logSuccess("ACKNOWLEDGE_PURCHASE", "Purchase acknowledgement was successful.", purchaseInfo);
            logPurchaseEvent(purchase, "STORE", "ACKNOWLEDGED", "success");

        } catch (com.cynovio.android.iap.IapException exception) {
            com.cynovio.android.iap.IapLogger.error("GoogleIapTask", "Failed to acknowledge purchase: " + exception);
            logFailureEvent("ACKNOWLEDGE_PURCHASE", exception, purchaseInfo);
            logPurchaseEvent(purchase, "STORE", "ACKNOWLEDGED", "fail");
            throw exception;
        }
    }

    void logPurchaseEvent(Purchase purchase, String stage, String transactionState, String logResult) {
        try {
            // Reading the transaction ID can fail. That failure is logged as a warning and never
            // thrown, so event logging cannot break the purchase step around it.
            String transactionId = BillingUtils.PurchaseUtils.getTransactionId(purchase);
            logPurchaseState(transactionId, stage, transactionState, logResult, purchase.getOriginalJson());

        } catch (com.cynovio.android.iap.IapException ex) {
            String message = "Failed to log purchase event.(" + transactionState + ", " + logResult + ")";
            com.cynovio.android.iap.IapLogger.error("GoogleIapTask", message + ": " + ex);
            logWarning("LOG_PURCHASE_EVENT", message, ex);
        }
    }

    void changePurchaseStatus(com.cynovio.android.iap.IapPurchase purchase) throws com.cynovio.android.iap.IapException {
        com.cynovio.android.iap.google.logging.LogData purchaseInfo = com.cynovio.android.iap.google.logging.LogData.newBuilder()
                .setIapPurchase(purchase)
                .build();
        // Asks the server to mark this payment ID as VERIFY_COMPLETED.
        com.cynovio.android.iap.mobill.ChangePurchaseStatusRequest request = com.cynovio.android.iap.mobill.ChangePurchaseStatusRequest.newBuilder()
                .setPaymentId(purchase.getTransactionId())
                .setStatus("VERIFY_COMPLETED")
                .build();

        // Read before the try so that both the success and failure events name the same
        // transaction.
        String transactionId = purchase.getTransactionId();
        try {
            client.changePurchaseStatus(request);
            com.cynovio.android.iap.IapLogger.debug("GoogleIapTask",
                    "Purchase status changing was successful: " + purchase.getProductId());
            logSuccess("CHANGE_PURCHASE_STATUS", "Purchase status changing was successful.", purchaseInfo);
            logPurchaseState(transactionId, "SDK", "STATUS_CHANGED", "success", null);

        } catch (com.cynovio.android.iap.IapException exception) {
            com.cynovio.android.iap.IapLogger.error("GoogleIapTask", "Failed to change purchase status: " + exception);
            logFailureEvent("CHANGE_PURCHASE_STATUS", exception, purchaseInfo);
            logPurchaseState(transactionId, "SDK", "STATUS_CHANGED", "fail", null);

            // Result code 104 is not treated as a failure of this step.
            if (exception.getResult().getCode() != 104) {
                // With code 104 the failure logs and the "fail" event above are still written; the
                // method just returns normally.
                throw exception;
            }
        }
    }

    void setupBillingClient(com.cynovio.android.iap.IapService.SetupListener listener) {
        // The listener is called on every outcome, after logging. On failure the result is wrapped
        // in an IapException only so that it can be logged.
        client.startSetup(new com.cynovio.android.iap.IapClient.OnBillingSetupListener() {
            @Override
            public void onBillingSetupFinished(IapResult result) {
                if (result.isSuccess()) {
                    com.cynovio.android.iap.IapLogger.info("GoogleIapTask", "Billing setup was successful.");
                } else {
                    com.cynovio.android.iap.IapLogger.error("GoogleIapTask", "Failed to billing setup: " + result);
                    com.cynovio.android.iap.IapException error = new com.cynovio.android.iap.IapException(result);
                    logError("SETUP", error);
                }
                listener.onSetupFinished(result);
            }
        });
    }

    void validateProductId(String productId) throws com.cynovio.android.iap.IapException {
        // Logged under CHECK_PRODUCT through logError, so no product data is attached.
        if (!isValidProductId(productId)) {
            com.cynovio.android.iap.IapException exception = com.cynovio.android.iap.IapErrors.invalidProduct(productId);
            logError("CHECK_PRODUCT", exception);
            throw exception;
        }
    }

    void logFailureEvent(String stage, com.cynovio.android.iap.IapException error, com.cynovio.android.iap.google.logging.LogData purchaseInfo) {
        // As in logError, a null exception message is sent as an empty string.
        logger.logFailure(taskName, stage, com.cynovio.android.util.StringUtils.nullToEmpty(error.getMessage()), userPayload, error, purchaseInfo);
    }

    void logEvent(String stage, String message) {
        logger.logEvent(taskName, stage, message, userPayload);
    }

    void logWarning(String stage, String message, com.cynovio.android.iap.IapException error) {
        // Uses the logger's error channel, but with the caller's message in place of the exception
        // message.
        logger.logError(taskName, stage, message, userPayload, error);
    }

    void logSuccess(String stage, String message, com.cynovio.android.iap.google.logging.LogData purchaseInfo) {
        logger.logSuccess(taskName, stage, message, userPayload, purchaseInfo);
    }

    void logPurchaseState(String transactionId, String stage, String transactionState, String logResult, String message) {
        // For example, stage "STORE" and state "PURCHASING" give "[STORE] Updated purchase
        // transaction state PURCHASING". The caller's message goes into the detail field.
        String actualMessage = String.format("[%s] Updated purchase transaction state %s", stage, transactionState);
        com.cynovio.android.iap.mobill.PurchaseEventLog event = com.cynovio.android.iap.mobill.PurchaseEventLog.newBuilder()
                .setStoreCode("GG")
                .setSource("CLIENT")
                .setTransactionId(transactionId)
                .setTransactionState(transactionState)
                .setResult(logResult)
                .setMessage(actualMessage)
                .setDetail(message)
                .setTimestamp(System.currentTimeMillis())
                .build();
        try {
            // A failed send is logged as a warning and swallowed, so callers never see
            // event-logging errors.
            client.sendPurchaseEvent(event);
        } catch (com.cynovio.android.iap.IapException exception) {
            String errorMessage = "Failed to log purchase event.(" + transactionId + ", "
                    + transactionState + ", " + logResult + ")";
            com.cynovio.android.iap.IapLogger.error("GoogleIapTask", errorMessage + ": " + exception);
            logWarning("LOG_PURCHASE_EVENT", errorMessage, exception);
        }
    }

    GoogleIapTask(com.cynovio.android.iap.google.GoogleIapClient client, String taskName, com.cynovio.android.iap.google.UserPayload userPayload,
                  com.cynovio.android.iap.google.logging.GoogleIapLogger logger) {
        // All four fields are final and set only here. The three-argument constructor delegates to
        // this one.
        this.client = client;
        this.taskName = taskName;
        this.userPayload = userPayload;
        this.logger = logger;
    }

    void ensureInitialized() throws com.cynovio.android.iap.IapException {
        client.ensureInitialized();
    }

    String getAccountId() {
        return (userPayload != null) ? userPayload.getAccountId() : null;
    }

    String getProductType() {
        return (userPayload != null) ? userPayload.getType() : null;
    }

    boolean isProductTypeSupported(String productType) {
        return java.util.Arrays.asList(getSupportedTypes()).contains(productType);
    }

    void checkProductType(String productType) throws com.cynovio.android.iap.IapException {
        if (!isProductTypeSupported(productType)) {
            com.cynovio.android.iap.IapException exception = com.cynovio.android.iap.IapErrors.invalidProduct(productType);
            logError("CHECK_PRODUCT_TYPE", exception);
            throw exception;
        }
    }

    com.cynovio.android.iap.Product findProduct(String orderId) throws com.cynovio.android.iap.IapException {
        try {
            return client.findProduct(orderId);
        } catch (com.cynovio.android.iap.IapException exception) {
            com.cynovio.android.iap.IapLogger.error("GoogleIapTask", "Failed to find product: " + exception);
            logError("FIND_PRODUCT", exception);
            throw exception;
        }
    }

    /**
     * Verifies the purchase on the server: with the transaction it carries, or, for details
     * without one, as an unreserved purchase at the store's price for this user.
     */
    com.cynovio.android.iap.IapPurchase createPurchase(Purchase purchase, com.cynovio.android.iap.google.details.PurchaseDetails details) throws com.cynovio.android.iap.IapException {
        if (details instanceof com.cynovio.android.iap.google.details.SignedPurchaseDetails) {
            return verifyPurchaseTransaction(purchase, ((com.cynovio.android.iap.google.details.SignedPurchaseDetails) details).getTransaction());
        }
        String productType = details.getProductType();
        SkuDetails skuDetails = client.queryProductDetails(com.cynovio.android.iap.google.details.PurchaseDetails.toStoreType(productType), getPurchaseProductId(purchase));
        return verifyPurchaseTransaction(purchase, new com.cynovio.android.iap.google.payload.PurchaseTransaction(productType,
                skuDetails.getPriceAmountMicros(), skuDetails.getPriceCurrencyCode(), requireUserId()) {
        });
    }
}
