/*
 * Keeps per-URI download state in an access-ordered LinkedHashMap capped at the constructor's
 * size. A put that overflows the cap evicts the least recently accessed item and deletes that
 * item's file on a FileDeleteTask, reporting through deleteListener. Callers build items field by
 * field with the setters, which create a missing item on first use, and read them with the
 * getters; setItemStatus and setItemProgress also notify statusListener outside the lock. save and
 * load turn the whole map into and from a JSON array in iteration order, and merge takes in items
 * from another map.
 */
package com.caldedex.kupujapuja;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: an item for each download URI, least recently used first,
 * at most the size it is made with. An item pushed out has its downloaded file deleted, and the
 * delete listener is told. The map is saved as JSON.
 */
public class AudioCacheMap {
    /**
     * With size 0, any put into EMPTY evicts at once: after the put size() is 1, which is more
     * than 0, so the only entry is dropped again.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder of the downloaded files; AudioCacheService sets it.
     */
    static volatile String directory = "";

    interface DeleteListener {
        void onDeleted(String fileName, String path, boolean isSuccess);
    }

    /**
     * setItemStatus reads statusListener once into a local, so the listener can be swapped from
     * another thread without taking the lock.
     */
    CacheController.StatusListener statusListener;
    DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true makes iteration follow access order: get and put move a key to
        // the end, so the eldest entry is the least recently used. With size 2: put a, put b, get
        // a, put c leaves b eldest, and b is evicted.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size) {
                    return false;
                }
                // Runs inside put, under the caller's lock. The file work goes to FileDeleteTask,
                // and returning true makes LinkedHashMap drop the entry.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        final String path = item.path;
        // Only an item that is marked cached and has a path has a file to delete. Any other item
        // is dropped silently, and the listener is not called.
        if (!item.cached || path.isEmpty()) {
            return;
        }
        // key and path are captured as finals, so the callback reports the evicted item after the
        // map has moved on.
        new FileDeleteTask(isSuccess -> {
            if (deleteListener != null) {
                deleteListener.onDeleted(key, path, isSuccess);
            }
        }).execute(path);
    }

    /**
     * Get-or-create, and the put of a new item can evict the eldest one. Callers hold the lock,
     * except load, whose map is not yet shared.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean isRegistered(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        // get, unlike containsKey in isRegistered, counts as an access and moves the key to the
        // most recently used end.
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    synchronized String getCachedPath(String key) {
        // A missing key reads the path of CacheItem.empty() instead of throwing.
        return getCacheItem(key).path;
    }

    /**
     * Where UrlDownloader writes the file while it downloads it.
     */
    String getTempPath(String key) {
        return getCachedPath(key) + UrlDownloader.TEMP_SUFFIX;
    }

    String createLocalPath(String uri) {
        // The hex hash prefix keeps apart two URIs whose guessed file names are the same, for
        // example two URIs that both end in track.mp3, unless their hash codes collide.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    synchronized void setItemPath(String key, String path) {
        item(key).path = path;
    }

    void setItemStatus(String key, CacheItem.Status status) {
        // The lock covers only the write. The listener is called after the lock is released, so a
        // listener that calls back into the map does not run under it.
        synchronized (this) {
            item(key).status = status;
        }
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Null for a key that has no item.
     */
    synchronized CacheItem.Status getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? null : item.status;
    }

    synchronized void setItemFlag(String key, boolean value) {
        item(key).cached = value;
    }

    synchronized void setItemBytes(String key, int length) {
        item(key).bytes = length;
    }

    void setItemProgress(String key, int length, CacheItem.Status status) {
        // Progress is written under the lock; setItemStatus then records the status and notifies
        // the listener.
        synchronized (this) {
            item(key).progress = length;
        }
        setItemStatus(key, status);
    }

    synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    String getDirectory() {
        return directory;
    }

    /**
     * Takes each item of the other map whose key this one has not cached.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map's items are copied while only its lock is held, and put here while only
        // this lock is held, so the two locks are never held together.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                // isCached re-enters this monitor, which Java allows. The CacheItem objects are
                // put as they are, so both maps share them, and these puts can evict this map's
                // eldest items once the count passes the size.
                if (!isCached(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iteration follows access order, so the array lists the least recently used item
            // first, and load's puts rebuild that order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // status.name() is the text that load reads back with valueOf.
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("cached", item.cached).put("status", item.status.name())
                        .put("bytes", item.bytes).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The file is overwritten as a whole; try-with-resources closes the stream even when the
        // write fails.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * A missing file throws FileNotFoundException, and an unreadable one IOException.
     */
    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // The buffer is sized from file.length(), and readFully either fills exactly that many
        // bytes or throws EOFException, which is an IOException.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("key"));
                item.path = json.getString("path");
                item.cached = json.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.bytes = json.getInt("bytes");
                item.progress = json.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
