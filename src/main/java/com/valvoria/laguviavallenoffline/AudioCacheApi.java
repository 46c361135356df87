/*
 * Declares what a bound client can ask of the audio cache service. Most calls are addressed by
 * key: reading an item, its readiness and paths, starting, cancelling or deleting downloads,
 * pinning, and setting status and progress. The active file, the cache directory and requestLoad
 * are not keyed.
 */
package com.valvoria.laguviavallenoffline;

import android.app.PendingIntent;

/**
 * The audio cache service's API, as a bound client sees it.
 */
public interface AudioCacheApi {

    void setActiveFile(String filename);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isReady(String key);

    String getFilePath(String key);

    String getTempPath(String key);

    boolean downloadItem(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    void setPinned(String key, boolean pinned);

    boolean deleteItem(String key);

    void cancelDownload(String key);

    void requestLoad(String filename);

    void setStatus(String key, CacheItem.Status status);

    void setProgressAndStatus(String key, int progress, CacheItem.Status status);

    void setProgress(String key, int progress);
}
