// Stand-in for Google Mobile Ads' AdRequest: a plain request, there is no targeting to carry.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
