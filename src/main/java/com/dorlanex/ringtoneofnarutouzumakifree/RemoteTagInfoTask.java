/*
 * Reads a remote track's tags off the main thread and passes title, artist, album and year to the
 * listener on the main thread.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file from its url. */
public class RemoteTagInfoTask extends TrackInfoTask<String> {
    private final TrackInfoTask.Listener listener;
    /**
     * Four nulls until read; a url that can't be opened or read leaves them that way for the
     * listener.
     */
    private String[] tags = new String[4];

    public RemoteTagInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // readTags releases the retriever itself, so only the failure path releases it here.
            this.tags = readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable or unreadable: no tags.
            release(retriever);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (this.listener != null) {
            this.listener.onTagsLoaded(this.tags[0], this.tags[1], this.tags[2], this.tags[3]);
        }
    }
}
