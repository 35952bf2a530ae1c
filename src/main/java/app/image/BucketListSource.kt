/*
 * Lists each image bucket (album) in the media store with its image count, and emits the list once
 * as maps. Below Android 10 (Q), the database groups the rows and counts them in a count(*)
 * column. From Q on, one row per image is read and the counting is done in memory. Each Album is
 * turned into a map with toMap before it is emitted.
 */
package app.image

import android.content.Context
import android.provider.MediaStore
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class BucketListSource(private val context: Context) : SingleOnSubscribe<List<Map<String, Any>>> {
    override fun subscribe(emitter: SingleEmitter<List<Map<String, Any>>>) {
        val source = arrayListOf<Album>();
        val externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        val projections = mutableListOf(
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        );
        val queryResult =
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q)
                // Adding the cnt column before the query means it exists only on this path, which
                // the loop's version check relies on. let ignores the Boolean that add returns.
                projections.add("count(*) as cnt").let { _ ->
                    // The selection closes the WHERE clause so that rows are grouped per bucket
                    context.contentResolver.query(
                        externalContentUri,
                        projections.toTypedArray(),
                        "1=1) GROUP BY (${MediaStore.Images.Media.BUCKET_ID}",
                        null,
                        null,
                    );
                }
            else context.contentResolver.query(
                externalContentUri,
                projections.toTypedArray(),
                null,
                null,
            );
        if (queryResult != null) {
            while (queryResult.moveToNext()) {
                val bucketId = queryResult.getString(queryResult.getColumnIndex(MediaStore.Images.Media.BUCKET_ID))
                val displayName = queryResult.getString(queryResult.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME))
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                    val count = queryResult.getInt(queryResult.getColumnIndex("cnt"));
                    source.add(Album(bucketId, displayName, count))
                } else {
                    // This is a linear search for an entry equal to a count-less Album built from
                    // this row, so whether rows merge depends on how Album defines equality. n
                    // images spread over m buckets cost up to about n*m comparisons.
                    val album = source.firstOrNull { it == Album(bucketId, displayName) };
                    if (album != null) album.count += 1 else source.add(Album(bucketId, displayName, 1));
                }
            }
            queryResult.close();
        }
        // A null cursor still ends in success, with an empty list.
        emitter.onSuccess(source.map {
            it.toMap();
        });
    }
}
