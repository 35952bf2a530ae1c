/*
 * Crops and scales an encoded image held in memory, and emits the result as a quality-100 JPEG
 * inside NativeImageInfo. The crop rectangle is built from the offset and size. ThumbnailBitmap
 * receives the bytes, target size, rotation, rectangle and centring flag, and supplies the bitmap
 * that is compressed here.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Size
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import java.io.ByteArrayOutputStream

internal class CropEmitter(
    private val bytes: ByteArray?,
    private val cropDx: Int,
    private val cropDy: Int,
    private val cropWidth: Int,
    private val cropHeight: Int,
    private val targetWidth: Int,
    private val targetHeight: Int,
    private val rotation: Int,
    private val alignCenter: Boolean,
) : SingleOnSubscribe<NativeImageInfo> {
    override fun subscribe(emitter: SingleEmitter<NativeImageInfo>) {
        // A missing source is reported as an error only when emitter.isDisposed() is false.
        if (bytes == null) {
            if (!emitter.isDisposed()) emitter.onError(Throwable("Cannot Load Target Image"));
            return;
        }
        // Rect takes left, top, right and bottom. For example, dx 10, dy 20, width 100 and height
        // 50 give Rect(10, 20, 110, 70).
        val cropRect = Rect(
            cropDx,
            cropDy,
            cropDx + cropWidth,
            cropDy + cropHeight,
        );
        val targetSize = Size(targetWidth, targetHeight);
        val bitmapInternal = ThumbnailBitmap(bytes, targetSize, rotation.toFloat(), cropRect, alignCenter)
        val bitmap = bitmapInternal.getBitmap();
        val output = ByteArrayOutputStream()
        if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)) {
            // The reported size is the requested crop size, not the target size or the size of the
            // compressed bitmap.
            emitter.onSuccess(NativeImageInfo(
                output.toByteArray(),
                cropWidth,
                cropHeight,
            ))
            // Both bitmaps are recycled only after their bytes have been copied into the emitted
            // result.
            bitmap.recycle()
            bitmapInternal.recycle()
        } else if (!emitter.isDisposed()) emitter.onError(Throwable("Cannot Compress cropped image"));
    }
}
