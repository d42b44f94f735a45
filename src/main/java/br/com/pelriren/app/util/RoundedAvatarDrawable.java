/*
 * Paints a bitmap inside an oval that fills the drawable's bounds. The bitmap is set once as the
 * paint's shader, and each draw fills the oval with it; the oval is a circle only when the bounds
 * are square.
 */
package br.com.pelriren.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap as a circle.
 */
public class RoundedAvatarDrawable extends Drawable {

    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public RoundedAvatarDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The shader is not scaled, so bitmap pixels land at their own size from the canvas
        // origin; CLAMP repeats the edge pixels wherever the oval reaches past the bitmap.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onBoundsChange(Rect rect) {
        super.onBoundsChange(rect);
        bounds.set(rect);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawOval(bounds, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Pixels outside the oval stay transparent, so the drawable is never reported as opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
