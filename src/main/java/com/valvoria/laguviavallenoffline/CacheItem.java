/*
 * Carries one cache entry's mutable state in public fields that callers read and set directly; a
 * fresh item has a null status, progress 0, is unpinned, and has empty-string rather than null
 * paths.
 */
package com.valvoria.laguviavallenoffline;

/**
 * One item of the audio cache: its status and download progress, where its file is, and whether
 * it is pinned, which keeps it from eviction.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status;
    public int progress;
    public String filePath = "";
    public String tempPath = "";
    public boolean pinned;

    /**
     * An item with no status, no progress and no paths.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
