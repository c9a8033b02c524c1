/*
 * Draws a compass image rotated by a bearing, writes the matching cardinal direction at the top,
 * and draws a ring while locked. The vector drawable from getVectorDrawable is drawn into a square
 * bitmap sized from its intrinsic width, and onDraw scales that bitmap to fill the view, rotated
 * about the centre by mBearing. setBearing and setLock store their value and invalidate, so the
 * next onDraw uses it. Subclasses change the image by overriding getVectorDrawable, which a field
 * initializer calls during construction, and can replace the text by overriding drawDirectionText.
 */
package com.nornerex.core.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;

public class CompassView extends View {
    private final MyLog myLog = new MyLog(false);

    private final Context context;
    private final Paint localPaint;
    private final Canvas canvasCompass;
    Bitmap compass;
    private final Paint circlePaint;
    private final float textSize;
    private final Rect textBounds;
    private final Rect rectBitmap;
    float mBearing = 0;
    private boolean mbLocked = false;

    /**
     * Initialized before the constructor body through an overridable method, so a subclass
     * override picks the drawable. The constructor then reads its size.
     */
    VectorDrawableCompat vdCompass  = getVectorDrawable();

    public CompassView(Context context) {
        this(context, null);
    }

    public CompassView(Context context,
                       AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompassView(Context context,
                       AttributeSet attrs,
                       int myDefStyleAttr) {
        super(context, attrs, myDefStyleAttr);

        this.context = context;
        textSize = getResources()
                .getDimension(R.dimen._20ssp);
        localPaint = new Paint();
        canvasCompass = new Canvas();
        circlePaint = new Paint();

        // The bitmap is square and sized from the drawable's intrinsic width only.
        int sizeLen = vdCompass.getIntrinsicWidth();
        compass = Bitmap.createBitmap(sizeLen, sizeLen, Bitmap.Config.ARGB_8888);
        vdCompass.setBounds(0, 0, sizeLen, sizeLen);
        textBounds = new Rect();
        rectBitmap = new Rect();
    }

    @Override
    protected void onLayout(boolean change, int left, int top, int right, int bottom) {
        // The image is drawn into the bitmap again on every layout pass. The bitmap keeps its
        // fixed size, and onDraw scales it.
        canvasCompass.setBitmap(compass);
        compass.eraseColor(Color.TRANSPARENT);
        vdCompass.draw(canvasCompass);
        circlePaint.setColor(Color.BLACK);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int wMain = getWidth();
        int hMain = getHeight();
        canvas.save();
        float centerX = wMain / 2f;
        float centerY = hMain / 2f;
        // Only the bitmap is drawn between save and restore, so the text and ring drawn afterwards
        // stay upright.
        canvas.rotate(mBearing, centerX, centerY);

        rectBitmap.set(0, 0, wMain, hMain);
        // The source rectangle is the drawable's bounds, so the whole bitmap is stretched to the
        // view size, and a non-square view distorts it.
        canvas.drawBitmap(compass, vdCompass.getBounds(), rectBitmap, localPaint);

        canvas.restore();

        drawDirectionText(canvas, centerX, centerY);
    }

    public VectorDrawableCompat getVectorDrawable() {
        return VectorDrawableCompat.create(getResources(), R.drawable.ic_compass_96dp, null);
    }

    public void drawDirectionText(Canvas canvas, float pCenterX, float pCenterY) {

        String direction = getCardinalDirection(-mBearing);
        localPaint.setColor(Color.BLACK);
        localPaint.setAntiAlias(true);
        localPaint.setTextSize(textSize);

        localPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        localPaint.getTextBounds(direction, 0, direction.length(), textBounds);
        // x centres the measured text horizontally. The baseline at y = textSize places the text
        // at the top edge.
        canvas.drawText(direction, pCenterX - textBounds.centerX(), textSize, localPaint);

        if (mbLocked) {
            // A radius of half the width minus 2, with a 2-pixel stroke, keeps the ring inside the
            // edges of a square view.
            canvas.drawCircle(pCenterX, pCenterY, pCenterX - 2, circlePaint);
        }
    }

    /**
     * Maps a degree to index 0 through 8 of cardinal_directions, which therefore needs at least
     * nine entries; 0 covers values below 22.5 and 8 covers 337.5 and above. Java's % keeps the
     * sign, so 10 gives floor(-12.5/45)+1 = 0, 90 gives floor(67.5/45)+1 = 2 and 350 gives 8.
     * Input must be above -360, or the index goes negative. A bearing of 90 arrives as -90, which
     * normalizes to 270 and gives index 6.
     */
    String getCardinalDirection(double degree) {
        String[] directions = context.getResources().getStringArray(R.array.cardinal_directions);

        // 45 degree sectors, shifted by half a sector so that index 0 is centered on north
        degree = (degree + 360) % 360 ;
        double calc = Math.floor( ((degree - 22.5) % 360) / 45 ) +1;
        String cardinal = directions[(int)calc];
        myLog.i(degree + " " + cardinal);
        return cardinal;
    }

    private String getCardDirect(float degree) {
        String direction; // device orientation for the given azimuth
        degree = (degree+ 360) % 360;
        double deg = degree;
        if ((deg > 337.5) || (deg < 22.5)) {
            direction = context.getString(R.string.cardinal_n);
        } else if ((deg >= 22.5) && (deg < 67.5)) {
            direction = context.getString(R.string.cardinal_ne);
        }  else if ((deg >= 67.5) && (deg < 112.5)) {
            direction = context.getString(R.string.cardinal_e);
        }   else if ((deg >= 112.5) && (deg < 157.5)) {
            direction = context.getString(R.string.cardinal_se);
        }    else if ((deg >= 157.5) && (deg < 202.5)) {
            direction = context.getString(R.string.cardinal_s);
        }     else if ((deg >= 202.5) && (deg < 247.5)) {
            direction = context.getString(R.string.cardinal_sw);
        }         else if ((deg >= 247.5) && (deg < 292.5)) {
            direction = context.getString(R.string.cardinal_w);
        }      else if ((deg >= 292.5) && (deg < 337.5)) {
            direction = context.getString(R.string.cardinal_nw);
        } else {
            direction = "Unknown";
        }
        myLog.i(degree + " " + direction);
        return direction;
    }

    /**
     * Canvas.rotate turns the image clockwise by this many degrees, and the label is taken from
     * the negated value.
     */
    public void setBearing(float azimuth) {
        mBearing = azimuth;
        invalidate();
    }


    /**
     * A null Boolean throws on unboxing.
     */
    public void setLock(Boolean locked) {
        mbLocked = locked;
        invalidate();
    }

}
