/*
 * Runs playlist work on a single background worker: loading a saved playlist file and checking its
 * age, expanding the current playlist with tracks from string-array resources, and writing a
 * playlist back to a file. Each request arrives as an intent action and ends in a local broadcast
 * that carries the outcome and a status name. Every status change is kept in the field and also
 * committed to private shared preferences, so the static helpers can report progress without a
 * service instance. The playlist in the static field is shared across instances, is replaced only
 * after a successful load or expand, and is read back through the static getter and setter. A
 * CANCEL intent acts at once in onStartCommand by flagging the running loader or expander, which
 * the worker checks after each step.
 */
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

public class Audioplayer_1606151917_d4bff1f970_PlaylistManager
  extends IntentService
{
  /**
   * Set in onCreate, which runs before any intent is handled, so every broadcast below can rely on
   * it.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so the last loaded or expanded playlist outlives this service instance and stays
   * readable through getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
   * broadcasts copy its name as the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Set only by onStartCommand and never reset, so any LOAD or EXPAND still handled by this
   * instance after a cancel ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Holds the loader of the latest load or save; onStartCommand and onDestroy mark it cancelled
   * from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  
  public Audioplayer_1606151917_d4bff1f970_PlaylistManager()
  {
    // The name is given to the IntentService worker thread.
    super("Audioplayer_1606151917_d4bff1f970_PlaylistManager");
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader created for saving is not cancelled while the status is SAVING, so a write in
    // progress is left to finish.
    if ((status != PlaylistStatus.SAVING) && 
      (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // Intents are handled one at a time on the worker thread in the order they were queued.
      if ("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.FILENAME");
        // One day is used when the intent carries no max age.
        long maxAgeMillisecs = intent.getLongExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Any cancel flag wins over the result, so a playlist that did load is dropped and
          // currentPlaylist keeps its old value.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            Intent loaded = new Intent();
            loaded.setAction("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast, so receivers that call getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;
            loaded.putExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.FILENAME", filename);
            loaded.putExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(loaded);
          }
          else
          {
            Intent notLoaded = new Intent();
            notLoaded.setAction("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why no playlist came back: NOT_FOUND, STALE,
            // ERROR_LOADING, or LOADING when a read failed without throwing.
            notLoaded.putExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.STATUS", status.name());
            notLoaded.putExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(notLoaded);
          }
        }
      }
      else if ("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        Playlist expandedPlaylist = null;
        String oldPid = null;
        if (playlist != null)
        {
          oldPid = playlist.id;
          int filesResId = intent.getIntExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.FILENAME");
          // A null filename counts as non-empty here, so with the flag set, savePlaylist later
          // reports ERROR_SAVING for it.
          boolean savingEnabled = (!"".equals(filename)) && (intent.getBooleanExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // Returns before any expander is built; the broadcast carries the id of the playlist
            // that was to be expanded.
            broadcastError(null, playlist.id);
            return;
          }
          else
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander takes id, title, description, artwork, subtitle and category from the
              // current playlist. The four resource arrays are passed to addTracks.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.description = playlist.description;
              expander.artwork = playlist.artwork;
              expander.subtitle = playlist.subtitle;
              expander.category = playlist.category;
              expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
          // Cancellation is checked before the result, so a cancel during addTracks wins even when a
          // playlist came back.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPid);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // The listener is called before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent expanded = new Intent();
            expanded.setAction("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expanded.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast, so receivers see the expanded playlist; saving, if
            // asked, happens only after receivers are told.
            currentPlaylist = expandedPlaylist;
            expanded.putExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcaster.sendBroadcast(expanded);
            if (savingEnabled) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPid);
          }
        }
        else
        {
          // Without a current playlist there is nothing to expand, so the error carries neither a
          // filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.FILENAME");
        // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(playlist, filename);
      }
      else if ("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a cancel reaches the running
    // loader or expander at once instead of waiting behind it.
    if ((intent != null) && 
      ("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stops the service; onDestroy then cancels any loader or expander that is still pending or
      // running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent loadIntent = new Intent("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.action.LOAD", null, context, Audioplayer_1606151917_d4bff1f970_PlaylistManager.class);
    loadIntent.putExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is loaded as
    // FRESH.
    loadIntent.putExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }
  
  private void setStatus(PlaylistStatus playlistStatus)
  {
    status = playlistStatus;
    // The status is also persisted so other components can read it through readStatus.
    storeStatus("STATUS", playlistStatus);
  }
  
  private void storeStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        
        // commit writes synchronously, so the stored status is current before the next step of the
        // worker runs.
        editor.commit();
      }
    }
  }
  
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    // UNKNOWN is returned when no status has been stored yet.
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      currentStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return currentStatus;
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    // Replaces any loader left by an earlier load or save, so cancels from onStartCommand target
    // this read.
    loader = new Playlist.PlaylistLoader();
    try
    {
      // The time is taken before read, so the time read takes does not count toward the age.
      long currentTimeMillis = System.currentTimeMillis();
      
      loader.read(this, filename);
      // If cancelled during read, this returns null without changing status. A failed read that
      // throws nothing leaves the status at LOADING.
      if (!loader.isCancelled())
      {
        if (!loader.hasFailed())
        {
          long age = currentTimeMillis - loader.timestamp;
          // Example: with one day (86,400,000 ms) as max age and a file saved two hours earlier,
          // age is 7,200,000 and the playlist is FRESH; a timestamp later than now gives a
          // negative age and STALE; a max age of 0 or less accepts any age.
          if ((maxAgeMillisecs <= 0L) || (
            (age >= 0L) && (age <= maxAgeMillisecs)))
          {
            // Only a FRESH result returns a playlist; STALE, NOT_FOUND and errors return null and
            // leave the reason in status.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      else {
        return playlist;
      }
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    // These checks read the persisted status, so they work from any component holding a
    // ContextWrapper, even with no service instance.
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return currentStatus == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status current when the error is sent, so callers set the status first.
    intent.putExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      // Set again here because the EXPAND path arrives with status EXPANDED; SAVING also keeps
      // onDestroy from cancelling this write.
      setStatus(PlaylistStatus.SAVING);
      // The loader wraps the playlist to write it and becomes the loader a CANCEL would flag.
      loader = new Playlist.PlaylistLoader(playlist);
      try
      {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist newPlaylist)
  {
    currentPlaylist = newPlaylist;
  }
  
  public static String getPreferencesName()
  {
    // The returned string ends in a dot, so it is not the name that storeStatus and readStatus
    // pass to getSharedPreferences.
    return "com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.";
  }
}
