/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * CANCEL is handled in onStartCommand, which runs on the main thread before a request is queued;
 * it flags the instance and cancels the running loader or expander. Each step records a
 * PlaylistStatus through setStatus, which sets the volatile field and also commits the name to
 * SharedPreferences, so the static readStatus, isLoading, isExpanding and isSaving helpers can
 * query it from any context. Loading and expanding replace the static currentPlaylist, which
 * expanding and saving then read as their source. Outcomes are reported as local broadcasts
 * carrying the filename and/or playlist id.
 */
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
 * {@link android.app.IntentService} that loads, expands and saves Playlists in a background thread.
 * <p>
 * Results are sent as local broadcasts (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED or ERROR), and the current status is kept in SharedPreferences.
 * <p>
 * A CANCEL action stops a running load or expand task and the service itself.
 */
public class Audioplayer_1609734286_372d1373a1_PlaylistManager extends IntentService {
    // don't change!!! SharedPreferences name and prefix of the actions
    private static final String PREFS_PREFIX = "com.caldedex.kupujapuja.Audioplayer_1609734286_372d1373a1.PlaylistManager";
    /**
     * Every broadcast action, including SAVED and ERROR, is built on this prefix, so a receiver
     * can tell them apart from the request actions, which use the ".action." prefix instead.
     */
    public static final String LOAD_BROADCAST_ACTION_PREFIX = PREFS_PREFIX + ".broadcast.";
    private static final String LOAD_ACTION_PREFIX = PREFS_PREFIX + ".action.";
    // LOAD actions
    public static final String ACTION_LOAD_PLAYLIST = LOAD_ACTION_PREFIX+"LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = LOAD_ACTION_PREFIX+"EXPAND";
    // SAVE actions
    public static final String ACTION_SAVE_PLAYLIST = LOAD_ACTION_PREFIX+"SAVE";
    // CANCEL actions (to stop a running action)
    public static final String ACTION_CANCEL = LOAD_ACTION_PREFIX+"CANCEL";
    // the period after which a previously saved playlist is considered "stale"
    private static final long STALE_PLAYLIST_TIME_MILLISECS = 1 * 24 * 60 * 60 * 1000; // a day
    // LOAD broadcast actions filters
    public static final String BROADCAST_ACTION_ERROR = LOAD_BROADCAST_ACTION_PREFIX+"ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = LOAD_BROADCAST_ACTION_PREFIX+"PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = LOAD_BROADCAST_ACTION_PREFIX+"PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = LOAD_BROADCAST_ACTION_PREFIX+"PLAYLIST_EXPANDED";
    // SAVE broadcast actions filters
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = LOAD_BROADCAST_ACTION_PREFIX+"PLAYLIST_SAVED";
    // intent extras
    private static final String LOAD_EXTRA_PREFIX = "com.caldedex.kupujapuja.PlaylistManager.extra.";
    /**
     * Holds the same string as SAVE_EXTRA_FILENAME, so loads, expands, saves and all result
     * broadcasts read and report the filename under one key.
     */
    private static final String LOAD_EXTRA_FILENAME = LOAD_EXTRA_PREFIX + "FILENAME";
    public static final String PLAYLIST_ID = LOAD_EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String ACTION_EXTRA_FILES_RES_ID = LOAD_EXTRA_PREFIX + "FILES_RES_ID";
    public static final String ACTION_EXTRA_TITLES_RES_ID = LOAD_EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String ACTION_EXTRA_DESCRIPTIONS_RES_ID = LOAD_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String ACTION_EXTRA_TRACK_TYPES_RES_ID = LOAD_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read with a default of STALE_PLAYLIST_TIME_MILLISECS when absent; createLoadIntent sets it
     * to 0, which turns the staleness check in loadPlaylist off.
     */
    private static final String LOAD_EXTRA_MAX_AGE_MILLISECS = LOAD_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String SAVE_EXTRA_FILENAME = LOAD_EXTRA_PREFIX + "FILENAME";
    public static final String SAVE_EXTRA_SAVE_AFTER_EXPANDING = LOAD_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // state keys
    private static final String STATE_STATUS = "STATUS";
    // statics
    // current playlist used by global status functions
    private static Playlist currentPlaylist;
    // volatile locals for use by the thread that reacts on the CANCEL command
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; the worker thread reads it for broadcasts,
     * while the stored preference copy serves the static readers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by loading and saving, because savePlaylist stores its writer here too;
     * onStartCommand and onDestroy read it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private LocalBroadcastManager broadcastManager;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audioplayer_1609734286_372d1373a1_PlaylistManager() {
        super("Audioplayer_1609734286_372d1373a1_PlaylistManager");
    }

    /**
     * Returns the SharedPreferences name followed by a dot, the common base of the action and
     * broadcast names built below.
     */
    public static String getPrefix() {
        return PREFS_PREFIX + ".";
    }

    static void setCurrentPlaylist(final Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Builds a load request with a max age of 0, so loadPlaylist skips the staleness check and
     * accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filenameExtra) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1609734286_372d1373a1_PlaylistManager.class);
        intent.putExtra(LOAD_EXTRA_FILENAME, filenameExtra);
        intent.putExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the specified filename
     *
     * @param filename - the file to load the playlist from
     * @param maxAgeMillisecs - if greater than zero, a playlist whose age is negative or greater
     *                          than maxAgeMillisecs is reported as STALE and not returned
     * @return the loaded Playlist instance, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                // if loadTask was cancelled or aborted
                if (loadTask.isCancelled() || loadTask.hasError()) {
                    // nothing is returned
                    if (loadTask.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // if the saved playlist is older than the max age limit
                    if ((maxAgeMillisecs > 0) && (((now - loadTask.lastModified) < 0) || ((now - loadTask.lastModified) > maxAgeMillisecs))) {
                        // Reached when the limit is positive and the file's lastModified is in the
                        // future or too old; with the default one-day limit of 86,400,000 ms, an
                        // age of 90,000,000 ms lands here and null is returned.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the loaded playlist before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file ends up in the NOT_LOADED broadcast with status NOT_FOUND, not in
                // an ERROR broadcast, unless the request was cancelled.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // When the loader was cancelled without an error, the status is left as LOADING here;
        // onHandleIntent then sees the cancelled loader and records CANCELLED_LOADING.
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
        if (sp != null && sp.contains(STATE_STATUS)) {
            // Stored values are written by putStatus with name(), so valueOf maps them back to the
            // same constant; with no stored key the result is UNKNOWN.
            status = PlaylistStatus.valueOf(sp.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, since an expand request may end with a save.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped during SAVING because savePlaylist keeps its writer in loadTask, and marking
        // that loader cancelled would target the running save.
        if (status != PlaylistStatus.SAVING && // a running save is not interrupted
            loadTask != null &&
            (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null &&
            (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            // if loading
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(LOAD_EXTRA_FILENAME);
                long maxPlaylistAgeMillis = intent.getLongExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, STALE_PLAYLIST_TIME_MILLISECS);
                // a filename is required to load a playlist
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
                    // The result is broadcast only if neither the CANCEL flag nor either task
                    // reports cancellation; a CANCEL that arrives while loading therefore yields
                    // an ERROR broadcast with status CANCELLED_LOADING.
                    if (!cancelled &&
                        (loadTask == null || !loadTask.isCancelled()) &&
                        (expandTask == null || !expandTask.isCancelled())) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when a playlist was returned, so a
                            // stale or missing file leaves the previous playlist in place.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(LOAD_EXTRA_FILENAME, filename);
                            resultIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        } else {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            resultIntent.putExtra(LOAD_EXTRA_PREFIX + "STATUS", status.name());
                            resultIntent.putExtra(LOAD_EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails without any load attempt.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            // if expanding
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // the current playlist is the source to expand
                final Playlist srcPlaylist = currentPlaylist;

                // Expanding needs a current playlist from an earlier load or expand; without one
                // the request fails with ERROR_EXPANDING and a broadcast carrying neither filename
                // nor id.
                if (srcPlaylist != null) {
                    String srcPlaylistId = srcPlaylist.id;
                    // The four array resource ids default to 0 when absent; their string arrays
                    // are handed together to addTracks.
                    int filesResId = intent.getIntExtra(ACTION_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(ACTION_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(ACTION_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(ACTION_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(SAVE_EXTRA_FILENAME);
                    // Saving afterwards needs the flag set and a filename that is not empty; a
                    // missing filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_EXTRA_SAVE_AFTER_EXPANDING, false);

                    playlist = null;
                    // check cancelled before expanding
                    if (!cancelled) {
                        if (srcPlaylist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // The expanded playlist keeps the source's id and name, and the
                                // four fields copied below carry over its shuffle, repeat and
                                // track position state.
                                expandTask = new Playlist.PlaylistExpander(
                                        srcPlaylist.id,
                                        srcPlaylist.name);
                                if (expandTask != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    expandTask.shuffle = srcPlaylist.shuffle;
                                    expandTask.trackIndex = srcPlaylist.trackIndex;
                                    expandTask.repeat = srcPlaylist.repeat;
                                    expandTask.trackPosition = srcPlaylist.trackPosition;
                                    playlist = expandTask.addTracks(files, titles,
                                            descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    } else {
                        // A CANCEL received before expansion starts ends the request here,
                        // skipping the later checks and any save.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    }
                    // if cancelled
                    if (expandTask != null && expandTask.isCancelled()) {
                        // The expander may also be cancelled mid-build by onStartCommand or
                        // onDestroy; then the built result is dropped and currentPlaylist is kept.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    } else {
                        // if the playlist was expanded
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService learns of the expanded playlist before the broadcast
                            // and before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(playlist);
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            resultIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                            // save the playlist after expanding with the passed name
                            if (saveAfterExpanding) {
                                // Runs on this worker thread after the EXPANDED broadcast, so
                                // receivers get EXPANDED first and then a SAVED or ERROR
                                // broadcast, and the status moves on to SAVING.
                                savePlaylist(playlist, filename);
                            }
                        } else { // playlist == null
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, srcPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(SAVE_EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writer is also stored in loadTask, which is why onDestroy leaves loadTask alone
            // while the status is SAVING.
            Playlist.PlaylistLoader saveTask = loadTask = new Playlist.PlaylistLoader(playlist);
            if (saveTask != null) {
                boolean ok;
                try {
                    saveTask.save(this, filename);
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    ok = false;
                }
                if (ok) {
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else { // we need at least a valid playlist and a filename
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        putStatus(STATE_STATUS, value);
    }

    private void putStatus(String key, PlaylistStatus value) {
        // The file name must match the one readStatus() opens.
        SharedPreferences sp = getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, value.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // value once this returns.
                e.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(LOAD_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ACTION_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which step failed, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        resultIntent.putExtra(LOAD_EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            resultIntent.putExtra(LOAD_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued for
     * onHandleIntent, so CANCEL takes effect while the worker is still busy with an earlier
     * request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so any load or expand handled later by this instance is
                // treated as cancelled.
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
