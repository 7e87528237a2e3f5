package com.caldedex.kupujapuja;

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
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the current AudioCacheMap and its file name, and serves both binding and start commands.
 * It turns downloader, saver, loader and updater broadcasts into AudioCache broadcasts on the
 * LocalBroadcastManager.
 */
public class AudioCacheService extends Service implements CacheController
{
    // file della cache corrente
    private String currentFileName = "";

    // ultimo file di cui è stata chiesta l'apertura quando una save era in corso
    private String pendingLoadFileName = "";

    // ultimo file di cui è stato chiesto il salvataggio
    private String savingFileName;
    // ultimo file di cui è stata chiesta l'apertura
    private String loadingFileName;

    // registro delle cache per nome file
    private static Map<String,AudioCacheMap> cacheRegistry;

    // listener esterno opzionale per lo stato dei singoli elementi
    private CacheController.StatusListener externalListener;

    /**
     * These are registered once in onCreate and unregistered and nulled in onDestroy; the null
     * checks prevent a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // Activity Broadcasts
    LocalBroadcastManager broadcastManager;

    // tempi dell'ultima modifica e dell'ultimo salvataggio, per saltare i salvataggi inutili
    private long lastChangeTime;
    /**
     * hasChangedSinceSave is lastChangeTime > lastSaveTime, and both start at 0. Example: a change
     * at 1000 and a confirmed save at 1200 mean no save is needed; another change at 1300 makes
     * one due.
     */
    private long lastSaveTime;

    // set dei download in corso
    private Set<String> pendingDownloads;

    // conteggio delle operazioni in foreground
    private int activeDownloads;

    /**
     * Delete callback da passare alla mappa: lancia il broadcast di cancellazione o di errore.
     */
    private AudioCacheMap.DeleteListener deleteListener = (fileName, path, isSuccess) -> {
        // Success is reported as DELETED with the name under FROM_URI. Failure is reported as
        // ERROR with a formatted message.
        if (isSuccess) {
            // broadcast
            broadcastDeleted(fileName, path);
        } else {
            // handle delete error
            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
        }
    };

    // cache corrente
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Status updater callback passata alla mappa, relativa ai singoli elementi della cache.
     */
    private CacheController.StatusListener internalStatusListener = (filename, status) -> {
        // mark time to avoid double saver calls when needed
        lastChangeTime = System.currentTimeMillis();
        // broadcast
        AudioCacheService.this.broadcastManager.sendBroadcast(new Intent().setAction("com.caldedex.kupujapuja.AudioCache.broadcast.STATUS_CHANGE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.caldedex.kupujapuja.extra.STATUS", status.name())
                .putExtra("com.caldedex.kupujapuja.extra.FILE", filename));
        // external listener
        if (externalListener != null) externalListener.onStatusChanged(filename, status);
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // get the context broadcaster
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // the network check and the folder of the cached files need this service's context
        NetworkStatus.init(this);
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        // get the system notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8.0 and later require the "audio_cache" channel to exist before any notification
        // that uses it is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
                    );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Every receiver dereferences currentCache, so a non-EMPTY map must be in place before the
        // status listener is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // create a temporary empty cache
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // set the real status listener
        currentCache.statusListener = internalStatusListener;

        // setup downloader receiver
        if (downloaderReceiver == null) {
            // setup broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.caldedex.kupujapuja.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.caldedex.kupujapuja.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.caldedex.kupujapuja.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.caldedex.kupujapuja.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.caldedex.kupujapuja.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // register the receiver
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            // setup broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.caldedex.kupujapuja.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.caldedex.kupujapuja.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.caldedex.kupujapuja.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // register the receiver
            saverReceiver = new AudioCacheSaverReceiver();
            // Starts with no save in progress.
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // set the initial file being processed as empty string
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // setup broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.caldedex.kupujapuja.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.caldedex.kupujapuja.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.caldedex.kupujapuja.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.caldedex.kupujapuja.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // register the receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Starts with no load in progress.
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // set the initial file being processed as empty string
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // setup broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.caldedex.kupujapuja.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.caldedex.kupujapuja.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.caldedex.kupujapuja.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // register the receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Always returns START_NOT_STICKY, so after the process is killed the system does not restart
     * the service with a null intent. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when
     * FILENAME is missing or empty; if both are empty, nothing happens.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Assumes a non-null intent and action. START and SET_ITEM are accepted but do nothing.
        final String action = intent.getAction();
        if (action.equals("com.caldedex.kupujapuja.AudioCache.action.START")) {
            // nothing to do
        } else
        if (action.equals("com.caldedex.kupujapuja.AudioCache.action.SAVE_CACHE")) {
            // save cache requested

            // get the optional file name..
            String _name = intent.getStringExtra("com.caldedex.kupujapuja.extra.FILENAME");
            if ((_name == null || _name.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                _name = currentFileName;
            }

            // if only save when changed (and nothing has changed) skip the save
            if (intent.getBooleanExtra("com.caldedex.kupujapuja.extra.ONLY_IF_CHANGED", false) && !hasChangedSinceSave()) {
                // skip the save
            } else {
                // do the save
                saveCache(_name);
            }

        } else
        if (action.equals("com.caldedex.kupujapuja.AudioCache.action.LOAD_CACHE")) {
            // load cache requested

            // get the optional file name..
            String _name = intent.getStringExtra("com.caldedex.kupujapuja.extra.FILENAME");
            if ((_name == null || _name.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                _name = currentFileName;
            }

            // start loader service
            startLoader(_name);

        } else
        if (action.equals("com.caldedex.kupujapuja.AudioCache.action.SET_ITEM")) {
            // not handled
        } else
        if (action.equals("com.caldedex.kupujapuja.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false, and AUTOPLAY_INTENT may be null.
            enqueueDownload(
                    intent.getStringExtra("com.caldedex.kupujapuja.extra.FROM_URI"),
                    intent.getBooleanExtra("com.caldedex.kupujapuja.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.caldedex.kupujapuja.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.caldedex.kupujapuja.extra.AUTOPLAY_INTENT")
                    );
        } else
        if (action.equals("com.caldedex.kupujapuja.AudioCache.action.DELETE")) {
            // The DELETE action uses FROM_URI as the cache key.
            deleteCachedFile(intent.getStringExtra("com.caldedex.kupujapuja.extra.FROM_URI"));
        }

        // start as not sticky
        return START_NOT_STICKY;
    }

    // override basic callbacks
    @Override
    public boolean onUnbind(Intent intent)
    {
        // keep the binding alive for later clients
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Teardown order matters. Receivers go first so no late broadcast reaches currentCache after
     * it is cleared. saveIfChanged must run while currentCache is still set, because startSaver
     * needs it and registers it for the saver. The listeners are detached last because the
     * registered cache lives on in the static registry after this service is gone.
     */
    @Override
    public void onDestroy()
    {
        // deregister broadcast receivers

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName lets saveIfChanged below start a final save even when a save
            // of the same file was already outstanding. startSaver would otherwise skip a file
            // equal to savingFileName.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save again if the data was changed at last
        saveIfChanged();

        // deregister all observers
        if (currentCache != null) {
            // clear the status listener
            currentCache.statusListener = null;
            // clear the on delete listener
            currentCache.deleteListener = null;
        }

        // The cache object stays reachable through cacheRegistry under its file name, so the saver
        // started just above can still look it up with getCache.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }



    /////////////////

    // interface notifications
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * A downloader broadcast is accepted when its AUDIO_CACHE_FILENAME equals currentFileName,
         * or when its URI is registered in currentCache. A missing file-name extra makes
         * repeatedFile false.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // check current file against received file name to detect wich file we're talking about
            final String receivedFileName = intent.getStringExtra("com.caldedex.kupujapuja.extra.AUDIO_CACHE_FILENAME");
            // true if the file name received matches the current working file
            final boolean repeatedFile = receivedFileName != null && receivedFileName.equals(currentFileName);

            // Recording the URI as pending lets the later DOWNLOADED, CANCELLED or ERROR reply
            // release the matching foreground count.
            if ("com.caldedex.kupujapuja.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // queued download now working
                final String fromUri = intent.getStringExtra("com.caldedex.kupujapuja.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0
                        || (!repeatedFile && !currentCache.isRegistered(fromUri))) return;
                final String path = intent.getStringExtra("com.caldedex.kupujapuja.extra.TO_PATH");
                // mark the file as being currently downloaded
                currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // retain the download action
                addPendingDownload(fromUri);
                // re-broadcast file downloading
                broadcastManager.sendBroadcast(new Intent()
                        .setAction("com.caldedex.kupujapuja.AudioCache.broadcast.DOWNLOADING")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.caldedex.kupujapuja.extra.FROM_URI", fromUri)
                        .putExtra("com.caldedex.kupujapuja.extra.TO_PATH", path));
            }

            // Only the URI is checked before the registration test, so startUpdater below still
            // runs for downloads queued by another cache file.
            if ("com.caldedex.kupujapuja.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // file downloaded and saved, move on
                final String fromUri = intent.getStringExtra("com.caldedex.kupujapuja.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (repeatedFile || currentCache.isRegistered(fromUri)) {
                    final String path = intent.getStringExtra("com.caldedex.kupujapuja.extra.TO_PATH");
                    // mark the file as downloaded now
                    currentCache.setItemFlag(fromUri, true);
                    currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    // check autoplay
                    if (intent.getBooleanExtra("com.caldedex.kupujapuja.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.caldedex.kupujapuja.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            // A cancelled PendingIntent only loses the autoplay; the download
                            // result still stands.
                            try { pendingIntent.send(); } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // update only if this download action was queued by this service
                    boolean requestedHere = repeatedFile || isPendingDownload(fromUri);
                    // remove ongoing download
                    removePendingDownload(fromUri);
                    // re-broadcast file downloaded
                    broadcastDownloaded(fromUri, path);
                    // update only if this download action was queued by this service
                    if (requestedHere) {
                        // update the finished downloading
                        finishDownload();
                    }
                }

                // ask the audio cache updater to import that file into its own cache
                if (!repeatedFile) {
                    // This runs whenever the download's cache file differs from currentFileName,
                    // even if the branch above already updated the current cache. The updater gets
                    // the original extras and records the file in that other cache. startUpdater
                    // returns at once when receivedFileName is null or empty.
                    final String path = intent.getStringExtra("com.caldedex.kupujapuja.extra.TO_PATH");
                    startUpdater(receivedFileName, fromUri, path, intent);
                }
            }

            if ("com.caldedex.kupujapuja.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // download update, shown in the notification
                final String fromUri = intent.getStringExtra("com.caldedex.kupujapuja.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0
                        || (!repeatedFile && !currentCache.isRegistered(fromUri))) return;
                // Missing extras default to 0 bytes.
                long progressBytes = intent.getLongExtra("com.caldedex.kupujapuja.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.caldedex.kupujapuja.extra.TOTAL_BYTES", 0);
                final String path = intent.getStringExtra("com.caldedex.kupujapuja.extra.TO_PATH");
                // Only the last path segment is shown, e.g. "/data/cache/a.mp3" gives "a.mp3".
                final String fileName = (path == null ? "" : AudioCacheService.fileNameOf(path));
                // set a notification
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // This uses the same id as the foreground notification, so progress replaces that
                // notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.caldedex.kupujapuja.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // download cancelled, mark it and release the ongoing download
                final String fromUri = intent.getStringExtra("com.caldedex.kupujapuja.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0
                        || (!repeatedFile && !currentCache.isRegistered(fromUri))) return;
                currentCache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                // Status is always set for an accepted URI, but the foreground count is released
                // only when this service is tracking the download.
                if (repeatedFile || isPendingDownload(fromUri)) {
                    // remove ongoing download
                    removePendingDownload(fromUri);
                    // update received
                    finishDownload();
                }
            }

            // A message from the downloader is forwarded under the FILE extra. Without one,
            // broadcastError sends FILE as an empty string.
            if ("com.caldedex.kupujapuja.FileDownloader.broadcast.ERROR".equals(action)) {
                // download error. notify external listeners
                final String fromUri = intent.getStringExtra("com.caldedex.kupujapuja.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0
                        || (!repeatedFile && !currentCache.isRegistered(fromUri))) return;

                currentCache.setItemStatus(fromUri, CacheItem.Status.ERROR);

                final String errorMessage = intent.getStringExtra("com.caldedex.kupujapuja.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.caldedex.kupujapuja.AudioCache.broadcast.ERROR")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.caldedex.kupujapuja.extra.FILE", errorMessage));
                } else {
                    broadcastError();
                }
                if (repeatedFile || isPendingDownload(fromUri)) {
                    // remove ongoing download
                    removePendingDownload(fromUri);
                    // update received
                    finishDownload();
                }
            }
        }
    }



    /////////////////

    // interface saver notifications
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Saver replies are matched against savingFileName, and replies for any other file are
         * ignored. Every outcome clears the save state and then starts any load that was deferred.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.caldedex.kupujapuja.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // check which file was saved
                final String fileName = intent.getStringExtra("com.caldedex.kupujapuja.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;

                // mark time for saves
                lastSaveTime = System.currentTimeMillis();

                // notify the controller

                broadcastManager.sendBroadcast(new Intent()
                        .setAction("com.caldedex.kupujapuja.AudioCache.broadcast.SAVED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.caldedex.kupujapuja.extra.FILENAME", fileName));

                // clear save state
                savingFileName = "";

                // start the requested load here, if any
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    // startLoader also clears pendingLoadFileName when the names match; the
                    // assignment after it covers the case where the load is skipped.
                    startLoader(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            } else

            if ("com.caldedex.kupujapuja.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // handle saver cancelled
                final String fileName = intent.getStringExtra("com.caldedex.kupujapuja.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;

                // notify the controller
                broadcastCancelled(fileName);

                // clear save state
                savingFileName = "";

                // start the requested load here, if any
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    startLoader(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            } else

            if ("com.caldedex.kupujapuja.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // handle saver error
                final String fileName = intent.getStringExtra("com.caldedex.kupujapuja.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;

                // notify the controller
                broadcastError();

                // clear save state
                savingFileName = "";

                // start the requested load here, if any
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    startLoader(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /////////////////

    // interface loader notifications
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * A LOADED reply flagged MERGE_AND_DELETE comes from requestMerge and goes to mergeCache.
         * A regular load is accepted only for currentFileName. Merge replies never touch
         * loadingFileName.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.caldedex.kupujapuja.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // check which file was loaded
                final String fileName = intent.getStringExtra("com.caldedex.kupujapuja.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) return;

                // check if cache was merged instead
                final boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.kupujapuja.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // try to merge current cache
                    boolean wasMerged = mergeCache(fileName);
                    // if something was merged, then try to update timer
                    if (wasMerged) {
                        // mark a notification
                        lastChangeTime = System.currentTimeMillis();
                        // broadcast
                        broadcastLoaded(fileName);
                    }
                } else {
                    // check if it matches the current file name
                    if (!fileName.equals(currentFileName)) return;
                    // a cache was loaded and it was not a merge, so set it
                    setCurrentFile(fileName, true);
                    // clear out any outdated pendingLoad filename
                    if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";

                    // mark a notification
                    lastChangeTime = System.currentTimeMillis();
                    // broadcast
                    broadcastLoaded(fileName);

                    // clear load state
                    loadingFileName = "";
                }
            } else
            if ("com.caldedex.kupujapuja.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // handle loader cancelled
                final String fileName = intent.getStringExtra("com.caldedex.kupujapuja.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName)) return;

                // notify the controller
                broadcastCancelled(fileName);

                // clear load state
                loadingFileName = "";
            } else
            if ("com.caldedex.kupujapuja.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.caldedex.kupujapuja.extra.FILENAME");
                // any file-not-found from mergeAndDelete means it's a file that couldn't be found
                final boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.kupujapuja.extra.MERGE_AND_DELETE", false);
                // A merge source that is not found is recorded in shared preferences so
                // requestMerge will not ask for it again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // check if it matches the filename being loaded right now
                    if (fileName == null || !fileName.equals(loadingFileName)) return;

                    // notify the caller that the requested cache was not found
                    broadcastError();

                    // clear load state
                    loadingFileName = "";
                }
            } else
            if ("com.caldedex.kupujapuja.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // read the load error
                final String fileName = intent.getStringExtra("com.caldedex.kupujapuja.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.kupujapuja.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // errors of merge loads are ignored
                } else {
                    // check if it matches the filename being loaded right now
                    if (fileName == null || !fileName.equals(loadingFileName)) return;

                    // notify the caller of current state
                    broadcastError();

                    // clear load state
                    loadingFileName = "";
                }
            }
        }
    }

    /////////////////

    // interface audiocacheupdater notifications
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * KEY is the download URI set by startUpdater. The pending counter is released only for
         * URIs this service queued. SAVED re-broadcasts DOWNLOADED in both branches.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.caldedex.kupujapuja.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.caldedex.kupujapuja.extra.KEY");
                if (key == null || key.length() == 0) return;
                final String path = intent.getStringExtra("com.caldedex.kupujapuja.extra.PATH");
                // check autoplay
                if (intent.getBooleanExtra("com.caldedex.kupujapuja.extra.AUTOPLAY", false)) {
                    final PendingIntent pendingIntent = intent.getParcelableExtra("com.caldedex.kupujapuja.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try { pendingIntent.send(); } catch (PendingIntent.CanceledException e) {}
                    }
                }
                if (isPendingDownload(key)) {
                    // update only if this download action was queued by this service
                    // remove ongoing download
                    removePendingDownload(key);
                    // re-broadcast file saved
                    broadcastDownloaded(key, path);
                    // update received
                    finishDownload();
                } else {
                    // no ongoing downloads
                    // broadcast
                    broadcastDownloaded(key, path);
                }
            } else
            // handle cancelled file updater
            if ("com.caldedex.kupujapuja.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.caldedex.kupujapuja.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        // update received
                        finishDownload();
                    }
                }
            } else
            // handle error file updater
            if ("com.caldedex.kupujapuja.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.caldedex.kupujapuja.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        // update received
                        finishDownload();
                    }
                }
            }
        }
    }

    /////////////////


    // utilities

    private void startForegroundNotification(Notification notification)
    {
        // increment the active ops
        activeDownloads++;
        // Every call increments activeDownloads. A matching finishDownload comes from the
        // downloader or updater reply for a URI in pendingDownloads, or from enqueueDownload
        // when it queues nothing.
        startForeground(R.id.audio_download_notification, notification);
    }

    // start the file updater
    private void startUpdater(String fileName, String fromUri, String path, Intent intent)
    {
        if (fileName == null || fileName.isEmpty()) return;
        if (fromUri == null || fromUri.isEmpty()) return;
        if (path == null || path.isEmpty()) return;

        Intent updaterIntent = new Intent(
                "com.caldedex.kupujapuja.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, // no URI
                getApplicationContext(), // app context
                AudioCacheUpdater.class // update target
                );

        // copy the inbound extras too
        if (intent != null) updaterIntent.putExtras(intent.getExtras());

        // add extras
        updaterIntent.putExtra("com.caldedex.kupujapuja.extra.AUDIO_CACHE_FILENAME", fileName);
        // KEY and PATH are written after the copied extras, so they replace any same-named inbound
        // values. KEY carries the download URI that AudioCacheUpdaterReceiver later matches
        // against pendingDownloads.
        updaterIntent.putExtra("com.caldedex.kupujapuja.extra.KEY", fromUri);
        updaterIntent.putExtra("com.caldedex.kupujapuja.extra.PATH", path);

        // enqueue the downloaded-file process
        android.support.v4.content.ContextCompat.startForegroundService(this, updaterIntent);
    }

    // static registry to assign an external key to a mem cache in this service
    public static void registerCache(String key, AudioCacheMap cache)
    {
        // ConcurrentHashMap rejects null keys and values, hence the key check and the remove
        // branch for a null cache. The map is static, so entries outlive any one service instance.
        if (key == null || key.length() <= 0) return;
        if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
        // register or deregister the cache item
        if (cache != null) cacheRegistry.put(key, cache);
        else cacheRegistry.remove(key);
    }
    // get a cache item from its key
    public static AudioCacheMap getCache(String key)
    {
        // Returns null for an empty key, or before anything has been registered.
        if (key == null || key.length() <= 0 || cacheRegistry == null) return null;
        return cacheRegistry.get(key);
    }

    // set a key to be marked NotFound
    private static void markNotFound(Context context, String filename)
    {
        // The preferences file is named after the class, and the key "notfound_" + filename must
        // match the lookup in requestMerge. apply writes in the background.
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_"+filename, true);
        editor.apply();
    }

    // startSaver
    private void startSaver(String fileName, AudioCacheMap cache)
    {
        // A save is skipped for an empty name, a null cache, or a file whose save is still
        // awaiting its SAVED, CANCELLED or ERROR reply. The cache is registered under the file
        // name because the saver receives only FILENAME and reaches the map through getCache.
        // savingFileName is set before the service starts so the reply can be matched.
        if (fileName == null || fileName.length() <= 0) return;

        // skip if there's already a saving op for that file
        if (cache == null || fileName.equals(savingFileName)) return;

        // create a save worker intent
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // register AudioCacheMap using the filename as a key
        registerCache(fileName, cache);
        // put the filename as a key
        saverIntent.putExtra("com.caldedex.kupujapuja.extra.FILENAME", fileName);

        // set the save before start service
        savingFileName = fileName;

        // finally start the saver service
        android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * If no cache is registered for the file, an empty one is registered and made current, and the
     * loader is started. Otherwise the registered cache gets this service's listeners and becomes
     * current.
     */
    private void setCurrentFile(String fileName, boolean loadedFromFile)
    {
        // try to check for a cache inside registry
        AudioCacheMap cache = getCache(fileName);
        // if none found, create a new one
        if (cache == null){
            // create new temp cache
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // set the status listener
            currentCache.statusListener = internalStatusListener;
            // register the cache for the file
            registerCache(fileName, currentCache);
            // start the loader for the file
            startLoader(fileName);
        } else {
            // else set current to found cache
            cache.deleteListener = deleteListener;
            cache.statusListener = internalStatusListener;
            // if loaded from file, then melt in current cache
            if (loadedFromFile && currentCache != null && cache != currentCache) {
                // Items of the previous current cache are merged into the registered cache, which
                // then replaces it.
                cache.merge(currentCache);
            }
            // last thing is to update current to the main useful one
            currentCache = cache;
        }

        // update the current fileName
        this.currentFileName = fileName;
    }

    /**
     * Returns false for an empty name, the current file, or a name with no registered cache. On
     * success the loaded cache absorbs the old current one and becomes current under
     * currentFileName. Its source file is deleted and marked not found, and its own registry entry
     * is dropped.
     */
    private boolean mergeCache(String fileName)
    {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName)) return false;
        // check if there's a loaded cache for that file, else just exit
        AudioCacheMap cache = getCache(fileName);
        if (cache != null) {
            // first set the callbacks
            cache.deleteListener = deleteListener;
            cache.statusListener = internalStatusListener;
            // melt in current cache
            if (cache != currentCache && currentCache != null) {
                cache.merge(currentCache);
            }
            // update current to the merged one
            currentCache = cache;
            // register the merged cache under the current file name
            registerCache(currentFileName, currentCache);

            // delete the loaded file, it has been merged
            File f = getFileStreamPath(fileName);
            // getFileStreamPath resolves the name inside the app's private files directory.
            String fileToDeletePath = f.getAbsolutePath();
            // check if file exists
            if (f.exists()) {
                // the delete result is ignored
                new FileDeleteTask(isSuccess -> {
                }).execute(fileToDeletePath);
            }

            // call markNotFound(fileName)
            markNotFound(this, fileName);

            // try to remove the registry handle
            if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
                cacheRegistry.remove(fileName);
            // return success
            return true;
        }

        // return failure
        return false;
    }

    private void saveCache(String fileName)
    {
        startSaver(fileName, currentCache);
    }

    // startSaverIfChanged
    private void saveIfChanged()
    {
        // check if changed and save
        if (!hasChangedSinceSave()) return;
        // start the save if it changed
        startSaver(currentFileName, currentCache);
    }

    // broadcastAlreadyInCache
    private void broadcastAlreadyInCache(String fromUri, String path)
    {
        // broadcast the _ALREADY_IN_CACHE broadcast
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.caldedex.kupujapuja.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.caldedex.kupujapuja.extra.FROM_URI", fromUri)
                .putExtra("com.caldedex.kupujapuja.extra.TO_PATH", path));
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the save counts as
     * saved.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is created once and reused, so text and progress set by one caller persist into
     * the next build. enqueueDownload resets the content text to "" for that reason. The channel
     * id must match the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        return notificationBuilder;
    }

    // removePendingDownload
    private void removePendingDownload(final String fromUri)
    {
        // The set is dropped when it empties, so every reader must null-check it.
        if (pendingDownloads == null) return;
        pendingDownloads.remove(fromUri);
        if (pendingDownloads.isEmpty()) pendingDownloads = null;
    }

    // finishDownload
    private void finishDownload()
    {
        // Each finishDownload balances one startForegroundNotification. The counter is clamped at
        // 0 so surplus calls cannot drive it negative. When the last operation ends, pending
        // changes are saved and the notification is removed by stopForeground(true).
        activeDownloads--;
        // stop the foreground only if no other operations are occurring
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // save the cache if it changed
            saveIfChanged();
            // finally stop as foreground
            stopForeground(true);
        }
    }

    /**
     * A '/' separator is preferred, and '\\' is used only when there is no '/'. For example,
     * "x\\y/c.mp3" gives "c.mp3", "dir\\x.mp3" gives "x.mp3", and a name without separators is
     * returned whole.
     */
    private static String fileNameOf(String path)
    {
        if (path == null) return "";
        int f = path.lastIndexOf('/');
        if (f < 0) f = path.lastIndexOf('\\');
        return ((f >= 0) ? path.substring(++f) : (path));
    }

    static int getDefaultCacheSize()
    {
        return 1024;
    }

    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Start the file loader service
     */
    final void startLoader(String fileName)
    {
        // check out of bounds filename
        if (fileName == null || fileName.length() <= 0) return;

        // already loading that file?
        if (fileName.equals(loadingFileName)) return;

        // build a task intent and enqueue a loader task
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

        // put the filename as a key
        loaderIntent.putExtra("com.caldedex.kupujapuja.extra.FILENAME", fileName);

        // set the load before start service
        loadingFileName = fileName;

        // finally start the loader service
        startService(loaderIntent);

        // if loading the pending file was requested, clear it out
        if (fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    // broadcasts

    final void broadcastLoaded(String fileName)
    {
        broadcastManager.sendBroadcast(
                new Intent().setAction("com.caldedex.kupujapuja.AudioCache.broadcast.LOADED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.caldedex.kupujapuja.extra.FILENAME", fileName)
        );
    }
    final void broadcastDownloaded(String fromUri, String path)
    {
        broadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.caldedex.kupujapuja.AudioCache.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.caldedex.kupujapuja.extra.FROM_URI", fromUri)
                        .putExtra("com.caldedex.kupujapuja.extra.TO_PATH", path));
    }
    final void broadcastDeleted(String fromUri, String path)
    {
        broadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.caldedex.kupujapuja.AudioCache.broadcast.DELETED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.caldedex.kupujapuja.extra.FROM_URI", fromUri)
                        .putExtra("com.caldedex.kupujapuja.extra.TO_PATH", path));
    }
    final void broadcastCancelled(String fileName)
    {
        // notify the controller
        broadcastManager.sendBroadcast(
                new Intent().setAction("com.caldedex.kupujapuja.AudioCache.broadcast.CANCELLED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.caldedex.kupujapuja.extra.FILENAME", fileName)
        );
    }
    final void broadcastError()
    {
        // broadcast
        broadcastManager.sendBroadcast(
                new Intent().setAction("com.caldedex.kupujapuja.AudioCache.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.caldedex.kupujapuja.extra.FILE", "")
        );
    }
    /**
     * The path argument goes out under the FILE extra.
     */
    final void broadcastErrorMessage(String path, String errorMessage)
    {
        // broadcast
        broadcastManager.sendBroadcast(
                new Intent().setAction("com.caldedex.kupujapuja.AudioCache.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.caldedex.kupujapuja.extra.ERROR_MESSAGE", errorMessage)
                        .putExtra("com.caldedex.kupujapuja.extra.FILE", path)
        );
    }

    // implementation for CacheController methods

    @Override
    public final void selectFile(String fileName)
    {
        // fileName must be non-null.
        if (fileName.length() <= 0) return;
        // Before switching files, the current cache is registered and saved under its old name so
        // its items can be reloaded later.
        if (currentCache != null) {
            // if currently loaded cache matches don't do anything
            if (fileName.equals(currentFileName)) return;

            // when no file is set yet, take the cache over for the new file
            if (currentFileName == null || currentFileName.length() <= 0) {
                setCurrentFile(fileName, true);
                return;
            }
            // register the current cache if it wasn't
            registerCache(currentFileName, currentCache);
            // then save it
            saveCache(currentFileName);
        }
        // then try to start cache registry or loader
        setCurrentFile(fileName, false);
    }

    /**
     * These forwarders do nothing, or return empty values, once onDestroy has cleared
     * currentCache.
     */
    @Override
    public final void setItemBytes(String key, int length)
    {
        if (currentCache != null) currentCache.setItemBytes(key, length);
    }

    @Override
    public final void setItemProgress(String key, int length, CacheItem.Status status)
    {
        if (currentCache != null) currentCache.setItemProgress(key, length, status);
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (currentCache != null) currentCache.setItemStatus(key, status);
    }

    @Override
    public final void setItemFlag(String key, boolean value)
    {
        if (currentCache != null) currentCache.setItemFlag(key, value);
    }

    @Override
    public final String getDirectory()
    {
        if (currentCache != null) return currentCache.getDirectory();
        else return "";
    }

    final boolean isPendingDownload(String key)
    {
        // A null key is never pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Returns true when the URI is already pending, already on disk, or newly queued. Returns
     * false when there is no cache, the URI is empty, or the network is down.
     */
    public final boolean enqueueDownload(final String fromUri,
                                   final boolean overwrite,
                                   final boolean autoplay,
                                   final PendingIntent autoplayIntent)
    {
        // check for already pending downloads
        if (isPendingDownload(fromUri)) return true;

        // start the foreground operation before anything else
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        // check cache map ready and fromUri check for not-zero-length string
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            finishDownload();
            return false;
        }

        // check if cached first if not requested to be overwritten
        if (!overwrite && currentCache.isCached(fromUri)) {
            // The cached flag is checked against the disk; if the file is gone, the URI is
            // downloaded again.
            String fileName = currentCache.getCachedPath(fromUri);
            boolean isCached =  new File(fileName).exists();
            if (isCached) {
                // if it exists already
                // just set the item to ready
                currentCache.setItemStatus(fromUri, CacheItem.Status.READY);
                // broadcast the _ALREADY_IN_CACHE broadcast
                broadcastAlreadyInCache(fromUri, fileName);
                // action performed, don't continue
                finishDownload();
                return true;
            }
        }

        // do not the enqueue if not connected
        if (!NetworkStatus.isConnected()) {
            finishDownload();
            return false;
        }

        // set the cache item queued
        currentCache.setItemStatus(fromUri, CacheItem.Status.QUEUED);

        // create cache directory in case it was deleted
        new File(currentCache.getDirectory()).mkdirs();

        // get the local file path
        String localFilePath = currentCache.createLocalPath(fromUri);

        // set the cache item path
        currentCache.setItemPath(fromUri, localFilePath);

        // enqueue the download
        // create the intent
        Intent queueIntent = new Intent(this, FileDownloader.class);
        // set the URI
        queueIntent.putExtra("com.caldedex.kupujapuja.extra.FROM_URI", fromUri);
        // set the path
        queueIntent.putExtra("com.caldedex.kupujapuja.extra.TO_PATH", currentCache.getCachedPath(fromUri));
        // request the audio accept header only
        queueIntent.putExtra("com.caldedex.kupujapuja.extra.ACCEPT_HEADER", "audio/*");
        // set autoplay
        queueIntent.putExtra("com.caldedex.kupujapuja.extra.AUTOPLAY", autoplay);
        // add the currently set cache filename
        queueIntent.putExtra("com.caldedex.kupujapuja.extra.AUDIO_CACHE_FILENAME", currentFileName);
        // add a timestamp
        queueIntent.putExtra("com.caldedex.kupujapuja.extra.TIMESTAMP", System.currentTimeMillis());
        // add the autoplay intent if set
        if (autoplayIntent != null)
            queueIntent.putExtra("com.caldedex.kupujapuja.extra.AUTOPLAY_INTENT", autoplayIntent);

        // never overwrite an existing file
        queueIntent.putExtra("com.caldedex.kupujapuja.extra.OVERWRITE", false);

        // fail on html pages
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        queueIntent.putStringArrayListExtra("com.caldedex.kupujapuja.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        // finally start downloading
        startService(queueIntent);

        // mark as a pending download
        addPendingDownload(fromUri);

        // return success
        return true;
    }

    @Override
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String key)
    {
        // check cache map ready and key not empty
        if (currentCache == null || key == null || key.length() <= 0) return;

        // Only QUEUED or DOWNLOADING items have a download to cancel. The pending count is
        // released later by the downloader's CANCELLED reply.
        CacheItem.Status status = currentCache.getItemStatus(key);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            //try to cancel the download
            Intent cancelIntent = new Intent(
                    "com.caldedex.kupujapuja.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class
                    );
            // add the URI
            cancelIntent.putExtra("com.caldedex.kupujapuja.extra.FROM_URI", key);
            // add a timestamp
            cancelIntent.putExtra("com.caldedex.kupujapuja.extra.TIMESTAMP", System.currentTimeMillis());
            // add the current file name
            cancelIntent.putExtra("com.caldedex.kupujapuja.extra.AUDIO_CACHE_FILENAME", currentFileName);
            // finally issue the cancel pending download if any
            startService(cancelIntent);
        }
    }

    /**
     * Returns false when there is no cache, the key is empty, the network is down, or the item is
     * not cached. The file itself is deleted in the background, and its outcome is reported as a
     * DELETED or ERROR broadcast.
     */
    @Override
    public final boolean deleteCachedFile(final String key)
    {
        // check cache map ready and fromUri not-zero-length string
        if (currentCache == null || key == null || key.length() <= 0) return false;

        // do not enqueue the delete if not connected
        if (!NetworkStatus.isConnected()) return false;

        // check if cached first
        if (currentCache.isCached(key)) {
            // delete the downloaded file when already cached
            final String path = currentCache.getCachedPath(key);
            // An empty path returns true and leaves the item's flag and status as they are.
            if (path == null || path.length() <= 0) return true;
            // if actually found, delete it
            File f = new File(path);
            if (f.exists()) {
                // prepare a delete callback from the remover
                new FileDeleteTask(isSuccess -> {
                    if (isSuccess) {
                        // remove cached flag
                        currentCache.setItemFlag(key, false);
                        // set state as ready
                        currentCache.setItemStatus(key, CacheItem.Status.READY);
                        // broadcast the cache delete action
                        broadcastDeleted(key, path);
                    } else {
                        // report an error
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
            } else {
                // remove cached flag
                currentCache.setItemFlag(key, false);
                // set state as ready
                currentCache.setItemStatus(key, CacheItem.Status.READY);
            }
            // return success (the file deletion itself may still fail)
            return true;
        }

        // return failure
        return false;
    }

    @Override
    public final boolean isCached(String key)
    {
        if (currentCache != null) {
            return currentCache.isCached(key);
        } else return false;
    }

    @Override
    public final String getCachedPath(String key)
    {
        // get cache item from currentCache
        return (currentCache != null) ? currentCache.getCachedPath(key) : "";
    }

    @Override
    public final String getTempPath(String key)
    {
        // get cache item from currentCache
        return (currentCache != null) ? currentCache.getTempPath(key) : "";
    }

    /**
     * Without a cache, CacheItem.empty() is returned instead of null.
     */
    @Override
    public final CacheItem getCacheItem(String key)
    {
        // get cache item from currentCache
        return (currentCache != null) ? currentCache.getCacheItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean isRegistered(String key)
    {
        // get cache item from currentCache
        return (currentCache != null) ? currentCache.isRegistered(key) : false;
    }

    /**
     * path must be non-null. The merge is skipped for files already marked not found and for the
     * current file. The loader runs with MERGE_AND_DELETE and without setting loadingFileName, so
     * regular load replies are matched independently.
     */
    @Override
    public final void requestMerge(String path)
    {
        // check not-empty fileName
        if (path.length() <= 0) return;
        // check already NotFound fileName
        boolean notFound = false;
        // if length of filename is over 0 chars
        if (path.length() > 0) {
            // acquire shared preferences
            final SharedPreferences sp = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (sp != null) {
                // The key format must match markNotFound.
                notFound = sp.getBoolean("notfound_" + path, false);
            }
        }
        if (notFound) return;

        // check if it's not the current cache
        if (path.equals(currentFileName)) return;

        // enqueue a loader task with merge flag
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        // put the filename as a key
        loaderIntent.putExtra("com.caldedex.kupujapuja.extra.FILENAME", path);
        // add merge flag
        loaderIntent.putExtra("com.caldedex.kupujapuja.extra.MERGE_AND_DELETE", true);
        // finally start the loader service
        startService(loaderIntent);
    }

}
