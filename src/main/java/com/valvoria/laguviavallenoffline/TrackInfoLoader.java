/*
 * Uses MediaMetadataRetriever inside doInBackground and calls the listener from there, so on the
 * background thread rather than the main one; onPostExecute is not overridden and the task's
 * result is null. Only paths[0] is read, and the retriever is released on every exit.
 */
package com.valvoria.laguviavallenoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of the track file at the given path off the main thread, and answers the
 * listener there: onLoaded with the tags read, or onError with -1 when the file cannot be opened
 * and -3 when its tags cannot be read.
 */
public class TrackInfoLoader extends AsyncTask<String, Void, Void> {

    public interface Listener {

        void onLoaded(TrackInfo info);

        void onError(String message, int code);
    }

    private final Listener listener;

    public TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // paths[0] is inside the try, so a call with no path throws
                // ArrayIndexOutOfBoundsException, a RuntimeException, and reports -1 like a bad
                // path.
                retriever.setDataSource(paths[0]);
            } catch (RuntimeException e) {
                listener.onError(e.toString(), -1);
                return null;
            }
            TrackInfo info = new TrackInfo();
            try {
                // extractMetadata gives null for an absent tag, which is not an error.
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            } catch (RuntimeException e) {
                listener.onError(e.toString(), -3);
                return null;
            }
            // Reached only when all three reads succeeded.
            listener.onLoaded(info);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
