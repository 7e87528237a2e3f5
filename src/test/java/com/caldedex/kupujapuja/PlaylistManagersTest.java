/*
 * Runs one set of job tests against PlaylistManager and three variant services whose static
 * helpers have different names. Each row gives the service class, its action prefix, the names of
 * its status, is-loading and is-saving methods, and the Playlist fields its expander copies from
 * the base. Static helpers are called by reflection through call. Jobs run on a fresh instance
 * through Host.handle, except in the cancel test, which keeps one instance for several intents.
 * Results are read from the recorded broadcasts, the stored status and the static current
 * playlist.
 */
package com.caldedex.kupujapuja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

/**
 * Each job of the four playlist services, from an intent to the service to its broadcast and
 * stored status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Unlike the actions, the extras use this one PlaylistManager key prefix for all four
     * services.
     */
    private static final String EXTRA = "com.caldedex.kupujapuja.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        return Arrays.asList(new Object[][] {
            {PlaylistManager.class, PlaylistManager.getPrefsPrefix(), "getStatus", "isLoading", "isSaving",
                new String[] {"description", "coverImage", "genre", "tags"}},
            {Audioplayer_1609734285_807477c6cd_PlaylistManager.class,
                Audioplayer_1609734285_807477c6cd_PlaylistManager.getActionPrefix(), "readStatus", "isLoading",
                "isSaving", new String[] {"artist", "titles", "files", "types"}},
            {Audioplayer_1609734286_368752eb17_PlaylistManager.class,
                Audioplayer_1609734286_368752eb17_PlaylistManager.getActionPrefix(), "readStatus",
                "isLoadingOrExpanding", "isSavingOrExpanding", new String[] {"folder", "path", "label", "extra"}},
            {Audioplayer_1609734286_372d1373a1_PlaylistManager.class,
                Audioplayer_1609734286_372d1373a1_PlaylistManager.getPrefix(), "readStatus", "isLoading", "isSaving",
                new String[] {"shuffle", "trackIndex", "repeat", "trackPosition"}},
        });
    }

    private final Class<? extends IntentService> service;
    private final String prefix;
    private final String statusMethod;
    private final String isLoadingMethod;
    private final String isSavingMethod;
    /**
     * Fields expected to carry over unchanged on expand; the String[] fields among them are
     * skipped in that check.
     */
    private final String[] copied;
    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    public PlaylistManagersTest(Class<? extends IntentService> service, String prefix, String statusMethod,
                                String isLoadingMethod, String isSavingMethod, String[] copied) {
        this.service = service;
        this.prefix = prefix;
        this.statusMethod = statusMethod;
        this.isLoadingMethod = isLoadingMethod;
        this.isSavingMethod = isSavingMethod;
        this.copied = copied;
    }

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // The current playlist is static and would survive from earlier tests, so it is cleared
        // first.
        setCurrent(null);
        broadcasts = new Broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @Test
    public void saveThenLoadGivesBackThePlaylist() throws Exception {
        Playlist playlist = fullPlaylist();
        setCurrent(playlist);
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "mine.playlist"));
        assertEquals(PlaylistStatus.SAVED, status());

        setCurrent(null);
        // Clearing the current playlist first means the load must rebuild it from the saved file
        // alone.
        run((Intent) call("createLoadIntent", app, "mine.playlist"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts.names());
        assertEquals("mine", broadcasts.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = current();
        // Comparing the JSON forms checks every field at once.
        assertEquals(playlist.toJson().toString(), loaded.toJson().toString());
        // Loading also hands the same object to AudioService.
        assertSame(loaded, AudioService.loadedPlaylist);
    }

    @Test
    public void expandBuildsFromTheArraysThenSaves() throws Exception {
        Playlist base = fullPlaylist();
        setCurrent(base);
        run(expandIntent().putExtra(EXTRA + "FILENAME", "expanded.playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.names());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();
        assertSame(expanded, AudioService.expandedPlaylist);
        assertEquals("mine", expanded.id);
        String[] titles = app.getResources().getStringArray(R.array.audioplayer_titles);
        // Only the service that copies the tracks keeps the old ones, before the new.
        int kept = Arrays.asList(copied).contains("titles") ? base.titles.length : 0;
        assertEquals(kept + titles.length, expanded.files.length);
        assertArrayEquals(titles, Arrays.copyOfRange(expanded.titles, kept, expanded.titles.length));
        assertEquals(expanded.files.length, expanded.descriptions.length);
        for (String name : copied) {
            Object value = Playlist.class.getDeclaredField(name).get(base);
            // Arrays are rebuilt from the resources, so only the scalar fields are compared.
            if (!(value instanceof String[])) {
                assertEquals(name, value, Playlist.class.getDeclaredField(name).get(expanded));
            }
        }
        assertTrue(app.getFileStreamPath("expanded.playlist").exists());
    }

    @Test
    public void loadSaysWhyNothingWasLoaded() throws Exception {
        run((Intent) call("createLoadIntent", app, "missing.playlist"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        File stale = app.getFileStreamPath("stale.playlist");
        new Playlist.PlaylistLoader(fullPlaylist()).save(app, "stale.playlist");
        // Setting the file's time to twice the default maximum age back makes the saved file
        // stale.
        stale.setLastModified(System.currentTimeMillis() - 2 * PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
        // A plain LOAD intent with FILENAME, here instead of createLoadIntent.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "stale.playlist"));
        assertEquals(PlaylistStatus.STALE, status());

        try (FileOutputStream out = app.openFileOutput("broken.playlist", 0)) {
            // Truncated JSON, so parsing fails.
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        run((Intent) call("createLoadIntent", app, "broken.playlist"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"),
                broadcasts.names());
        // Index 1 is the stale file's broadcast, and STATUS carries the enum constant's name.
        assertEquals("STALE", broadcasts.received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertNull(current());

        // LOAD without FILENAME counts as an error, not as NOT_LOADED.
        run(intent("LOAD"));
        assertEquals("ERROR", broadcasts.names().get(3));
        assertEquals("ERROR_LOADING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndAName() throws Exception {
        // setUp left no current playlist, so EXPAND fails.
        run(intent("EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.playlist"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        setCurrent(fullPlaylist());
        // A playlist but no FILENAME fails as well.
        run(intent("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), broadcasts.names());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        new Playlist.PlaylistLoader(fullPlaylist()).save(app, "mine.playlist");
        setCurrent(fullPlaylist());
        Intent expand = expandIntent();
        // One instance is kept so that the cancel below reaches the same instance that handles the
        // next intents.
        IntentService instance = Host.create(expand).get();
        handle(instance, expand);
        assertEquals(PlaylistStatus.EXPANDED, status());
        Playlist expanded = current();

        // Cancel, on the main thread, flags the service and its expander.
        instance.onStartCommand(intent("CANCEL"), 0, 1);
        handle(instance, (Intent) call("createLoadIntent", app, "mine.playlist"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        handle(instance, expand);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // A cancelled expand leaves the earlier expanded playlist as the current one.
        assertSame(expanded, current());
        // handle does not idle, so the broadcasts are only delivered here.
        Host.idle();
        // Index 0 comes from the first expand, before the cancel.
        assertEquals("CANCELLED_LOADING", broadcasts.received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusCallsAnswerFromTheStoredStatus() throws Exception {
        ContextWrapper context = app;
        // Drops the trailing dot to get the preferences name.
        String prefs = prefix.substring(0, prefix.length() - 1);
        // commit writes synchronously, so the status call below sees the value.
        context.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        assertEquals(PlaylistStatus.EXPANDING, status());
        // While expanding, all three calls report busy for every row; while loading, only the
        // loading call does.
        assertEquals(Arrays.asList(true, true, true),
                Arrays.asList(call("isExpanding", context), call(isLoadingMethod, context), call(isSavingMethod, context)));
        context.getSharedPreferences(prefs, 0).edit().putString("STATUS", "LOADING").commit();
        assertEquals(Arrays.asList(false, true, false),
                Arrays.asList(call("isExpanding", context), call(isLoadingMethod, context), call(isSavingMethod, context)));
    }

    /**
     * Sets every field any row copies, with non-default values, so a dropped copy shows up.
     */
    private static Playlist fullPlaylist() {
        Playlist playlist = new Playlist("mine", "My playlist");
        playlist.name = "name";
        playlist.type = "type";
        playlist.description = "description";
        playlist.coverImage = "cover.png";
        playlist.genre = "Jazz";
        playlist.tags = "calm";
        playlist.artist = "Artist";
        playlist.folder = "folder";
        playlist.path = "/path";
        playlist.label = "label";
        playlist.extra = "extra";
        playlist.shuffle = true;
        playlist.repeat = true;
        playlist.trackIndex = 1;
        playlist.trackPosition = 1234L;
        playlist.files = new String[] {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"};
        playlist.titles = new String[] {"A", "B"};
        playlist.descriptions = new String[] {"first", "second"};
        playlist.types = new String[] {"audio/mpeg", "audio/mpeg"};
        return playlist;
    }

    /**
     * Every service expands from the base screen's resource arrays.
     */
    private Intent expandIntent() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types);
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, app, service);
    }

    private void run(Intent intent) {
        Host.handle(intent);
        Host.idle();
    }

    /**
     * The same reflective call as Host.handle, but on a kept instance, with no destroy and no
     * idle.
     */
    private static void handle(IntentService instance, Intent intent) throws Exception {
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(instance, intent);
    }

    private PlaylistStatus status() throws Exception {
        // call matches by name and argument count alone, and the first match wins.
        return (PlaylistStatus) call(statusMethod, (ContextWrapper) app);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    private void setCurrent(Playlist playlist) throws Exception {
        // A static setter, so it is invoked with a null receiver.
        service.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private Object call(String name, Object... args) throws Exception {
        for (Method method : service.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // There is no receiver, so only static methods can be called this way.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
