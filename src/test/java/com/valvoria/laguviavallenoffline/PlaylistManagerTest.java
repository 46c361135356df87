/*
 * Drives the load, expand, save and cancel jobs of three playlist manager services through intents
 * and records the local broadcasts each job sends. Action and broadcast names carry each manager's
 * class name, so they are built from a per-manager prefix, while extras share one prefix. The
 * managers' static methods are reached by reflection, since each class has its own copy. Each job
 * is started with startService and then run by AndroidHost, and the broadcast list is cleared
 * before every run.
 */
package com.valvoria.laguviavallenoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each job of the three playlist services, started as Android starts them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys are the same for all three managers, unlike actions and broadcasts.
     */
    private static final String EXTRA = "com.valvoria.laguviavallenoffline.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {"1606150897_60cc65dfe1", Audioplayer_1606150897_60cc65dfe1_PlaylistManager.class},
                {"1606151917_d4bff1f970", Audioplayer_1606151917_d4bff1f970_PlaylistManager.class},
                {"1614005972_6845626974", Audioplayer_1614005972_6845626974_PlaylistManager.class}});
    }

    private final String prefix;
    private final Class<? extends IntentService> managerClass;
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final AndroidHost host = new AndroidHost();

    public PlaylistManagerTest(String name, Class<? extends IntentService> managerClass) {
        // For example, the name 1606151917_d4bff1f970 gives
        // "com.valvoria.laguviavallenoffline.Audioplayer_1606151917_d4bff1f970.PlaylistManager.".
        this.prefix = "com.valvoria.laguviavallenoffline.Audioplayer_" + name + ".PlaylistManager.";
        this.managerClass = managerClass;
    }

    @Before
    public void setUp() throws Exception {
        // The current playlist is static, so it would otherwise carry over from an earlier test.
        call("setCurrentPlaylist", new Class<?>[] {Playlist.class}, (Object) null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Broadcasts that carry the default category match only if the filter lists it; broadcasts
        // with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Looks up the static method by its exact parameter types and makes it accessible, so methods
     * that are not public work too; null is the receiver because the methods are static.
     */
    private Object call(String method, Class<?>[] types, Object... args) throws Exception {
        Method m = managerClass.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private Intent intent(String action) {
        // An explicit intent, so it reaches this manager class only.
        return new Intent(prefix + "action." + action, null, context, managerClass);
    }

    private Intent loadIntent(String filename) throws Exception {
        return (Intent) call("createLoadIntent", new Class<?>[] {Context.class, String.class}, context, filename);
    }

    /** Starts the intent, runs it as Android would and returns the broadcasts it sent. */
    private List<Intent> run(Intent intent) throws Exception {
        // Clearing first means the returned list holds only this job's broadcasts. The shared list
        // itself is returned, not a copy.
        broadcasts.clear();
        context.startService(intent);
        host.runStartedServices();
        return broadcasts;
    }

    /** Starts the intent and returns the one broadcast it sent. */
    private Intent handle(Intent intent) throws Exception {
        assertEquals(1, run(intent).size());
        return broadcasts.get(0);
    }

    private void assertBroadcast(String name, String status, Intent broadcast) {
        assertEquals(prefix + "broadcast." + name, broadcast.getAction());
        assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void expandSavesThePlaylistAndLoadReadsItBack() throws Exception {
        // EXPAND needs a current playlist to fill, so an empty one with id p1 is set first.
        call("setCurrentPlaylist", new Class<?>[] {Playlist.class}, new Playlist.PlaylistExpander("p1", "Songs").build());
        Intent expand = intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", "playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING, one job sends two broadcasts, expanded first and then saved.
        assertEquals(2, run(expand).size());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        List<String> expected = Arrays.asList(context.getResources().getStringArray(R.array.track_titles));
        // The expanded playlist must also be found in AudioService's static playlist field.
        assertEquals(expected, titles(ReflectionHelpers.getStaticField(AudioService.class, "playlist")));

        // Clearing makes LOAD read the tracks back from playlist.json, not from memory.
        call("setCurrentPlaylist", new Class<?>[] {Playlist.class}, (Object) null);
        Intent loaded = handle(loadIntent("playlist.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = (Playlist) call("getCurrentPlaylist", new Class<?>[0]);
        assertEquals(expected, titles(current));
        assertEquals("/sdcard/Music/track_01.mp3", current.tracks.get(0).path);
        assertEquals("track_01.mp3", current.tracks.get(0).fileName);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        // A file that does not exist gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", handle(loadIntent("missing.json")));

        // 2 × 86,400,000 ms is 172,800,000 ms, twice the one-day limit.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        try (FileOutputStream out = context.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            out.write(("{\"timestamp\":" + twoDaysAgo + ",\"id\":\"old\",\"tracks\":[]}").getBytes("UTF-8"));
        }
        // Without a max age the service accepts files up to one day old.
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json")));
        // The same two-day-old file loads when the intent comes from createLoadIntent.
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", handle(loadIntent("old.json")).getAction());

        // An empty file name is reported as an error, not as a missing file.
        assertBroadcast("ERROR", "ERROR_LOADING", handle(loadIntent("")));
    }

    @Test
    public void saveWithoutPlaylistIsAnError() throws Exception {
        // setUp left no current playlist, so saving fails with ERROR_SAVING.
        assertBroadcast("ERROR", "ERROR_SAVING", handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "playlist.json")));
    }

    @Test
    public void loadAndExpandAfterCancelAreCancelled() throws Exception {
        // CANCEL is only queued here. The next run executes it together with the LOAD, and
        // handle's count of one shows that the cancel itself broadcasts nothing.
        context.startService(intent("CANCEL"));
        assertBroadcast("ERROR", "CANCELLED_LOADING", handle(loadIntent("missing.json")));
        assertNull(call("getCurrentPlaylist", new Class<?>[0]));

        call("setCurrentPlaylist", new Class<?>[] {Playlist.class}, new Playlist.PlaylistExpander("p1", "Songs").build());
        // The earlier cancel still applies, so EXPAND is cancelled even though a playlist is now
        // set and no extras are given.
        assertBroadcast("ERROR", "CANCELLED_EXPANDING", handle(intent("EXPAND")));
    }
}
