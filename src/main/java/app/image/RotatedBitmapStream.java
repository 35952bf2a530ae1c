/*
 * Decodes an image stream into a bitmap sampled down toward a preferred size and keeps its EXIF
 * rotation, so getBitmap can return an upright copy. The constructor reads one buffered stream
 * three times, using mark and reset between a bounds-only decode, the EXIF read and the full
 * decode, and then closes it.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RotatedBitmapStream implements BitmapSource {
    private Bitmap bitmap;
    private float rotation;


    public RotatedBitmapStream(InputStream sourceStream, int preferredSize
    ) throws IOException {
        Intrinsics.checkParameterIsNotNull(sourceStream, "sourceStream");
        BufferedInputStream stream = new BufferedInputStream(sourceStream);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        stream.mark(stream.available());
        BitmapFactory.decodeStream(stream, null, options);
        stream.reset();
        // Integer division happens before the float multiply. A 4000 x 3000 image with
        // preferredSize 1000 gives 4 and 3, so inSampleSize is 3, and preferredSize 0 throws
        // ArithmeticException.
        float widthRatio = options.outWidth / preferredSize * 1.0F;
        float heightRatio = options.outHeight / preferredSize * 1.0F;
        float ratio = Math.max(1.0F, Math.min(widthRatio, heightRatio));
        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = (int) ratio;

        stream.mark(stream.available());
        ExifInterface exifInterface = new ExifInterface(stream);
        float orientation = exifInterface.getRotationDegrees();
        stream.reset();
        rotation = orientation;

        Throwable e = null;
        try {
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        } catch (Throwable thrown) {
            e = thrown;
            throw thrown;
        } finally {
            // Closes the buffered stream, and sourceStream with it, keeping any decode error as
            // the one thrown.
            CloseableKt.closeFinally(stream, e);
        }

    }

    public Bitmap getBitmap() {
        if (bitmap == null) {
            return null;
        } else {
            // Only a positive rotation builds a rotated, filtered bitmap; otherwise createBitmap
            // is called on the decoded bitmap without a matrix.
            if (rotation > 0.0F) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            } else {
                return Bitmap.createBitmap(bitmap);
            }
        }
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }


}
