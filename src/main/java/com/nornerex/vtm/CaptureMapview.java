package com.nornerex.vtm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.exifinterface.media.ExifInterface;

import com.nornerex.core.data.LatLongH;
import com.nornerex.core.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;

/**
 * The preview image of a route: the route line as the map view shows it (same position, zoom,
 * bearing and tilt, over a plain background; no map tiles), written to cache/<routeName>.jpg with
 * the route in the EXIF data that the route previews and the route index read:
 * ImageDescription = route length in whole metres, UserComment = the route as KML (reduced to at
 * most 1000 points where possible; left out when 65536 characters or longer).
 */
public class CaptureMapview {
    private static final int BACKGROUND = 0xFFF2EFE9;
    private static final int ROUTE_LINE = 0xFFD32F2F;

    private final MyLog myLog = new MyLog(false);
    private final MapView mMapView;
    private final String mRouteName;
    private final ArrayList<LatLongH> mLlh;
    private final String mInstructions;

    public interface BitmapReadyCallbacks {
        void onBitmapReady();
    }

    /**
     * @param instructions JSON array of the route instructions, or null
     */
    public CaptureMapview(MapView mapView, String routeName, ArrayList<LatLongH> llh, String instructions) {
        mMapView = mapView;
        mRouteName = routeName;
        mLlh = llh;
        mInstructions = instructions;
    }

    /**
     * Draws and writes the image, then calls back on the UI thread. Call it on the UI thread.
     */
    public void captureBitmap(BitmapReadyCallbacks callbacks, Activity activity) {
        Bitmap bitmap = drawRoute();
        File picFile = new File(activity.getCacheDir(), mRouteName + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(picFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();

            ExifInterface ei = new ExifInterface(picFile.getPath());
            ei.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, String.valueOf((int) Utils.calcDistMeter(mLlh)));
            double tolerance = 30.;
            List<LatLongH> reduced = Utils.reduceWithTolerance(mLlh, tolerance);
            while (reduced.size() > 1000 && tolerance < 2000.) {
                tolerance *= 2.;
                reduced = Utils.reduceWithTolerance(mLlh, tolerance);
            }
            String kml = Utils.llhToKmlString(reduced, mRouteName, mInstructions);
            if (kml.length() < 65536) {
                ei.setAttribute(ExifInterface.TAG_USER_COMMENT, kml);
            }
            ei.saveAttributes();
            myLog.i(picFile.getPath());
        } catch (IOException e) {
            myLog.I(e.getMessage());
            e.printStackTrace();
        }
        bitmap.recycle();
        activity.runOnUiThread(callbacks::onBitmapReady);
    }

    private Bitmap drawRoute() {
        Bitmap bitmap = Bitmap.createBitmap(mMapView.getWidth(), mMapView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BACKGROUND);

        Path path = new Path();
        Point p = new Point();
        for (int i = 0; i < mLlh.size(); i++) {
            LatLongH llh = mLlh.get(i);
            mMapView.map().viewport().toScreenPoint(new GeoPoint(llh.latitude, llh.longitude), false, p);
            if (i == 0) {
                path.moveTo((float) p.x, (float) p.y);
            } else {
                path.lineTo((float) p.x, (float) p.y);
            }
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ROUTE_LINE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * mMapView.getResources().getDisplayMetrics().density);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(path, paint);
        return bitmap;
    }
}
