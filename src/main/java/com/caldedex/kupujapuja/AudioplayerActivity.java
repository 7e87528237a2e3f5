/*
 * On create, the screen registers a local receiver for its manager's three playlist broadcasts and
 * then starts the load. NOT_LOADED creates an empty current playlist and starts an expand; LOADED
 * or EXPANDED refills the list. Tapping a track cancels any earlier fetch, shows dialog 3 and
 * fetches the audio into a fresh cache file. handleTrackResult then reads ID3 tags on the fetch
 * thread and posts an overridable callback to the main thread. That callback fills the fields that
 * showTrackInfo copies into dialog 2.
 */
package com.caldedex.kupujapuja;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: lists the tracks of its playlist, and shows the info of a chosen track
 * (dialog 2) once its audio is fetched (dialog 3 while waiting). The playlist comes from its
 * PlaylistManager: the saved playlist file, or when that is not loaded, a playlist expanded from
 * the screen's string arrays and then saved. The other two player screens extend this one with
 * their own manager, arrays, track fields and callbacks.
 */
public class AudioplayerActivity extends Activity {
    /**
     * The private file name of this screen's saved playlist, used by both load and expand.
     */
    static final String PLAYLIST_FILE = "audioplayer.playlist";

    /**
     * Read by showTrackInfo each time dialog 2 is prepared.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    boolean trackInfoVisible;
    String trackInfoError;

    /**
     * The fetch of the chosen track's audio.
     */
    private AudioFetcher pendingTrackTask;

    /**
     * The adapter's backing list, changed only by showPlaylist, which runs on the main thread from
     * a local broadcast and calls notifyDataSetChanged afterwards.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private RecyclerView trackList;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are broadcastPrefix() plus a suffix, so the suffix tells the outcome; LOADED
            // and EXPANDED both fall to the else branch.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // Expanding needs a playlist to start from.
                setCurrentPlaylist(new Playlist(getLocalClassName(), getTitle().toString()));
                startService(expandIntent());
            } else {
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(broadcastPrefix() + broadcast);
        }
        // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The load starts only after the receiver is registered, so its answer cannot arrive
        // before there is anything to hear it.
        startService(loadIntent());
    }

    @Override
    protected void onDestroy() {
        // Stops further playlist broadcasts, and sets the pending fetch's cancel flag so it stops
        // reporting.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        removePendingTrackItemTask();
        super.onDestroy();
    }

    // This screen's playlist service, file and arrays.

    Intent loadIntent() {
        // Each subclass overrides this and the hooks below with its own manager, file and arrays;
        // the rest of the screen calls only the hooks.
        return PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    Intent expandIntent() {
        return expandIntent(new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class),
                PLAYLIST_FILE, R.array.audioplayer_files, R.array.audioplayer_titles,
                R.array.audioplayer_descriptions, R.array.audioplayer_track_types);
    }

    String broadcastPrefix() {
        return PlaylistManager.getPrefsPrefix() + "broadcast.";
    }

    Playlist getCurrentPlaylist() {
        return PlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The four playlist services read the same extras.
     */
    final Intent expandIntent(Intent intent, String filename, int filesResId, int titlesResId,
                              int descriptionsResId, int trackTypesResId) {
        // EXTRA_SAVE_AFTER_EXPANDING is always set to true here.
        return intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, filesResId)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, titlesResId)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, trackTypesResId)
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    // This screen's track-info callbacks.

    AudioFetcher.FetchListener fetchListener(AudioItem item) {
        // These four factories let a subclass swap in callbacks that write its own fields.
        return new TrackFetchListener(this, item);
    }

    TrackInfoListener trackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    Runnable noTrackInfoRunnable(AudioItem item) {
        return new ShowTrackDialogRunnable(this, item);
    }

    Runnable trackErrorRunnable() {
        return new ShowTrackErrorRunnable(this);
    }

    void showTrackInfo(AlertDialog dialog) {
        // Called on every showDialog(2) through onPrepareDialog, so the dialog always shows the
        // latest fields.
        dialog.setTitle(trackTitle);
        dialog.setMessage(getString(R.string.track_info, trackArtist, trackAlbum, trackYear,
                trackComment, trackUrl));
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            // files, titles and descriptions are parallel arrays read at the same index; the
            // length of files sets the count.
            for (int i = 0; i < playlist.files.length; i++) {
                tracks.add(new AudioItem(playlist.titles[i], playlist.files[i], playlist.descriptions[i]));
            }
        }
        adapter.notifyDataSetChanged();
    }

    void onTrackChosen(AudioItem item) {
        // Only one fetch is pending at a time: the earlier one is cancelled first, so its result
        // is dropped.
        removePendingTrackItemTask();
        showDialog(3);
        // A new name per fetch, taken from System.nanoTime, keeps two fetches from writing the
        // same file.
        pendingTrackTask = new AudioFetcher(new File(getCacheDir(), "track-" + System.nanoTime()),
                fetchListener(item));
        pendingTrackTask.fetch(item.url);
    }

    /**
     * Runs on the fetching thread: reads the tags of the fetched audio, then shows them on the
     * main thread; audio without tags shows the item's own data, and a failed fetch a message.
     */
    void handleTrackResult(AudioItem item, AudioResult result) {
        // A null file means the fetch failed, and only the error toast is posted.
        if (result == null || result.file == null) {
            runOnUiThread(trackErrorRunnable());
            return;
        }
        // Tags are read on the fetch thread, off the main thread. The file is deleted right after,
        // whether or not tags were found.
        final TrackInfo trackInfo = readTags(result.file);
        result.file.delete();
        if (trackInfo == null) {
            // Every branch posts to runOnUiThread, so dialog and field work happen on the main
            // thread.
            runOnUiThread(noTrackInfoRunnable(item));
        } else {
            final TrackInfoListener listener = trackInfoListener(item);
            runOnUiThread(() -> listener.onTrackInfo(trackInfo));
        }
    }

    /**
     * Null when the audio has no ID3 tags, or is no MP3 audio.
     */
    private static TrackInfo readTags(File file) {
        try {
            Mp3File mp3File = new Mp3File(file.getPath());
            // An ID3v2 tag is preferred. In mp3agic, ID3v2 extends ID3v1, so either tag fits the
            // ID3v1 variable.
            ID3v1 tag = mp3File.hasId3v2Tag() ? mp3File.getId3v2Tag() : mp3File.getId3v1Tag();
            if (tag == null) {
                return null;
            }
            TrackInfo trackInfo = new TrackInfo();
            // text() turns a missing tag value into an empty string, so the fields are never null.
            trackInfo.artist = text(tag.getArtist());
            trackInfo.album = text(tag.getAlbum());
            trackInfo.year = text(tag.getYear());
            trackInfo.genre = text(tag.getGenreDescription());
            return trackInfo;
        } catch (IOException | UnsupportedTagException | InvalidDataException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String text(String tag) {
        return tag == null ? "" : tag;
    }

    /**
     * Stops and drops the fetch of the chosen track, if any.
     */
    void removePendingTrackItemTask() {
        // The fetch thread is not interrupted; cancel only sets its flag.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel();
            pendingTrackTask = null;
        }
    }

    /**
     * The volume keys set the volume of the music stream, which plays the tracks.
     */
    void setupTrackMedia() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Fades the track list in behind the track's info.
     */
    void startTrackInfoAnimation() {
        trackList.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress dialog shown while fetching; dialog 2 is the info dialog. The
        // callbacks' removeDialog(3) makes dialog 3 be rebuilt on each tap.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getText(R.string.fetching_track_info));
            return dialog;
        }
        if (id == 2) {
            // Title and message are set, so that onPrepareDialog can change them.
            return new AlertDialog.Builder(this).setTitle("").setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onCreateDialog runs once per dialog, but onPrepareDialog runs on every showDialog(2), so
        // the text is set here.
        if (id == 2) {
            showTrackInfo((AlertDialog) dialog);
        }
    }

    /**
     * Binds each AudioItem to a two-line platform row, with the title above the description; a tap
     * starts that track's fetch.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(
                    android.R.layout.simple_list_item_2, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
            // item is a fresh final for each bind, so a recycled row's click listener always
            // refers to its current item.
            holder.itemView.setOnClickListener(view -> onTrackChosen(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
