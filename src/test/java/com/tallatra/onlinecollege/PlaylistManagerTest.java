/*
 * Checks the playlist manager service through the broadcasts it sends. A receiver records each of
 * five broadcast actions as its suffix, plus ":" and the status extra when there is one. The tests
 * drive the manager either by launching or restarting the activity, or by starting it directly
 * with a filename and maximum age. Host carries the work through, and the tests then compare the
 * recorded event order, the saved status and the playlist that results.
 */
package com.tallatra.onlinecollege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The playlist manager as the activity drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Shared start of the manager's action and broadcast names; without its trailing dot it is
     * also the name of the preferences file the status is kept in.
     */
    private static final String PREFIX = "com.tallatra.onlinecollege.Audio535506.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private Host host;

    @Before
    public void listen() {
        host = Host.install();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.tallatra.onlinecollege.PlaylistManager.extra.STATUS");
                // Stripping the prefix and "broadcast." turns the ERROR broadcast with status
                // CANCELLED_LOADING into "ERROR:CANCELLED_LOADING".
                events.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private ActivityController<Audio535506> start() {
        ActivityController<Audio535506> controller = host.launch();
        // SAVED is the last step of both the expand path and the load path, so waiting for it
        // covers the whole startup chain.
        host.await(() -> Audio535506_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
        return controller;
    }

    /**
     * Sends one manager action with the test's filename and a maximum age in milliseconds, then
     * settles so its broadcasts arrive before the caller checks them.
     */
    private void manager(String action, long maxAge) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio535506_PlaylistManager.class);
        intent.putExtra("com.tallatra.onlinecollege.PlaylistManager.extra.FILENAME", "Audio535506_playlist.json");
        intent.putExtra("com.tallatra.onlinecollege.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        app.startService(intent);
        host.settle();
    }

    @Test
    public void firstStartExpandsAndSavesThenTheNextStartLoads() {
        ActivityController<Audio535506> first = start();
        // With no saved file the load reports NOT_FOUND, the playlist is expanded from resources
        // and then written out.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertTrue(app.getFileStreamPath("Audio535506_playlist.json").exists());
        assertEquals(3, first.get().playlistView.getAdapter().getItemCount());
        first.pause().stop();
        host.settle();
        events.clear();
        // Static app state carries over as in one process, and the file from the first start now
        // exists, so the second start loads instead of expanding.
        Audio535506 second = start().get();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", events.toString());
        assertEquals(3, second.playlistView.getAdapter().getItemCount());
    }

    @Test
    public void restartReexpandsOrReloadsByStatus() {
        ActivityController<Audio535506> controller = start();
        controller.stop();
        host.settle();
        events.clear();
        controller.restart();
        host.await(() -> events.contains("PLAYLIST_LOADED"));
        controller.stop();
        host.settle();
        // commit writes synchronously, so the restart already reads the forced EXPANDED status and
        // expands rather than loads.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDED").commit();
        events.clear();
        controller.restart();
        host.await(() -> events.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void aPlayRequestWaitingForThePlaylistPlaysTheExpandedOne() {
        String id = "Audio535506/playlist_976362_781143_535506";
        // The PLAY request arrives before any playlist exists, so the service has to hold it until
        // the expansion ends.
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra("com.tallatra.onlinecollege.extra.PLAYLIST_ID", id)
                .putExtra("com.tallatra.onlinecollege.extra.TRACK_INDEX", 1));
        host.settle();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = id;
        // The current playlist is given the same id as the pending request, so the expanded result
        // is the one the service takes up.
        Audio535506_PlaylistManager.setCurrentPlaylist(builder.build());
        app.startService(new Intent(PREFIX + "action.EXPAND", null, app, Audio535506_PlaylistManager.class)
                .putExtra("com.tallatra.onlinecollege.PlaylistManager.extra.FILES_RES_ID", R.array.Audio535506_track_files)
                .putExtra("com.tallatra.onlinecollege.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio535506_track_titles)
                .putExtra("com.tallatra.onlinecollege.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio535506_track_descriptions)
                .putExtra("com.tallatra.onlinecollege.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio535506_track_types));
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertEquals(3, player.getPlaylist().size());
        // The title is checked against index 1 of the title array, the TRACK_INDEX the request
        // asked for.
        assertEquals(app.getResources().getStringArray(R.array.Audio535506_track_titles)[1], player.getCurrentItem().title);
    }

    @Test
    public void staleMissingCancelledAndFailedRequestsReportTheirStatus() throws Exception {
        manager("LOAD", 0L);
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", events.toString());
        // An empty playlist is enough to write a file whose age can be tested.
        Audio535506_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
        manager("SAVE", 0L);
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age in the next load,
        // which then reports STALE.
        Thread.sleep(5L);
        events.clear();
        manager("LOAD", 1L);
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", events.toString());
        // An expand without a playlist fails.
        Audio535506_PlaylistManager.setCurrentPlaylist(null);
        events.clear();
        // The current playlist was cleared just before, so this expand has nothing to work on.
        manager("EXPAND", 0L);
        assertEquals("[ERROR:ERROR_EXPANDING]", events.toString());
        // A cancel stops the running instance's work: the next load is cancelled.
        events.clear();
        manager("CANCEL", 0L);
        manager("LOAD", 0L);
        assertEquals("[ERROR:CANCELLED_LOADING]", events.toString());
    }

    @Test
    public void withoutNetworkThePlaylistComesStraightFromTheArrays() {
        // A null active network takes the launch down its offline path.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Audio535506 activity = host.launch().get();
        // No await is needed: the adapter already holds three rows right after launch.
        assertEquals(3, activity.playlistView.getAdapter().getItemCount());
        // The status stays UNKNOWN and no broadcast arrives, so the manager never ran.
        assertEquals(PlaylistStatus.UNKNOWN, Audio535506_PlaylistManager.getStatus(app));
        assertTrue(events.isEmpty());
        // The options menu is made, as in ScreenTest, but keeps no refresh item.
        assertNull(ReflectionHelpers.getField(activity, "refreshMenuItem"));
    }
}
