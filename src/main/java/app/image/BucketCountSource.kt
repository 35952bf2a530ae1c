/*
 * Counts the images in one media store bucket and emits that number once to an RxJava Single
 * subscriber. The query keeps only rows whose bucket id equals the given id.
 */
package app.image

import android.content.Context
import android.provider.MediaStore
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class BucketCountSource(
    private val context: Context,
    private val bucketId: String,
) : SingleOnSubscribe<Int> {
    override fun subscribe(emitter: SingleEmitter<Int>) {
        val externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        val queryResult = context.contentResolver.query(
            externalContentUri,
            null,
            "${MediaStore.Images.Media.BUCKET_ID} = ?",
            arrayOf(bucketId),
            null,
        );
        // If the query returns null, an error is emitted.
        if (queryResult != null) {
            // The result is the cursor's row count. With a null projection every column of each
            // matching row is requested, but only the number of rows is used.
            emitter.onSuccess(queryResult.count);
            queryResult.close();

        } else emitter.onError(Throwable("Cannot query images"));
    }
}
