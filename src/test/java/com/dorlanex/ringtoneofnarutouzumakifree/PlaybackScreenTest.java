/*
 * Drives the audio screen as a user would, tapping rows, buttons and menu items, and checks what
 * the bound AudioService and the screen's views show afterwards. Every track file resolves to the
 * same fake media entry, so each track lasts 65 s. Before each test, openScreen builds the
 * activity and waits for the three-row list and the service's playlist. After each click, the
 * helpers run the services the click started, so assertions see the finished work.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** The audio screen's player jobs, with the bound AudioService on Robolectric's MediaPlayer (65 s tracks). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {
    /**
     * Single media key that every track maps to, so one MediaInfo entry covers all rows.
     */
    private static final DataSource TRACK = DataSource.toDataSource("track");
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio369127 activity;
    private AudioService service;

    @Before
    public void openScreen() {
        // Any file descriptor the player opens becomes the key "track", which makes every row play
        // TRACK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "track");
        // Duration 65000 ms, which shows as "1:05" on the screen, and no preparation delay, so
        // playback starts as soon as the service prepares the track.
        ShadowMediaPlayer.addMediaInfo(TRACK, new ShadowMediaPlayer.MediaInfo(65000, 0));
        AppHost.bindServices();
        activity = Robolectric.buildActivity(Audio369127.class).setup().get();
        // Fetched only after setup, once the screen has bound the service.
        service = AppHost.service(AudioService.class);
        // The playlist manager loads (none saved), then expands, on its worker thread.
        AppHost.waitFor(() -> service.getPlaylist() != null && list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
    }

    @After
    public void tearDown() {
        // Clears the descriptor transform so the mapping does not carry into other test classes.
        DataSource.reset();
    }

    /**
     * Advances the main looper's clock, so delayed posts on it (progress updates, blinking, track
     * completion) run as if that much time had passed.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private TextView rowTitle(int row) {
        return rowTitle(list(), row);
    }

    /** Lays the list out on a 480x800 screen and returns the title view of one row. */
    static TextView rowTitle(RecyclerView list, int row) {
        // The RecyclerView creates view holders only when it is laid out; without measure and
        // layout, findViewHolderForAdapterPosition returns null and the cast below throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return (TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.track_row_title);
    }

    /**
     * The click goes to the row view that holds the title, and the started services then run so
     * the play command is handled before any assertion.
     */
    private void tap(int row) {
        ((View) rowTitle(row).getParent()).performClick();
        AppHost.runStartedServices();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppHost.runStartedServices();
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        AppHost.runStartedServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedTrackPlays() {
        // Row 1 is the middle of the three tracks, so its title appears in the player bar.
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("Middle tone", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(65000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The playing row's title is set in bold.
        assertEquals(Typeface.BOLD, rowTitle(1).getTypeface().getStyle());
    }

    @Test
    public void pauseBlinksAndPlayResumes() {
        tap(0);
        idleFor(3000);
        // Pausing after 3 s of play leaves a nonzero position to compare against once playback
        // resumes.
        click(R.id.pause);
        int position = service.getCurrentPosition();
        // After 600 ms paused, the blinking current-time label is in its hidden phase.
        idleFor(600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming continues from the paused position rather than restarting the track.
        assertTrue(service.getCurrentPosition() >= position);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void stopClearsTitleAndTime() {
        tap(0);
        idleFor(2000);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        // The current time drops back to zero along with the cleared title.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveTheService() {
        tap(0);
        click(R.id.next);
        assertEquals("Middle tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low tone", service.getNowPlayingText());
        // With the service on another playlist only the screen's list moves.
        Playlist screenList = service.getPlaylist();
        service.setPlaylist(AudioServiceTest.bundledPlaylist(app.getResources(), "other"));
        click(R.id.next);
        assertEquals(1, screenList.getCurrentIndex());
        // The service keeps its own track, "Low tone", even though the screen's list index has
        // moved from 0 to 1.
        assertEquals("Low tone", service.getNowPlayingText());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 30000 ms shows as
        // "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        AppHost.runStartedServices();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModes() {
        // The screen saves its modes in this preferences file, keyed REPEAT_MODE and
        // PLAYLIST_MODE.
        SharedPreferences prefs = app.getSharedPreferences("com.dorlanex.ringtoneofnarutouzumakifree.AudioActivity", 0);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // The indicator's color filter in the off state, to check that it changes once repeat is
        // on.
        ColorFilter off = repeat.getColorFilter();
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertNotEquals(off, repeat.getColorFilter());
        click(R.id.indicator_repeat);
        // Two more clicks bring repeat from ONE_TRACK back to OFF, so the cycle has three states.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void playbackErrorShowsAsTitle() {
        // Opening TRACK now throws, so the first play attempt fails.
        ShadowMediaPlayer.addException(TRACK, new IOException("unreadable"));
        tap(0);
        assertTrue(service.isStopped());
        // The failed track's title is formatted into the error text, which takes the title's
        // place.
        assertEquals(app.getString(R.string.playback_error, "Low tone"), text(R.id.track_title));
    }

    @Test
    public void finishedTrackMovesOn() {
        tap(0);
        // 66 s is past the 65 s track, so completion fires and playback moves on from row 0 to row
        // 1.
        idleFor(66000);
        assertTrue(service.isPlaying());
        assertEquals("Middle tone", text(R.id.track_title));
    }
}
