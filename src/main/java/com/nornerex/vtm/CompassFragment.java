package com.nornerex.vtm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.nornerex.core.views.CompassView;

/**
 * The compass of the 3D map: a dial turned by the map bearing, ringed while north is locked up,
 * and a button (its click listener is the activity's).
 */
public class CompassFragment extends Fragment {
    private CompassView mCompassView;
    private View.OnClickListener mOnClickListener;
    private float mBearing = 0;
    private boolean mbNorthUp = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCompassView = new CompassView(requireContext());
        mCompassView.setBearing(mBearing);
        mCompassView.setLock(mbNorthUp);
        mCompassView.setOnClickListener(mOnClickListener);
        return mCompassView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mCompassView = null;
    }

    /**
     * In degrees, the map's bearing: the dial turns with the map.
     */
    public void setBearing(float bearing) {
        mBearing = bearing;
        if (mCompassView != null) {
            mCompassView.setBearing(bearing);
        }
    }

    public void setNorthUp(boolean northUp) {
        mbNorthUp = northUp;
        if (mCompassView != null) {
            mCompassView.setLock(northUp);
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
        if (mCompassView != null) {
            mCompassView.setOnClickListener(listener);
        }
    }
}
