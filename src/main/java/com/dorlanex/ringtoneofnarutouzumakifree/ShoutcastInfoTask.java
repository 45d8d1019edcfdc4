package com.dorlanex.ringtoneofnarutouzumakifree;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's status from its server's /7.html page. */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    // The page is a single short line; a server that streams audio instead is cut off here.
    private static final int MAX_PAGE_BYTES = 8192;

    private final ShoutcastInfoTask.Listener listener;
    private StreamMetadata metadata = StreamMetadata.empty();

    public ShoutcastInfoTask(ShoutcastInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        this.metadata = fetch(urls[0]);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (this.listener != null) {
            this.listener.onMetadataLoaded(this.metadata);
        }
    }

    /** The status of the server at streamUrl's scheme, host and port; empty() on any failure. */
    static StreamMetadata fetch(String streamUrl) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL statusUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTCAST v1 answers other user agents with the audio stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
                return StreamMetadata.parse(page.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
