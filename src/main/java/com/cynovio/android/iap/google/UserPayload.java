/*
 * The user a task works for (user id and the account id the store purchase carries) and, for
 * tasks built from a stored purchase source, the product type. parse reads the JSON form
 * {"userId", "accountId", "type"}; a value that is not JSON is taken as the type alone.
 */
package com.cynovio.android.iap.google;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPayload {
    private final String userId;
    private final String accountId;
    private final String type;

    public UserPayload(String userId, String accountId, String type) {
        this.userId = userId;
        this.accountId = accountId;
        this.type = type;
    }

    public static UserPayload parse(String value) {
        try {
            JSONObject json = new JSONObject(value);
            return new UserPayload(json.optString("userId", null), json.optString("accountId", null), json.optString("type", null));
        } catch (JSONException e) {
            return new UserPayload(null, null, value);
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getType() {
        return type;
    }
}
