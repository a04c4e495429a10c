/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. It also persists a status name in shared preferences. onHandleIntent
 * dispatches on the action. LOAD reads a Playlist.Store and checks its age, EXPAND builds a fuller
 * list from string-array resources with Playlist.Expander, and SAVE writes the current list. The
 * static currentPlaylist is shared between intents and replaced by each successful load or expand.
 * CANCEL is caught in onStartCommand on the main thread, which flags the store, the expander and
 * the service so the worker's checks see it.
 */
package com.tallatra.onlinecollege;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio535506_PlaylistManager extends IntentService {

	/**
	 * This is static, so it outlives a single service instance in the same process. It is set by a
	 * successful LOAD or EXPAND and by setCurrentPlaylist, and read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.Store playlistStore;
	private volatile Playlist.Expander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * This is the in-memory copy of the last status. setStatus keeps it in step with preferences,
	 * and broadcastError and the not-loaded broadcast read its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate; every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio535506_PlaylistManager() {
		super("Audio535506_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, which needs a positive limit. A
	 * LOAD intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.tallatra.onlinecollege.Audio535506.PlaylistManager.action.LOAD", null, context, Audio535506_PlaylistManager.class);
		intent.putExtra("com.tallatra.onlinecollege.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.tallatra.onlinecollege.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on a failed, cancelled or stale load, setting a status for each case except
	 * cancel. On success it sets FRESH and hands the list to AudioService before returning it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistStore = new Playlist.Store();
		if (this.playlistStore != null) {
			try {
				// The time is taken before the load, so the time spent reading does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A failed load is an error. A cancelled one returns null without touching status,
				// so the caller reports the cancel.
				if (playlistStore.state == Playlist.Store.State.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistStore.isCancelled() || (playlistStore.state == Playlist.Store.State.FAILED)) {
					return null;
				}
				final long age = now - this.playlistStore.timestamp;
				// Example: with a limit of 86400000 and a timestamp 90000000 ms old, the age
				// exceeds the limit and the list is STALE. A negative age, meaning a timestamp in
				// the future, is stale too.
				if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {	// check age to determine if stale
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = new Playlist(this.playlistStore, this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// retrieve playlist status, which is saved in the shared preferences
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is named after the action prefix with its trailing dot dropped, the
		// same name setStatus writes to. A missing key gives UNKNOWN, and a stored value must be
		// an exact PlaylistStatus name for valueOf to accept it.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.tallatra.onlinecollege.Audio535506.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	private void savePlaylist(final Playlist list, final String filename) {
		// A null list or a null or empty filename skips straight to the ERROR_SAVING tail.
		// Otherwise the store is written to a private app file, and its state moves from SAVING to
		// DONE or FAILED.
		if ((list != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.Store(list);
			if (playlistStore != null) {
				try {
					playlistStore.state = Playlist.Store.State.SAVING;
					DataOutputStream dos = null;
					try {
						try {
							dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE), 8192));
							playlistStore.write(dos);
							playlistStore.state = Playlist.Store.State.DONE;
						} catch (IOException e) {
							playlistStore.state = Playlist.Store.State.FAILED;
							throw e;
						}
					} finally {
						if (dos != null) {
							try {
								dos.flush();
							} finally {
								dos.close();
							}
						}
					}
					// Only this path returns early. Any IOException, including one from flush or
					// close, falls through to ERROR_SAVING and an error broadcast.
					setStatus(PlaylistStatus.SAVED);
					// notify the world just what we've been up to
					Intent intent = new Intent();
					intent.setAction("com.tallatra.onlinecollege.Audio535506.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.tallatra.onlinecollege.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);	// no playlist ID here, is that OK?
	}

	// maintain playlist status, which is saved in the shared preferences
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so a later getStatus from another component sees the new
		// value.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so each caller sets the status just before
	 * calling this.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.tallatra.onlinecollege.Audio535506.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tallatra.onlinecollege.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.tallatra.onlinecollege.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.tallatra.onlinecollege.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last setStatus from any
	 * instance. A status stays in place until the next setStatus overwrites it.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel work that is still in progress, unless a save is running
		if (this.status != PlaylistStatus.SAVING) {
			// Only a store that is mid-load or mid-save is marked; DONE and FAILED states are left
			// as they are.
			if ((playlistStore != null) && ((playlistStore.state == Playlist.Store.State.LOADING) || (playlistStore.state == Playlist.Store.State.SAVING))) {
				playlistStore.state = Playlist.Store.State.CANCELLED;
			}
		}
		// The expander is only cancelled while it is PENDING or RUNNING.
		if ((playlistExpander != null) && ((playlistExpander.state == Playlist.Expander.State.PENDING) || (playlistExpander.state == Playlist.Expander.State.RUNNING))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.tallatra.onlinecollege.Audio535506.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the filename is checked, so even a rejected request
				// passes through it.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.tallatra.onlinecollege.PlaylistManager.extra.FILENAME");
				// default = 1 day = 24 hrs = 86400000 millis
				final long maxAgeMillis = intent.getLongExtra("com.tallatra.onlinecollege.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist list = loadPlaylist(filename, maxAgeMillis);
				// The cancel check comes before the null check. This way a cancelled load reports
				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The broadcast carries the status loadPlaylist set, such as NOT_FOUND, STALE or
				// ERROR_LOADING.
				if (list == null) {
					// "playlist NOT loaded" broadcast
					Intent outIntent = new Intent();
					outIntent.setAction("com.tallatra.onlinecollege.Audio535506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra("com.tallatra.onlinecollege.PlaylistManager.extra.STATUS", status.name());
					outIntent.putExtra("com.tallatra.onlinecollege.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(outIntent);
					return;
				}
				if (list != null) {
					// "playlist loaded" broadcast
					Intent outIntent = new Intent();
					outIntent.setAction("com.tallatra.onlinecollege.Audio535506.PlaylistManager.broadcast.PLAYLIST_LOADED");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before sending, so receivers that call
					// getCurrentPlaylist see the new list.
					currentPlaylist = list;
					outIntent.putExtra("com.tallatra.onlinecollege.PlaylistManager.extra.FILENAME", filename);
					outIntent.putExtra("com.tallatra.onlinecollege.PlaylistManager.extra.PLAYLIST_ID", list.id);
					broadcastManager.sendBroadcast(outIntent);
				}
			} else if ("com.tallatra.onlinecollege.Audio535506.PlaylistManager.action.EXPAND".equals(action)) {
				// Expanding needs currentPlaylist. Without it, the branch ends with
				// ERROR_EXPANDING and a null playlist ID.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist list = currentPlaylist;
				String playlistID = null;
				if (list != null) {
					playlistID = list.id;
					// list must have already been loaded for us to get here!
					final int filesResID = intent.getIntExtra("com.tallatra.onlinecollege.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.tallatra.onlinecollege.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.tallatra.onlinecollege.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.tallatra.onlinecollege.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.tallatra.onlinecollege.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename other than the empty string. A null
					// filename still passes here and is rejected inside savePlaylist.
					final boolean saveAfterExpanding = ("".equals(filename) ? false :
						intent.getBooleanExtra("com.tallatra.onlinecollege.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						list = null;
					} else if (list != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the loaded list's id and name and copies
							// its metadata. The four parallel arrays then feed addTracks, and the
							// built list replaces list.
							playlistExpander = new Playlist.Expander(list.id, list.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								playlistExpander.description = list.description;
								playlistExpander.category = list.category;
								playlistExpander.author = list.author;
								playlistExpander.artwork = list.artwork;
								list = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								list = null;
							}
						} else {
							list = null;
						}
					}
					// A cancelled expander is reported even when a list was already built.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					if (list != null) {
						// The order is status, then AudioService, then replacing currentPlaylist
						// and broadcasting, then the optional save. The save sends its own saved
						// or error broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						// tell everyone the playlist is expanded
						AudioService.onPlaylistExpanded(list);
						if (list != null) {
							Intent outIntent = new Intent();
							outIntent.setAction("com.tallatra.onlinecollege.Audio535506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = list;
							outIntent.putExtra("com.tallatra.onlinecollege.PlaylistManager.extra.PLAYLIST_ID", list.id);
							broadcastManager.sendBroadcast(outIntent);
						}
						if (saveAfterExpanding) {
							// note that this will result in a second broadcast
							savePlaylist(list, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if ("com.tallatra.onlinecollege.Audio535506.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.tallatra.onlinecollege.PlaylistManager.extra.FILENAME");
				// Saves the shared currentPlaylist; when none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.tallatra.onlinecollege.Audio535506.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// This runs on the main thread before super queues the intent, so CANCEL takes effect
		// while earlier work is still running. stopSelf then leads to onDestroy.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.tallatra.onlinecollege.Audio535506.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag is never cleared, so it stays true for the rest of this service
				// instance's life.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.Store.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startID);
	}

}
