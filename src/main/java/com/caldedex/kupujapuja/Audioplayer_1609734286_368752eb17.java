/*
 * Reuses the whole screen flow of AudioplayerActivity and only overrides its hooks. Load, expand
 * and the current playlist go to Audioplayer_1609734286_368752eb17_PlaylistManager with this
 * screen's file and arrays, and broadcasts are filtered by that manager's action prefix. The four
 * callback factories return this screen's classes, which write the info fields declared here.
 * showTrackInfo formats those fields with a string that takes genre and description where the base
 * screen uses year and URL.
 */
package com.caldedex.kupujapuja;

import android.app.AlertDialog;
import android.content.Intent;

/**
 * A player screen like AudioplayerActivity, with its own playlist service, playlist file,
 * arrays, track fields and callbacks (its TrackFetchListener, TrackInfoCallback,
 * ShowTrackDialogRunnable and ShowTrackErrorRunnable).
 */
public class Audioplayer_1609734286_368752eb17 extends AudioplayerActivity {
    static final String PLAYLIST_FILE = "audioplayer_368752eb17.playlist";

    /**
     * Set by this screen's callbacks on the main thread before showDialog(2); fetchErrorMessage is
     * written by the fetch listener on the fetch thread.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean infoDialogRequested;
    String fetchErrorMessage;

    @Override
    Intent loadIntent() {
        return Audioplayer_1609734286_368752eb17_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Intent expandIntent() {
        // The expand action is the manager's action prefix plus action.EXPAND, not the base
        // screen's ACTION_EXPAND constant.
        return expandIntent(new Intent(Audioplayer_1609734286_368752eb17_PlaylistManager.getActionPrefix()
                        + "action.EXPAND", null, this, Audioplayer_1609734286_368752eb17_PlaylistManager.class),
                PLAYLIST_FILE, R.array.audioplayer_368752eb17_files, R.array.audioplayer_368752eb17_titles,
                R.array.audioplayer_368752eb17_descriptions, R.array.audioplayer_368752eb17_track_types);
    }

    @Override
    String broadcastPrefix() {
        return Audioplayer_1609734286_368752eb17_PlaylistManager.getActionPrefix() + "broadcast.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1609734286_368752eb17_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1609734286_368752eb17_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioFetcher.FetchListener fetchListener(AudioItem item) {
        return new Audioplayer_1609734286_368752eb17_TrackFetchListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1609734286_368752eb17_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1609734286_368752eb17_ShowTrackDialogRunnable(this, item);
    }

    @Override
    Runnable trackErrorRunnable() {
        return new Audioplayer_1609734286_368752eb17_ShowTrackErrorRunnable(this);
    }

    @Override
    void showTrackInfo(AlertDialog dialog) {
        dialog.setTitle(infoTitle);
        dialog.setMessage(getString(R.string.track_info_description, infoArtist, infoAlbum, infoGenre,
                infoComment, infoDescription));
    }
}
