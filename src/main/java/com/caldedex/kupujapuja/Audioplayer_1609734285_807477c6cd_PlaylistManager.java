package com.caldedex.kupujapuja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is an IntentService that loads, expands and saves playlists in a background
 * thread.<br>It handles the actions LOAD, EXPAND, SAVE and CANCEL and reports the results
 * through local broadcasts.
 */
public class Audioplayer_1609734285_807477c6cd_PlaylistManager extends IntentService {

    /**
     * The various intent actions this IntentService handles.
     */
    private static final String ACTION_LOAD() {
        return (getActionPrefix() + "action.LOAD");
    }

    private static final String ACTION_SAVE() {
        return (getActionPrefix() + "action.SAVE");
    }

    private static final String ACTION_EXPAND() {
        return (getActionPrefix() + "action.EXPAND");
    }

    private static final String ACTION_CANCEL() {
        return (getActionPrefix() + "action.CANCEL");
    }

    /**
     * The various intent actions this class broadcasts.
     */
    private static final String BROADCAST_PLAYLIST_LOADED() {
        return (getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    }

    private static final String BROADCAST_PLAYLIST_NOT_LOADED() {
        return (getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    }

    private static final String BROADCAST_PLAYLIST_SAVED() {
        return (getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    }

    private static final String BROADCAST_PLAYLIST_EXPANDED() {
        return (getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    }

    private static final String BROADCAST_ERROR() {
        return (getActionPrefix() + "broadcast.ERROR");
    }

    /**
     * The common intent extras this IntentService requires or may receive.
     */
    private static final String EXTRA_FILENAME() {
        return ("com.caldedex.kupujapuja.PlaylistManager.extra.FILENAME");
    }

    private static final String EXTRA_MAX_AGE_MILLISECS() {
        return ("com.caldedex.kupujapuja.PlaylistManager.extra.MAX_AGE_MILLISECS");
    }

    private static final String EXTRA_SAVE_AFTER_EXPANDING() {
        return ("com.caldedex.kupujapuja.PlaylistManager.extra.SAVE_AFTER_EXPANDING");
    }

    private static final String EXTRA_FILES_RES_ID() {
        return ("com.caldedex.kupujapuja.PlaylistManager.extra.FILES_RES_ID");
    }

    private static final String EXTRA_TITLES_RES_ID() {
        return ("com.caldedex.kupujapuja.PlaylistManager.extra.TITLES_RES_ID");
    }

    private static final String EXTRA_DESCRIPTIONS_RES_ID() {
        return ("com.caldedex.kupujapuja.PlaylistManager.extra.DESCRIPTIONS_RES_ID");
    }

    private static final String EXTRA_TRACK_TYPES_RES_ID() {
        return ("com.caldedex.kupujapuja.PlaylistManager.extra.TRACK_TYPES_RES_ID");
    }

    /**
     * The common intent extras this IntentService sends.
     */
    private static final String EXTRA_STATUS() {
        return ("com.caldedex.kupujapuja.PlaylistManager.extra.STATUS");
    }

    private static final String EXTRA_PLAYLIST_ID() {
        return ("com.caldedex.kupujapuja.PlaylistManager.extra.PLAYLIST_ID");
    }

    /**
     * Actions and broadcasts are this prefix plus a suffix, e.g. ACTION_LOAD() gives the prefix
     * followed by "action.LOAD". Public so receivers can build the broadcast names. Extras use
     * their own fixed prefix.
     */
    public static String getActionPrefix() {
        return ("com.caldedex.kupujapuja.Audioplayer_1609734285_807477c6cd.PlaylistManager.");
    }

    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. Used only when a LOAD
     * intent has no max-age extra. createLoadIntent() passes 0 instead.
     */
    private static final long DEFAULT_LOAD_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    private static final String PREFS_NAME
            = "com.caldedex.kupujapuja.Audioplayer_1609734285_807477c6cd.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives the service instance and is shared with every caller in the process.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The current status of the service; it is also persisted in the shared preferences so
     * other components can query it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader of the playlist being loaded or saved; it is cancelled on ACTION_CANCEL and,
     * unless saving, in onDestroy().
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * The expander of the playlist being expanded; it is cancelled on ACTION_CANCEL and in
     * onDestroy().
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Set when an ACTION_CANCEL request is received.
    private volatile boolean cancelled;

    public Audioplayer_1609734285_807477c6cd_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audioplayer_1609734285_807477c6cd_PlaylistManager");
    }

    /**
     * Convenience method to create the intent for a load operation.
     *
     * @param context  the calling context.
     * @param fileName the name of the file to load.
     * @return the created Intent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD(), null, context,
                Audioplayer_1609734285_807477c6cd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME(), fileName);
        // No maximum age:
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS(), 0L);
        return intent;
    }

    /**
     * Try to load a playlist from a file.<br>
     * If the file is older than the given maximum age, the playlist is not loaded and the
     * status is set to {@link PlaylistStatus#STALE}.
     *
     * @param fileName       file name of the playlist to load.
     * @param maxAgeMillisec maximum age of the stored playlist; 0 or less means no limit.
     * @return the loaded Playlist or null if it was not loaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand() and onDestroy() can cancel the read.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            long start, diff;
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // reports NOT_FOUND rather than ERROR_LOADING.
            try {
                start = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                // On cancel the status is left as the caller set it, and null is returned.
                if (playlistStore.isCancelled() || playlistStore.hasError()) {
                    // Nothing to load.
                    if (playlistStore.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // The age is measured from when the read started. A negative diff means
                // lastModified is later than start, and it counts as stale when a limit is set.
                // Example: with a limit of 86,400,000 and a file modified 25 hours before start,
                // diff is 90,000,000, so the status becomes STALE.
                diff = start - playlistStore.lastModified;
                if (maxAgeMillisec > 0 && (diff < 0 || diff > maxAgeMillisec)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // The file doesn't exist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored service status.
     *
     * @param contextWrapper a context wrapper (like Activity or IntentService).
     * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if there is none.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf() throws IllegalArgumentException for a name that matches no
                // PlaylistStatus constant. Renaming a constant therefore breaks reading a status
                // stored under the old name.
                String key = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(key);
            }
        }
        return status;
    }

    /**
     * Sets the playlist currently in use.
     *
     * @param playlist the current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist into a file.
     *
     * @param playlist the playlist to save.
     * @param fileName file name where the playlist will be saved.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null
                || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }

        // SAVING must be set before playlistStore is replaced, so onDestroy() will not cancel the
        // write.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    /**
     * Sets the service status both in memory and disk.
     *
     * @param status status code.
     * @see #status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The in-memory value serves broadcasts; the stored one serves readStatus() in other
        // components.
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Send a broadcast notification that the playlist has been successfully saved.
     */
    private void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME(), fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Performs the actual disk write operation to persist the service status.
     *
     * @param key    the preference key.
     * @param status status code.
     * @see #status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is updated before
                // setStatus() returns and before any following broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Send a broadcast notification stating that an error occurred with the playlist being
     * worked on.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the in-memory status, so callers set the status before sending an error.
        intent.putExtra(EXTRA_STATUS(), status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME(), fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID(), playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the playlist currently in use.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Whether the stored status says an expand operation is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the stored status says a load operation is running.
     * ("Expanding" includes "Loading").
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the stored status says a save operation is running.
     * ("Expanding" includes "Saving").
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers depend on this. IntentService always calls onCreate() before
        // onHandleIntent().
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load (but not a save) and a running expand operation.
     */
    @Override
    public void onDestroy() {
        // A running save is never cancelled here, so a write that has begun is left to finish.
        // savePlaylist() sets SAVING before creating its store for this reason.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD().equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME());
                final long maxAgeMillisec =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS(), DEFAULT_LOAD_MAX_AGE_MILLISECS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillisec);

                // A cancel wins even over a playlist that was fully loaded.
                if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Loading was cancelled:
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                } else {
                    if (playlist != null) {
                        // This also makes the loaded playlist the current one.
                        sendLoadedBroadcast(fileName, playlist);
                    } else {
                        sendNotLoadedBroadcast(fileName);
                    }
                }
            } else if (ACTION_EXPAND().equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = getCurrentPlaylist();

                if (current != null) {
                    String playlistId = current.id;
                    // A missing extra gives 0, which is never a valid resource id;
                    // getStringArray() then throws Resources.NotFoundException. All four ids must
                    // be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID(), 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID(), 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID(), 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID(), 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME());
                    boolean saveAfterExpanding = false;
                    // A null file name passes this check; savePlaylist() then reports
                    // ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING(), false);
                    }
                    Playlist playlist = null;
                    Resources res = null;
                    // Expand operation cancelled:
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, current.id);
                        return;
                    } else if (current == null) {
                        // No current playlist set.
                    } else if ((res = getResources()) == null) {
                        // No resources to expand from.
                    } else {
                        playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId),
                                    titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId),
                                    types = res.getStringArray(typesResId);
                            // The current playlist's tracks are copied into the expander, then
                            // addTracks() adds the resource arrays.
                            playlistExpander.artist = current.artist;
                            playlistExpander.titles = current.titles;
                            playlistExpander.files = current.files;
                            playlistExpander.types = current.types;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                    // The expander was cancelled:
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes current
                        // through sendExpandedBroadcast().
                        AudioService.onPlaylistExpanded(playlist);

                        sendExpandedBroadcast(playlist);
                        if (saveAfterExpanding) {
                            // Saving replaces EXPANDED with SAVED or ERROR_SAVING as the final
                            // status.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // Reached when no playlist has been loaded, expanded or set yet. Neither a
                    // file name nor an id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE().equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME());
                // A null current playlist ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL().equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * Receives cancellation requests from other components.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancellation is handled here, not in onHandleIntent(), because onStartCommand() runs
            // on the main thread while onHandleIntent() takes intents one at a time on the worker
            // thread. A cancel request queued there would only run after the work it should stop.
            if (ACTION_CANCEL().equals(action)) {
                // The flag stays set for the rest of this service instance, so later LOAD and
                // EXPAND requests it handles also end as cancelled.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() leads to onDestroy(), which cancels any pending or running loader and
                // expander once more.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued for onHandleIntent(), where it does nothing.
        return (super.onStartCommand(intent, flags, startId));
    }

    /**
     * Send a broadcast notification that the playlist has been successfully loaded, and make it
     * the current playlist.
     *
     * @param fileName the name of the loaded playlist file.
     * @param playlist the loaded playlist.
     */
    private void sendLoadedBroadcast(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME(), fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID(), playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Send a broadcast notification stating that no playlist was loaded.
     */
    private void sendNotLoadedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status from loadPlaylist(): STALE, NOT_FOUND, ERROR_LOADING, or still
        // LOADING after a failed read.
        intent.putExtra(EXTRA_STATUS(), status.name());
        intent.putExtra(EXTRA_FILENAME(), fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a broadcast notification that the playlist has been successfully expanded, and make
     * it the current playlist.
     *
     * @param playlist the expanded playlist.
     */
    private void sendExpandedBroadcast(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID(), playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

}
