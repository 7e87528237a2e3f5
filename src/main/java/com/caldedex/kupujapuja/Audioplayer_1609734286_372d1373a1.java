/*
 * Binds the shared player screen of AudioplayerActivity to one playlist. Each hook the parent
 * calls is answered with this screen's playlist manager, its playlist file, its resource arrays,
 * or a callback object that holds this activity and the chosen AudioItem. Those callbacks write
 * the track fields below and then show dialog 2, and showTrackInfo reads the same fields back into
 * that dialog, so the fields must be filled before the dialog is shown. The current playlist is
 * held by the manager class, not by this activity.
 */
package com.caldedex.kupujapuja;

import android.app.AlertDialog;
import android.content.Intent;

/**
 * A player screen like AudioplayerActivity, with its own playlist service, playlist file,
 * arrays, track fields and callbacks (its TrackFetchListener, TrackInfoCallback,
 * ShowTrackDialogRunnable and ShowTrackErrorRunnable).
 */
public class Audioplayer_1609734286_372d1373a1 extends AudioplayerActivity {
    /**
     * The same file name goes into both the load intent and the expand intent, so both work on one
     * playlist file.
     */
    static final String PLAYLIST_FILE = "audioplayer_372d1373a1.playlist";

    /**
     * Written by the track callbacks; title becomes the dialog title and the rest fill its
     * message.
     */
    String title;
    String artist;
    String album;
    String genre;
    String comment;
    String url;
    boolean infoLoaded;
    /**
     * Holds the message of the last URL or download fetch error; other error codes leave it
     * unchanged.
     */
    String lastError;

    @Override
    Intent loadIntent() {
        return Audioplayer_1609734286_372d1373a1_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Intent expandIntent() {
        // Builds the expand request for the manager service, then hands the parent this screen's
        // file name and its four resource arrays, in the order files, titles, descriptions, track
        // types.
        return expandIntent(new Intent(Audioplayer_1609734286_372d1373a1_PlaylistManager.ACTION_EXPAND_PLAYLIST,
                        null, this, Audioplayer_1609734286_372d1373a1_PlaylistManager.class),
                PLAYLIST_FILE, R.array.audioplayer_372d1373a1_files, R.array.audioplayer_372d1373a1_titles,
                R.array.audioplayer_372d1373a1_descriptions, R.array.audioplayer_372d1373a1_track_types);
    }

    @Override
    String broadcastPrefix() {
        return Audioplayer_1609734286_372d1373a1_PlaylistManager.LOAD_BROADCAST_ACTION_PREFIX;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1609734286_372d1373a1_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1609734286_372d1373a1_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioFetcher.FetchListener fetchListener(AudioItem item) {
        return new Audioplayer_1609734286_372d1373a1_TrackFetchListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1609734286_372d1373a1_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1609734286_372d1373a1_ShowTrackDialogRunnable(this, item);
    }

    @Override
    Runnable trackErrorRunnable() {
        return new Audioplayer_1609734286_372d1373a1_ShowTrackErrorRunnable(this);
    }

    @Override
    void showTrackInfo(AlertDialog dialog) {
        dialog.setTitle(title);
        // The format string takes five arguments in this order; an empty field still keeps its
        // place, so later values don't shift.
        dialog.setMessage(getString(R.string.track_info_genre, artist, album, genre, comment, url));
    }
}
