package com.dorlanex.ringtoneofnarutouzumakifree;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track from its asset file descriptor, which it closes. */
public class AssetTagInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoTask.Listener listener;
    private String[] tags = new String[4];

    public AssetTagInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            this.tags = readTags(retriever);
        } catch (RuntimeException e) {
            // An unreadable file has no tags; the dialog still shows the item's own text.
            release(retriever);
        } finally {
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already closed.
            }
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
