/*
 * Tests Playlist's own rules without the manager or the screen. These cover saving and loading a
 * list, expanding it from string arrays, moving next and previous under each repeat mode,
 * following the shuffle order, and matching two lists by id. Each test builds a list with the
 * playlist helper, changes it directly and reads it back through the public methods and fields.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The rules the playlist jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a list of size tracks named track0.wav, track1.wav and so on, with each text used as
     * both title and description; only track 0 is a LIVE_STREAM.
     */
    private static Playlist playlist(String id, int size) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "owner");
        expander.path = "folder";
        String[] files = new String[size], texts = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            texts[i] = "Track " + i;
            types[i] = i == 0 ? "LIVE_STREAM" : "AUDIO";
        }
        return expander.withEntries(files, texts, texts, types).build();
    }

    @Test
    public void loaderWritesAndReadsTheSameList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist saved = playlist("p", 3);
        // Shuffled and moved to index 2 before saving, so the round trip carries more than
        // defaults.
        saved.shuffle();
        saved.setCurrentIndex(2);
        // Taken before the write, so loadedAt can be checked to fall between the write and the end
        // of the load.
        long before = System.currentTimeMillis();
        DataOutputStream out = new DataOutputStream(context.openFileOutput("list.json", Context.MODE_PRIVATE));
        new Playlist.PlaylistLoader(saved).write(out);
        out.close();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        assertEquals(Playlist.PlaylistLoader.LoaderState.DONE, loader.state);
        assertTrue(loader.loadedAt >= before && loader.loadedAt <= System.currentTimeMillis());
        // The list is rebuilt from the finished loader.
        Playlist loaded = new Playlist(loader, context);
        assertEquals(saved, loaded);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioItem.Type.LIVE_STREAM, loaded.getItem(0).type);
    }

    @Test(expected = java.io.FileNotFoundException.class)
    public void missingFileIsFileNotFound() throws Exception {
        // A missing file makes load throw instead of reporting its failure through state.
        new Playlist.PlaylistLoader().load(RuntimeEnvironment.getApplication(), "none.json");
    }

    @Test
    public void expanderAddsEntriesToCopiesOfTheTemplateLists() {
        Playlist template = playlist("p", 1);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "owner");
        // The expander shares the template's own lists, so the size check below shows that
        // withEntries added to copies.
        expander.fileIds = template.fileIds;
        expander.titleIds = template.titleIds;
        expander.descriptionIds = template.descriptionIds;
        expander.trackTypeIds = template.trackTypeIds;
        Playlist result = expander.withEntries(new String[]{"b.wav"}, new String[]{"B"}, new String[]{""}, new String[]{"AUDIO"}).build();
        // The template's entry comes first and the new one is appended after it.
        assertEquals(Arrays.asList("track0.wav", "b.wav"), Arrays.asList(result.getItemUri(0), result.getItemUri(1)));
        assertEquals(1, template.fileIds.size());
        assertEquals(Playlist.PlaylistExpander.ExpanderState.EXPANDED, expander.state);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = playlist("p", 3);
        // Index 2 is the last of three, so with repeat off neither kind of next can move, and both
        // return -1.
        list.setCurrentIndex(2);
        assertEquals(-1, list.next(Playlist.Advance.AUTOMATIC));
        assertEquals(-1, list.next(Playlist.Advance.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        assertEquals(1, list.previous());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, an automatic advance repeats the current track (still 1 after
        // previous), while a manual one moves on to 2 and then returns -1 at the end.
        assertEquals(1, list.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, list.next(Playlist.Advance.MANUAL));
        assertEquals(-1, list.next(Playlist.Advance.MANUAL));

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, next wraps from the last index 2 to 0, and previous wraps from 0 back
        // to 2.
        assertEquals(0, list.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, list.previous());
    }

    @Test
    public void shuffleOrderIsAPermutationAndNextFollowsIt() {
        Playlist list = playlist("p", 20);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        // Sorting the order gives exactly 0..19, so each index appears once.
        ArrayList<Integer> sorted = new ArrayList<>(list.shuffleOrder);
        Collections.sort(sorted);
        for (int i = 0; i < 20; i++) {
            assertEquals(i, (int) sorted.get(i));
        }
        // Starting at the first shuffled index, 19 advances visit the rest in shuffle order, and a
        // 20th returns -1 because repeat is off.
        list.setCurrentIndex(list.shuffleOrder.get(0));
        for (int i = 1; i < 20; i++) {
            assertEquals(list.shuffleOrder.get(i).intValue(), list.next(Playlist.Advance.AUTOMATIC));
        }
        assertEquals(-1, list.next(Playlist.Advance.AUTOMATIC));
    }

    @Test
    public void matchesByIdOnly() {
        Playlist list = playlist("p", 3);
        // Lists with the same id match even when their sizes differ, while equals still tells them
        // apart.
        assertTrue(list.matches(playlist("p", 1)));
        assertFalse(list.matches(playlist("q", 3)));
        assertFalse(list.matches(null));
        assertNotEquals(list, playlist("p", 1));
    }
}
