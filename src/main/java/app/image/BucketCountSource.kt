package app.image

import android.content.Context
import android.provider.MediaStore
import c.a.c_2
import c.a.e_2

internal class BucketCountSource(
    private val context: Context,
    private val bucketId: String,
) : e_2<Int> {
    override fun a(emitter: c_2<Int>) {
        val externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // A null projection fetches all columns, though only the row count is used. The bucket id
        // is bound as an argument rather than put into the SQL.
        val queryResult = context.contentResolver.query(
            externalContentUri,
            null,
            "${MediaStore.Images.Media.BUCKET_ID} = ?",
            arrayOf(bucketId),
            null,
        );
        // If the query returns null, nothing is emitted.
        if (queryResult != null) {
            emitter.onSuccess(queryResult.count);
            queryResult.close();

        }
    }
}
