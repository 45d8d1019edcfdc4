package com.dorlanex.ringtoneofnarutouzumakifree;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens another screen of the app.
 */
public final class Navigator {
    private Navigator() {
    }

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
