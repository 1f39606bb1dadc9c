package com.zallalin.aplication.template.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageHelper {

    /**
     * Decodes at the largest power-of-two sample that keeps both sides at least the asked size.
     * The bitmap is mutable, since the game draws its markers on it.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        int inSampleSize = 1;
        // Doubling goes on only while the next halving still meets both sizes. For 1000x800 asked
        // at 240x160, 4 gives 250x200 and 8 would give 125, so 4 is kept. If the bounds cannot be
        // read, outWidth is -1 and the sample stays 1.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
