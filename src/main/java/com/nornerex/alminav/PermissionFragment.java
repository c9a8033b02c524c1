/*
 * Gates the app on the fine-location permission. When the view is created, it checks the
 * permission: if granted, it hides the main panel and navigates on; if not, it arms a checkbox
 * that launches the system request. The launcher is registered in onCreate, and its callback
 * either shows a green ready message and navigates, or shows the result in red and unticks the
 * checkbox.
 */
package com.nornerex.alminav;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.nornerex.core.MyLog;

public class PermissionFragment extends Fragment {
    private final MyLog myLog = new MyLog(false);
    private final int REQUEST_GPS = 124;
    private View mRootView;
    private ActivityResultLauncher<String> mPermissionResultLauncher;

    public PermissionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // this fragment presents the permission checkers as a page
        mRootView = inflater.inflate(R.layout.fragment_permission, container, false);
        // Below API 23, checkAllPermissions returns false without wiring the checkbox, so only the
        // log line runs.
        if(checkAllPermissions()) {
            allPermissionsGranted();
        }else {
            myLog.I(getString(R.string.permissionsdenied));
        }
        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // setHasOptionsMenu(true) in onCreate makes this run, and clearing the menu leaves this
        // screen with no menu entries.
        menu.clear();
    }

    protected boolean checkAllPermissions() {
        boolean gpsReady = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            myLog.i("Build.VERSION.SDK_INT >= Build.VERSION_CODES.M");
            gpsReady = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!gpsReady) {
                CheckBox gps = mRootView.findViewById(R.id.cb_gps);
                gps.setChecked(gpsReady);
                // The checkbox was just set unchecked, so it stays enabled and can be tapped to
                // request the permission.
                gps.setEnabled(!gps.isChecked());
                gps.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        grantGps();
                    }
                });
                TextView textGPS = mRootView.findViewById(R.id.text_gps);
                // The formatted string receives the GPS title as its argument.
                textGPS.setText(getString(R.string.grantneededfor, getString(R.string.gps_title)));
                mRootView.findViewById(R.id.text_result).setVisibility(View.VISIBLE);
            }else {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The launcher must be registered during creation, before the fragment starts. The
        // callback uses mRootView, which onCreateView sets later.
        mPermissionResultLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean result) {
                        myLog.I("result "+result);
                        if(result){
                            TextView allOkText = mRootView.findViewById(R.id.text_result);
                            allOkText.setVisibility(View.VISIBLE);
                            allOkText.setText(getString(R.string.alminav_ready));
                            myLog.i(getString(R.string.alminav_ready));
                            // The null theme argument resolves the color without theme attributes.
                            allOkText.setBackgroundColor(getResources().getColor(android.R.color.holo_green_light, null));
                            allPermissionsGranted();
                        }else{
                            handleInsufficientPermissions();
                        }
                    }
                }
        );
    }

    private void grantGps() {
        String[] PERMISSIONS_STORAGE = {
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        // Shows the system permission dialog; the answer arrives in the callback registered in
        // onCreate.
        mPermissionResultLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void handleInsufficientPermissions() {
        // INVISIBLE hides the section but keeps its layout space.
        mRootView.findViewById(R.id.ll_backgroundLocationPermission).setVisibility(View.INVISIBLE);
        TextView allOkText = mRootView.findViewById(R.id.text_result);
        allOkText.setVisibility(View.VISIBLE);
        allOkText.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light, null));
        CheckBox gps = mRootView.findViewById(R.id.cb_gps);
        gps.setChecked(false);
    }

    private void allPermissionsGranted() {
        myLog.i("");
        // Navigation happens only on API 23 and above, so on older versions the panel is hidden
        // and the fragment stays.
        mRootView.findViewById(R.id.ll_main).setVisibility(View.INVISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NavHostFragment.findNavController(this)
                    .navigate(R.id.action_PermissionFragment_to_FirstFragment);
        }
    }

}
