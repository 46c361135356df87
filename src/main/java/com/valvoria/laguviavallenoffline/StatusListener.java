/*
 * Receives the cache key and the new status, not the item itself.
 */
package com.valvoria.laguviavallenoffline;

/**
 * Told of each change of an audio cache item's status.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status status);
}
