/*
 * Run on the main thread by handleTrackResult when the fetched audio has no readable tags.
 */
package com.caldedex.kupujapuja;

/**
 * Shows the same info dialog as the track-info listener, for when no track info is used: artist,
 * album, genre and comment are always empty.
 */
final class Audioplayer_1609734286_368752eb17_ShowTrackDialogRunnable
        implements Runnable {
    final Audioplayer_1609734286_368752eb17 owner;
    final AudioItem item;

    Audioplayer_1609734286_368752eb17_ShowTrackDialogRunnable(Audioplayer_1609734286_368752eb17 owner,
                                                              AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // Shows the info dialog with the item's own data only:
    @Override
    public final void run() {
        // The progress dialog is removed and the finished fetch dropped before the info is shown.
        owner.removeDialog(3);
        owner.removePendingTrackItemTask();
        owner.setupTrackMedia();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.startTrackInfoAnimation();
        // All fields are set before showDialog(2), because onPrepareDialog reads them through
        // showTrackInfo.
        owner.infoDialogRequested = true;
        owner.showDialog(2);
    }
}
