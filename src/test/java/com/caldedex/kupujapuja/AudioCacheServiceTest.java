/*
 * Drives AudioCacheService through its start intents and the CacheController from its binder, then
 * checks the cache state, the files on disk and the broadcasts it sends. setUp resets Host, serves
 * two paths with the same body, records nine broadcast actions and binds a freshly created
 * service. Each test then queues work and lets Host run or wait for the services started. The
 * cases are a download and its repeat, no network, cancel, delete, saving and loading a named
 * cache file, merging, a download that outlives a file switch, and least-recently-used eviction.
 */
package com.caldedex.kupujapuja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AudioCacheService through its start intents and the CacheController of its binder, with the
 * services it starts run by the host, and downloads from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the intent extras; each extra name is this plus its key, such as TO_PATH.
     */
    private static final String EXTRA = "com.caldedex.kupujapuja.extra.";
    /**
     * Prefix of the broadcast actions; the tests compare only the names after it.
     */
    private static final String BROADCAST = "com.caldedex.kupujapuja.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);
    /**
     * 50 * 1024 = 51200 bytes, served at both /a.mp3 and /b.mp3 and compared byte for byte after a
     * download.
     */
    private final byte[] song = new byte[50 * 1024];
    private TestServer server;
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private CacheController cache;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Host is static, so its state is reset before each test.
        Host.reset();
        server = new TestServer().serve("/a.mp3", "audio/mpeg", song).serve("/b.mp3", "audio/mpeg", song);
        url = server.url("/a.mp3");
        broadcasts = new Broadcasts(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED",
                BROADCAST + "LOADED", BROADCAST + "CANCELLED");
        // create runs onCreate only; the service is then bound directly, not started.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        cache = bind(service);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void downloadsThroughFileDownloaderOnce() throws Exception {
        // download answers at once but only queues the work; the item stays QUEUED until Host runs
        // the started service.
        assertTrue(cache.download(url));
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(url).status);
        Host.run();

        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
        File file = new File(cache.getCachedPath(url));
        assertEquals(cache.getDirectory(), file.getParent());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"),
                broadcasts.names());
        // The DOWNLOADED broadcast carries the path the file was saved to.
        assertEquals(file.getPath(), broadcasts.last().getStringExtra(EXTRA + "TO_PATH"));

        // A DOWNLOAD intent for a URL already cached gives ALREADY_IN_CACHE as the seventh
        // broadcast, starts no downloader and takes the service out of the foreground.
        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        Host.idle();
        assertEquals("ALREADY_IN_CACHE", broadcasts.names().get(6));
        assertNull(host.getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withoutANetworkNothingIsQueued() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info makes the connection check fail.
        shadowOf(manager).setActiveNetworkInfo(null);

        // download answers false, and nothing is registered, queued or started.
        assertFalse(cache.download(url));
        assertFalse(cache.isRegistered(url));
        assertNull(host.getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadEndsCancelled() throws Exception {
        // The file is 3 * 1024 * 1024 = 3145728 bytes and holdAfter is 2 * 1024 * 1024 + 1000 =
        // 2098152, below that; server.released is counted down only after the cancel is sent.
        server.serve("/big.mp3", "audio/mpeg", new byte[3 * 1024 * 1024]).holdAfter = 2 * 1024 * 1024 + 1000;
        String big = server.url("/big.mp3");
        cache.download(big);
        Intent intent = host.getNextStartedService();
        // The downloader is created by hand and run on its own thread, so the test thread stays
        // free to cancel while the transfer runs.
        FileDownloader downloader = (FileDownloader) Host.create(intent).get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        // Waits until the download has really started, so the cancel reaches a running transfer
        // and not a queued one.
        Host.waitFor(() -> cache.getCacheItem(big).status == CacheItem.Status.DOWNLOADING);

        // cancelDownload starts the downloader again with a cancel intent, which is handed to the
        // same running instance with start id 2.
        cache.cancelDownload(big);
        downloader.onStartCommand(host.getNextStartedService(), 0, 2);
        server.released.countDown();
        // Waits up to 10 seconds for the worker before checking.
        worker.join(10000);
        Host.idle();

        // A cancelled download ends CANCELLED, not cached, with no file at its cached path.
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(big).status);
        assertFalse(cache.isCached(big));
        assertFalse(new File(cache.getCachedPath(big)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFileInTheBackground() throws Exception {
        String other = server.url("/b.mp3");
        cache.download(url);
        cache.download(other);
        // Both URLs are downloaded, so the second half has a cached item to block.
        Host.run();
        String path = cache.getCachedPath(url);

        // The DELETE intent deletes in the background, hence the wait for DELETED.
        service.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        Host.waitFor(() -> broadcasts.names().contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        assertEquals(path, broadcasts.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));

        // A file that can't be deleted: a folder with a file in it.
        File blocked = new File(cache.getCachedPath(other));
        blocked.delete();
        new File(blocked, "inside").mkdirs();
        // deleteCachedFile answers true for the accepted request even though the delete later
        // fails; the failure comes as an ERROR broadcast, and the item stays cached.
        assertTrue(cache.deleteCachedFile(other));
        Host.waitFor(() -> broadcasts.names().contains("ERROR"));
        assertEquals(app.getString(R.string.unable_to_delete_file, blocked.getPath()),
                broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(cache.isCached(other));
    }

    @Test
    public void aSavedCacheFileLoadsBack() throws Exception {
        // selectFile takes effect only once Host runs the work it starts.
        cache.selectFile("one");
        Host.run();
        cache.download(url);
        Host.run();
        // SAVE_CACHE writes the current map and names its file in the SAVED broadcast.
        service.onStartCommand(action("SAVE_CACHE"), 0, 1);
        Host.run();
        assertEquals("one", broadcasts.last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Another service, once the saved map is gone from memory.
        controller.destroy();
        // Empties the queue of started services, so none of them runs later against the new
        // service.
        while (host.getNextStartedService() != null) {
            AudioCacheService.registerCache("one", null);
        }
        AudioCacheService.registerCache("one", null);
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        CacheController restarted = bind(again);
        // Loading is asynchronous: right after selectFile the URL isn't cached yet, and after Host
        // runs it is.
        restarted.selectFile("one");
        assertFalse(restarted.isCached(url));
        Host.run();
        assertTrue(restarted.isCached(url));
        assertEquals("one", broadcasts.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // A LOAD_CACHE intent reads the same file again, which gives a second LOADED broadcast.
        again.onStartCommand(action("LOAD_CACHE"), 0, 1);
        Host.run();
        assertEquals(2, Collections.frequency(broadcasts.names(), "LOADED"));
        assertTrue(restarted.isCached(url));

        // Moving to another file saves this one first.
        restarted.selectFile("two");
        // The first service started after the switch is the saver for "one", the file being left.
        Intent saver = host.getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals("one", saver.getStringExtra(EXTRA + "FILENAME"));
        Host.handle(saver);
        Host.run();
        // After the switch to "two", the URL recorded in "one" is no longer cached.
        assertFalse(restarted.isCached(url));
    }

    @Test
    public void requestMergeTakesInAnotherCacheFile() throws Exception {
        // A second map with one cached item, saved among the app's files as "other".
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemPath("x", "/music/x.mp3");
        other.setItemFlag("x", true);
        other.save(app.getFileStreamPath("other"));
        cache.selectFile("main");
        Host.run();

        // The merged item keeps its path, and the merged file is deleted in the background, hence
        // the wait below.
        cache.requestMerge("other");
        Host.run();
        assertTrue(cache.isCached("x"));
        assertEquals("/music/x.mp3", cache.getCachedPath("x"));
        Host.waitFor(() -> !app.getFileStreamPath("other").exists());

        // A second merge of a file that no longer exists starts no service.
        cache.requestMerge("other");
        assertNull(host.getNextStartedService());
    }

    @Test
    public void aDownloadQueuedForAnotherCacheFileIsRecordedThere() throws Exception {
        cache.selectFile("first");
        Host.run();
        // The download is queued while "first" is current, and the file changes before Host runs
        // it.
        cache.download(url);
        cache.selectFile("second");
        Host.run();

        assertFalse(cache.isCached(url));
        // The result is recorded in the saved "first" map, which the test reads straight from
        // disk.
        AudioCacheMap first = AudioCacheMap.load(app.getFileStreamPath("first"));
        assertTrue(first.isCached(url));
        String path = first.getCachedPath(url);
        assertTrue(new File(path).exists());
        assertEquals(path, broadcasts.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void theMapDeletesTheFileOfTheItemItPushesOut() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map limited to 2 items whose listener records the key and result of each delete of a
        // pushed-out item.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, isSuccess) -> deleted.add(key + " " + isSuccess));
        for (String key : new String[] {"a", "b", "c"}) {
            File file = new File(app.getCacheDir(), key);
            file.createNewFile();
            map.setItemPath(key, file.getPath());
            map.setItemFlag(key, true);
            // "a" is used again, so "b" is the least recently used when "c" comes.
            map.isCached("a");
        }
        // Trace: after "a" and "b", touching "a" leaves "b" as the oldest, so adding "c" goes past
        // 2 and pushes "b" out; its file delete runs in the background and reports true.
        Host.waitFor(() -> !deleted.isEmpty());

        assertEquals(List.of("b true"), deleted);
        assertFalse(map.isRegistered("b"));
        assertTrue(map.isCached("a") && map.isCached("c"));
        assertFalse(new File(app.getCacheDir(), "b").exists());
    }

    @SuppressWarnings("unchecked")
    private static CacheController bind(AudioCacheService service) {
        return ((ServiceBinder<CacheController>) service.onBind(new Intent())).getService();
    }

    /**
     * The action is the action prefix plus the given name, and the intent targets
     * AudioCacheService.
     */
    private Intent action(String action) {
        return new Intent("com.caldedex.kupujapuja.AudioCache.action." + action, null, app, AudioCacheService.class);
    }
}
