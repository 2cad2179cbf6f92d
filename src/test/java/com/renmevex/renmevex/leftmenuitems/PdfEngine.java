/*
 * Robolectric shadows for PdfRenderer and its Page, so code that opens a PDF runs on the test
 * host. The renderer reads the whole file descriptor, rejects content without the PDF header, and
 * counts page objects. Pages report fixed sizes and draw nothing. Both shadows must be listed
 * together in @Config, because openPage builds a Page whose constructor only the Page shadow
 * replaces.
 */
package com.renmevex.renmevex.leftmenuitems;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the device's PDF engine, which the test host lacks (use with @Config(shadows = ...)): a
 * document's pages are its page objects, each A4 in size and drawn blank.
 */
public final class PdfEngine {
    private PdfEngine() {
    }

    @Implements(PdfRenderer.class)
    public static class Renderer {
        @RealObject
        private PdfRenderer real;
        /**
         * Set only by the constructor; a document with no page objects gives 0.
         */
        private int pages;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            // ISO-8859-1 maps each byte to one char, so binary sections of the file cannot break
            // the text search.
            String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
            if (!text.startsWith("%PDF-")) {
                throw new IOException("not a PDF document");
            }
            // The negative lookahead skips the "/Type /Pages" tree nodes, e.g. a file with one
            // /Pages and two /Page objects counts 2.
            for (Matcher m = Pattern.compile("/Type\\s*/Page(?!s)").matcher(text); m.find(); ) {
                pages++;
            }
        }

        @Implementation
        protected int getPageCount() {
            return pages;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // The Page constructor runs through the Page shadow, so the index is not checked
            // against the page count.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }

        /**
         * Does nothing, so closing more than once has no effect.
         */
        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return 595;
        }

        @Implementation
        protected int getHeight() {
            return 842;
        }

        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
