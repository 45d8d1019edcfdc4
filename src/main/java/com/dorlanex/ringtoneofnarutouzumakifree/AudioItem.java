/*
 * Holds a track's uri, texts and type, builds one through Builder, and carries it between
 * components as a Parcelable. isRemote decides by the http(s) prefix whether AudioService streams
 * a track or opens it from assets. isSameTrack compares uris loosely, which is how AudioService
 * recognises a paused track.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** One track of a playlist: a bundled asset file (relative to the playlist folder) or an http(s) url. */
public class AudioItem implements Parcelable {
    public enum Type {
        AUDIO, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * All fields are public and may be null: build fills in a missing type, but a parcel or direct
     * assignment can leave it null.
     */
    public String uri, title, description, artist, album, year;
    public Type type;

    public static class Builder {
        public String file, title, description, artist, album, year;
        public Type type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = file;
            item.title = title;
            item.description = description;
            item.artist = artist;
            item.album = album;
            item.year = year;
            // A builder with no type gives AUDIO.
            item.type = type != null ? type : Type.AUDIO;
            return item;
        }
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            // Reads in the order writeToParcel writes: uri, title, description, artist, album,
            // year, then the type's name.
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // A null name comes back as a null type rather than AUDIO; a name that is not in the
            // enum makes valueOf throw.
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return !isRemote();
    }

    public boolean isDownloadable() {
        // Live streams are never downloadable; a null type counts as ordinary audio.
        return isRemote() && (type == null || !type.isLiveStream());
    }

    /** True when both items point at the same file or address (see normalizeUri). */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        // Case is ignored too, so "Song.MP3" and "song.mp3/" are the same track.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** Trims, decodes %-escapes and drops trailing slashes, so "a%20b.mp3 " and "a b.mp3" agree. */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String result = Uri.decode(uri.trim());
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** An item with empty texts, which matches no real track. */
    public static AudioItem empty() {
        Builder builder = new Builder();
        // The chained assignment sets all six texts to "".
        builder.file = builder.title = builder.description = builder.artist = builder.album = builder.year = "";
        return builder.build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type != null ? type.name() : null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field must match exactly, unlike isSameTrack; hashCode uses the same fields, so
        // equal items hash alike.
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && type == other.type
                && Objects.equals(artist, other.artist) && Objects.equals(album, other.album)
                && Objects.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, type, artist, album, year);
    }
}
