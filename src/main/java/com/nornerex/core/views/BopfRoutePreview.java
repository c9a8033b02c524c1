/*
 * Shows a route's preview image and name in a bottom sheet and reports a tap back through
 * InfaRoutePreview. The image is a JPEG in the app files directory under routes, named after the
 * lowercased route name with .gpx and .kml removed. Its EXIF user comment is kept as the title
 * TextView's tag. Its EXIF image description, read as a length in metres, is added to the title as
 * a formatted distance. Tapping the title or the image passes the stripped name and that comment
 * to the callback and then dismisses the sheet.
 */
package com.nornerex.core.views;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.io.IOException;

public class BopfRoutePreview extends BottomSheetDialogFragment {
    private final MyLog myLog = new MyLog(false);
    private InfaRoutePreview infaRoutePreview;
    private String mRouteName;
    /**
     * Set in onCreate from the imperial-units setting; formatDist uses it to choose kilometres or
     * miles.
     */
    private boolean mbMetric;

    public interface InfaRoutePreview {
        void selected(String routename, String usercomment);
    }

    /**
     * Must be called before the view is created, because onCreateView attaches the click listeners
     * only if a callback is present at that moment.
     */
    public void setInfaRoutePreview(InfaRoutePreview infRoutePreview) {
        infaRoutePreview = infRoutePreview;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            mRouteName = arg.getString("arg.route.name");
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        mbMetric = !prefs.getBoolean("setting.imperial.units", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View smv = inflater.inflate(R.layout.bopf_route_preview, null, false);
        TextView tvRouteName = smv.findViewById(R.id.preview_routename);
        ImageView ivRouteImage =  smv.findViewById(R.id.preview_routeimage);
        Bitmap routeBitmap = loadPreview(tvRouteName);
        if(null != routeBitmap) {
            ivRouteImage.setImageBitmap(routeBitmap);
        }
        // The callback gets the same stripped, lowercased name used for the image file, not the
        // displayed name. replace removes the extensions wherever they occur, so "Lake.Loop.GPX"
        // becomes "lake.loop".
        final String routename = mRouteName.toLowerCase()
                .replace(".gpx", "")
                .replace(".kml", "");

        if (infaRoutePreview != null) {
            View.OnClickListener ocl = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myLog.i(routename);
                    // The tag holds the EXIF user comment. It is null if the image was missing or
                    // had no such attribute.
                    infaRoutePreview.selected(routename, (String)tvRouteName.getTag());
                    dismiss();
                }
            };
            tvRouteName.setOnClickListener(ocl);
            ivRouteImage.setOnClickListener(ocl);
        }
        return smv;
    }

    /**
     * mRouteName must be non-null. Returns null when the image file does not exist, and the title
     * text then stays as the layout defines it.
     */
    private Bitmap loadPreview(TextView tvRouteName) {
        Bitmap routeBitmap = null;
        File storePath = new File(getContext().getFilesDir().getPath()+ File.separator + "routes");

        // Example: "Ridge.kml" maps to "ridge.jpg".
        String routeImage = String.format("%s%s",
                mRouteName.toLowerCase()
                        .replace(".gpx", "")
                        .replace(".kml", ""),
                ".jpg");

        File file = new File(storePath, routeImage);
        if (file.exists()) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            // Decodes at half the width and half the height, a quarter of the pixels, in the
            // 16-bit RGB_565 format.
            options.inSampleSize = 2; // scale down

            routeBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            // Set to the plain name first, so the name still shows if reading EXIF fails.
            tvRouteName.setText(mRouteName);
            String usercomment;
            try {
                ExifInterface ei = new ExifInterface(file.getPath());
                usercomment = ei.getAttribute(ExifInterface.TAG_USER_COMMENT);
                tvRouteName.setTag(usercomment);
                String imgdescr = ei.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
                if (imgdescr != null) {
                    try {
                        // The description must be a whole number of metres. Anything else is
                        // logged, and the title keeps just the name.
                        int rlength = Integer.parseInt(imgdescr);
                        String rshow = formatDist(rlength);
                        tvRouteName.setText(String.format("%s\n%s", mRouteName, rshow));
                    } catch (NumberFormatException nfe) {
                        myLog.I("NumberFormatException " + imgdescr);
                    }
                }

            } catch (IOException e) {
                myLog.I(e.getMessage());
                e.printStackTrace();
            }
        } else {
            myLog.I(file.getPath() + " not found");
        }
        return routeBitmap;
    }

    /**
     * In imperial mode the value is multiplied by Const.KM_TO_MILES first, so dividing by 1000
     * yields miles. The thresholds apply to the converted value: below 10000 gives two decimals,
     * below 100000 gives one, otherwise none. Metric examples: 5000 gives "5.00 km", 12345 gives
     * "12.3 km" and 250000 gives "250 km". String.format uses the default locale, so the decimal
     * mark follows the locale.
     */
    private String formatDist(double meters) {
        String units;
        if (!mbMetric) {
            meters = meters * Const.KM_TO_MILES;
            units = "mi";
        } else {
            units = "km";
        }
        if (meters < 10000) {
            return String.format("%.2f %s", meters / 1000, units);
        } else if (meters < 100000) {
            return String.format("%.1f %s", meters / 1000, units);
        }
        return String.format("%.0f %s", meters / 1000, units);
    }
}
