/*
 * An IntentService that loads, expands and saves playlists on its worker thread, choosing the job
 * by the intent action in onHandleIntent. Each stage records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static readStatus, isLoading, isExpanding and
 * isSaving helpers can report progress to other components through a ContextWrapper. Outcomes go
 * out as local broadcasts whose action strings come from Action. The loaded or expanded playlist
 * is kept in a static field, so EXPAND and SAVE work on whatever an earlier LOAD or EXPAND left
 * there. CANCEL is caught in onStartCommand, on the main thread, because onHandleIntent runs
 * queued requests one at a time and would only see it after the current job.
 */
package com.valvoria.laguviavallenoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1614005972_6845626974_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any single service instance while the process lives; onPlaylistLoaded
     * and onPlaylistExpanded set it before broadcasting.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError and onPlaylistNotLoaded send its current name to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request on the main thread and checked by the worker after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    /**
     * The job in progress is held in these fields so onStartCommand and onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    public static final String ACTION_PREFIX =
            "com.valvoria.laguviavallenoffline.Audioplayer_1614005972_6845626974.PlaylistManager.";

    private static final String EXTRA_PREFIX =
            "com.valvoria.laguviavallenoffline.PlaylistManager.extra.";

    @NonNull
    static Intent createLoadIntent(@NonNull Context context, @NonNull String filename) {
        // A max age of 0 makes loadPlaylist accept the file however old it is; without this extra
        // onHandleIntent would fall back to one day.
        Intent intent = new Intent(Action.LOAD, null, context, Audioplayer_1614005972_6845626974_PlaylistManager.class);
        intent.putExtra(Extra.FILENAME, filename);
        intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Nullable
    private Playlist loadPlaylist(@NonNull String assetFileName, long maxAgeMillis) {

        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();

        PlaylistStatus exceptionStatus = PlaylistStatus.UNKNOWN;

        try {
            // Taken before the read, so time spent reading is not counted into the file's age.
            final long currentTime = System.currentTimeMillis();

            playlistFile.read(this, assetFileName);

            if (!playlistFile.isCancelled()) {

                if (!playlistFile.hasFailed()) {

                    final long ageInMillis =
                            currentTime - playlistFile.timestamp;

                    if (maxAgeMillis <= 0 ||
                            (ageInMillis >= 0 && ageInMillis <= maxAgeMillis)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            exceptionStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            exceptionStatus = PlaylistStatus.ERROR_LOADING;
            e.printStackTrace();
        }

        // Only an exception overwrites the status; FRESH or STALE set inside the try are kept.
        if (exceptionStatus != PlaylistStatus.UNKNOWN) {
            setStatus(exceptionStatus);
        }

        return playlist;
    }

    @NonNull
    static PlaylistStatus readStatus(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences audioPreferences = contextWrapper.getSharedPreferences(
                "com.valvoria.laguviavallenoffline.Audioplayer_1614005972_6845626974.PlaylistManager", Context.MODE_PRIVATE);
        // Without a stored key the result stays UNKNOWN.
        if (audioPreferences != null &&
                audioPreferences.contains(Key.STATUS)) {

            retVal = PlaylistStatus.valueOf(audioPreferences.getString(Key.STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return retVal;
    }

    @NonNull
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(@Nullable Playlist currentPlaylist) {
        Audioplayer_1614005972_6845626974_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Audioplayer_1614005972_6845626974_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1614005972_6845626974_PlaylistManager.class.getSimpleName());
    }

    /**
     * A null playlist, a null or empty name, or a write IOException all end in ERROR_SAVING and an
     * error broadcast; only a successful write returns early with SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(@Nullable Playlist currentPlaylist, @Nullable String fileName) {
        if (currentPlaylist != null &&
                fileName != null &&
                !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(currentPlaylist);

            try {
                playlistFile.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field and the preference are updated together so in-service checks and the static
     * readers agree.
     */
    private void setStatus(@NonNull PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(Key.STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(@NonNull String fileName) {
        Intent intent = new Intent();
        intent.setAction(Action.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value; blocking is acceptable on the worker thread.
     */
    private void saveStatus(@NonNull String key, @NonNull PlaylistStatus status) {
        SharedPreferences sharedPreference = getSharedPreferences(
                "com.valvoria.laguviavallenoffline.Audioplayer_1614005972_6845626974.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreference != null) {
            SharedPreferences.Editor editor = sharedPreference.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(@Nullable String fileName, @Nullable String playlistId) {

        Intent intent = new Intent();
        intent.setAction(Action.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which stage failed from this status, so callers must call setStatus
        // before broadcastError.
        intent.putExtra(Extra.STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(Extra.FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Extra.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Nullable
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(@NonNull ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(@NonNull ContextWrapper contextWrapper) {
        // EXPANDING counts as loading as well.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(@NonNull ContextWrapper contextWrapper) {
        // Returns true for EXPANDING as well as SAVING.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request is handled, so every broadcast method can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing, i.e. status SAVING, is left alone; any other running or
        // pending loader is marked cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.isRunning() ||
                        playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null &&
                (expander.isRunning() ||
                        expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Action.LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String assetFileName =
                        intent.getStringExtra(Extra.FILENAME);

                // One day applies only when the extra is absent; createLoadIntent always supplies
                // 0.
                final long maxAgeMillis = intent.getLongExtra(Extra.MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (assetFileName != null &&
                        !"".equals(assetFileName)) {

                    final Playlist playlist = loadPlaylist(assetFileName, maxAgeMillis);

                    // Cancellation wins even if a playlist came back, so no PLAYLIST_LOADED is
                    // sent for it.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(assetFileName, null);
                    }
                    else {

                        if (playlist != null) {
                            onPlaylistLoaded(assetFileName, playlist);
                        }
                        else {
                            // Covers stale, not found, I/O error and failed or empty reads; the
                            // status in the broadcast tells them apart.
                            onPlaylistNotLoaded(assetFileName);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(assetFileName, null);
                }
            } else if (Action.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist left by an earlier LOAD or EXPAND; without one it
                // ends in ERROR_EXPANDING with no ids.
                final Playlist oldPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;

                if (oldPlaylist != null) {

                    final String playlistId = oldPlaylist.id;

                    // Each extra names a string-array resource holding the new tracks' data and
                    // defaults to 0 when absent.
                    final int fileNameArrayResourceId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                    final int titleArrayResourceId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                    final int descArrayResourceId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeArrayResourceId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                    final String saveFileName = intent.getStringExtra(Extra.FILENAME);
                    // "".equals(null) is false, so a missing name can still set saveAfter;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveAfter = (!"".equals(saveFileName) &&
                            intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false));

                    if (!cancelled) {

                        Resources resources = getResources();

                        if (resources != null) {

                            // The expander keeps the old id and title, and the old description,
                            // artwork, subtitle and category are copied in, so only the track list
                            // grows.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                    oldPlaylist.title);

                            final String[] fileNames =
                                    resources.getStringArray(fileNameArrayResourceId);
                            final String[] titles =
                                    resources.getStringArray(titleArrayResourceId);
                            final String[] descriptions =
                                    resources.getStringArray(descArrayResourceId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypeArrayResourceId);

                            expander.description = oldPlaylist.description;
                            expander.artwork = oldPlaylist.artwork;
                            expander.subtitle = oldPlaylist.subtitle;
                            expander.category = oldPlaylist.category;

                            expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }

                    // The expander is null only if resources were null, in which case
                    // expandedPlaylist is also null and the result is ERROR_EXPANDING.
                    if (expander == null ||
                            !expander.isCancelled()) {

                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist, and onPlaylistExpanded
                            // then makes it current.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            onPlaylistExpanded(expandedPlaylist);

                            // Saving runs after the EXPANDED broadcast, so receivers may see
                            // PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or ERROR.
                            if (saveAfter) {
                                savePlaylist(expandedPlaylist, saveFileName);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (Action.SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING if the playlist or name
                // is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(Extra.FILENAME));
            } else if (Action.CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread as soon as the request arrives, so the flags
        // reach the running job; the intent still goes to super and is queued, reaching
        // onHandleIntent where it does nothing.
        if (intent != null &&
                Action.CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void onPlaylistLoaded(@NonNull String assetFileName, @Nullable Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Action.PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so receivers calling getCurrentPlaylist see the new
            // playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(Extra.FILENAME, assetFileName);
            intent.putExtra(Extra.PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void onPlaylistNotLoaded(@NonNull String assetFileName) {
        Intent intent = new Intent();
        intent.setAction(Action.PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.STATUS, status.name());
        intent.putExtra(Extra.FILENAME, assetFileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void onPlaylistExpanded(@Nullable Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Action.PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(Extra.PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public static class Extra {

        /**
         * Intent extra keys, all built on EXTRA_PREFIX.
         */
        public static final String
                FILENAME = EXTRA_PREFIX + "FILENAME",
                MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                STATUS = EXTRA_PREFIX + "STATUS",
                PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
                FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
                TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
                DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
                TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
                SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    }

    public static class Action {

        /**
         * The action.* values are requests handled in onHandleIntent or onStartCommand; the
         * broadcast.* values are sent back through LocalBroadcastManager.
         */
        public static final String
                LOAD = ACTION_PREFIX + "action.LOAD",
                EXPAND = ACTION_PREFIX + "action.EXPAND",
                CANCEL = ACTION_PREFIX + "action.CANCEL",
                SAVE = ACTION_PREFIX + "action.SAVE",
                PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
                PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
                PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
                ERROR = ACTION_PREFIX + "broadcast.ERROR";
    }

    public static class Key {

        /**
         * Preference key under which setStatus stores the status name and readStatus reads it.
         */
        public static final String STATUS = "STATUS";
    }
}
