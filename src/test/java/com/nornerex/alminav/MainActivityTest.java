package com.nornerex.alminav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

/** The app as a user starts it: MainActivity (launcher) with the home screen, from a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts MainActivity and lets the first-run setup (loader 321, a background thread) finish. */
    static MainActivity start() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View panel = activity.findViewById(R.id.ll_progress_loader);
        for (int i = 0; i < 600 && panel.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return activity;
    }

    @Test
    public void firstRunSetup() throws Exception {
        MainActivity activity = start();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_progress_loader).getVisibility());
        assertTrue(new File(context.getFilesDir(), "almimaps_smalltiles/world.map").exists());
        assertTrue(context.getDatabasePath("DBCities.sqlite").exists());
        assertTrue(context.getDatabasePath("maps.db").exists());
        System.out.println(java.util.Arrays.toString(new File(context.getFilesDir(), "renderthemes").list()));
    }
}
