/*
 * Shows a bottom sheet with a slider for a bottom-margin percentage, running from step 0 to 9 and
 * displayed as tens of percent. Each slider move updates the label, reveals the OK button and
 * pushes the raw step to the optional callback as a live preview. Only OK writes the step into the
 * shared Variable settings, saves them, notifies the callback once more and closes the sheet. The
 * callback field is read each time the slider fires, so it can be set before the dialog is shown.
 */
package com.nornerex.vtm;

import android.annotation.SuppressLint;
import android.content.Context;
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

public class BotDlgMapMargin extends BottomSheetDialog {
    private InfaMapMargin infaMapMargin;

    public void setInfaMapMargin(InfaMapMargin infaMapMargin) {
        this.infaMapMargin = infaMapMargin;
    }

    public BotDlgMapMargin(@NonNull Context context) {
        super(context);
    }

    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_level);

        final TextView levelTitle = findViewById(R.id.level_title);
        final TextView levelTxt = findViewById(R.id.level_txt);
        final SeekBar levelSeek = findViewById(R.id.level_seek);

        // Read before the listener is attached, so the setProgress below does not reach the
        // callback.
        int actualValue = Variable.getInstance(getContext()).getMapBottomMarginPercent();
        levelSeek.setMax(9);
        levelSeek.setProgress(Math.min(9, actualValue));

        levelTitle.setText(getContext().getString(R.string.mapbottommarginpercent));
        levelTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(
                VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_map_shift_down_24dp, null),
                null, null, null);
        levelTitle.setCompoundDrawablePadding((int) getContext().getResources().getDimension(R.dimen._5sdp));

        // The label shows step times ten, so a stored 3 reads "30 %".
        levelTxt.setText(String.format(Locale.ENGLISH, "%d %s", actualValue * 10, "%"));

        final Button okBtn = findViewById(R.id.level_ok);
        // Hidden until the slider moves, so an unchanged value cannot be confirmed.
        okBtn.setVisibility(View.INVISIBLE);

        levelSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                levelTxt.setText(String.format(Locale.ENGLISH, "%d %s", value * 10, "%"));
                okBtn.setVisibility(View.VISIBLE);

                // The callback gets the step 0..9, not the percentage shown in the label.
                int newValue = levelSeek.getProgress();
                if (infaMapMargin != null)
                    infaMapMargin.newValue(newValue);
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
                int newValue = levelSeek.getProgress();
                Variable.getInstance(getContext()).setMapBottomMarginPercent(newValue);
                Variable.getInstance(getContext()).saveVariables(getContext());
                if (infaMapMargin != null)
                    infaMapMargin.newValue(newValue);
                dismiss();
            }
        });

        // Clearing the dim flag leaves the window behind the sheet undimmed while the slider
        // previews the change.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public interface InfaMapMargin {
        void newValue(int value);
    }
}
