/*
 * Runs each request on the IntentService worker thread. It looks up the registered map by the
 * FILENAME extra, saves it over the private file of that name, and broadcasts the result with the
 * request's extras copied back. onCreate puts the service in the foreground before any request is
 * handled, and AudioCacheUpdater reuses showForeground for the same purpose.
 */
package com.caldedex.kupujapuja;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's
 * private files. Answers SAVED or ERROR, with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.caldedex.kupujapuja.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForeground(this);
    }

    /**
     * AudioCacheService starts the saver and the updater as foreground services, so they must
     * show themselves as such.
     */
    static void showForeground(Service service) {
        // A foreground service must show a notification; this one has a fixed id, the audio_cache
        // channel and the system download icon.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.caldedex.kupujapuja.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR is the default, so a name with no registered map reports ERROR without touching
        // the file.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
