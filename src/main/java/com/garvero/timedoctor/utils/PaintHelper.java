/*
 * Bitmap helpers that each return a new mutable ARGB_8888 bitmap and only read their inputs.
 */
package com.garvero.timedoctor.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class PaintHelper {

    public static Bitmap getRoundedCornerBitmap(Bitmap source, float radius) {
        // The new bitmap starts transparent, so the corners outside the rounded shape stay clear.
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
        // The rounded rectangle is drawn first as an opaque mask.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // SRC_IN keeps source pixels only where the mask is opaque, so the mask must already be on
        // the canvas.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);
        return output;
    }

    /**
     * A copy of the base with the overlay drawn into the given rectangle.
     */
    public static Bitmap drawOverlayBitmap(Bitmap base, Bitmap overlay, Rect destination) {
        Bitmap output = base.copy(Bitmap.Config.ARGB_8888, true);
        // A null overlay gives a plain copy; otherwise the whole overlay is scaled into the
        // destination rectangle, and filtering smooths the scaling.
        if (overlay != null)
            new Canvas(output).drawBitmap(overlay, null, destination, new Paint(Paint.FILTER_BITMAP_FLAG));
        return output;
    }
}
