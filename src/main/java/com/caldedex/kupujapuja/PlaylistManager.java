/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled at once on the main thread in onStartCommand by setting the
 * volatile cancelled, loader and expander state. Each step records a PlaylistStatus both in the
 * status field and in SharedPreferences, so other components can poll getStatus, isLoading and
 * isSaving without binding to the service. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. The static currentPlaylist is set by the loaded and
 * expanded broadcasts or by setCurrentPlaylist, and EXPAND and SAVE both work on it, so a playlist
 * must be loaded or set first.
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

public class PlaylistManager extends IntentService {
    /**
     * Prefix shared by the action names, the broadcast names and the preferences file name.
     */
    private static final String PACKAGE_NAME = "com.caldedex.kupujapuja.Audioplayer_1609734279_f407e67cea.PlaylistManager";

    // Prefix of the intent extras, which differs from the action and broadcast prefix
    private static final String EXTRA_BASE = "com.caldedex.kupujapuja.PlaylistManager";

    /**
     * Actions and broadcasts use BASE while extras use EXTRA_BASE, so receivers must match
     * BASE-based actions but read EXTRA_BASE-based extra keys.
     */
    private static final String BASE = PlaylistManager.PACKAGE_NAME;

    public static final String ACTION_LOAD = BASE + ".action.LOAD";

    public static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
            + ".extra.MAX_AGE_MILLISECS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in int before widening to
     * long; it applies only when a LOAD intent lacks the max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Puts a max age of 0, and loadPlaylist checks staleness only when the max age is above 0, so
     * a load started from this intent is never reported as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        // TODO Check for valid filename?
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String BROADCAST_PLAYLIST_LOADED = BASE
            + ".broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE
            + ".broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR = BASE
            + ".broadcast.ERROR";

    /**
     * Carries PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
     */
    public static final String EXTRA_STATUS = EXTRA_BASE
            + ".extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE
            + ".extra.PLAYLIST_ID";

    public static final String ACTION_EXPAND = BASE + ".action.EXPAND";

    /**
     * A missing resource id reads as 0, and Resources.getStringArray(0) throws NotFoundException,
     * so an EXPAND intent must supply all four ids.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE
            + ".extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE
            + ".extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
            + ".extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
            + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the FILENAME extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
            + ".extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BASE
            + ".broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_SAVE = BASE + ".action.SAVE";

    private static final String BROADCAST_PLAYLIST_SAVED = BASE
            + ".broadcast.PLAYLIST_SAVED";

    public static final String ACTION_CANCEL = BASE + ".action.CANCEL";

    private static final String PREFS_NAME = PlaylistManager.PACKAGE_NAME;

    private static final String PREF_STATUS = "STATUS";

    /**
     * The loader, expander, cancelled and status fields are volatile because the worker thread
     * writes them while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    private volatile PlaylistStatus status;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        super("Audioplayer_1609734279_f407e67cea_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the stored status stays as it was until
        // setStatus is first called.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs a Context, so it is created here rather than in the constructor; onHandleIntent
        // runs only after onCreate, so every broadcast finds it set.
        broadcastManager = LocalBroadcastManager.getInstance(
                this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the object savePlaylist built to write the file, so
        // it is left alone; the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent, so a cancel reaches a
        // loader or expander that is still working on the worker thread; the queued CANCEL intent
        // then does nothing in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation, so isLoading is true from the moment the request is
                // handled.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null name is left out of the error broadcast, while an empty name is sent as
                // the FILENAME extra.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over a result: a playlist that loadPlaylist already passed
                    // to AudioService is still reported as CANCELLED_LOADING and does not become
                    // currentPlaylist. An expander left from an earlier EXPAND in this instance
                    // also counts.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // This broadcast also stores the playlist in currentPlaylist.
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status already set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, travels in this broadcast.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied into a local so a concurrent setCurrentPlaylist cannot swap the playlist
                // in the middle of expansion.
                final Playlist initialPlaylist = currentPlaylist;

                if (initialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = initialPlaylist.id;

                    boolean expanded = false;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // Checked before any resource is read, so a cancel that arrived earlier skips
                    // the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (initialPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander starts from the current playlist's id and title, and
                            // its description, cover, genre and tags are copied in, so the built
                            // playlist keeps these and gains the new tracks.
                            expander = new Playlist.PlaylistExpander(initialPlaylist.id,
                                    initialPlaylist.title);

                            if (expander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypesByResourceIdentifiers[] = res.getStringArray(trackTypesResId);

                                expander.description = initialPlaylist.description;
                                expander.coverImage = initialPlaylist.coverImage;
                                expander.genre = initialPlaylist.genre;
                                expander.tags = initialPlaylist.tags;

                                // addTracks returns an object whose build() produces the new
                                // Playlist.
                                playlist = expander.addTracks(files, titles, descriptions,
                                        trackTypesByResourceIdentifiers).build();
                                expanded = true;
                            }
                        }
                    }

                    // Checked after building because onStartCommand may cancel the expander on the
                    // main thread while addTracks runs.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded && (playlist != null)) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService and the receivers get the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        // The broadcast also replaces currentPlaylist with the expanded playlist.
                        broadcastPlaylistExpanded(playlist);

                        // Saving comes after the broadcast, so receivers see the EXPANDED status
                        // before it turns into SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled; savePlaylist
                // reports a null playlist or filename as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand() so that it takes effect immediately.
            }
        }
    }

    /**
     * Returns a playlist only when the loader finished without cancel or error and the file is
     * young enough; otherwise it returns null and the status gives the reason. With start =
     * 1,000,000 and lastModified = 900,000 the age is 100,000 ms, fresh under the one-day default,
     * while a lastModified later than start gives a negative age and counts as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when the request began and not
                // from when loading ended.
                long start = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = (start - loader.lastModified);

                    if ((maxAgeMillisecs > 0)
                            && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Reuses the loader field for the save, which is why onDestroy leaves the loader running
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            // SAVED is set only after save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The in-memory status feeds the status extra of the broadcasts, and the stored copy feeds
     * getStatus in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PlaylistManager.PREF_STATUS, status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Storing the playlist here means a null playlist sends nothing and leaves
            // currentPlaylist unchanged.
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

        intent.putExtra(EXTRA_STATUS, status.name());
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

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status comes from the field, so the caller must call setStatus before broadcastError
        // for the broadcast to carry the right status.
        intent.putExtra(EXTRA_STATUS, status.name());

        // Filename and playlist id are added only when not null, so receivers have to allow for
        // either extra being absent.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; a stored string that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(PlaylistManager.PREF_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(
                        PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously and blocks the calling thread, so a getStatus call
                // made after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistManager.getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = PlaylistManager.getStatus(context);

        // EXPANDING counts as loading here.
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = PlaylistManager.getStatus(context);

        // EXPANDING counts as saving here too, so while expanding both isLoading and isSaving are
        // true.
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    public static String getPrefsPrefix() {
        return PlaylistManager.PREFS_NAME + ".";
    }
}
