package com.dorlanex.ringtoneofnarutouzumakifree;

import java.util.Locale;

/**
 * A stream server's status, as SHOUTCAST v1 reports it on /7.html:
 * "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE" inside
 * the page's body. The song title may itself contain commas.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String streamTitle = "";

    /** The one instance that stands for "no status"; callers compare against it by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return this.streamTitle;
    }

    /** Parses a status page; anything but seven fields with six numbers gives empty(). */
    static StreamMetadata parse(String page) {
        if (page == null) {
            return EMPTY;
        }
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return EMPTY;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length != 7) {
            return EMPTY;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        metadata.streamTitle = fields[6].trim();
        return metadata;
    }
}
