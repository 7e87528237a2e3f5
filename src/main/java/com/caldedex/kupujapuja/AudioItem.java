/*
 * Immutable track data, built from one index of the playlist's parallel arrays and read by the
 * list and the dialogs.
 */
package com.caldedex.kupujapuja;

/**
 * A track of a playlist, as a screen lists it.
 */
final class AudioItem {
    final String title;
    final String url;
    final String description;

    AudioItem(String title, String url, String description) {
        this.title = title;
        this.url = url;
        this.description = description;
    }
}
