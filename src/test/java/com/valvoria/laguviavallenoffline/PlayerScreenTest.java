/*
 * Runs the same checks against two player screen activities. Starting a screen must start playlist
 * service jobs: LOAD then EXPAND when no playlist.json exists yet, and only LOAD once the file is
 * there. Selecting a track must show dialog 3 while its tags are read in the background, then
 * dialog 2 filled from MediaMetadataRetriever, or a toast when reading fails. Both playlist
 * managers keep a static current playlist, so it is cleared before each test and between the two
 * starts. AsyncTask work goes to a paused executor, which the tests drain by hand.
 */
package com.valvoria.laguviavallenoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The third column is the expected start of the file line in dialog 2: the first screen
        // shows the full path, the second only the file name.
        return Arrays.asList(new Object[][] {
                {"1606151917_d4bff1f970", Audioplayer_1606151917_d4bff1f970.class, "/sdcard/Music/track_0"},
                {"1614005972_6845626974", Audioplayer_1614005972_6845626974.class, "track_0"}});
    }

    private final Class<? extends Activity> screen;
    /** Dialog 2 shows the path, or the file name, that starts with this. */
    private final String shownFile;
    /**
     * Holds AsyncTask work until runAll is called, so a test can see the progress dialog before
     * the result.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final AndroidHost host = new AndroidHost();

    public PlayerScreenTest(String name, Class<? extends Activity> screen, String shownFile) {
        this.screen = screen;
        this.shownFile = shownFile;
    }

    @Before
    public void setUp() {
        // A new process: no current playlist.
        Audioplayer_1606151917_d4bff1f970_PlaylistManager.setCurrentPlaylist(null);
        // Both managers are cleared whichever screen runs, since either static playlist would
        // survive into the next test.
        Audioplayer_1614005972_6845626974_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * started is an out parameter, so the caller gets the activity while the method returns the
     * actions. Each action is cut to the text after its last dot, so
     * "…PlaylistManager.action.LOAD" becomes "LOAD".
     */
    private List<String> startedActions(Activity[] started) throws Exception {
        started[0] = Robolectric.buildActivity(screen).setup().get();
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.runStartedServices()) {
            actions.add(intent.getAction().replaceAll(".*\\.", ""));
        }
        return actions;
    }

    /**
     * Reads every adapter item as a String, in list order.
     */
    private static List<String> listed(Activity activity) {
        ListView trackList = activity.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < trackList.getCount(); i++) {
            titles.add((String) trackList.getItemAtPosition(i));
        }
        return titles;
    }

    @Test
    public void startExpandsAndSavesTheShippedTracksThenTheNextStartLoadsThem() throws Exception {
        List<String> shipped = Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.track_titles));
        Activity[] started = new Activity[1];
        // The first start finds no saved file, so it loads, fails to find one and expands the
        // shipped tracks, which also writes playlist.json.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), startedActions(started));
        assertEquals(shipped, listed(started[0]));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "playlist.json").exists());

        // Clearing the static playlists makes the second start read playlist.json, so only LOAD
        // runs.
        Audioplayer_1606151917_d4bff1f970_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1614005972_6845626974_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("LOAD"), startedActions(started));
        assertEquals(shipped, listed(started[0]));
    }

    /** Selects the track at the position and lets its info be read, with dialog 3 shown meanwhile. */
    private void select(Activity activity, int position) {
        ListView trackList = activity.findViewById(R.id.track_list);
        shadowOf(trackList).performItemClick(position);
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        // runAll runs the pending tag read, and idling the main looper delivers its result, which
        // removes dialog 3.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
    }

    /** The fields that dialog 2 shows; then closes it. */
    private static List<String> shownInfo(Activity activity) {
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        List<String> texts = new ArrayList<>();
        // The fields are read in this order, which matches the expected lists in the test.
        for (int id : new int[] {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre, R.id.info_comment, R.id.info_file}) {
            texts.add(((TextView) info.findViewById(id)).getText().toString());
        }
        // Dismissing here lets a later failed selection prove that dialog 2 was not shown again.
        info.dismiss();
        return texts;
    }

    @Test
    public void selectingATrackShowsItsTagsOrTellsThatTheyCannotBeRead() throws Exception {
        // Only track_01 gets tags. track_02 has none, so its fields come back empty, and reading
        // track_03 throws.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/track_01.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/track_01.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/track_01.mp3", MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Music/track_03.mp3"),
                new IllegalArgumentException("cannot open"));
        Activity[] started = new Activity[1];
        startedActions(started);
        Activity activity = started[0];

        select(activity, 0);
        // The comment field is empty because no comment tag was added.
        assertEquals(Arrays.asList("Track 1", "Artist", "Album", "Genre", "", shownFile + "1.mp3"), shownInfo(activity));

        select(activity, 1);
        assertEquals(Arrays.asList("Track 2", "", "", "", "", shownFile + "2.mp3"), shownInfo(activity));

        select(activity, 2);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // After a failed read, dialog 2 exists from the earlier selections but is not showing.
        assertFalse(shadowOf(activity).getDialogById(2).isShowing());
    }
}
