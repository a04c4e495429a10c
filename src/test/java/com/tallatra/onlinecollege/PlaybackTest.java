/*
 * Each test gets a fresh Host, a launched activity whose playlist shows three rows, and the
 * AudioService instance Host binds the activity to. A receiver collects the STATE extra of each
 * state-change broadcast in arrival order. The tests act through clicks, listeners or direct
 * service calls, then settle or await before checking views, service state, saved preferences and
 * those states.
 */
package com.tallatra.onlinecollege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Play a tapped row, transport, seek, shuffle and repeat, and PLAY for a playlist not in memory. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The id the activity's playlist carries; the last test checks that the service ends up on a
     * playlist with this id.
     */
    private static final String ID = "Audio535506/playlist_976362_781143_535506";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private Host host;
    private Audio535506 activity;
    private AudioService service;

    @Before
    public void launch() {
        host = Host.install();
        activity = host.launch().get();
        // Waiting for exactly three items makes sure the full playlist is in place, not just an
        // empty adapter.
        host.await(() -> activity.playlistView.getAdapter() != null && activity.playlistView.getAdapter().getItemCount() == 3);
        // This is the same instance the activity is bound to, so its state mirrors what the
        // activity asked for.
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter("com.tallatra.onlinecollege.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered after launch, so states broadcast during startup are not
        // recorded; install's fresh manager keeps earlier tests' receivers out.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.tallatra.onlinecollege.extra.STATE"));
            }
        }, filter);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Settling after every click lets the service starts and posted work it triggers finish
        // before the assertions run.
        host.settle();
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) activity.playlistView.getAdapter();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        // Advancing the main clock runs posted work due within 100 ms;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.playlistView.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.await(service::isPlaying);
        // Only these two appear because the receiver missed the startup states.
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("Lecture bell", text(R.id.track_title));
        // "0:02" is the 2000 ms duration that Host gives every source.
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(1, adapter().playlist.getCurrentIndex());
        // The row of the current track is marked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.playlistView.findViewHolderForAdapterPosition(1).itemView.isActivated());
        assertFalse(activity.playlistView.findViewHolderForAdapterPosition(0).itemView.isActivated());
    }

    @Test
    public void transportButtonsDriveTheServiceOrOnlyTheCursor() {
        // Calls the same handler a row tap reaches, without needing a laid-out row.
        activity.onPlaylistItemClick(0);
        host.await(service::isPlaying);
        click(R.id.pause);
        assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertTrue(service.isPlaying() && shown(R.id.pause));
        assertEquals("Welcome tone", service.getCurrentItem().title);
        click(R.id.next);
        host.await(service::isPlaying);
        assertEquals("Lecture bell", text(R.id.track_title));
        click(R.id.prev);
        host.await(service::isPlaying);
        assertEquals("Welcome tone", service.getCurrentItem().title);
        // A finished track moves on to the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        host.await(service::isPlaying);
        assertEquals("Lecture bell", service.getCurrentItem().title);
        click(R.id.stop);
        assertTrue(service.isStopped() && shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));

        // With the service on another playlist, next only moves this list's cursor.
        Playlist.Builder other = new Playlist.Builder(activity);
        other.path = "other";
        // A playlist built from path "other" has an id different from the activity's, so the
        // service no longer plays this list.
        service.setPlaylist(other.build());
        click(R.id.next);
        // The cursor was on row 1 after the stop, so next moves it to 2 while the service stays
        // stopped.
        assertEquals(2, adapter().playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        activity.onPlaylistItemClick(0);
        host.await(service::isPlaying);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The bar's max is set from the 2000 ms duration.
        assertEquals(2000, bar.getMax());
        // Calling the listener directly with fromUser true stands in for a drag.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.settle();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals(1500, bar.getProgress());
        // The 1500 ms position shows as "0:01", so partial seconds are dropped.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatToggleAndAreSaved() {
        SharedPreferences prefs = app.getSharedPreferences("com.tallatra.onlinecollege.AudioActivity", Context.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The shuffle order has one entry per track, three here.
        assertEquals(3, service.getPlaylist().shuffleOrder.size());
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        String seen = "";
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            // Each tap should store the new mode and set the same mode on the service, so both are
            // recorded side by side.
            seen += prefs.getString("REPEAT_MODE", null) + "/" + service.getRepeatMode() + " ";
        }
        // Three taps cycle from OFF through ONE_TRACK and ALL_TRACKS back to OFF.
        assertEquals("ONE_TRACK/ONE_TRACK ALL_TRACKS/ALL_TRACKS OFF/OFF ", seen);

        // The PopupMenu only supplies a Menu object for the activity to inflate its options into.
        Menu menu = new PopupMenu(activity, activity.playlistView).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        // onPrepareOptionsMenu sets the check marks from the current modes, so these checks prove
        // that the selections took effect.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && !menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked() && !menu.findItem(R.id.repeat_mode_off).isChecked());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void playForAPlaylistNotInMemoryWaitsForItsLoad() {
        // The launch saved the expanded playlist; the service holds another one.
        assertEquals(PlaylistStatus.SAVED, Audio535506_PlaylistManager.getStatus(activity));
        Playlist.Builder other = new Playlist.Builder(activity);
        other.path = "other";
        service.setPlaylist(other.build());
        // The load is wrapped in a PendingIntent carried by PLAY, so the service can ask for the
        // playlist itself when the requested id is not the one it holds.
        Intent load = Audio535506_PlaylistManager.createLoadIntent(app, "Audio535506_playlist.json");
        Intent play = new Intent("com.tallatra.onlinecollege.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.tallatra.onlinecollege.extra.TRACK_INDEX", 1)
                .putExtra("com.tallatra.onlinecollege.extra.PLAYLIST_ID", ID)
                .putExtra("com.tallatra.onlinecollege.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        // Without the file the load fails and the activity expands the playlist again.
        app.deleteFile("Audio535506_playlist.json");
        // Called directly and not through settle, so the check just after sees the service before
        // any load has run.
        service.onStartCommand(play, 0, 1);
        assertTrue(service.isStopped());
        // The queued start is the load the service sent.
        assertNotNull(shadowOf(app).peekNextStartedService());
        // await runs the load, the failed-load handling and the expansion until the service plays.
        host.await(service::isPlaying);
        assertEquals(ID, service.getPlaylist().id);
        // Track index 1 of this playlist is "Lecture bell".
        assertEquals("Lecture bell", service.getCurrentItem().title);
    }
}
