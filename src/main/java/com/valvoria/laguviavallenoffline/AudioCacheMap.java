/*
 * Keeps audio cache entries in an access-ordered map, so iteration runs from least to most
 * recently used, and trims it to capacity by dropping the oldest unpinned entries and deleting
 * their files. Every setter creates a missing entry through item(), which can trigger eviction,
 * while readers return a detached empty item. write and read turn the whole map into a JSON array
 * and back in recency order. Both listeners are called while the map's lock is held.
 */
package com.valvoria.laguviavallenoffline;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: items by key, most recently used last. Past its capacity the least recently
 * used unpinned item is evicted and its file deleted. Used from the main thread and from the cache
 * services' worker threads, so every method holds the map's lock.
 */
public class AudioCacheMap {

    public interface EvictionListener {

        /**
         * evict is true when the evicted item's file is gone, false when it could not be deleted.
         */
        void onEvicted(String key, String value, boolean evict);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Where downloaded files go; AudioCacheService sets it from its context.
     */
    static String cacheDirectory = "";

    public volatile StatusListener statusListener;
    public volatile EvictionListener evictionListener;
    private final int capacity;
    /**
     * The final true makes get and put move an entry to the end, so the first entry is always the
     * least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    /**
     * The item for the key, created if new; a new item may push an older one out.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
            evict();
        }
        return item;
    }

    /**
     * Walks from the eldest entry and removes unpinned ones until the size is within capacity;
     * pinned entries are skipped and can keep the map above it. With capacity 2 and A (pinned), B,
     * C in that order, A is skipped, B is removed along with its file, the size falls to 2 and the
     * walk stops.
     */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            if (!eldest.getValue().pinned) {
                it.remove();
                String path = eldest.getValue().filePath;
                File file = new File(path);
                // Counts as removed when there was no path, the delete worked, or the file was
                // already gone; a file still present after a failed delete reports false.
                boolean removed = path.isEmpty() || file.delete() || !file.exists();
                if (evictionListener != null) {
                    evictionListener.onEvicted(eldest.getKey(), path, removed);
                }
            }
        }
    }

    /**
     * Unlike hasItem, the get counts as an access and moves the entry to the end. For a missing
     * key the empty item returned is not stored, so changes made to it are lost.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * True for an item that is READY or DOWNLOADED.
     */
    public synchronized boolean isReady(String key) {
        CacheItem.Status status = getItem(key).status;
        return status == CacheItem.Status.READY || status == CacheItem.Status.DOWNLOADED;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    public synchronized void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
        // Eviction runs again because unpinning can let a map that pinned entries held above
        // capacity shrink at once.
        evict();
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * A file in the cache directory for the key: its hash, then the end of the key.
     */
    public String createFilePath(String key) {
        // Takes the text after the last '/' (the whole key when there is none) and turns every
        // character outside letters, digits, '.', '_' and '-' into '_'. For "albums/My Song.mp3"
        // the name is "My_Song.mp3", prefixed by the key's hashCode in hex and '_', which keeps
        // keys with the same last part apart.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * Takes in the other map's items, which replace any of the same key here.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> merged;
        // Copies the other map under its lock and releases that lock before taking this one, so no
        // thread ever holds both and two maps merging into each other cannot deadlock. Only entry
        // references are copied, so both maps share the same CacheItem objects.
        synchronized (other) {
            merged = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(merged);
            evict();
        }
    }

    /**
     * Writes the items, least recently used first, as a JSON array.
     */
    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Putting a null status removes that key from the JSONObject, which is why read
                // tests has("status").
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("status", item.status != null ? item.status.name() : null)
                        .put("progress", item.progress)
                        .put("filePath", item.filePath)
                        .put("tempPath", item.tempPath)
                        .put("pinned", item.pinned));
            }
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads what write wrote into a new map of the service's default size.
     */
    public static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // Entries go straight into items without evict, so a file with more entries than the
        // default size loads in full.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                item.status = json.has("status") ? CacheItem.Status.valueOf(json.getString("status")) : null;
                item.progress = json.getInt("progress");
                item.filePath = json.getString("filePath");
                item.tempPath = json.getString("tempPath");
                item.pinned = json.getBoolean("pinned");
                // The file was written least recent first, so adding in file order rebuilds the
                // saved recency order.
                map.items.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
