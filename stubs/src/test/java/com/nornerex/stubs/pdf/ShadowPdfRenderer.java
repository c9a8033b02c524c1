package com.nornerex.stubs.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in: Robolectric shadow of android.graphics.pdf.PdfRenderer, whose native renderer does
 * nothing under Robolectric. The PDF read from the descriptor is opened with PDFBox; pages are
 * ShadowPdfRendererPage. Registered for every test run in src/test/resources/robolectric.properties.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer mRealRenderer;
    private ParcelFileDescriptor mInput;
    PDDocument mDocument;
    PDFRenderer mRenderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        mInput = input;
        // The renderer owns the descriptor; it is read here and closed by close().
        byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
        mDocument = Loader.loadPDF(bytes);
        mRenderer = new PDFRenderer(mDocument);
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return mDocument.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (index < 0 || index >= mDocument.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, mRealRenderer),
                ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        throwIfClosed();
        mDocument.close();
        mDocument = null;
        mInput.close();
    }

    private void throwIfClosed() {
        if (mDocument == null) {
            throw new IllegalStateException("Already closed");
        }
    }
}
