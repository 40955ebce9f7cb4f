/*
 * Keeps an inline drawable centred on the text's vertical middle. getSize widens the line's font
 * metrics so the image fits around that middle, and draw shifts the canvas so the image sits
 * halfway between the line's top and bottom.
 */
package com.app.ehang.copter.bean;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An image in text, centred on the line's height instead of sitting on its baseline.
 */
public class VerticalImageSpan extends ImageSpan {

    public VerticalImageSpan(Context context, int resourceId, int verticalAlignment) {
        super(context, resourceId, verticalAlignment);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        int height = d.getBounds().height();
        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            // Ascent is negative and descent positive, so this is the text's midpoint relative to
            // the baseline. With ascent -40, descent 10 and a drawable 60 high: centre -15, ascent
            // min(-40,-45) = -45, descent max(10,15) = 15. Using height - height/2 lets odd
            // heights split fully.
            int centre = (pfm.descent + pfm.ascent) / 2;
            fm.ascent = Math.min(pfm.ascent, centre - height / 2);
            fm.descent = Math.max(pfm.descent, centre + height - height / 2);
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        // The span's width is the drawable's right bound, which equals its width when the bounds
        // start at 0.
        return d.getBounds().right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable d = getDrawable();
        canvas.save();
        // (top + bottom - height) / 2 is where the image's top must go for equal space above and
        // below within the line.
        canvas.translate(x, (top + bottom - d.getBounds().height()) / 2f);
        d.draw(canvas);
        canvas.restore();
    }
}
