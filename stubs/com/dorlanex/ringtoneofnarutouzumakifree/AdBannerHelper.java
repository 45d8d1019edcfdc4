package com.dorlanex.ringtoneofnarutouzumakifree;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner helper: no ad network is part of this build, so no ad is
 * loaded and the ad layout stays empty.
 */
public final class AdBannerHelper {
    private AdBannerHelper() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
