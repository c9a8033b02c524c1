/*
 * Bottom sheet that edits the GPS update interval, from 1 to 10 seconds, stored as the int
 * preference "gps.update.interval.in.seconds" (default 5). The seek bar progress is seconds minus
 * one. The OK button stays hidden until the bar changes; pressing it saves the value, passes it to
 * the optional callback and dismisses.
 */
package com.nornerex.core.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.nornerex.core.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Locale;

public class BotDlgGpsUpdateInterval extends BottomSheetDialog {

    public interface InfaGpsUpdateInterval {
        /**
         * Called with the saved interval in seconds, which is the progress plus one.
         */
        void newValue(int progress);
    }
    private InfaGpsUpdateInterval infaGpsUpdateInterval;

    public void setInfaGpsUpdateInterval(InfaGpsUpdateInterval infaGpsUpdateInterval) {
        this.infaGpsUpdateInterval = infaGpsUpdateInterval;
    }

    public BotDlgGpsUpdateInterval(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_gps_update_interval);

        TextView tv_level_title = findViewById(R.id.level_title);
        TextView tv_level = findViewById(R.id.level_txt);
        SeekBar sb = findViewById(R.id.level_seek);

        int iprogress = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("gps.update.interval.in.seconds", 5);
        sb.setMax(9);
        // Stored seconds map to progress = seconds - 1, capped at 9: a stored 5 gives 4, and a
        // stored 15 gives 9.
        sb.setProgress(Math.min(9, iprogress - 1));

        tv_level_title.setText(getContext().getString(R.string.gps_update_interval_in_seconds));
        tv_level_title.setCompoundDrawablesRelativeWithIntrinsicBounds(VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_baseline_access_time_24, null), null, null, null);
        tv_level_title.setCompoundDrawablePadding((int) getContext().getResources().getDimension(R.dimen._5sdp));

        // Shows the stored value itself, so a stored value above 10 is displayed uncapped until
        // the bar moves.
        tv_level.setText(String.format(Locale.ENGLISH, "%d %s", iprogress, "sec"));

        Button button = findViewById(R.id.level_ok);
        // INVISIBLE keeps the button's layout space, so the sheet does not resize when the button
        // appears. Because setProgress ran before the listener was attached, the button appears
        // only after a later change.
        button.setVisibility(View.INVISIBLE);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_level.setText(String.format(Locale.ENGLISH, "%d %s", progress + 1, "sec"));
                button.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts progress 0..9 back to 1..10 seconds.
                int ivalue = sb.getProgress() + 1;
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("gps.update.interval.in.seconds", ivalue).apply();
                if (infaGpsUpdateInterval != null) {
                    infaGpsUpdateInterval.newValue(ivalue);
                }
                dismiss();
            }
        });

        BottomSheetDialog mBottomSheetDialog = BotDlgGpsUpdateInterval.this;
        Window window = mBottomSheetDialog.getWindow();
        // Clearing FLAG_DIM_BEHIND leaves the content behind the sheet undimmed.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

}
