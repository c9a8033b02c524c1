package com.nornerex.core.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.eazegraph.lib.communication.IOnPointFocusedListener;
import org.eazegraph.lib.models.Point2D;
import org.eazegraph.lib.utils.Utils;

import java.util.List;

/**
 * EazeGraph's line chart with a focused point that can also be set from code, and a legend line
 * with a title on the left and a text on the right. The indicator (a vertical line with the value
 * and unit) marks the focused point of the first series; a tap focuses the nearest point and tells
 * the listener its index.
 */
public class ValueLineChart extends org.eazegraph.lib.charts.ValueLineChart {

    public interface OnPointFocusedListener extends IOnPointFocusedListener {
    }

    private IOnPointFocusedListener mFocusListener;
    private int mFocusedPointIndex = -1;
    private String mLegendTitle;
    private String mLegendText;
    private final Paint mFocusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLegendTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] mMatrixValues = new float[9];
    private final Rect mTextBounds = new Rect();

    public ValueLineChart(Context context) {
        super(context);
        // the indicator of the focused point is drawn here
        setShowIndicator(false);
    }

    public ValueLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowIndicator(false);
    }

    public void setLegendTitle(String legendTitle) {
        mLegendTitle = legendTitle;
        invalidateLegend();
    }

    public void setLegendText(String legendText) {
        mLegendText = legendText;
        invalidateLegend();
    }

    @Override
    public void setOnPointFocusedListener(IOnPointFocusedListener listener) {
        mFocusListener = listener;
    }

    /**
     * Index of the focused point in the first series, -1 when none is focused.
     */
    public int getFocusedPointIndex() {
        List<org.eazegraph.lib.models.ValueLinePoint> points = firstSeriesPoints();
        if (points == null || mFocusedPointIndex < 0 || mFocusedPointIndex >= points.size()) {
            return -1;
        }
        return mFocusedPointIndex;
    }

    /**
     * Focuses the point at this index of the first series; the listener hears of a change.
     */
    public void setFocusedPoint(int index) {
        if (index == mFocusedPointIndex) {
            return;
        }
        mFocusedPointIndex = index;
        if (mFocusListener != null) {
            mFocusListener.onPointFocused(index);
        }
        invalidateGraphOverlay();
    }

    private List<org.eazegraph.lib.models.ValueLinePoint> firstSeriesPoints() {
        if (getDataSeries().isEmpty()) {
            return null;
        }
        return getDataSeries().get(0).getSeries();
    }

    private float translationX() {
        mDrawMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MTRANS_X];
    }

    @Override
    protected boolean onGraphOverlayTouchEvent(MotionEvent event) {
        boolean result = super.onGraphOverlayTouchEvent(event);
        List<org.eazegraph.lib.models.ValueLinePoint> points = firstSeriesPoints();
        if (event.getAction() == MotionEvent.ACTION_UP && !mStartedAnimation && points != null) {
            float x = event.getX() - translationX();
            int nearest = -1;
            float nearestDist = Float.MAX_VALUE;
            for (int i = 0; i < points.size(); i++) {
                Point2D coordinates = points.get(i).getCoordinates();
                if (coordinates != null && Math.abs(coordinates.getX() - x) < nearestDist) {
                    nearestDist = Math.abs(coordinates.getX() - x);
                    nearest = i;
                }
            }
            if (nearest >= 0) {
                setFocusedPoint(nearest);
            }
        }
        return result;
    }

    @Override
    protected void onGraphOverlayDraw(Canvas canvas) {
        super.onGraphOverlayDraw(canvas);
        int index = getFocusedPointIndex();
        if (index < 0) {
            return;
        }
        org.eazegraph.lib.models.ValueLinePoint point = firstSeriesPoints().get(index);
        Point2D coordinates = point.getCoordinates();
        if (coordinates == null) {
            return;
        }
        float x = coordinates.getX() + translationX();
        mFocusPaint.setColor(getIndicatorLineColor());
        mFocusPaint.setStrokeWidth(getIndicatorWidth());
        canvas.drawLine(x, 0, x, mGraphHeight, mFocusPaint);

        String unit = getIndicatorTextUnit();
        String text = Utils.getFloatString(point.getValue(), isShowDecimal())
                + (unit == null || unit.isEmpty() ? "" : " " + unit);
        mFocusPaint.setColor(getIndicatorTextColor());
        mFocusPaint.setTextSize(getIndicatorTextSize());
        mFocusPaint.getTextBounds(text, 0, text.length(), mTextBounds);
        // the value stands right of the line, or left of it near the right edge
        float textX = x + getIndicatorLeftPadding();
        if (textX + mTextBounds.width() > mGraphWidth) {
            textX = x - getIndicatorLeftPadding() - mTextBounds.width();
        }
        canvas.drawText(text, textX, mTextBounds.height() + getIndicatorTopPadding(), mFocusPaint);
    }

    @Override
    protected void onLegendDraw(Canvas canvas) {
        super.onLegendDraw(canvas);
        mLegendTextPaint.setColor(getLegendColor());
        mLegendTextPaint.setTextSize(getLegendTextSize());
        Paint.FontMetrics fm = mLegendTextPaint.getFontMetrics();
        float baseline = mLegendHeight / 2f - (fm.ascent + fm.descent) / 2f;
        if (mLegendTitle != null) {
            mLegendTextPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(mLegendTitle, mLeftPadding, baseline, mLegendTextPaint);
        }
        if (mLegendText != null) {
            mLegendTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mLegendText, mWidth - mRightPadding, baseline, mLegendTextPaint);
        }
    }
}
