/*
 * The interface that the service's binder hands out. It switches, merges and locates cache files,
 * writes an item's bytes, progress, status and flag, and starts, cancels, deletes and queries
 * downloads. StatusListener receives a file and its new CacheItem status.
 */
package com.caldedex.kupujapuja;

/**
 * What a client bound to AudioCacheService asks of the audio cache. Keys are the download URIs.
 */
public interface CacheController {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }

    /**
     * Moves to another cache file, saving the current one first.
     */
    void selectFile(String fileName);

    void setItemBytes(String key, int length);

    void setItemProgress(String key, int length, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean value);

    String getDirectory();

    /**
     * Answers whether the download was queued; the tests expect false, with nothing registered,
     * when no network is active.
     */
    boolean download(String fromUri);

    void cancelDownload(String key);

    /**
     * Answers whether the delete was accepted; the tests expect true even when the file then can't
     * be deleted.
     */
    boolean deleteCachedFile(String key);

    boolean isCached(String key);

    String getCachedPath(String key);

    String getTempPath(String key);

    CacheItem getCacheItem(String key);

    boolean isRegistered(String key);

    /**
     * Merges another cache file into the current cache, then deletes that file.
     */
    void requestMerge(String path);
}
