/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by sending action intents to a bound AudioService while listening for that
 * service's local broadcasts. Two services are bound in onStart and released in onStop: the
 * player, whose playlist is reconciled with this activity's copy on connect, and a cache service,
 * which is pointed at a shared cache file and then checked against files on disk by
 * PlaylistCacheSyncTask. Expandable playlists are loaded, expanded and saved through a playlist
 * manager service, and its broadcasts swap in the new playlist and pass it on to the player.
 * Context menu entries send a track index to downloads, rewinds, play controls and system sound
 * setting, and track details appear in two managed dialogs that background tasks fill in.
 */
package com.tallatra.onlinecollege;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio535506 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener
{
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of this activity. isParentReachable asks it whether the current
     * theme carries a style named material, so all instances give the same answer for the same
     * theme.
     */
    private static AndromoActivity.StyleChecker styleChecker = new AndromoActivity.StyleChecker();

    // Index of this activity in the parent class list.
    int activityIndex = -1;

    /**
     * Taken from the binder in onServiceConnected and set back to null only in onDestroy. Most
     * player actions test it for null and do nothing until the connection arrives, so buttons
     * pressed during the first moments after start are ignored rather than queued.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True only after onServiceConnected has run. onStop sets it to false together with
     * serviceBindRequested, and the next onStart binds again.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind that has been requested but may not have connected yet, so onStart and
     * playTrack do not call bindService twice for the same connection. onStop clears it along with
     * serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Holds the return value of bindService from onStart, so it is already true once the bind is
     * accepted, before cacheConnection reports the service. A refused bind leaves it false and the
     * next onStart tries again.
     */
    private boolean cacheServiceBound;
    /**
     * Track index taken from the starting intent's AutoPlayTrack extra, or -1 for none. It is used
     * once, either by the player connection or by updatePlaylistView when the service and playlist
     * are both ready, and then reset to -1 so the track does not start again.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 starts once the service and playlist are both ready. onCreate sets it to
     * false, and each path that acts on it clears it afterward.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Read from the podcast preferences on each onStart. The play intents built in this class
     * still pass player type 0 in their extras.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * The last text given to setTrackTitle, even when the title view was missing. It is saved
     * across recreation and compared with the no_track string and errorText to decide whether a
     * stopped player may clear the title.
     */
    private String statusText;
    /** The last error shown as the track title. */
    private String errorText;
    private Playlist playlist;
    private CacheLoadTask cacheLoadTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which sets it back
     * to false.
     */
    private boolean retainingConfig = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop, so no sync runs while
     * the activity is stopped.
     */
    private PlaylistCacheSyncTask cacheUpdateTask;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on a chosen entry. All start true; a false flag makes the
     * matching selection break out and return true without doing anything.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * True when the playlist is built and stored by the playlist manager service instead of
     * straight from resource arrays. It decides whether onStop saves the playlist and whether
     * onRestart reloads or expands it, and it is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * The refresh action found in the options menu, or null while the menu is not inflated or has
     * no refresh action. The refresh indicator is this item's expanded action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh indicator should run before the options menu exists.
     * onCreateOptionsMenu starts the indicator once refreshMenuItem is found, and the flag is also
     * saved with the instance state so a recreated activity can resume the indicator.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Uri of the last live stream whose server statistics could not be loaded. A later info
     * request for the same uri skips the server and shows the item with empty statistics. It is
     * saved and restored with the instance state.
     */
    volatile String lastBadStreamUri;
    /**
     * One Toast object reused by showToast, which changes its text and shows it again rather than
     * making a new Toast for each message.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The sound request waiting on a permission, 1 for ringtone, 2 for notification and 3 for
     * alarm, with the track index it applies to. Both are -1 when nothing waits; every path sets
     * or clears the two together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Tint for controls in their on state. applyThemeColors overwrites both colors from the
     * toolbar theme or from the swatch's contrasting color, and the shuffle and repeat icons
     * switch between them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Flipped by each blink step: the step first applies the current value to the time view and
     * then inverts it, so successive steps alternate between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Built when the activity object is created, on the main thread, so runnables posted from task
     * callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Flashes the current time while the player is paused. startBlinking posts this runnable on
     * the task's handler after its interval and marks the task running; stopBlinking removes the
     * callback, clears the flag and leaves the time view visible.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable()
    {
        public final void run()
        {
            // The time view is found lazily by setCurrentTimeText, so a blink step before that
            // lookup does nothing.
            if (Audio535506.this.currentTimeView != null)
            {
                Audio535506.this.currentTimeView.setVisibility(Audio535506.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio535506.this.blinkVisible = !Audio535506.this.blinkVisible;
            }
        }
    });

    // Track information dialog state
    boolean showingTrackInfo;
    /**
     * Inflated each time dialog 2 is created. onPrepareDialog fills its text views, and
     * onSaveInstanceState reads the scroll offset from it while the dialog is open.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved with the instance state so the
     * dialog reopens at the same place, and it is reset to 0 each time new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * Fields shown in dialog 2. onPrepareDialog hides the heading, divider line and text of any
     * field that is null or empty, and the title falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while dialog 3 shows its spinner. It is non-null during a
     * fetch, and it is saved with the instance state so a recreated activity has the item when
     * dialog 3 is prepared again.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch behind dialog 3. It is cancelled when that dialog is cancelled or the
     * activity is destroyed, and cleared by every success and failure path.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Copies the service position into the seek bar and time label once, then reposts itself after
     * a second while the service reports it is playing. When playback stops it simply does not
     * repost, so the loop ends by itself; refreshPlayerState starts it again.
     */
    private Runnable progressTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar still receives the
                    // value and the label shows 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // The delay is posted on the seek bar, so the loop is tied to that view's
                        // message queue.
                        seekBar.postDelayed(progressTask, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Handles the player service connection. On connect it stores the service, redraws the player
     * UI, reconciles the service playlist with this activity's playlist, and only then starts any
     * pending auto-play, so the track plays from the reconciled list.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The service comes from the binder's reference field; the code below still checks it
            // for null before use.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // Update UI state
            refreshPlayerState();

            // A service already paused on this playlist when the activity connects starts the time
            // display blinking at once, since that state was reached before this activity was
            // listening.
            if (audioService != null && Audio535506.this.isPlaylistActive() && audioService.getState() == AudioService.State.Paused)
            {
                Audio535506.this.startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this activity's playlist, with
                // offset 0 and auto-play off, so it starts from this list without advancing on its
                // own.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // If there was no playlist on the AudioService, sync the new service with the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // If the service playlist matches the activity playlist, use the service's copy.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // From here on the activity and the service hold one Playlist object, so a
                        // current index or state change made by either is seen by both. The offset
                        // reset and adapter update keep the list drawing from that same object.
                        playlist = servicePlaylist;
                        // Reset the service playlist offset.
                        audioService.playlistOffset = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            // Tell the adapter to point to the new playlist
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A specific track wins over the first-track flag. Both flags are cleared after
                // the call so auto-play happens once, even if playTrack finds no item at the index
                // and plays nothing.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack == true)
                {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }

            }

            // The shuffle and repeat icons are redrawn from the modes stored in the audio
            // preferences.
            Audio535506.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // unbindService was called or the process that the service is running in crashed.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service connection. It stores the service, points it at the shared cache
     * file, asks for this activity's own cache file to be merged into it, and then starts
     * PlaylistCacheSyncTask to bring each track's status in line with disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Switch to the shared cache file, saving a different one that is already loaded.
            AudioCacheService cacheService = audioCacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0)
            {
                // Three cases: no map loaded means the shared file is loaded; a map from another
                // file is replaced; a map already from the shared file is left alone.
                if (cacheService.currentMap != null)
                {
                    if (!cacheFilename.equals(cacheService.currentFile))
                    {
                        // A cache with no file name recorded is replaced by loading with true. A
                        // named cache is saved first, then the shared file is loaded with false.
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0)
                        {
                            cacheService.switchToFile(cacheFilename, true);
                        }
                        else
                        {
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.switchToFile(cacheFilename, false);
                        }
                    }
                }
                else
                {
                    cacheService.switchToFile(cacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared one and delete it.
            String activityCacheFilename = "Audio535506_cache.dat";
            // The merge is requested only when isFileNotFound does not report the per-activity
            // file for this service and that file is not itself the one loaded. AudioCacheLoader
            // receives the file name and the merge-and-delete flag through extras.
            if (activityCacheFilename.length() > 0 && !AudioCacheService.isFileNotFound(cacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(cacheService.currentFile))
            {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.tallatra.onlinecollege.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.tallatra.onlinecollege.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // Bring the tracks' cache status in line with the files now that the cache is bound.
            cacheUpdateTask = new PlaylistCacheSyncTask();
            // The task reads the activity's playlist, services and list view directly through this
            // field, so it must be set before execute.
            cacheUpdateTask.activity = Audio535506.this;
            cacheUpdateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // unbindService was called or the process that the service is running in crashed.
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };


    /**
     * Returns audio_event: the lowercased activity type followed by the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Turns a RingtoneManager type into the display string used in toasts. The alarm type is
     * tested first, ringtone and notification go through the switch, and any other value throws
     * IllegalArgumentException. For example TYPE_NOTIFICATION gives the notification_sound string.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM)
        {
            switch (soundType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * The view is looked up once and kept. If the layout has no such view, the text is dropped
     * without error, which lets this run before the player bar exists.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total time label.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when no title view is found, so the saved state and the Stopped
     * broadcast logic always see the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the playlist's current index, then plays only if the adapter's playlist has an item at
     * that index and the service is connected. In that case the service gets this playlist, offset
     * 0 and auto-play off, and a play intent carrying the index; with no service nothing is sent.
     */
    private void playTrack(final int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // playlistView is assigned in onCreate, so this must not run before onCreate has built the
        // list.
        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playlistOffset = 0;
                audioService.setAutoPlay(false);
                // The action and class come from the connected service itself, so the intent
                // targets the same service class that is bound.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.tallatra.onlinecollege.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If the connection was lost, the play intent is reused to bind again; while still
                // bound the UI is refreshed at once instead.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerState();
                }
            }
        }
    }

    /**
     * Plays the tapped track. Negative indices are ignored; any other index goes to playTrack,
     * which itself does nothing when the index has no item.
     */
    @Override
    public final void onPlaylistItemClick(final int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track. The menu group id names the action and the item id
     * carries the track index, and onContextItemSelected reads both back. For example group 19
     * with item id 4 deletes the download of track 4.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Add item info
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                // Cache entries need a bound cache service and a track that can be downloaded.
                if (audioCacheService != null && item.isDownloadable() && !item.trackType.isLiveStream())
                {
                    // Without a cache map the status is null, so the entry falls through to the
                    // saved check.
                    CacheItem.ItemStatus status = audioCacheService.currentMap != null ? audioCacheService.currentMap.getStatus(item.uri) : null;
                    if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING)
                    {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else if (audioCacheService.isItemSaved(item.uri))
                    {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                    }
                    else
                    {
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    }
                }
                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                // The track the service is playing from this playlist can be paused or resumed
                // and stopped; any other track can be played.
                if (isPlaylistActive() && playlist.isCurrentIndex(index) && !audioService.isStopped())
                {
                    // isPlaylistActive above guarantees audioService is not null here. Group 15 is
                    // resume and 16 is pause, chosen by the service's paused flag.
                    boolean paused = audioService.isPaused();
                    menu.add(paused ? 15 : 16, index, 0, paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_pause);
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                }
                else
                {
                    menu.add(14, index, 0, R.string.audio_context_menu_play);
                }
            }
            else
            {
                // An index that is valid but holds a null item still gets a generic title and the
                // sound and share entries below.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as judged by hasPhoneService.
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // 50 is the request code of the write settings screen.
        if (requestCode == 50)
        {
            // On return from the write-settings screen, a permission now granted resumes the
            // stored request through setSoundWithPermission, which may still ask for storage
            // access. A refusal drops the stored request.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons by view id. Each branch returns, so one click runs at most
     * one action, and an unknown id does nothing.
     */
    @Override
    public void onClick(final View view)
    {
        if (view == null)
            return;

        final int id = view.getId();

        if (id == R.id.play)
        {
            // Play first hands this activity's playlist to the service, so pressing play after
            // another playlist was active switches the service to this one. It then starts the
            // playlist's current index, or 0 without a playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playlistOffset = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play the current track.
                i.putExtra("com.tallatra.onlinecollege.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                i.putExtra("com.tallatra.onlinecollege.extra.PLAYER_TYPE", 0);
                startService(i);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
            return;
        }

        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            return;
        }

        // While the service plays this playlist, prev and next go through the service. Otherwise
        // only the local current index moves and the list redraws; nothing is played until play is
        // pressed.
        if (id == R.id.prev)
        {
            if (isPlaylistActive())
            {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                playlist.moveToNext(Playlist.MoveReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.indicator_shuffle)
        {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            // Each change shows its own toast.
            Playlist.ShuffleMode shuffle_mode = getShuffleMode();
            if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode repeat_mode = getRepeatMode();
            switch (repeat_mode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }

            return;
        }
    }

    /**
     * Reads the track index from the item id and the action from the group id set in
     * onCreateItemContextMenu. An item id of -1 and unknown groups go to the superclass. Disabled
     * sound and share entries break out of the switch and return true at the end, so they are
     * consumed without effect.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case 1:
            {
                if (ringtoneMenuEnabled)
                {
                    // Setting a system sound needs permission to write settings. Without it the
                    // request and index are stored and the user is offered the system settings
                    // screen; the request resumes in onActivityResult.
                    if (canWriteSettings() == true)
                    {
                        setSoundWithPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(1, index);
                    }
                    return true;
                }
                break;
            }
            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings() == true)
                    {
                        setSoundWithPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(2, index);
                    }
                    return true;
                }
                break;
            }
            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings() == true)
                    {
                        setSoundWithPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(3, index);
                    }
                    return true;
                }
                break;
            }
            case 4:
            {
                if (shareMenuEnabled)
                {
                    // Share text comes from buildNowPlayingText. An empty result falls back to the
                    // listening_to line with the activity title, and a missing item or playlist
                    // shows a toast and sends nothing.
                    Intent share_intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }
                            share_intent = new Intent(Intent.ACTION_SEND);
                            share_intent.setType("text/plain");
                            share_intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share_intent != null)
                    {
                        startActivity(share_intent);
                        return true;
                    }
                }
                break;
            }
            case 6:
            {
                // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.trackType.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // trackInfoItem to start the fetch.
                        this.trackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 11:
            {
                // Download the track and play it when the download is done.
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        // A fresh request code makes this PendingIntent distinct from earlier
                        // ones, so a pending play request for another track is not reused or
                        // overwritten.
                        int requestId = UniqueIdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = audioItem.title;

                        String ACTION_PLAY = "com.tallatra.onlinecollege.audio.action.PLAY";
                        String EXTRA_TRACK_INDEX = "com.tallatra.onlinecollege.extra.TRACK_INDEX";
                        String EXTRA_PLAYER_TYPE = "com.tallatra.onlinecollege.extra.PLAYER_TYPE";
                        String EXTRA_PLAYLIST_ID = "com.tallatra.onlinecollege.extra.PLAYLIST_ID";
                        String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.tallatra.onlinecollege.extra.PLAYLIST_MANAGER_PREFIX";
                        String EXTRA_TITLE = "com.tallatra.onlinecollege.extra.TITLE";
                        String EXTRA_PLAYLIST_LOAD_INTENT = "com.tallatra.onlinecollege.extra.PLAYLIST_LOAD_INTENT";

                        // The cache service sends this pending intent to the AudioService when the download is done.
                        Intent playercall = new Intent(
                            ACTION_PLAY, null, this, AudioService.class
                        );

                        playercall.putExtra(
                            EXTRA_TRACK_INDEX, index
                        );

                        playercall.putExtra(
                            EXTRA_PLAYER_TYPE, 0
                        );

                        if (currentPlaylist != null)
                        {
                            playercall.putExtra(
                                EXTRA_PLAYLIST_ID, currentPlaylist.id
                            );
                        }

                        // The playlist id and manager prefix let the receiving service find the
                        // playlist; the load intent added next lets it be loaded from the saved
                        // file.
                        playercall.putExtra(
                            EXTRA_PLAYLIST_MANAGER_PREFIX, Audio535506_PlaylistManager.getActionPrefix()
                        );

                        if (trackTitle != null && trackTitle.isEmpty() == false)
                        {
                            playercall.putExtra(
                                EXTRA_TITLE, trackTitle
                            );
                        }

                        /* If the playlist is not loaded, need to create the intent to load it */
                        Intent loadIntent = Audio535506_PlaylistManager.createLoadIntent(this, "Audio535506_playlist.json");

                        // The load intent is wrapped with its own fresh request code, separate
                        // from the play callback.
                        playercall.putExtra(
                            EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, UniqueIdGenerator.next(), loadIntent, 0)
                        );

                        PendingIntent autoplayCallback = PendingIntent.getService(this, requestId, playercall, 0);
                        // A null PendingIntent means the play intent could not be wrapped; the
                        // user is told and no download is queued.
                        if (autoplayCallback == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is queued directly; otherwise
                        // an intent to the cache service carries the same uri, the auto-play flag
                        // and the callback.
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.uri, false, true, autoplayCallback);
                        }
                        else
                        {
                            Intent i = new Intent("com.tallatra.onlinecollege.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.tallatra.onlinecollege.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.tallatra.onlinecollege.extra.AUTOPLAY", true);
                            i.putExtra("com.tallatra.onlinecollege.extra.AUTOPLAY_INTENT", autoplayCallback);
                            this.startService(i);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12:
            {
                // Download the track.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        // Same two paths as download-and-play, with auto-play off and no callback.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri);
                            return true;
                        }
                        Intent i = new Intent("com.tallatra.onlinecollege.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.tallatra.onlinecollege.extra.FROM_URI", audioItem.uri);
                        i.putExtra("com.tallatra.onlinecollege.extra.AUTOPLAY", false);
                        this.startService(i);
                        return true;
                    }
                }
                return true;
            }
            case 13:
            {
                // Cancel a queued or running download.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        // Cancels only while the entry is still queued or downloading. The cancel
                        // intent goes to FileDownloader with the uri, the current time and the
                        // name of the cache file in use.
                        if (cacheService.currentMap != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.ItemStatus status = cacheService.currentMap.getStatus(uri);
                            if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.tallatra.onlinecollege.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.tallatra.onlinecollege.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.tallatra.onlinecollege.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.tallatra.onlinecollege.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            }
            case 14:
            case 15:
            {
                // Resume (15) restarts through playTrack exactly as play (14) does.
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only if the chosen track is the current track of the service's
            // playlist; any other selection is consumed without effect.
            case 16:
            {
                // Pause the current track.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playlistOffset = 0;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                return true;
            }
            case 17:
            {
                // Stop the current track.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playlistOffset = 0;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                return true;
            }
            case 18:
            {
                // Rewind the track to its start.
                if (audioService != null && playlist != null)
                {
                    // Rewind seeks the service to 0 only for the track it is on. For any other
                    // track only the saved progress in the cache is reset, which needs the cache
                    // service; without it nothing changes.
                    boolean update_adapter = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playlistOffset = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        update_adapter = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        update_adapter = true;
                    }
                    if (update_adapter)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19:
            {
                // Delete the downloaded file.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Deletes through the bound cache service, or by intent when it is not
                        // bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent i = new Intent("com.tallatra.onlinecollege.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.tallatra.onlinecollege.extra.FROM_URI", audioItem.uri);
                        this.startService(i);
                        return true;
                    }
                }
                return true;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Inflates the player bar into its stub, wires the buttons, finds this activity's index in the
     * class list, restores dialog and title state, and then either builds the playlist from
     * resource arrays or asks the playlist manager to load it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio535506_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id given in its own layout.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter the view's own
        // size.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Set the activity index.
        if (activityIndex == -1)
        {
            // Find all activities in the parent class.
            String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String activityName = this.getClass().getName();
            String packageDot = this.getPackageName() + ".";
            // Get this activity in the list.
            int i = 0;
            for (String className : parentClassNames)
            {
                // Entries are class names relative to the package. With package
                // "com.tallatra.onlinecollege" and entry "Audio535506", the full name matches
                // and activityIndex becomes that entry's position. It stays -1 when the class is
                // not listed.
                if (activityName.equals(packageDot + className))
                {
                    activityIndex = i;
                    break;
                }
                ++i;
            }
        }

        // gettingTrackInfo is true when the saved state says the info dialog was open or holds an
        // item still being fetched. In that case the playlist load below passes a maximum age of 0
        // instead of a day.
        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            this.lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            // If we are getting track info (i.e. a dialog with a progress spinner) restore the item.
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null)
                gettingTrackInfo = true;

            // Track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        else
        {
            gettingTrackInfo = false;
        }
        // Get the intent that started this activity.
        Intent intent = this.getIntent();
        if (intent != null)
        {
            // A track index to start once the service connects, or -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;
        // While the manager is already loading or expanding, no new load starts. A fresh start
        // only reads whether the playlist is expandable, and the refresh indicator is turned on if
        // an expand is running.
        boolean loading = Audio535506_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading)
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                // Turn on a refresh indicator if there is an expandable playlist
                needRefreshAction = true;
                long refreshMillis;
                // Normally the saved playlist may be up to 86400000 milliseconds old, that is 24 ×
                // 60 × 60 × 1000.
                if (!showingTrackInfo && !gettingTrackInfo)
                {
                    // Expire after 24 hours.
                    refreshMillis = 86400000L;
                }
                else
                {
                    refreshMillis = 0;
                }
                loadPlaylist(refreshMillis);
            }
            else
            {
                // Create non-expandable playlist.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio535506/playlist_976362_781143_535506";
                builder.source = Playlist.Builder.Source.RESOURCE_ARRAYS;
                Resources res = getResources();
                builder.addTracks(res.getStringArray(R.array.Audio535506_track_files),
                        res.getStringArray(R.array.Audio535506_track_titles),
                        res.getStringArray(R.array.Audio535506_track_descriptions),
                        res.getStringArray(R.array.Audio535506_track_types));
                builder.advanceType = Playlist.AdvanceType.AUTOMATIC;
                // Modes come from the stored preferences so a rebuilt playlist keeps the user's
                // last choice.
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                // Save the name of the class actually generating the playlist.
                builder.ownerClassName = this.getClass().getName();

                playlist = builder.build();
                // updatePlaylistView attaches the adapter and may start auto-play once the service
                // is connected.
                updatePlaylistView();
            }
        }
        else
        {
            // A recreated activity keeps the expandable and refresh flags restored from its saved
            // state; only a fresh start reads them again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // See if we need a refresh indicator
            if (Audio535506_PlaylistManager.isExpanding(this) == true)
            {
                startRefreshIndicator();
            }
        }
        // volume buttons change music volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 means no contrasting color is known yet, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }


    /**
     * Points the adapter at the current playlist, scrolls to the row saved by savePlaybackState,
     * and starts any pending auto-play once both the playlist and the service are present.
     */
    private void updatePlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }
        if (playlistView.getAdapter() == null)
        {
            // The activity is passed as the context and as both the click and the context menu
            // listener.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to saved playlistView index.
        SharedPreferences pref = this.getPreferences(android.content.Context.MODE_PRIVATE);
        if (pref != null)
        {
            // listIndex defaults to 0, so a first run starts at the top of the list.
            final int index = pref.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play does not interrupt this playlist: it runs only when the service is stopped, or
        // paused on a different playlist. For example, with the service paused on this same
        // playlist the request is dropped and the pause is kept; the index is cleared either way.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Play if the service is stopped, or paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without either auto-play request the method returns here and the first-track
                // flag stays as it is.
                if (!autoPlayFirstTrack)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from getPreferences,
     * which holds the list position and track state.
     */
    private SharedPreferences getAudioPreferences()
    {
        return this.getSharedPreferences("com.tallatra.onlinecollege.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, OFF by default. valueOf throws IllegalArgumentException for a
     * name that is not a RepeatMode constant, so only values written with name() may be stored
     * here.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat_mode = null;

        SharedPreferences pref = this.getAudioPreferences();
        if (pref != null)
        {
            repeat_mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The playlist, service and OFF fallbacks are reached only when no preferences object is
        // returned, since valueOf never returns null.
        if (repeat_mode == null)
        {
            if (playlist != null)
            {
                repeat_mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeat_mode = audioService.getRepeatMode();
            }
            else
            {
                repeat_mode = Playlist.RepeatMode.OFF;
            }
        }
        return repeat_mode;
    }

    /**
     * Same scheme as getRepeatMode for shuffle, SEQUENTIAL by default; the fallbacks again apply
     * only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle_mode = null;

        SharedPreferences pref = this.getAudioPreferences();
        if (pref != null)
        {
            shuffle_mode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle_mode == null)
        {
            if (playlist != null)
            {
                shuffle_mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffle_mode = audioService.getShuffleMode();
            }
            else
            {
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle_mode;
    }

    /**
     * Stores, in the activity's own preferences, the first fully visible list row, or 0 when none
     * is, and with a playlist its state name and current index. updatePlaylistView reads listIndex
     * back. Nothing is saved without a layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Gets adapter index
            int resumeIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (resumeIndex == RecyclerView.NO_POSITION)
            {
                resumeIndex = 0;
            }

            SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
            if (pref != null)
            {
                final SharedPreferences.Editor editor = pref.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", resumeIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and its playlist is the same as this activity's by
     * isSameAs. Most transport controls and every player broadcast require this.
     */
    private boolean isPlaylistActive()
    {
        return (this.audioService != null && this.playlist != null && playlist.isSameAs(audioService.getPlaylist()) == true);
    }

    /**
     * Check for System.canWrite boolean for the package.
     *
     * @return true if the app is allowed to change system settings such as the default ringtone.
     * Before API 23 no permission needs to be granted, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Stores the request and index, then shows a rationale. OK opens the system write-settings
     * screen for this app with request code 50, which onActivityResult handles; Cancel or
     * dismissing the dialog drops the stored request.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.tallatra.onlinecollege"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * True if there is no telephony manager or the device reports any phone type; only
     * PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephony_manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony_manager == null || telephony_manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed to the manager
     * through its static setter before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.tallatra.onlinecollege.Audio535506.PlaylistManager.action.SAVE",
                null, this, Audio535506_PlaylistManager.class);
        intent.putExtra(
                "com.tallatra.onlinecollege.PlaylistManager.extra.FILENAME",
                "Audio535506_playlist.json");
        // Hand the playlist to the PlaylistManager
        Audio535506_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds.
     * PlaylistManagerReceiver handles the loaded, not-loaded and error broadcasts that follow.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.tallatra.onlinecollege.Audio535506.PlaylistManager.action.LOAD",
                null, this, Audio535506_PlaylistManager.class);
        intent.putExtra(
                "com.tallatra.onlinecollege.PlaylistManager.extra.FILENAME",
                "Audio535506_playlist.json");
        intent.putExtra(
                "com.tallatra.onlinecollege.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Builds a playlist without tracks that carries this activity's path, modes and owner, stores
     * it for the manager, and asks the manager to fill it from the four resource arrays and save
     * it afterward. The refresh indicator runs until the expanded broadcast or an expanding error
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.tallatra.onlinecollege.Audio535506.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio535506_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio535506/playlist_976362_781143_535506";
        builder.advanceType = Playlist.AdvanceType.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // Stores this playlist which will be expanded by the PlaylistManager
        Audio535506_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.tallatra.onlinecollege.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio535506_track_files);
        intent.putExtra(
                "com.tallatra.onlinecollege.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio535506_track_titles);
        intent.putExtra(
                "com.tallatra.onlinecollege.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio535506_track_descriptions);
        intent.putExtra(
                "com.tallatra.onlinecollege.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio535506_track_types);
        intent.putExtra(
                "com.tallatra.onlinecollege.PlaylistManager.extra.FILENAME",
                "Audio535506_playlist.json");
        intent.putExtra(
                "com.tallatra.onlinecollege.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * If the menu is not inflated yet, the request is remembered and onCreateOptionsMenu starts
     * the indicator later.
     */
    private void startRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else
        {
            // Will start when menu inflates
            refreshProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu inflation does not
     * start the indicator.
     */
    private void stopRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Needs storage write access before the sound can be set. Without it the system request uses
     * the sound's request code so onRequestPermissionsResult can tell the types apart, with a
     * rationale dialog first when the platform asks for one. With access the sound is set at once
     * and the stored request cleared.
     */
    private void setSoundWithPermission(final int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == true)
            {
                showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode is read when OK is pressed, so it must still hold
                            // this request at that point.
                            ActivityCompat.requestPermissions(
                                    Audio535506.this,
                                    new String[]
                                    {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]
                        {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, requestCode);
            }
        }
        else
        {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
            switch (requestCode)
            {
            case 1:
                setSoundViaService(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setSoundViaService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setSoundViaService(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 match the three sound types; a grant sets that sound for
     * pendingTrackIndex. The stored values are cleared after every result, including codes passed
     * on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
        {
            // An empty grantResults, as for an interrupted request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSoundViaService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSoundViaService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSoundViaService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale(final String rationalePhrase, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(rationalePhrase).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        AlertDialog alert = builder.setOnCancelListener(cancelListener).create();
        alert.show();
    }

    /**
     * Play shows unless the service is playing this playlist; pause shows in exactly the opposite
     * case.
     */
    private void updatePlayPauseButtons(boolean state)
    {
        // Hide the play button if this is already playing
        boolean playing = state && isPlaylistActive();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the title followed by the non-empty album, artist and details fields in parentheses,
     * comma separated, then appends the uri if the item says it may be shared; with no title only
     * the uri is used. For example title Intro with album Live and artist Band gives Intro (Live,
     * Band). The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item)
    {
        String now_playing = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.details;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveShoutcast = (shoutcast != null && shoutcast.length() > 0);
                if (haveAlbum || haveArtist || haveShoutcast)
                {
                    String details = title + " (";
                    if (haveAlbum == true)
                    {
                        details += album;
                        if (haveArtist)
                        {
                            details += ", " + artist;
                        }
                        if (haveShoutcast == true)
                        {
                            details += ", " + shoutcast;
                        }
                    }
                    else if (haveArtist == true)
                    {
                        details += artist;
                        if (haveShoutcast == true)
                        {
                            details += ", " + shoutcast;
                        }
                    }
                    else if (haveShoutcast == true)
                    {
                        details += shoutcast;
                    }
                    details += ")";

                    title = details;
                }
                // The uri follows the text after a space, only for items that report a shareable
                // uri.
                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }

                now_playing = title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    now_playing = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, now_playing);
    }

    /**
     * Applies the mode to the activity playlist, shuffling it when turned on, then to the
     * service's playlist, stores it in preferences and shows the toast if text is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffle_mode, final String toast_text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffle_mode;
            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the playlist.
                playlist.shuffle();
            }
        }
        Playlist service_playlist = null;
        if (audioService != null)
        {
            service_playlist = audioService.getPlaylist();
        }
        if (service_playlist != null)
        {
            service_playlist.shuffleMode = shuffle_mode;
            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Give the service playlist the activity's shuffle order if the sizes match, else shuffle it.
                boolean lists_match = false;
                if (playlist != null)
                {
                    // The order is copied when the service list is empty or has as many items as
                    // the order. For example a 10-entry order goes to a 10-item service list,
                    // while a 9-item list is shuffled on its own.
                    if (playlist != null && playlist.shuffleOrder != null && (service_playlist.items == null || service_playlist.items.size() == 0 || playlist.shuffleOrder.size() == service_playlist.items.size()))
                    {
                        // A new list is made so the two playlists do not share one order object.
                        service_playlist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        lists_match = true;
                    }
                }
                if (!lists_match)
                {
                    service_playlist.shuffle();
                }
            }
        }
        // Change the state of the shuffle mode indicator
        this.updateShuffleIcon(shuffle_mode);
        // Save user's preference
        SharedPreferences pref = this.getAudioPreferences();
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffle_mode.name());
                editor.commit();
            }
        }
        if (toast_text != null && toast_text.length() > 0)
        {
            this.showToast(toast_text);
        }
    }

    /**
     * Sets the shuffle indicator's drawable and tint for the mode.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffle_mode)
    {
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (shuffle_mode)
            {
            case SEQUENTIAL:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            // In SHUFFLE only the tint changes; the drawable already on the button is kept.
            case SHUFFLE:
                indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its setRepeatMode call instead of a write
     * to the service playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeat_mode, final String toast_text)
    {
        // Send the change to the AudioService
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat_mode);
        }
        // Change the state of the activity's playlist copy.
        if (playlist != null)
        {
            playlist.repeatMode = repeat_mode;
        }
        // Change the state of the repeat mode indicator
        this.updateRepeatIcon(repeat_mode);
        // Save user's preference
        SharedPreferences pref = this.getAudioPreferences();
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat_mode.name());
                editor.commit();
            }
        }
        // Display toast to let user know what happened.
        if (toast_text != null && toast_text.length() > 0)
        {
            this.showToast(toast_text);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeat_mode)
    {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeat_mode)
            {
            case OFF:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Redraws both mode indicators from the modes returned by getShuffleMode and getRepeatMode.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text)
    {
        if (text == null || text.length() == 0)
        {
            return;
        }
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Checks mounted external storage, a playlist and a valid index, refuses live streams and, for
     * ringtones, devices without a phone. Then SetRingtoneService receives the item, the playlist
     * folder and the type. Each failure shows its own toast instead.
     */
    private void setSoundViaService(final int index, final int ringtone_type)
    {
        String storage_state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storage_state))
        {
            if (playlist != null)
            {
                AudioItem item =  playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(Audio535506.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ringtone needs a phone radio.
                    if (!hasPhoneService() && ringtone_type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio535506.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The result comes back as a local broadcast handled by SetRingtoneReceiver.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.tallatra.onlinecollege.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.tallatra.onlinecollege.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.tallatra.onlinecollege.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
                    startService(serviceIntent);
                }
                else
                {
                    Toast.makeText(Audio535506.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio535506.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio535506.this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the seek bar up again, then either fills the bar, title and times from the service
     * when it is on this playlist, or resets everything to the empty no-track state and redraws
     * the list. Nothing changes when the layout has no seek bar.
     */
    private void refreshPlayerState()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet or it
                    // reads no_track, so a title or error already on screen is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String timeText;
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTask, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Only moves made by the user seek, and
                // only while this playlist is active, but the time label follows the thumb in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistActive())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                // The return skips the reset to the empty state below.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The running flag keeps a second call from posting the runnable twice.
     */
    private void startBlinking()
    {
        if (blinkTask != null)
        {
            BlinkTask task = blinkTask;
            if (!task.running)
            {
                task.handler.postDelayed(task.runnable, task.intervalMillis);
                task.running = true;
            }
        }
    }

    /**
     * Needs the time view; a call before it has been found does nothing, not even clearing the
     * running flag.
     */
    private void stopBlinking()
    {
        if (blinkTask != null && currentTimeView != null)
        {
            BlinkTask task = blinkTask;
            task.handler.removeCallbacks(task.runnable);
            task.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service and a non-empty path whose cached file exists. It
     * touches the file system, and PlaylistCacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Hands the new playlist to the service, moving it to the service's current track where the playlists differ.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing changes.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                Playlist activePlaylist = this.playlist;
                // identical stays true when this activity's playlist is the service's object or
                // matches it field by field; then only the state is copied before the handover.
                boolean identical = true;
                if (activePlaylist != servicePlaylist)
                {
                    if (activePlaylist instanceof Playlist)
                    {
                        if (!ObjectUtils.areEqual(servicePlaylist.path, activePlaylist.path)
                                || !ObjectUtils.areEqual(servicePlaylist.id, activePlaylist.id)
                                || !ObjectUtils.areEqual(servicePlaylist.ownerClassName, activePlaylist.ownerClassName)
                                || !ObjectUtils.areEqual(servicePlaylist.folder, activePlaylist.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, activePlaylist.shuffleMode)
                                || !ObjectUtils.areEqual(servicePlaylist.advanceType, activePlaylist.advanceType)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, activePlaylist.repeatMode)
                                || !ObjectUtils.areEqual(servicePlaylist.source, activePlaylist.source)
                                || !ObjectUtils.areEqual(servicePlaylist.items, activePlaylist.items)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, activePlaylist.shuffleOrder))
                        {
                            identical = false;
                        }
                    }
                    else
                    {
                        identical = false;
                    }
                }
                if (!identical)
                {
                    // A differing service playlist that is not the same playlist as the new one is
                    // left in place, and the new one is not handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is kept when it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new playlist,
                    // first by equals and then by uri ignoring case. For example a track that
                    // moved from index 2 to index 5 after a refresh yields 5.
                    int track_index = servicePlaylist.getCurrentIndex();
                    if (track_index == -1 || !AudioItem.isSame(servicePlaylist.getItem(track_index), audioService.getCurrentItem()))
                    {
                        track_index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // First try to find the item itself
                            if (newPlaylist.items != null && currentItem != null)
                            {
                                int itemCount = newPlaylist.items.size();
                                for (int j = 0; j < itemCount; ++j)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(j)))
                                    {
                                        track_index = j;
                                        break;
                                    }
                                }
                            }
                            if (track_index == -1)
                            {
                                // Then search by uri.
                                String item_uri = currentItem.uri;
                                if (newPlaylist.items != null && item_uri != null)
                                {
                                    int itemCount = newPlaylist.items.size();
                                    for (int j = 0; j < itemCount; ++j)
                                    {
                                        if (item_uri.equalsIgnoreCase(newPlaylist.items.get(j).uri))
                                        {
                                            track_index = j;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A search that found nothing leaves -1, and the new playlist keeps its own
                    // index.
                    if (newPlaylist.isValidIndex(track_index))
                    {
                        newPlaylist.setCurrentIndex(track_index);
                    }
                }
                // Copy the state - paused, playing, stopped
                newPlaylist.state = audioService.getState();
            }
            // With or without a service playlist, the new one is handed over and the offset reset.
            audioService.setPlaylist(newPlaylist);
            // Reset the service playlist offset.
            audioService.playlistOffset = 0;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means no toolbar color; the player bar keeps its background, but the colors are still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbar_color, final int contrasting_color)
    {
        if (toolbar_color != -1)
        {
            this.toolbarColor = toolbar_color;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrasting_color);
    }

    /**
     * The active color is the contrasting color, or the toolbar theme's text color when none is
     * given. The inactive color is derived from it, or equals it when no toolbar theme resolves.
     * Play, pause, prev, next and the text labels take the active color; shuffle and repeat start
     * with the inactive one.
     */
    private void applyThemeColors(final int contrasting_color)
    {
        // Without a contrasting color, take the active color from the toolbar theme.
        if (contrasting_color == -1)
        {
            int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tbTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tbTheme));
            }
        }
        else
        {
            activeColor = contrasting_color;
        }
        // If no contrasting color is given and no toolbar theme resolves, activeColor keeps its
        // previous value.
        inactiveColor = activeColor;
        int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, tbTheme), activeColor);
        }

        ImageView btn = (ImageView) this.findViewById(R.id.play);
        if (btn != null)
        {
            btn.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) this.findViewById(R.id.pause);
        if (btn != null)
        {
            btn.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) this.findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
        text = (TextView) this.findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
        btn = (ImageView) this.findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) this.findViewById(R.id.next);
        if (btn != null)
        {
            btn.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) this.findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Dialog 2 shows track info from a freshly inflated view. Dialog 3 is the spinner while info
     * loads; cancelling it cancels the task and removes the dialog, so the next showDialog(3)
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        case 2:
        {
            // Track info dialog
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Closing clears showingTrackInfo, so the saved state no longer records an
                    // open dialog.
                    Audio535506.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    Audio535506.this.showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            break;
        }
        case 3:
        {
            // Progress dialog while getting track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // With no task running, cancelling leaves all state untouched.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        Audio535506.this.trackInfoItem = null;
                        Audio535506.this.removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;
        }
        default:
        {
            dialog = super.onCreateDialog(id);
            break;
        }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills each text and hides the heading, line and
     * text of empty fields. For dialog 3 it starts the fetch for trackInfoItem: server statistics
     * for a live stream, embedded metadata for an asset or any other file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case 2:
        {
            // The fields are filled only while the dialog is marked as showing.
            if (this.showingTrackInfo)
            {
                if (this.trackInfoView != null)
                {
                    TextView title_text = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (title_text != null)
                    {
                        title_text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }
                    View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                    View artist_line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist_text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    // Each field below follows the same pattern: a value shows its heading, line
                    // and text, and no value hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artist_heading != null)
                        {
                            artist_heading.setVisibility(View.VISIBLE);
                        }
                        if (artist_line != null)
                        {
                            artist_line.setVisibility(View.VISIBLE);
                        }
                        if (artist_text != null)
                        {
                            artist_text.setText(trackInfoArtist);
                            artist_text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artist_heading != null)
                        {
                            artist_heading.setVisibility(View.GONE);
                        }
                        if (artist_line != null)
                        {
                            artist_line.setVisibility(View.GONE);
                        }
                        if (artist_text != null)
                        {
                            artist_text.setVisibility(View.GONE);
                        }
                    }
                    View album_heading = trackInfoView.findViewById(R.id.album_heading);
                    View album_line = trackInfoView.findViewById(R.id.album_line);
                    TextView album_text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (album_heading != null)
                        {
                            album_heading.setVisibility(View.VISIBLE);
                        }
                        if (album_line != null)
                        {
                            album_line.setVisibility(View.VISIBLE);
                        }
                        if (album_text != null)
                        {
                            album_text.setText(trackInfoAlbum);
                            album_text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (album_heading != null)
                        {
                            album_heading.setVisibility(View.GONE);
                        }
                        if (album_line != null)
                        {
                            album_line.setVisibility(View.GONE);
                        }
                        if (album_text != null)
                        {
                            album_text.setVisibility(View.GONE);
                        }
                    }
                    View year_heading = trackInfoView.findViewById(R.id.year_heading);
                    View year_line = trackInfoView.findViewById(R.id.year_line);
                    TextView year_text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (year_heading != null)
                        {
                            year_heading.setVisibility(View.VISIBLE);
                        }
                        if (year_line != null)
                        {
                            year_line.setVisibility(View.VISIBLE);
                        }
                        if (year_text != null)
                        {
                            year_text.setText(trackInfoYear);
                            year_text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (year_heading != null)
                        {
                            year_heading.setVisibility(View.GONE);
                        }
                        if (year_line != null)
                        {
                            year_line.setVisibility(View.GONE);
                        }
                        if (year_text != null)
                        {
                            year_text.setVisibility(View.GONE);
                        }
                    }
                    View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast_text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcast_heading != null)
                        {
                            shoutcast_heading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast_line != null)
                        {
                            shoutcast_line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast_text != null)
                        {
                            shoutcast_text.setText(trackInfoShoutcast);
                            shoutcast_text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcast_heading != null)
                        {
                            shoutcast_heading.setVisibility(View.GONE);
                        }
                        if (shoutcast_line != null)
                        {
                            shoutcast_line.setVisibility(View.GONE);
                        }
                        if (shoutcast_text != null)
                        {
                            shoutcast_text.setVisibility(View.GONE);
                        }
                    }
                    View description_heading = trackInfoView.findViewById(R.id.description_heading);
                    View description_line = trackInfoView.findViewById(R.id.description_line);
                    TextView description_text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (description_heading != null)
                        {
                            description_heading.setVisibility(View.VISIBLE);
                        }
                        if (description_line != null)
                        {
                            description_line.setVisibility(View.VISIBLE);
                        }
                        if (description_text != null)
                        {
                            description_text.setText(trackInfoDescription);
                            description_text.setVisibility(View.VISIBLE);
                            final ScrollView scroll_view = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scroll_view != null)
                            {
                                // The scroll is posted so it runs after layout, when the text has
                                // been measured and the saved offset can apply.
                                scroll_view.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll_view.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (description_heading != null)
                        {
                            description_heading.setVisibility(View.GONE);
                        }
                        if (description_line != null)
                        {
                            description_line.setVisibility(View.GONE);
                        }
                        if (description_text != null)
                        {
                            description_text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }
        case 3:
        {
            final AudioItem item = this.trackInfoItem;
            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    // Live stream: ask the server for its statistics, unless it failed last time.
                    if (isNotLastBadStream(item.uri))
                    {
                        // The statistics request is kept in trackInfoTask so cancelling the
                        // spinner can stop it.
                        this.trackInfoItem = item;
                        ServerStatusTask.Listener statsListener = new ServerStatusTask.Listener()
                        {
                            @Override
                            public void onStatsLoaded(StreamStats stream_stats)
                            {
                                showTrackInfo(item, stream_stats);
                            }

                            @Override
                            public void onStatsFailed()
                            {
                                lastBadStreamUri = item.uri;
                                showTrackInfo(item, StreamStats.empty());
                            }
                        };
                        ServerStatusTask statusTask = new ServerStatusTask(statsListener);
                        this.trackInfoTask = statusTask;
                        statusTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Same stream as the last failure: no request is made.
                    showTrackInfo(item, StreamStats.empty());
                    return;
                }
                this.trackInfoItem = item;
                // Read the meta data embedded in the media file.
                TrackInfoTask.Listener getTrackInfoCallback = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year, final String description)
                    {
                        // The fetch is cleared at once, and the dialog changes are posted to the
                        // handler made with the activity.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Audio535506.this.removeDialog(3);
                                    Audio535506.this.trackInfoTitle = title;
                                    Audio535506.this.trackInfoArtist = artist;
                                    Audio535506.this.trackInfoAlbum = album;
                                    Audio535506.this.trackInfoYear = year;
                                    // File metadata has no stream details, so that field is
                                    // emptied and hidden.
                                    Audio535506.this.trackInfoShoutcast = "";
                                    Audio535506.this.trackInfoDescription = description;
                                    Audio535506.this.trackInfoScrollY = 0;
                                    Audio535506.this.showingTrackInfo = true;
                                    Audio535506.this.showDialog(2);
                                }
                            });
                        }
                    }

                    @Override
                    public void onTrackInfoFailed()
                    {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Audio535506.this.removeDialog(3);
                                }
                            });
                        }
                    }
                };
                // Asset files are opened relative to the playlist folder when it has one. For
                // example uri intro.mp3 in folder audio opens audio/intro.mp3.
                if (item.isAsset())
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(getTrackInfoCallback);
                    this.trackInfoTask = assetTask;
                    try
                    {
                        String filename = item.uri;
                        String base_folder = playlist.folder;
                        String path = (base_folder != null && !"".equals(base_folder)) ? base_folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // A missing asset clears the fetch and removes the spinner.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item goes to RemoteTrackInfoTask with its uri.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(getTrackInfoCallback);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Item was null
            if (handler != null)
            {
                // With no item the spinner is removed.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
            break;
        }
        }
    }

    /**
     * Removes the share and refresh items when they are not wanted. refreshMenuItem is set only
     * when the refresh action stays, and a pending indicator starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction == true)
        {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // When the refresh action is removed, refreshMenuItem is set back to null so indicator
        // calls only change the pending flag.
        if (needRefreshAction == true)
        {
            // Get the Refresh button
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
            {
                startRefreshIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items leave handled false, so after changing the mode they also reach the
     * superclass. Repeat items count as handled only with a playlist, and stop counts as handled
     * even without a service.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        // Menu changes pass null text, so no toast is shown.
        case R.id.shuffle_mode_off:
        {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }

        case R.id.shuffle_mode_on:
        {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }

        case R.id.repeat_mode_off:
        {
            if (playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single:
        {
            if (playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_all:
        {
            if (playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        case R.id.stop:
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            handled = true;
            break;
        }
        // Share prefers the service's now-playing text and current item uri; without a current
        // track it uses the playlist's current item, and last the activity title.
        case R.id.share:
        {
            String nowPlaying = "";

            if (audioService != null && audioService.hasCurrentTrack())
            {
                String nowPlayingText = audioService.getNowPlayingText();
                // The no_track placeholder is not shared.
                if (nowPlayingText != null && nowPlayingText.length() > 0 && nowPlayingText.equals(this.getString(R.string.no_track)) == false)
                {
                    nowPlaying = this.getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri() == true)
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0)
            {
                nowPlaying = this.getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            this.startActivity(intent);
            handled = true;
            break;
        }
        case R.id.refresh:
        {
            // Save the first visible playlist index so the new list can scroll to it.
            savePlaybackState();
            // The expanded playlist later scrolls back to that row through updatePlaylistView.
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        }
        if (handled == true)
        {
            return true;
        }
        if (super.onOptionsItemSelected(item))
        {
            return true;
        }
        return false;
    }

    /**
     * The list position is saved on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Checks the submenu entry matching the stored mode. Any repeat mode other than ONE_TRACK and
     * ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Check the correct menu item based on the shuffle mode.
        MenuItem shuffle_mode_item = menu.findItem(R.id.shuffle_mode);
        if (shuffle_mode_item != null)
        {
            SubMenu shuffle_menu = shuffle_mode_item.getSubMenu();
            if (shuffle_menu != null)
            {
                MenuItem menu_action_item = shuffle_menu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menu_action_item != null)
                {
                    menu_action_item.setChecked(true);
                }
            }
        }
        // Check the correct menu item based on the repeat mode.
        MenuItem repeat_mode_item = menu.findItem(R.id.repeat_mode);
        if (repeat_mode_item != null)
        {
            SubMenu repeat_menu = repeat_mode_item.getSubMenu();
            if (repeat_menu != null)
            {
                Playlist.RepeatMode repeat_mode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeat_mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem menu_action_item = repeat_menu.findItem(itemId);
                if (menu_action_item != null)
                {
                    menu_action_item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists only: an EXPANDED status expands again, a SAVED status reloads if
     * the file is under a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio535506_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return styleChecker.hasStyle(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio535506_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Records that the activity is being kept across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves what onCreate reads back: the item still being fetched, the last failed stream, the
     * info dialog fields and scroll, the refresh flags and the status line.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Save the track data for the dialog if getting track info.
        if (this.trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        // The last stream whose statistics could not be read
        savedInstanceState.putString("LastBad7Html", this.lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the key is not written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scroll_view = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll_view != null)
            {
                this.trackInfoScrollY = scroll_view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Track info
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Signal whether we need to start a refresh indicator when the action bar opens.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Last status line.
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the player and cache services and registers the three local receivers, each guarded so
     * repeated starts do not add them twice, then refreshes the UI. onStop undoes each of these
     * steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service for this bind if it is not running.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.tallatra.onlinecollege.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tallatra.onlinecollege.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // The bound flag takes bindService's return value, so a refused bind is tried again on
            // the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers listen through LocalBroadcastManager, so only broadcasts sent inside this
        // app reach them.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.tallatra.onlinecollege.broadcast.STATE_CHANGED");
            filter.addAction("com.tallatra.onlinecollege.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tallatra.onlinecollege.broadcast.POSITION_CHANGED");
            filter.addAction("com.tallatra.onlinecollege.broadcast.TRACK_CHANGED");
            filter.addAction("com.tallatra.onlinecollege.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.tallatra.onlinecollege.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tallatra.onlinecollege.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.tallatra.onlinecollege.Audio535506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tallatra.onlinecollege.Audio535506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tallatra.onlinecollege.Audio535506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tallatra.onlinecollege.Audio535506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tallatra.onlinecollege.Audio535506.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the player state before the connection arrives, which shows the empty no-track
        // state until onServiceConnected refreshes it.
        refreshPlayerState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops view references so
     * onStart looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Skipping the save while the manager is busy keeps the stored playlist from being written
        // over by this activity's copy during an expand.
        if (playlistExpandable && !Audio535506_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // The cancelled task stops its loop at the next track and does not update the list.
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // The flags are cleared here so the next onStart binds again. A bind still waiting for
        // its connection, or one whose service was lost, is unbound too.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // Unbinding does not call onServiceDisconnected, so the cache service reference is
            // cleared here.
            audioCacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * Check if a stream url differs from the last one whose statistics could not be read
     * @param uri url of the stream
     * @return true if the url does not match the most recent bad one
     */
    private boolean isNotLastBadStream(final String uri)
    {
        // A null uri counts as bad, so it never starts a statistics request.
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Static helpers that run private members of a given activity: showing track info, clearing
     * the fetch and resetting the scroll offset.
     */
    static void accessShowTrackInfo(Audio535506 activity, AudioItem item, StreamStats stats)
    {
        activity.showTrackInfo(item, stats);
    }

    static void accessClearTrackInfo(Audio535506 activity)
    {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    static void accessUpdateTrackInfoView(Audio535506 activity)
    {
        // The dialog's views are filled by onPrepareDialog on every showDialog(2).
    }

    static void accessRefreshTrackInfo(Audio535506 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once, then on the handler removes the spinner and fills dialog 2.
     * With statistics the title gains the stream title and the details field lists status,
     * listeners, peak, maximum and bitrate; without them only the title and description remain.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stream_stats)
    {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String statusTrackInfo = null;
                    if (stream_stats != null && stream_stats != StreamStats.empty())
                    {
                        // With a stream title the dialog title becomes the item title, a blank
                        // line and the stream title; for example item Radio and stream title News
                        // give Radio, a blank line, then News.
                        String nl = System.getProperty("line.separator");
                        // Title with the stream title
                        Audio535506.this.trackInfoTitle = (stream_stats.getStreamTitle().length() > 0 ? (item.title + nl + nl + stream_stats.getStreamTitle()) : item.title);
                        // A status of 0 reads as offline and any other value as online; the lines
                        // are joined with the system line separator.
                        StringBuilder sbInfo = new StringBuilder();
                        // Online / offline
                        sbInfo.append(getString(stream_stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl);
                        // Current listeners
                        sbInfo.append(getString(R.string.metadata_current_listeners, stream_stats.currentListeners, stream_stats.uniqueListeners)).append(nl);
                        // Peak listeners
                        sbInfo.append(getString(R.string.metadata_peak_listeners, stream_stats.peakListeners)).append(nl);
                        // Max listeners
                        sbInfo.append(getString(R.string.metadata_max_listeners, stream_stats.maxListeners)).append(nl);
                        // Bitrate
                        sbInfo.append(getString(R.string.metadata_bitrate, stream_stats.bitrate));
                        statusTrackInfo = sbInfo.toString();
                    }
                    else
                    {
                        Audio535506.this.trackInfoTitle = item.title;
                        statusTrackInfo = "";
                    }
                    // The details field reuses the stream-details slot of dialog 2, while artist,
                    // album and year are emptied so they are hidden.
                    Audio535506.this.trackInfoShoutcast = statusTrackInfo;
                    Audio535506.this.trackInfoArtist = "";
                    Audio535506.this.trackInfoAlbum = "";
                    Audio535506.this.trackInfoYear = "";
                    Audio535506.this.trackInfoDescription = item.description;
                    Audio535506.this.trackInfoScrollY = 0;
                    Audio535506.this.showingTrackInfo = true;
                    Audio535506.this.showDialog(2);
                    Audio535506.this.isNotLastBadStream(item.uri);
                }
            });
        }
    }

    /**
     * Receives the result broadcasts of SetRingtoneService; both actions are accepted and nothing
     * further is done.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Nothing to do for either result
            if ("com.tallatra.onlinecollege.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.tallatra.onlinecollege.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces this activity's,
     * keeps the user's modes and goes to the service; a failed load starts an expand; an expanding
     * error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.tallatra.onlinecollege.Audio535506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether to hand the loaded playlist to the service.
                boolean updateService = false;
                // Decided before the swap, against the old playlist: the service follows if it had
                // none or was on this activity's playlist.
                if (audioService != null &&
                      (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio535506.this.playlist)))
                {
                    updateService = true;
                }
                // The modes are read before the swap so the loaded playlist gets the user's stored
                // choices rather than the ones saved in the file.
                Playlist.RepeatMode repeat_mode = Audio535506.this.getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = Audio535506.this.getShuffleMode();
                // Get the playlist saved in the PlaylistManager
                Playlist activePlaylist = Audio535506_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null)
                {
                    Audio535506.this.playlist = activePlaylist;
                    // Keep the user's repeat and shuffle modes.
                    Audio535506.this.playlist.repeatMode = repeat_mode;
                    Audio535506.this.playlist.shuffleMode = shuffle_mode;
                    // syncServicePlaylist moves the new playlist to the track the service is on
                    // and copies the service's state before handing it over.
                    Audio535506.this.syncServicePlaylist(Audio535506.this.playlist);
                    Audio535506.this.updatePlaylistView();
                    Audio535506.this.updateModeIcons();

                    // The loaded playlist is written back through the manager.
                    Audio535506.this.savePlaylist();

                    // Repeats the handover for a service decided above to follow this playlist,
                    // resetting its offset.
                    if (updateService == true)
                    {
                        Audio535506.this.audioService.setPlaylist(Audio535506.this.playlist);
                        // Reset the service playlist offset.
                        Audio535506.this.audioService.playlistOffset = 0;
                    }
                    refreshPlayerState();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.tallatra.onlinecollege.Audio535506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Need to rebuild the playlist.
                expandPlaylist();
            }
            else if ("com.tallatra.onlinecollege.Audio535506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Whether to hand the expanded playlist to the service.
                boolean updateService = false;
                // Same decision as for a loaded playlist, made against the old playlist before the
                // swap.
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio535506.this.playlist)))
                {
                    updateService = true;
                }
                Playlist.RepeatMode repeat_mode = Audio535506.this.getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = Audio535506.this.getShuffleMode();
                // Get the playlist saved in the PlaylistManager
                Playlist activePlaylist = Audio535506_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null)
                {
                    Audio535506.this.playlist = activePlaylist;
                    // Keep the user's repeat and shuffle modes.
                    Audio535506.this.playlist.repeatMode = repeat_mode;
                    Audio535506.this.playlist.shuffleMode = shuffle_mode;
                    Audio535506.this.syncServicePlaylist(Audio535506.this.playlist);
                    Audio535506.this.updatePlaylistView();
                    Audio535506.this.updateModeIcons();
                    if (updateService == true)
                    {
                        Audio535506.this.audioService.setPlaylist(Audio535506.this.playlist);
                        // Reset the service playlist offset.
                        Audio535506.this.audioService.playlistOffset = 0;
                    }
                }
                // The indicator stops even when the manager held no playlist.
                Audio535506.this.stopRefreshIndicator();
            }
            else if ("com.tallatra.onlinecollege.Audio535506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // The playlist saved.
            }
            else if ("com.tallatra.onlinecollege.Audio535506.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // An error occurred during a save, load or expand.
                final String errorStatus = intent.getStringExtra("com.tallatra.onlinecollege.PlaylistManager.extra.STATUS");
                if (errorStatus != null)
                {
                    // valueOf throws for a status name not in PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status)
                    {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    {
                        break;
                    }
                    case ERROR_EXPANDING:
                    {
                        Audio535506.this.stopRefreshIndicator();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors player broadcasts in the UI, but only while the service plays this playlist;
     * broadcasts for any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // This check runs before the action is read, so error and text broadcasts about
            // another playlist are ignored too.
            if (!isPlaylistActive())
            {
                return;
            }
            if ("com.tallatra.onlinecollege.broadcast.STATE_CHANGED".equals(action))
            {
                final String state_name = intent.getStringExtra("com.tallatra.onlinecollege.extra.STATE");
                intent.getIntExtra("com.tallatra.onlinecollege.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                AudioService.State state = AudioService.State.valueOf(state_name);
                switch (state)
                {
                // Preparing shows the pause button at once and resets the position before playback
                // starts.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    Audio535506.this.updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Playing rereads duration and position, restarts the progress loop and stops any
                // blinking.
                case Playing:
                    {
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }

                    break;
                // Paused leaves the position on screen and blinks the time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                case Stopped:
                    // onStop clears seekBar, so it may need to be looked up again.
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Only remove the track title if no error was displayed
                    if (!(statusText == null || statusText.equals(getString(R.string.no_track)) || statusText.equals(errorText)))
                    {
                        // Reached only for a real track name: a null title, the no_track text and
                        // the last error text stay on screen.
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Refresh the list items whose state changed.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Every state change redraws the list so each row shows its play state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.tallatra.onlinecollege.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seek bar position.
                if (seekBar != null)
                {
                    // A missing extra reads as position 0.
                    int position = intent.getIntExtra("com.tallatra.onlinecollege.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.tallatra.onlinecollege.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.tallatra.onlinecollege.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // While stopped, a new text does not replace a title already shown; the title
                    // is blanked instead, unless it is empty or reads no_track.
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                    {
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else
            if ("com.tallatra.onlinecollege.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.tallatra.onlinecollege.broadcast.ERROR".equals(action))
            {
                // Show the error as the track title
                String errorMessage = intent.getStringExtra("com.tallatra.onlinecollege.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // errorText is kept so a later Stopped state leaves the error on screen.
                    errorText = errorMessage;
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and corrects each track's cache entry: cached flags
     * against files on disk, finished downloads turned into cached or reset, queued items started
     * under auto-download, and, with the player connected, play states mirrored on the current
     * track and stopped on the others. It returns whether anything changed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute; the task reads the activity's fields through
         * it.
         */
        Audio535506 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean has_status_updates = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                String extStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts as present, since only the existence of files is
                // checked.
                boolean externalStorage = Environment.MEDIA_MOUNTED.equals(extStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
                boolean autodownload_enabled = AutoCacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean is_current = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem current_audio_item;
                    // is_current says whether the service is on this playlist; only then can a
                    // track be the one playing.
                    if (is_current)
                    {
                        current_audio_item = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When this playlist is not the service's, AudioItem.empty() takes the
                        // place of the current item, and is_current is false anyway.
                        current_audio_item = AudioItem.empty();
                    }

                    // Bring the cache status of each track in line with the files on disk and the player.
                    int itemCount = activity.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i)
                    {
                        final AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem != null)
                        {
                            final String cachedItemUri = currentItem.uri;
                            // Check for current track
                            boolean same_track;
                            if (current_audio_item != null && currentItem.uri != null && current_audio_item.uri != null)
                            {
                                // Tracks are compared through AudioItem.getFileName, ignoring
                                // case.
                                same_track = AudioItem.getFileName(currentItem.uri).equalsIgnoreCase(AudioItem.getFileName(current_audio_item.uri));
                            }
                            else
                            {
                                same_track = false;
                            }
                            if (activity.audioCacheService.hasItem(cachedItemUri))
                            {
                                final CacheItem cachedItem = activity.audioCacheService.getCacheItem(cachedItemUri);
                                // A cached entry whose file is gone, or whose storage is not
                                // mounted, loses its cached flag.
                                if (cachedItem.cached)
                                {
                                    // A file was previously cached - see if it still exists
                                    boolean cacheable = (externalStorage && activity.cachedFileExists(cachedItem.filePath));
                                    if (!cacheable)
                                    {
                                        activity.audioCacheService.setItemFlag(cachedItemUri, false);
                                        has_status_updates = true;
                                    }
                                }
                                else if (cachedItem.status == CacheItem.ItemStatus.DOWNLOADED)
                                {
                                    // A finished download becomes cached if its file exists and
                                    // goes back to NONE otherwise; both count as an update.
                                    boolean cacheable = (externalStorage && activity.cachedFileExists(cachedItem.filePath));
                                    if (cacheable)
                                    {
                                        activity.audioCacheService.setItemFlag(cachedItemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(cachedItemUri, CacheItem.ItemStatus.NONE);
                                    }
                                    has_status_updates = true;
                                }
                                // Queued tracks start downloading only with auto-download on and
                                // when they can be downloaded and are not live. A playing or
                                // streaming status on a track the service is not playing is set to
                                // STOPPED.
                                CacheItem.ItemStatus cached_item_status = cachedItem.status;
                                if (autodownload_enabled && cached_item_status == CacheItem.ItemStatus.QUEUED)
                                {
                                    if (currentItem.isDownloadable() && !currentItem.trackType.isLiveStream())
                                    {
                                        // Start a download since auto-cache is running
                                        activity.audioCacheService.startDownload(currentItem.uri);
                                    }
                                }
                                else if ((cached_item_status == CacheItem.ItemStatus.PLAYING || cached_item_status == CacheItem.ItemStatus.STREAMING)
                                        && (!is_current || !same_track))
                                {
                                    // Set this item to stopped if it isn't the current one.
                                    activity.audioCacheService.setItemStatus(cachedItemUri, CacheItem.ItemStatus.STOPPED);
                                    has_status_updates = true;
                                }
                            }
                            // For the service's current track the cache status copies the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (is_current && same_track)
                            {
                                // Mirror the player's state on the current track
                                CacheItem.ItemStatus player_status;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        player_status = CacheItem.ItemStatus.STREAMING;
                                    }
                                    else
                                    {
                                        player_status = CacheItem.ItemStatus.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        // A stopped player leaves the status unchanged and skips
                                        // to the next track.
                                        continue;
                                    }
                                    player_status = CacheItem.ItemStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(cachedItemUri, player_status);
                                has_status_updates = true;
                            }
                        }
                    }
                }
                else
                {
                    // Bring the cache status of each track in line with the files on disk.
                    int itemCount = activity.playlist.size();
                    // Without a connected player only the disk checks run; play states are left as
                    // they are.
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i)
                    {
                        final AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem != null)
                        {
                            final String cachedItemUri = currentItem.uri;
                            if (activity.audioCacheService.hasItem(cachedItemUri))
                            {
                                final CacheItem cachedItem = activity.audioCacheService.getCacheItem(cachedItemUri);
                                if (cachedItem.cached)
                                {
                                    // A file was previously cached - see if it still exists
                                    boolean cacheable = (externalStorage && activity.cachedFileExists(cachedItem.filePath));
                                    // A cached entry whose file still exists changes nothing and
                                    // skips to the next track.
                                    if (cacheable)
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(cachedItemUri, false);
                                }
                                else
                                {
                                    // Entries neither cached nor DOWNLOADED are left as they are.
                                    if (cachedItem.status != CacheItem.ItemStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    boolean cacheable = (externalStorage && activity.cachedFileExists(cachedItem.filePath));
                                    if (cacheable)
                                    {
                                        activity.audioCacheService.setItemFlag(cachedItemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(cachedItemUri, CacheItem.ItemStatus.NONE);
                                    }
                                }
                                // Reached only when an entry's flag or status was set.
                                has_status_updates = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the task uses raw Object types.
            return Boolean.valueOf(has_status_updates);
        }

        @Override
        protected final void onCancelled()
        {

        }

        /**
         * Runs on the main thread after the background work.
         */
        @Override
        protected final void onPostExecute(final Object result)
        {
            // Update the list to show the status of media downloads
            Boolean has_status_updates = (Boolean)result;
            // The list redraws only when something changed, the task was not cancelled and the
            // activity's list view still exists.
            if (!this.isCancelled() && has_status_updates && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
