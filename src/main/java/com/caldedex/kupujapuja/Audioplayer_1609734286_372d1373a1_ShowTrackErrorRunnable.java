/*
 * Reports that track info couldn't be got: it removes dialog 3 from the owner and shows a long
 * toast with that message.
 */
package com.caldedex.kupujapuja;

import android.widget.Toast;

final class Audioplayer_1609734286_372d1373a1_ShowTrackErrorRunnable implements Runnable {
    final Audioplayer_1609734286_372d1373a1 owner;
    
    Audioplayer_1609734286_372d1373a1_ShowTrackErrorRunnable(final Audioplayer_1609734286_372d1373a1 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The dialog is removed first, so only the message stays on screen.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
