package com.dorlanex.ringtoneofnarutouzumakifree;

import android.app.Activity;

/**
 * Tells the gallery how a photo is set as wallpaper.
 */
public final class WallpaperHelper {

    private WallpaperHelper() {
    }

    /**
     * The photo is handed to the system through an ATTACH_DATA chooser on every API level the app
     * runs on.
     */
    public static boolean isSupported() {
        return true;
    }

    /**
     * The app has no fallback screen, so when no activity takes ATTACH_DATA the gallery writes the
     * wallpaper itself.
     */
    public static boolean hasFallback() {
        return false;
    }

    /**
     * Not reached while hasFallback() is false.
     */
    public static void showFallback(Activity activity) {
    }
}
