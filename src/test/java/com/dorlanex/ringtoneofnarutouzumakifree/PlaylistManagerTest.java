/*
 * Tests Audio369127_PlaylistManager through the intents it receives (load, save, expand, cancel),
 * sent either directly or by the audio screen. The manager reports each outcome as a local
 * broadcast. A receiver records every broadcast in arrival order, and the tests wait for a given
 * count of them and then compare the action list. The manager's current playlist is shared state
 * that tests set, clear and read through the static accessors. The screen-driven tests cover the
 * first open, refresh, saving on stop and reopening; the direct ones cover stale files, cancelling
 * and empty file names.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import static com.dorlanex.ringtoneofnarutouzumakifree.Audio369127_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The manager's jobs, driven through its intents as the audio screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * FILE is the saved playlist in app storage; FOLDER is the asset folder the bundled tracks
     * live in.
     */
    static final String FILE = "Audio369127_playlist.json", FOLDER = "Audio369127/playlist_836342_731979_369127";
    private Context context;
    /**
     * Filled by the receiver in arrival order; tests clear it before each step they want to
     * observe on its own.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppHost.reset();
        IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
        for (String action : new String[]{BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent matches a filter only if each of its categories is in the filter, so DEFAULT
        // is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs the started services until this many broadcasts have come. */
    private void awaitBroadcasts(int count) {
        AppHost.waitFor(() -> broadcasts.size() >= count);
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, context, Audio369127_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    private List<String> actions() {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Drops ACTION_PREFIX from the action and appends ":status" when there is one, e.g.
            // "broadcast.PLAYLIST_NOT_LOADED:NOT_FOUND".
            result.add(intent.getAction().substring(ACTION_PREFIX.length()) + (intent.hasExtra(EXTRA_STATUS) ? ":" + intent.getStringExtra(EXTRA_STATUS) : ""));
        }
        return result;
    }

    /** What Audio369127.expandPlaylist sends: an empty template first, then EXPAND with the arrays. */
    private Intent expandIntent() {
        // The template is made the current playlist before the intent goes out, as the screen
        // does; the expand job then fills it from the resource arrays.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        template.path = FOLDER;
        template.updateMode = Playlist.UpdateMode.AUTOMATIC;
        template.id = "com.dorlanex.ringtoneofnarutouzumakifree.Audio369127";
        setCurrentPlaylist(template.build());
        // With EXTRA_SAVE_AFTER_EXPANDING set, one expand yields two broadcasts, EXPANDED and then
        // SAVED.
        return intent(ACTION_EXPAND, FILE).putExtra(EXTRA_FILES_RES_ID, R.array.Audio369127_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio369127_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio369127_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio369127_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private int rows(Audio369127 activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void screenExpandsOnFirstOpenRefreshesAndSavesOnStop() {
        AppHost.bindServices();
        ActivityController<Audio369127> controller = Robolectric.buildActivity(Audio369127.class).setup();
        // With no saved file, the screen's load fails with NOT_FOUND, and the expand and save that
        // follow make three broadcasts.
        awaitBroadcasts(3);
        assertEquals("[broadcast.PLAYLIST_NOT_LOADED:NOT_FOUND, broadcast.PLAYLIST_EXPANDED, broadcast.PLAYLIST_SAVED]", actions().toString());
        assertEquals(3, rows(controller.get()));
        assertEquals(FOLDER, getCurrentPlaylist().folder);
        assertEquals(PlaylistStatus.SAVED, readStatus(controller.get()));
        assertTrue(context.getFileStreamPath(FILE).exists());

        broadcasts.clear();
        MenuItem refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
        controller.get().onOptionsItemSelected(refresh);
        // While the refresh runs, the refresh item shows an action view; it is cleared once the
        // expand and save have been reported.
        assertNotNull(refresh.getActionView());
        awaitBroadcasts(2);
        assertNull(refresh.getActionView());
        assertEquals("[broadcast.PLAYLIST_EXPANDED, broadcast.PLAYLIST_SAVED]", actions().toString());

        broadcasts.clear();
        // Stopping the screen saves the playlist once.
        controller.pause().stop();
        awaitBroadcasts(1);
        assertEquals("[broadcast.PLAYLIST_SAVED]", actions().toString());
    }

    /**
     * Lays out each row in turn and returns the first one whose title is bold, or -1 when none is;
     * a row with no typeface set counts as not bold.
     */
    private int boldRow(Audio369127 activity) {
        for (int row = 0; row < rows(activity); row++) {
            TextView title = PlaybackScreenTest.rowTitle((RecyclerView) activity.findViewById(R.id.recycler), row);
            if (title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD) {
                return row;
            }
        }
        return -1;
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackCurrent() {
        // Same media setup as PlaybackScreenTest, so the tracks can play here too.
        DataSource.setFileDescriptorTransform((fd, offset) -> "track");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("track"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        // The saved list holds High tone, then Low tone.
        context.startService(expandIntent());
        awaitBroadcasts(2);
        // Removing index 1 drops Middle tone, and reversing Low, High gives High, Low, so the
        // saved file holds two tracks.
        getCurrentPlaylist().items.remove(1);
        Collections.reverse(getCurrentPlaylist().items);
        context.startService(intent(ACTION_SAVE, FILE));
        awaitBroadcasts(3);
        // Cleared so the screen has to read the playlist back from the file.
        setCurrentPlaylist(null);
        AppHost.bindServices();
        ActivityController<Audio369127> controller = Robolectric.buildActivity(Audio369127.class).setup();
        AudioService service = AppHost.service(AudioService.class);
        AppHost.waitFor(() -> service.getPlaylist() != null && rows(controller.get()) == 2);
        // Play with no row tapped starts the current track, index 0, which is High tone.
        controller.get().findViewById(R.id.play).performClick();
        AppHost.runStartedServices();
        assertEquals("High tone", service.getNowPlayingText());

        broadcasts.clear();
        controller.get().onOptionsItemSelected(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh));
        awaitBroadcasts(2);
        assertEquals(3, rows(controller.get()));
        // After the refresh, High tone is at row 2 and is still the bold, current row, so the
        // current index followed the playing track rather than staying at 0.
        assertEquals(2, boldRow(controller.get()));
        // High tone is now the last track and repeat is off: Next leaves it playing.
        controller.get().findViewById(R.id.next).performClick();
        AppHost.runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals("High tone", service.getNowPlayingText());
        DataSource.reset();
    }

    @Test
    public void screenReopenedWithinADayLoadsTheSavedList() {
        context.startService(expandIntent());
        awaitBroadcasts(2);
        // Held to compare with what the screen loads from the file.
        Playlist saved = getCurrentPlaylist();
        setCurrentPlaylist(null);
        broadcasts.clear();
        AppHost.bindServices();
        Audio369127 activity = Robolectric.buildActivity(Audio369127.class).setup().get();
        awaitBroadcasts(2);
        // The screen saves the loaded list back at once, with its own repeat and shuffle modes.
        assertEquals("[broadcast.PLAYLIST_LOADED, broadcast.PLAYLIST_SAVED]", actions().toString());
        assertEquals(3, rows(activity));
        assertEquals(saved, getCurrentPlaylist());
        // Equal in content but a different object, so the screen's list was read back from the
        // file.
        assertNotSame(saved, getCurrentPlaylist());
    }

    @Test
    public void fileOverADayOldIsStale() throws Exception {
        OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
        // savedAt is 90,000,000 ms (25 h) ago, past the 86,400,000 ms (24 h) limit sent below, so
        // the load reports STALE.
        out.write(("{\"id\":\"x\",\"items\":[],\"savedAt\":" + (System.currentTimeMillis() - 90000000L) + "}").getBytes("UTF-8"));
        out.close();
        context.startService(intent(ACTION_LOAD, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L));
        awaitBroadcasts(1);
        assertEquals("[broadcast.PLAYLIST_NOT_LOADED:STALE]", actions().toString());
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void cancelStopsTheExpansion() {
        // Building the expand intent also makes the template the current playlist.
        Intent expand = expandIntent();
        Playlist template = getCurrentPlaylist();
        // The cancel is sent before the expand, and the expand then stops with
        // CANCELLED_EXPANDING.
        context.startService(intent(ACTION_CANCEL, null));
        context.startService(expand);
        awaitBroadcasts(1);
        assertEquals("[broadcast.ERROR:CANCELLED_EXPANDING]", actions().toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(AppHost.service(Audio369127_PlaylistManager.class)));
        // The same template object stays current, so the cancelled expand set no partial result.
        assertSame(template, getCurrentPlaylist());
    }

    @Test
    public void emptyFileNameEndsInErrors() {
        context.startService(intent(ACTION_LOAD, ""));
        awaitBroadcasts(1);
        // readStatus also takes the application context and gives the status the manager set.
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(RuntimeEnvironment.getApplication()));
        context.startService(intent(ACTION_SAVE, ""));
        awaitBroadcasts(2);
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(RuntimeEnvironment.getApplication()));
        assertEquals("[broadcast.ERROR:ERROR_LOADING, broadcast.ERROR:ERROR_SAVING]", actions().toString());
    }
}
