/*
 * Removes dialog 3 and any pending track item task, fills the owner's track fields from the
 * received TrackInfo, then starts the animation, sets up track media and shows dialog 2.
 */
package com.caldedex.kupujapuja;

/**
 * A callback for getting information about a track from its source.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoCallback(final AudioplayerActivity owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.removePendingTrackItemTask();
        owner.trackTitle = item.title;

        // A null TrackInfo gives blank artist, album and year, the same fields
        // ShowTrackDialogRunnable shows.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        // The comment is blanked in both cases because no value from trackInfo is used for it.
        owner.trackComment = "";
        owner.trackUrl = item.url;

        owner.startTrackInfoAnimation();
        owner.trackInfoVisible = true;
        // Called after the fields are set, whereas ShowTrackDialogRunnable calls it before setting
        // them.
        owner.setupTrackMedia();
        owner.showDialog(2);
    }

}
