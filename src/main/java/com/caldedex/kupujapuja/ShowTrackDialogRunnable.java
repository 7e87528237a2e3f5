/*
 * Fills the owner's track fields with only the item's title and URL, blanking artist, album, year
 * and comment, then starts the track-info animation and shows dialog 2. Before that it removes
 * dialog 3 and any pending track item task.
 */
package com.caldedex.kupujapuja;

/**
 * A Runnable that shows the track info dialog without fetched details.
 */
final class ShowTrackDialogRunnable implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem item;

    ShowTrackDialogRunnable(final AudioplayerActivity owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.removePendingTrackItemTask();
        // Called before the fields are set, whereas TrackInfoCallback calls it after setting them.
        owner.setupTrackMedia();

        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackUrl = item.url;

        owner.startTrackInfoAnimation();
        // The flag is raised before showDialog, so the owner already sees the info as visible when
        // dialog 2 is built.
        owner.trackInfoVisible = true;
        owner.showDialog(2);
    }

}
