package com.nornerex.alminav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.nornerex.core.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The map list as the home screen's map button opens it (FirstFragment's callback), in a plain activity. */
@RunWith(RobolectricTestRunner.class)
public class DlgFragmentListMapsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** After a delete no row stays checked and the action buttons hide; the remaining map is chosen. */
    @Test
    public void deleteThenChoose() throws Exception {
        File folder = new File(context.getFilesDir(), "almimaps_smalltiles");
        folder.mkdirs();
        Utils.copyAssetFile(context, "world.map", new File(folder, "world.map").getPath());
        Files.copy(Paths.get("src/test/resources/maps/n52e013.map"), new File(folder, "n52e013.map").toPath());
        File db = context.getDatabasePath("DBCities.sqlite");
        db.getParentFile().mkdirs();
        Utils.copyAssetFile(context, "DBCities.sqlite", db.getPath());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putString("setting.mapname", "n52e013").apply();

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DlgFragmentListMaps dlgMaps = new DlgFragmentListMaps();
        dlgMaps.setCallBacks(new DlgFragmentListMaps.InfaDlgFragmentListMaps() {
            @Override
            public void selectMap(String newMap, String translateName) {
                sharedPref.edit().putString("setting.mapname", newMap).apply();
            }

            @Override
            public void downLoad() {
            }
        });
        dlgMaps.show(activity.getSupportFragmentManager(), DlgFragmentListMaps.class.getSimpleName());
        idle();
        View root = dlgMaps.requireView();
        ListView listView = root.findViewById(R.id.list_maps);
        assertEquals(0, listView.getCheckedItemPosition());

        root.findViewById(R.id.but_delete).performClick();
        idle();
        DialogFragment alert = (DialogFragment) dlgMaps.getChildFragmentManager().findFragmentByTag("BopfAlert");
        alert.requireView().findViewById(R.id.button1).performClick();
        idle();
        assertFalse(new File(folder, "n52e013.map").exists());
        assertEquals(1, listView.getCount());
        assertEquals(ListView.INVALID_POSITION, listView.getCheckedItemPosition());
        assertEquals(View.GONE, root.findViewById(R.id.ll_action_buttons).getVisibility());

        shadowOf(listView).performItemClick(0);
        root.findViewById(R.id.but_confirm).performClick();
        idle();
        assertEquals("world", sharedPref.getString("setting.mapname", null));
    }
}
