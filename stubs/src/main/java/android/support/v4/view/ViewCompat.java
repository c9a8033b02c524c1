package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the old support library's ViewCompat, which no registry here serves. HelloCharts
 * 1.5.8 (lecho.lib.hellocharts) was built against it; a device build's Jetifier maps it to
 * androidx.core.view.ViewCompat. Only the member HelloCharts calls.
 */
public class ViewCompat {
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
