/*
 * Draws the timer_empty bitmap at the canvas origin at its natural size, without scaling it to the
 * drawable's bounds; the bitmap is decoded once in the constructor.
 */
package com.zallalin.aplication.template.customComponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.zallalin.aplication.template.R;

public class ProgressBarBackgroundDrawable extends Drawable {

    int width = 720;
    Paint paint = new Paint();
    Bitmap bg;

    public ProgressBarBackgroundDrawable(Context context) {
        bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.timer_empty);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bg, 0, 0, null);
    }

    @Override
    public void setAlpha(int i) {
        paint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Reporting translucent makes the views behind the bitmap's transparent pixels still draw.
        return PixelFormat.TRANSLUCENT;
    }
}
