// Stand-in for the MuPDF Android viewer (com.artifex.mupdfdemo) in this project, written from the project's callers.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * An open PDF file (through pdfbox-android): page count and sizes, page images, text search. Pages
 * are numbered from 0. The document is used by one thread at a time.
 */
public class MuPDFCore {

    private final PDDocument mDocument;
    private final PDFRenderer mRenderer;
    private final List<PointF> mPageSizes = new ArrayList<>();

    public MuPDFCore(Context context, String path) throws IOException {
        PDFBoxResourceLoader.init(context.getApplicationContext());
        mDocument = PDDocument.load(new File(path));
        mRenderer = new PDFRenderer(mDocument);
        for (PDPage page : mDocument.getPages()) {
            PDRectangle box = page.getCropBox();
            if (page.getRotation() % 180 == 0) {
                mPageSizes.add(new PointF(box.getWidth(), box.getHeight()));
            } else {
                mPageSizes.add(new PointF(box.getHeight(), box.getWidth()));
            }
        }
    }

    public int countPages() {
        return mPageSizes.size();
    }

    /**
     * Width and height in PDF points (1/72 inch), as the page is shown.
     */
    public PointF getPageSize(int page) {
        return mPageSizes.get(page);
    }

    /**
     * The page as an image of (size in points × scale) pixels.
     */
    public synchronized Bitmap drawPage(int page, float scale) throws IOException {
        return mRenderer.renderImage(page, scale);
    }

    /**
     * Boxes of every occurrence of text on the page, case ignored, in points from the page's top
     * left; an empty array when there is none. Words and lines count as separated by one space.
     */
    public synchronized RectF[] searchPage(int page, String text) throws IOException {
        final StringBuilder pageText = new StringBuilder();
        // the glyph each char of pageText comes from; null for separators
        final List<TextPosition> glyphs = new ArrayList<>();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String string, List<TextPosition> textPositions) {
                for (TextPosition position : textPositions) {
                    String unicode = position.getUnicode();
                    for (int i = 0; i < unicode.length(); i++) {
                        pageText.append(unicode.charAt(i));
                        glyphs.add(position);
                    }
                }
            }

            @Override
            protected void writeWordSeparator() {
                pageText.append(' ');
                glyphs.add(null);
            }

            @Override
            protected void writeLineSeparator() {
                pageText.append(' ');
                glyphs.add(null);
            }
        };
        stripper.setSortByPosition(true);
        stripper.setStartPage(page + 1);
        stripper.setEndPage(page + 1);
        stripper.writeText(mDocument, new StringWriter());

        List<RectF> hits = new ArrayList<>();
        String haystack = pageText.toString();
        int i = 0;
        while (!text.isEmpty() && i + text.length() <= haystack.length()) {
            if (!haystack.regionMatches(true, i, text, 0, text.length())) {
                i++;
                continue;
            }
            RectF box = null;
            for (int k = i; k < i + text.length(); k++) {
                TextPosition glyph = glyphs.get(k);
                if (glyph == null) {
                    continue;
                }
                RectF glyphBox = new RectF(glyph.getXDirAdj(), glyph.getYDirAdj() - glyph.getHeightDir(),
                        glyph.getXDirAdj() + glyph.getWidthDirAdj(), glyph.getYDirAdj());
                if (box == null) {
                    box = glyphBox;
                } else {
                    box.union(glyphBox);
                }
            }
            if (box != null) {
                hits.add(box);
            }
            i += text.length();
        }
        return hits.toArray(new RectF[0]);
    }

    public synchronized void onDestroy() {
        try {
            mDocument.close();
        } catch (IOException ignored) {
        }
    }
}
