/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, its asset folder and the sound type from the extras. It opens the track from the app's
 * assets or from its URL and hands the stream to save. save writes the copy and registers it
 * through the media store, using the scoped path from Android 10 on and a direct file before that.
 * The returned URI becomes the default for the type, and every request ends with one local
 * broadcast of the outcome.
 */
package com.tallatra.onlinecollege;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: it copies the track to the
 * public folder for that kind, registers the copy with the media store and sets it as the default.
 * The result is a local RINGTONE_SET or ERROR broadcast. The caller has already checked storage,
 * permissions and that the track is no live stream.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The AudioItem is read as a Parcelable; the folder is used only for asset tracks.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.tallatra.onlinecollege.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.tallatra.onlinecollege.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String EXTRA_RINGTONE_TYPE = "com.tallatra.onlinecollege.SetRingtoneService.RINGTONE_TYPE";

    /**
     * These are the broadcast actions, and each request ends with exactly one of them.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.tallatra.onlinecollege.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.tallatra.onlinecollege.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The result starts as the error action, so any exception below, including a missing item,
        // still sends a result.
        String result = BROADCAST_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type defaults to the ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // An asset is opened as the player opens it (folder + "/" + uri), anything else by URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            Uri uri;
            try {
                // The source stream is closed here even when save throws, because save closes only
                // its output.
                uri = save(in, item, type);
            } finally {
                in.close();
            }
            // This runs only after save succeeded, so a failed copy never changes the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = BROADCAST_RINGTONE_SET;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        // IntentFilter matching requires every category of an intent to appear in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the track into the public folder for the sound type, marked as that kind in the
     * media store, and returns its URI.
     */
    private Uri save(InputStream in, AudioItem item, int type) throws IOException {
        // The notification and alarm types map to their own public folders; every other value, the
        // ringtone type included, uses the Ringtones folder.
        String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy is named after the last path segment of the track URI, so an asset x/song.mp3
        // is saved as song.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the name's extension and is null when the extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // For each of the three known types exactly one kind flag is true, and setting IS_MUSIC to
        // false keeps the copy out of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on the media store creates the file, in a folder named relative to
            // external storage, and the track is written through its URI.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            // insert creates the entry and its empty file, and the track is then written through
            // the returned URI.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means the store added no entry, which ends as the error broadcast.
            if (uri == null) {
                throw new IOException("The media store added no " + name);
            }
            copy(in, getContentResolver().openOutputStream(uri));
            return uri;
        }
        // Before Android 10, the file is written directly into the public folder, which is created
        // when missing.
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, name);
        // An existing file of the same name is overwritten.
        copy(in, new FileOutputStream(file));
        // DATA gives the media store the file's location, and the content URI for that path picks
        // the storage volume.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // When the store adds no row, the plain file URI becomes the default sound instead.
        return uri != null ? uri : Uri.fromFile(file);
    }

    /**
     * Copies in 8 KB blocks and always closes out, leaving in to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
