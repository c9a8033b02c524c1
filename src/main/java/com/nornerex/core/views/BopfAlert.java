/*
 * Shows a bottom sheet alert with an optional title and icon, an optional message and up to two
 * buttons, and passes button clicks and dismissal to a caller-supplied InfaBopfAlert. onCreate
 * reads the content from the fragment arguments on first creation, or from saved state after
 * recreation. onSaveInstanceState writes it back under the same keys, and onCreateView applies it
 * to the inflated views. The callback is set separately through setCallback and is not part of the
 * saved state, so it stays null after recreation until it is set again; every callback call checks
 * for null.
 */
package com.nornerex.core.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BopfAlert extends BottomSheetDialogFragment {
    private final MyLog myLog = new MyLog(false);
    /**
     * Receives the dismiss and click events. It is held only in memory.
     */
    private InfaBopfAlert mInfaBopfAlert;
    private String mContentTitle,
        mContentMsg,
        mContentButton1,
        mContentButton2;
    private int mIconDrawable;
    private TextView mTvTitle;
    /**
     * Defaults to false and becomes true only when the arguments carry is.cancelable as true or
     * omit that key.
     */
    private boolean mIsCancelable;

    public interface InfaBopfAlert {
        void dismiss();
        void clickButton1();
        void clickButton2();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the arguments, so after a configuration change the
        // arguments are not read again. Both use the same keys.
        if (savedInstanceState != null) {
            mContentTitle = savedInstanceState.getString("arg.alert.title");
            mContentMsg = savedInstanceState.getString("arg.alert.msg");
            mContentButton1 = savedInstanceState.getString("arg.alert.button1");
            mContentButton2 = savedInstanceState.getString("arg.alert.button2");
            mIsCancelable = savedInstanceState.getBoolean("is.cancelable");
            mIconDrawable = savedInstanceState.getInt("arg.alert.icon");
        } else {
            Bundle arg = getArguments();
            if (arg != null) {
                mContentTitle = arg.getString("arg.alert.title");
                mContentMsg = arg.getString("arg.alert.msg");
                mContentButton1 = arg.getString("arg.alert.button1");
                mContentButton2 = arg.getString("arg.alert.button2");
                // A missing key counts as cancelable. Without any arguments at all, the field
                // keeps its false default.
                mIsCancelable = arg.getBoolean("is.cancelable", true);
                mIconDrawable = arg.getInt("arg.alert.icon");
            }
        }
        // Applied on every creation, so the restored flag again controls whether back press or an
        // outside tap can cancel the sheet.
        setCancelable(mIsCancelable);
        myLog.i("mIsCancelable " + mIsCancelable);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Fires after the base class handling. The sheet's own buttons never call dismiss, so a
        // button click reaches this only if the caller dismisses the sheet itself.
        if(null != mInfaBopfAlert) {
            mInfaBopfAlert.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is.cancelable", mIsCancelable);
        outState.putString("arg.alert.title", mContentTitle);
        outState.putString("arg.alert.msg", mContentMsg);
        outState.putString("arg.alert.button1", mContentButton1);
        outState.putString("arg.alert.button2", mContentButton2);
        outState.putInt("arg.alert.icon", mIconDrawable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View sheetView = inflater.inflate(R.layout.bopf_alert, null, false);

        mTvTitle = sheetView.findViewById(R.id.text_title);
        // An absent or empty title hides the whole title view, and then the icon is skipped as
        // well, because it is drawn inside that TextView.
        if ((mContentTitle == null) || (mContentTitle.isEmpty())) {
            mTvTitle.setVisibility(View.GONE);
        } else {
            mTvTitle.setText(mContentTitle);
            // Zero means no icon; any other value must be a drawable resource id.
            if (mIconDrawable != 0) {
                setIcon(mIconDrawable);
            }
        }

        TextView tvMsg = sheetView.findViewById(R.id.text_msg);
        if ((mContentMsg == null) || (mContentMsg.isEmpty())) {
            tvMsg.setVisibility(View.GONE);
        } else {
            tvMsg.setText(mContentMsg);
        }

        Button btn1 = sheetView.findViewById(R.id.button1);
        Space space = sheetView.findViewById(R.id.button_spacer);
        // The spacer sits between the two buttons, so it is hidden as soon as either button is
        // hidden. With both labels empty, no button shows.
        if ((mContentButton1 == null) || (mContentButton1.isEmpty())) {
            btn1.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        } else {
            btn1.setText(mContentButton1);
        }

        Button btn2 = sheetView.findViewById(R.id.button2);
        if ((mContentButton2 == null) || (mContentButton2.isEmpty())) {
            btn2.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        } else {
            btn2.setText(mContentButton2);
        }

        // Clicks only forward to the callback and leave the sheet open. The callback is read at
        // click time, so one set after the view exists still receives them.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != mInfaBopfAlert) {
                    mInfaBopfAlert.clickButton1();
                }
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != mInfaBopfAlert) {
                    mInfaBopfAlert.clickButton2();
                }
            }
        });

        return sheetView;
    }

    /**
     * The reference is not saved and is lost when the fragment is recreated.
     */
    public void setCallback(InfaBopfAlert iba) {
        mInfaBopfAlert = iba;
    }

    /**
     * Works only once onCreateView has assigned mTvTitle; earlier calls are logged and dropped.
     * The id is not stored in mIconDrawable, so it does not survive recreation. The drawable goes
     * to the left of the title at its intrinsic size.
     */
    public void setIcon(int icon) {
        if (null != mTvTitle) {
            mTvTitle.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), icon), null, null, null);
        } else {
            myLog.I("mTvTitle = null");
        }
    }
}
