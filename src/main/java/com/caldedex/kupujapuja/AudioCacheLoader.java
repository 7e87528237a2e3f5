/*
 * Runs one request at a time on the IntentService worker thread. It reads the FILENAME extra,
 * parses that private file through AudioCacheMap.load and hands the map to
 * AudioCacheService.registerCache under the same name. The outcome goes out as a local broadcast
 * whose action is BROADCAST plus the result word, so receivers tell outcomes apart by the action
 * suffix and get back every extra of the request.
 */
package com.caldedex.kupujapuja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files and registers its map with AudioCacheService
 * under the file's name. Answers LOADED, FILE_NOT_FOUND or ERROR, with the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.caldedex.kupujapuja.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.caldedex.kupujapuja.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(getFileStreamPath(fileName)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
