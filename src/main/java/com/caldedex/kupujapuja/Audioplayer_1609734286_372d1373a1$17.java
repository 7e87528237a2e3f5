package com.caldedex.kupujapuja;

final class Audioplayer_1609734286_372d1373a1$17 implements TrackInfoListener {
    final Audioplayer_1609734286_372d1373a1 this$0;
    final AudioItem item;
    
    Audioplayer_1609734286_372d1373a1$17(final Audioplayer_1609734286_372d1373a1 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown, so the two are never up together.
        this.this$0.removeDialog(3);
        Audioplayer_1609734286_372d1373a1.clearDialogState(this.this$0);
        this.this$0.title = this.item.title;
        // Without track info, the fields are blanked so values from the previous track do not stay
        // on screen.
        if (trackInfo != null) {
            this.this$0.artist = trackInfo.artist;
            this.this$0.album = trackInfo.album;
            this.this$0.genre = trackInfo.genre;
        }
        else {
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.genre = "";
        }
        this.this$0.comment = "";
        this.this$0.url = this.item.url;
        Audioplayer_1609734286_372d1373a1.updateTrackFields(this.this$0);
        // Set before showDialog so the dialog is built with the fields just filled in.
        this.this$0.infoLoaded = true;
        Audioplayer_1609734286_372d1373a1.resetTrackState(this.this$0);
        this.this$0.showDialog(2);
    }
}
