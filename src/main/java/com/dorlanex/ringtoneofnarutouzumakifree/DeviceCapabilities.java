package com.dorlanex.ringtoneofnarutouzumakifree;

public final class DeviceCapabilities {

    private DeviceCapabilities() {
    }

    /**
     * Every device at the app's minimum API level can set a home screen wallpaper.
     */
    public static boolean isWallpaperUnsupported() {
        return false;
    }
}
