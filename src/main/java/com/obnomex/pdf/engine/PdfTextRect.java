/*
 * Stores one run of page text with its rectangle in page coordinates, its page size and its start
 * offset in the page text, and draws a full or partial highlight of it scaled into a view. Partial
 * highlights assume every character has the same width.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class PdfTextRect extends RectF {

    public float pageWidth, pageHeight;
    public String text;

    public int offsetInPageText;

    public PdfTextRect(String text, int offsetInPageText,
                       float pageWidth, float pageHeight,
                       float left, float top, float right,
                       float bottom) {
        this.set(left, top, right, bottom);
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.text = text;
        this.offsetInPageText = offsetInPageText;
    }


    public void drawRect(Canvas canvas, Paint paint,
                         float viewWidth, float viewHeight, float offsetX,
                         float offsetY) {
        drawRect(canvas, paint, 0, this.text.length(),
                 viewWidth, viewHeight,
                 offsetX, offsetY);
    }

    public void drawRect(Canvas canvas, Paint paint,
                         int startAtChar,
                         float viewWidth, float viewHeight, float offsetX,
                         float offsetY) {
        drawRect(canvas, paint, startAtChar, this.text.length(),
                 viewWidth, viewHeight,
                 offsetX, offsetY);
    }

    public void drawRect(Canvas canvas, Paint paint,
                         int startAtChar, int endAtChar, float viewWidth, float viewHeight,
                         float offsetX, float offsetY) {

        // One over the smaller page/view ratio equals the larger view/page ratio: page 600x800 in
        // a 1200x1500 view gives ratios 0.533 and 0.5, so scale 2.
        final float scale = 1f / Math.min(pageHeight / viewHeight,
                                          pageWidth / viewWidth);

        // text rect in view coordinates
        final float l = offsetX + (this.left * scale);
        final float t = offsetY + (this.top) * scale;

        final float r = offsetX + (this.left * scale)
                        + (this.width() * scale);
        final float b = offsetY + (this.top * scale)
                        + (this.height() * scale);

        // Text length 10 over a 100 wide rectangle gives 10 per character.
        final float charWidth = (r - l) / (float) text.length();

        float bk = l + startAtChar * charWidth;
        // A start outside 1 to length-1 highlights from the left edge; start 3 with width 10
        // begins 30 in.
        if (startAtChar <= 0 || startAtChar >= this.text.length()) {
            bk = l;
        }
        float ek = r;
        // An end is used only when below the length and after the start; end 7 of 10 ends 30
        // before the right edge.
        if (endAtChar < this.text.length() && endAtChar > startAtChar) {
            ek = r + (endAtChar - this.text.length()) * charWidth;
        }

        canvas.drawRect(bk, t,
                        ek, b, paint);
    }

    /**
     * Exclusive end: offset 40 with 10 characters gives 50.
     */
    public int endOffsetInPageText() {
        return offsetInPageText + text.length();
    }

    @Override
    public String toString() {
        return "PdfTextRect [text=" + text + ", pageWidth=" + pageWidth
               + ", pageHeight=" + pageHeight + ", left=" + left + ", top="
               + top + ", right=" + right + ", bottom=" + bottom + "]";
    }

}
