/*
 * Reads and writes the rate-us counter and timestamp in the shared "state" preferences, fetching
 * the preferences anew on each call.
 */
package com.quavora.assessment.activation;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavora.assessment.data.AppPreferenceKey;

public class RateUsStore {

    public static int getRateUsCount(Context context, int defaultVal) {
        return getPrefs(context).getInt(AppPreferenceKey.RateUsCount.getKeyString(), defaultVal);
    }

    /**
     * apply writes asynchronously and returns nothing, so the caller gets no result, unlike the
     * commit calls in the other stores.
     */
    public static void setRateUsCount(Context context, int value) {
        rateUsEditor(context).putInt(AppPreferenceKey.RateUsCount.getKeyString(), value).apply();
    }

    /**
     * defaultVal is an int widened to long, so a default outside the int range cannot be passed.
     */
    public static long getRateUsTimestamp(Context context, int defaultVal) {
        return getPrefs(context).getLong(AppPreferenceKey.RateUsTimeStamp.getKeyString(), defaultVal);
    }

    public static void setRateUsTimestamp(Context context, long timeMillis) {
        rateUsEditor(context).putLong(AppPreferenceKey.RateUsTimeStamp.getKeyString(), timeMillis).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(
                "state",
                Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor rateUsEditor(Context context) {
        return getPrefs(context).edit();
    }
}
