/*
 * Keeps the page infos and their bitmaps in two lists aligned by index, with one page open at a
 * time; close drops the bitmaps but keeps the infos, so getPages still answers afterwards.
 */
package com.nornerex.stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in: Robolectric shadow of android.graphics.pdf.PdfDocument, whose native PDF writer does
 * nothing under Robolectric. Each started page draws on a Canvas over a Bitmap of the page size;
 * writeTo hands the finished pages to PDFBox, one full-page image per page, and so writes a real
 * PDF file. PdfDocument.Page and PageInfo are the framework's own (plain Java) classes.
 * Registered for every test run in src/test/resources/robolectric.properties.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<PdfDocument.PageInfo> mPages = new ArrayList<>();
    private final List<Bitmap> mPageBitmaps = new ArrayList<>();
    private Bitmap mCurrentBitmap;
    private boolean mClosed;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        if (mClosed) {
            throw new IllegalStateException("document is closed!");
        }
        if (mCurrentBitmap != null) {
            throw new IllegalStateException("Previous page not finished!");
        }
        mCurrentBitmap = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(),
                Bitmap.Config.ARGB_8888);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(mCurrentBitmap)),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    /**
     * Unlike Android, whose finishPage throws when the document is closed or the page is not the
     * one last started, and then finishes the page, this stub only checks that some page is open.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (mCurrentBitmap == null) {
            throw new IllegalStateException("invalid page");
        }
        mPages.add(page.getInfo());
        mPageBitmaps.add(mCurrentBitmap);
        mCurrentBitmap = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (mClosed) {
            throw new IllegalStateException("document is closed!");
        }
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < mPages.size(); i++) {
                int width = mPages.get(i).getPageWidth();
                int height = mPages.get(i).getPageHeight();
                int[] pixels = new int[width * height];
                mPageBitmaps.get(i).getPixels(pixels, 0, width, 0, 0, width, height);
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);

                PDPage page = new PDPage(new PDRectangle(width, height));
                document.addPage(page);
                PDImageXObject pageImage = LosslessFactory.createFromImage(document, image);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.drawImage(pageImage, 0, 0, width, height);
                }
            }
            document.save(out);
        }
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return Collections.unmodifiableList(mPages);
    }

    @Implementation
    protected void close() {
        mClosed = true;
        mPageBitmaps.clear();
    }
}
