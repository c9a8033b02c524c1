/*
 * Shows a bottom sheet that saves one route to a file in a route folder, as either KML or GPX.
 * onCreate reads the route folder, vehicle flag, route name, instructions and a KML string from
 * the arguments, and turns the KML into a point list. onCreateView then wires up the name field,
 * the format choice and the buttons. Confirming writes the points in the chosen format, passes the
 * final file name to the InfaSaveRoute callback and closes the sheet; the preview button instead
 * hands the route name to the same callback. The point list, folder and route name are static, so
 * every instance of this class shares them.
 */
package com.nornerex.core.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.Gpx;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.RouteGeoPointH;
import com.nornerex.core.utils.FileUtils;
import com.nornerex.core.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DlgFragmentSaveRoute extends BottomSheetDialogFragment {

    private final MyLog myLog = new MyLog(false);

    /**
     * Static, so it outlives the fragment and is shared by every instance; onCreate clears and
     * refills it when arguments exist, so the most recently created sheet decides its content.
     */
    private static final List<RouteGeoPointH> mListGeoPoints = new ArrayList<>();
    private static String mRouteFolderName = null;
    /**
     * Selects the vehicle type passed to the GPX writer: true gives BIKE, false gives CAR.
     */
    private boolean mbBike = false;
    private static String mRouteName = null;
    private InfaSaveRoute infaSaveRoute;
    /**
     * Passed unchanged to the KML writer; the GPX path does not use it.
     */
    private String mInstructionsString = null;

    /**
     * Should be set before the user presses a button; with no callback the sheet still writes the
     * file and closes, but no one receives the file name.
     */
    public void setInfaSaveRoute(InfaSaveRoute infaSaveRoute){
        this.infaSaveRoute = infaSaveRoute;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null){
            // Cleared first so that points from an earlier sheet do not mix with this route.
            mListGeoPoints.clear();
            mRouteFolderName = args.getString("extra.routeFolder");
            mbBike = args.getBoolean("extra.b.bike");
            String strRoute = args.getString("extra.kmlString");
            mInstructionsString = args.getString("extra.instructions");
            mRouteName = args.getString("extra.routeName");
            List<LatLongH> llh;
            try {
                // Each parsed point becomes a RouteGeoPointH with the same latitude, longitude and
                // height; a null result or an IOException both log and dismiss the sheet, leaving
                // the list empty.
                llh = Utils.kmlString2Lllh(strRoute);
                if(llh != null){
                    for (LatLongH latLongH : llh) {
                        mListGeoPoints.add(new RouteGeoPointH(latLongH.latitude, latLongH.longitude, latLongH.h));
                    }
                }else{
                    myLog.I("Utils.kmlString2Lllh Error");
                    dismiss();
                }

            } catch (IOException e) {
                myLog.I("Utils.kmlString2Lllh Error");
                myLog.I(strRoute);
                e.printStackTrace();
                dismiss();
            }
        }else{
            // Without arguments nothing is read, so the static folder, name and point list keep
            // whatever an earlier instance left in them.
            myLog.I("Initialization Error");
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Uses a one-element array so the anonymous radio listener can change the format, because
        // captured locals must be effectively final.
        final FileFormat[] fileFormat = {FileFormat.kml};
        View rv = inflater.inflate(R.layout.dialog_save_route, container, false);
        RadioGroup rg = rv.findViewById(R.id.rg_fileformat);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_kml) {
                    fileFormat[0] = FileFormat.kml;
                }else if (checkedId == R.id.rb_gpx) {
                    fileFormat[0] = FileFormat.gpx;
                }
            }
        });
        // Reads the layout's initially checked button, because the change listener only fires on
        // later changes; with nothing checked, the format stays kml.
        int checkedId = rg.getCheckedRadioButtonId();
        if (checkedId == R.id.rb_kml) {
            fileFormat[0] = FileFormat.kml;
        }else if (checkedId == R.id.rb_gpx) {
            fileFormat[0] = FileFormat.gpx;
        }

        final Button butCreatePreview = rv.findViewById(R.id.create_preview);
        //get preview image from cache
        String cachePath = Objects.requireNonNull(getContext()).getCacheDir().getPath();
        // The preview button becomes visible only when the app cache holds an image named after
        // the route and the route folder holds a .kml or .gpx of the same name, compared ignoring
        // case; e.g. route "Tour" needs cache/Tour.jpg plus Tour.kml or TOUR.GPX.
        final File imgFile = new File(cachePath, mRouteName + ".jpg");
        if(imgFile.exists()){
            myLog.i(imgFile.getPath() +" exists");
            if(mRouteFolderName != null && (existsCaseInsensitive(new File(mRouteFolderName), mRouteName + ".kml")
                    || existsCaseInsensitive(new File(mRouteFolderName), mRouteName + ".gpx"))){
                butCreatePreview.setVisibility(View.VISIBLE);
            }else{
                //no route file present
            }
        }else{
            myLog.i(imgFile.getPath() +" not found");
        }

        final EditText input = rv.findViewById(R.id.tv_routename);
        input.setText(mRouteName);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the name hides the preview button, and nothing here shows it again;
                // the preview always refers to the original route name.
                butCreatePreview.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        TextView butexit = rv.findViewById(R.id.but_exit);
        butexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final ImageButton butConfirm = rv.findViewById(R.id.positive_button);
        butConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str2save = input.getText().toString();
                myLog.i(str2save + " " + String.valueOf(fileFormat[0]));
                // The extension check ignores case, so "Tour.KML" is kept as it is while "Tour"
                // becomes "Tour.kml"; the resulting name is also what the callback receives.
                if(fileFormat[0].equals(FileFormat.kml)){
                    if(!str2save.toLowerCase().endsWith(".kml")){
                        str2save = str2save + ".kml";
                    }
                    //call method to save Route
                    Utils.write2Kml(mListGeoPoints, str2save, mRouteFolderName, mInstructionsString);
                }else if(fileFormat[0].equals(FileFormat.gpx)){
                    if(!str2save.toLowerCase().endsWith(".gpx")){
                        str2save = str2save + ".gpx";
                    }
                    Gpx aGpx =new Gpx();
                    // GPX output goes straight to a file under the route folder, with the vehicle
                    // type chosen from mbBike.
                    aGpx.writeGeoPoints(new File(mRouteFolderName, str2save), mListGeoPoints, mbBike ? Const.Vehicle.BIKE : Const.Vehicle.CAR);
                }else{
                    //some error
                    myLog.I(getString(R.string.route_invalid, str2save));
                }

                // The callback runs after the write call returns, and the sheet then closes
                // whether or not a callback is set.
                if(infaSaveRoute != null) {
                    infaSaveRoute.save(str2save);
                }

                dismiss();
            }
        });

        butCreatePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(infaSaveRoute != null){
                    // Passes the original route name, not the edited text, because the button is
                    // hidden as soon as the text changes.
                    infaSaveRoute.createPreview(mRouteName);
                }
                dismiss();
            }
        });

        return rv;
    }

    private void copyPreviewImage(String newRouteName) {

        // Builds the image name from the new route name by lower-casing it and stripping .kml and
        // .gpx; e.g. "Tour.KML" gives "tour.jpg".
        String previewImage = newRouteName.toLowerCase().replace(".kml", "").replace(".gpx", "") + ".jpg";

        //get preview image from cache
        String cachePath = Objects.requireNonNull(getContext()).getCacheDir().getPath();
        // The source is the cached image of the original route name; the copy lands in the route
        // folder under the new name.
        final File oldimgFile = new File(cachePath, mRouteName + ".jpg");
        final File destimgFile = new File(mRouteFolderName, previewImage);

        if (oldimgFile.exists()) {
            try {
                FileUtils.copyFile(oldimgFile, destimgFile);
                myLog.I(destimgFile.getPath() +" copied");
            } catch (IOException e) {
                e.printStackTrace();
                myLog.I(destimgFile.getPath()+" not copied");
                myLog.I(e.getMessage());
            }
            //always delete the old image
            oldimgFile.delete();
        }else{
            myLog.I(oldimgFile.getPath()+" not found");
        }

    }

    /**
     * listFiles returns null when dir is not a readable directory; this then returns false.
     */
    private boolean existsCaseInsensitive(File dir, final String fileName) {
        // True when at least one directory entry matches the given name, ignoring case.
        File[] found = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.equalsIgnoreCase(fileName);
            }
        });
        String[] files = found != null && found.length > 0 ? new String[]{"exists"} : new String[0];
        myLog.i(fileName  + " found " + (files.length > 0));
        return files.length > 0;
    }


    /**
     * The format choices of the radio group; kml is also the starting value.
     */
    enum FileFormat {kml, gpx}

    /**
     * Implemented by the host: save receives the final file name with its extension, and
     * createPreview receives the unedited route name.
     */
    public interface InfaSaveRoute{
        void save(String fileName);
        void createPreview(String routeName);
    }

}
