/*
 * Draws a layered cartoon scene: clouds, castle, landscape, bench, a title line, a cyclist moved
 * and shrunk by a progress fraction, and a tree in front. The constructor turns each vector
 * drawable into a bitmap once, at its intrinsic size. The landscape is the exception: it waits for
 * the first layout with a nonzero size, because it is stretched to the view's size. Callers
 * animate the scene through setFraction, which stores the value and requests a redraw. onDraw
 * reads that fraction together with the size from onLayout and the text bounds from
 * setTextOffsets.
 */
package com.nornerex.alminav.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.nornerex.alminav.R;
import com.nornerex.core.MyLog;

public class CurveVisualizer extends View
{
    private final MyLog myLog = new MyLog(false);

    /**
     * One paint serves both the bitmap draws and the title text, so its color and text size also
     * apply to the text.
     */
    Paint mCyclerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mWidth;
    private int mHeight;
    private final Bitmap mBitmapCycler;
    private final Bitmap mBitmapTree;
    private final Bitmap mBitmapClouds;
    private final Bitmap mBitmapBench;
    private final Bitmap mBitmapCastle;
    private Rect mTextRect;
    private final float mOffset10;
    private final float mOffset20;

    /**
     * The default title is measured in the constructor, so mTextRect is ready before the first
     * draw.
     */
    private String mTitle = "NAVIGATION";

    Interpolator mInterpolator;
    float mFraction;
    private final VectorDrawableCompat mVdLandscape;
    private Bitmap mBitmapLandscape;

    public CurveVisualizer(Context context) {
        super(context);

        mInterpolator = new LinearInterpolator();

        mCyclerPaint.setStyle(Paint.Style.FILL);
        mCyclerPaint.setColor(Color.BLACK);//foreground_color

        // Text size is 20 scaled by density, e.g. 40 px at a density of 2.0.
        float scale = context.getResources().getDisplayMetrics().density;
        mCyclerPaint.setTextSize(scale * 20);

        VectorDrawableCompat cycler = VectorDrawableCompat.create(getResources(), R.drawable.ic_cartoon_biker_108dp, null);
        VectorDrawableCompat vdTree = VectorDrawableCompat.create(getResources(), R.drawable.ic_tree_150dp,null);
        VectorDrawableCompat vdClouds = VectorDrawableCompat.create(getResources(), R.drawable.ic_clouds,null);
        VectorDrawableCompat vdBench = VectorDrawableCompat.create(getResources(), R.drawable.ic_bench_park_84,null);
        VectorDrawableCompat vdCastle = VectorDrawableCompat.create(getResources(), R.drawable.ic_castle_60,null);
        mVdLandscape = VectorDrawableCompat.create(getResources(), R.drawable.ic_cartoon_landscape_nosky_128dp,null);

        // Setting the bounds to the full canvas makes the drawable fill the bitmap exactly, so
        // onDraw only has to copy finished bitmaps.
        mBitmapCycler = Bitmap.createBitmap(cycler.getIntrinsicWidth(),cycler.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(mBitmapCycler);
        cycler.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        cycler.draw(canvas);

        mBitmapTree = Bitmap.createBitmap(vdTree.getIntrinsicWidth(),vdTree.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas();
        canvas.setBitmap(mBitmapTree);
        vdTree.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vdTree.draw(canvas);

        mBitmapClouds = Bitmap.createBitmap(vdClouds.getIntrinsicWidth(),vdClouds.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas();
        canvas.setBitmap(mBitmapClouds);
        vdClouds.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vdClouds.draw(canvas);

        mBitmapBench = Bitmap.createBitmap(vdBench.getIntrinsicWidth(),vdBench.getIntrinsicHeight(),Bitmap.Config.ARGB_8888 );
        canvas = new Canvas();
        canvas.setBitmap(mBitmapBench);
        vdBench.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
        vdBench.draw(canvas);

        mBitmapCastle = Bitmap.createBitmap(vdCastle.getIntrinsicWidth(),vdCastle.getIntrinsicHeight(),Bitmap.Config.ARGB_8888 );
        canvas = new Canvas();
        canvas.setBitmap(mBitmapCastle);
        vdCastle.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
        vdCastle.draw(canvas);

        // These are raw pixel offsets and are not scaled by density.
        mOffset10 = 10.0f;
        mOffset20 = 20.0f;

        // setTextOffsets must run here because onDraw reads mTextRect without a null check.
        setFraction(0);
        setTextOffsets();
    }

    public void setTitle(String title) {
        mTitle=title;
        setTextOffsets();
    }

    /**
     * The measured bounds center the title horizontally and lift it by its own height above the
     * bottom edge.
     */
    private void setTextOffsets() {
        mTextRect=new Rect();
        mCyclerPaint.getTextBounds(mTitle,0,mTitle.length(),mTextRect);
    }
    
    public void setInterpolator(Interpolator interpolator) {
        myLog.i(interpolator.toString());
        mInterpolator = interpolator;
        invalidate();
    }

    public Interpolator getInterpolator() {
        return mInterpolator;
    }

    public void setFraction(float fraction){
        mFraction = fraction;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        mWidth = right - left;
        mHeight = bottom - top;
        myLog.i("mWidth " + mWidth + " mHeight " + mHeight);
        // The landscape is built only on the first layout with a nonzero size, and later size
        // changes keep that first bitmap.
        if (mBitmapLandscape==null && mWidth>0 && mHeight>0) initBitmapLandscape();
    }

    private void initBitmapLandscape() {
        myLog.i("");
        Canvas canvas = new Canvas();

        mBitmapLandscape = Bitmap.createBitmap(mWidth,mHeight, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(mBitmapLandscape);
        mVdLandscape.setBounds(0,0,mWidth,mHeight);
        mVdLandscape.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float x = mFraction * mWidth;

        // Layers are drawn back to front. The clouds sit at 20% of the free horizontal space and
        // 10 px above the top.
        canvas.drawBitmap(mBitmapClouds,(mWidth-mBitmapClouds.getWidth())*0.2f,-mOffset10,mCyclerPaint);
        canvas.drawBitmap(mBitmapCastle,0,mOffset20,mCyclerPaint);
        // Skipped until a layout with a nonzero size has built the bitmap.
        if (mBitmapLandscape!=null) canvas.drawBitmap(mBitmapLandscape,0,0,mCyclerPaint);
        canvas.drawBitmap(mBitmapBench,(mWidth-mBitmapBench.getWidth())*0.5f,mHeight*0.4f,mCyclerPaint);
        // The baseline sits one text height above the bottom.
        canvas.drawText(mTitle,(mWidth-mTextRect.width())*0.5f,mHeight-mTextRect.height(),mCyclerPaint);
        
        // save/restore keeps the scale below from reaching the tree.
        canvas.save();
        // Scaling about the origin by 1 - 0.5*fraction shrinks the cyclist to half size at
        // fraction 1. The x offset is doubled to make up for it: with width 400 and fraction 0.5,
        // x=200 is drawn at 400 and scaled by 0.75, giving 300 px on screen. At fraction 1 it
        // lands at 400, the right edge.
        canvas.scale(1.0f-mFraction*0.5f,1.0f-mFraction*0.5f);
        canvas.drawBitmap(mBitmapCycler, x*2, mOffset20*2+mBitmapCycler.getHeight()*0.5f*mFraction, mCyclerPaint);
        canvas.restore();

        // Drawn last so the tree covers the cyclist. It sits at 60% of the width, 10 px above the
        // bottom.
        canvas.drawBitmap(mBitmapTree,mWidth*0.6f,mHeight-mBitmapTree.getHeight()-mOffset10,mCyclerPaint);
    }
}
