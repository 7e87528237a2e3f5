/*
 * Handles one finished download per request on the worker thread. It finds the map for
 * AUDIO_CACHE_FILENAME, marks the KEY's item as cached at PATH with status DOWNLOADED, and writes
 * the whole map back to the file. Like the saver, it runs in the foreground and broadcasts SAVED
 * or ERROR with the request's extras.
 */
package com.caldedex.kupujapuja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, the URI, at PATH) in the cache file named by
 * AUDIO_CACHE_FILENAME, which need not be the current one: in its registered map, else in the map
 * read from the file. Answers SAVED or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.caldedex.kupujapuja.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.caldedex.kupujapuja.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.caldedex.kupujapuja.extra.KEY");
        File file = getFileStreamPath(fileName);
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // If the file does not exist yet, a fresh map at the default size is used, so the
                // first download still creates the file. A registered map is changed in place, so
                // anyone holding it sees the update at once.
                cache = file.exists() ? AudioCacheMap.load(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            cache.setItemPath(key, intent.getStringExtra("com.caldedex.kupujapuja.extra.PATH"));
            cache.setItemFlag(key, true);
            // The status is set last, after path and flag, so a status listener that reads the
            // item finds it complete.
            cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
