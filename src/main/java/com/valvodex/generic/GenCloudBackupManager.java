/*
 * Keeps the auto-backup settings in the family's preferences file and asks Android's backup
 * service for a backup once the chosen interval has passed. Callers set the interval, then call
 * performTimedActions from time to time. Each request stores AutoBackupRequestTime in seconds, and
 * the next call compares against that value. The suggest time is only stored and read here.
 */
package com.valvodex.generic;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Automatic backup through Android's backup service. Times are in seconds.
 */
public final class GenCloudBackupManager {
    private static volatile GenCloudBackupManager sharedManager;

    public static GenCloudBackupManager getSharedManager() {
        synchronized (GenCloudBackupManager.class) {
            if (sharedManager == null) {
                sharedManager = new GenCloudBackupManager();
            }
            return sharedManager;
        }
    }

    private GenCloudBackupManager() {
    }

    private SharedPreferences getPreferences() {
        return GenericApplication.getAppContext().getSharedPreferences(GenAppUtils.getFamilyName(), Context.MODE_PRIVATE);
    }

    public long getAutoBackupSuggestTime() {
        return getPreferences().getLong("AutoBackupSuggestTime", 0);
    }

    public void setAutoBackupSuggestTime(long time) {
        getPreferences().edit().putLong("AutoBackupSuggestTime", time).apply();
    }

    /** Long.MAX_VALUE = off. */
    public long getAutoBackupInterval() {
        return getPreferences().getLong("AutoBackupInterval", Long.MAX_VALUE);
    }

    public void setAutoBackupInterval(long interval) {
        getPreferences().edit().putLong("AutoBackupInterval", interval).apply();
    }

    /** Asks for a backup when the interval has passed since the last request. */
    public void performTimedActions() {
        long now = System.currentTimeMillis() / 1000;
        long interval = getAutoBackupInterval();
        // A request time of 0 means no backup was ever requested, so the first call with any
        // finite interval asks for one; e.g. with interval 86400 and a last request at 1000, the
        // next request fires once now reaches 87400.
        if (interval != Long.MAX_VALUE && now - getPreferences().getLong("AutoBackupRequestTime", 0) >= interval) {
            new BackupManager(GenericApplication.getAppContext()).dataChanged();
            getPreferences().edit().putLong("AutoBackupRequestTime", now).apply();
        }
    }
}
