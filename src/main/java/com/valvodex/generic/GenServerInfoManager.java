package com.valvodex.generic;

/**
 * The server's time. This edition has no server, so the offset stays 0.
 */
public final class GenServerInfoManager {
    private static volatile GenServerInfoManager sharedManager;

    /** Server time minus device time, in milliseconds. */
    private long timeOffset = 0;

    public static GenServerInfoManager getSharedManager() {
        synchronized (GenServerInfoManager.class) {
            if (sharedManager == null) {
                sharedManager = new GenServerInfoManager();
            }
            return sharedManager;
        }
    }

    private GenServerInfoManager() {
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    /** No server to ask in this edition. */
    public void performTimedActions() {
    }
}
