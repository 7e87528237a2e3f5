/*
 * Runs playlist work off the main thread as an IntentService: each load, expand or save intent is
 * queued and handled one at a time on a worker thread. A cancel intent is caught earlier, in
 * onStartCommand on the main thread. Loading reads a playlist file and checks its age, expanding
 * builds a new playlist from the current one plus tracks taken from four resource string arrays,
 * and saving writes a playlist to a named file. Each step records a PlaylistStatus in a field and
 * in private SharedPreferences, so the static readStatus helpers can report progress without a
 * service instance. Results go out as local broadcasts, and the loaded or expanded playlist is
 * kept in a static field shared with callers.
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

public class Audioplayer_1609734286_368752eb17_PlaylistManager extends IntentService {

    private static final String MY_PACKAGE_NAME = "com.caldedex.kupujapuja";
    private static final String SERVICE_NAME = "Audioplayer_1609734286_368752eb17.PlaylistManager";

    /**
     * Intents with these actions are queued for onHandleIntent; CANCEL is also acted on early, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = MY_PACKAGE_NAME + "." + SERVICE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = MY_PACKAGE_NAME + "." + SERVICE_NAME + ".action.EXPAND";
    private static final String ACTION_CANCEL = MY_PACKAGE_NAME + "." + SERVICE_NAME + ".action.CANCEL";
    private static final String ACTION_SAVE = MY_PACKAGE_NAME + "." + SERVICE_NAME + ".action.SAVE";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in this process see them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = MY_PACKAGE_NAME + "." + SERVICE_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = MY_PACKAGE_NAME + "." + SERVICE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = MY_PACKAGE_NAME + "." + SERVICE_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = MY_PACKAGE_NAME + "." + SERVICE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = MY_PACKAGE_NAME + "." + SERVICE_NAME + ".broadcast.ERROR";

    /**
     * Extra keys use the shorter PlaylistManager prefix, so unlike the actions and broadcasts
     * above they do not begin with getActionPrefix().
     */
    public static final String EXTRA_FILENAME = MY_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = MY_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = MY_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = MY_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = MY_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = MY_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = MY_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = MY_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = MY_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file that holds the last status under PREFS_STATUS_KEY.
     */
    private static final String PREFS_KEY = MY_PACKAGE_NAME + "." + SERVICE_NAME;
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Used only when a load intent has no max-age extra: 1000 × 60 × 24 × 60 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 1000L * 60L * 24L * 60L; // 1 day, in milliseconds
    private static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;

    /**
     * Static, so it outlives each service instance and is read by callers through
     * getCurrentPlaylist; the loaded and expanded broadcasts set it just before sending.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The volatile fields are written by onStartCommand and onDestroy on the main thread and read
     * by the worker thread that runs onHandleIntent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;

    /**
     * Holds the loader of the latest load or save, so a cancel or onDestroy can reach the one in
     * progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return MY_PACKAGE_NAME + "." + SERVICE_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistPath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1609734286_368752eb17_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistPath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the field, so any component with a context can use
     * it; with no stored value it returns UNKNOWN. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS_KEY)) {
            String statusName = preferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1609734286_368752eb17_PlaylistManager() {
        super("Audioplayer_1609734286_368752eb17_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method sends through this manager, so it must be set here before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the saving loader, so destruction while SAVING
        // leaves that loader's state untouched.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is recorded before the filename is checked, so a missing or empty name moves
            // straight from LOADING to ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading after a cancel request is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Reached when loadPlaylist returns null without a cancel, for example
                        // STALE, NOT_FOUND or ERROR_LOADING; the status extra tells which.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist last loaded or expanded; with none there is
                // nothing to extend.
                Playlist saved = currentPlaylist;
                if (saved == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                // Kept so error broadcasts after expansion still carry the id of the playlist
                // being extended.
                String expandedPlaylistId = saved.id;

                // All four array ids must be supplied; a missing one defaults to 0, which names no
                // resource.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String savePlaylistName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off even when the flag is set; any other name, null
                // included, goes on to savePlaylist, which reports ERROR_SAVING for null.
                boolean saveAfterExpanding = (!"".equals(savePlaylistName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, DEFAULT_SAVE_AFTER_EXPANDING));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, saved.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the id and type of the current one, copies its
                        // folder, path, label and extra, and then receives the tracks from the
                        // four arrays.
                        expander = new Playlist.PlaylistExpander(saved.id, saved.type);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.folder = saved.folder;
                            expander.path = saved.path;
                            expander.label = saved.label;
                            expander.extra = saved.extra;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The expander may have been cancelled from onStartCommand while addTracks was
                // running, so this is checked before the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                } else if (playlist != null) {
                    // The audio service is told first, then the broadcast stores the playlist as
                    // current, and only after that is it saved under savePlaylistName.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, savePlaylistName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current playlist; if none has been loaded or expanded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the load finished, was not cancelled, had no error and passed
     * the age check; any other path returns null.
     */
    private Playlist loadPlaylist(final String path, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before load, so age is measured from when the load started.
                long now = System.currentTimeMillis();
                loader.load(this, path);
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: with maxAgeMillis 86,400,000 and a file last modified 90,000,000 ms
                    // before now, age exceeds the limit and the result is STALE; a negative age,
                    // meaning a timestamp after now, is also STALE.
                    long age = (now - loader.lastModified);
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // getPlaylist is called only after the age check, so a stale file is never
                    // turned into a playlist.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the loader was cancelled during load, null is returned and status stays as
                // the cancel set it.
                return playlist;
            } catch (FileNotFoundException fnf) {
                // A missing file is reported as NOT_FOUND rather than as a generic loading error.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Status ends as SAVED with a saved broadcast, or as ERROR_SAVING with an error broadcast when
     * the playlist is null, the name is null or empty, or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel arriving now targets this saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still handed to super below, which queues it for
            // onHandleIntent, where it does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so that a receiver calling getCurrentPlaylist gets this playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status left by loadPlaylist so receivers can tell why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Each error carries the current status name; filename and playlist id are added only when
     * known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates both the field used for broadcast extras and the persisted copy read by readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after this returns sees the new value.
                editor.commit();
            }
        }
    }
}
