/*
 * Stores a context through Init, then reports Adwords conversions with it in Track, so Init must
 * run before any Track call.
 */
package com.lorvorix.gos.MainActivity;

import android.content.Context;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

public class GoogleAdwordsConversion
{
    /**
     * Starts null and is shared by every Track call; the activity's onCreate sets it.
     */
    private static Context _context = null;

    public static void Init(Context context) {
        _context = context;
    }

    // Report a conversion to Adwords
    // Static call from Unity
    public static void Track(String id, String label, String value, boolean repeat)
    {
        AdWordsConversionReporter.reportWithConversionId(_context, id, label, value, repeat);
    }
}
