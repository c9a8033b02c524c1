/*
 * Reuses CompassView to draw a rotating direction image in place of the compass rose. It swaps the
 * image by overriding getVectorDrawable, which CompassView calls while its fields are initialized.
 * It makes drawDirectionText empty, which also drops the cardinal text and the lock ring that
 * CompassView draws there.
 */
package com.nornerex.core.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.nornerex.core.R;

public class DirectionView extends CompassView {
    public DirectionView(Context context) {
        super(context);
    }

    public DirectionView(Context context,
                         AttributeSet attrs) {
        super(context, attrs);
    }

    public DirectionView(Context context,
                         AttributeSet attrs,
                         int myDefStyleAttr) {
        super(context, attrs, myDefStyleAttr);
    }

    /**
     * Takes effect at construction because CompassView's field initializer calls it through
     * dynamic dispatch. getResources already works then, since the View constructor has finished.
     */
    public VectorDrawableCompat getVectorDrawable() {
        return VectorDrawableCompat.create(getResources(), R.drawable.ic_direction_24dp, null);
    }

    @Override
    public void drawDirectionText(Canvas canvas, float pCenterX, float pCenterY) {
        // nothing to write:
    }
}
