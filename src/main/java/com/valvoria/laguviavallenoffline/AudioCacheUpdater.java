/*
 * Marks one key as downloaded in a named audio cache on a worker thread, in the foreground. It
 * uses the live registered map when there is one, otherwise the saved file, or a new empty map
 * when no file exists. The key gets its path, is pinned and set to DOWNLOADED, and the map is
 * written back to the file.
 */
package com.valvoria.laguviavallenoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the audio cache named AUDIO_CACHE_FILENAME,
 * the registered map or else its file, and saves that file. Then broadcasts SAVED with the extras
 * it was given, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.valvoria.laguviavallenoffline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        // The success broadcast starts as a copy of all incoming extras and is replaced only on
        // failure.
        Intent result = new Intent("com.valvoria.laguviavallenoffline.AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new map; an unreadable one throws IOException
                    // instead and ends in ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
            // Pinning keeps the downloaded entry from being evicted by later additions. It happens
            // before setStatus, so a status listener already sees the entry pinned.
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = new Intent("com.valvoria.laguviavallenoffline.AudioCacheUpdater.broadcast.ERROR").putExtra(EXTRA + "KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
