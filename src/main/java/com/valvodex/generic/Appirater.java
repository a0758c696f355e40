/*
 * Counts app launches in the "Appirater" preferences file and, on a launch that allows prompting
 * once the count has reached ten, opens this package's store page a single time; appLaunched reads
 * and writes all of that state itself.
 */
package com.valvodex.generic;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's launches and, when allowed, asks once for a rating in the app store.
 */
public final class Appirater {
    private static final int LAUNCHES_UNTIL_PROMPT = 10;

    private Appirater() {
    }

    public static void appLaunched(boolean canPromptForRating) {
        Context context = GenericApplication.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences("Appirater", Context.MODE_PRIVATE);
        int launchCount = preferences.getInt("launchCount", 0) + 1;
        preferences.edit().putInt("launchCount", launchCount).apply();
        Log.i("Appirater::appLaunched %d launches", launchCount);
        // Prompting can happen on the tenth launch or any later one where canPromptForRating is
        // true; ratingAsked is saved before the store opens, so a device with no store also stops
        // being prompted.
        if (canPromptForRating && launchCount >= LAUNCHES_UNTIL_PROMPT && !preferences.getBoolean("ratingAsked", false)) {
            preferences.edit().putBoolean("ratingAsked", true).apply();
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                        + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                Log.w("Appirater::appLaunched no app store");
            }
        }
    }
}
