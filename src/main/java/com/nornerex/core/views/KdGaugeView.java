/*
 * Draws a speed gauge in the largest square that fits inside the padding. setSpeed animates the
 * mSpeed field toward a clamped target, and each animation frame redraws the view, so onDraw
 * always reads the current mSpeed, limit and maximum. angleOf turns any speed into a canvas angle,
 * and the arc, the limit mark and the needle all use it. The other setters only store a value and
 * request a redraw.
 */
package com.nornerex.core.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Speedometer gauge: a 270° dial from 0 to the maximum speed, an arc and a needle that move to the
 * current speed, the speed and its unit in the middle, and a mark on the dial at the safe speed
 * limit. Above the limit the arc turns red.
 */
public class KdGaugeView extends View {

    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;
    private static final long ANIMATION_TIME = 1000;

    private final float mMinSpeed = 0;
    private float mMaxSpeed = 100;
    private float mSpeed = 0;
    private float mSafeSpeedLimit = 0;
    private String mUnitOfMeasurement = "km/h";

    private final Paint mDialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mDialRect = new RectF();
    private ValueAnimator mAnimator;

    public KdGaugeView(Context context) {
        this(context, null);
    }

    public KdGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDialPaint.setStyle(Paint.Style.STROKE);
        mDialPaint.setStrokeCap(Paint.Cap.BUTT);
        mNeedlePaint.setColor(Color.WHITE);
        mNeedlePaint.setStrokeCap(Paint.Cap.ROUND);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setmMaxSpeed(float maxSpeed) {
        mMaxSpeed = maxSpeed;
        // Lowering the maximum below the shown speed clamps it at once, so the printed number
        // never exceeds the dial.
        if (mSpeed > mMaxSpeed) {
            mSpeed = mMaxSpeed;
        }
        invalidate();
    }

    public float getmSafeSpeedLimit() {
        return mSafeSpeedLimit;
    }

    public void setmSafeSpeedLimit(float safeSpeedLimit) {
        mSafeSpeedLimit = safeSpeedLimit;
        invalidate();
    }

    public void setUnitOfMeasurement(String unitOfMeasurement) {
        mUnitOfMeasurement = unitOfMeasurement;
        invalidate();
    }

    /**
     * Moves the needle from where it stands to the new speed, kept within the dial.
     */
    public void setSpeed(float speed) {
        // Clamps the target to the dial, e.g. with a maximum of 100, a speed of 130 becomes 100
        // and -5 becomes 0.
        float target = Math.max(mMinSpeed, Math.min(mMaxSpeed, speed));
        if (mAnimator != null) {
            // Stops a running animation, so two animators never write mSpeed at the same time.
            mAnimator.cancel();
        }
        // Starts from the value shown now, so a new speed set mid-animation continues smoothly
        // from where the needle is.
        mAnimator = ValueAnimator.ofFloat(mSpeed, target);
        mAnimator.setDuration(ANIMATION_TIME);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofFloat makes the animated value a Float, which unboxes here.
                mSpeed = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    private float angleOf(float speed) {
        float range = mMaxSpeed - mMinSpeed;
        // A zero or negative range gives fraction 0 instead of a division by zero. Example with
        // maximum 100: speed 50 gives fraction 0.5 and an angle of 135 + 135 = 270, which points
        // straight up because canvas angles run clockwise from three o'clock.
        float fraction = range > 0 ? (speed - mMinSpeed) / range : 0;
        return START_ANGLE + SWEEP_ANGLE * Math.max(0, Math.min(1, fraction));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The gauge is square, sized by the smaller padded side.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        // Example: a size of 240 gives a ring of 20 and a radius of 100. The stroke is centred on
        // the radius, so it reaches out to 110, inside the half-size of 120.
        float ring = size / 12f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = size / 2f - ring;
        mDialRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // dial, then the arc up to the current speed
        mDialPaint.setStrokeWidth(ring);
        mDialPaint.setColor(Color.DKGRAY);
        canvas.drawArc(mDialRect, START_ANGLE, SWEEP_ANGLE, false, mDialPaint);
        // A limit of 0 or less turns off both the red colour and the limit mark.
        boolean overLimit = mSafeSpeedLimit > 0 && mSpeed > mSafeSpeedLimit;
        mDialPaint.setColor(overLimit ? Color.RED : Color.GREEN);
        // The sweep runs from 0 (speed 0, nothing drawn) up to the full 270 degrees at the
        // maximum.
        canvas.drawArc(mDialRect, START_ANGLE, angleOf(mSpeed) - START_ANGLE, false, mDialPaint);

        // mark at the safe speed limit
        if (mSafeSpeedLimit > 0) {
            double limit = Math.toRadians(angleOf(mSafeSpeedLimit));
            mNeedlePaint.setColor(Color.YELLOW);
            mNeedlePaint.setStrokeWidth(ring / 3f);
            // Runs from radius - ring to radius + ring/2, so the mark crosses the whole ring,
            // which spans radius ± ring/2, and reaches inward past it.
            canvas.drawLine(cx + (float) Math.cos(limit) * (radius - ring), cy + (float) Math.sin(limit) * (radius - ring),
                    cx + (float) Math.cos(limit) * (radius + ring / 2f), cy + (float) Math.sin(limit) * (radius + ring / 2f), mNeedlePaint);
        }

        // needle
        double needle = Math.toRadians(angleOf(mSpeed));
        // The limit mark shares this paint and left it yellow, so the colour is reset before the
        // needle is drawn.
        mNeedlePaint.setColor(Color.WHITE);
        mNeedlePaint.setStrokeWidth(ring / 3f);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(needle) * (radius - ring), cy + (float) Math.sin(needle) * (radius - ring), mNeedlePaint);

        // speed and unit
        mTextPaint.setTextSize(size / 5f);
        // %.0f rounds to a whole number (87.6 shows as 88). Locale.ENGLISH keeps the digits
        // independent of the device locale. The baseline sits below the centre.
        canvas.drawText(String.format(Locale.ENGLISH, "%.0f", mSpeed), cx, cy + radius / 2f, mTextPaint);
        mTextPaint.setTextSize(size / 10f);
        // The unit sits size/8 below the speed's baseline.
        canvas.drawText(mUnitOfMeasurement, cx, cy + radius / 2f + size / 8f, mTextPaint);
    }
}
