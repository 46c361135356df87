/*
 * Lists the track titles of the playlist manager's current playlist and shows a details dialog for
 * a tapped track. On start it lists an already current playlist or requests a load of
 * playlist.json. The receiver answers PLAYLIST_NOT_LOADED by making a newly built playlist current
 * and requesting EXPAND from the track resource arrays with saving, and answers LOADED or EXPANDED
 * by relisting. A tap shows dialog 3 and reads tags from the item's path through TrackInfoLoader;
 * the nested listener and tasks then fill the detail fields on the main thread and replace dialog
 * 3 with dialog 2 or an error toast.
 */
package com.valvoria.laguviavallenoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks of the current playlist, loading it or, when there is none saved, expanding and
 * saving it. Selecting a track shows its info in dialog 2, with dialog 3 shown while it is read.
 */
public class Audioplayer_1614005972_6845626974 extends Activity {

    private static final String PLAYLIST_FILE = "playlist.json";

    /**
     * Written only by ItemLoadListener.onError; onPostExecute shows the error toast when it is
     * non-null.
     */
    String lastErrorMessage;
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailComment;
    /**
     * Filled from AudioItem.fileName, so dialog 2 shows the name rather than the full path.
     */
    String detailFileName;
    /**
     * True from when dialog 2's details are filled until clearTrackInfo runs.
     */
    boolean showingDetails;

    private final List<String> titles = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Inflated once and reused: dialog 2 wraps this view, and refreshTrackViews rewrites its
     * texts.
     */
    private View detailView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action strings come from the manager's Action constants, the same ones the
            // filter in onCreate registers.
            if (Audioplayer_1614005972_6845626974_PlaylistManager.Action.PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // A freshly built playlist is made current first. The EXPAND intent names only the
                // resource arrays, the target file and that the result is saved after expanding.
                Audioplayer_1614005972_6845626974_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                        getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
                startService(new Intent(Audioplayer_1614005972_6845626974_PlaylistManager.Action.EXPAND, null,
                        context, Audioplayer_1614005972_6845626974_PlaylistManager.class)
                        .putExtra(Audioplayer_1614005972_6845626974_PlaylistManager.Extra.FILES_RES_ID, R.array.track_files)
                        .putExtra(Audioplayer_1614005972_6845626974_PlaylistManager.Extra.TITLES_RES_ID, R.array.track_titles)
                        .putExtra(Audioplayer_1614005972_6845626974_PlaylistManager.Extra.DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                        .putExtra(Audioplayer_1614005972_6845626974_PlaylistManager.Extra.TRACK_TYPES_RES_ID, R.array.track_types)
                        .putExtra(Audioplayer_1614005972_6845626974_PlaylistManager.Extra.FILENAME, PLAYLIST_FILE)
                        .putExtra(Audioplayer_1614005972_6845626974_PlaylistManager.Extra.SAVE_AFTER_EXPANDING, true));
            } else {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both end here, relisting from whatever
                // playlist is current.
                listTracks();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles);
        ListView trackList = findViewById(R.id.track_list);
        trackList.setAdapter(adapter);
        // Positions line up with tracks because listTracks adds one title per track in playlist
        // order.
        trackList.setOnItemClickListener((parent, view, position, id) ->
                showTrackInfo(Audioplayer_1614005972_6845626974_PlaylistManager.getCurrentPlaylist().tracks.get(position)));
        detailView = getLayoutInflater().inflate(R.layout.track_info, null);

        IntentFilter filter = new IntentFilter(Audioplayer_1614005972_6845626974_PlaylistManager.Action.PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1614005972_6845626974_PlaylistManager.Action.PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1614005972_6845626974_PlaylistManager.Action.PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any load is requested, so even a quick reply from the service is
        // received.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        if (Audioplayer_1614005972_6845626974_PlaylistManager.getCurrentPlaylist() != null) {
            listTracks();
        } else {
            // The manager's createLoadIntent builds the load request, and its result arrives as
            // one of the broadcasts above.
            startService(Audioplayer_1614005972_6845626974_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void listTracks() {
        // Clearing first keeps a second LOADED or EXPANDED broadcast from appending duplicate
        // titles.
        titles.clear();
        for (AudioItem item : Audioplayer_1614005972_6845626974_PlaylistManager.getCurrentPlaylist().tracks) {
            titles.add(item.title);
        }
        adapter.notifyDataSetChanged();
    }

    private void showTrackInfo(AudioItem item) {
        // Reset on each tap so only an error from this load can lead to the toast.
        lastErrorMessage = null;
        showDialog(3);
        // The anonymous subclass only adds the error check after loading; results reach the
        // activity through ItemLoadListener.
        new TrackInfoLoader(new ItemLoadListener(this, item)) {
            @Override
            protected void onPostExecute(Void result) {
                if (lastErrorMessage != null) {
                    runOnUiThread(new ErrorToastTask(Audioplayer_1614005972_6845626974.this));
                }
            }
        }.execute(item.path);
    }

    /**
     * Called off the main thread with the tags read.
     */
    void onItemLoaded(AudioItem item, TrackInfo info) {
        // Any non-null artist, album or genre selects the full details; otherwise only the title
        // and file name are shown. Both paths are posted to the main thread, since this method
        // runs off it.
        if (info.artist != null || info.album != null || info.genre != null) {
            runOnUiThread(() -> new ShowTrackInfoListener(this, item).onTrackInfo(info));
        } else {
            runOnUiThread(new ShowItemInfoTask(this, item));
        }
    }

    void clearTrackInfo() {
        // Resets every detail to an empty string and updates the views immediately, so no earlier
        // track's values stay visible.
        detailTitle = detailArtist = detailAlbum = detailGenre = detailComment = detailFileName = "";
        showingDetails = false;
        refreshTrackViews();
    }

    void refreshTrackViews() {
        ((TextView) detailView.findViewById(R.id.info_title)).setText(detailTitle);
        ((TextView) detailView.findViewById(R.id.info_artist)).setText(detailArtist);
        ((TextView) detailView.findViewById(R.id.info_album)).setText(detailAlbum);
        ((TextView) detailView.findViewById(R.id.info_genre)).setText(detailGenre);
        ((TextView) detailView.findViewById(R.id.info_comment)).setText(detailComment);
        ((TextView) detailView.findViewById(R.id.info_file)).setText(detailFileName);
    }

    void notifyTrackChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created here once per id and then reused. removeDialog(3) discards
        // the progress dialog so each tap gets a new one, while dialog 2 keeps wrapping
        // detailView.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(detailView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Track info listener for one item. Only onLoaded passes the result on to the player.
     */
    static final class ItemLoadListener
        implements TrackInfoLoader.Listener
    {
        final Audioplayer_1614005972_6845626974 player;
        final AudioItem item;

        ItemLoadListener(Audioplayer_1614005972_6845626974 player, AudioItem item)
        {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackInfo info)
        {
            this.player.onItemLoaded(this.item, info);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only codes -1 and -3 record the message; any other error code is ignored.
            if ((code == -3) || (code == -1)) {
                // Read after loading by showTrackInfo's onPostExecute.
                this.player.lastErrorMessage = message;
            }
        }
    }

    /**
     * When details arrive, hides dialog 3, fills the detail fields and shows dialog 2.
     */
    static final class ShowTrackInfoListener
        implements TrackInfoListener
    {
        final Audioplayer_1614005972_6845626974 player;
        final AudioItem item;

        ShowTrackInfoListener(Audioplayer_1614005972_6845626974 player, AudioItem item)
        {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo details)
        {
            // Reached on the main thread through runOnUiThread in onItemLoaded.
            this.player.removeDialog(3);
            this.player.clearTrackInfo();
            // Title and file name always come from the item. Null details leave artist, album and genre
            // empty, and the comment is always cleared.
            this.player.detailTitle = this.item.title;
            if (details != null)
            {
                // Copied as read; one of these can be null when only another tag was found, since
                // onItemLoaded needs just one to be non-null.
                this.player.detailArtist = details.artist;
                this.player.detailAlbum = details.album;
                this.player.detailGenre = details.genre;
            }
            else
            {
                this.player.detailArtist = "";
                this.player.detailAlbum = "";
                this.player.detailGenre = "";
            }
            this.player.detailComment = "";
            this.player.detailFileName = this.item.fileName;
            this.player.refreshTrackViews();
            this.player.showingDetails = true;
            // Unlike ShowItemInfoTask, notifyTrackChanged here runs after the detail fields and
            // showingDetails are set.
            this.player.notifyTrackChanged();
            this.player.showDialog(2);
        }
    }

    /**
     * Fallback when details cannot be read: dialog 2 shows only the item's title and file name.
     */
    static final class ShowItemInfoTask
        implements Runnable
    {
        final Audioplayer_1614005972_6845626974 player;
        final AudioItem item;

        ShowItemInfoTask(Audioplayer_1614005972_6845626974 player, AudioItem item)
        {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Posted from onItemLoaded when artist, album and genre were all null.
            this.player.removeDialog(3);
            this.player.clearTrackInfo();
            // Here notifyTrackChanged runs before the detail fields are set, the reverse of the
            // order in ShowTrackInfoListener.
            this.player.notifyTrackChanged();
            this.player.detailTitle = this.item.title;
            this.player.detailArtist = "";
            this.player.detailAlbum = "";
            this.player.detailGenre = "";
            this.player.detailComment = "";
            this.player.detailFileName = this.item.fileName;
            this.player.refreshTrackViews();
            this.player.showingDetails = true;
            this.player.showDialog(2);
        }
    }

    /**
     * Hides dialog 3 and tells the user that track info could not be read.
     */
    static final class ErrorToastTask
        implements Runnable
    {
        final Audioplayer_1614005972_6845626974 player;

        ErrorToastTask(Audioplayer_1614005972_6845626974 player)
        {
            this.player = player;
        }

        @Override
        public final void run()
        {
            // Runs only when lastErrorMessage was non-null after loading; dialog 2 is not shown.
            this.player.removeDialog(3);
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
