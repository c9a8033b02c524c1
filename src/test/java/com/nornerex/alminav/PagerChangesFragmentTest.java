package com.nornerex.alminav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.navigation.fragment.NavHostFragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The changes pager reached as the home screen's animation strip reaches it: the app's navigation
 * graph and action, in a plain activity (a plain fragment stands for the home screen).
 */
@RunWith(RobolectricTestRunner.class)
public class PagerChangesFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void animationStripActionShowsTheChangeNotes() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NavHostFragment host = new NavHostFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, host).setPrimaryNavigationFragment(host).commitNow();
        NavController navController = host.getNavController();
        NavGraph graph = navController.getNavInflater().inflate(R.xml.nav_graph);
        ((FragmentNavigator.Destination) graph.findNode(R.id.FirstFragment)).setClassName(Fragment.class.getName());
        navController.setGraph(graph);
        shadowOf(Looper.getMainLooper()).idle();

        navController.navigate(R.id.action_FirstFragment_to_PagerChangesFragment);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue(shown instanceof PagerChangesFragment);

        View root = shown.requireView();
        ViewPager pager = root.findViewById(R.id.themePager);
        assertEquals(ChangeLog.VERSIONS.length + 1, pager.getAdapter().getCount());
        ViewGroup content = root.findViewById(R.id.ll_content);
        View versionButton = content.getChildAt(content.getChildCount() - ChangeLog.VERSIONS.length);
        assertEquals(context.getString(R.string.version_, BuildConfig.VERSION_NAME),
                DescriptionPagerActivityTest.texts(versionButton).get(0));

        versionButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(DescriptionPagerActivityTest.texts(pager).contains(context.getString(R.string.changes_2_9_4)));
    }
}
