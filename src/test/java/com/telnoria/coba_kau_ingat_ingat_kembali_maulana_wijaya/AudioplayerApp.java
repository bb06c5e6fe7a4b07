/*
 * A full start-up run dumps its results instead of asserting them. The run binds the cache service
 * and gives every bundled track a 2000 ms fake length for both the player and the metadata
 * retriever. It waits until the list has rows and the artwork has a drawable, taps the first row
 * and lets the runner carry out the services that tap starts. It then prints the status line and
 * one "title | description | cache state" line per row, and draws the decor view into a PNG.
 * NATIVE graphics mode is what makes that draw produce real pixels.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as Android would: the launcher activity, each service
 * it starts, AudioCacheService bound. It plays the first track, prints the tracks shown and
 * writes target/audioplayer.png. Run it with: mvn -B test -Dtest=AudioplayerApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioplayerApp {
    @Test
    public void start() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        TestSupport.record();
        TestSupport.ServiceRunner runner = new TestSupport.ServiceRunner();
        runner.bindable();
        // What a device answers for the placeholder tracks: two seconds of sound and no tags.
        for (String file : context.getResources().getStringArray(R.array.playlist_files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(2000, 0));
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        }
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.tracks);
        ImageView artwork = activity.findViewById(R.id.artwork);
        // Rows and artwork are waited for together, since either can still be missing once setup
        // returns.
        runner.waitFor(() -> list.getAdapter().getItemCount() > 0 && artwork.getDrawable() != null);
        // The idle lays out the rows, so the view holder for position 0 is not null when it is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The runner carries out the services the tap started, such as the play request.
        runner.run();
        // The second idle lets the started playback update the status line before it is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        System.out.println(((TextView) activity.findViewById(R.id.status)).getText());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every row is assumed to be laid out. A row beyond the screen would give a null
            // holder here.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            System.out.println(((TextView) row.findViewById(R.id.track_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.track_description)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.track_cache_state)).getText());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size at four bytes per pixel.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, so a target folder has to exist there, as
        // it does under Maven.
        try (FileOutputStream out = new FileOutputStream("target/audioplayer.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/audioplayer.png");
    }
}
