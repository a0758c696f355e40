// Stand-in for Google Mobile Ads' AdapterStatus: one ad adapter's initialization state.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    enum State {
        READY
    }

    State getInitializationState();

    String getDescription();
}
