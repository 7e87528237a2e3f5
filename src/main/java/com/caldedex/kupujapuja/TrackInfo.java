/*
 * Plain holder of four tag strings, which start empty rather than null.
 */
package com.caldedex.kupujapuja;

/**
 * The tags read from a track's audio; a missing tag is empty.
 */
final class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";
    String genre = "";
}
