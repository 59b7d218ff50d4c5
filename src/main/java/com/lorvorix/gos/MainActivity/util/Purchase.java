/*
 * Parses the service's purchase JSON for productId and purchaseToken while keeping the string
 * itself, which IabHelper's verify checks unchanged, together with its signature. Missing fields
 * become empty strings through optString. Malformed JSON makes the constructor throw
 * JSONException.
 */
package com.lorvorix.gos.MainActivity.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase: the billing service's JSON for it, kept as given, and that JSON's signature.
 */
public class Purchase
{
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() { return "PurchaseInfo:" + mOriginalJson; }
}
