/*
 * Looks up the advertising id once on a background thread and, back on the UI thread, overwrites
 * the shared static GOSActivity.GOSGAID only with a non-empty answer. Any failure logs and yields
 * null, so the id already there stays.
 */
package com.lorvorix.gos.MainActivity;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id off the UI thread and stores it in GOSActivity.GOSGAID. Where it
 * can't be read, e.g. without Google Play services, the ANDROID_ID that GOSActivity set stays.
 */
public class GAID extends AsyncTask<Context, Void, String>
{
    private static final String GAID_TAG = "GAID";

    @Override
    protected String doInBackground(Context... contexts) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(contexts[0]).getId();
        } catch (Exception e) {
            Log.e(GAID_TAG, "Advertising id unavailable : " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String gaid) {
        // An empty id is treated like a failure, so GOSGAID never becomes empty from here.
        if (gaid != null && !gaid.isEmpty()) {
            GOSActivity.GOSGAID = gaid;
        }
    }
}
