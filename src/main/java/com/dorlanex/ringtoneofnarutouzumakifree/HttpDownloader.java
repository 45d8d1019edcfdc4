package com.dorlanex.ringtoneofnarutouzumakifree;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class HttpDownloader {

    public interface ProgressListener {
        int getBufferSize();

        /** Returns true to cancel the download. */
        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long bytes);
    }

    private HttpDownloader() {
    }

    /**
     * GETs url into output. A response that is not 2xx, or whose content type is one of
     * unacceptableMimeTypes, fails with an IOException before anything is written. The listener
     * gets the total size (0 when unknown), then the running count each time another
     * getBufferSize() bytes have arrived and once at the end. When it cancels, the download stops
     * and returns normally. Once writing has begun, a failure or cancel deletes the partial file.
     */
    public static void download(String url, File output, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        boolean writing = false;
        boolean complete = false;
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (null != acceptHeader) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String contentType = connection.getContentType();
            if (null != contentType && null != unacceptableMimeTypes) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                    }
                }
            }
            long total = Math.max(0, connection.getContentLength());
            int reportEvery = 0;
            if (null != listener) {
                listener.setTotalBytes(total);
                reportEvery = Math.max(1, listener.getBufferSize());
            }
            File parent = output.getParentFile();
            if (null != parent) {
                parent.mkdirs();
            }
            byte[] buffer = new byte[8192];
            long downloaded = 0;
            long reported = 0;
            writing = true;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(output)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (null != listener && downloaded - reported >= reportEvery) {
                        reported = downloaded;
                        if (listener.onProgress(downloaded)) {
                            return;
                        }
                    }
                }
            }
            if (null != listener && reported != downloaded && listener.onProgress(downloaded)) {
                return;
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (writing && !complete) {
                output.delete();
            }
        }
    }
}
