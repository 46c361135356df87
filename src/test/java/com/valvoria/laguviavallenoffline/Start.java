/*
 * Copies the kept files into the app's files directory, launches the screen, runs the services it
 * started, prints the list, and then copies the files back. Copying in before launch and out after
 * the services have run is what lets a playlist saved on one start be loaded on the next.
 */
package com.valvoria.laguviavallenoffline;

import android.app.Activity;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: launches a player screen (-Dscreen, the
 * 1614005972_6845626974 one unless told), runs the playlist service that it starts and prints the
 * titles that it lists. The app's files are kept in target/app-files from one start to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        File kept = new File("target/app-files");
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Must happen before the activity starts, so the screen sees files saved by an earlier
        // start.
        copy(kept, files);
        Class<? extends Activity> screen = Class.forName("com.valvoria.laguviavallenoffline.Audioplayer_"
                + System.getProperty("screen", "1614005972_6845626974")).asSubclass(Activity.class);
        AndroidHost host = new AndroidHost();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        host.runStartedServices();
        ListView trackList = activity.findViewById(R.id.track_list);
        for (int i = 0; i < trackList.getCount(); i++) {
            System.out.println(trackList.getItemAtPosition(i));
        }
        // Runs after the services, so a playlist.json they wrote is kept for the next start.
        copy(files, kept);
    }

    private static void copy(File from, File to) throws IOException {
        to.mkdirs();
        File[] names = from.listFiles();
        // listFiles returns null when the folder does not exist yet, so the first start copies
        // nothing.
        for (File file : names == null ? new File[0] : names) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
