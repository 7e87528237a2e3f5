/*
 * Passes a successful fetch result, together with the item it was made for, to the owner's
 * handleTrackResult. On error it shows nothing and only stores the message.
 */
package com.caldedex.kupujapuja;

/**
 * Receives the result of fetching information about a track.
 */
final class TrackFetchListener implements AudioFetcher.FetchListener {
    final AudioplayerActivity owner;
    final AudioItem item;

    TrackFetchListener(final AudioplayerActivity owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioResult result) {
        owner.handleTrackResult(item, result);
    }

    @Override
    public final void onError(String message, int errorType) {
        // Only URL and download errors are stored in trackInfoError; any other error type is
        // ignored.
        if ((errorType == AudioFetcher.ERROR_URL)
                || (errorType == AudioFetcher.ERROR_DOWNLOAD)) {
            owner.trackInfoError = message;
        }
    }

}
