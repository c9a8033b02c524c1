/*
 * Holds the steps every Routes screen test shares: folders under the app's files dir that the
 * screen lists, writers for route previews, KML strings, zips and picker documents, and drivers
 * that click rows and popup menu items and answer document pickers. Clicks and background work
 * only take effect when the main looper is idled, so each driver idles it, and waitFor repeats
 * idling until a condition holds. startRoutes sets the picker root that pickable writes into, so
 * it runs first.
 */
package com.nornerex.core.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.nornerex.core.data.LatLongH;
import com.nornerex.core.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Shared steps of the Routes screen tests: files the app would have, waiting, menus, pickers. */
final class RoutesTestSupport {

    private RoutesTestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Created on each call so tests can write route files before the activity starts; mkdirs just
     * returns false when the folder exists.
     */
    static File routesDir() {
        File dir = new File(context().getFilesDir(), "routes");
        dir.mkdirs();
        return dir;
    }

    static File tracksDir() {
        File dir = new File(context().getFilesDir(), "gpstracks");
        dir.mkdirs();
        return dir;
    }

    /**
     * Three points stepping 0.01 degrees of latitude north, so a KML built from them reads back
     * with three points.
     */
    static List<LatLongH> points(double lat) {
        return Arrays.asList(new LatLongH(lat, 8.5, 400), new LatLongH(lat + 0.01, 8.51, 450),
                new LatLongH(lat + 0.02, 8.53, 420));
    }

    /** A route preview as the map saves it: a JPEG with the length and the KML in its EXIF. */
    static File writePreview(String name, String description, String kml) throws IOException {
        File jpg = new File(routesDir(), name + ".jpg");
        // A 40 by 30 green bitmap is enough for a JPEG whose EXIF can then be written.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(jpg.getPath());
        // A null argument leaves its tag out, which is how a preview without a distance or a route
        // is made.
        if (description != null) exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, description);
        if (kml != null) exif.setAttribute(ExifInterface.TAG_USER_COMMENT, kml);
        exif.saveAttributes();
        return jpg;
    }

    static String kml(String name, double lat) {
        return Utils.llhToKmlString(points(lat), name, null);
    }

    /**
     * Arguments alternate entry name and entry text, so they come in pairs.
     */
    static void zip(File zip, String... namesAndTexts) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes());
                out.closeEntry();
            }
        }
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds of idling plus a 10 ms sleep, about five seconds, giving background
        // threads time to post their results.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle and check, so a condition that turns true only on the final idle still
        // passes and one that never does fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static RoutesMainActivity startRoutes() {
        // FileProvider keeps its roots per authority in a static cache: each test has new folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Each test gets the picker folder under its own cache dir; pickable and the zip test
        // write into it.
        TestDocumentsProvider.root = new File(context().getCacheDir(), "picker");
        TestDocumentsProvider.root.mkdirs();
        Robolectric.setupContentProvider(TestDocumentsProvider.class, TestDocumentsProvider.AUTHORITY);
        // setup takes the activity through create, start and resume, so its views and fragments
        // exist when it is returned.
        return Robolectric.buildActivity(RoutesMainActivity.class, new Intent(context(), RoutesMainActivity.class))
                .setup().get();
    }

    static void clickMenu(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        // Calls the listener of the last shown popup menu directly, so the item must be in that
        // menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickRow(ListView list, int position) {
        // Passes a row view made by the adapter, with the position also used as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the document picker the screen opened last with the given document. */
    static Intent answerPicker(Activity activity, String action, Uri uri) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Skips earlier started intents until one with the wanted action is found.
        while (!action.equals(picker.getAction())) {
            picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        Intent data = new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        return data;
    }

    /** A file the picker offers, under the given document id. */
    static File pickable(String id, String text) throws IOException {
        // The id may hold a folder, as in dir/Walk.kml, so parent folders are created first.
        File file = new File(TestDocumentsProvider.root, id);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
        return file;
    }
}
