package com.caldedex.kupujapuja;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads a single file to a location specified by the caller.
 *
 * If the specified destination path is a directory rather than a full path and filename, then the filename
 * will be automatically determined from the source url. Broadcast Intents are sent to a
 * {@link LocalBroadcastManager} depending on the result, and always contain the source url.
 *
 * Example:
 * <pre>
 * Intent i = new Intent(context, FileDownloader.class);
 * i.putExtra(FileDownloader.EXTRA_FROM_URI, url);
 * i.putExtra(FileDownloader.EXTRA_TO_PATH, "/path/to/filename.ext");
 * context.startService(i);
 * </pre>
 *
 * The following broadcasts may be sent by this service:
 * <ul>
 *   <li>{@link #ACTION_PROGRESS}</li>
 *   <li>{@link #ACTION_ERROR}</li>
 *   <li>{@link #ACTION_DOWNLOADING}</li>
 *   <li>{@link #ACTION_DOWNLOADED}</li>
 *   <li>{@link #ACTION_CANCELLED}</li>
 * </ul>
 *
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix for every broadcast action and for ACTION_CANCEL.
     */
    private static final String BCAST_IDENT = "com.caldedex.kupujapuja.FileDownloader";

    /**
     * Prefix for every extra, including the accept-header and MIME-type extras read as literals in
     * onHandleIntent.
     */
    private static final String EXTRA_IDENT = "com.caldedex.kupujapuja";

    /**
     * <p>Sent when the download has finished successfully.</p>
     *
     * {@link #EXTRA_FROM_URI} and {@link #EXTRA_TO_PATH} are present in the extras and indicate the source url and
     * destination path/file respectively.
     */
    public static final String ACTION_DOWNLOADED = BCAST_IDENT + ".broadcast.DOWNLOADED";

    /**
     * <p>Sent before the download gets underway, but only when an actual network download is required (ie. when the
     * destination file needs to be replaced).</p>
     *
     * {@link #EXTRA_FROM_URI} and {@link #EXTRA_TO_PATH} are present in the extras and indicate the source url and
     * destination path/file respectively. The extras of the intent that started the download are included as well.
     */
    public static final String ACTION_DOWNLOADING = BCAST_IDENT + ".broadcast.DOWNLOADING";

    /**
     * <p>Sent periodically during the download as progress updates are made.</p>
     *
     * {@link #EXTRA_FROM_URI} is present in the extras and indicates the source url. The extras of the intent that
     * started the download are included as well.
     *
     * Also includes extras: {@link #EXTRA_PROGRESS_BYTES} and {@link #EXTRA_TOTAL_BYTES}.
     */
    public static final String ACTION_PROGRESS = BCAST_IDENT + ".broadcast.PROGRESS";

    /**
     * <p>Sent when an error occurs requiring the download to be abandoned.</p>
     *
     * {@link #EXTRA_FROM_URI} and {@link #EXTRA_ERROR_MESSAGE} are present in the extras and indicate the source url
     * and error message respectively. The extras of the intent that started the download are included as well.
     *
     */
    public static final String ACTION_ERROR = BCAST_IDENT + ".broadcast.ERROR";

    /**
     * <p>Sent when the download is abandoned, either at the request of the caller (by receiving a
     * {@link #ACTION_CANCEL cancel action}) or because the service is being destroyed.</p>
     *
     * {@link #EXTRA_FROM_URI} is present in the extras and indicates the source url. The extras of the intent
     * that requested the cancellation or started the download are included as well.
     *
     */
    public static final String ACTION_CANCELLED = BCAST_IDENT + ".broadcast.CANCELLED";

    /**
     * <p>A string {@link Intent} extra containing the source URI to download.</p>
     *
     */
    public static final String EXTRA_FROM_URI = EXTRA_IDENT + ".extra.FROM_URI";

    /**
     * A string {@link Intent} parameter containing the destination path/filename.
     *
     */
    private static final String EXTRA_TO_PATH = EXTRA_IDENT + ".extra.TO_PATH";

    /**
     * A boolean {@link Intent} parameter indicating whether to overwrite a pre-existing file at the same
     * destination path.
     *
     */
    private static final String EXTRA_OVERWRITE = EXTRA_IDENT + ".extra.OVERWRITE";

    /**
     * <p>A long extra containing the number of bytes downloaded so far, included in
     * {@link FileDownloader#ACTION_PROGRESS progress broadcasts} only.</p>
     */
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_IDENT + ".extra.PROGRESS_BYTES";

    /**
     * <p>A long extra containing the total number of bytes to download, included in
     * {@link FileDownloader#ACTION_PROGRESS progress broadcasts} only.</p>
     */
    public static final String EXTRA_TOTAL_BYTES = EXTRA_IDENT + ".extra.TOTAL_BYTES";

    /**
     * <p>A string {@link Intent} extra containing the error message when an error has occured. Included in
     * {@link FileDownloader#ACTION_ERROR error broadcasts} only.</p>
     */
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_IDENT + ".extra.ERROR_MESSAGE";


    /**
     * Handled on the main thread in onStartCommand, and still queued for onHandleIntent afterwards
     * like any other intent.
     */
    private static final String ACTION_CANCEL = BCAST_IDENT + ".action.CANCEL";

    /**
     * A timestamp of 0, or a missing one, turns off the age check on cancel requests.
     */
    public static final String EXTRA_TIMESTAMP = EXTRA_IDENT + ".extra.TIMESTAMP";
    

    /**
     * These three are written on the worker thread or main thread and read on the other, hence
     * volatile.
     */
    private volatile String sourceUrl;
    private volatile long timestamp;
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each network download, so its own cancelled flag starts false.
     */
    volatile BroadcastCallback progressCallback;


    /**
     * Creates an IntentService. Invoked by Android when instantiating this service.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set the cancelled flag to exit the processing loop
        cancelled = true;
        // A running download sees this flag on its next progress call and stops, and the worker
        // thread then broadcasts CANCELLED.
        if (progressCallback != null) {
            // Aswell as any active progress callback
            progressCallback.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Downloads the file at the specified URI to a file specified by the final destination path.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand: it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Get the download parameters
        sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
        // Missing means 0, which lets a cancel request of any age match this download.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra("com.caldedex.kupujapuja.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.caldedex.kupujapuja.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrites by default; only an explicit false keeps an existing file.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUrl != null && toPath != null) {
            File toFile = downloadFile(sourceUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked before the result, so a cancel wins even if downloadFile returned a file.
            if (cancelled) {
                // Broadcast that we have cancelled the download
                broadcastCancelled(sourceUrl, intent);
                return;
            }

            // Download completed, broadcast that the file is available
            if (toFile != null) {
                // A null result means downloadFile already broadcast an error, so nothing more is
                // sent here.
                Intent i = new Intent();
                i.setAction(ACTION_DOWNLOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    i.putExtras(intent.getExtras());
                }
                // Set after the caller's extras so they replace them; TO_PATH becomes the resolved
                // absolute path, with the filename added if a directory was given.
                i.putExtra(EXTRA_FROM_URI, sourceUrl);
                i.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
                broadcastManager.sendBroadcast(i);
            }
        }
        else {
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Downloads a file and returns the resultant local file
     */
    private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent sourceIntent) {
        if (url != null && toPath != null) {
            File toFile = new File(toPath);
            // If toPath is a directory, use the remote url to get the filename component
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(url, null, null);
                if (filename != null) {
                    toFile = new File(toFile, filename);
                }
                else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
    
            WifiManager.WifiLock wifiLock = null;
            try {
                // An existing file is returned without a DOWNLOADING broadcast, so the caller gets
                // DOWNLOADED alone.
                if (!overwrite && toFile.exists()) {
                    // Destination file already exists and overwrite is false, so do nothing
                    return toFile;
                }

                // Create a wifi lock to keep the wifi active while we download the file
                wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).
                        createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                if (wifiLock != null) {
                    // Not reference counted, so the single release in the finally block frees it
                    // however the download ends.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException e) {
                        // Some devices don't support acquiring the lock
                        e.printStackTrace();
                    }
                }

                // Start the download
                String destinationPath = toFile.getAbsolutePath();
                Intent i = new Intent();
                i.setAction(ACTION_DOWNLOADING);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    i.putExtras(sourceIntent.getExtras());
                }
                i.putExtra(EXTRA_FROM_URI, url);
                i.putExtra(EXTRA_TO_PATH, destinationPath);
                broadcastManager.sendBroadcast(i);
                // Copies the start intent so progress broadcasts carry the caller's extras.
                progressCallback = new BroadcastCallback(url, new Intent(sourceIntent));
                // Blocks this worker thread until the transfer ends or the callback reports
                // cancelled.
                UrlDownloader.download(url, toFile, acceptHeader, unacceptableMimeTypes, progressCallback);
                // Also returned after a cancel; onHandleIntent tells the two apart by the
                // cancelled flag.
                return toFile;
            }
            catch (IOException e) {
                e.printStackTrace();
                // Returns null after the finally block, so onHandleIntent sends no DOWNLOADED
                // broadcast.
                broadcastError(url, e.getMessage(), sourceIntent);
            }
            finally {
                // isHeld guards the case where acquire threw and the lock was never taken.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Broadcasts an error in response to downloadFile().
     * 
     * @param fromUri the source url we were trying to download.
     * @param message an error message
     * @param originalIntent the "startService()" intent that this service uses to run.
     */
    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            i.putExtras(originalIntent);
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcasts that the download has been cancelled.
     * 
     * @param fromUri the source url the caller was trying to download.
     * @param originalIntent the intent whose extras are included in the broadcast.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(ACTION_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            i.putExtras(originalIntent);
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                // Cancel the download if the url matches the current one (or no url was given) and the
                // request is not older than the current download
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Zero on either side skips the comparison. Example: a request stamped 1000
                // against a download stamped 1200 is ignored; one stamped 1200 or later cancels.
                boolean newer = requestTimestamp == 0 || timestamp == 0 || requestTimestamp >= timestamp;
                // && binds tighter than ||, so a null url cancels whatever is running regardless
                // of age, while an empty url never matches.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUrl) && newer) {
                    // Set the cancelled flag to exit the processing loop
                    cancelled = true;
                    if (progressCallback != null) {
                        // Aswell as any active progress callback
                        progressCallback.cancelled = true;
                    }

                    // Broadcast that we have cancelled the download
                    broadcastCancelled(sourceUrl, intent);

                    // Stop this service
                    stopSelf();
                }
            }
        }

        // IntentService queues every intent here, cancel requests included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Progress and cancel callback.
     */
    final class BroadcastCallback implements UrlDownloader.DownloadCallback {
        private String fromUri;
        /**
         * Set from the main thread by a cancel request or onDestroy.
         */
        volatile boolean cancelled;
        private long totalBytes;
        private Intent originalIntent;

        BroadcastCallback(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // At least 2MB, or 5% of the total if larger
            return Math.max((int) (0.05D * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long done) {
            if (!cancelled) {
                Intent i = new Intent();
                i.setAction(ACTION_PROGRESS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    i.putExtras(originalIntent.getExtras());
                }
                i.putExtra(EXTRA_FROM_URI, fromUri);
                i.putExtra(EXTRA_PROGRESS_BYTES, done);
                // 0 if setTotalBytes was never called.
                i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(i);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }
}
