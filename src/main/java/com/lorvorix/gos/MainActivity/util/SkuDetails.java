/*
 * Reads one item's listing from JSON. A missing productId throws JSONException, while a missing
 * price or currency code becomes an empty string; IabHelper builds one per DETAILS_LIST entry.
 */
package com.lorvorix.gos.MainActivity.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's listing, as the billing service describes it in JSON.
 */
public class SkuDetails
{
    private final String mSku;
    private final String mPrice;
    private final String mPriceCurrencyCode;

    public SkuDetails(String json) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
}
