/*
 * Runs AudioService on Robolectric's shadow MediaPlayer against the bundled Audio369127 playlist,
 * with every asset descriptor mapped to one data source lasting 1000 ms. Commands go in as started
 * intents that AppHost.runStartedServices delivers at once, and playback time moves forward by
 * idling the main looper for set durations. The tests cover repeat behaviour at the end of the
 * list, previous at the first track, state broadcasts for pause and stop, and how a newly built
 * playlist takes over the player's state.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The service's rules, on Robolectric's MediaPlayer with one-second tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final DataSource TRACK = DataSource.toDataSource("track");
    private AudioService service;
    private Playlist playlist;

    /**
     * Builds the bundled playlist from four parallel resource arrays under the given id; the last
     * test relies on a matching id to treat two builds as the same list.
     */
    static Playlist bundledPlaylist(Resources res, String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
        expander.path = "Audio369127/playlist_836342_731979_369127";
        return expander.withEntries(res.getStringArray(R.array.Audio369127_track_files), res.getStringArray(R.array.Audio369127_track_titles),
                res.getStringArray(R.array.Audio369127_track_descriptions), res.getStringArray(R.array.Audio369127_track_types)).build();
    }

    @Before
    public void setUp() {
        // Every asset descriptor is the same media to the shadow player.
        DataSource.setFileDescriptorTransform((fd, offset) -> "track");
        // MediaInfo(1000, 0): one-second media and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(TRACK, new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = AppHost.service(AudioService.class);
        playlist = bundledPlaylist(service.getResources(), "list");
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // Clears the descriptor transform and media info so they do not carry over to other tests.
        DataSource.reset();
    }

    private void send(String action, int index) {
        // Each command is delivered to the running service at once, before the test goes on.
        service.startService(new Intent(action, null, service, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        AppHost.runStartedServices();
    }

    @Test
    public void endOfListFollowsRepeatMode() {
        // Indexed by RepeatMode ordinal: -1 expects playback to have stopped, 2 expects index 2 to
        // play again, 0 a wrap to the first track.
        int[] after = {-1, 2, 0};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            send(AudioService.ACTION_PLAY, 2);
            // 1100 ms covers the one-second track plus a margin, so its completion is handled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertEquals(mode.name(), after[mode.ordinal()] >= 0, service.isPlaying());
            if (service.isPlaying()) {
                assertEquals(playlist.getItem(after[mode.ordinal()]), service.getCurrentItem());
            }
        }
    }

    @Test
    public void previousAtFirstTrackGoesOnPlaying() {
        send(AudioService.ACTION_PLAY, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After 300 ms on index 0, previous keeps the same track playing from where it was instead
        // of restarting it.
        send(AudioService.ACTION_PREVIOUS, -1);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.getCurrentPosition() >= 300);
    }

    @Test
    public void pauseAndStopActOnlyOnAPlayer() {
        final List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.dorlanex.ringtoneofnarutouzumakifree.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.STATE"));
            }
        }, filter);
        // With no player yet, pause and stop change nothing and send no state broadcast, and the
        // duration reads -1.
        send(AudioService.ACTION_PAUSE, -1);
        send(AudioService.ACTION_STOP, -1);
        assertTrue(states.isEmpty());
        assertEquals(-1, service.getDuration());
        // While preparing there is nothing to pause yet, but stop drops the player.
        ShadowMediaPlayer.addMediaInfo(TRACK, new ShadowMediaPlayer.MediaInfo(1000, 500));
        // The 500 ms preparation delay just added keeps the player in Preparing while pause and
        // stop arrive.
        send(AudioService.ACTION_PLAY, 0);
        send(AudioService.ACTION_PAUSE, -1);
        assertEquals(AudioService.State.Preparing, service.getState());
        send(AudioService.ACTION_STOP, -1);
        // Idling past the delay shows the late preparation does not resume playback: only
        // Preparing and Stopped are broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("[Preparing, Stopped]", states.toString());
    }

    @Test
    public void loadedCopyOfThePlayingListTakesItsTrackAndState() {
        send(AudioService.ACTION_PLAY, 1);
        Playlist loaded = bundledPlaylist(service.getResources(), "list");
        Playlist other = bundledPlaylist(service.getResources(), "other");
        // Only the list whose id matches the playing one takes index 1 and Playing; the other
        // keeps index 0 and Stopped.
        AudioService.adoptPlayerState(loaded);
        AudioService.adoptPlayerState(other);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(AudioService.State.Playing, loaded.playerState);
        assertEquals(0, other.getCurrentIndex());
        assertEquals(AudioService.State.Stopped, other.playerState);
    }
}
