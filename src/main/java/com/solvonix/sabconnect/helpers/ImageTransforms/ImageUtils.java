/*
 * Lazily builds one shared TopCrop from the first caller's context and hands that same instance to
 * every later caller.
 */
package com.solvonix.sabconnect.helpers.ImageTransforms;

import android.content.Context;

public class ImageUtils {
    private static TopCrop mTopCropInstance = null;

    public static TopCrop getTopCropInstance(Context context) {
        if(mTopCropInstance == null) {
            mTopCropInstance = new TopCrop(context);
        }
        return mTopCropInstance;
    }

}
