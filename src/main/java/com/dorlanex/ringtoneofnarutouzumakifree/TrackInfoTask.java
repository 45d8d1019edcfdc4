package com.dorlanex.ringtoneofnarutouzumakifree;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the track-info lookups, so the audio screen can hold and cancel any of them.
 * P is what a lookup reads from: an asset's file descriptor or a url. Results are delivered on
 * the main thread and not at all once the task is cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    public interface Listener {
        void onTagsLoaded(String title, String artist, String album, String year);
    }

    /** Title, artist, album and year of the source already set on retriever, which is released. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing left to free.
        }
    }
}
