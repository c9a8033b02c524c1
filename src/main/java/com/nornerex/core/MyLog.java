package com.nornerex.core;

import android.util.Log;

/**
 *
 *  to use this class simply construct an instance and send the message to the i() method like this
 *  MyLog myLog = new MyLog(true);  //pass 'true' to start enabled, 'false' to start disabled
 *
 *  ...
 *  myLog.i("este es un mensaje");  //will show in the log as ... fully.qualified.ClassName[method] este es un mensaje
 *
 *  ...
 *  To disable and enable the class instance.
 *    enable();
 *    disable();
 *
 *
 */

public class MyLog {
    public boolean enabled; // whether i() and ii() log
    /**
     * TAG is static, so changing it changes the tag for every instance.
     */
    public static String TAG = "alminav";

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public boolean isEnabled() {
        return this.enabled;
    }

    public MyLog(boolean state) {
        this.enabled = state;
    }

    // prudent logging
    public void i(String message) {
        if (enabled) {
            // Frame 0 is this method and frame 1 is its caller, so the prefix names the calling
            // class and method. Building a Throwable on every call is costly, which is why the
            // work is inside the enabled check.
            StackTraceElement[] stackTraces = (new Throwable()).getStackTrace();

            String fullClassName = stackTraces[1].getClassName();
            String methodName = stackTraces[1].getMethodName();

            Log.i(TAG, fullClassName + "[" + methodName + "] " + message);
        }
    }

    // make sure logging
    public void I(String message) {
            // This always logs and ignores enabled.
            StackTraceElement[] stackTraces = (new Throwable()).getStackTrace();
            String fullClassName = stackTraces[1].getClassName();
            String methodName = stackTraces[1].getMethodName();
            Log.i(TAG, fullClassName + "[" + methodName  + "] " + message);
    }

    // logs the message once for every frame of the call stack
    public void ii(String message) {
        if (enabled) {
            StackTraceElement[] stackTraces = (new Throwable()).getStackTrace();
            Log.i(TAG, "================================================");
            // Frame 0 is ii itself, so the first line names MyLog.
            for (int i = 0; i < stackTraces.length; i++) {
                String fullClassName = stackTraces[i].getClassName();
                String methodName = stackTraces[i].getMethodName();

                Log.i(TAG, fullClassName + "[" + methodName + "] " + message);
            }
        }
    }
    public void enable() { enabled = true;}
    public void disable() { enabled = false;}
}
