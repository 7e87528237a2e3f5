/*
 * Shows the track dialog without tags. It closes dialog 3, drops the pending track task and sets
 * up the media, fills the owner's fields from the item alone with every tag blank, and shows
 * dialog 2.
 */
package com.caldedex.kupujapuja;

final class Audioplayer_1609734286_372d1373a1_ShowTrackDialogRunnable implements Runnable {
    final Audioplayer_1609734286_372d1373a1 owner;
    final AudioItem item;
    
    Audioplayer_1609734286_372d1373a1_ShowTrackDialogRunnable(final Audioplayer_1609734286_372d1373a1 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.removePendingTrackItemTask();
        this.owner.setupTrackMedia();
        this.owner.title = this.item.title;
        this.owner.artist = "";
        this.owner.album = "";
        this.owner.genre = "";
        this.owner.comment = "";
        this.owner.url = this.item.url;
        this.owner.startTrackInfoAnimation();
        // Set before showDialog, so the dialog is built with the fields just written.
        this.owner.infoLoaded = true;
        this.owner.showDialog(2);
    }
}
