// Stand-in for the Google Mobile Ads banner view, which this project does not rebuild: a plain View
// that keeps the unit id and size it is given and loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * No ad service stands behind the stand-in, so nothing is loaded.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
