/*
 * Checks that a row's context-menu choice in Audio535506 makes SetRingtoneService copy that asset
 * into the matching public audio folder, mark it in the media store and make it the default sound
 * of that kind. setUp installs Host, grants WRITE_SETTINGS and registers a local receiver that
 * appends every broadcast action to results in arrival order, so tests read outcomes by index.
 * Each test fixes the storage permission before it launches the activity. After each selection it
 * calls host.settle() so the service's work and its broadcast are delivered before anything is
 * asserted.
 */
package com.tallatra.onlinecollege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private Audio535506 activity;
    /**
     * Filled by the receiver registered in setUp, one action per broadcast, oldest first; it
     * starts empty for each test because JUnit makes a new instance per test.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = Host.install();
        // Granted for every test, so only WRITE_EXTERNAL_STORAGE differs between them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * The group id picks the kind of sound and the item id picks the playlist row; asserting true
     * makes a choice the activity does not handle fail here rather than later.
     */
    private void select(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    @Test
    public void eachKindIsCopiedAndSet() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.launch().get();
        // Byte length of the asset that row 1 is expected to copy, so every copy can be checked by
        // size.
        long size = app.getAssets().openFd("Audio535506/playlist_976362_781143_535506/tone_e.wav").getLength();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The three arrays run in the same order as groups 1 to 3, so i + 1 is the menu group for
        // types[i], dirs[i] and flags[i]; results.get(i) works only because each pass adds exactly
        // one broadcast.
        for (int i = 0; i < 3; i++) {
            select(i + 1, 1);
            host.settle();
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(i));
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // Reads the file path and the kind's flag column from the media row that the new
            // default URI points at.
            Cursor row = app.getContentResolver().query(set, new String[]{MediaStore.MediaColumns.DATA, flags[i]}, null, null, null);
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), copy.getParentFile());
            assertEquals(1, row.getInt(1));
            assertEquals(size, copy.length());
            row.close();
        }
    }

    @Test
    public void storagePermissionAnswers() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.launch().get();
        // Denied, then an empty result (as the platform gives for an interrupted request), then
        // granted.
        int[][] answers = {{PackageManager.PERMISSION_DENIED}, {}, {PackageManager.PERMISSION_GRANTED}};
        for (int[] answer : answers) {
            select(3, 0);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(3, request.requestCode);
            // The system's answer, as the permission screen returns it.
            Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", answer);
            // The "@android:requestPermissions:" target routes this result to the activity's
            // onRequestPermissionsResult with request code 3.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 3, Activity.RESULT_OK, data);
            host.settle();
        }
        // Only the grant started the service, which set the alarm sound.
        assertEquals(1, results.size());
        // Group 3 is the alarm kind; the ringtone default is still null, so no other kind was
        // touched.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aTrackThatCannotBeCopiedGivesAnError() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.launch().get();
        // The private playlist field is read reflectively so row 0 can point at an asset that does
        // not exist.
        java.lang.reflect.Field f = Audio535506.class.getDeclaredField("playlist");
        f.setAccessible(true);
        ((Playlist) f.get(activity)).getItem(0).uri = "missing.wav";
        // Group 2 is the notification kind, so the failed copy must leave the notification default
        // null.
        select(2, 0);
        host.settle();
        assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
