package org.zennodor.android.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.res.ResourcesCompat;

/**
 * Draws drawable resources (shapes, vectors) into bitmaps, e.g. for map markers.
 */
public class DrawableHelper {
    private static DrawableHelper instance;

    public static DrawableHelper getInstance() {
        return instance;
    }

    public static void setInstance() {
        instance = new DrawableHelper();
    }

    /**
     * A square bitmap whose side is the given dimension in pixels.
     */
    public Bitmap getBitmap(Resources resources, @DrawableRes int drawable, @DimenRes int size) {
        int sizePx = resources.getDimensionPixelSize(size);
        Drawable image = ResourcesCompat.getDrawable(resources, drawable, null);

        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        image.setBounds(0, 0, sizePx, sizePx);
        image.draw(canvas);

        return bitmap;
    }
}
