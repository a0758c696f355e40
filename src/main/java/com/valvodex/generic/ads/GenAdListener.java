package com.valvodex.generic.ads;

/**
 * Listener called when something happens.
 */
public class GenAdListener {
    /**
     * Called when an ad is clicked and going to start a new Activity that will
     * leave the application (e.g. breaking out to the Browser or Maps
     * application).
     */
    public void onAdClicked() {}

    /**
     * Called when an ad is closed.
     */
    public void onAdClosed() {}

    /**
     * Called when an ad is in the process of leaving the application.
     */
    public void onAdLeftApplication() {}

    /**
     * Called when an ad is loaded.
     */
    public void onAdLoaded() {}

    /**
     * Called when an ad request failed.
     * @param errorCode  self-defined error code
     */
    public void onAdFailedToLoad(int errorCode) {}

    /**
     * Called when an impression is recorded for an ad.
     */
    public void onAdImpression() {}

    /**
     * Called when an Activity is created in front of the app (e.g. an
     * interstitial is shown, or an ad is clicked and launches a new Activity).
     */
    public void onAdOpened() {}
}
