package com.caldedex.kupujapuja;

/**
 * Receives the fetch result for the selected AudioItem and passes it on to the activity.
 */
final class Audioplayer_1609734286_368752eb17$16
        implements AudioFetcher.FetchListener {
    final Audioplayer_1609734286_368752eb17 this$0;
    final AudioItem item;

    Audioplayer_1609734286_368752eb17$16(Audioplayer_1609734286_368752eb17 this$0,
                                         AudioItem audioitem) {
        this.this$0 = this$0;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioResult audioresult) {
        // Passes the item captured at construction, matching the result to its request.
        Audioplayer_1609734286_368752eb17.access$3300(this$0, item, audioresult);
    }

    // Keeps the message only for the error codes -3 and -1.
    @Override
    public final void onError(String s, int i) {
        // Other codes leave fetchErrorMessage unchanged, keeping any earlier message.
        if (i == -3 || i == -1)
            this$0.fetchErrorMessage = s;
    }
}
