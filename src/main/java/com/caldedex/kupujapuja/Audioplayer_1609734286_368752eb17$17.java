package com.caldedex.kupujapuja;

/**
 * Fills in the track info of the specified item, using empty values when no info is given,
 * and shows the info dialog.
 */
final class Audioplayer_1609734286_368752eb17$17
        implements TrackInfoListener {
    final Audioplayer_1609734286_368752eb17 this$0;
    final AudioItem item;

    Audioplayer_1609734286_368752eb17$17(Audioplayer_1609734286_368752eb17 this$0,
                                         AudioItem audioitem) {
        this.this$0 = this$0;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // removeDialog() dismisses dialog 3 and discards its saved state.
        this$0.removeDialog(3);
        Audioplayer_1609734286_368752eb17.access$5300(this$0);
        this$0.infoTitle = item.title;
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            // Empty strings, not null, when no track info is given.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The comment is always empty; TrackInfo's fields used are only artist, album and genre.
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        Audioplayer_1609734286_368752eb17.access$5100(this$0);
        this$0.infoDialogRequested = true;
        Audioplayer_1609734286_368752eb17.access$5500(this$0);
        this$0.showDialog(2);
    }
}
