/*
 * A static, non-instantiable holder of two volatile playlist references, so a write from a service
 * thread is seen by readers on other threads; each callback just overwrites its field.
 */
package com.caldedex.kupujapuja;

/**
 * Hears from the playlist services which playlist was loaded and which one was expanded.
 */
final class AudioService {
    /**
     * The playlist last loaded from a file, and the last one that a service expanded.
     */
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
