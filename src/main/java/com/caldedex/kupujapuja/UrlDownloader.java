/*
 * Fetches a URL over HTTP or HTTPS and streams the body into a temporary file next to the
 * destination, then renames that file into place once the whole body is read. The checks run in
 * order, connection type, then response code, then MIME type, all before any byte is written. The
 * callback sets the block size, receives the total length and the running byte count, and can stop
 * the transfer. A stopped transfer returns normally, with its temporary file deleted and nothing
 * at the destination.
 */
package com.caldedex.kupujapuja;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads an http(s) URL to a file, on the calling thread.
 */
final class UrlDownloader {
    /**
     * The transfer goes to the destination path plus this suffix, and is renamed to the
     * destination only once it is complete, so no partial file is ever left there.
     */
    static final String TEMP_SUFFIX = ".tmp";

    /**
     * Progress and cancel callback.
     */
    interface DownloadCallback {
        int getBufferSize();

        /**
         * Called after each block; answering true cancels the download.
         */
        boolean onProgress(long done);

        void setTotalBytes(long bytes);
    }

    private UrlDownloader() {
    }

    /**
     * Returns normally when the file is downloaded or the callback cancelled it; throws when the
     * URL can't be fetched, answers with an HTTP error or with an unacceptable MIME type.
     */
    static void download(String url, File to, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadCallback callback)
            throws IOException {
        // openConnection doesn't connect yet; getResponseCode below sends the request.
        URLConnection urlConnection = new URL(url).openConnection();
        // A URL of another scheme, such as file: or jar:, gives a non-HTTP connection and is
        // refused here.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new MalformedURLException("Not an http(s) URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        try {
            // With a null header, no Accept header is set.
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Only 2xx codes go on; a 404 or a 500 throws with the code, the message and the URL.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String mimeType = connection.getContentType();
            // Only the media type is compared: "Audio/MPEG; charset=x" is cut at ";", trimmed and
            // lower-cased to "audio/mpeg", so the set must hold lower-case entries. A missing
            // Content-Type or a null set lets any type through.
            if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(
                    mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + url);
            }
            // An unknown length arrives as -1 and is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            File temp = new File(to.getPath() + TEMP_SUFFIX);
            // Stays false unless the rename succeeds; while false, the finally block deletes the
            // temporary file after a cancel, an I/O error or a failed rename.
            boolean renamed = false;
            try {
                // transfer answers false when the callback cancels; then nothing is renamed and
                // download returns without an error.
                if (transfer(connection.getInputStream(), temp, callback)) {
                    renamed = temp.renameTo(to);
                    if (!renamed) {
                        throw new IOException("Unable to write " + to);
                    }
                }
            } finally {
                if (!renamed) {
                    temp.delete();
                }
            }
        } finally {
            // Runs on every path, including the early throws.
            connection.disconnect();
        }
    }

    /**
     * Copies in blocks of the callback's buffer size; answers false when cancelled.
     */
    private static boolean transfer(InputStream input, File file, DownloadCallback callback)
            throws IOException {
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            // The buffer size is asked of the callback once, before the first read.
            byte[] buffer = new byte[callback.getBufferSize()];
            long done = 0;
            int read = 0;
            // read becomes -1 only when the stream has ended, which ends the outer loop after the
            // last block is written.
            while (read != -1) {
                int count = 0;
                // Fills the whole buffer before writing, so onProgress sees full blocks: with a
                // buffer of 8192 and a body of 20000 bytes, it gets 8192, 16384 and 20000.
                while (count < buffer.length
                        && (read = in.read(buffer, count, buffer.length - count)) != -1) {
                    count += read;
                }
                // When the stream ends with nothing buffered, nothing is written or reported.
                if (count > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    // done is the running total, not the block size; answering true returns false
                    // at once, and try-with-resources closes both streams.
                    if (callback.onProgress(done)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
