/*
 * Stand-in for the Google Mobile Ads banner view, which is not served here and not rebuilt: a
 * plain view that takes the layout's place and loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad is fetched or shown. */
    public void loadAd(AdRequest request) {
    }
}
