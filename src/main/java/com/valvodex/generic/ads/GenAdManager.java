/*
 * Keeps one lazily built list of ad platform objects, chosen by a fixed bit mask, and routes each
 * request to the platform whose platformId equals the given id. Lookups stop at the first match.
 * An id with no matching platform does nothing, and the boolean calls then return false.
 * initAdPlatforms is the one call that reaches every platform.
 */
package com.valvodex.generic.ads;

import android.content.Context;
import android.view.View;

import com.valvodex.generic.Log;

import java.util.ArrayList;

public final class GenAdManager {
    public final static int ADPLATFORM_ID_ADMOB = 1;
    public final static int ADPLATFORM_ID_ADCHINA = 2;
    /**
     * 1 | 2 = 3, so both platforms are enabled. Each id must be a single bit for the mask test to
     * work.
     */
    private final static int ADPLATFORMS_MASK = ADPLATFORM_ID_ADMOB | ADPLATFORM_ID_ADCHINA;

    private static volatile GenAdManager sharedManager = null;

    private ArrayList<GenAdPlatform> platforms;

    /**
     * Creation and init both run under the class lock, so platforms is filled before any caller
     * receives the instance.
     */
    public static GenAdManager getSharedManager()
    {
        synchronized (GenAdManager.class)
        {
            if( sharedManager == null )
            {
                sharedManager = new GenAdManager();
                sharedManager.init();
            }
        }
        return sharedManager;
    }

    private GenAdManager() {
    }

    private void init() {
        Log.i("GenAdManager::init BEGIN %x", getAdPlatformMask());
        platforms = new ArrayList<GenAdPlatform>();
        // isAdPlatformsEnabled(1) gives 3 & 1 = 1, which is not zero, so the platform with id 1 is
        // added first.
        if( isAdPlatformsEnabled(ADPLATFORM_ID_ADMOB) ) {
            GenAdPlatformAdMob adPlatform = new GenAdPlatformAdMob(ADPLATFORM_ID_ADMOB);
            platforms.add(adPlatform);
        }
        if( isAdPlatformsEnabled(ADPLATFORM_ID_ADCHINA) ) {
            GenAdPlatformAdChina adPlatform = new GenAdPlatformAdChina(ADPLATFORM_ID_ADCHINA);
            platforms.add(adPlatform);
        }
        Log.i("GenAdManager::init END");
    }

    public boolean initAdPlatforms(Context context, final GenAdPlatform.InitCompletionCallback initCompletionCallback) {
        boolean rc = true;
        // The same callback goes to every platform, so it may be called once for each platform.
        // The returned value is true in every case.
        for( GenAdPlatform adPlatform : platforms ) {
            // todo: handle errors
            adPlatform.initAdPlatform(context, initCompletionCallback);
        }
        return rc;
    }

    public void showBottomBannerFromAdPlatform(int adPlatformId,
                                               Context context,
                                               String adBottomUnitId,
                                               View aAdView,
                                               GenAdListener listener )
    {
        for( GenAdPlatform adPlatform : platforms ) {
            if( adPlatform.platformId == adPlatformId ) {
                adPlatform.showBottomBanner(context, adBottomUnitId, aAdView, listener);
                break;
            }
        }
    }

    public void closeBanner(int adPlatformId, Context context)
    {
        for( GenAdPlatform adPlatform : platforms ) {
            if( adPlatform.platformId == adPlatformId ) {
                adPlatform.closeBanner(context);
                break;
            }
        }
    }

    public boolean isAdPlatformInited(int adPlatformId)
    {
        boolean rc = false;
        for( GenAdPlatform adPlatform : platforms ) {
            if( adPlatform.platformId == adPlatformId ) {
                // An unknown id leaves rc false.
                rc = adPlatform.inited;
                break;
            }
        }
        return rc;
    }

    public boolean loadInterstitialAdForPlatform(int adPlatformId, String appUnitId)
    {
        boolean rc = false;
        for( GenAdPlatform adPlatform : platforms ) {
            if( adPlatform.platformId == adPlatformId ) {
                // Interstitial calls return the platform's own result, or false for an unknown id.
                rc = adPlatform.loadInterstitialAd(appUnitId);
                break;
            }
        }
        return rc;
    }

    public boolean showInterstitialAdBefore(int adPlatformId,
                                            GenAdPlatform.InterstitialAdCompletion interstitialAdCompletion )
    {
        boolean rc = false;
        for( GenAdPlatform adPlatform : platforms ) {
            if( adPlatform.platformId == adPlatformId ) {
                rc = adPlatform.showInterstitialAdBefore(interstitialAdCompletion);
                break;
            }
        }
        return rc;
    }

    public int getAdPlatformMask() {
        return ADPLATFORMS_MASK;
    }
    public boolean isAdPlatformsEnabled(int adPlatformId) {
        return (getAdPlatformMask() & adPlatformId) != 0;
    }
}
