package com.dorlanex.ringtoneofnarutouzumakifree;

import android.content.Context;

/**
 * Stand-in for the ad network's slot lookup: there is no ad network in this build, so every
 * screen gets slot 0 and no ad is shown in it.
 */
public final class AdSlotHelper {
    private AdSlotHelper() {
    }

    public static int getSlotId(Context context) {
        return 0;
    }
}
