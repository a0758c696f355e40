/*
 * Base ad platform whose defaults do nothing: init reports failure, banners are ignored, and
 * interstitials neither load nor show, reporting "not shown" at once.
 */
package com.valvodex.generic.ads;

import android.content.Context;
import android.view.View;

public class GenAdPlatform {

    public interface InterstitialAdCompletion {
        void onClosed(boolean shown);
    }
    public interface InitCompletionCallback {
        void onInitComplete(GenAdPlatform adPlatform, boolean status);
    }

    /**
     * Stays -1 when the no-argument constructor is used; GenAdManager matches platforms by this
     * value.
     */
    public int platformId = -1;
    /**
     * Set by subclasses once their SDK is ready, and read by GenAdManager.isAdPlatformInited.
     */
    public boolean inited = false;

    public GenAdPlatform() {
        platformId = -1;
    }

    public GenAdPlatform(int aPlatformId) {
        platformId = aPlatformId;
    }

    protected void initAdPlatform(Context context, GenAdPlatform.InitCompletionCallback initCompletionCallback) {
        if( initCompletionCallback != null ) {
            initCompletionCallback.onInitComplete(this, false);
        }
    }

    public void showBottomBanner(Context context,
                                 String adUnitId,
                                 View aAdView,
                                 GenAdListener listener)
    {

    }

    public void closeBanner(Context context)
    {

    }

    public boolean loadInterstitialAd(String adUnitId) {
        return false;
    }

    /**
     * The completion is called synchronously with false, so the caller gets its answer before this
     * returns.
     */
    public boolean showInterstitialAdBefore(InterstitialAdCompletion interstitialAdCompletion) {
        if( interstitialAdCompletion != null ) {
            interstitialAdCompletion.onClosed(false);
        }
        return false;
    }

}
