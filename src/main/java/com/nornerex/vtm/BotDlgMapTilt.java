/*
 * Shows a bottom sheet with a tilt slider whose sixteen steps stand for 0 to 75 degrees in fives.
 * The starting tilt comes from the constructor and is turned into a step. Each slider move shows
 * the new angle, sends it in degrees to the optional callback and reveals OK. OK sends the angle
 * again, records it as the last tilt in the shared Variable instance and closes.
 */
package com.nornerex.vtm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Locale;

public class BotDlgMapTilt extends BottomSheetDialog {
    private InfaMapTilt infaMapTilt;

    /**
     * Tilt in degrees from the caller; used only to set the initial slider step and label.
     */
    private final int mTilt;

    public void setInfaMapTilt(InfaMapTilt infaMapTilt) {
        this.infaMapTilt = infaMapTilt;
    }

    public BotDlgMapTilt(@NonNull Context context, int tilt) {
        super(context);
        this.mTilt = tilt;
    }

    @SuppressLint({"ClickableViewAccessibility", "DefaultLocale"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_level);

        final TextView levelTitle = findViewById(R.id.level_title);
        final TextView levelTxt = findViewById(R.id.level_txt);
        final SeekBar levelSeek = findViewById(R.id.level_seek);

        levelSeek.setMax(15);
        // Integer division snaps the tilt down to a multiple of five, capped at step 15: a tilt of
        // 37 gives step 7 (35 degrees), and 90 gives step 15.
        levelSeek.setProgress(Math.min(15, mTilt / 5));

        levelTitle.setText(getContext().getString(R.string.tilt));

        // The first label shows the tilt as passed, so 37 reads "37 °" until the slider moves.
        levelTxt.setText(String.format("%d %s", mTilt, "°"));
        levelTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(
                VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_angle, null),
                null, null, null);
        levelTitle.setCompoundDrawablePadding((int) getContext().getResources().getDimension(R.dimen._5sdp));

        final Button okBtn = findViewById(R.id.level_ok);
        okBtn.setVisibility(View.INVISIBLE);

        levelSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // The callback receives degrees, so step 4 becomes 20.
                levelTxt.setText(String.format(Locale.ENGLISH,"%d %s", value * 5, "°"));
                if (infaMapTilt != null)
                    infaMapTilt.newValue(value * 5);
                okBtn.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infaMapTilt != null)
                    infaMapTilt.newValue(levelSeek.getProgress() * 5);
                // Stores the same degree value that was just sent to the callback.
                Variable.getInstance(getContext()).setLastTiltValue(levelSeek.getProgress() * 5);
                BotDlgMapTilt.this.dismiss();
            }
        });

        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
            }
        });

        // Leaves the window behind the sheet undimmed while the tilt is previewed.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public interface InfaMapTilt {
        void newValue(int value);
    }
}
