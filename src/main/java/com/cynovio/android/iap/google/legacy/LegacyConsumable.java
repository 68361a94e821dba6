/*
 * Rebuilds a consumable purchase from stored legacy data: the Base64 string is decoded to JSON
 * text and parsed, and the userId inside its userSession object becomes the user of a
 * PurchaseTransaction of type CONSUMABLE. A missing userSession or userId makes getJSONObject or
 * getString throw JSONException.
 */
package com.cynovio.android.iap.google.legacy;

import android.util.Base64;

import com.cynovio.android.iap.google.source.PurchaseTransaction;

import org.json.JSONException;
import org.json.JSONObject;

class LegacyConsumable extends PurchaseTransaction {
    private LegacyConsumable(long timestamp, String transactionId, UserSession userSession) {
        super("CONSUMABLE", timestamp, transactionId, userSession.getUserId());
    }

    LegacyConsumable(String data, long timestamp, String transactionId) throws JSONException {
        // Decoding runs before parsing, so input that is not valid Base64 fails in Base64.decode
        // with IllegalArgumentException rather than JSONException.
        this(new JSONObject(new String(Base64.decode(data, Base64.NO_WRAP))), timestamp, transactionId);
    }

    LegacyConsumable(JSONObject jsonObject, long timestamp, String transactionId) throws JSONException {
        this(timestamp, transactionId, new UserSession(jsonObject.getJSONObject("userSession")));
    }

    private static class UserSession {
        private final String userId;

        UserSession(JSONObject jsonObject) throws JSONException {
            userId = jsonObject.getString("userId");
        }

        String getUserId() {
            return userId;
        }
    }
}
