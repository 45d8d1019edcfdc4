package com.dorlanex.ringtoneofnarutouzumakifree;

/**
 * How remote tracks are played: streamed from the network, or downloaded to the cache first.
 */
public enum AudioCacheMode {
    STREAM, CACHE
}
