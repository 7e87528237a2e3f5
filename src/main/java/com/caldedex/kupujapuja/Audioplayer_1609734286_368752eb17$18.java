package com.caldedex.kupujapuja;

/**
 * Shows the same info dialog as the track-info listener, for when no track info is used: artist,
 * album, genre and comment are always empty.
 */
final class Audioplayer_1609734286_368752eb17$18
        implements Runnable {
    final Audioplayer_1609734286_368752eb17 this$0;
    final AudioItem item;

    Audioplayer_1609734286_368752eb17$18(Audioplayer_1609734286_368752eb17 this$0,
                                         AudioItem audioitem) {
        this.this$0 = this$0;
        item = audioitem;
    }

    // Shows the info dialog with the item's own data only:
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1609734286_368752eb17.access$5300(this$0);
        Audioplayer_1609734286_368752eb17.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        Audioplayer_1609734286_368752eb17.access$5100(this$0);
        this$0.infoDialogRequested = true;
        this$0.showDialog(2);
    }
}
