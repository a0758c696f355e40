/*
 * Starts the TTAdSdk. When its init callback reports success, the platform is marked as inited and
 * the optional completion callback is told success.
 */
package com.valvodex.generic.ads;

import android.content.Context;

import com.valvodex.generic.Log;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * TouTiao platform. It only starts TTAdSdk; the screens load their TouTiao banners themselves.
 */
public class GenAdPlatformAdChina extends GenAdPlatform {

    public GenAdPlatformAdChina(int aPlatformId) {
        super(aPlatformId);
    }

    @Override
    protected void initAdPlatform(Context context, final GenAdPlatform.InitCompletionCallback initCompletionCallback) {
        Log.i("GenAdPlatformAdChina::initAdPlatform");
        TTAdSdk.init(context, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                Log.i("GenAdPlatformAdChina::initAdPlatform success");
                // Set before the completion callback runs, so a handler that asks whether this
                // platform is inited sees true.
                inited = true;
                if( initCompletionCallback != null ) {
                    initCompletionCallback.onInitComplete(GenAdPlatformAdChina.this, true);
                }
            }
        });
    }
}
