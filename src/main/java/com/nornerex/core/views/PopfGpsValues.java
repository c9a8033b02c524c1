/*
 * A fragment showing altitude, speed, travel time and an optional nearby placemark, in metric or
 * imperial units according to the "setting.imperial.units" preference read once in onCreate. The
 * host pushes values through one of the setValues overloads and receives taps through the
 * InfaGpsValues callbacks registered with setCallBacks. Tapping time or speed opens the speed
 * chart, tapping altitude opens the altitude chart, and tapping the placemark label reports the
 * placemark stored in its tag. setValues relies on the views created in onCreateView, so it must
 * only be called after the view exists.
 */
package com.nornerex.core.views;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.utils.Utils;

import java.util.Locale;

import org.mapsforge.core.model.LatLong;

public class PopfGpsValues extends Fragment {

    private final MyLog myLog = new MyLog(false);
    /**
     * Null until setCallBacks is called, which is why every click handler checks it.
     */
    private InfaGpsValues mInfaGpsValues;
    private boolean mMetric;
    private TextView
            mTvAlti,
            mTvAltiUnit,
            mTvSpeed,
            mTvSpeedUnit,
            mTvPlacemark,
            mTvTime;

    public interface InfaGpsValues {
        void showGpsChartSpeed();
        void showGpsChartAlti();
        void addPlaceMark(PlaceMark placeMark);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults to metric when the preference is missing.
        mMetric = !preferences.getBoolean("setting.imperial.units", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.popf_gps_values, null, false);
        initBottomGpsValues(root);
        return root;
    }


    private void initBottomGpsValues(View inflatedView) {
        myLog.i("");
        mTvPlacemark = inflatedView.findViewById(R.id.tv_placemark);
        mTvPlacemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag holds the placemark last shown by setValues and is cleared when that
                // placemark is out of range or absent.
                if (mInfaGpsValues != null && mTvPlacemark.getTag() != null) {
                    mInfaGpsValues.addPlaceMark((PlaceMark) mTvPlacemark.getTag());
                }
            }
        });
        mTvSpeed = inflatedView.findViewById(R.id.fragment_mapspeed);
        mTvTime = inflatedView.findViewById(R.id.fragment_maptime);
        mTvAlti = inflatedView.findViewById(R.id.fragment_mapalti);
        mTvSpeedUnit = inflatedView.findViewById(R.id.fragment_mapspeed1);
        mTvAltiUnit = inflatedView.findViewById(R.id.fragment_mapalti1);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInfaGpsValues != null) mInfaGpsValues.showGpsChartSpeed();
            }
        };
        mTvAlti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInfaGpsValues != null) mInfaGpsValues.showGpsChartAlti();
            }
        });
        mTvTime.setOnClickListener(onClickListener);
        mTvSpeed.setOnClickListener(onClickListener);

    }

    /**
     * Returns whether the placemark label is shown. position must be non-null whenever placeMark
     * is.
     */
    public boolean setValues(double altitude, long traveltime, float speed, PlaceMark placeMark, LatLong position) {
        formatBottomAlti(altitude);
        formatBottomSpeed(speed);
        formatBottomTime(traveltime);
        if (placeMark != null) {
            mTvPlacemark.setVisibility(View.VISIBLE);
            // Converts the kilometre distance to metres.
            double dist = Utils.getDistanceKm(placeMark.getLatlong().latitude, placeMark.getLatlong().longitude,
                    position.latitude, position.longitude) * 1000;
            // Beyond 200 m the placemark is treated as not nearby, so the label is hidden and the
            // tag cleared.
            if (dist > 200) {
                mTvPlacemark.setVisibility(View.GONE);
                mTvPlacemark.setTag(null);
                return false;
            }
            else {
                mTvPlacemark.setVisibility(View.VISIBLE);
            }
            String meters;
            String name = placeMark.getName();
            // Distance is appended only for non-street placemarks farther than 50 m. For example,
            // 120 m gives "name 120m" in metric or the name with converted feet in imperial, while
            // a street or anything within 50 m shows the bare name.
            meters = !placeMark.getCategory().equalsIgnoreCase("STREET_") && dist > 50 ?
                    (mMetric ?
                            String.format(Locale.ENGLISH, "%s %.0f%s", placeMark.getName(), dist,
                                    "m")
                            :
                            String.format(Locale.ENGLISH, "%s %.0f%s", placeMark.getName(),
                                    dist * Const.M_TO_FT,
                                    "ft")
                    ) : name;

            mTvPlacemark.setText(meters);
            mTvPlacemark.setCompoundDrawablesWithIntrinsicBounds(placeMark.getDrawable(), null, null, null);
            mTvPlacemark.setTag(placeMark);
            return true;
        }
        else {
            mTvPlacemark.setTag(null);
            mTvPlacemark.setVisibility(View.GONE);
            return false;
        }
    }

    public void setValues(double altitude, long traveltime, float speed) {
        // This overload has no placemark, so the label is hidden but its tag is left as it was.
        mTvPlacemark.setVisibility(View.GONE);
        formatBottomAlti(altitude);
        formatBottomSpeed(speed);
        formatBottomTime(traveltime);
    }

    private void formatBottomAlti(double altitude) {
        String[] alti = formatAltiArray(altitude);
        if (alti[0] == null) return;
        mTvAlti.setText(alti[0]);
        mTvAltiUnit.setText(alti[1]);
    }

    private void formatBottomTime(long traveltime) {
        int hour;
        // Converts milliseconds to whole minutes, shown as hours:minutes with seconds truncated.
        // For example, 5,430,000 ms is 90 minutes, shown as "1:30".
        long time = traveltime / 60000;
        hour = (int) time / 60;
        mTvTime.setText(String.format("%d:%02d", hour, (int) (time % 60)));
    }

    private void formatBottomSpeed(float speed) {
        String speedAsString;
        speedAsString = String.format(
                "%.0f",
                mMetric ? speed * 3.6f : (float) (speed * 2.236936231941425)
        );
        mTvSpeed.setText(speedAsString);
        mTvSpeedUnit.setText(mMetric ? R.string.speed_unit_metric : R.string.speed_unit_imperial);
    }

    public String[] formatAltiArray(double altitude) {
        String[] alti = new String[] {null,null};
        // A NaN altitude yields empty strings, blanking both labels instead of showing "NaN".
        if (Double.isNaN(altitude)) {
            alti[0] = "";
            alti[1] = "";
            return alti;
        }
        // The value is prefixed with a fixed marker character and rounded to whole units. Imperial
        // values are converted with Const.M_TO_FT.
        if (mMetric) {
            alti[0] = String.format("%s%.0f", "\u25b2", altitude);
            alti[1] = "m";
        }
        else {
            alti[0] = String.format("%s%.0f", "\u25b2", altitude * Const.M_TO_FT);
            alti[1] = "ft";
        }

        return alti;
    }

    public void setCallBacks(InfaGpsValues intf) {
        mInfaGpsValues = intf;
    }

}
