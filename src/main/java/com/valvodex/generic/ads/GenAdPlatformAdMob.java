/*
 * Adapts the Google Mobile Ads SDK to the platform base. Initialization marks the platform ready
 * only in the SDK's completion callback, banners are kept one per context in a map, and a single
 * interstitial object is shared by all callers. showBottomBanner sets up or reuses the banner view
 * for a context and requests an ad, while closeBanner detaches and destroys it. loadInterstitialAd
 * must run before showInterstitialAdBefore can show anything, and after each close the
 * interstitial reloads itself so the next show can succeed.
 */
package com.valvodex.generic.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valvodex.generic.GenericApplication;
import com.valvodex.generic.Log;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;
import java.util.Map;

public class GenAdPlatformAdMob extends GenAdPlatform {

    /**
     * Holds each banner under the Context it was shown in, normally an Activity, until closeBanner
     * removes it.
     */
    private HashMap<Context, AdView> adViews = null;
    /**
     * Created lazily with the application context and reused for every later load and show.
     */
    private InterstitialAd interstitialAd = null;
    /**
     * Stored by showInterstitialAdBefore just before show and called from onAdClosed; it stays set
     * after that call.
     */
    private InterstitialAdCompletion callbackInterstitialAdCompletion = null;

    /**
     * Leaves platformId at -1, as set by the base constructor.
     */
    private GenAdPlatformAdMob() {

        adViews = new HashMap<Context, AdView>();

    }

    public GenAdPlatformAdMob(int aPlatformId) {

        adViews = new HashMap<Context, AdView>();
        platformId = aPlatformId;

    }

    @Override
    protected void initAdPlatform(Context context, final GenAdPlatform.InitCompletionCallback initCompletionCallback) {
        Log.i("GenAdPlatformAdMob::initAdPlatform");
        // Initialization is asynchronous. inited becomes true, and the callback fires, only in the
        // completion listener, after each adapter's state has been logged.
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.i("GenAdPlatformAdMob::initAdPlatform onInitializationComplete");
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Log.i("GenAdPlatformAdMob::initAdPlatform onInitializationComplete status(%s) description(%s)",
                            AdapterStatus.State.READY == status.getInitializationState() ? "READY" : "NOT READY",
                            status.getDescription());
                }
                inited = true;

                if( initCompletionCallback != null ) {
                    initCompletionCallback.onInitComplete(GenAdPlatformAdMob.this, true);
                }
            }
        });

    }


    @Override
    public void showBottomBanner(Context context,
                                 String adUnitId,
                                 View aAdView,
                                 final GenAdListener listener)
    {

        // A view already stored for this context is reused: setup and listener wiring are skipped,
        // and only a new request may be made.
        AdView adMobAdView = adViews.get(context);
        Log.i("GenAdPlatformAdMob::showBottomBanner context(%s) adView(%s) aAdView(%s)",
                context, adMobAdView, aAdView);
        if( adMobAdView == null ) {

            if( aAdView != null ) {
                // A caller-supplied view must be an AdView. It is used where it already sits,
                // without being added to any layout.
                adMobAdView = (AdView)aAdView;
            } else {
                // Create a new ad view.
                adMobAdView = new AdView(context);
                // Size and unit id are set only when the view is created, so a later call for the
                // same context with another unit id keeps the first one.
                adMobAdView.setAdSize(AdSize.SMART_BANNER);
                adMobAdView.setAdUnitId(adUnitId);

                FrameLayout.LayoutParams layoutParams =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                adMobAdView.setBackgroundColor(Color.WHITE);

                // Add the AdView to the view hierarchy. The view will have no size
                // until the ad is loaded.
                ViewGroup layout = (ViewGroup) ((Activity)context).findViewById(android.R.id.content);
                // The content frame comes from casting the context to Activity. If that frame is
                // null, the view is still stored below but never attached.
                if( layout != null ) {
                    layout.addView(adMobAdView, layoutParams);
                }
            }

            // Keep the ad view per context for later use
            adViews.put(context, adMobAdView);

            // The listener is wired only on first setup, so listeners passed on later calls for
            // the same context are not used.
            adMobAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded()
                {
                    if( listener != null ) {
                        listener.onAdLoaded();
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError)
                {
                    if( listener != null ) {
                        // The LoadAdError overload has no int code to pass on, so -1 is reported.
                        listener.onAdFailedToLoad(-1);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    if( listener != null ) {
                        listener.onAdFailedToLoad(errorCode);
                    }
                }

                @Override
                public void onAdOpened() {
                    if( listener != null ) {
                        listener.onAdOpened();
                    }
                }

                @Override
                public void onAdClicked() {
                    if( listener != null ) {
                        listener.onAdClicked();
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    if( listener != null ) {
                        listener.onAdLeftApplication();
                    }
                }

                @Override
                public void onAdClosed() {
                    if( listener != null ) {
                        listener.onAdClosed();
                    }
                }

            });
        }

        // A request is made only when the view is not already loading one, so repeated calls do
        // not stack requests.
        if( adMobAdView != null && !adMobAdView.isLoading() ) {

            AdRequest adRequest;

            // Create an ad request and start loading the ad.
            adRequest = new AdRequest.Builder()
                    .build();
            adMobAdView.loadAd(adRequest);

        }
    }

    @Override
    public void closeBanner(Context context)
    {

        // The banner leaves its layout and is destroyed, so the next showBottomBanner for this
        // context sets up a new view.
        AdView adView = adViews.get(context);
        // A context with no stored banner is ignored.
        if( adView != null ) {
            if( adView.getParent() != null ) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView.destroy();
            adViews.remove(context);
        }

    }

    @Override
    public boolean loadInterstitialAd(String adUnitId) {
        // Each call sets the unit id and listener on the shared interstitial and starts a load.
        // The result is true once the object exists.
        if( interstitialAd == null ) {
            interstitialAd = new InterstitialAd(GenericApplication.getAppContext());
        }

        if( interstitialAd != null) {

            // AdMob Interstitial Ad
            interstitialAd.setAdUnitId(adUnitId);
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                }

                @Override
                public void onAdClosed() {
                    // After a close, a new load starts unless one is already under way, so the
                    // next showInterstitialAdBefore can find an ad ready.
                    if( !interstitialAd.isLoading() ) {
                        // Load the next interstitial.
                        AdRequest adRequest = new AdRequest.Builder()
                                .build();
                        interstitialAd.loadAd(adRequest);
                    }

                    if( callbackInterstitialAdCompletion != null ) {
                        // true tells the caller that an ad was actually shown and has now closed.
                        callbackInterstitialAdCompletion.onClosed(true);
                    }

                }
            });

            // Create ad request.
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            interstitialAd.loadAd(adRequest);
            return true;
        }

        return false;
    }

    @Override
    public boolean showInterstitialAdBefore(InterstitialAdCompletion completion) {
        // Before any loadInterstitialAd there is no interstitial: nothing shows.
        if( interstitialAd != null && interstitialAd.isLoaded() ) {
            // Stored before show so that onAdClosed can report to this caller.
            callbackInterstitialAdCompletion = completion;
            interstitialAd.show();
            return true;
        } else {
            // When no ad is ready, a load is started if none is running, and the caller is told at
            // once that nothing was shown.
            if( interstitialAd != null && !interstitialAd.isLoading() ) {
                // Load the next interstitial.
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                interstitialAd.loadAd(adRequest);
            }

        }
        if( completion != null ) {
            completion.onClosed(false);
        }
        return false;
    }
}
