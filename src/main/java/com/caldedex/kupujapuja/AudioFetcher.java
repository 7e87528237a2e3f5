/*
 * Each call to fetch starts a new thread that downloads the URL into the given file through
 * UrlDownloader, asking for audio and refusing text/html, and reports on that thread. A failure
 * calls onError with its code and then onResult with a null file. cancel sets a volatile flag that
 * onProgress hands back to UrlDownloader and that also suppresses onResult.
 */
package com.caldedex.kupujapuja;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;

/**
 * Fetches a track's audio into a file on a background thread, and tells its listener there.
 */
final class AudioFetcher implements UrlDownloader.DownloadCallback {
    /**
     * The error codes: the audio could not be downloaded, or the URL is no http(s) URL.
     */
    static final int ERROR_DOWNLOAD = -1;
    static final int ERROR_URL = -3;

    interface FetchListener {
        void onResult(AudioResult result);

        /**
         * Called with the error's message before a failed result.
         */
        void onError(String message, int code);
    }

    private final File file;
    private final FetchListener listener;
    private volatile boolean cancelled;

    AudioFetcher(File file, FetchListener listener) {
        this.file = file;
        this.listener = listener;
    }

    void fetch(final String url) {
        new Thread(() -> {
            AudioResult result = new AudioResult(null);
            try {
                UrlDownloader.download(url, file, "audio/*", Collections.singleton("text/html"), this);
                result = new AudioResult(file);
            } catch (MalformedURLException e) {
                listener.onError(e.getMessage(), ERROR_URL);
            } catch (IOException e) {
                listener.onError(e.getMessage(), ERROR_DOWNLOAD);
            }
            if (!cancelled) {
                listener.onResult(result);
            }
        }).start();
    }

    /**
     * Stops the fetch; the listener hears nothing more of it.
     */
    void cancel() {
        cancelled = true;
    }

    @Override
    public int getBufferSize() {
        // 64 KiB per read block.
        return 64 * 1024;
    }

    @Override
    public boolean onProgress(long done) {
        // Hands the cancel flag back to UrlDownloader on each progress call.
        return cancelled;
    }

    @Override
    public void setTotalBytes(long bytes) {
        // Blocks of a fixed size serve whatever the size of the track.
    }
}
