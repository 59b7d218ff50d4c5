// Stand-in for Google's AdWords conversion tracking (an ad service, not served here): it sends
// nothing and logs each conversion with the package of the context that reports it.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter
{
    public static final String TAG = "AdWordsConversion";

    public static void reportWithConversionId(Context context, String conversionId, String label,
            String value, boolean isRepeatable)
    {
        Log.i(TAG, context.getPackageName() + " " + conversionId + " " + label + " " + value
                + " " + isRepeatable);
    }
}
