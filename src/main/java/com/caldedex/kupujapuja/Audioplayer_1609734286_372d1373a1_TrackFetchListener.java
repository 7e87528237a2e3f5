/*
 * Fetch callback that passes a result, together with the item it was made for, to the owner, and
 * keeps the message of URL and download errors in the owner's lastError.
 */
package com.caldedex.kupujapuja;

final class Audioplayer_1609734286_372d1373a1_TrackFetchListener implements AudioFetcher.FetchListener {
    final Audioplayer_1609734286_372d1373a1 owner;
    final AudioItem item;
    
    Audioplayer_1609734286_372d1373a1_TrackFetchListener(final Audioplayer_1609734286_372d1373a1 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final AudioResult audioResult) {
        // The item captured at construction tells handleTrackResult which track this result
        // belongs to.
        this.owner.handleTrackResult(this.item, audioResult);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only these two codes record their message in lastError. Other fetch errors are ignored.
        if (code == AudioFetcher.ERROR_URL || code == AudioFetcher.ERROR_DOWNLOAD) {
            this.owner.lastError = message;
        }
    }
}
