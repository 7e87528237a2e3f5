/*
 * Fills the owner's track fields when tags arrive and shows the track dialog. Title and URL always
 * come from the item, and artist, album and genre come from the tags when there are any. comment
 * is always empty. The owner's animation then starts, the media is set up and dialog 2 is shown.
 */
package com.caldedex.kupujapuja;

final class Audioplayer_1609734286_372d1373a1_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1609734286_372d1373a1 owner;
    final AudioItem item;
    
    Audioplayer_1609734286_372d1373a1_TrackInfoCallback(final Audioplayer_1609734286_372d1373a1 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown, so the two are never up together.
        this.owner.removeDialog(3);
        this.owner.removePendingTrackItemTask();
        // The title comes from the item, not the tags, since TrackInfo has no title.
        this.owner.title = this.item.title;
        // Without track info, the fields are blanked so values from the previous track do not stay
        // on screen.
        if (trackInfo != null) {
            this.owner.artist = trackInfo.artist;
            this.owner.album = trackInfo.album;
            this.owner.genre = trackInfo.genre;
        }
        else {
            this.owner.artist = "";
            this.owner.album = "";
            this.owner.genre = "";
        }
        // TrackInfo has no comment tag, so this field is empty on both paths.
        this.owner.comment = "";
        this.owner.url = this.item.url;
        this.owner.startTrackInfoAnimation();
        // Set before showDialog so the dialog is built with the fields just filled in.
        this.owner.infoLoaded = true;
        // The media is set up only after every field is filled, just before the dialog.
        this.owner.setupTrackMedia();
        this.owner.showDialog(2);
    }
}
