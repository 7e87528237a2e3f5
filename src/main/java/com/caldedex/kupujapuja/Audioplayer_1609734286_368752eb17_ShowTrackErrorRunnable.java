/*
 * Run on the main thread by handleTrackResult when the fetch produced no file.
 */
package com.caldedex.kupujapuja;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be obtained.
 */
final class Audioplayer_1609734286_368752eb17_ShowTrackErrorRunnable
        implements Runnable {
    final Audioplayer_1609734286_368752eb17 owner;

    Audioplayer_1609734286_368752eb17_ShowTrackErrorRunnable(Audioplayer_1609734286_368752eb17 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The toast shows a fixed string resource, not the message of the failure.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
