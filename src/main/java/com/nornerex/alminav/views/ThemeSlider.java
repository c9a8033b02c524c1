/*
 * Holds the display name and image resource id of one theme page. toString returns the name, so
 * any list that shows the object as text shows that name.
 */
package com.nornerex.alminav.views;

import androidx.annotation.NonNull;

import com.nornerex.core.MyLog;

public class ThemeSlider {

    MyLog myLog = new MyLog(false);

    private final String name;
    private final int resId;

    public ThemeSlider(String name,int resId) {
        this.name=name;
        this.resId = resId;
        myLog.i(String.format("%s [%x]", name, resId));
    }

    @NonNull
    @Override
    public String toString() {
        return name;
    }

    public int getResId() {
        return resId;
    }

    public CharSequence getName() {
        return name;
    }

}
