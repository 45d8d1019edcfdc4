package com.dorlanex.ringtoneofnarutouzumakifree;

public final class DeviceCapabilities {

    private DeviceCapabilities() {
    }

    /**
     * Every device at the app's minimum API level can set a home screen wallpaper (only the first
     * Kindle Fire, on Android 2.3, could not), so this is always false.
     */
    public static boolean isWallpaperUnsupported() {
        return false;
    }
}
