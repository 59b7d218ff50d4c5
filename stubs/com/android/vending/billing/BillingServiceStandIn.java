// Stand-in for the Play Store's billing service (billing is not rebuilt here). It serves the
// products its caller lists, as the Play Console would, and owns nothing until a caller's own
// purchase() adds an item. It never signs anything, so no purchase of it passes the app's key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub
{
    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, JSONObject> mProducts = new LinkedHashMap<>();
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<>();

    public BillingServiceStandIn(Context context)
    {
        mContext = context;
    }

    public void addProduct(String sku, String price, String currencyCode) throws JSONException
    {
        // The Play Store's detail JSON also carries title, description and price_amount_micros;
        // this stub gives only these four fields.
        mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("price", price).put("price_currency_code", currencyCode));
    }

    /** Buys sku and returns the purchase screen's answer, whose signature is empty. */
    public Intent purchase(String sku, String developerPayload) throws JSONException
    {
        JSONObject json = new JSONObject().put("packageName", mContext.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0).put("developerPayload", developerPayload)
                .put("purchaseToken", java.util.UUID.randomUUID().toString());
        mOwned.put(sku, json);
        return new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", json.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            if (mProducts.containsKey(sku))
            {
                details.add(mProducts.get(sku).toString());
            }
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        if (!mProducts.containsKey(sku))
        {
            return response(ITEM_UNAVAILABLE);
        }
        if (mOwned.containsKey(sku))
        {
            return response(ITEM_ALREADY_OWNED);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle answer = response(OK);
        // The Play Store's buy intent opens its purchase screen; this one names an action with no
        // activity, so the test must feed the result from purchase() itself.
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        // The real service pages long lists with INAPP_CONTINUATION_TOKEN; this stub ignores
        // continuationToken and type and returns every owned item at once.
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (JSONObject json : mOwned.values())
        {
            skus.add(json.optString("productId"));
            data.add(json.toString());
            signatures.add("");
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        for (Map.Entry<String, JSONObject> owned : mOwned.entrySet())
        {
            if (owned.getValue().optString("purchaseToken").equals(purchaseToken))
            {
                mOwned.remove(owned.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    private static Bundle response(int code)
    {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
