/*
 * Holds a playlist in public fields and nests two jobs that produce one: PlaylistLoader moves it
 * to and from a JSON file in the app's private files, and PlaylistExpander builds it from parallel
 * arrays. Both extend Job, whose volatile state lets another thread set CANCELLED while the work
 * runs; the work checks it between steps and returns early. State runs PENDING, RUNNING, then
 * FINISHED or FAILED, and PlaylistLoader's write never checks for a cancel.
 */
package com.valvoria.laguviavallenoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and metadata, and its tracks.
 */
public class Playlist {

    public String id;
    public String title;
    public String description;
    public String artwork;
    public String subtitle;
    public String category;
    public List<AudioItem> tracks = new ArrayList<>();

    /**
     * A job that another thread may cancel by setting state to CANCELLED.
     */
    public static class Job {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set on another thread is seen at the worker's next check.
         */
        public volatile State state = State.PENDING;

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Reads a playlist file from the app's files directory, or writes one. The file is a JSON
     * object holding the playlist, its tracks and the time it was written.
     */
    public static class PlaylistLoader extends Job {

        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null until a read finishes unless given to the constructor; write dereferences it, so it
         * must be set before write.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is absent, IOException when it cannot be
         * read. A cancel during the read leaves no playlist.
         */
        public void read(Context context, String filename) throws IOException {
            // A job cancelled before it starts touches no file and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            // openFileInput resolves the name in the app's private files directory; an absent
            // file's FileNotFoundException goes through the IOException branch and marks FAILED.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // A cancel returns with state CANCELLED and the stored playlist untouched;
                    // try-with-resources still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                // Decoded only once all bytes are in, so a multi-byte UTF-8 character split across
                // two reads stays whole.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Built in a local and published only at the end, so a failure or cancel never
                // leaves a half-read playlist visible.
                Playlist read = new Playlist();
                // A key that write left out because its value was null reads back as null through
                // the fallback.
                read.id = json.optString("id", null);
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                read.artwork = json.optString("artwork", null);
                read.subtitle = json.optString("subtitle", null);
                read.category = json.optString("category", null);
                // A missing tracks array or a non-object entry throws JSONException, which ends as
                // IOException with state FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = track.optString("title", null);
                    item.fileName = track.optString("fileName", null);
                    item.path = track.optString("path", null);
                    item.description = track.optString("description", null);
                    item.type = track.optString("type", null);
                    read.tracks.add(item);
                }
                // A missing timestamp fails the read before anything is published.
                timestamp = json.getLong("timestamp");
                playlist = read;
                state = State.FINISHED;
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException with the JSONException as cause, so
                // callers catch one type.
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * The last playlist read or the one given to the constructor; null after a failed or
         * cancelled first read.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE truncates the file on open, so a failure while writing leaves it
            // incomplete.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // Android's JSONObject.put drops a key whose value is null, so null fields are
                    // simply absent from the file.
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("fileName", item.fileName)
                            .put("path", item.path)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                // Stamped with the write time, which read hands back in timestamp.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("subtitle", playlist.subtitle)
                        .put("category", playlist.category)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from arrays of track fields. A cancel stops addTracks.
     */
    public static class PlaylistExpander extends Job {

        public String description;
        public String artwork;
        public String subtitle;
        public String category;
        /**
         * One instance for the expander's life, so build returns the same object each time.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * Adds one track per entry of files: its path, the file name at the end of that path, and
         * the title, description and type at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            for (int i = 0; i < files.length; i++) {
                // Tracks added before a cancel stay in the playlist.
                if (isCancelled()) {
                    return this;
                }
                AudioItem item = new AudioItem();
                item.path = files[i];
                item.fileName = new File(files[i]).getName();
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = trackTypes[i];
                playlist.tracks.add(item);
            }
            state = State.FINISHED;
            return this;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /**
         * Copies the public metadata at call time, so set it first; build ignores state, so a
         * cancelled expander still yields the tracks added so far.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.subtitle = subtitle;
            playlist.category = category;
            return playlist;
        }
    }
}
