/*
 * Glide transformation that scales a bitmap until it covers the target size and anchors it at the
 * top, cutting the overflow from the sides or the bottom.
 */
package com.solvonix.sabconnect.helpers.ImageTransforms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

// Scales the image to fill the target and keeps its top part (fan art faces sit at the top)
public class TopCrop extends BitmapTransformation {

    public TopCrop(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // An image already at the target size is returned as is, with no new bitmap.
        if (toTransform.getWidth() == outWidth && toTransform.getHeight() == outHeight)
            return toTransform;
        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(outWidth, outHeight, config);
        if (result == null)
            result = Bitmap.createBitmap(outWidth, outHeight, config);

        // The larger of the two ratios makes both sides cover the target: a 1000x500 image into
        // 200x200 takes max(0.2, 0.4) = 0.4 and becomes 400x200.
        float scale = Math.max((float) outWidth / toTransform.getWidth(), (float) outHeight / toTransform.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Centres the image horizontally and keeps y at 0: the 400-wide image shifts by (200 -
        // 400) / 2 = -100, cropping 100 on each side, while any extra height is cut at the bottom.
        matrix.postTranslate((outWidth - toTransform.getWidth() * scale) / 2f, 0);
        new Canvas(result).drawBitmap(toTransform, matrix, new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    @Override
    public String getId() {
        return "com.solvonix.sabconnect.TopCrop";
    }
}
