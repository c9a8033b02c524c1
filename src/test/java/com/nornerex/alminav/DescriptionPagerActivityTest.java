/*
 * Runs the description screen the way the home menu opens it. The intent that MainActivity records
 * is used to build DescriptionPagerActivity, and the test then checks that the content list's
 * buttons move the pager to their pages. The texts helper walks a view tree in child order and is
 * also used by MainActivityTest to read pager and dialog texts.
 */
package com.nornerex.alminav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The description pager as the home menu "description" starts it: pages and the content buttons. */
@RunWith(RobolectricTestRunner.class)
public class DescriptionPagerActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Every text shown under a view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Buttons are TextViews, so their labels are collected too, and empty texts are kept as
        // empty strings.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // Depth first in child order, so a dialog's title comes before texts nested further
            // down.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    @Test
    public void contentButtonsJumpToTheirPages() throws Exception {
        MainActivity main = MainActivityTest.start();
        MainActivityTest.menu(main, R.id.action_description);
        // Robolectric only records started activities. The menu's intent is taken from
        // MainActivity's shadow and used to build the pager activity with the same extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        AppCompatActivity activity = Robolectric.buildActivity(DescriptionPagerActivity.class, intent).setup().get();
        // Runs posted main-looper work so the adapter and its pages exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.themePager);
        assertEquals(7, pager.getAdapter().getCount());

        ViewGroup content = activity.findViewById(R.id.ll_content);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            // Only direct Button children of ll_content count; any other kind of child is skipped.
            if (content.getChildAt(i) instanceof Button) buttons.add((Button) content.getChildAt(i));
        }
        assertEquals(6, buttons.size());
        assertEquals(context.getString(R.string.title_route_calculation_3d), buttons.get(2).getText().toString());

        // Button i leads to page i + 1, because page 0 is the content page. The third button
        // (index 2) opens page 3.
        buttons.get(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
        assertTrue(texts(pager).contains(context.getString(R.string.descr_calc_3d)));

        // the maps page is built in code
        buttons.get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        // Searches every view under the pager, not only the current page, for the description
        // string.
        assertTrue(texts(pager).contains(context.getString(R.string.descr_country_maps)));

        // No idle after this click, so the jump back to page 0 has to show up at once in
        // getCurrentItem.
        activity.findViewById(R.id.but_content).performClick();
        assertEquals(0, pager.getCurrentItem());
    }
}
