/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info message as a long Toast.
 */
package com.caldedex.kupujapuja;

import android.widget.Toast;

/**
 * A Runnable that shows an error message.
 */
final class ShowTrackErrorRunnable implements Runnable {
    final AudioplayerActivity owner;

    ShowTrackErrorRunnable(final AudioplayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
