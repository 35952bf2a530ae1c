package app.image

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class ImageListSource(private val limit: Int, private val context: Context, private val bucketId: String) : SingleOnSubscribe<List<Map<String, Any>>> {
    override fun subscribe(emitter: SingleEmitter<List<Map<String, Any>>>) {
        val source = arrayListOf<Map<String, Any>>()
        val baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = mutableListOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.ORIENTATION,
        )
        // A positive limit is appended to the sort order, for example "datetaken DESC LIMIT 50".
        // From Android 11 (R) on, the media store refuses a limit there and takes it as
        // QUERY_ARG_LIMIT instead. Zero or a negative limit returns every image, newest first.
        val sortBy = (if (limit > 0) "${MediaStore.Images.Media.DATE_TAKEN} DESC LIMIT $limit" else MediaStore.Images.Media.DATE_TAKEN + " DESC ")
        val queryResult = if (limit > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) context.contentResolver.query(
            baseUri,
            projection.toTypedArray(),
            Bundle().apply {
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "${MediaStore.Images.Media.BUCKET_ID} = ?")
                putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf(bucketId))
                putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Images.Media.DATE_TAKEN + " DESC")
                putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
            },
            null,
        ) else context.contentResolver.query(
            baseUri,
            projection.toTypedArray(),
            "${MediaStore.Images.Media.BUCKET_ID} = ?",
            arrayOf(bucketId),
            sortBy,
        );
        if (queryResult != null) {
            while (queryResult.moveToNext()) {
                val id = queryResult.getString(queryResult.getColumnIndex(MediaStore.Images.Media._ID))
                // The id becomes the last path segment, which loadThumbnailBitmap and cancelThumbnail
                // parse back into a Long.
                val uri = Uri.withAppendedPath(baseUri, id.toString())
                val width = queryResult.getInt(queryResult.getColumnIndex(MediaStore.Images.Media.WIDTH))
                val height = queryResult.getInt(queryResult.getColumnIndex(MediaStore.Images.Media.HEIGHT))
                val orientation = queryResult.getInt(queryResult.getColumnIndex(MediaStore.Images.Media.ORIENTATION))
                // Images turned by 90 or 270 degrees swap width and height
                val sideways = orientation / 90 % 2;
                // sideways is 1 for 90 and 270 (90/90=1, 270/90=3) and 0 for 0 and 180 (0 and 180/90=2).
                // For example, a 4000x3000 image at 90 degrees is listed as 3000x4000.
                source.add(
                    Photo(
                        id,
                        uri.toString(),
                        if (sideways == 0) width else height,
                        if (sideways == 0) height else width,
                    ).toMap()
                )
            }
            queryResult.close();
        }
        // A null cursor emits an empty list.
        emitter.onSuccess(source);
    }
}
