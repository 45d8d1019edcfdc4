/*
 * Robolectric tests of the audio screen's context and toolbar menus: track info, share, and the
 * label and status-page rules behind them. A context menu item carries the action in its group id
 * and the track index in its item id. Track info first shows a progress dialog, then swaps in an
 * info dialog when the background lookup ends. Live-stream tests start a local HttpServer that
 * serves a fixed page and records the requested path. tearDown clears the media metadata fakes and
 * stops any server, so each test starts clean.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Track info and share from the audio screen's menus, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;

    @After
    public void tearDown() {
        // This clears the file-descriptor transform and the metadata added by a test, which are
        // otherwise shared by later tests.
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the audio screen with its services bound, once its playlist is loaded. */
    static Audio369127 openScreen() {
        AppHost.bindServices();
        Audio369127 activity = Robolectric.buildActivity(Audio369127.class).setup().get();
        AppHost.waitFor(() -> playlist(activity) != null);
        return activity;
    }

    static Playlist playlist(Audio369127 activity) {
        // The private playlist field stays null until the screen has loaded it, and it is null
        // again in a freshly restored screen.
        return ReflectionHelpers.getField(activity, "playlist");
    }

    static RoboMenuItem menuItem(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return item;
    }

    /** Waits until the lookup behind the progress dialog shows the info dialog. */
    private static Dialog awaitInfoDialog() {
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // This polls until the lookup has replaced the progress dialog with the info dialog.
        AppHost.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view yields null, so tests can assert that a field is not shown at all.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTagsOfBundledTrack() {
        // Every file descriptor maps to the key "bundled", so the metadata added below applies to
        // the bundled track, which is opened from a descriptor rather than a path.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio369127 activity = openScreen();

        activity.onContextItemSelected(menuItem(6, 0));
        Dialog dialog = awaitInfoDialog();

        assertEquals("Low tone", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        // Missing tags and the stream status are hidden for a plain audio track.
        assertNull(text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A one-second tone at 440 Hz.", text(dialog, R.id.description_text));
    }

    /** A rotation while the lookup runs restores its dialog before the screen has its playlist back. */
    @Test
    public void rotationDuringLookupStillShowsTheInfo() {
        AppHost.bindServices();
        ActivityController<Audio369127> screen = Robolectric.buildActivity(Audio369127.class).setup();
        AppHost.waitFor(() -> playlist(screen.get()) != null);
        screen.get().onContextItemSelected(menuItem(6, 0));

        Bundle state = new Bundle();
        // Saving state and destroying the screen mid-lookup mimics a rotation; the restored screen
        // has no playlist yet.
        screen.pause().saveInstanceState(state).stop().destroy();
        Audio369127 restored = Robolectric.buildActivity(Audio369127.class).setup(state).get();
        assertNull(playlist(restored));
        // The platform restores the progress dialog here; Robolectric's managed dialogs are not saved.
        restored.showDialog(3);
        assertEquals("Low tone", text(awaitInfoDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoOfLiveStreamShowsServerStatus() throws Exception {
        String port = String.valueOf(serve("<html><body>12,1,30,100,9,128,Artist, Song</body></html>"));
        Audio369127 activity = openScreen();
        // This appends a fourth item after the three bundled tracks, so track index 3 below
        // selects this stream.
        playlist(activity).items.add(item("http://127.0.0.1:" + port + "/stream", "Radio", null, null, null, AudioItem.Type.LIVE_STREAM));

        activity.onContextItemSelected(menuItem(6, 3));
        Dialog dialog = awaitInfoDialog();

        String separator = System.getProperty("line.separator");
        // For a live stream, the title shows the item title, a blank line, and then the stream
        // title taken from the status page.
        assertEquals("Radio" + separator + separator + "Artist, Song", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains("Listeners: 12 (9 unique)") && status.contains("Bitrate: 128 kbps"));
        // The status is fetched from /7.html on the stream's host and port, not from the stream
        // path.
        assertEquals("/7.html", requested);
    }

    @Test
    public void shareSendsTrackLabel() {
        Audio369127 activity = openScreen();

        activity.onContextItemSelected(menuItem(4, 0));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Low tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The toolbar's share, without a prepared player, sends the current track's label.
        activity.onTrackSelected(1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Middle tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void labelAddsArtistAlbumYearAndRemoteUri() {
        Audio369127 activity = openScreen();
        // The artist, album and year that are present are joined inside parentheses, and absent
        // ones are skipped. A remote file appends its URI, and an empty title leaves only the URI.
        assertEquals("Listening to Theme (A, B, 2001)", label(activity, "t.mp3", "Theme", "A", "B", "2001"));
        assertEquals("Listening to Theme (B, 2001)", label(activity, "t.mp3", "Theme", null, "B", "2001"));
        assertEquals("Listening to Theme http://h/t.mp3", label(activity, "http://h/t.mp3", "Theme", null, null, null));
        assertEquals("Listening to http://h/t.mp3", label(activity, "http://h/t.mp3", "", null, null, null));
    }

    private static String label(Audio369127 activity, String file, String title, String artist, String album, String year) {
        AudioItem item = item(file, title, artist, album, year, AudioItem.Type.AUDIO);
        // buildTrackLabel is private, so it is called through reflection.
        return ReflectionHelpers.callInstanceMethod(activity, "buildTrackLabel", ClassParameter.from(AudioItem.class, item));
    }

    static AudioItem item(String file, String title, String artist, String album, String year, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.file = file;
        builder.title = title;
        builder.artist = artist;
        builder.album = album;
        builder.year = year;
        builder.type = type;
        return builder.build();
    }

    @Test
    public void statusPageIsParsedAndBadPagesGiveEmpty() throws Exception {
        // The body holds comma-separated fields: current, online, peak, max, unique, bitrate, and
        // then the title. Commas after the sixth field stay in the title, giving "A, B, C".
        StreamMetadata m = StreamMetadata.parse("<HTML><head></head><BODY>3,1,7,50,2,64,A, B, C</body></html>");
        assertEquals("3 1 7 50 2 64 A, B, C", m.currentListeners + " " + m.online + " " + m.peakListeners + " "
                + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getStreamTitle());

        // A non-numeric field, too few fields, a page without a status body, and a refused
        // connection each return the shared empty instance.
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>3,1,x,50,2,64,A</body></html>"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>3,1,7</body></html>"));
        assertSame(StreamMetadata.empty(), ShoutcastInfoTask.fetch("http://127.0.0.1:" + serve("not a status page") + "/stream"));
        // After the server stops, fetching from its old port fails to connect.
        server.stop(0);
        assertSame(StreamMetadata.empty(), ShoutcastInfoTask.fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
    }

    /**
     * The server's handler thread writes this value and the test thread reads it, hence volatile.
     */
    private volatile String requested;

    private int serve(String page) throws Exception {
        // Port 0 lets the system pick a free port, which the method returns for the test to build
        // URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same page with status 200, and the path is recorded for assertions.
        server.createContext("/", exchange -> {
            requested = exchange.getRequestURI().getPath();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }
}
