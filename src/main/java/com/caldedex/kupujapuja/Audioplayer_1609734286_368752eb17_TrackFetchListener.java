/*
 * Called on AudioFetcher's thread: onError may store the message on the screen, then onResult
 * hands the result to handleTrackResult, which moves the UI work to the main thread.
 */
package com.caldedex.kupujapuja;

/**
 * Receives the fetch result for the selected AudioItem and passes it on to the activity.
 */
final class Audioplayer_1609734286_368752eb17_TrackFetchListener
        implements AudioFetcher.FetchListener {
    /**
     * owner is written from the fetch thread through onError.
     */
    final Audioplayer_1609734286_368752eb17 owner;
    final AudioItem item;

    Audioplayer_1609734286_368752eb17_TrackFetchListener(Audioplayer_1609734286_368752eb17 owner,
                                                         AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        // Passes the item captured at construction, matching the result to its request.
        owner.handleTrackResult(item, result);
    }

    // Keeps the message only for the error codes ERROR_URL and ERROR_DOWNLOAD.
    @Override
    public final void onError(String message, int code) {
        // Other codes leave fetchErrorMessage unchanged, keeping any earlier message.
        if (code == AudioFetcher.ERROR_URL || code == AudioFetcher.ERROR_DOWNLOAD)
            owner.fetchErrorMessage = message;
    }
}
