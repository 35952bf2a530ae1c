/*
 * Gives access to the device's images. Each load, list, count and crop call wraps a
 * SingleOnSubscribe source in Single.create, so the work runs only on subscription. Thumbnails are
 * produced synchronously. Below Android 10 (Q) they come from the legacy thumbnail store, keyed by
 * the numeric id at the end of the URI, and their EXIF rotation is applied afterwards. From Q on
 * they come from ContentResolver.loadThumbnail. resizeAndCompress is shared by the file and URI
 * sources and reports through a callback.
 */
package app.image

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import io.reactivex.Single
import java.io.ByteArrayOutputStream
import java.io.InputStream

object MediaImageHelper {

    @Suppress("DEPRECATION")
    private fun loadThumbnailBitmap(context: Context, uri: Uri, size: Size): Bitmap? {
        // The ratio of 512x384 to the requested size, never below 1, becomes the legacy decoder's
        // inSampleSize. For example, 128x128 gives ratios 4 and 3; the smaller one, 3, is used,
        // and the decoder may round it down to a power of two. Requests of 512x384 or larger give
        // 1.
        val widthRatio = 512f / size.width;
        val heightRatio = 384f / size.height;
        val ratio = 1f.coerceAtLeast(widthRatio.coerceAtMost(heightRatio))
        return try {
            val bitmap: Bitmap = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // The id is the last path segment of the URI. A null path gives 0, and a
                // non-numeric segment throws NumberFormatException, which the catch below turns
                // into null.
                val id: Long = uri.path
                    ?.split("/")
                    ?.last()
                    ?.toLong() ?: 0
                MediaStore.Images.Thumbnails.getThumbnail(
                    context.contentResolver,
                    id, MediaStore.Images.Thumbnails.MINI_KIND,
                    BitmapFactory.Options().also {
                        it.inPreferredConfig = Bitmap.Config.ARGB_8888
                        it.inSampleSize = ratio.toInt()
                    }
                )
            } else {
                // A null bitmap from either branch makes the method return null.
                context.contentResolver.loadThumbnail(uri, size, null)
            } ?: return null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                bitmap
            } else {
                // Older thumbnails are not rotated, so apply the source image's rotation
                val rotation = context.contentResolver.openInputStream(uri)?.use {
                    ExifInterface(it).rotationDegrees.toFloat()
                } ?: 0f;
                if (rotation > 0) {
                    val matrix = Matrix()
                    matrix.postRotate(rotation)
                    // This returns a new rotated bitmap, with filtering on. For example, a 96x72
                    // thumbnail rotated by 90 degrees becomes 72x96.
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                } else {
                    bitmap
                }
            }
        } catch (e: Exception) {
            // Any exception, such as a parse, security or IO error, becomes null instead of
            // propagating.
            null
        }
    }

    /**
     * Decodes through RotatedBitmapStream, which is given the preferred size, then compresses to
     * JPEG with quality capped at 100. The callback gets the bytes with the bitmap's width and
     * height, or null when decoding or compression fails.
     */
    internal fun resizeAndCompress(stream: InputStream, preferredSize: Int, quality: Int, callback: (NativeImageInfo?) -> Unit) {
        val source = RotatedBitmapStream(stream, preferredSize)
        val bitmap = source.getBitmap()
        val output = ByteArrayOutputStream()
        if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceAtMost(100), output)) {
            callback(NativeImageInfo(
                output.toByteArray(),
                bitmap.width,
                bitmap.height
            ))
            // Recycling happens only after the callback returns, once the bytes have been copied
            // out.
            bitmap.recycle()
            source.recycle()
        } else {
            callback(null)
        }
    }

    fun encodeThumbnail(
        context: Context,
        uri: Uri,
        size: Size,
        quality: Int
    ): NativeImageInfo? {
        // Unlike the Single-based calls, this runs on the caller's thread and returns null instead
        // of emitting an error.
        val bitmap = loadThumbnailBitmap(context, uri, size) ?: return null
        val output = ByteArrayOutputStream()
        return if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceAtMost(100), output)) {
            NativeImageInfo(output.toByteArray(), bitmap.width, bitmap.height)
        } else null;
    }

    fun listBuckets(context: Context): Single<List<Map<String, Any>>> {
        return Single.create(BucketListSource(context))
    }

    fun loadImage(context: Context, uri: Uri, preferredSize: Int, quality: Int): Single<NativeImageInfo> {
        return Single.create(UriResizeSource(context, uri, preferredSize, quality))
    }

    fun countImages(context: Context, bucketId: String): Single<Int> {
        return Single.create(BucketCountSource(context, bucketId));
    }

    fun listImages(context: Context, bucketId: String, limit: Int): Single<List<Map<String, Any>>> {
        return Single.create(ImageListSource(limit, context, bucketId));
    }

    fun loadFile(imagePath: String, preferredSize: Int, quality: Int): Single<NativeImageInfo> {
        return Single.create(FileResizeSource(
            imagePath,
            preferredSize,
            quality
        ));
    }

    fun cropImage(
        args: Map<String, Any?>
    ): Single<NativeImageInfo> {
        // Every argument is read with a safe cast. A missing key or a wrong type gives null for
        // the bytes, 0 for the numbers and false for alignCenter. CropEmitter turns null bytes
        // into an error.
        val targetBytes = args.get("targetBytes") as? ByteArray;
        val targetWidth = args.get("targetWidth") as? Int ?: 0;
        val targetHeight = args.get("targetHeight") as? Int ?: 0;
        val rotation = args.get("rotation") as? Int ?: 0
        val cropDx = args.get("cropDx") as? Int ?: 0;
        val cropDy = args.get("cropDy") as? Int ?: 0;
        val cropWidth = args.get("cropWidth") as? Int ?: 0;
        val cropHeight = args.get("cropHeight") as? Int ?: 0;
        val alignCenter = args.get("alignCenter") as? Boolean ?: false;
        return Single.create(CropEmitter(
            targetBytes,
            cropDx,
            cropDy,
            cropWidth,
            cropHeight,
            targetWidth,
            targetHeight,
            rotation,
            alignCenter
        ));
    }

    @Suppress("DEPRECATION")
    fun cancelThumbnail(context: Context, uri: Uri) {
        try {
            // The id is parsed the same way as in loadThumbnailBitmap. Every failure is swallowed, so
            // cancelling never throws.
            val id: Long = uri.path
                ?.split("/")
                ?.last()
                ?.toLong() ?: 0
            MediaStore.Images.Thumbnails.cancelThumbnailRequest(context.contentResolver, id)
        } catch (e: Exception) {
        }
    }

    /**
     * Returns true only when both the read and write storage permissions are granted. Otherwise it
     * casts the context to Activity, starts the system request with request code 5678, and returns
     * false at once. The caller must therefore check again after the user answers.
     */
    fun checkStoragePermission(context: Context) :Boolean {
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        )
        val storagePermissionGranted = permissions.map {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }.all { it }
        if (!storagePermissionGranted) {
            ActivityCompat.requestPermissions(context as Activity, permissions,  5678);
            return false;
        }
        return true;
    }

}
