/*
 * Drives the main screen under Robolectric to check two things: that settings opened from the menu
 * show a wrapping first preference whose click turns adaptive columns off, and that the artwork
 * Glide shows is decoded as ARGB_8888. startScreen resets broadcast recording and the current
 * playlist, and it makes the cache service bindable before the activity is set up. Native graphics
 * mode is used so decoded bitmaps carry a real pixel config.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsAndArtworkTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * One runner per test instance, so services it creates stay alive across the polls of a single
     * test.
     */
    private final TestSupport.ServiceRunner runner = new TestSupport.ServiceRunner();

    private AudioplayerActivity startScreen() {
        // Called with no actions, mainly to drop the LocalBroadcastManager left behind by earlier
        // tests.
        TestSupport.record();
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // Has to happen before setup, so the activity's bindService receives this runner's cache
        // service.
        runner.bindable();
        return Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
    }

    @Test
    public void theSettingsScreenWrapsTheTitleAndUncheckingTurnsAdaptiveColumnsOff() {
        AudioplayerActivity screen = startScreen();
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // Gives the preference fragment time to build and lay out its list before row 0 is looked
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = ((PreferenceFragmentCompat) activity.getSupportFragmentManager().getFragments().get(0)).getListView();
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        TextView title = row.findViewById(android.R.id.title);
        assertEquals(context.getString(R.string.pref_adaptive_columns_title), title.getText().toString());
        assertFalse(title.isSingleLine());

        // Adaptive columns start on; clicking the checkbox row flips the stored preference off.
        assertTrue(LayoutUtils.useAdaptiveSpans(context));
        row.performClick();
        assertFalse(LayoutUtils.useAdaptiveSpans(context));
    }

    /** The drawable shown, inside Glide's wrapper. */
    private static Drawable shown(ImageView view) {
        // Returns null when nothing is set yet, so the instanceof check in the wait is simply
        // false.
        return view.getDrawable() != null ? view.getDrawable().getCurrent() : null;
    }

    @Test
    public void theArtworkIsDecodedAsArgb8888() {
        ImageView artwork = startScreen().findViewById(R.id.artwork);
        // Each poll starts pending services, advances the looper 20 ms and checks again;
        // TestSupport.waitFor fails the test after 15 seconds.
        runner.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return shown(artwork) instanceof GlideBitmapDrawable;
        });
        Bitmap bitmap = ((GlideBitmapDrawable) shown(artwork)).getBitmap();
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
    }
}
