/*
 * Opens the content URI as a stream and passes it to MediaImageHelper.resizeAndCompress, whose
 * result reaches the subscriber through UriResizeCallback. If the URI cannot be opened, a "Cannot
 * resolve uri" error is emitted, unless the emitter is disposed.
 */
package app.image

import android.content.Context
import android.net.Uri
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class UriResizeSource(private val context: Context, private val uri: Uri, private val preferredSize: Int, private val quality: Int) : SingleOnSubscribe<NativeImageInfo> {
    override fun subscribe(emitter: SingleEmitter<NativeImageInfo>) {
        context.contentResolver.openInputStream(uri)?.let { MediaImageHelper.resizeAndCompress(it, preferredSize, quality, UriResizeCallback(emitter)) } ?:
            run { if (!emitter.isDisposed()) emitter.onError(Throwable("Cannot resolve uri")) };
    }
}
