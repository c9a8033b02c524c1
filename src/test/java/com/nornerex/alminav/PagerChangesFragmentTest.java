/*
 * Clicking the home fragment's ll_navigation view replaces the shown fragment with
 * PagerChangesFragment. Its ViewPager has one page for each ChangeLog.VERSIONS entry plus one
 * extra at index 0. The version buttons are the last VERSIONS.length children of ll_content.
 * Clicking the first of them moves the pager to page 1, which shows the changes_2_9_4 text.
 */
package com.nornerex.alminav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The changes pager reached by a tap on the home screen's animation strip. */
@RunWith(RobolectricTestRunner.class)
public class PagerChangesFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void animationStripActionShowsTheChangeNotes() throws Exception {
        MainActivity activity = MainActivityTest.start();
        MainActivityTest.shown(activity).requireView().findViewById(R.id.ll_navigation).performClick();
        // Idling lets the fragment transaction the click started complete before the shown
        // fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = MainActivityTest.shown(activity);
        assertTrue(shown instanceof PagerChangesFragment);

        View root = shown.requireView();
        ViewPager pager = root.findViewById(R.id.themePager);
        // For example, 3 versions give 4 pages: the extra page followed by one page per version.
        assertEquals(ChangeLog.VERSIONS.length + 1, pager.getAdapter().getCount());
        ViewGroup content = root.findViewById(R.id.ll_content);
        // With 7 children and 3 versions this is index 4, the first of the trailing version
        // buttons, whose first text is the current VERSION_NAME.
        View versionButton = content.getChildAt(content.getChildCount() - ChangeLog.VERSIONS.length);
        assertEquals(context.getString(R.string.version_, BuildConfig.VERSION_NAME),
                DescriptionPagerActivityTest.texts(versionButton).get(0));

        versionButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first version button selects index 1, because index 0 is taken by the extra page.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(DescriptionPagerActivityTest.texts(pager).contains(context.getString(R.string.changes_2_9_4)));
    }
}
