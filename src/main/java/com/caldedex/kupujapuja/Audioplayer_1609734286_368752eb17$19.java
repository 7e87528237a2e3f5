package com.caldedex.kupujapuja;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be obtained.
 */
final class Audioplayer_1609734286_368752eb17$19
        implements Runnable {
    final Audioplayer_1609734286_368752eb17 this$0;

    Audioplayer_1609734286_368752eb17$19(Audioplayer_1609734286_368752eb17 audiolist) {
        this$0 = audiolist;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
