/*
 * Shows the current playlist's track titles and, for a tapped track, a dialog of its tags. On
 * start it lists tracks from the playlist manager's current playlist or asks the manager to load
 * playlist.json. A NOT_LOADED broadcast makes it build a fresh playlist and request that it be
 * expanded from resource arrays and saved, while LOADED or EXPANDED broadcasts refresh the list. A
 * tap shows dialog 3 and reads tags through TrackInfoLoader on the item's path; the nested
 * listener and tasks then fill the info fields, update infoView and swap dialog 3 for dialog 2 or
 * an error toast.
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
public class Audioplayer_1606151917_d4bff1f970 extends Activity {

    private static final String PLAYLIST_FILE = "playlist.json";

    /**
     * Set only by ItemLoadListener.onError, and read after loading to decide whether to show the
     * error toast.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Set true once dialog 2's fields are filled, and false when they are cleared.
     */
    boolean hasTrackInfo;

    /**
     * Backs the list adapter; its order matches the current playlist's tracks, so a list position
     * indexes the tracks directly.
     */
    private final List<String> titles = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private View infoView;

    /**
     * Handles the three playlist manager broadcasts registered in onCreate. Any action other than
     * NOT_LOADED is taken to mean a playlist is now current, and it refreshes the list.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
                // A new playlist built from the id and title strings becomes current before EXPAND
                // is requested. The request itself carries only the resource array ids, the file
                // name and the save flag.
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
        // Inflated once with no parent; dialog 2 shows this same view, and refreshTrackViews
        // updates its text in place.
        infoView = getLayoutInflater().inflate(R.layout.track_info, null);

        IntentFilter filter = new IntentFilter("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before the load is started means a broadcast sent as soon as the service
        // finishes is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // A playlist the manager already holds is listed at once, with no service round trip.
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
        // Cleared and refilled each time, so repeated LOADED or EXPANDED broadcasts do not
        // duplicate titles.
        titles.clear();
        for (AudioItem item : Audioplayer_1606151917_d4bff1f970_PlaylistManager.getCurrentPlaylist().tracks) {
            titles.add(item.title);
        }
        adapter.notifyDataSetChanged();
    }

    private void showTrackInfo(AudioItem item) {
        // Cleared first so an error from an earlier track cannot trigger a toast for this one.
        errorMessage = null;
        showDialog(3);
        new TrackInfoLoader(new ItemLoadListener(this, item)) {
            @Override
            protected void onPostExecute(Void result) {
                // A non-null message here means onError was called with code -1 or -3; the toast
                // task then replaces dialog 3.
                if (errorMessage != null) {
                    runOnUiThread(new ErrorToastTask(Audioplayer_1606151917_d4bff1f970.this));
                }
            }
        }.execute(item.path);
    }

    /**
     * Called off the main thread with the tags read.
     */
    void onItemLoaded(AudioItem item, TrackInfo info) {
        // Any one of artist, album or genre being non-null selects ShowTrackInfoListener; with all
        // three null, ShowItemInfoTask shows only the title and path. Both are posted with
        // runOnUiThread because dialogs and views must be touched on the main thread.
        if (info.artist != null || info.album != null || info.genre != null) {
            runOnUiThread(() -> new ShowTrackInfoListener(this, item).onTrackInfo(info));
        } else {
            runOnUiThread(new ShowItemInfoTask(this, item));
        }
    }

    void clearTrackInfo() {
        // Every field becomes an empty string, never null, and refreshTrackViews pushes the blanks
        // to the views at once.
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
        // showDialog creates each id once through this method and then reuses it; removeDialog(3)
        // discards the progress dialog so the next tap builds a fresh one. Dialog 2 is built once
        // around infoView, whose texts are refreshed before each show.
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

    /**
     * Routes TrackInfoLoader callbacks for one item back to the activity. A result goes to
     * onItemLoaded, and an error may set errorMessage for showTrackInfo's onPostExecute to act on.
     */
    static final class ItemLoadListener
        implements TrackInfoLoader.Listener
    {
        final Audioplayer_1606151917_d4bff1f970 activity;
        final AudioItem item;

        ItemLoadListener(Audioplayer_1606151917_d4bff1f970 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackInfo data)
        {
            this.activity.onItemLoaded(this.item, data);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only codes -3 and -1 store the message on the activity; every other code is dropped without
            // effect.
            if ((code == -3) || (code == -1))
            {
                this.activity.errorMessage = message;
            }
        }
    }

    /**
     * Fills dialog 2 from the tags read for one item and swaps dialog 3 for it; it runs on the
     * main thread.
     */
    static final class ShowTrackInfoListener
        implements TrackInfoListener
    {
        final Audioplayer_1606151917_d4bff1f970 activity;
        final AudioItem item;

        ShowTrackInfoListener(Audioplayer_1606151917_d4bff1f970 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed before dialog 2 is shown. Title and path always come from the item.
            this.activity.removeDialog(3);
            this.activity.clearTrackInfo();
            this.activity.infoTitle = this.item.title;
            // A null trackInfo blanks artist, album and genre instead of leaving earlier values.
            if (trackInfo != null)
            {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoGenre = trackInfo.genre;
            }
            else
            {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            this.activity.refreshTrackViews();
            this.activity.hasTrackInfo = true;
            // Runs after the fields and hasTrackInfo are set; the titles themselves are unchanged,
            // so the list only redraws.
            this.activity.notifyTrackChanged();
            this.activity.showDialog(2);
        }
    }

    /**
     * Runs on the main thread when artist, album and genre were all null.
     */
    static final class ShowItemInfoTask
        implements Runnable
    {
        final Audioplayer_1606151917_d4bff1f970 activity;
        final AudioItem item;

        ShowItemInfoTask(Audioplayer_1606151917_d4bff1f970 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Same result as ShowTrackInfoListener with null track info. The difference is that
            // notifyTrackChanged() runs before the info fields are filled in.
            this.activity.removeDialog(3);
            this.activity.clearTrackInfo();
            this.activity.notifyTrackChanged();
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            this.activity.refreshTrackViews();
            this.activity.hasTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Posted from onPostExecute once loading has recorded an error message.
     */
    static final class ErrorToastTask
        implements Runnable
    {
        final Audioplayer_1606151917_d4bff1f970 activity;

        ErrorToastTask(Audioplayer_1606151917_d4bff1f970 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            // Dialog 3 is removed as on success, but a long toast is shown instead of dialog 2.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
