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
public class Audioplayer_1606151917_d4bff1f970 extends Activity {

    private static final String PLAYLIST_FILE = "playlist.json";

    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean hasTrackInfo;

    private final List<String> titles = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private View infoView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
                Audioplayer_1606151917_d4bff1f970_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                        getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
                startService(new Intent("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.action.EXPAND", null,
                        context, Audioplayer_1606151917_d4bff1f970_PlaylistManager.class)
                        .putExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.FILES_RES_ID", R.array.track_files)
                        .putExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles)
                        .putExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILE)
                        .putExtra("com.valvoria.laguviavallenoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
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
                showTrackInfo(Audioplayer_1606151917_d4bff1f970_PlaylistManager.getCurrentPlaylist().tracks.get(position)));
        infoView = getLayoutInflater().inflate(R.layout.track_info, null);

        IntentFilter filter = new IntentFilter("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        if (Audioplayer_1606151917_d4bff1f970_PlaylistManager.getCurrentPlaylist() != null) {
            listTracks();
        } else {
            startService(Audioplayer_1606151917_d4bff1f970_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void listTracks() {
        titles.clear();
        for (AudioItem item : Audioplayer_1606151917_d4bff1f970_PlaylistManager.getCurrentPlaylist().tracks) {
            titles.add(item.title);
        }
        adapter.notifyDataSetChanged();
    }

    private void showTrackInfo(AudioItem item) {
        errorMessage = null;
        showDialog(3);
        new TrackInfoLoader(new Audioplayer_1606151917_d4bff1f970_ItemLoadListener16(this, item)) {
            @Override
            protected void onPostExecute(Void result) {
                if (errorMessage != null) {
                    runOnUiThread(new Audioplayer_1606151917_d4bff1f970_ErrorToastTask19(Audioplayer_1606151917_d4bff1f970.this));
                }
            }
        }.execute(item.path);
    }

    /**
     * Called off the main thread with the tags read.
     */
    void onItemLoaded(AudioItem item, TrackInfo info) {
        if (info.artist != null || info.album != null || info.genre != null) {
            runOnUiThread(() -> new Audioplayer_1606151917_d4bff1f970_TrackInfoListener17(this, item).onTrackInfo(info));
        } else {
            runOnUiThread(new Audioplayer_1606151917_d4bff1f970_TrackInfoTask18(this, item));
        }
    }

    void clearTrackInfo() {
        infoTitle = infoArtist = infoAlbum = infoGenre = infoComment = infoPath = "";
        hasTrackInfo = false;
        refreshTrackViews();
    }

    void refreshTrackViews() {
        ((TextView) infoView.findViewById(R.id.info_title)).setText(infoTitle);
        ((TextView) infoView.findViewById(R.id.info_artist)).setText(infoArtist);
        ((TextView) infoView.findViewById(R.id.info_album)).setText(infoAlbum);
        ((TextView) infoView.findViewById(R.id.info_genre)).setText(infoGenre);
        ((TextView) infoView.findViewById(R.id.info_comment)).setText(infoComment);
        ((TextView) infoView.findViewById(R.id.info_file)).setText(infoPath);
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
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }
}
