/*
 * Stand-in for the Google Mobile Ads request, which is not served here and not rebuilt: it only
 * carries what AdView.loadAd is handed.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
