// Stand-in for the TouTiao (Pangle) ad SDK's entry point: there is no ad server; once started, its
// loads answer with one blank placeholder ad.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    public interface InitCallback {
        void success();
    }

    static volatile boolean inited;
    private static TTAdManager adManager;

    public static void init(Context context, InitCallback callback) {
        inited = true;
        callback.success();
    }

    public static synchronized TTAdManager getAdManager() {
        if (adManager == null) {
            adManager = new TTAdManager();
        }
        return adManager;
    }
}
