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

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks of the current playlist, loading it or, when there is none saved, expanding and
 * saving it. Selecting a track shows its info in dialog 2, with dialog 3 shown while it is read.
 */
public class Audioplayer_1614005972_6845626974 extends Activity {

    private static final String PLAYLIST_FILE = "playlist.json";

    String lastErrorMessage;
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailComment;
    String detailFileName;
    boolean showingDetails;

    private final List<String> titles = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private View detailView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1614005972_6845626974_PlaylistManager.Action.PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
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
        trackList.setOnItemClickListener((parent, view, position, id) ->
                showTrackInfo(Audioplayer_1614005972_6845626974_PlaylistManager.getCurrentPlaylist().tracks.get(position)));
        detailView = getLayoutInflater().inflate(R.layout.track_info, null);

        IntentFilter filter = new IntentFilter(Audioplayer_1614005972_6845626974_PlaylistManager.Action.PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1614005972_6845626974_PlaylistManager.Action.PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1614005972_6845626974_PlaylistManager.Action.PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        if (Audioplayer_1614005972_6845626974_PlaylistManager.getCurrentPlaylist() != null) {
            listTracks();
        } else {
            startService(Audioplayer_1614005972_6845626974_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void listTracks() {
        titles.clear();
        for (AudioItem item : Audioplayer_1614005972_6845626974_PlaylistManager.getCurrentPlaylist().tracks) {
            titles.add(item.title);
        }
        adapter.notifyDataSetChanged();
    }

    private void showTrackInfo(AudioItem item) {
        lastErrorMessage = null;
        showDialog(3);
        new TrackInfoLoader(new Audioplayer_1614005972_6845626974$16(this, item)) {
            @Override
            protected void onPostExecute(Void result) {
                if (lastErrorMessage != null) {
                    runOnUiThread(new Audioplayer_1614005972_6845626974$19(Audioplayer_1614005972_6845626974.this));
                }
            }
        }.execute(item.path);
    }

    /**
     * Called off the main thread with the tags read.
     */
    void onItemLoaded(AudioItem item, TrackInfo info) {
        if (info.artist != null || info.album != null || info.genre != null) {
            runOnUiThread(() -> new Audioplayer_1614005972_6845626974$17(this, item).onTrackInfo(info));
        } else {
            runOnUiThread(new Audioplayer_1614005972_6845626974$18(this, item));
        }
    }

    void clearTrackInfo() {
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
}
