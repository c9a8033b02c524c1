/*
 * Shows a bottom sheet with a work message and a progress bar that the caller updates while a task
 * runs. The message and the cancelable flag come from the arguments, or from saved state after
 * recreation, and onSaveInstanceState saves them again. setIndeterminate, setProgress and
 * dismissDelayed reach into the inflated views, so onCreateView must have run first. setMsgWork
 * also works earlier, because it stores the text for later use.
 */
package com.nornerex.core.views;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BopfWork extends BottomSheetDialogFragment {
    private final MyLog myLog = new MyLog(false);

    private String msgWork;
    /**
     * Not cancelable unless the arguments or the saved state say otherwise.
     */
    private boolean mIsCancelable = false;
    private TextView mTvWork;
    private ProgressBar mPbWork;

    private View mConvertView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            msgWork = savedInstanceState.getString("msg.work");
            mIsCancelable = savedInstanceState.getBoolean("is.cancelable");
        } else {
            Bundle arg = getArguments();
            if (arg != null) {
                msgWork = arg.getString("msg.work");
                mIsCancelable = arg.getBoolean("is.cancelable");
            }
        }
        // onCreate runs before onCreateDialog, so the isCancelable check there sees this value.
        setCancelable(mIsCancelable);
        myLog.i("mIsCancelable " + mIsCancelable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("msg.work", msgWork);
        outState.putBoolean("is.cancelable", mIsCancelable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        mConvertView = inflater.inflate(R.layout.bopf_work, null, false);
        mTvWork = mConvertView.findViewById(R.id.text_work);
        mPbWork = mConvertView.findViewById(R.id.progress_work);
        mTvWork.setText(msgWork);
        return mConvertView;
    }

    /**
     * mPbWork is null until onCreateView, so calling this or setProgress before then throws
     * NullPointerException.
     */
    public void setIndeterminate(boolean isIndeterminate) {
        mPbWork.setIndeterminate(isIndeterminate);
    }

    public void setProgress(int progressValue) {
        mPbWork.setProgress(progressValue);
    }

    /**
     * Posts the dismissal on the root view after delay milliseconds. isAdded skips it if the
     * fragment was removed in the meantime. An IllegalStateException from dismiss, which the
     * fragment framework raises for example after state has been saved, is only logged.
     */
    public void dismissDelayed(int delay) {
        myLog.i("delay " + delay);
        mConvertView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isAdded()) {
                    try {
                        dismiss();
                    } catch (IllegalStateException ise) {
                        myLog.I(ise.getMessage());
                    }
                }
            }
        }, delay);

    }

    /**
     * Stored even when there is no view, so onCreateView and onSaveInstanceState pick it up.
     */
    public void setMsgWork(String msgWork) {
        this.msgWork = msgWork;
        if (null != mTvWork) {
            mTvWork.setText(msgWork);
        } else {
            myLog.I("mTvWork = null");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A cancelable sheet leaves the screen behind it undimmed; a non-cancelable one keeps the
        // default dimming.
        if(isCancelable()) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return dialog;
    }
}
