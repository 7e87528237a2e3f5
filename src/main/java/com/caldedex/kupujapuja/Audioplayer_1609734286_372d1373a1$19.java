package com.caldedex.kupujapuja;

import android.widget.Toast;

final class Audioplayer_1609734286_372d1373a1$19 implements Runnable {
    final Audioplayer_1609734286_372d1373a1 this$0;
    
    Audioplayer_1609734286_372d1373a1$19(final Audioplayer_1609734286_372d1373a1 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG. The dialog is removed first, so only the message
        // stays on screen.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
