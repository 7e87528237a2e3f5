/*
 * One-method callback for a track's tags; TrackInfoCallback also handles a null argument.
 */
package com.caldedex.kupujapuja;

interface TrackInfoListener {
    /**
     * Called on the main thread with the tags of the chosen track.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
