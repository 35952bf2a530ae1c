/*
 * Builds a rotated bitmap from encoded bytes and can cut a rectangle from it, optionally measured
 * from the rotated image's center. The constructor decodes the bytes, rotates the region of the
 * requested size from the top-left corner and records the crop offset. getBitmap then reads that
 * state, and recycle frees both kept bitmaps.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Size;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class ThumbnailBitmap implements BitmapSource {
    private final Rect cropRect;
    private Bitmap rotatedBitmap;
    private Bitmap sourceBitmap;

    public ThumbnailBitmap(byte[] target, Size size, float rotation,
                           Rect cropRect, boolean shouldCenterCrop) {
        Intrinsics.checkParameterIsNotNull(target, "target");
        Intrinsics.checkParameterIsNotNull(size, "size");
        this.cropRect = cropRect;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only decode runs only when a requested side is 0, so that side can be filled
        // in from the image. With size 0 x 0 and an 800 x 600 image, the region is 800 x 600.
        if ((size.getWidth() == 0) || (size.getHeight() == 0)) {
            BitmapFactory.decodeByteArray(target, 0, target.length, options);
        }
        int sourceWidth;
        int sourceHeight;
        if (size.getWidth() > 0) {
            sourceWidth = size.getWidth();
        } else {
            sourceWidth = options.outWidth;
        }
        if (size.getHeight() > 0) {
            sourceHeight = size.getHeight();
        } else {
            sourceHeight = options.outHeight;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(target, 0, target.length);
        Intrinsics.checkExpressionValueIsNotNull(bitmap, "BitmapFactory.decodeByte…y(target, 0, target.size)");
        sourceBitmap = bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        bitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceWidth, sourceHeight, matrix, true);

        rotatedBitmap = bitmap;
        // These variables are reused as the crop offset: half the rotated size when centering,
        // otherwise 0. A 600 x 800 rotated bitmap therefore gives (300, 400).
        if (shouldCenterCrop) {
            sourceWidth = rotatedBitmap.getWidth() / 2;
        } else {
            sourceWidth = 0;
        }

        if (shouldCenterCrop) {
            sourceHeight = rotatedBitmap.getHeight() / 2;
        } else {
            sourceHeight = 0;
        }

        cropOffset = new Pair(sourceWidth, sourceHeight);
    }

    private Pair cropOffset;

    public Bitmap getBitmap() {
        Bitmap result;
        Bitmap source;
        if (cropRect != null) {
            source = rotatedBitmap;
            // With offset (300, 400) and cropRect (-50, -50, 50, 50), the crop starts at (250,
            // 350) and is 100 x 100.
            int x = (Integer) cropOffset.getFirst() + cropRect.left;
            int y = (Integer) cropOffset.getSecond() + cropRect.top;
            int width = cropRect.width();
            int height = cropRect.height();
            result = Bitmap.createBitmap(source, x, y, width, height);
        } else {
            result = Bitmap.createBitmap(rotatedBitmap);
        }
        return result;
    }

    public void recycle() {
        this.rotatedBitmap.recycle();
        this.sourceBitmap.recycle();
    }
}
