package com.nornerex.vtm;

import android.util.Log;

public class MyLog {
    public boolean enabled = false;
    public static String TAG = "alminav";

    public MyLog(boolean enabled) {
        this.enabled = enabled;
    }

    public void i(String message) {
        if (enabled == false) {
            return;
        }
        StackTraceElement[] ste = new Exception().getStackTrace();
        // Frame 0 is this method, so frame 1 is its direct caller, whose class and method label
        // the message.
        String classname = ste[1].getClassName();
        String methodname = ste[1].getMethodName();
        Log.i(TAG, classname + "[" + methodname + "] " + message);
    }
    public void j(String message) {
        Log.i(TAG, message);
    }

    public void I(String message) {
        StackTraceElement[] ste = new Exception().getStackTrace();
        String classname = ste[1].getClassName();
        String methodname = ste[1].getMethodName();
        Log.i(TAG, classname + "[" + methodname + "] " + message);
    }
    public void ii(String message) {
        if (enabled == false) {
            return;
        }
        // Writes a separator line, then the message once for every frame of the current stack,
        // from this method outwards.
        StackTraceElement[] ste = new Exception().getStackTrace();
        Log.i(TAG, "================================================");
        for (int i = 0; i < ste.length; i++) {
            String classname = ste[i].getClassName();
            String methodname = ste[i].getMethodName();
            Log.i(TAG, classname + "[" + methodname + "] " + message);
        }

    }

    public void enable() {
        enabled = true;
    }
    public void disable() {
        enabled = false;
    }


}
