package com.caldedex.kupujapuja;

final class Audioplayer_1609734286_372d1373a1$16 implements AudioFetcher.FetchListener {
    final Audioplayer_1609734286_372d1373a1 this$0;
    final AudioItem item;
    
    Audioplayer_1609734286_372d1373a1$16(final Audioplayer_1609734286_372d1373a1 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onResult(final AudioResult audioResult) {
        Audioplayer_1609734286_372d1373a1.handleAudioResult(this.this$0, this.item, audioResult);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only these two codes record their message in lastError. Other fetch errors are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastError = s;
        }
    }
}
