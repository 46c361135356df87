/*
 * Runs as an Android service that holds one active AudioCacheMap, chosen by a cache file name, and
 * answers the AudioCacheApi queries and updates from it. Downloads, saves, loads and per-item
 * updates for other cache files are handed to FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater by intents. Their results come back as local broadcasts to the four inner
 * receivers registered in onCreate. The fields savingFileName, loadingFileName and pendingFileName
 * let repeat save or load requests for the same name be dropped. pendingSet and foregroundCount
 * track running downloads so the foreground notification is removed, and changes saved, when the
 * last one ends. Outcomes are re-announced under this service's own AudioCache broadcast actions.
 */
package com.valvoria.laguviavallenoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Keeps the active AudioCacheMap, downloads items into it through FileDownloader
// and saves/loads cache files through AudioCacheSaver and AudioCacheLoader.
public class AudioCacheService extends Service implements AudioCacheApi {

  /**
   * The SharedPreferences file name for the not-found marks.
   */
  private static final String PREFERENCES_NAME = "AudioCacheService";
  /**
   * One id serves both startForeground and the progress updates sent through
   * notificationManager.notify, so progress replaces the foreground notification in place instead
   * of adding a second one.
   */
  private static final int FOREGROUND_NOTIFICATION = R.id.audio_download_notification;
  /**
   * Prefix of the preference key; the full key is this prefix followed by the cache file name, for
   * example "notfound_" + "b".
   */
  private static final String NOT_FOUND_LABEL = "notfound_";
  /**
   * Passed as the first constructor argument to every AudioCacheMap this service creates, both at
   * field initialisation and in switchToFile.
   */
  static int defaultCacheSize() {
    return 1024;
  }

  /**
   * Name of the cache file that the cache field belongs to. It stays empty until setActiveFile
   * runs, and it is the fallback name for SAVE_CACHE and LOAD_CACHE and the name stamped on each
   * download and cancel intent.
   */
  private String currentFileName = "";
  /**
   * A file whose load waits for the running save to end. The saver receiver loads it on SAVED,
   * CANCELLED or ERROR; loadFile and the loader receiver clear it once that name is loaded.
   */
  private String pendingFileName = "";
  /**
   * Name of the save in flight, or empty when none is running. startSaver drops a second request
   * for the same name, and the saver receiver ignores broadcasts for any other name.
   */
  private String savingFileName;
  /**
   * Name of the plain load in flight, or empty. loadFile sets it and drops repeat requests; the
   * loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND and ERROR.
   */
  private String loadingFileName;
  /**
   * Set on every status change and after each successful load or merge; compared with lastSaveTime
   * by hasUnsavedChanges.
   */
  private long lastChangeTime;
  /**
   * Set only when the saver reports SAVED for the name being saved, so a cancelled or failed save
   * leaves the changes counted as unsaved.
   */
  private long lastSaveTime;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Keys whose download was requested and has not yet ended. It is null rather than empty when no
   * download is pending.
   */
  private Set<String> pendingSet;
  /**
   * Number of downloads started through showForeground that have not ended yet. Reaching zero
   * saves changes and leaves the foreground state.
   */
  private int foregroundCount;
  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Optional second listener; statusCallback calls it after sending the status broadcast.
   */
  private StatusListener externalListener;

  /**
   * Static registry of loaded cache maps keyed by file name, so a map outlives a single service
   * instance in the process. It is created on the first registerCache call, and getCache returns
   * null before then.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * An evict value of true means the item's file was removed, and a DELETED broadcast is sent. An
   * evict value of false reports a failure, formatting the value into the unable_to_delete_file
   * message for that key.
   */
  private AudioCacheMap.EvictionListener deleteListener = new AudioCacheMap.EvictionListener() {
    @Override
    public final void onEvicted(String key, String value, boolean evict) {
      if (evict) {
        broadcastDeleted(key, value);
        return;
      }
      broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, value));
    }
  };
  /**
   * Attached to deleteListener here, but the status listener is only attached in onCreate.
   */
  private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
  /**
   * Stamps lastChangeTime first, so that hasUnsavedChanges turns true for any status change. It
   * then broadcasts STATUS_CHANGE and forwards the change to externalListener when one is set.
   */
  private StatusListener statusCallback = new StatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatus(key, status);
      if (externalListener != null) {
        externalListener.onStatusChanged(key, status);
      }
    }
  };
  /**
   * Every receiver registration and every broadcast in this class goes through this manager, so
   * the traffic stays inside the app process.
   */
  LocalBroadcastManager localBroadcastManager;


  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new ServiceBinder wrapping this service, which clients use to call the
    // public API methods directly.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    
    // Must be obtained before the receivers below are registered and before any broadcast is sent.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // These static fields are set before any download or file path is created, because download()
    // uses ConnectivityChecker and the cache's directory.
    ConnectivityChecker.context = getApplicationContext();
    AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio").getPath();
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    // From API 26 on, a notification needs its channel to exist first. The id "audio_cache" must
    // match the one used in getNotificationBuilder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
      // Low importance with no badge, lights or vibration keeps the frequent progress updates
      // quiet, and the notification is hidden on the lock screen.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Start with an empty cache if none is set
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }
    // Hooks the map created at field initialisation to statusCallback, so its status changes
    // update lastChangeTime and are broadcast.
    cache.statusListener = statusCallback;

    // Each receiver is registered only when its field is null; onDestroy unregisters it and nulls
    // the field again.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.valvoria.laguviavallenoffline.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.valvoria.laguviavallenoffline.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.valvoria.laguviavallenoffline.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.valvoria.laguviavallenoffline.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.valvoria.laguviavallenoffline.FileDownloader.broadcast.ERROR");
      // An intent matches only if the filter lists every category the intent carries, so adding
      // CATEGORY_DEFAULT lets broadcasts that include it still be delivered.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.valvoria.laguviavallenoffline.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.valvoria.laguviavallenoffline.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.valvoria.laguviavallenoffline.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      localBroadcastManager.registerReceiver(saverReceiver, filter);
      // Starting with an empty name means no save counts as in flight.
      savingFileName = "";
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.valvoria.laguviavallenoffline.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.valvoria.laguviavallenoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.valvoria.laguviavallenoffline.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.valvoria.laguviavallenoffline.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Used both for loads and for merge and deletes
      loaderReceiver = new AudioCacheLoaderReceiver();
      localBroadcastManager.registerReceiver(loaderReceiver, filter);
      // Starting with an empty name means no load counts as in flight.
      loadingFileName = "";
    }

    if (updaterReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.valvoria.laguviavallenoffline.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.valvoria.laguviavallenoffline.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.valvoria.laguviavallenoffline.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      localBroadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The action is compared against each known action in turn; an unknown action falls through
    // and only the return value applies.
    String action = intent.getAction();
    if (action.equals("com.valvoria.laguviavallenoffline.AudioCache.action.START")) {
      // Nothing to do, setup happens in onCreate
    } else if (action.equals("com.valvoria.laguviavallenoffline.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.FILENAME");
      // The falls back to currentFileName only when the extra is missing or empty. If both are
      // empty, startSaver receives an empty or null name and does nothing.
      if ((filename == null || filename.length() == 0) &&
          currentFileName != null && currentFileName.length() > 0) {
        // If no filename use current
        filename = currentFileName;
      }
      // If flag not set or new data since last save, save, else ignore
      if (!intent.getBooleanExtra("com.valvoria.laguviavallenoffline.extra.ONLY_IF_CHANGED", false) ||
          hasUnsavedChanges()) {
        // With ONLY_IF_CHANGED false this always asks for a save. With it true, the save happens
        // only when lastChangeTime is later than lastSaveTime.
        saveCache(filename);
      }
    } else if (action.equals("com.valvoria.laguviavallenoffline.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.FILENAME");
      if ((filename == null || filename.length() == 0) &&
          currentFileName != null && currentFileName.length() > 0) {
        // If no filename use current
        filename = currentFileName;
      }
      // loadFile ignores empty names and names already being loaded.
      loadFile(filename);
    } else if (action.equals("com.valvoria.laguviavallenoffline.AudioCache.action.SET_ITEM")) {
      // Not handled
    } else if (action.equals("com.valvoria.laguviavallenoffline.AudioCache.action.DOWNLOAD")) {
      // The FROM_URI extra is the cache key itself; download() uses it as both the map key and the
      // source for FileDownloader.
      String key = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.valvoria.laguviavallenoffline.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.valvoria.laguviavallenoffline.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.valvoria.laguviavallenoffline.extra.AUTOPLAY_INTENT");
      // The boolean result is not used here; progress and outcome reach listeners through
      // broadcasts.
      download(key, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.valvoria.laguviavallenoffline.AudioCache.action.DELETE")) {
      String key = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.FROM_URI");
      deleteItem(key);
    }

    // The system is not asked to recreate the service with a null intent after it is killed.
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind, rather than onBind, for clients that bind
    // again later.
    return true;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {

    // Receivers are unregistered and the in-flight names reset before the final save. The cache is
    // detached only after saveIfChanged, because it reads both currentFileName and cache.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Runs while cache is still set; after cache is nulled below, startSaver would return without
    // saving.
    saveIfChanged();

    if (cache != null) {
      // The map can stay reachable through the static cacheMaps registry, so its listeners are
      // cleared to stop callbacks into this destroyed service.
      cache.statusListener = null;
      cache.evictionListener = null;
    }
    cache = null;

    super.onDestroy();
  }

  /**
   * Called once per download started. startForeground with the same id replaces the shown
   * notification instead of adding another.
   */
  private void showForeground(Notification notification) {
    // Called once per download started. The count grows with each one, while the notification
    // shown stays a single one.
    foregroundCount++;
    startForeground(FOREGROUND_NOTIFICATION, notification);
  }

  /**
   * Called once for each download that ends. Below one the count is clamped to zero, pending
   * changes are saved, and stopForeground(true) also removes the notification.
   */
  private void decrementForeground() {
    foregroundCount--;
    if (foregroundCount <= 0) {
      foregroundCount = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  /**
   * Nothing is saved when currentFileName is empty, because startSaver returns on an empty name.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      startSaver(currentFileName, cache);
    }
  }

  /**
   * Example: a change at time 1000 after a save at 900 gives true; a SAVED reply at 1200 makes it
   * false. Both times start at zero, so a fresh service has nothing to save.
   */
  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Sends a completed download belonging to another cache file to AudioCacheUpdater as a
   * foreground service. Nothing is sent unless all three strings are non-empty.
   */
  private void sendSetDownloaded(String filename, String fromUri, String toPath, Intent intent) {
    if (filename == null || filename.isEmpty() ||
        fromUri == null || fromUri.isEmpty() ||
        toPath == null || toPath.isEmpty()) {
      return;
    }
    Intent updaterIntent = new Intent("com.valvoria.laguviavallenoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                      null, getApplicationContext(), AudioCacheUpdater.class);
    // Any extras already added to the intent are also sent here
    if (intent != null) {
      // The extras are copied first and then overwritten by the three explicit ones. This way
      // AUTOPLAY and AUTOPLAY_INTENT from the downloader's broadcast reach the updater, and
      // AudioCacheUpdaterReceiver reads them back on SAVED.
      updaterIntent.putExtras(intent.getExtras());
    }
    updaterIntent.putExtra("com.valvoria.laguviavallenoffline.extra.AUDIO_CACHE_FILENAME", filename);
    updaterIntent.putExtra("com.valvoria.laguviavallenoffline.extra.KEY", fromUri);
    updaterIntent.putExtra("com.valvoria.laguviavallenoffline.extra.PATH", toPath);
    ContextCompat.startForegroundService(this, updaterIntent);
  }

  /**
   * An empty or null name is ignored. A null map removes the entry, and a non-null map replaces
   * any map already stored under that name.
   */
  public static void registerCache(String filename, AudioCacheMap map) {
    if (filename == null || filename.length() <= 0) {
      return;
    }
    if (cacheMaps == null) {
      cacheMaps = new ConcurrentHashMap<>();
    }
    if (map != null) {
      cacheMaps.put(filename, map);
    } else {
      cacheMaps.remove(filename);
    }
  }

  /**
   * Returns null for an empty name, before any registration, or when the name is not registered.
   */
  public static AudioCacheMap getCache(String filename) {
    AudioCacheMap retval = null;
    if (filename != null && filename.length() > 0) {
      if (cacheMaps != null) {
        retval = cacheMaps.get(filename);
      }
    }
    return retval;
  }

  private void saveCache(String filename) {
    startSaver(filename, cache);
  }

  /**
   * The saver receives only the file name and looks the map up in the registry, so registerCache
   * must run before the service starts. savingFileName is set before starting so that a second
   * request arriving meanwhile is dropped.
   */
  private void startSaver(String filename, AudioCacheMap cache) {
    if (filename == null || filename.length() <= 0 || cache == null) {
      return;
    }
    // Is it already saving this file?
    if (filename.equals(savingFileName)) {
      // Already doing the right thing
      return;
    }

    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
    // Ensure registered, so the saver can retrieve it
    registerCache(filename, cache);
    intent.putExtra("com.valvoria.laguviavallenoffline.extra.FILENAME", filename);

    savingFileName = filename;

    // ContextCompat starts it as a foreground service on API 26 and later, and as a plain service
    // before that.
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * If the name is not registered, a fresh empty map is registered under it and a load is started.
   * The loader's LOADED reply then calls this again with mergeOld true and takes the registered
   * branch. If the name is registered, that map is adopted with this service's listeners. Either
   * way currentFileName becomes the new name.
   */
  private void switchToFile(String filename, boolean mergeOld) {
    AudioCacheMap newMap = getCache(filename);
    if (newMap == null) {
      cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
      cache.statusListener = statusCallback;
      registerCache(filename, cache);
      loadFile(filename);
    } else {
      newMap.evictionListener = deleteListener;
      newMap.statusListener = statusCallback;
      // Merge into new cache if requested
      if (mergeOld && cache != null && newMap != cache) {
        newMap.mergeFrom(cache);
      }
      cache = newMap;
    }
    currentFileName = filename;
  }

  /**
   * Returns false for an empty name, for the current name, or for a name with no registered map.
   * Example with current "a" and old "b": b's map receives a's items, becomes the map registered
   * under "a", file "b" is deleted, "notfound_b" is stored, and "b" leaves the registry.
   */
  private boolean mergeAndDelete(String filename) {
    if (filename == null || filename.length() <= 0) {
      return false;
    }
    if (filename.equals(currentFileName)) {
      // Don't delete current file
      return false;
    }
    AudioCacheMap oldMap = getCache(filename);
    if (oldMap == null) {
      // No loaded cache for this file, so nothing to merge or delete
      return false;
    }
    oldMap.evictionListener = deleteListener;
    oldMap.statusListener = statusCallback;
    // Merge the current cache into the old one
    if (oldMap != cache && cache != null) {
      oldMap.mergeFrom(cache);
    }
    // Switch current cache to old map
    cache = oldMap;
    // The merged map now stands for the current file, so it replaces the registry entry for
    // currentFileName.
    registerCache(currentFileName, cache);

    // Get filename for deletion
    File file = getFileStreamPath(filename);
    String path = file.getAbsolutePath();
    if (file.exists()) {
      // The delete runs asynchronously and its result is ignored; the not-found mark below is
      // written regardless.
      FileDeleteTask task = new FileDeleteTask(success -> { });

      task.execute(path);
    }
    // Marking the name stops requestLoad from asking the loader for this file again.
    markNotFound(AudioCacheService.this, filename);
    if (cacheMaps != null) {
      cacheMaps.remove(filename);
    }
    return true;
  }

  /**
   * The loader is started without MERGE_AND_DELETE, so its LOADED reply takes the switchToFile
   * branch of the loader receiver, provided the name is still current.
   */
  final void loadFile(String filename) {
    if (filename == null || filename.length() <= 0) {
      return;
    }
    // Already loading this file?
    if (filename.equals(loadingFileName)) {
      // Already doing the right thing
      return;
    }

    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
    intent.putExtra("com.valvoria.laguviavallenoffline.extra.FILENAME", filename);
    // Have to set this here, in case the request returns right away
    loadingFileName = filename;

    startService(intent);

    // Clears pendingFileName only when this exact name was waiting, so a different waiting name is
    // kept.
    if (filename.equals(pendingFileName)) {
      pendingFileName = "";
    }
  }

  /**
   * Built once and reused. download() resets the content text to empty, and progress broadcasts
   * set the file name and the bar on the same builder.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      String text = getString(R.string.status_downloading);
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                .setContentTitle(text)
                                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setTicker("")
                                .setOnlyAlertOnce(true)
                                .setOngoing(true)
                                .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /*
   * Service API
   */

  public final void setActiveFile(String filename) {
    // Takes no action if the name is empty or already current. With no previous name, it switches
    // while merging, so items gathered before any file was active are kept. Otherwise it registers
    // and saves the previous file, then switches without merging. With no cache, it only switches.
    // A null name would throw at length().
    if (filename.length() > 0) {
      if (cache != null) {
        if (filename.equals(currentFileName)) {
          return;
        }

        if (currentFileName == null || currentFileName.length() <= 0) {
          // Nothing previous, so nothing to save; merge the current cache into the new file
          switchToFile(filename, true);
          return;
        }

        // Register and save the previous file before switching
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
      }
      // On change, load with no merge
      switchToFile(filename, false);
    }
  }

  /**
   * Each query below delegates to the current map and returns a neutral default (empty item, false
   * or "") when no cache is set.
   */
  public final CacheItem getItem(String key) {
    return (cache != null) ? cache.getItem(key) : CacheItem.empty();
  }

  public final boolean hasItem(String key) {
    return ((cache != null) ? cache.hasItem(key) : false);
  }

  public final boolean isReady(String key) {
    return ((cache != null) ? cache.isReady(key) : false);
  }

  public final String getFilePath(String key) {
    return ((cache != null) ? cache.getFilePath(key) : "");
  }

  public final String getTempPath(String key) {
    return ((cache != null) ? cache.getTempPath(key) : "");
  }

  final boolean isPending(String key) {
    // Null-safe on both the set and the key.
    return pendingSet != null && key != null && pendingSet.contains(key);
  }

  // Called when a download has finished, was cancelled or failed
  private void removePending(String key) {
    // The set drops back to null once empty, matching the lazy creation in addPending.
    if (pendingSet != null) {
      pendingSet.remove(key);
      if (pendingSet.isEmpty()) {
        pendingSet = null;
      }
    }
  }

  // Called when download is requested
  private void addPending(String key) {
    if (pendingSet == null) {
      pendingSet = new ArraySet<>();
    }
    pendingSet.add(key);
  }


  /**
   * Plain request: no overwrite, no autoplay, no autoplay intent.
   */
  public final boolean downloadItem(String key) {
    return download(key, false, false, null);
  }

  /**
   * Returns the text after the last '/', or after the last '\\' when there is no '/'. Example:
   * "/data/audio/x.mp3" gives "x.mp3", "a\\b.mp3" gives "b.mp3", a name without either separator
   * is returned unchanged, and null gives "".
   */
  private static String getBaseName(String fileName) {
    if (fileName == null) {
      return "";
    }
    int pos = fileName.lastIndexOf('/');
    if (pos < 0) {
      pos = fileName.lastIndexOf('\\');
    }
    if (pos >= 0) {
      fileName = fileName.substring(pos + 1);
    }
    return fileName;
  }

  /**
   * Returns true when the key is already pending, already cached with its file present, or the
   * download was started. It returns false when there is no cache, the key is empty, or no
   * connection is available. The pending check comes first, so a pending key returns true even
   * without a cache.
   */
  public final boolean download(String key,
                                boolean overwrite,
                                boolean autoplay,
                                PendingIntent autoplayIntent) {
    // Item is already in progress
    if (isPending(key)) {
      return true;
    }
    if (cache == null || key == null || key.length() <= 0) {
      return false;
    }
    // Skip if status and file already good
    if (!overwrite && cache.isReady(key)) {
      // A ready item whose file still exists is set to READY again, which fires the status
      // broadcast, and is reported as ALREADY_IN_CACHE. If the file is missing, execution falls
      // through and the key is downloaded again.
      String path = cache.getFilePath(key);
      if ((new File(path)).exists()) {
        cache.setStatus(key, CacheItem.Status.READY);
        broadcastAlreadyInCache(key, path);
        return true;
      }
    }
    // Without connectivity the status is left as it was and false is returned.
    if (ConnectivityChecker.isAvailable()) {
      // QUEUED is one of the two states in which cancelDownload acts.
      cache.setStatus(key, CacheItem.Status.QUEUED);

      // Creates the cache directory on the first download or after it was removed.
      new File(cache.getCacheDirectory()).mkdirs();
      // Generate the file name from the key
      String filePath = cache.createFilePath(key);

      // Storing the target path now lets getFilePath(key) return it before the download finishes,
      // and the TO_PATH extra reads it back.
      cache.setFilePath(key, filePath);

      Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
      intent.putExtra("com.valvoria.laguviavallenoffline.extra.FROM_URI", key);
      intent.putExtra("com.valvoria.laguviavallenoffline.extra.TO_PATH", cache.getFilePath(key));
      intent.putExtra("com.valvoria.laguviavallenoffline.extra.ACCEPT_HEADER", "audio/*");
      // Flag informs downloader, when download is complete, to launch media player
      intent.putExtra("com.valvoria.laguviavallenoffline.extra.AUTOPLAY", autoplay);
      // Send name of cache, to report when done
      intent.putExtra("com.valvoria.laguviavallenoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
      intent.putExtra("com.valvoria.laguviavallenoffline.extra.TIMESTAMP", System.currentTimeMillis());
      if (autoplayIntent != null) {
        intent.putExtra("com.valvoria.laguviavallenoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
      }

      intent.putExtra("com.valvoria.laguviavallenoffline.extra.OVERWRITE", overwrite);
      ArrayList<String> badMimeTypes = new ArrayList<>();
      badMimeTypes.add("text/html");
      intent.putStringArrayListExtra("com.valvoria.laguviavallenoffline.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

      // The notification is shown and the counter raised before the downloader starts. DOWNLOADED,
      // CANCELLED or ERROR for this key, or the updater's reply, lowers it again.
      Notification notification = getNotificationBuilder()
                                      .setContentText("")
                                      .build();
      showForeground(notification);
      startService(intent);

      // Added after starting; a DOWNLOADING broadcast also adds it, which a set makes harmless.
      addPending(key);
      return true;
    }
    return false;
  }

  public final String getCacheDirectory() {
    return (cache != null) ? cache.getCacheDirectory() : "";
  }

  /**
   * No effect when no cache is set.
   */
  public final void setPinned(String key, boolean pinned) {
    if (cache != null) {
      cache.setPinned(key, pinned);
    }
  }

  /**
   * Acts only on items the map reports ready, and then returns true before the asynchronous delete
   * finishes, even when the stored path is empty. Otherwise it returns false.
   */
  public final boolean deleteItem(String key) {
    if (cache != null && key != null && key.length() > 0) {
      if (cache.isReady(key)) {
        // Delete file
        final String path = cache.getFilePath(key);
        if (path != null && path.length() > 0) {
          File file = new File(path);
          if (file.exists()) {

            // The callback runs later, reading the cache field at that time together with the
            // captured key and path.
            FileDeleteTask task = new FileDeleteTask(success -> {
              if (success) {

                // Unpins it and sets it ready
                cache.setPinned(key, false);
                cache.setStatus(key, CacheItem.Status.READY);
                broadcastDeleted(key, path);

              } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
              }
            });
            task.execute(path);
          } else {
            // Was already deleted, clean up what the cache thinks we have
            cache.setPinned(key, false);
            cache.setStatus(key, CacheItem.Status.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Acts only while the key is QUEUED or DOWNLOADING. The status is not changed here; it changes
   * when FileDownloader replies with a CANCELLED broadcast.
   */
  public final void cancelDownload(String key) {
    if (cache != null && key != null && key.length() > 0) {
      CacheItem.Status status = cache.getStatus(key);
      if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {

        Intent cancel = new Intent("com.valvoria.laguviavallenoffline.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        cancel.putExtra("com.valvoria.laguviavallenoffline.extra.FROM_URI", key);

        cancel.putExtra("com.valvoria.laguviavallenoffline.extra.TIMESTAMP", System.currentTimeMillis());
        // Name of this cache, to match the running download
        cancel.putExtra("com.valvoria.laguviavallenoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(cancel);

      }
    }
  }

  /**
   * Static so that it needs only a context. An empty or null name is ignored, and apply() writes
   * the flag asynchronously.
   */
  private static void markNotFound(Context context, String filename) {
    // Stored as "notfound_" + filename = true in the preferences file named by PREFERENCES_NAME.
    // requestLoad reads it.
    if (filename == null || filename.length() <= 0) {
      return;
    }
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {
      return;
    }
    editor.putBoolean(NOT_FOUND_LABEL + filename, true);
    editor.apply();
  }

  //  Broadcast methods valid for local use only //
  final void broadcastLoaded(String file) {
    // Each broadcast below uses an AudioCache action with CATEGORY_DEFAULT and goes through
    // localBroadcastManager, so only receivers in this process get it.
    Intent intent = new Intent();
    intent.setAction("com.valvoria.laguviavallenoffline.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valvoria.laguviavallenoffline.extra.FILENAME", file);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String file) {
    Intent intent = new Intent();
    intent.setAction("com.valvoria.laguviavallenoffline.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valvoria.laguviavallenoffline.extra.FILENAME", file);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.valvoria.laguviavallenoffline.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The FILE extra is empty here, while broadcastErrorMessage puts the key there, so receivers
    // of this generic error cannot tell which item failed.
    intent.putExtra("com.valvoria.laguviavallenoffline.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String key, String fullPath) {
    Intent intent = new Intent();
    // Sent both for downloads into the current cache and after the updater records one in another
    // cache file.
    intent.setAction("com.valvoria.laguviavallenoffline.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valvoria.laguviavallenoffline.extra.FROM_URI", key);
    intent.putExtra("com.valvoria.laguviavallenoffline.extra.TO_PATH", fullPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloading(String key, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.valvoria.laguviavallenoffline.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valvoria.laguviavallenoffline.extra.FROM_URI", key);
    intent.putExtra("com.valvoria.laguviavallenoffline.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String file) {
    Intent intent = new Intent();
    intent.setAction("com.valvoria.laguviavallenoffline.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valvoria.laguviavallenoffline.extra.FILENAME", file);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.valvoria.laguviavallenoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valvoria.laguviavallenoffline.extra.FROM_URI", fromUri);
    intent.putExtra("com.valvoria.laguviavallenoffline.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.valvoria.laguviavallenoffline.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valvoria.laguviavallenoffline.extra.FROM_URI", key);
    intent.putExtra("com.valvoria.laguviavallenoffline.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String key, String msg) {
    Intent intent = new Intent();
    intent.setAction("com.valvoria.laguviavallenoffline.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valvoria.laguviavallenoffline.extra.ERROR_MESSAGE", msg);
    intent.putExtra("com.valvoria.laguviavallenoffline.extra.FILE", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  // Loads the given cache file to merge it into the current cache and delete it,
  // unless it was marked as not found before
  public final void requestLoad(String filename) {
    // The name must be non-null. Names marked not found and the current name are skipped. The
    // loader is started with MERGE_AND_DELETE, so LOADED leads to mergeAndDelete and
    // FILE_NOT_FOUND to markNotFound.
    if (filename.length() > 0) {
      boolean markedNotFound = false;
      SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
        markedNotFound = prefs.getBoolean(NOT_FOUND_LABEL + filename, false);
      }
      if (!markedNotFound && !filename.equals(currentFileName)) {
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.valvoria.laguviavallenoffline.extra.FILENAME", filename);
        intent.putExtra("com.valvoria.laguviavallenoffline.extra.MERGE_AND_DELETE", true);

        startService(intent);
      }
    }
  }

  public final void setStatus(String key, CacheItem.Status status) {
    if (cache != null) {
      // Changes made through these setters reach statusCallback when the map reports them, and are
      // then broadcast and counted as unsaved.
      cache.setStatus(key, status);
    }
  }

  public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
    if (cache != null) {
      cache.setProgressAndStatus(key, progress, status);
    }
  }

  public final void setProgress(String key, int progress) {
    if (cache != null) {
      cache.setProgress(key, progress);
    }
  }

  private void broadcastStatus(String key, CacheItem.Status status) {
    Intent intent = new Intent();
    intent.setAction("com.valvoria.laguviavallenoffline.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is sent as its enum name, so it must be non-null here.
    intent.putExtra("com.valvoria.laguviavallenoffline.extra.STATUS", status.name());
    intent.putExtra("com.valvoria.laguviavallenoffline.extra.FILE", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // SAVED, CANCELLED and ERROR each clear savingFileName and start any waiting load. Only
      // SAVED updates lastSaveTime, so after a cancel or error the next saveIfChanged still finds
      // changes and saves again.
      if ("com.valvoria.laguviavallenoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.FILENAME");
        // A reply for another name, such as a save replaced by a newer request, is ignored.
        if (filename != null && filename.equals(savingFileName)) {
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(filename);
          savingFileName = "";
          // Load a file that was waiting for the save to finish
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.valvoria.laguviavallenoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          broadcastCancelled(filename);
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.valvoria.laguviavallenoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }

  }

  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      String filename = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.AUDIO_CACHE_FILENAME");
      // See if this is the current cache
      boolean isCurrent = (filename != null && filename.equals(currentFileName));

      if ("com.valvoria.laguviavallenoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String key = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.FROM_URI");
        // Marks the key pending even if it was started elsewhere, so its end will lower the
        // foreground count.
        if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
        String toPath = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.TO_PATH");
          cache.setStatus(key, CacheItem.Status.DOWNLOADING);
          addPending(key);
          broadcastDownloading(key, toPath);
        }
      }
      if ("com.valvoria.laguviavallenoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          PendingIntent autoPlayIntent = null;
          if (isCurrent || cache.hasItem(key)) {
            String toPath = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.TO_PATH");
            // A finished download is pinned and marked DOWNLOADED in the current map.
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (intent.getBooleanExtra("com.valvoria.laguviavallenoffline.extra.AUTOPLAY", false)) {
              autoPlayIntent = intent.getParcelableExtra("com.valvoria.laguviavallenoffline.extra.AUTOPLAY_INTENT");
              if (autoPlayIntent != null) {
                try {
                  autoPlayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // Just prevent a crash due to a launcher error
                }
              }
            }

            // Computed before removePending, because the key is no longer pending after that call.
            boolean wasNeeded = (isCurrent || isPending(key));
            removePending(key);

            broadcastDownloaded(key, toPath);

            if (wasNeeded) {
              decrementForeground();
            }
          }

          // Downloads for another cache file are recorded in that file
          if (!isCurrent) {
            // The updater records the item in that file. If the key is still pending, its SAVED,
            // CANCELLED or ERROR reply reaches AudioCacheUpdaterReceiver, which ends the
            // foreground entry.
            String toPath = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.TO_PATH");
            sendSetDownloaded(filename, key, toPath, intent);
          }
        }
      }
      else if ("com.valvoria.laguviavallenoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String key = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.FROM_URI");
        if (key != null && key.length() > 0
            && (isCurrent || cache.hasItem(key))) {
          // The byte counts are cast to int for the bar, with the total as its maximum; a total of
          // zero comes from a missing extra.
          long current = intent.getLongExtra("com.valvoria.laguviavallenoffline.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.valvoria.laguviavallenoffline.extra.TOTAL_BYTES", 0);
          String fullPath = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.TO_PATH");
          String fileName = "";
          if (fullPath != null) {
            fileName = getBaseName(fullPath);
          }
          Notification notification = getNotificationBuilder()
                                          .setContentText(fileName)
                                          .setProgress((int) total, (int) current, false)
                                          .build();
          // Reusing the foreground id updates the existing notification rather than posting a new
          // one.
          notificationManager.notify(FOREGROUND_NOTIFICATION, notification);
        }

      } else if ("com.valvoria.laguviavallenoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.FROM_URI");
        if (key != null && key.length() > 0
            && (isCurrent || cache.hasItem(key))) {
          // The status is set whenever the map has the key, but the foreground count is lowered
          // only for downloads this service counted or the current cache.
          cache.setStatus(key, CacheItem.Status.CANCELLED);
          if (isCurrent || isPending(key)) {
            removePending(key);
            decrementForeground();
          }
        }

      } else if ("com.valvoria.laguviavallenoffline.FileDownloader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.FROM_URI");
        if (key != null && key.length() > 0
            && (isCurrent || cache.hasItem(key))) {
          cache.setStatus(key, CacheItem.Status.ERROR);

          String extra = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.ERROR_MESSAGE");
          // A non-empty message from the downloader is forwarded with the key; otherwise the
          // generic error with an empty FILE extra is sent.
          if (extra != null && extra.length() > 0) {
            broadcastErrorMessage(key, extra);
          } else {
            broadcastError();
          }

          if (isCurrent || isPending(key)) {
            removePending(key);
            decrementForeground();
          }
        }
      }
    }
  }

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // MERGE_AND_DELETE replies go to mergeAndDelete and, on success, count as a change so the
      // merged data is saved later. Plain loads act only if the name is still current when the
      // reply arrives.
      if ("com.valvoria.laguviavallenoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          if (intent.getBooleanExtra("com.valvoria.laguviavallenoffline.extra.MERGE_AND_DELETE", false)) {
            if (mergeAndDelete(filename)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFileName)) {
            // If the loader registered a different map under this name, the map built so far is
            // merged into it; when it is the same object, no merge happens.
            switchToFile(filename, true);
            if (filename.equals(pendingFileName)) {
              pendingFileName = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFileName = "";
          }
        }
      } else if ("com.valvoria.laguviavallenoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.FILENAME");
        if (filename != null && filename.equals(loadingFileName)) {
          broadcastCancelled(filename);
          loadingFileName = "";
        }
      } else if ("com.valvoria.laguviavallenoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.FILENAME");
        if (intent.getBooleanExtra("com.valvoria.laguviavallenoffline.extra.MERGE_AND_DELETE", false)) {
          // No file to merge in or delete
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      } else if ("com.valvoria.laguviavallenoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.FILENAME");
        // Merge-and-delete loads never set loadingFileName, so their errors do not touch the
        // plain-load state.
        if (intent.getBooleanExtra("com.valvoria.laguviavallenoffline.extra.MERGE_AND_DELETE", false)) {
          // Errors of merge and delete loads are ignored
        } else if (filename != null && filename.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }
    }
  }

  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // The updater's replies carry the extras copied in sendSetDownloaded, which include KEY,
      // PATH and the autoplay flag and intent.
      if ("com.valvoria.laguviavallenoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.PATH");

          if (intent.getBooleanExtra("com.valvoria.laguviavallenoffline.extra.AUTOPLAY", false)) {
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.valvoria.laguviavallenoffline.extra.AUTOPLAY_INTENT");

            if (autoPlayIntent != null) {
              try {
                autoPlayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // Just prevent a crash due to a launcher error
              }
            }
          }

          // DOWNLOADED is broadcast either way. Only a still-pending key is removed and lowers the
          // foreground count, since the downloader receiver may already have done so.
          if (isPending(key)) {
            removePending(key);
            broadcastDownloaded(key, path);
            decrementForeground();
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.valvoria.laguviavallenoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.KEY");
        if (key != null && key.length() > 0) {
          // Cancel and error replies only release the pending key and its foreground entry; no
          // status is changed and nothing is broadcast.
          if (isPending(key)) {
            removePending(key);
            decrementForeground();
          }
        }
      } else if ("com.valvoria.laguviavallenoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.valvoria.laguviavallenoffline.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            removePending(key);
            decrementForeground();
          }
        }
      }
    }
  }
}
