/*
 * Run on the main thread by handleTrackResult through runOnUiThread when tags were read. It copies
 * the item's title and description and the tag's artist, album and genre into the screen's info
 * fields, then shows dialog 2.
 */
package com.caldedex.kupujapuja;

/**
 * Fills in the track info of the specified item, using empty values when no info is given,
 * and shows the info dialog.
 */
final class Audioplayer_1609734286_368752eb17_TrackInfoCallback
        implements TrackInfoListener {
    final Audioplayer_1609734286_368752eb17 owner;
    final AudioItem item;

    Audioplayer_1609734286_368752eb17_TrackInfoCallback(Audioplayer_1609734286_368752eb17 owner,
                                                        AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog() dismisses dialog 3 and discards its saved state.
        owner.removeDialog(3);
        // Drops the finished fetch, so a later removePendingTrackItemTask has nothing to cancel.
        owner.removePendingTrackItemTask();
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            // Empty strings, not null, when no track info is given.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment is always empty; TrackInfo's fields used are only artist, album and genre.
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.startTrackInfoAnimation();
        owner.infoDialogRequested = true;
        // Sends the volume keys to the music stream before the dialog appears.
        owner.setupTrackMedia();
        // Comes after every field is set, because onPrepareDialog reads them through
        // showTrackInfo.
        owner.showDialog(2);
    }
}
