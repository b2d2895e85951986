// Stand-in for ML Kit's InputImage (see TextRecognizer): it holds the bitmap to be read.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The bitmap is read as it is; the bridge only passes a rotation of 0. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        // ML Kit keeps the rotation with the image; this stub discards it.
        return new InputImage(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
