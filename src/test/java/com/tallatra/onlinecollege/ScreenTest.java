/*
 * Robolectric tests of the player screen: the saved play modes, sharing a track and the options
 * menu. The launch step writes SHUFFLE and ONE_TRACK into the activity's preferences before Host
 * starts it, so they are read on create, then waits until the playlist adapter holds all three
 * rows because the playlist fills in asynchronously. Tests then drive the activity through context
 * items, row clicks and menu clicks, and wait on AudioService state with host.await.
 */
package com.tallatra.onlinecollege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The player screen, sharing and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private Host host;
    private Audio535506 activity;

    @Before
    public void launch() {
        // Written with commit, which is synchronous, so the values are stored before the activity
        // is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.tallatra.onlinecollege.AudioActivity", Context.MODE_PRIVATE)
                .edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        host = Host.install();
        activity = host.launch().get();
        host.await(() -> activity.playlistView.getAdapter() != null && activity.playlistView.getAdapter().getItemCount() == 3);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Group 4 is the share entry, as used below; the item id is the playlist row.
     */
    static MenuItem contextItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    /**
     * getNextStartedActivity takes the oldest started intent off the queue, so each call reads the
     * next share.
     */
    private String sharedText() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void launchShowsIdleControlsTracksAndSavedModes() {
        assertEquals("Online College Audio", activity.getActionBar().getTitle());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        Playlist shown = ((PlaylistAdapter) activity.playlistView.getAdapter()).playlist;
        assertEquals("Welcome tone", shown.getItem(0).title);
        assertEquals("Campus radio (live)", shown.getItem(2).title);
        // Saved SHUFFLE takes the active colour of the play button; saved ONE_TRACK shows repeat-one.
        ImageView play = activity.findViewById(R.id.play);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // An active shuffle indicator has the same colour filter as the play button.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsTheTrackThenWhatIsPlaying() {
        // Row 0 is shared by title alone while nothing is playing.
        activity.onContextItemSelected(contextItem(4, 0));
        assertEquals("Listening to Welcome tone", sharedText());
        activity.onPlaylistItemClick(1);
        host.await(() -> host.service(AudioService.class).isPlaying());
        // The menu share names the playing track; only a prefix is checked because more text may
        // follow the title.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertTrue(sharedText().startsWith("Listening to Lecture bell"));
    }

    @Test
    public void optionsMenuStopsGoesToTrackAndRefreshes() {
        // The service is looked up once and polled with the method references below.
        AudioService service = host.service(AudioService.class);
        activity.onPlaylistItemClick(0);
        host.await(service::isPlaying);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.await(service::isStopped);

        // After stop there is no current track, so the activity only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Read reflectively from a private field; it is the item the activity turns into a busy
        // indicator.
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
        assertNotNull(refresh);
        activity.onOptionsItemSelected(refresh);
        // The action view is expanded while refreshing and collapsed again once the playlist is
        // saved.
        assertTrue(refresh.isActionViewExpanded());
        host.await(() -> !refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio535506_PlaylistManager.getStatus(activity));
    }
}
