/*
 * Reads the mobile news from the configuration asset at most once every 24 hours, caches it in the
 * family's preferences and then tells observers through the notification center. Screens read the
 * cached text with getMobileNews, which stays empty until a load succeeds. The load time and the
 * news are written together, so a failed read keeps the old news and timestamp and is retried on
 * the next call.
 */
package com.valvodex.generic;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The app configuration (the mobile news), loaded from assets/config/configuration.properties at
 * most once a day and kept in the family's preferences.
 */
public final class GenConfigurationManager {
    private static volatile GenConfigurationManager sharedManager;

    private static final long LOAD_INTERVAL_MILLIS = 24 * 60 * 60 * 1000L;

    public static GenConfigurationManager getSharedManager() {
        synchronized (GenConfigurationManager.class) {
            if (sharedManager == null) {
                sharedManager = new GenConfigurationManager();
            }
            return sharedManager;
        }
    }

    private GenConfigurationManager() {
    }

    private SharedPreferences getPreferences() {
        return GenericApplication.getAppContext().getSharedPreferences(GenAppUtils.getFamilyName(), Context.MODE_PRIVATE);
    }

    /** Loads the configuration when the last load is a day old, then posts systemConfigUpdated. */
    public void performTimedActions() {
        long now = System.currentTimeMillis();
        // A stored time of 0 makes the first call always load; after a load at time t, with
        // 86,400,000 ms in a day, the next load happens only from t + 86,400,000.
        if (now - getPreferences().getLong("ConfigurationLoadTime", 0) < LOAD_INTERVAL_MILLIS) {
            return;
        }
        Properties configuration = new Properties();
        try (Reader reader = new InputStreamReader(GenericApplication.getAppContext().getAssets()
                .open("config/configuration.properties"), StandardCharsets.UTF_8)) {
            configuration.load(reader);
        } catch (Exception e) {
            Log.e("GenConfigurationManager::performTimedActions failed. Error: %s", e.getMessage());
            return;
        }
        getPreferences().edit()
                .putString("MobileNews", configuration.getProperty("mobileNews", ""))
                .putLong("ConfigurationLoadTime", now)
                .apply();
        // Observers run on this thread as soon as the preferences edit has been applied.
        GenNotificationCenter.getSharedCenter().postNotification("systemConfigUpdated", this, null);
    }

    public String getMobileNews() {
        return getPreferences().getString("MobileNews", "");
    }
}
