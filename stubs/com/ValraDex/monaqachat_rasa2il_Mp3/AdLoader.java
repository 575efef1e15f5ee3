/*
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the ad slot
 * empty, so that the screens run without an ad network.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a content ad into the slot; the stand-in shows none. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    /** Would reset the interstitial ad between screens; the stand-in has none. */
    public static void resetInterstitial() {
    }
}
