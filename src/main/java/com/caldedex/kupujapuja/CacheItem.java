/*
 * A mutable record whose defaults are an empty path, not cached, READY, and zero bytes and
 * progress.
 */
package com.caldedex.kupujapuja;

/**
 * One entry of the audio cache: where its file is, whether that file is downloaded, and how far
 * its download went.
 */
public class CacheItem {
    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

    String path = "";
    boolean cached;
    Status status = Status.READY;
    int bytes;
    int progress;

    /**
     * Returns a new item on each call, so callers can change it freely.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
