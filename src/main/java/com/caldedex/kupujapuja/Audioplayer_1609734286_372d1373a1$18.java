package com.caldedex.kupujapuja;

final class Audioplayer_1609734286_372d1373a1$18 implements Runnable {
    final Audioplayer_1609734286_372d1373a1 this$0;
    final AudioItem item;
    
    Audioplayer_1609734286_372d1373a1$18(final Audioplayer_1609734286_372d1373a1 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1609734286_372d1373a1.clearDialogState(this.this$0);
        Audioplayer_1609734286_372d1373a1.resetTrackState(this.this$0);
        this.this$0.title = this.item.title;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.genre = "";
        this.this$0.comment = "";
        this.this$0.url = this.item.url;
        Audioplayer_1609734286_372d1373a1.updateTrackFields(this.this$0);
        this.this$0.infoLoaded = true;
        this.this$0.showDialog(2);
    }
}
