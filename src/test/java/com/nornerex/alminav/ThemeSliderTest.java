package com.nornerex.alminav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.nornerex.alminav.views.ThemeSlider;
import com.nornerex.alminav.views.ThemeSliderAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's render-theme slider as FirstFragment.initThemeSlider builds it (its list from
 * R.array.render_themes with THEMENAME_ and icon_ resources), in a plain activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeSliderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private List<ThemeSlider> getImageList() {
        List<ThemeSlider> imageList = new ArrayList<>();
        for (String theme : context.getResources().getStringArray(R.array.render_themes)) {
            int titleId = context.getResources().getIdentifier("THEMENAME_" + theme, "string", context.getPackageName());
            int iconId = context.getResources().getIdentifier("icon_" + theme.toLowerCase(), "drawable", context.getPackageName());
            if (iconId != 0) imageList.add(new ThemeSlider(context.getString(titleId), iconId));
        }
        return imageList;
    }

    @Test
    public void swipeStoresTheTheme() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        ViewPager themePager = new ViewPager(activity);
        themePager.setId(R.id.themePager);
        activity.setContentView(themePager);
        List<ThemeSlider> themes = getImageList();
        // the maps read setting.theme as an index into render_themes: no theme may be left out
        assertEquals(context.getResources().getStringArray(R.array.render_themes).length, themes.size());
        themePager.setAdapter(new ThemeSliderAdapter(activity, themes));
        themePager.setCurrentItem(sharedPref.getInt("setting.theme", 4), true);
        themePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                sharedPref.edit().putInt("setting.theme", position).apply();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        themePager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sharedPref.getInt("setting.theme", 4));
        String hiking = context.getString(R.string.THEMENAME_Hiking);
        assertTrue(DescriptionPagerActivityTest.texts(themePager).contains("<  " + hiking + "  >"));
        assertEquals(hiking, themePager.getAdapter().getPageTitle(1).toString());
    }
}
