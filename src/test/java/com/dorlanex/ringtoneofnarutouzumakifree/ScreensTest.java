/*
 * Robolectric checks of the two screens. The audio screen needs its services bound before it is
 * built, and it is checked only once its list has filled. The gallery is checked for its title and
 * for going up to the audio screen.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void audioScreenListsTheBundledTracks() {
        AppHost.bindServices();
        Audio369127 activity = Robolectric.buildActivity(Audio369127.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list fills after the activity is set up, so the test polls until all three bundled
        // tracks have rows.
        AppHost.waitFor(() -> list.getChildCount() == 3);
        assertEquals("Ringtones", activity.getSupportActionBar().getTitle());
        // With no track chosen yet, the header shows a placeholder title and a zero total time.
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        TextView firstTitle = list.getChildAt(0).findViewById(R.id.track_row_title);
        assertEquals("Low tone", firstTitle.getText().toString());
        // The audio screen is the top level, so it offers no up navigation.
        assertFalse(activity.isParentReachable());
    }

    @Test
    public void galleryOpensAndGoesUpToTheAudioScreen() {
        Gallery163307 activity = Robolectric.buildActivity(Gallery163307.class).setup().get();
        assertEquals("Photos", activity.getSupportActionBar().getTitle());
        assertTrue(activity.isParentReachable());

        // The up item (android.R.id.home) should start the audio screen as a new activity and
        // finish the gallery, which the next three assertions check.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertNotNull(up);
        assertEquals(Audio369127.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
