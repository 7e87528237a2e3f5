/*
 * Drives FileDownloader through intents like the ones AudioCacheService builds, against a
 * TestServer on the loopback address, and checks both the local broadcasts it sends and what ends
 * up in the download directory. setUp resets the LocalBroadcastManager, serves one audio and one
 * HTML resource, and records the downloader's five broadcast actions. Most tests pass intents
 * through run, which handles each on a fresh service and then drains the main looper so posted
 * broadcasts arrive. The cancel test instead runs onHandleIntent on a worker thread, so cancels
 * can arrive mid-transfer.
 */
package com.caldedex.kupujapuja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * FileDownloader started by intents as AudioCacheService starts it, against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The tests build extra keys and broadcast actions by appending names such as FROM_URI or
     * DOWNLOADED to these prefixes.
     */
    private static final String EXTRA = "com.caldedex.kupujapuja.extra.";
    private static final String BROADCAST = "com.caldedex.kupujapuja.FileDownloader.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A reproducible 100 KiB body, 102400 bytes; see bytes for the seeding.
     */
    private final byte[] song = bytes(100 * 1024);
    private TestServer server;
    private Broadcasts broadcasts;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Must come before Broadcasts is built, so the recorder registers with the manager
        // instance that getInstance returns from now on.
        Host.reset();
        server = new TestServer().serve("/music/song.mp3", "audio/mpeg", song)
                .serve("/page.html", "text/html; charset=utf-8", bytes(100));
        broadcasts = new Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED",
                BROADCAST + "ERROR", BROADCAST + "CANCELLED");
        dir = new File(app.getFilesDir(), "downloads");
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void downloadsIntoADirectoryWithProgress() throws Exception {
        // The caller extra is not a downloader key; the loop below requires every broadcast to
        // carry it back.
        run(download(server.url("/music/song.mp3"), dir.getPath()).putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putExtra("caller", "me"));

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.names());
        File file = new File(dir, "song.mp3");
        assertEquals(file.getAbsolutePath(), broadcasts.last().getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        // Index 1 is the only PROGRESS broadcast, so with a 102400-byte body both counters end at
        // 102400.
        Intent progress = broadcasts.received.get(1);
        assertEquals(song.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(song.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        for (Intent intent : broadcasts.received) {
            assertEquals("me", intent.getStringExtra("caller"));
        }
        // The ACCEPT_HEADER extra must reach the server as the request's Accept header.
        assertEquals("audio/*", server.accept);
    }

    @Test
    public void anExistingFileIsKeptWithoutOverwrite() throws Exception {
        File file = new File(dir, "song.mp3");
        // A one-byte marker file. With OVERWRITE false, the download reports DOWNLOADED at once,
        // without DOWNLOADING, and sends no request at all; the null accept below shows this.
        Files.write(file.toPath(), new byte[] {1});
        run(download(server.url("/music/song.mp3"), file.getPath()).putExtra(EXTRA + "OVERWRITE", false));

        assertEquals(Collections.singletonList("DOWNLOADED"), broadcasts.names());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(file.toPath()));
        assertNull(server.accept);
    }

    @Test
    public void failedTransfersEndInErrorAndLeaveNoFile() throws Exception {
        // Port 0 binds a free port, and closing the socket frees it again, so a later connection
        // to it finds nothing listening.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Three ways to fail: an HTML page rejected by UNACCEPTABLE_MIME_TYPES, a path the server
        // lacks, and a refused connection.
        String[] urls = {server.url("/page.html"), server.url("/missing.mp3"),
            "http://127.0.0.1:" + closedPort + "/song.mp3"};
        for (String url : urls) {
            run(download(url, new File(dir, "song.mp3").getPath()).putStringArrayListExtra(
                    EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html"))));
        }

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"),
                broadcasts.names());
        // Errors sit at indices 1, 3 and 5, because each run sends DOWNLOADING and then ERROR.
        assertTrue(broadcasts.received.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(broadcasts.received.get(3).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(urls[2], broadcasts.last().getStringExtra(EXTRA + "FROM_URI"));
        // None of the three failures leaves a file, partial or complete.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void aMissingUrlOrPathIsAnError() {
        // Missing FROM_URI, missing TO_PATH, then both missing; each gives ERROR alone, with no
        // DOWNLOADING first.
        run(download(null, dir.getPath()));
        run(download(server.url("/music/song.mp3"), null));
        run(new Intent(app, FileDownloader.class));

        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), broadcasts.names());
        assertEquals(app.getString(R.string.error_invalid_parameters),
                broadcasts.last().getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheTransferAtItsNextStep() throws Exception {
        byte[] big = bytes(3 * 1024 * 1024);
        // A 3 MiB body that the server holds after 2 * 1024 * 1024 + 1000 = 2098152 bytes until
        // released is counted down, so the transfer waits partway while the cancels arrive.
        server.serve("/big.mp3", "audio/mpeg", big).holdAfter = 2 * 1024 * 1024 + 1000;
        String url = server.url("/big.mp3");
        File file = new File(dir, "big.mp3");
        // TIMESTAMP 2000 dates this download; the cancels below are compared against it.
        Intent intent = download(url, file.getPath()).putExtra(EXTRA + "TIMESTAMP", 2000L);
        FileDownloader downloader = (FileDownloader) Host.create(intent).get();
        // onHandleIntent runs on its own thread, so this thread stays free to deliver cancels
        // through onStartCommand, as the main thread would.
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        // Waiting for PROGRESS makes sure the transfer has begun before any cancel is sent.
        Host.waitFor(() -> broadcasts.names().contains("PROGRESS"));

        // Another URL, or a request older than the download, cancels nothing.
        downloader.onStartCommand(cancel(server.url("/other.mp3"), 3000L), 0, 1);
        downloader.onStartCommand(cancel(url, 1000L), 0, 2);
        // A timestamp equal to the download's still cancels it.
        downloader.onStartCommand(cancel(url, 2000L), 0, 3);
        // Releasing the server lets the worker take its next step, where it stops.
        server.released.countDown();
        // Waits at most 10 seconds; Host.idle then delivers the broadcasts posted to the main
        // looper.
        worker.join(10000);
        Host.idle();

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "CANCELLED", "CANCELLED"), broadcasts.names());
        // The partly written file is removed, which leaves the directory empty.
        assertFalse(file.exists());
        assertEquals(0, dir.list().length);
    }

    @Test
    public void aCancelWithoutExtrasIsAnsweredOnlyAsACancel() throws Exception {
        Intent cancel = new Intent("com.caldedex.kupujapuja.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // onStartCommand is what answers a cancel; the test makes sure the queued handling adds
        // nothing more.
        Host.create(cancel).get().onStartCommand(cancel, 0, 1);
        // IntentService queues the cancel for onHandleIntent too, where it is no download.
        run(cancel);

        assertEquals(Collections.singletonList("CANCELLED"), broadcasts.names());
    }

    /**
     * A null url or path still puts the extra, just with a null value, which
     * aMissingUrlOrPathIsAnError relies on.
     */
    private Intent download(String url, String path) {
        return new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "TO_PATH", path);
    }

    private Intent cancel(String url, long timestamp) {
        return new Intent("com.caldedex.kupujapuja.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TIMESTAMP", timestamp);
    }

    /**
     * Handles the intent on a fresh service, then drains the main looper so broadcasts posted
     * there reach Broadcasts before the assertions.
     */
    private static void run(Intent intent) {
        Host.handle(intent);
        Host.idle();
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes the same on every run for a given size.
        new Random(size).nextBytes(bytes);
        return bytes;
    }
}
