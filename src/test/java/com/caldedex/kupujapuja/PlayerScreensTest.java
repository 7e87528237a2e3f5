/*
 * Runs the same checks against AudioplayerActivity and two subclasses. Each row gives the screen's
 * playlist file, its title array resource, the tag line expected third, and the name of the field
 * that holds the last fetch error. setUp saves a four-track playlist whose URLs point at a
 * TestServer: an MP3 with an ID3v1 tag, the same frames untagged, a path the server lacks, and a
 * 40-byte body. open builds the activity and runs Host.run so the services it starts finish. Track
 * clicks fetch on another thread, so the assertions wait for dialogs or toasts through
 * Host.waitFor.
 */
package com.caldedex.kupujapuja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each player screen from its start: it lists its playlist, and shows a chosen track's tags,
 * fetched from a server on 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {

    /**
     * {0} names each run after its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The base screen shows the tag's year as its third line; the two others show a genre
        // line.
        return Arrays.asList(new Object[][] {
            {AudioplayerActivity.class, AudioplayerActivity.PLAYLIST_FILE, R.array.audioplayer_titles,
                "Year: 2001", "trackInfoError"},
            {Audioplayer_1609734286_368752eb17.class, Audioplayer_1609734286_368752eb17.PLAYLIST_FILE,
                R.array.audioplayer_368752eb17_titles, "Genre: Jazz", "fetchErrorMessage"},
            {Audioplayer_1609734286_372d1373a1.class, Audioplayer_1609734286_372d1373a1.PLAYLIST_FILE,
                R.array.audioplayer_372d1373a1_titles, "Genre: Jazz", "lastError"},
        });
    }

    private final Class<? extends AudioplayerActivity> screen;
    private final String playlistFile;
    private final int titlesResId;
    /**
     * The line expected after the Artist and Album lines in the track dialog.
     */
    private final String thirdTag;
    /**
     * Read with getDeclaredField and no setAccessible, so the field must not be private.
     */
    private final String errorField;
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;

    public PlayerScreensTest(Class<? extends AudioplayerActivity> screen, String playlistFile, int titlesResId,
                             String thirdTag, String errorField) {
        this.screen = screen;
        this.playlistFile = playlistFile;
        this.titlesResId = titlesResId;
        this.thirdTag = thirdTag;
        this.errorField = errorField;
    }

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = new TestServer().serve("/tagged.mp3", "audio/mpeg", mp3(true))
                .serve("/plain.mp3", "audio/mpeg", mp3(false))
                .serve("/short.mp3", "audio/mpeg", new byte[40]);
        Playlist playlist = new Playlist("test", "Test");
        // The order matters: the click tests pick rows 0 to 3 by position.
        playlist.files = new String[] {server.url("/tagged.mp3"), server.url("/plain.mp3"), server.url("/gone.mp3"),
            server.url("/short.mp3")};
        playlist.titles = new String[] {"Tagged", "Plain", "Gone", "Short"};
        playlist.descriptions = new String[] {"with tags", "without tags", "not there", "40 bytes"};
        playlist.types = new String[] {"audio/mpeg", "audio/mpeg", "audio/mpeg", "audio/mpeg"};
        // Saved under the screen's own file name, so open finds it and does not build from the
        // arrays.
        new Playlist.PlaylistLoader(playlist).save(app, playlistFile);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void listsItsSavedPlaylist() {
        assertEquals(Arrays.asList("Tagged", "with tags", "Plain", "without tags", "Gone", "not there",
                "Short", "40 bytes"),
                texts(list(open())));
    }

    @Test
    public void withoutASavedPlaylistExpandsItsArraysAndSavesThem() {
        // Without the file, the screen falls back to its resource arrays and writes the file
        // itself.
        app.deleteFile(playlistFile);
        List<String> shown = texts(list(open()));

        List<String> titles = new ArrayList<>();
        // texts gives a title and then a description for each row, so the titles are at the even
        // indices.
        for (int i = 0; i < shown.size(); i += 2) {
            titles.add(shown.get(i));
        }
        assertEquals(Arrays.asList(app.getResources().getStringArray(titlesResId)), titles);
        assertTrue(app.getFileStreamPath(playlistFile).exists());
    }

    @Test
    public void choosingATrackShowsItsTags() throws Exception {
        AudioplayerActivity activity = open();
        list(activity).getChildAt(0).performClick();
        // The ProgressDialog is up at once, while the fetch runs elsewhere.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        AlertDialog dialog = trackInfoDialog();
        assertEquals("Tagged", shadowOf(dialog).getTitle());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message is also the assertion text, so a failure shows the dialog as it was.
        assertTrue(message, message.contains("Artist: Tester\nAlbum: Test Album\n" + thirdTag));
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    }

    @Test
    public void audioWithoutTagsShowsTheTrackAlone() throws Exception {
        choosingShowsTheTrackAlone(1, "Plain");
    }

    @Test
    public void audioTooShortForMp3ShowsTheTrackAlone() throws Exception {
        // 40 bytes is shorter than one 417-byte frame and shorter than a 128-byte tag.
        choosingShowsTheTrackAlone(3, "Short");
    }

    private void choosingShowsTheTrackAlone(int position, String title) throws Exception {
        list(open()).getChildAt(position).performClick();

        AlertDialog dialog = trackInfoDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Empty artist and album lines come instead of an error toast.
        assertTrue(message, message.startsWith("Artist: \nAlbum: \n"));
    }

    @Test
    public void aTrackThatCanNotBeFetchedShowsTheToastAndKeepsTheError() throws Exception {
        AudioplayerActivity activity = open();
        list(activity).getChildAt(2).performClick();

        // The server lacks /gone.mp3, so the fetch fails; the 404 must appear in the kept error.
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Read from the activity itself, for the declared field this row names.
        String error = (String) screen.getDeclaredField(errorField).get(activity);
        assertTrue(error, error.contains("404"));

        // Only the download (-1) and URL (-3) errors keep their message.
        AudioFetcher.FetchListener listener = activity.fetchListener(new AudioItem("Bad", "ftp://bad", ""));
        listener.onError("bad URL", AudioFetcher.ERROR_URL);
        listener.onError("other", -2);
        assertEquals("bad URL", screen.getDeclaredField(errorField).get(activity));
    }

    private AudioplayerActivity open() {
        // setup takes the activity through create, start, resume and visible; Host.run then
        // handles the services started along the way.
        AudioplayerActivity activity = Robolectric.buildActivity(screen).setup().get();
        Host.run();
        return activity;
    }

    private static ViewGroup list(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.track_list);
    }

    private static AlertDialog trackInfoDialog() throws InterruptedException {
        Host.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Skips past the ProgressDialog until the latest dialog is a different one that is
            // showing.
            return dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> texts(View view) {
        // Collects text depth-first, so the order follows the views' layout order.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each), with an ID3v1 tag or none.
     */
    private static byte[] mp3(boolean tagged) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Forty frames of 417 bytes, since 144 * 128000 / 44100 = 417.96 rounds down; only the
        // three header bytes are set, and the rest stay zero.
        for (int i = 0; i < 40; i++) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            out.write(frame);
        }
        if (tagged) {
            byte[] tag = new byte[128];
            // Each pair is a text and its byte offset in the 128-byte ID3v1 block: the header at
            // 0, the title, artist and album fields at 3, 33 and 63, and the year at 93.
            String[][] fields = {{"TAG", "0"}, {"Tagged", "3"}, {"Tester", "33"}, {"Test Album", "63"},
                {"2001", "93"}};
            for (String[] field : fields) {
                byte[] text = field[0].getBytes("ISO-8859-1");
                // A text shorter than its field leaves the rest of the field as zero padding.
                System.arraycopy(text, 0, tag, Integer.parseInt(field[1]), text.length);
            }
            // The last byte is the ID3v1 genre index; the standard list gives Jazz for 8, which
            // two of the screens expect.
            tag[127] = 8;
            out.write(tag);
        }
        return out.toByteArray();
    }
}
