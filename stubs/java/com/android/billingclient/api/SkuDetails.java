// Stand-in for the Google Play Billing Library's com.android.billingclient.api.SkuDetails: a
// product read from its JSON ("productId", "type": "inapp" or "subs", and what else the store sets).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getType() {
        return mJson.optString("type");
    }
}
