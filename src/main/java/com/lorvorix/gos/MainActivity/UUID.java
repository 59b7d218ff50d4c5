package com.lorvorix.gos.MainActivity;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

public class UUID {

    private static final String UUID_TAG = "UUID";

    private static final String UUID_SETTINGS_KEY = "GOS_UUID";

    private static Activity _activity;

    static {
        _activity = null;
    }

    public static void Init(Activity activity) {
        _activity = activity;
    }

    /**
     * Gives 32 hex characters, the UUID's 36 with its four dashes removed.
     */
    private static String generateUUID() {
        return java.util.UUID.randomUUID().toString().replaceAll("-", "");
    }

    public static String getUUID() {
        String uuid = "";
        // Returns an empty string until Init has been called.
        if (_activity == null) {
            Log.e(UUID_TAG, "Activity not init");
            return uuid;
        }

        try {
            uuid = Settings.System.getString(_activity.getContentResolver(), UUID_SETTINGS_KEY);
        } catch (Exception e) {
            Log.e(UUID_TAG, "Settings getString error : " + e.getMessage());
        }

        // A missing or empty stored value gets a new id; if the write below fails, each call
        // returns a different id.
        if (uuid == null || uuid.isEmpty()) {
            uuid = generateUUID();

            Log.d(UUID_TAG, "Can not get UUID , try to generate : " + uuid);

            try {
                Settings.System.putString(_activity.getContentResolver(), UUID_SETTINGS_KEY, uuid);
            } catch (Exception e) {
                Log.e(UUID_TAG, "Settings putString error : " + e.getMessage());
            }

        }

        return uuid;
    }
}
