package com.talletia.RetailShow.ZteJuniper;

import android.graphics.BitmapFactory;

public class BitmapSampler {
    /**
     * Returns the smallest power of two that decodes the image of options.outWidth x
     * options.outHeight to at most maxNumOfPixels pixels, without taking its shorter side below
     * minSideLength; -1 leaves either bound unset. For example 4000x3000 on a 1280x720 screen
     * gives 4 (1000x750). The decoder rounds each side down, as here.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        // With maxNumOfPixels -1 the loop never runs and 1 is returned.
        int sampleSize = 1;
        int width = options.outWidth;
        int height = options.outHeight;
        // The product is taken as a long so that large images cannot overflow int.
        while (maxNumOfPixels != -1
                && (long) (width / sampleSize) * (height / sampleSize) > maxNumOfPixels
                && (minSideLength == -1 || Math.min(width, height) / (sampleSize * 2) >= minSideLength)) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
