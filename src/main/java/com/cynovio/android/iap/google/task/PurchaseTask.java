/*
 * Turns a store Purchase into an IapPurchase for the Google tasks. processPurchase is the entry
 * point. When it gets no details it calls resolvePurchase, which tries three sources in order: the
 * purchase's own payload (parsePurchaseInfo), then a recorded PurchaseSource (findPurchaseSource,
 * then buildPurchaseFromAction), then defaults built from the Product found by order id. With
 * details in hand it checks the type, verifies the signature, acknowledges the purchase, creates
 * the IapPurchase and, for consumables only, saves and consumes it. Failures are reported under
 * PROCESS_PURCHASE before being thrown; a bad payload is the exception, reported and then treated
 * as missing details.
 */
package com.cynovio.android.iap.google.task;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.AccountIdentifiers;
import com.cynovio.android.iap.IapErrors;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.Product;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.GooglePurchaseInfo;
import com.cynovio.android.iap.google.UserPayload;
import com.cynovio.android.iap.google.details.PurchaseDetails;
import com.cynovio.android.iap.google.details.PurchaseDetailsFactory;
import com.cynovio.android.iap.google.details.SignedPurchaseDetails;
import com.cynovio.android.iap.google.details.UnsignedPurchaseDetails;
import com.cynovio.android.iap.google.legacy.LegacyPurchaseSource;
import com.cynovio.android.iap.google.logging.LogData;
import com.cynovio.android.iap.google.source.PurchaseAction;
import com.cynovio.android.iap.google.source.PurchaseSource;
import com.cynovio.android.iap.google.source.PurchaseSources;
import com.cynovio.android.iap.google.source.PurchaseTransaction;
import com.cynovio.android.util.StringUtils;

import org.json.JSONException;

/**
 * The purchase related abstract task of the Google platform.
 *
 * @param <T> Result type of the task's {@code call()} method
 */
abstract class PurchaseTask<T> extends GoogleIapTask<T> {
    /**
     * Constructor with {@link GoogleIapClient} and task params.
     *
     * @param client {@link GoogleIapClient}
     * @param method IAP task method
     * @param params {@link UserPayload}
     */
    PurchaseTask(GoogleIapClient client, String method, UserPayload params) {
        super(client, method, params);
    }

    /**
     * Verify purchase.
     *
     * @param purchase {@link Purchase}
     * @throws IapException when purchase is not valid
     */
    private void verifyPurchase(Purchase purchase) throws IapException {
        // Only the signature is checked here. The error is reported with the purchase attached and
        // then thrown, which stops processPurchase before any acknowledge or consume.
        if (!PurchaseDetails.isValidSignature(purchase)) {
            IapException e = IapErrors.INVALID_PURCHASE;
            logFailureEvent("PROCESS_PURCHASE", e, LogData.newBuilder().setPurchase(purchase).build());
            throw e;
        }
    }

    /**
     * Build {@link SignedPurchaseDetails} from purchase and {@link PurchaseAction}.
     *
     * @param purchase {@link Purchase}
     * @param action   {@link PurchaseAction}
     * @return {@link SignedPurchaseDetails}
     * @throws IapException when the purchase info is not valid
     */
    SignedPurchaseDetails buildPurchaseFromPurchaseAction(Purchase purchase, PurchaseAction action) throws IapException {
        GooglePurchaseInfo purchaseInfo;
        try {
            // Rebuilds purchase info from the action's stored JSON and signature. Malformed JSON
            // is converted, reported and rethrown, so unlike parsePurchaseInfo a broken action
            // aborts resolution instead of falling through to product defaults.
            purchaseInfo = GooglePurchaseInfo.builder()
                    .withJson(action.getJson())
                    .withSignature(action.getSignature())
                    .build();
        } catch (JSONException e) {
            IapException convertedException = IapErrors.fromException(e);
            logFailureEvent("PROCESS_PURCHASE", convertedException, LogData.newBuilder().setPurchase(purchase).build());
            throw convertedException;
        }

        String orderId = purchase.getOrderId();
        // The action's type string is parsed into task params, and that params' account id is what
        // the signed details carry.
        UserPayload params = UserPayload.parse(action.getType());

        return PurchaseDetailsFactory.signed(purchaseInfo)
                .withOrderId(orderId)
                .withAccountId(params.getAccountId())
                .build();
    }

    /**
     * Build {@link PurchaseDetails} from purchase and {@link PurchaseSource}.
     *
     * @param purchase {@link Purchase}
     * @param source   {@link PurchaseSource}
     * @return {@link PurchaseDetails}, or null if the source is of another kind
     * @throws IapException when purchase details is not valid
     */
    PurchaseDetails buildPurchaseFromAction(Purchase purchase, PurchaseSource source) throws IapException {
        // Dispatches on the concrete source kind: a PurchaseAction gives signed details and a
        // PurchaseTransaction gives unsigned ones. Any other kind gives null, which
        // resolvePurchase treats as unresolved, so it falls back to the product lookup.
        if (source instanceof PurchaseAction) {
            return buildPurchaseFromPurchaseAction(purchase, (PurchaseAction) source);
        } else if (source instanceof PurchaseTransaction) {
            return buildPurchaseFromDetails(purchase, (PurchaseTransaction) source);
        }
        return null;
    }

    /**
     * Build {@link UnsignedPurchaseDetails} from purchase and {@link PurchaseTransaction}.
     *
     * @param purchase {@link Purchase}
     * @param details  Purchase details
     * @return {@link UnsignedPurchaseDetails}
     * @throws IapException when purchase details is not valid
     */
    UnsignedPurchaseDetails buildPurchaseFromDetails(Purchase purchase, PurchaseTransaction details) throws IapException {
        String orderId = purchase.getOrderId();

        // Unsigned details take the product type from the transaction's parsed params and the
        // product id, purchase time and quantity from the stored transaction. The order id always
        // comes from the live Purchase.
        return PurchaseDetailsFactory.unsigned(UserPayload.parse(details.getType()).getType())
                .withProductId(details.getProductId())
                .withOrderId(orderId)
                .withPurchaseTime(details.getPurchaseTime())
                .withQuantity(details.getQuantity())
                .build();
    }

    /**
     * Build default {@link UnsignedPurchaseDetails} from product.
     *
     * @param product {@link Product}
     * @return {@link UnsignedPurchaseDetails}
     * @throws IapException when purchase details is not valid
     */
    UnsignedPurchaseDetails buildDefaultPurchase(Product product) throws IapException {
        // Last-resort details. The product type comes from this task's getProductType, not from
        // the purchase, and every other field comes from the looked-up Product.
        return PurchaseDetailsFactory.unsigned(getProductType())
                .withProductId(product.getProductId())
                .withOrderId(product.getOrderId())
                .withPurchaseTime(product.getPurchaseTime())
                .withQuantity(product.getQuantity())
                .build();
    }

    /**
     * Processes a Purchase.
     *
     * @param purchase {@link Purchase}
     * @param details  {@link PurchaseDetails}
     * @return {@link IapPurchase}
     * @throws IapException when purchase processing is failed
     */
    IapPurchase processPurchase(Purchase purchase, PurchaseDetails details) throws IapException {
        // Callers that already hold details, such as a purchase update carrying entry details,
        // skip resolution; the reprocessing paths pass null.
        if (details == null) {
            details = resolvePurchase(purchase);
        }

        String productType = details.getProductType();
        // Consumability is decided once, case-insensitively, before checkProductType can throw. It
        // drives both the consume on the error path and the save-and-consume step at the end.
        boolean isConsumable = "CONSUMABLE".equalsIgnoreCase(productType);
        checkProductType(productType);

        // Verification runs after the type check and before the acknowledge, so a purchase with a
        // bad signature is never acknowledged or consumed by this method.
        verifyPurchase(purchase);

        // The acknowledge is attempted only when the purchase is not acknowledged. Its IapException is
        // swallowed, so createPurchase still runs even if the acknowledge failed.
        if (!purchase.isAcknowledged()) {
            try {
                acknowledgePurchase(purchase);
            } catch (IapException ignored) {
            }
        }

        IapPurchase iapPurchase;
        try {
            iapPurchase = createPurchase(purchase, details);
        } catch (IapException e) {
            // For error codes 105 or 106 a consumable purchase is still consumed before the
            // exception is rethrown; any other code rethrows without consuming.
            int code = e.getResult().getCode();
            if (105 == code || 106 == code) {
                if (isConsumable) {
                    consumePurchase(purchase);
                }
            }
            throw e;
        }

        // The IapPurchase is saved before the store consume call, so a consume failure propagates
        // with the record already saved. Non-consumables are neither saved nor consumed here.
        if (isConsumable) {
            changePurchaseStatus(iapPurchase);
            consumePurchase(purchase);
        }

        return iapPurchase;
    }

    /**
     * Find a {@link PurchaseSource} for the specified purchase.
     *
     * @param purchase {@link Purchase}
     * @return {@link PurchaseSource}
     * @throws IapException when finding the product fails
     */
    PurchaseSource findPurchaseSource(Purchase purchase) throws IapException {
        // Lookup order: sources recorded through PurchaseSources, then legacy records, then a
        // legacy source synthesized from the Product matching the purchase's order id, using that
        // product's purchase time and quantity. An IapException from findProduct propagates to the
        // caller.
        PurchaseSource source = PurchaseSources.find(purchase);
        if (source != null) {
            return source;
        }

        source = LegacyPurchaseSource.find(purchase);
        if (source != null) {
            return source;
        }

        Product product = findProduct(purchase.getOrderId());
        return LegacyPurchaseSource.create(purchase, product.getPurchaseTime(), product.getQuantity());
    }

    /**
     * Resolves the purchase.
     *
     * @param purchase {@link Purchase}
     * @return {@link PurchaseDetails}
     * @throws IapException when finding the purchase source or the product fails
     */
    PurchaseDetails resolvePurchase(Purchase purchase) throws IapException {
        // Each step runs only while details are still null. If the payload gives nothing and no
        // source yields details, the product lookup decides, and its IapException ends resolution.
        PurchaseDetails details = parsePurchaseInfo(purchase);
        if (details == null) {
            PurchaseSource source = findPurchaseSource(purchase);
            if (source != null) {
                details = buildPurchaseFromAction(purchase, source);
            }
        }

        // If no details could be resolved, build default details from the product.
        if (details == null) {
            Product product = findProduct(purchase.getOrderId());
            details = buildDefaultPurchase(product);
        }

        return details;
    }

    /**
     * Parse purchase information from purchase.
     *
     * @param purchase Purchase
     * @return {@link SignedPurchaseDetails}, or null if the information is missing or invalid
     * @throws IapException when building the purchase details fails
     */
    SignedPurchaseDetails parsePurchaseInfo(Purchase purchase) throws IapException {
        // A purchase without a payload returns null rather than failing, so resolvePurchase moves
        // on to the source lookup.
        AccountIdentifiers payload = purchase.getAccountIdentifiers();
        if (payload == null) {
            return null;
        }

        String accountId = payload.getObfuscatedAccountId();
        String json = payload.getObfuscatedProfileId();

        // Both values must be non-empty; for example, a payload with an account id but an empty
        // JSON string still returns null.
        if (StringUtils.isNullOrEmpty(accountId) || StringUtils.isNullOrEmpty(json)) {
            return null;
        }

        GooglePurchaseInfo purchaseInfo;
        try {
            // Parse errors of either kind are reported and then swallowed by returning null, so a
            // corrupt payload falls through to the next resolution step instead of aborting
            // processing.
            purchaseInfo = GooglePurchaseInfo.parse(json);
        } catch (JSONException | IllegalArgumentException e) {
            IapException convertedException = IapErrors.fromException(e);
            logFailureEvent("PROCESS_PURCHASE", convertedException, LogData.newBuilder().setPurchase(purchase).build());
            return null;
        }

        String orderId = purchase.getOrderId();
        // Signed details pair the payload's account id with the order id of the live purchase.
        return PurchaseDetailsFactory.signed(purchaseInfo)
                .withOrderId(orderId)
                .withAccountId(accountId)
                .build();
    }
}
