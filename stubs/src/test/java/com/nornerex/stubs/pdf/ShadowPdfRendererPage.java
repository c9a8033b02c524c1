/*
 * Reads the page size once, at construction, from the renderer's loaded PDFBox document, so the
 * renderer must still be open then; render later draws through that renderer's PDFRenderer.
 */
package com.nornerex.stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Stand-in: Robolectric shadow of android.graphics.pdf.PdfRenderer.Page (see ShadowPdfRenderer).
 * The size is the PDF page's size in points; render draws the page with PDFBox through the given
 * transform (page points to bitmap pixels; null scales the page to destClip) into an image of the
 * bitmap's size, whose pixels are then drawn onto the Android Bitmap inside destClip.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer mRenderer;
    private int mIndex;
    private int mWidth;
    private int mHeight;
    private boolean mClosed;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        mRenderer = Shadow.extract(renderer);
        mIndex = index;
        PDRectangle box = mRenderer.mDocument.getPage(index).getMediaBox();
        mWidth = (int) box.getWidth();
        mHeight = (int) box.getHeight();
    }

    @Implementation
    protected int getIndex() {
        return mIndex;
    }

    @Implementation
    protected int getWidth() {
        return mWidth;
    }

    @Implementation
    protected int getHeight() {
        return mHeight;
    }

    /**
     * renderMode is ignored here, while Android throws for a mode other than display or print and
     * for a destination bitmap that is not ARGB_8888.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        if (mClosed) {
            throw new IllegalStateException("Already closed");
        }
        Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
        AffineTransform affine;
        if (transform != null) {
            float[] v = new float[9];
            transform.getValues(v);
            affine = new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                    v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
        } else {
            affine = new AffineTransform((double) clip.width() / mWidth, 0, 0,
                    (double) clip.height() / mHeight, clip.left, clip.top);
        }
        int width = destination.getWidth();
        int height = destination.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.transform(affine);
        try {
            mRenderer.mRenderer.renderPageToGraphics(mIndex, graphics, 1f);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = new int[clip.width() * clip.height()];
        image.getRGB(clip.left, clip.top, clip.width(), clip.height(), pixels, 0, clip.width());
        destination.setPixels(pixels, 0, clip.width(), clip.left, clip.top, clip.width(), clip.height());
    }

    @Implementation
    protected void close() {
        mClosed = true;
    }
}
