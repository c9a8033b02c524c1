/*
 * Base fragment for a placemark list screen: it inflates the layout, reads the unit setting and
 * then calls createItemList and createListView. Those two, like sendPlacemarks, resetPlacemarks,
 * launchFileProvider and showRoutePreview, are empty here and can be overridden. A popup menu
 * sends the send, external-file and reset choices to those methods. Helpers format altitudes and
 * coordinates, read a route's KML text from the EXIF user comment of a JPEG, and share a file
 * through a FileProvider. Host actions go through the InfaDlgFragmentListPlacemarks callbacks
 * given to setCallBacks.
 */
package com.nornerex.core.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.views.Poi_History_AutoCompleteTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.mapsforge.core.model.LatLong;
import org.oscim.core.GeoPoint;

public class FragmentListPlacemarks extends Fragment {


    public interface InfaDlgFragmentListPlacemarks {
        void setDestination(LatLong latLong);
        void finishCaller();
        void removePlacemark(PlaceMark placeMark);
        void selectPlacemark(String name, String url, LatLong latLong);
        void restore_Placemarks(ArrayList<String> placemarks);
        void resetPlacemarks();
    }


    protected final MyLog myLog = new MyLog(false);

    protected static final String CLEAR = "clear";
    protected static final String UNKNOWN = "unknown";

    protected View mRootView;
    protected View mLLActionButtons;
    protected View mLLCommonButtons;
    protected int mSelectedIndex = -1;
    /**
     * Set in onCreateView from setting.imperial.units, where true there means false here, and read
     * by formatAlti.
     */
    protected boolean mbMetric = true;

    protected InfaDlgFragmentListPlacemarks infaDlgFragmentListPlacemarks;

    /// Placemark filter
    protected String mNameFilter = "";
    /// Set true to include routes to Placemarks
    protected boolean mbIncludeRoutes = false;
    /// Set true to sort Placemarks by distance
    /// - This flag is saved in the instance state bundle
    protected boolean mbSortDist = true;

    // Set the call back
    public void setCallBacks(InfaDlgFragmentListPlacemarks callbacks) {
        // A null value is only logged, then stored like any other.
        if (callbacks == null) myLog.I("infaDlgFragmentListPlacemarks = null");
        infaDlgFragmentListPlacemarks = callbacks;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mRootView = inflater.inflate(R.layout.fragment_list_placemarks, container, false);

        // Read before the list methods run, so they and formatAlti see the current unit setting.
        mbMetric = !PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("setting.imperial.units", false);

        mLLActionButtons = mRootView.findViewById(R.id.ll_action_buttons);
        mLLCommonButtons = mRootView.findViewById(R.id.ll_common_buttons);

        // Items are built first, then the view, and both run after mRootView, the button rows and
        // mbMetric are set.
        createItemList();
        createListView();

        ImageButton butPoisMenu = mRootView.findViewById(R.id.but_pois_menu);
        butPoisMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // butPoisMenu is effectively final, so the anonymous listener may capture it.
                showPopupPoisMenu(butPoisMenu);
            }
        });

        return mRootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only these two flags are saved; the name filter and the selected index are not.
        outState.putBoolean("mbIncludeRoutes", mbIncludeRoutes);
        outState.putBoolean("mbSortDist", mbSortDist);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        myLog.i("");

        // The search field is looked up in the stored root view after super has run.
        Poi_History_AutoCompleteTextView autoTextView = mRootView.findViewById(R.id.inputsearch);
        String text = autoTextView.getText() != null ? autoTextView.getText().toString() : null;
        // Null text and empty text both skip the save.
        if (text != null && !TextUtils.isEmpty(text))
            autoTextView.saveSearch(getContext());
    }


    private void showPopupPoisMenu(ImageButton view) {
        myLog.i("");

        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.inflate(R.menu.menu_placemarks);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                popupOnOptionsItemSelected(item);
                // Returning false reports the click as not consumed.
                return false;
            }
        });
        popupMenu.show();
    }

    private void popupOnOptionsItemSelected(MenuItem item) {
        // Ids not listed here do nothing.
        int id = item.getItemId();
        if (id == R.id.menu_send_pois) {
            sendPlacemarks();
        } else if (id == R.id.menu_external_pois) {
            launchFileProvider();
        } else if (id == R.id.menu_reset_pois) {
            resetPlacemarks();
        }
    }



    protected String formatAlti(double alti) {
        String s_alti = "";
        // A NaN altitude gives an empty string; any other value is rounded to whole units after a
        // ▲ sign, e.g. 1234.6 metres gives "▲1235m".
        if (!Double.isNaN(alti)) {
            if (mbMetric) {
                s_alti = String.format("%s%.0f%s", "\u25B2", alti, "m");
            } else {
                // Feet come from multiplying the metres by Const.M_TO_FT.
                double conv = alti * Const.M_TO_FT;
                s_alti = String.format("%s%.0f%s", "\u25B2", conv, "ft");
            }
        }
        return s_alti;
    }

    protected String geoPointString(GeoPoint latLong) {
        StringBuilder stringBuilder = new StringBuilder();
        // Four decimals each in the default locale, e.g. "lat=47.3769 lon=8.5417", and some
        // locales use a comma as the decimal mark.
        stringBuilder.append(String.format("lat=%.4f", latLong.getLatitude())).append(" ");
        stringBuilder.append(String.format("lon=%.4f", latLong.getLongitude()));
        return stringBuilder.toString();
    }

    protected String getKmlString(String sRouteName) {
        // Route images live in the routes folder under the app files dir.
        File routesDir = new File(getContext().getFilesDir().getPath() + File.separator + "routes");

        // The name is lowercased before the suffixes are stripped, so "Alps.KML" becomes "alps"
        // and the file looked up is alps.jpg.
        String sRoute = sRouteName.toLowerCase().replace(".gpx", "").replace(".kml", "");
        String fileName = String.format("%s%s", sRoute, ".jpg");
        File file = new File(routesDir, fileName);
        if (file.exists()) {
            // Get kml string from image meta
            try {
                ExifInterface image = new ExifInterface(file.getPath());
                // Returns null when the image has no user comment tag.
                return image.getAttribute(ExifInterface.TAG_USER_COMMENT);
            } catch (IOException w) {
                myLog.I(w.getMessage());
                w.printStackTrace();
            }
        } else {
            myLog.I(file.getPath() + " not found");
            return null;
        }
        // Reached only after a read error, so every failure path returns null.
        return null;
    }

    public void resetPlacemarks() {
    }

    public void createItemList() {
    }

    public void createListView() {
    }

    protected void showRoutePreview(String s_Name) {
    }

    public void sendPlacemarks() {
    }

    public void sendPlacemarkFile(File placemarkFile) {
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // under one of its configured paths, or getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(getContext(), "map2d.file.provider", placemarkFile);
        Intent intent = new Intent(Intent.ACTION_SEND);                 // Set ACTION_SEND
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.setType("text/plain");
        // setFlags replaces all flags and addFlags then adds the persistable one, so both are set.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivity(intent);
    }

    public void launchFileProvider() {
    }

    /**
     * Holds the row views of one list item so they need not be looked up again.
     */
    public static class ViewHolder {
        public TextView tv1;
        public TextView tv2;
        public TextView tvLatlon;
        public TextView tvAltitude;
    }
}
