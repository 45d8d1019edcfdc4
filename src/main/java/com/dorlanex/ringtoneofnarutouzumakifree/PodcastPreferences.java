/*
 * Maps the stored cache-mode name back to an AudioCacheMode, falling back to STREAM.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Reads the "cache_mode" preference (an AudioCacheMode name); STREAM when unset or unknown.
     */
    public static AudioCacheMode getCacheMode(Context context) {
        // Default shared preferences; null when the key was never written.
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("cache_mode", null);
        if (null != mode) {
            for (AudioCacheMode value : AudioCacheMode.values()) {
                // Names match exactly, so a stored value that differs only in case falls through
                // to STREAM.
                if (value.name().equals(mode)) {
                    return value;
                }
            }
        }
        return AudioCacheMode.STREAM;
    }
}
