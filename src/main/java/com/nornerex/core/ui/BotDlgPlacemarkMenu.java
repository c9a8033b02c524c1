/*
 * Bottom sheet fragment menu for a map point: it shows the point's name or coordinates with its
 * elevation, and offers start, destination, add stop, add or remove placemark and round-course
 * buttons. onCreateView reads the point from the fragment arguments. When the given altitude is 0,
 * it looks the altitude up from local elevation tiles and reports the result through the callback.
 * Every button goes through onButtonClicked, which passes the clicked view id and point data to
 * the callback and dismisses. The callback has to be set before the view is created for elevation
 * corrections to reach it.
 */
package com.nornerex.core.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.util.Locale;

import org.mapsforge.core.model.LatLong;

public class BotDlgPlacemarkMenu extends BottomSheetDialogFragment {

    private final MyLog myLog = new MyLog(false);
    /**
     * Null means clicks only dismiss and looked-up elevations are not reported.
     */
    private InfaPlaceMark infaPlaceMark;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        boolean metric = !PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("setting.imperial.units", false);

        View view = inflater.inflate(R.layout.botdlg_poi_menu, container, false);

        // The arguments bundle must be present; it is read without a null check.
        Bundle bundle = this.getArguments();
        final String poiName = bundle.getString("arg.poi.name");
        final double poiLat = bundle.getDouble("arg.poi.latitude");
        final double poiLon = bundle.getDouble("arg.poi.longitude");
        int poiAlti = bundle.getInt("arg.poi.altitude");
        // An altitude of 0 is treated as unknown and looked up in the "almimaps_smalltiles"
        // directory under the app files dir. A result that is still 0 is not reported.
        if (poiAlti == 0) {
            String dir_hgt = getContext().getFilesDir().getPath() + File.separator + "almimaps_smalltiles";
            poiAlti = (int) Utils.getHgtElevation(new LatLong(poiLat, poiLon), dir_hgt);
            if ((poiAlti != 0) && (infaPlaceMark != null)) {
                myLog.i(poiName + " " + poiAlti);
                infaPlaceMark.elevationCorrected(poiAlti);
            }
        }
        // An effectively final copy is needed for the anonymous listener below; it carries the
        // looked-up altitude, if any.
        final int finalPoiAlti = poiAlti;
        final boolean bAdd = bundle.getBoolean("arg.poi.addstop", false);
        final boolean bPlacemark = bundle.getBoolean("arg.poi.add.placemark", false);
        boolean bStartSet = bundle.getBoolean("arg.poi.start.set", false);
        boolean bStopSet = bundle.getBoolean("arg.poi.stop.set", false);
        // -1 means no icon is drawn next to the name.
        int draw_symbol = bundle.getInt("arg.poi.drawable.id", -1);


        // One listener serves all buttons; the clicked button is identified by its view id.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked(v.getId(), poiName, poiLat, poiLon, finalPoiAlti);
            }
        };

        Button button = view.findViewById(R.id.placemark_route_start);
        button.setOnClickListener(onClickListener);
        // When a start is already set, a checkmark is appended to the button label.
        if (bStartSet) {
            button.setText(String.format("%s %s", getString(R.string.start_), getString(R.string.uc_checkmark)));
        } else {
            button.setText(getString(R.string.start_));
        }

        button = view.findViewById(R.id.placemark_route_stop);
        button.setOnClickListener(onClickListener);
        if (bStopSet) {
            button.setText(String.format("%s %s", getString(R.string.destination), getString(R.string.uc_checkmark)));
        } else {
            button.setText(R.string.destination);
        }

        view.findViewById(R.id.placemark_route_add_stop).setOnClickListener(onClickListener);
        view.findViewById(R.id.placemark_route_add_stop).setVisibility(bAdd ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.placemark_remove).setOnClickListener(onClickListener);
        // Remove shows only when the point is not a placemark and add only when it is, so exactly
        // one of the two appears.
        view.findViewById(R.id.placemark_remove).setVisibility(!bPlacemark ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.placemark_add).setOnClickListener(onClickListener);
        view.findViewById(R.id.placemark_add).setVisibility(bPlacemark ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.create_roundcourse).setOnClickListener(onClickListener);

        String wpsName;

        TextView textView = view.findViewById(R.id.placemark_name);
        // Placemarks show coordinates to four decimals, e.g. 47.12345 is shown as 47.1235°.
        // Altitude is appended only when positive, formatted by Utils.formatAlti in the chosen
        // units.
        if (bPlacemark) {
            if (poiAlti <= 0) {
                wpsName = String.format(Locale.ENGLISH, "%s%.4f° %s%.4f°",
                        getString(R.string.lat_), poiLat, getString(R.string.lon_), poiLon);
            } else {
                wpsName = String.format(Locale.ENGLISH, "%s%.4f° %s%.4f° %s",
                        getString(R.string.lat_), poiLat, getString(R.string.lon_), poiLon, Utils.formatAlti(poiAlti, metric));
            }
            textView.setText(wpsName);
        } else {
            if (poiAlti <= 0) {
                wpsName = String.format("%s", poiName);
                textView.setText(wpsName);
            } else {
                wpsName = String.format("%s %s", poiName, Utils.formatAlti(poiAlti, metric));
                textView.setText(wpsName);
            }
            // The icon is set only for named points, not for coordinate-only placemarks.
            if (draw_symbol != -1) {
                textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), draw_symbol), null, null, null);
            }
        }


        return view;
    }

    /**
     * Forwards the view id together with the point data, including any looked-up altitude, and
     * dismisses the sheet whether or not a callback is set.
     */
    private void onButtonClicked(int id, String poiName, double poiLat, double poiLon, int poiAlti) {

        myLog.i("id " + id);

        if (infaPlaceMark != null) {
            infaPlaceMark.selected(id, poiName, poiLat, poiLon, poiAlti);
        }
        dismiss();
    }

    public interface InfaPlaceMark {
        /**
         * id is the clicked button's view id, e.g. R.id.placemark_route_start.
         */
        void selected(int id, String poiName, double poiLat, double poiLon, int poiAlti);

        /**
         * Receives an altitude found in the elevation tiles when the arguments gave 0.
         */
        void elevationCorrected(int poiAlti);

        void dismiss();
    }

    public void setInfaPlaceMark(InfaPlaceMark infaPlaceMark) {
        this.infaPlaceMark = infaPlaceMark;
    }

}
