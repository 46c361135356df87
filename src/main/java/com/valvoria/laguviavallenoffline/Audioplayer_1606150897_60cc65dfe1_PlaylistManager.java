package com.valvoria.laguviavallenoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs the LOAD, EXPAND and SAVE intents one at a time on one worker thread. The
 * status is also written to shared preferences, so the static helpers can read it without a
 * service instance.
 */
public class Audioplayer_1606150897_60cc65dfe1_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.valvoria.laguviavallenoffline";
	
	/**
	 * Static, so it outlives each service instance. Receivers of the LOADED and EXPANDED
	 * broadcasts read it through getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist; // shared with callers through the static accessors.
	
	private volatile Playlist.PlaylistLoader loader; // loads and saves the playlist file.
	private volatile Playlist.PlaylistExpander expander; // builds the expanded playlist from array resources.
	private volatile boolean cancelled; // set when we receive a CANCEL command.
	
	public static final String ACTION_LOAD = PACKAGE_NAME + ".Audioplayer_1606150897_60cc65dfe1.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".Audioplayer_1606150897_60cc65dfe1.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_NAME + ".Audioplayer_1606150897_60cc65dfe1.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".Audioplayer_1606150897_60cc65dfe1.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".Audioplayer_1606150897_60cc65dfe1.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audioplayer_1606150897_60cc65dfe1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audioplayer_1606150897_60cc65dfe1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".Audioplayer_1606150897_60cc65dfe1.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE_NAME + ".Audioplayer_1606150897_60cc65dfe1.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PREFERENCES_NAME = PACKAGE_NAME + ".Audioplayer_1606150897_60cc65dfe1.PlaylistManager";
	public static final String PREFERENCE_STATUS = "STATUS";

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onDestroy() reads it on the main thread while onHandleIntent() writes it on
	 * the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1606150897_60cc65dfe1_PlaylistManager() {
		super("Audioplayer_1606150897_60cc65dfe1_PlaylistManager");
	}

	public static String getPrefix() {
		// This gives the prefix shared by the ACTION_ and BROADCAST_ constants. The EXTRA_ keys do
		// not share it, because they skip the class-name segment.
		return PACKAGE_NAME + ".Audioplayer_1606150897_60cc65dfe1." + "PlaylistManager" + ".";
	}

	/**
	 * Creates an intent for action ACTION_LOAD with the playlist file name to load.
	 * The maximum age is set to 0, so the age of the file is not checked.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606150897_60cc65dfe1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// This must be a long. If an int 0 were passed, getLongExtra() would not match the type
		// and would fall back to its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load the playlist from the playlist file.
	 *
	 * If the file is not found, is older than the maximum age or cannot be read, the
	 * status is set accordingly and null is returned.
	 *
	 * If the loader was cancelled or failed, null is returned.
	 *
	 * @param filename the playlist file name.
	 * @param maxAgeMillisecs maximum age of the file, or 0 for no limit.
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// The loader is published before read() runs, so onStartCommand() and onDestroy() can mark
		// it cancelled while it is loading.
		this.loader = loader;

		try {
			// The start time is taken before loading, so the file age is measured against when the
			// load began, not when it finished.
			long start = System.currentTimeMillis();
			loader.read(this, filename);
			// check we haven't been interrupted or failed before using the loaded data.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long ageMillisecs = start - loader.timestamp;
				// With maxAge 86,400,000 (one day), a timestamp 90,000,000 ms before start is
				// STALE. A timestamp after start gives a negative age, which is also STALE. A
				// maxAge of 0 or less skips the check.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told only on a fresh load, and before the LOADED
					// broadcast goes out.
					AudioService.onPlaylistLoaded(playlist); // notify audio service of new playlist.
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must stay first or
			// NOT_FOUND is never reported.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// get playlist status from preferences.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS) ) {
			// contains() has already been checked, so the default value here is never used.
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = true;
		// A null or empty filename skips the save and falls through to ERROR_SAVING, with the
		// filename as given in the error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the field, so onDestroy() sees the saving loader rather than the last
			// loading one.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.write(this, filename);
				errorSaving = false;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The field and the preference are kept in step. The preference is what isExpanding() and
		// the other helpers read.
		putStatus(PREFERENCE_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// store playlist status.
				editor.putString(key, status.name());
				// commit() writes before returning, so a loadStatus() call after setStatus() sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever status is current, so callers must call setStatus() before
		// broadcastError().
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = loadStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = loadStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a Broadcast Manager instance
		broadcaster = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop the loader unless we are in the middle of saving our changes.
		if (status != PlaylistStatus.SAVING
				&& loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Performs the action given in the intent, having set the status to one of the
	 * 'ING' states (LOADING, EXPANDING, SAVING).
	 *
	 * Broadcasts the following messages as {@link Intent}s:
	 * <ul>
	 *     <li>
	 *         ACTION_LOAD
	 *         Will broadcast one of:
	 *         - BROADCAST_PLAYLIST_LOADED, with file name and playlist ID extras.
	 *         - BROADCAST_PLAYLIST_NOT_LOADED, with status and file name extras.
	 *         - BROADCAST_ERROR, with status and file name extras, on an error or when cancelled.
	 *     </li>
	 *     <li>
	 *         ACTION_EXPAND
	 *         Will broadcast:
	 *         - BROADCAST_PLAYLIST_EXPANDED, with a playlist ID extra, or
	 *         - BROADCAST_ERROR, with status and playlist ID extras, on an error or when cancelled.
	 *     </li>
	 *     <li>
	 *         ACTION_SAVE
	 *         Will broadcast one of:
	 *         - BROADCAST_PLAYLIST_SAVED, with a file name extra.
	 *         - BROADCAST_ERROR, with status and file name extras.
	 *     </li>
	 * </ul>
	 *
	 * ACTION_LOAD takes the playlist file name to load and an optional maximum age.
	 *
	 * ACTION_EXPAND expands the current playlist using these extras:
	 * <ul>
	 *     <li>int IDs of the file, title, description and track type array resources.</li>
	 *     <li>file name, playlist file to save after expanding.</li>
	 *     <li>boolean flag to specify whether or not to save after expanding.</li>
	 * </ul>
	 *
	 * ACTION_SAVE takes the file name to save the current playlist to.
	 *
	 * ACTION_CANCEL is handled in {@link #onStartCommand onStartCommand}().
	 *
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first, so isLoadingOrExpanding() is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day are treated as stale.
				// createLoadIntent() passes 0 to turn the check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					// load the playlist.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// did we get cancelled?
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// YES: broadcast the loaded playlist.
						Intent intentLoaded = new Intent();
						intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers calling getCurrentPlaylist() get
						// this playlist.
						setCurrentPlaylist(playlist);
						intentLoaded.putExtra(EXTRA_FILENAME, filename);
						intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(intentLoaded);
					} else {
						// NO: send a broadcast to say the playlist was not loaded.
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Status is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING if the
						// loader failed without throwing.
						intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intentNotLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (playlist != null) {
					String playlistId = playlist.id;

					// A missing resource ID extra gives 0. getStringArray(0) then throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist() then reports ERROR_SAVING
					// for it.
					final boolean saveAfterExpanding =
						!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before addTracks(), so a CANCEL arriving during
							// the build can reach it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							String[] allFiles = resources.getStringArray(filesResId);
							String[] allTitles = resources.getStringArray(titlesResId);
							String[] allDescriptions = resources.getStringArray(descriptionsResId);
							String[] allTrackTypes = resources.getStringArray(trackTypesResId);
							// copy settings from the loaded playlist.
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expander.subtitle = playlist.subtitle;
							expander.category = playlist.category;
							// expand the playlist.
							expandedPlaylist = expander.addTracks(allFiles, allTitles, allDescriptions, allTrackTypes).build();
						}
					}

					// did the expander get cancelled?
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// YES: broadcast the expanded playlist.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist); // Notify audio service that the playlist is expanded.
						Intent intentExpanded = new Intent();
						intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers read the expanded
						// playlist.
						setCurrentPlaylist(expandedPlaylist);
						intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(intentExpanded);
						// The save runs after the EXPANDED broadcast. Status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// we're meant to save the playlist now.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// NO: send a broadcast to say the expansion failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist gives ERROR_SAVING and an error broadcast.
				Playlist playlist = Audioplayer_1606150897_60cc65dfe1_PlaylistManager.getCurrentPlaylist();

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand.
			}
		}
	}

	/**
	 * Sets the {@link #cancelled cancelled} flag before passing the intent to super.
	 * The loader and expander are told to stop, and the service stops itself.
	 * Stopping and destroying the service results in calling of {@link #onDestroy onDestroy}()
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand() runs on the main thread as soon as the intent arrives. Work queued for
		// onHandleIntent() waits behind the intent being handled, so cancelling only works from
		// here.
		if (intent != null &&  ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED; // signal the loader to stop.
			}
			if (expander != null) {
				expander.cancel(); // signal the expander to stop.
			}
			stopSelf(); // try to stop the service.
		}
		// The CANCEL intent is still queued, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
