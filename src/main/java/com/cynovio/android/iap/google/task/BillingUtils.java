package com.cynovio.android.iap.google.task;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.AccountIdentifiers;
import com.cynovio.android.iap.IapErrors;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.google.GooglePurchaseInfo;
import com.cynovio.android.iap.google.payload.PurchasePayload;
import com.cynovio.android.iap.google.payload.ReservedPurchasePayload;

import org.json.JSONException;

final class BillingUtils {
    private BillingUtils() {
    }

    static final class PurchaseUtils {
        private PurchaseUtils() {
        }

        /**
         * Only the first SKU is used, and a purchase with no SKUs is rejected as INVALID_PURCHASE.
         */
        static String getProductId(Purchase purchase) throws IapException {
            if (purchase.getSkus().isEmpty()) {
                throw IapErrors.INVALID_PURCHASE;
            }
            return purchase.getSkus().get(0);
        }

        /**
         * The id and type come from the SDK product. The title, price text, micros amount (1990000
         * for 1.99) and currency come from the store SKU.
         */
        static IapProductDetails toProductDetails(IapProduct product, SkuDetails skuDetails) {
            return new IapProductDetails(product.getProductId(), product.getProductType(), skuDetails.getTitle(),
                    skuDetails.getPrice(), skuDetails.getPriceAmountMicros(), skuDetails.getPriceCurrencyCode());
        }

        /**
         * The reservation's transaction id the purchase carries in its profile id.
         */
        static String getTransactionId(Purchase purchase) throws IapException {
            // A missing identifiers object or profile id is INVALID_PURCHASE, and so is a profile
            // id that decodes to a payload other than a reserved one. A JSONException or
            // IllegalArgumentException from decoding is converted through IapErrors.fromException.
            AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
            if (identifiers == null || identifiers.getObfuscatedProfileId() == null) {
                throw IapErrors.INVALID_PURCHASE;
            }
            try {
                PurchasePayload transaction = GooglePurchaseInfo.parse(identifiers.getObfuscatedProfileId()).getTransaction();
                if (transaction instanceof ReservedPurchasePayload) {
                    return ((ReservedPurchasePayload) transaction).getPaymentSeq();
                }
                throw IapErrors.INVALID_PURCHASE;
            } catch (JSONException | IllegalArgumentException e) {
                throw IapErrors.fromException(e);
            }
        }
    }
}
