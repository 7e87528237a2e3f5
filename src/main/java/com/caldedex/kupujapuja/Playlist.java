/*
 * Holds a playlist in memory and moves it to and from JSON. toJson writes every property plus the
 * four track arrays, and fromJson reads them back, with the arrays required and the other keys
 * optional. PlaylistLoader reads or writes that JSON in a private file and tracks its progress in
 * a volatile state, which a second thread may set to CANCELLED. PlaylistExpander is a Playlist
 * that grows its track arrays with addTracks; build returns a separate plain copy made by a JSON
 * round trip.
 */
package com.caldedex.kupujapuja;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A playlist: its id and title, its tracks as four parallel arrays (the file URL, title,
 * description and track type of each track), and the properties that the playlist services copy
 * when they expand it. It is saved as JSON in the app's private files.
 */
public class Playlist {
    String id;
    String title;
    String name;
    String type;
    String description;
    String coverImage;
    String genre;
    String tags;
    String artist;
    String folder;
    String path;
    String label;
    String extra;
    boolean shuffle;
    boolean repeat;
    /**
     * trackIndex and trackPosition fall back to 0 when the JSON has no such key.
     */
    int trackIndex;
    long trackPosition;
    /**
     * The four arrays are parallel: index i of each describes the same track. They start empty,
     * not null, so toJson can always wrap them in JSON arrays.
     */
    String[] files = new String[0];
    String[] titles = new String[0];
    String[] descriptions = new String[0];
    String[] types = new String[0];

    Playlist() {
    }

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Every field is written under its own name, so fromJson can read it back key for key; the
     * arrays go in as JSON arrays of strings.
     */
    JSONObject toJson() throws JSONException {
        // A null property is left out, and comes back as null.
        return new JSONObject().put("id", id).put("title", title).put("name", name)
                .put("type", type).put("description", description).put("coverImage", coverImage)
                .put("genre", genre).put("tags", tags).put("artist", artist).put("folder", folder)
                .put("path", path).put("label", label).put("extra", extra)
                .put("shuffle", shuffle).put("repeat", repeat).put("trackIndex", trackIndex)
                .put("trackPosition", trackPosition)
                .put("files", new JSONArray(Arrays.asList(files)))
                .put("titles", new JSONArray(Arrays.asList(titles)))
                .put("descriptions", new JSONArray(Arrays.asList(descriptions)))
                .put("types", new JSONArray(Arrays.asList(types)));
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // optString with a null fallback keeps a missing key null instead of turning it into an
        // empty string.
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
        playlist.name = json.optString("name", null);
        playlist.type = json.optString("type", null);
        playlist.description = json.optString("description", null);
        playlist.coverImage = json.optString("coverImage", null);
        playlist.genre = json.optString("genre", null);
        playlist.tags = json.optString("tags", null);
        playlist.artist = json.optString("artist", null);
        playlist.folder = json.optString("folder", null);
        playlist.path = json.optString("path", null);
        playlist.label = json.optString("label", null);
        playlist.extra = json.optString("extra", null);
        // Missing flags and numbers fall back to false and 0.
        playlist.shuffle = json.optBoolean("shuffle");
        playlist.repeat = json.optBoolean("repeat");
        playlist.trackIndex = json.optInt("trackIndex");
        playlist.trackPosition = json.optLong("trackPosition");
        // getJSONArray throws JSONException when an array is missing, so a file without all four
        // arrays doesn't load.
        playlist.files = strings(json.getJSONArray("files"));
        playlist.titles = strings(json.getJSONArray("titles"));
        playlist.descriptions = strings(json.getJSONArray("descriptions"));
        playlist.types = strings(json.getJSONArray("types"));
        return playlist;
    }

    /**
     * Converts element by element with getString, keeping the order and length of the JSON array.
     */
    private static String[] strings(JSONArray array) throws JSONException {
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }

    /**
     * Loads a playlist from a file of the app's private files, or saves one there. The state is
     * RUNNING while it works, then FINISHED or FAILED; CANCELLED, set by another thread, stays.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED written by another thread is seen by load, finish and fail.
         */
        volatile LoaderState state = LoaderState.PENDING;

        /**
         * When the loaded file was last modified, in milliseconds since the epoch.
         */
        long lastModified;

        /**
         * Set by the saving constructor or by load; it is null until one of them runs.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException, and an unreadable one IOException.
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts does no I/O and keeps whatever playlist it had.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            // Read before the file is opened; a missing file gives 0 here and then fails in
            // openFileInput.
            lastModified = file.lastModified();
            try (InputStream in = context.openFileInput(filename)) {
                // The buffer is sized from the file's length, so readFully reads the whole file at
                // once; a file that shrinks meanwhile makes readFully throw EOFException.
                byte[] data = new byte[(int) file.length()];
                new DataInputStream(in).readFully(data);
                // Decoded as UTF-8, the same charset that save writes.
                playlist = fromJson(new JSONObject(new String(data, "UTF-8")));
                // finish runs only after fromJson succeeded, so FINISHED means a playlist was set.
                finish();
            } catch (JSONException e) {
                // Malformed JSON is rethrown as IOException, so callers handle a single exception
                // type.
                throw new IOException(e);
            } finally {
                // fail changes only RUNNING. After finish it does nothing; on any exception it
                // turns RUNNING into FAILED; a CANCELLED set meanwhile is kept.
                fail();
            }
        }

        /**
         * The context is not used; this returns whatever load or the constructor set.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist, from the constructor or an earlier load. MODE_PRIVATE replaces the
         * file, and the state follows the same RUNNING, then FINISHED or FAILED, path as load.
         */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
                finish();
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                fail();
            }
        }

        /**
         * finish and fail change only a RUNNING state, so neither can overwrite CANCELLED.
         */
        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        private void fail() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FAILED;
            }
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasError() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a new playlist: the services set the properties they copy, then add the tracks.
     */
    static class PlaylistExpander extends Playlist {
        /**
         * A field of this subclass alone, so toJson never writes it and build's copy doesn't carry
         * it.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * Adds one track for each file, after the tracks already set; a title, description or
         * type that is missing for a track is empty.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] types) {
            // The first addTracks moves PENDING to RUNNING; a cancelled expander stays cancelled
            // but still takes the tracks.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // Worked example: with 2 tracks and 3 new files, count is 2 and size is 5, so each
            // array grows to 5 entries, with the old ones at 0 and 1 and the new ones at 2 to 4.
            int count = this.files.length;
            int size = count + files.length;
            this.files = append(this.files, count, files, size);
            // titles, descriptions and types are cut or padded to the file count: with 3 files and
            // 1 title, the two extra title slots stay empty.
            this.titles = append(this.titles, count, titles, size);
            this.descriptions = append(this.descriptions, count, descriptions, size);
            this.types = append(this.types, count, types, size);
            return this;
        }

        /**
         * Makes a new array of size entries, all empty strings, then copies at most count entries
         * of head and the entries of tail that fit after them; head and tail themselves are not
         * changed.
         */
        private static String[] append(String[] head, int count, String[] tail, int size) {
            String[] all = new String[size];
            Arrays.fill(all, "");
            System.arraycopy(head, 0, all, 0, Math.min(head.length, count));
            System.arraycopy(tail, 0, all, count, Math.min(tail.length, size - count));
            return all;
        }

        /**
         * Only RUNNING moves to FINISHED, so a PENDING or CANCELLED state is kept.
         */
        Playlist build() {
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            try {
                // The JSON round trip makes a plain Playlist with its own arrays, so later
                // addTracks calls on this expander don't change the returned playlist.
                return fromJson(toJson());
            } catch (JSONException e) {
                // JSONException becomes the unchecked IllegalStateException, so build declares no
                // exception.
                throw new IllegalStateException(e);
            }
        }

        /**
         * May be called from another thread; the volatile state makes the change visible there.
         */
        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
