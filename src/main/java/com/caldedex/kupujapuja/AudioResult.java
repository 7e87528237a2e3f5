/*
 * Immutable holder passed from AudioFetcher's thread to FetchListener.onResult.
 */
package com.caldedex.kupujapuja;

import java.io.File;

/**
 * What AudioFetcher fetched: the track's audio in a file, or null when the fetch failed.
 */
final class AudioResult {
    final File file;

    AudioResult(File file) {
        this.file = file;
    }
}
